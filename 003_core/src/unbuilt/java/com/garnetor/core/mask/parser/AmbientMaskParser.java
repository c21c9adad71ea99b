/*
 * Builds the "#ambient" mask from a single whole-number minimum passed to AmbientMask together
 * with the edit's extent. Suggestions offer positive decimals for the first two argument slots.
 * Both suggestions and parsing are switched off by Main.settings.ambientMask; when it is off,
 * parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.AmbientMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class AmbientMaskParser extends RichParser<Mask> {
    public AmbientMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#ambient");
    }

    @Override
    protected Stream<String> getSuggestions(final String input, final int index) {
        if (!Main.settings.ambientMask) return Stream.empty();

        if (index < 2) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else {
            return Stream.empty();
        }
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.ambientMask) return null;

        int min;

        // No argument means a minimum of 2.
        if (arguments.length == 0) {
            min = 2;
        } else {
            try {
                // Only the first argument is read, and any others are ignored. It must be a whole
                // number, so "3" works, while "2.5" or "abc" ends in the usage text.
                min = Integer.parseInt(arguments[0]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#ambient[min]");
            }
        }

        try {
            // The mask reads blocks through the context's extent, so it tests the world that the
            // edit targets.
            return new AmbientMask(parserContext.getExtent(), min);
        } catch (InputParseException e) {
            throw new InputParseException("#ambient[min]");
        }
    }
}
