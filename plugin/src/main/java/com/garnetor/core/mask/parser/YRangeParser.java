/*
 * Registers a mask under "#y" that matches an inclusive height range given as two integers. Both
 * values must lie within the context's minimum and maximum Y, or the usage text is thrown with
 * those bounds filled in. When the yMask setting is off, suggestions are empty and parsing returns
 * null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.HeightRangeMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class YRangeParser extends RichParser {
    public YRangeParser(WorldEdit worldEdit) {
        super(worldEdit, "#y");
    }

    @Override
    protected final Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.yMask) return Stream.empty();
        switch (index) {
            case 0:
                return SuggestionHelper.suggestPositiveDoubles(input);
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
            default:
                return Stream.empty();
        }
    }

    private static HeightRangeMask createYRange(String[] args, ParserContext context) {
        // A null return marks the mask as disabled.
        if(!Main.settings.yMask) return null;

        // Both arguments are required and must be integers. Fewer than two, or a non-integer, give
        // the usage text.
        int from;
        int to;
        try {
            from = Integer.parseInt(args[0]);
            to = Integer.parseInt(args[1]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new InputParseException("#y["+ context.getMinY()+"-"+ context.getMaxY()+"]["+ context.getMinY()+"-"+ context.getMaxY()+"]");
        }

        // Each bound is checked on its own against the context limits, inclusive at both ends. For
        // example, if the context spans -64 to 319, then "#y[400][10]" fails here. The order of
        // the two values is not checked.
        if(from>=context.getMinY() && from<=context.getMaxY()) {
            // This brace-less if controls the try below, and the matching else handles a second
            // value out of range.
            if(to>=context.getMinY() && to<=context.getMaxY())
            try {
                return new HeightRangeMask(context.getExtent(), from, to);
            } catch (IndexOutOfBoundsException e) {
                throw new InputParseException("#y["+context.getMinY()+"-"+context.getMaxY()+"]["+context.getMinY()+"-"+context.getMaxY()+"]");
            } else {
                throw new InputParseException("#y["+ context.getMinY()+"-"+ context.getMaxY()+"]["+ context.getMinY()+"-"+ context.getMaxY()+"]");
            }
        } else {
            throw new InputParseException("#y["+ context.getMinY()+"-"+ context.getMaxY()+"]["+ context.getMinY()+"-"+ context.getMaxY()+"]");
        }
    }

    @Override
    protected final Object parseFromInput(String[] args, ParserContext context) {
        return createYRange(args, context);
    }

}
