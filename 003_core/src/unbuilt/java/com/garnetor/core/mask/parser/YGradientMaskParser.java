/*
 * Parses the #ygradient mask, which has no alias, from a min and a max height and builds a
 * YGradientMask on the parser context's extent. When the yGradientMask flag in Main.settings is
 * off, suggestions are empty and parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.YGradientMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class YGradientMaskParser extends RichParser<Mask> {

    public YGradientMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#ygradient");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.yGradientMask) {
            return Stream.empty();
        }
        // Both positions are heights, so both get numeric suggestions.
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
        if (!Main.settings.yGradientMask) {
            return null;
        }
        double min;
        double max;

        // YGradient[min][max]
        if (arguments.length < 2) {
            min = 2.0;
            max = 2.0;
        } else {
            min = Double.parseDouble(arguments[0]);
            max = Double.parseDouble(arguments[1]);
        }

        try {
            // The bounds are parsed as doubles and then cast to int, which truncates toward zero,
            // e.g. 5.9 gives 5 and -2.7 gives -2.
            return new YGradientMask(parserContext.getExtent(), (int)min, (int)max);
        } catch (InputParseException e) {
            throw new InputParseException("#ygradient[min][max]");
        }
    }

}
