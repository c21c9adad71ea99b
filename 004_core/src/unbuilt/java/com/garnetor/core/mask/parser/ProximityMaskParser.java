/*
 * Parses a WorldEdit mask input under the #proximity or #prox prefix into a mask that selects
 * blocks around another mask but never the blocks of that mask itself. parseFromInput first parses
 * the inner mask through WorldEdit's mask factory, then reads an optional distance. It combines a
 * ProximityMask with the negated inner mask in an intersection. While Main.settings.proximityMask
 * is off, both suggestions and parsing do nothing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.ProximityMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public class ProximityMaskParser extends RichParser<Mask> {

    // proximity[mask][distance]
    public ProximityMaskParser(WorldEdit worldEdit) {
        // Registers both prefixes, so #proximity and #prox reach this same parser.
        super(worldEdit, "#proximity", "#prox");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        // With the feature off, no completions are offered at any argument position.
        if (!Main.settings.proximityMask) {
            return Stream.empty();
        }
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 0) {
            return Stream.empty();
        }

        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        // With the feature disabled, this yields null instead of a mask or an error.
        if (!Main.settings.proximityMask) {
            return null;
        }
        Mask mask = worldEdit.getMaskFactory().parseFromInput(arguments[0], parserContext);
        int distance;
        if (arguments.length < 2) {
            // A missing distance defaults to 3.
            distance = 3;
        } else {
            try {
                distance = Integer.parseInt(arguments[1]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#proximity<mask>[distance]");
            }
            // Out-of-range values are replaced, not rejected. A distance of 0 or 15 becomes 3,
            // while 1 through 10 pass as given.
            if (distance < 1 || distance > 10) {
                distance = 3;
            }
        }
        try {
            // Intersecting with the negated inner mask means a block matching the inner mask is
            // never selected, leaving only the blocks ProximityMask accepts around it.
            return new MaskIntersection(
                    new ProximityMask(parserContext.getExtent(), mask, distance),
                    Masks.negate(mask)
            );
        } catch (InputParseException e) {
            throw new InputParseException("#proximity<mask>[distance]");
        }
    }
}
