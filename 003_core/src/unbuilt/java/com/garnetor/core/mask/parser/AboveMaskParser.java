/*
 * Builds the "#above" mask, which selects blocks that the AboveMask built from an inner mask and a
 * distance accepts, minus any block the inner mask itself matches. getSuggestions offers mask
 * completions for the first bracketed argument and positive integers for the second.
 * parseFromInput parses the inner mask, picks the distance and joins the two masks in an
 * intersection. Both methods do nothing unless Main.settings.aboveMask is on; parsing then returns
 * null instead of a mask.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.AboveMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public class AboveMaskParser extends RichParser<Mask> {
    public AboveMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#above");
    }

    @Override
    public Stream<String> getSuggestions(final String input, final int index) {
        if (!Main.settings.aboveMask) return Stream.empty();

        if (index == 0) {
            return worldEdit.getMaskFactory().getSuggestions(input).stream();
        } else if (index == 1) {
            return SuggestionHelper.suggestPositiveIntegers(input);
        } else {
            return Stream.empty();
        }
    }

    @Override
    public Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.aboveMask) return null;

        Mask mask;
        int distance;

        // With no arguments there is no inner mask to build on, so the usage text is thrown.
        if (arguments.length == 0) throw new InputParseException("#above[mask][distance]");
        // The inner mask goes through the same mask factory and context, so any mask syntax,
        // including other custom masks, can be nested here.
        mask = worldEdit.getMaskFactory().parseFromInput(arguments[0], parserContext);

        // Default distance is 20, and a value below 1 also becomes 20. For example,
        // "#above[stone][0]" gives 20, while "#above[stone][5]" gives 5.
        if (arguments.length < 2) {
            distance = 20;
        } else {
            distance = Integer.parseInt(arguments[1]);
            if (distance < 1) distance = 20;
        }

        try {
            // The intersection needs both parts to match, and the negated inner mask removes the
            // reference blocks themselves from the result.
            return new MaskIntersection(
                    new AboveMask(parserContext.getExtent(), mask, distance),
                    Masks.negate(mask)
            );
        } catch (InputParseException e) {
            throw new InputParseException("#above[mask][distance]");
        }
    }
}
