/*
 * Parses the #y mask from a minimum and a maximum height and builds a YMask on the parser
 * context's extent. Both values are checked against the context's height bounds before the mask is
 * built. When the yMask flag in Main.settings is off, suggestions are empty and parsing returns
 * null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.YMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class YMaskParser extends RichParser<Mask> {

    public YMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#y");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.yMask) {
            return Stream.empty();
        }
        switch(index) {
            case 0:
                return SuggestionHelper.suggestPositiveDoubles(input);
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return null;
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.yMask) {
            return null;
        }
        // Both arguments are required and must be whole numbers; Integer.parseInt throws
        // NumberFormatException on decimals such as 64.5.
        int min = Integer.parseInt(arguments[0]);
        int max = Integer.parseInt(arguments[1]);
        // Each bound is checked on its own against getMinY and getMaxY, inclusive, and the two
        // bounds are never compared with each other. The message lists the allowed range twice,
        // e.g. with bounds -64 and 319 it reads #y[-64-319][-64-319].
        if (min < parserContext.getMinY() || min > parserContext.getMaxY()) {
            throw new InputParseException("#y[" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "][" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]");
        }
        if (max < parserContext.getMinY() || max > parserContext.getMaxY()) {
            throw new InputParseException("#y[" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "][" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]");
        }

        try {
            return new YMask(parserContext.getExtent(), min, max);
        } catch (IndexOutOfBoundsException e) {
            throw new InputParseException("#y[" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "][" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]");
        }
    }

}
