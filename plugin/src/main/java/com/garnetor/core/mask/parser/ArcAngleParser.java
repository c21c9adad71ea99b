/*
 * Registers the #arcangle mask token. It reads a minimum and maximum angle, an optional size and
 * an optional -o flag, then passes them to a SlopeMask over the context extent. The angleMask
 * setting switches off both suggestions and parsing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.SlopeMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class ArcAngleParser extends RichParser {

    public ArcAngleParser(final WorldEdit worldEdit) {
        super(worldEdit, "#arcangle");
    }

    @Override
    public Stream<String> getSuggestions(final String input, final int index) {
        // Suggestions follow argument order: two angles as doubles, then size as an integer, then
        // the literal -o flag.
        if (!Main.settings.angleMask) return Stream.empty();
        if (index == 1) {
            return  SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 2) {
            return SuggestionHelper.suggestPositiveIntegers(input);
        } else if (index == 3) {
            return Stream.of("-o");
        }
        return Stream.empty();
    }

    private static SlopeMask createArcAngle(String[] args, ParserContext context) {
        if (!Main.settings.angleMask) return null;
        // Both angles are required. With fewer than two arguments the usage text is given before
        // the size check runs.
        if (args.length < 2) {
            throw new InputParseException("#angle[min][max][size][-o]");
        }
        // The angles are parsed outside any NumberFormatException handler, so non-numeric text
        // surfaces as that exception rather than the usage text.
        final double minAngle = Double.parseDouble(args[0]);
        final double maxAngle = Double.parseDouble(args[1]);
        int size;
        // Size defaults to 1 when omitted. The check below then rejects anything but 1 or 2, for
        // example 0 or 3.
        if (args.length > 2) {
            size = Integer.parseInt(args[2]);
        } else {
            size = 1;
        }

        if (size > 2 || size <= 0) {
            throw new InputParseException("size must be 1 or 2");
        }

        boolean markerOut = false;
        // The flag is only recognised in the fourth position, case-insensitively. Any other fourth
        // argument leaves markerOut false.
        if (args.length > 3 && args[3].equalsIgnoreCase("-o")) markerOut = true;

        // Only an InputParseException from the SlopeMask constructor is turned into the usage
        // text.
        try {
            return new SlopeMask(context.getExtent(), minAngle, maxAngle, size, markerOut);
        } catch (InputParseException ex) {
            throw new InputParseException("#angle[min][max][size][-o]");
        }
    }

    @Override
    public Object parseFromInput(String[] parameters, ParserContext context) {
        return createArcAngle(parameters, context);
    }
}
