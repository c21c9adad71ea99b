/*
 * Registers the #cell mask token. Up to three optional arguments (zoom, coverage percentage and an
 * integer third value) become a CellularNoiseMask over the context extent, with coverage first
 * turned into a threshold. Any number-format or parse error gives the usage text. The cellMask
 * setting switches off both suggestions and parsing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.CellularNoiseMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class CellParser extends RichParser {

    public CellParser(final WorldEdit worldEdit) {
        super(worldEdit, "#cell");
    }

    @Override
    protected Stream<String> getSuggestions(final String input, final int index) {
        if (!Main.settings.cellMask) return Stream.empty();
        if (index == 0) {
            return  SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 2) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    private static CellularNoiseMask createCell(String[] args, ParserContext context) {
        if (!Main.settings.cellMask) return null;
        // Missing arguments keep these defaults. With four or more arguments no branch runs, so
        // every default is kept even when values were typed.
        double zoom = 1;
        double coverage = 50;
        int highDist = 70;
        try {
            if (args.length == 1) {
                zoom = Double.parseDouble(args[0]);
            } else if (args.length == 2) {
                zoom = Double.parseDouble(args[0]);
                coverage = Double.parseDouble(args[1]);
            } else if (args.length == 3) {
                zoom = Double.parseDouble(args[0]);
                coverage = Double.parseDouble(args[1]);
                // The third argument must be an integer, so 70.5 throws NumberFormatException and
                // ends in the usage text.
                highDist = Integer.parseInt(args[2]);
            }

            // coverage 0..100 maps to a threshold from 0.8 down to 0.2
            final double low = 0.2;
            // For example, coverage 50 gives 0.2 + 0.5 * 0.6 = 0.5, and coverage 100 gives 0.2.
            // Coverage is not clamped, so 150 gives -0.1.
            final double high = low + ((100 - coverage) / 100) * 0.6;
            // Only the derived threshold is passed on, not the raw coverage. The third argument
            // goes in as highDist.
            return new CellularNoiseMask(context.getExtent(), zoom, high, highDist);
        } catch (NumberFormatException | InputParseException ex) {
            throw new InputParseException("#cell[zoom][coverage][jitter]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] parameters, final ParserContext context) {
        return createCell(parameters, context);
    }
}
