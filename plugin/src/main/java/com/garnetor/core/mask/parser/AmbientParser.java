/*
 * Registers the #ambient mask token. It builds a SingleExposedFaceMask over the context extent
 * with a minimum taken from the first argument, or 2 when none is given. The ambientMask setting
 * switches off both suggestions and parsing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.SingleExposedFaceMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class AmbientParser extends RichParser {
    public AmbientParser(WorldEdit worldEdit) {
        super(worldEdit, "#ambient");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.ambientMask) return Stream.empty();
        // Positions 0 and 1 both get positive-double suggestions, and later positions get none.
        if (index < 2) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    private static SingleExposedFaceMask createAmbient(String[] args, ParserContext context) {
        if (!Main.settings.ambientMask) return null;
        int min;
        if (args.length == 0) {
            min = 2;
        } else {
            // Only args[0] is read, and it must be an int, so "2.5" gives the usage text. Any
            // further arguments are ignored.
            try {
                min = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#ambient[min]");
            }
        }

        // Errors raised while constructing the mask give the same usage text as a malformed
        // number, so callers see one message for both.
        try {
            return new SingleExposedFaceMask(context.getExtent(), min);
        } catch (InputParseException e) {
            throw new InputParseException("#ambient[min]");
        }
    }

    @Override
    protected Object parseFromInput(String[] parameters, ParserContext context) {
        return createAmbient(parameters, context);
    }
}
