/*
 * Parses the #proximity (or #prox) mask. It works like the 3D variant but builds a ProximityMask
 * and accepts distances up to 10. A block mask and an optional whole-number distance become a
 * MaskIntersection of that proximity mask and the negated block mask, so positions matching the
 * block mask itself are excluded. When the proximityMask flag in Main.settings is off, suggestions
 * are empty and parsing returns null.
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

    public ProximityMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#proximity", "#prox");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.proximityMask) {
            return Stream.empty();
        }
        // Index 1 is the distance and gets numeric suggestions; index 0 is a nested mask
        // expression and gets none.
        switch(index) {
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
            case 0:
                return Stream.empty();
        }
        // Argument indexes other than 0 and 1 get an empty stream.
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.proximityMask) {
            return null;
        }
        Mask blockMask = worldEdit.getMaskFactory().parseFromInput(arguments[0], parserContext); // setting the blockmask to arguments[0]

        // Default distance, kept when no second argument is given.
        int distance = 3;

        // Proximity[1-10]<blockmask>[distance]
        if (arguments.length < 2) {
            distance = 3;
        } else {
            // A non-integer distance is reported as an InputParseException. Values
            // outside 1-10 silently become 3, e.g. 0 gives 3.
            try {
                distance = Integer.parseInt(arguments[1]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#proximity<mask>[distance]");
            }
            if (distance < 1 || distance > 10) {
                distance = 3;
            }
        }

        // The same blockMask instance is used inside the ProximityMask and, negated, as the second
        // operand, so both sides of the intersection must agree.
        try {
            return new MaskIntersection(
                    new ProximityMask(parserContext.getExtent(), blockMask, distance),
                    Masks.negate(blockMask));
        } catch (InputParseException e) {
            throw new InputParseException("#proximity<mask>[distance]");
        }
    }

}
