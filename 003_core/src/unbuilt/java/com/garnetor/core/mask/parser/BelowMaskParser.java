/*
 * Builds the "#below" mask, which intersects a BelowMask built from an inner mask and a distance
 * with the negation of that inner mask. The result selects blocks the BelowMask accepts, except
 * blocks that match the inner mask itself. The first argument is suggested from the mask factory
 * and the second as a positive decimal. Main.settings.belowMask switches both methods off, and
 * parsing then returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.BelowMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public class BelowMaskParser extends RichParser<Mask> {
    public BelowMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#below");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.belowMask) return Stream.empty();

        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 0) {
            return worldEdit.getMaskFactory().getSuggestions(input).stream();
        } else {
            return Stream.empty();
        }
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.belowMask) return null;

        // The inner mask is parsed by the shared mask factory, so nested mask syntax is accepted
        // as the first argument.
        Mask mask = worldEdit.getMaskFactory().parseFromInput(arguments[0], parserContext);

        int distance;

        // A missing distance or one below 1 falls back to 20. The value is truncated to a whole
        // number.
        if (arguments.length < 2) distance = 20;
        else {
            // Parsed as a decimal and then cast. For example, "2.9" becomes 2, and "0.5" becomes 0
            // and so falls back to 20.
            distance = (int) Double.parseDouble(arguments[1]);
            if (distance < 1) distance = 20;
        }

        try {
            // Both parts must match, and the negated inner mask keeps the reference blocks out of
            // the result.
            return new MaskIntersection(
                    new BelowMask(parserContext.getExtent(), mask, distance),
                    Masks.negate(mask)
            );
        } catch (InputParseException e) {
            throw new InputParseException("#below[mask][distance]");
        }
    }
}
