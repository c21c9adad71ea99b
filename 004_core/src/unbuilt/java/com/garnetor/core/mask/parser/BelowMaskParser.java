/*
 * Parses #below[mask][distance] into a mask that accepts the positions BelowMask accepts for the
 * inner mask within the distance. It excludes positions that match the inner mask themselves. When
 * the belowMask setting is off, suggestions are empty and parsing returns null.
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
        if(!Main.settings.belowMask)
        {
            return Stream.empty();
        }
        // The first argument completes as a nested mask through the mask factory, and the second
        // as a positive number.
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        else if(index == 0) return worldEdit.getMaskFactory().getSuggestions(input).stream();
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] args, ParserContext context) throws InputParseException {
        if(!Main.settings.belowMask) return null;
        final Mask mask = worldEdit.getMaskFactory().parseFromInput(args[0], context);
        int distance;
        // Distance defaults to 20 when missing; any value below 1, such as 0 or -5, also falls
        // back to 20.
        if(args.length<2) distance = 20;
        else
        {
            distance = Integer.parseInt(args[1]);
            if(distance < 1) distance = 20;
        }

            try
            {
                // Intersecting with the negated inner mask drops positions that match the inner
                // mask itself.
                return new MaskIntersection(new BelowMask(context.getExtent(), mask, distance), Masks.negate(mask));
            }
            catch (InputParseException e) {
                throw new InputParseException("#below[mask][distance]");
            }
    }

}
