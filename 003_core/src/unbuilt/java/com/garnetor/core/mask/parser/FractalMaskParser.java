/*
 * Builds the "#fractal" (or "#frac") mask from a zoom and a coverage percent, mapping coverage
 * into a threshold passed to FractalMask with the edit's extent. Both arguments are optional
 * decimals, and unparsable input becomes the usage text. Suggestions offer positive decimals for
 * the two slots. Main.settings.fractalMask gates both methods, and parsing returns null when it is
 * off.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.FractalMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class FractalMaskParser extends RichParser<Mask> {

    public FractalMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#fractal", "#frac");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.fractalMask) return Stream.empty();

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
        if (!Main.settings.fractalMask) return null;

        // Defaults: zoom 1 and coverage 50 percent. A count of zero or more than two arguments
        // keeps both.
        double zoom = 1;
        double coverage = 50;

        // Number errors are turned into InputParseException so the user sees the expected syntax.
        try {
            if (input.length == 1) zoom = Double.parseDouble(input[0]);
            else if (input.length == 2) {
                zoom = Double.parseDouble(input[0]);
                coverage = Double.parseDouble(input[1]);
            }
        } catch (NumberFormatException e) {
            throw new InputParseException("#fractal[zoom][coverage]");
        }

        try {
            // Coverage percent is mapped to a threshold between 0.2 (full) and 0.8 (none)
            return new FractalMask(parserContext.getExtent(), zoom, (100 - coverage) / 100 * 0.6 + 0.2);
        } catch (InputParseException e) {
            throw new InputParseException("#fractal[zoom][coverage]");
        }
    }
}
