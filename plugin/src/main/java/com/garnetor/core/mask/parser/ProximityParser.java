/*
 * Registers a WorldEdit mask under "#proximity" and "#prox" that matches blocks within a radius of
 * another mask but not in it. The first argument is parsed as a full mask through WorldEdit's mask
 * factory, so masks can be nested. The optional second argument sets the radius. When the
 * proximityMask setting is off, suggestions are empty and parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.CircleMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public final class ProximityParser extends RichParser {
    public ProximityParser(WorldEdit worldEdit) {
        super(worldEdit, "#proximity", "#prox");
    }

    @Override
    protected final Stream<String> getSuggestions(String input, int index) {
        // With the setting off, no suggestions are offered. Only the distance argument at index 1
        // gets numeric suggestions.
        if(!Main.settings.proximityMask) return Stream.empty();
        switch (index) {
            case 0:
                return Stream.empty();
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
            default:
                return Stream.empty();
        }
    }

    @Override
    protected final Object parseFromInput(String[] args, ParserContext context) {
        // Returning null, rather than throwing, is how a disabled mask is reported to the caller.
        if(!Main.settings.proximityMask) return null;

        Mask internal = this.worldEdit.getMaskFactory().parseFromInput(args[0], context);
        // The radius defaults to 3 when it is omitted. Decimal text is truncated toward zero; text
        // that is not a number gives the usage text.
        int radius;
        try {
            radius = (args.length<2) ? 3 : (int) Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            throw new InputParseException("#proximity<mask>[distance]");
        }
        // A radius outside 1..10 falls back to 3. For example, 15 gives 3, "2.9" gives 2, and
        // "0.5" truncates to 0 and then gives 3.
        radius = (radius>0 && radius<=10) ? radius : 3;

        // blocks near the inner mask that are not part of it
        Mask outer;
        // An InputParseException from building the masks is replaced by the usage text.
        try {  outer = new MaskIntersection(
                new CircleMask(context.getExtent(), internal, radius),
                Masks.negate(internal)
        );
        }
        catch (InputParseException e) {
            throw new InputParseException("#proximity<mask>[distance]");
        }
        return outer;
    }
}
