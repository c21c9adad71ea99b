/*
 * Registers the #crack mask token. It reads optional zoom, coverage and integer third arguments,
 * converts coverage to a threshold and builds a CellularDensityMask over the context extent. Any
 * parse failure becomes the usage text. Argument handling and the threshold formula match #cell,
 * and the crackMask setting switches off suggestions and parsing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.CellularDensityMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class CrackParser extends RichParser {

    public CrackParser(final WorldEdit worldEdit) {
        super(worldEdit, "#crack");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.crackMask) return Stream.empty();
        if (index == 0) {
            return  SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 2) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    private static CellularDensityMask createCrack(String[] args, ParserContext context) {
        if (!Main.settings.crackMask) return null;
        // With no arguments, zoom 1, coverage 50 and 70 are used. A fourth argument matches no
        // branch, which leaves every default in place.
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
                // The third value is read as an integer, so a decimal there ends in the usage
                // text.
                highDist = Integer.parseInt(args[2]);
            }

            // coverage 0..100 maps to a threshold from 0.8 down to 0.2
            final double low = 0.2;
            // For example, coverage 25 gives 0.2 + 0.75 * 0.6 = 0.65. Each coverage point lowers
            // the threshold by 0.006.
            final double high = low + ((100 - coverage) / 100) * 0.6;
            return new CellularDensityMask(context.getExtent(), zoom, high, highDist);
        } catch (NumberFormatException | InputParseException ex) {
            throw new InputParseException("#crack[zoom][coverage][jitter]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] parameters, final ParserContext context) {
        return createCrack(parameters, context);
    }
}
