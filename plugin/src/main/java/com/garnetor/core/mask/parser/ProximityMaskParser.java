/*
 * Parses #proximity3D or #prox3D with an inner mask and a distance into a mask that accepts
 * positions the SphereMask accepts around that inner mask, while rejecting every position the
 * inner mask itself matches.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.SphereMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public final class ProximityMaskParser extends RichParser
{   
    public ProximityMaskParser(final WorldEdit worldEdit) 
    {
        super(worldEdit, "#proximity3D", "#prox3D");
    }

    @Override
    protected final Stream<String> getSuggestions(final String input, final int index) 
    {
        if (!Main.settings.proximity3DMask) return Stream.empty();
        // Index 1 is the distance; index 0 is the inner mask expression and gets no suggestions
        // here.
        if (index == 1) return SuggestionHelper.suggestPositiveDoubles(input);
        if (index == 0) return Stream.empty();
        return Stream.empty();
    }

    private Mask createProximityMask(final String[] args, final ParserContext context) 
    {
        // Returns null while the setting is off; in that case the inner mask is never parsed.
        if (!Main.settings.proximity3DMask) return null;

        // Parse the mask.
        final Mask mask = worldEdit.getMaskFactory().parseFromInput(args[0], context);

        // Work out the distance (defaults to 3 when missing or outside 1-8).
        final int distance;
        try {
            // Parsed as a double and then truncated by the int cast. For example, "2.9" gives 2,
            // "8.5" gives 8, "0.5" gives 0 and so falls back to 3, and "9" also gives 3.
            // Non-numeric text throws NumberFormatException and ends in the usage message.
            distance = (args.length < 2) ? 3
                    : ((int) Double.parseDouble(args[1]) > 8 || (int) Double.parseDouble(args[1]) <= 0) ? 3
                    : (int) Double.parseDouble(args[1]);
        } catch (final NumberFormatException input) {
            throw new InputParseException("#proximity3D<mask>[distance]");
        }

        // Build Mask
        try {
	        // Only the constructors run inside this try. Errors from parsing the inner mask pass
	        // through unchanged.
	        return new MaskIntersection(
	            new SphereMask(context.getExtent(), mask, distance),
	            Masks.negate(mask)
	        );
        } catch (final InputParseException input) {
        	throw new InputParseException("#proximity3D<mask>[distance]");
        }
    }

    @Override
    protected final Object parseFromInput(final String[] args, final ParserContext context) 
    {
        return createProximityMask(args, context);
    }
}
