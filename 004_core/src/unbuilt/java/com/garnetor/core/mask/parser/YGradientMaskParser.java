/*
 * Parses the #ygradient mask into a YGradientMask built from two height bounds on the context's
 * extent. Suggestions and parsing are both switched off by a settings flag, in which case no
 * suggestions are offered and parsing returns null. Malformed numbers and construction failures
 * both come out as the same usage message.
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

    // ygradient
    public YGradientMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#ygradient");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.yGradientMask) {
            return Stream.empty();
        }
        // Positions 0 and 1 (min and max) suggest positive doubles, and any further position
        // suggests nothing.
        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.yGradientMask) {
            return null;
        }
        double min;
        double max;
        // With fewer than two arguments both bounds become 2, so a single argument is ignored.
        if (arguments.length < 2) {
            min = 2;
            max = 2;
        } else {
            // Only the first two arguments are read, so extra arguments are ignored. A non-numeric
            // value such as abc is reported with the usage text.
            try {
                min = Double.parseDouble(arguments[0]);
                max = Double.parseDouble(arguments[1]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#ygradient[min][max]");
            }
        }
        // An InputParseException from the mask constructor is replaced by the usage message, and
        // its own text is dropped.
        try {
            // Bounds are read as doubles but truncated toward zero by the int cast. For example,
            // 3.9 becomes 3 and -1.5 becomes -1.
            return new YGradientMask(parserContext.getExtent(), (int) min, (int) max);
        } catch (InputParseException e) {
            throw new InputParseException("#ygradient[min][max]");
        }
    }

}
