/*
 * Parses "#turbulence" or "#turb" mask input into a TurbulenceMask over the context's extent, and
 * suggests positive doubles for its two arguments, zoom then coverage. Both suggestions and
 * parsing depend on Main.settings.turbulenceMask: when it is off, suggestions are empty and
 * parsing returns null. Missing arguments default to a zoom of 1.0 and a coverage of 50.0.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.TurbulenceMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class TurbulenceMaskParser extends RichParser<Mask> {

    public TurbulenceMaskParser(WorldEdit worldEdit) {
        // Both strings are prefixes this parser answers to.
        super(worldEdit, "#turbulence", "#turb");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.turbulenceMask) {
            return Stream.empty();
        }
        switch(index) {
            case 0:
                return SuggestionHelper.suggestPositiveDoubles(input);
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
        }
        // Argument indexes above 1 get an empty stream.
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.turbulenceMask) {
            return null;
        }
        double zoom = 1.0;
        double coverage = 50.0;

        // With zero or more than two arguments, both defaults stand, so three arguments are all
        // ignored.
        try {
            // Turbulence[zoom][coverage]
            if (arguments.length == 1) {
                zoom = Double.parseDouble(arguments[0]);
            } else if (arguments.length == 2) {
                zoom = Double.parseDouble(arguments[0]);
                coverage = Double.parseDouble(arguments[1]);
            }

            // Coverage maps linearly onto the value passed in: 50 gives 0.5, 100 gives 0.2, 0
            // gives 0.8. Coverage outside 0-100 is not clamped, e.g. 150 gives -0.1.
            return new TurbulenceMask(parserContext.getExtent(), zoom,(100.0 - coverage) / 100.0 * 0.6 + 0.2);
        } catch (InputParseException | NumberFormatException e) {
            // Any unparsable number, such as "abc" for zoom, is reported with this usage pattern
            // instead of the parse error's own message.
            throw new InputParseException("#turbulence[zoom][coverage]");
        }
    }

}
