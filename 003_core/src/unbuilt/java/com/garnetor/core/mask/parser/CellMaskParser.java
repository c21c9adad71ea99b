/*
 * Builds the "#cell" mask from a zoom, a coverage percent and an integer jitter, turning coverage
 * into a threshold before passing all three to CellMask with the edit's extent. Each argument is
 * optional and falls back to a default. Suggestions offer positive decimals for the three slots.
 * Main.settings.cellMask gates both methods, and parsing returns null when it is off.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.CellMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class CellMaskParser extends RichParser<Mask> {
    public CellMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#cell");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.cellMask) return Stream.empty();

        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 2) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] input, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.cellMask) return null;

        // Defaults used when an argument is not given: zoom 1, coverage 50 percent, jitter 70.
        double zoom = 1;
        double coverage = 50;
        int jitter = 70;

        // The argument count decides how many values are read, in order. Any other count,
        // including zero or four, keeps every default.
        if (input.length == 1) {
            zoom = Double.parseDouble(input[0]);
        } else if (input.length == 2) {
            zoom = Double.parseDouble(input[0]);
            coverage = Double.parseDouble(input[1]);
        } else if (input.length == 3) {
            zoom = Double.parseDouble(input[0]);
            coverage = Double.parseDouble(input[1]);
            // Jitter is parsed as a whole number, unlike the two decimals before it.
            jitter = Integer.parseInt(input[2]);
        }

        try {
            // Coverage percent is mapped to a threshold between 0.2 (full) and 0.8 (none)
            return new CellMask(parserContext.getExtent(), zoom, (100 - coverage) / 100 * 0.6 + 0.2, jitter);
        } catch (InputParseException e) {
            throw new InputParseException("#cell[zoom][coverage][jitter]");
        }
    }
}
