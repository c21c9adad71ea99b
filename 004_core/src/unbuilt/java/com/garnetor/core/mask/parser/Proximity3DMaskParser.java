/*
 * Parses "#proximity3D" or "#prox3D" into the intersection of a Proximity3DMask, built from a
 * nested mask and a distance, and the negation of that nested mask. The first argument goes
 * through the full WorldEdit mask factory. The optional second argument is an integer distance.
 * Main.settings.proximity3DMask is checked first in both parsing and suggestions. When it is off,
 * parsing returns null and suggestions are empty.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.Proximity3DMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public class Proximity3DMaskParser extends RichParser<Mask> {

    public Proximity3DMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#proximity3D", "#prox3D");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.proximity3DMask)
        {
            return Stream.empty();
        }
        // Index 1 is the distance and gets positive doubles. Index 0 is the nested mask and gets
        // nothing from this parser.
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        else if (index == 0) return Stream.empty();
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] args, ParserContext context) throws InputParseException {
        if(!Main.settings.proximity3DMask) return null;
        // The nested mask is parsed before the distance, so an invalid inner mask fails before the
        // distance is examined.
        final Mask mask = worldEdit.getMaskFactory().parseFromInput(args[0], context);
        int distance;
        // Distance defaults to 3. Any value outside 1 to 8 falls back to 3 instead of failing.
        if (args.length < 2) {
            distance = 3;
        } else {
            try {
                // A non-integer such as "2.5" is rejected with the usage error, while an integer
                // out of range such as 12 becomes 3.
                distance = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#proximity3D<mask>[distance]");
            }
            if (distance < 1 || distance > 8) {
                distance = 3;
            }
        }

        try
        {
            // The negated inner mask keeps blocks that already match it out of the result.
            return new MaskIntersection(new Proximity3DMask(context.getExtent(), mask, distance), Masks.negate(mask));
        }
        catch (InputParseException e) {
            throw new InputParseException("#proximity3D<mask>[distance]");
        }
    }

}
