/*
 * Registers the #below mask token. The first argument is parsed as an inner mask and the second as
 * a distance. The result matches blocks outside the inner mask where an UpwardCachedMask over the
 * context extent, built from that mask and distance, also matches. The belowMask setting switches
 * off both suggestions and parsing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.UpwardCachedMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public final class BelowParser extends RichParser {
    public BelowParser(WorldEdit worldEdit) {
        super(worldEdit, "#below");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        // Index 1 offers positive doubles for the distance, and index 0 completes the inner mask
        // through the mask factory.
        if (!Main.settings.belowMask) return Stream.empty();
        if (index == 1) {
            return  SuggestionHelper.suggestPositiveDoubles(input);
        } else if (index == 0) {
            return this.worldEdit.getMaskFactory().getSuggestions(input).stream();
        }
        return Stream.empty();
    }

    private Mask createMask(String[] args, ParserContext context) {
        if (!Main.settings.belowMask) return null;
        // The inner mask is parsed with the same context, so it reads from the same extent as the
        // cached mask built on it.
        Mask submask = this.worldEdit.getMaskFactory().parseFromInput(args[0], context);
        int dist;
        if (args.length < 2) {
            dist = 20;
        } else {
            dist = (int) Double.parseDouble(args[1]);
            // Decimals are truncated. An omitted, zero or negative distance all become 20.
            if (dist <= 0) dist = 20;
        }
        try {
            // The negated inner mask keeps any block that itself matches the inner mask out of the
            // result.
            return new MaskIntersection(
                    new UpwardCachedMask(context.getExtent(), submask, dist),
                    Masks.negate(submask)
            );
        } catch (InputParseException e) {
            throw new InputParseException("#below[mask][distance]");
        }
    }

    @Override
    protected Object parseFromInput(String[] parameters, ParserContext context) {
        return createMask(parameters, context);
    }
}
