/*
 * Parses the #proximity3D (or #prox3D) mask. A block mask and an optional whole-number distance
 * become a MaskIntersection of a Proximity3DMask on the parser context's extent and the negation
 * of that same block mask. A position therefore has to pass the proximity test and must not itself
 * match the block mask. Both suggestion and parsing first check the proximity3DMask flag in
 * Main.settings; when it is off, suggestions are empty and parsing returns null.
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
        if (!Main.settings.proximity3DMask) {
            return Stream.empty();
        }
        // Index 1 is the distance, so numeric suggestions are offered there; index 0 is a nested
        // mask expression and gets none.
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
        if (!Main.settings.proximity3DMask) {
            return null;
        }
        Mask blockMask = worldEdit.getMaskFactory().parseFromInput(arguments[0], parserContext); // setting the blockmask to arguments[0]

        // Default distance, kept when no second argument is given.
        int distance = 3;

        // Prox[1-8]<blockmask>[distance]
        if (arguments.length < 2) {
            distance = 3;
        } else {
            // A non-integer distance is reported as an InputParseException. Values
            // outside 1-8 silently become 3, e.g. 12 gives 3.
            try {
                distance = Integer.parseInt(arguments[1]);
            } catch (NumberFormatException e) {
                throw new InputParseException("#proximity3D<mask>[distance]");
            }
            if (distance < 1 || distance > 8) {
                distance = 3;
            }
        }

        // The one parsed blockMask feeds both operands, e.g. with a stone mask the result keeps
        // positions the proximity test accepts that are not stone.
        try {
            return new MaskIntersection(
                    new Proximity3DMask(parserContext.getExtent(), blockMask, distance),
                    Masks.negate(blockMask));
        } catch (InputParseException e) {
            throw new InputParseException("#proximity3D<mask>[distance]");
        }
    }

}
