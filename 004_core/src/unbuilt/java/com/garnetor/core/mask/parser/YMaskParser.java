/*
 * Parses the #y mask into a YMask on the context's extent from a lower and an upper height.
 * Parsing runs in three stages: integer conversion, a range check against the context's min and
 * max Y, then construction. A failure at any stage becomes the same usage message, which lists the
 * allowed range. A settings flag turns off both suggestions and parsing, and parsing then returns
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

    // y
    public YMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#y");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.yMask) {
            return Stream.empty();
        }
        // Positions 0 and 1 use positive-double suggestions, and positions past the second get
        // none.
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
        if(!Main.settings.yMask) {
            return null;
        }

        // Both bounds are required and must be integers.
        int yMin;
        int yMax;
        // With fewer than two arguments the array access throws, and that is reported as usage,
        // while extra arguments are ignored. Input 10.5 fails parseInt and is reported the same
        // way.
        try {
            yMin = Integer.parseInt(arguments[0]);
            yMax = Integer.parseInt(arguments[1]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new InputParseException("#y[" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]" + "["
                    + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]");
        }
        // Each bound must lie within the context's inclusive height range. The relative order of
        // yMin and yMax is not checked here.
        if(yMin < parserContext.getMinY() || yMin > parserContext.getMaxY() ||
                yMax < parserContext.getMinY() || yMax > parserContext.getMaxY()) {
            // The usage text shows the allowed range for each argument. With minY -64 and maxY 319
            // it reads "#y[-64-319][-64-319]".
            throw new InputParseException("#y[" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]" + "["
                    + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]");
        }
        // An IndexOutOfBoundsException from the YMask constructor is also mapped to the usage
        // message. For example, with a range of -64 to 319, the bounds 0 and 400 are rejected by
        // the range check before they reach this point.
        try{
            return new YMask(parserContext.getExtent(), yMin, yMax);
        } catch(IndexOutOfBoundsException e) {
            throw new InputParseException("#y[" + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]" + "["
                    + parserContext.getMinY() + "-" + parserContext.getMaxY() + "]");
        }
    }

}
