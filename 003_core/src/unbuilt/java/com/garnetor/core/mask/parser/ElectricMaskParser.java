/*
 * Builds the "#electric" (or "#elec") mask from a zoom and a coverage percent, turning coverage
 * into a threshold passed to ElectricMask with the edit's extent. Both arguments are optional, and
 * a bad number becomes an InputParseException with the usage text. Suggestions offer positive
 * decimals for both slots. Main.settings.electricMask gates both methods, and parsing returns null
 * when it is off.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.ElectricMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class ElectricMaskParser extends RichParser<Mask> {
    public ElectricMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#electric", "#elec");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.electricMask) return Stream.empty();

        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] input, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.electricMask) return null;

        // Defaults: zoom 1 and coverage 50 percent. They are kept when no arguments or more than
        // two are given.
        double zoom = 1;
        double coverage = 50;

        // Parse failures are rethrown as InputParseException so the command shows the usage text
        // instead of a raw number error.
        try {
            if (input.length == 1) zoom = Double.parseDouble(input[0]);
            else if (input.length == 2) {
                zoom = Double.parseDouble(input[0]);
                coverage = Double.parseDouble(input[1]);
            }
        } catch (NumberFormatException e) {
            throw new InputParseException("#electric[zoom][coverage]");
        }

        try {
            // Coverage percent is mapped to a threshold between 0.35 (full) and 1.0 (none)
            return new ElectricMask(parserContext.getExtent(), zoom, (100 - coverage * 0.65) / 100);
        } catch (InputParseException e) {
            throw new InputParseException("#electric[zoom][coverage]");
        }
    }
}
