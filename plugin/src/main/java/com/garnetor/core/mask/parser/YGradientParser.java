/*
 * Registers a dithered height mask under "#ygradient" with a lower and an upper height. Both
 * values are read only when at least two arguments are given, and then truncated to integers. When
 * the yGradientMask setting is off, suggestions are empty and parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.DitheredHeightMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class YGradientParser extends RichParser {
    public YGradientParser(WorldEdit worldEdit) {
        super(worldEdit, "#ygradient");
    }

    @Override
    protected final Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.yGradientMask) return Stream.empty();
        switch (index) {
            case 0:
                return SuggestionHelper.suggestPositiveDoubles(input);
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
            default:
                return Stream.empty();
        }
    }

    private static DitheredHeightMask createYGradient(String[] args, ParserContext context) {
        // A null return marks the mask as disabled.
        if(!Main.settings.yGradientMask) return null;

        double from = 2.0;
        double to = 2.0;
        // A single argument is ignored and both bounds stay at 2.0. Arguments after the second are
        // never read.
        if(args.length>=2) {
            try {
                from = Double.parseDouble(args[0]);
                to = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#ygradient[min][max]");
            }
        }
        DitheredHeightMask yGradient;
        // The casts truncate toward zero, so 64.9 gives 64 and -3.7 gives -3.
        try {  yGradient = new DitheredHeightMask(context.getExtent(), (int) from, (int) to);
        }
        catch (InputParseException e) {
            throw new InputParseException("#ygradient[min][max]");
        }
        return yGradient;
    }

    @Override
    protected final Object parseFromInput(String[] args, ParserContext context) {
        return createYGradient(args, context);
    }

}
