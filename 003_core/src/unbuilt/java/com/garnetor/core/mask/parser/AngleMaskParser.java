/*
 * Builds the "#arcangle" mask from a minimum angle, a maximum angle, a size of 1 or 2 and an
 * optional "-o" overlay flag, all handed to AngleMask with the edit's extent. getSuggestions lists
 * the arguments by position: two decimals, then an integer, then the literal flag.
 * Main.settings.angleMask gates both methods, and parsing returns null when it is off.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.AngleMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class AngleMaskParser extends RichParser<Mask> {
    public AngleMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#arcangle");
    }

    @Override
    public Stream<String> getSuggestions(final String input, final int index) {
        if (!Main.settings.angleMask) return Stream.empty();

        // Slots 0 and 1 are the min and max angles, slot 2 is the size and slot 3 the overlay
        // flag, matching the order parseFromInput reads them.
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 2) {
            return SuggestionHelper.suggestPositiveIntegers(input);
        }
        if (index == 3) {
            return Stream.of("-o");
        }
        return Stream.empty();
    }

    @Override
    public Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.angleMask) return null;

        // Both angles are required, while size and overlay are optional.
        if (arguments.length < 2) {
            throw new InputParseException("#angle[min][max][size][-o]");
        }
        // Angles are decimals, so "#arcangle[10.5][45]" gives min 10.5 and max 45.
        double angleMin = Double.parseDouble(arguments[0]);
        double angleMax = Double.parseDouble(arguments[1]);
        int size = 1;
        boolean overlay = false;

        // Size defaults to 1. The range check runs after parsing, so an explicit 0 or 3 is
        // rejected with its own message.
        if (arguments.length > 2) size = Integer.parseInt(arguments[2]);
        if (size > 2 || size < 1) {
            throw new InputParseException("size must be 1 or 2");
        }
        // Overlay is set only by a fourth argument equal to "-o" ignoring case, so "-O" also
        // works. Any other fourth word leaves it off without an error.
        if (arguments.length > 3 && arguments[3].equalsIgnoreCase("-o")) overlay = true;

        try {
            return new AngleMask(parserContext.getExtent(), angleMin, angleMax, size, overlay);
        } catch (InputParseException e) {
            throw new InputParseException("#angle[min][max][size][-o]");
        }
    }
}
