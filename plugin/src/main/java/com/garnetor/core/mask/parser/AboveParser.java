/*
 * Registers the #above mask token. It parses an inner mask from the first argument and a distance
 * from the second. It then builds a mask that matches only blocks that fail the inner mask and
 * that also pass a DownwardCachedMask made from that inner mask and distance over the context
 * extent. While the aboveMask setting is off, both suggestion and parsing give nothing back.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.DownwardCachedMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;

import java.util.stream.Stream;

public final class AboveParser extends RichParser {
    public AboveParser(WorldEdit worldEdit) {
        super(worldEdit, "#above");
    }

    @Override
    public Stream<String> getSuggestions(String input, int index) {
        // Suggestions follow argument position: index 0 completes the inner mask through the mask
        // factory, and index 1 offers positive integers for the distance.
        if (!Main.settings.aboveMask) return Stream.empty();
        switch (index) {
            case 0 -> {
                return this.worldEdit.getMaskFactory().getSuggestions(input).stream();
            }
            case 1 -> {
                return SuggestionHelper.suggestPositiveIntegers(input);
            }
            default -> {
                return Stream.empty();
            }
        }
    }

    private Mask createMask(String[] args, ParserContext context) {
        // With the setting off, null is returned before any argument is read.
        if (!Main.settings.aboveMask) return null;
        Mask submask = this.worldEdit.getMaskFactory().parseFromInput(args[0], context);
        int dist;
        if (args.length < 2) {
            dist = 20;
        } else {
            // The distance must be an integer here, and this parse sits outside the try below.
            // Zero or negative values fall back to 20, so 0 or -3 both give 20.
            dist = Integer.parseInt(args[1]);
            if (dist <= 0) dist = 20;
        }
        try {
            // Intersecting with the negated inner mask means a block that itself matches the inner
            // mask is never selected.
            return new MaskIntersection(
                    new DownwardCachedMask(context.getExtent(), submask, dist),
                    Masks.negate(submask)
            );
        } catch (InputParseException e) {
            throw new InputParseException("#above[mask][distance]");
        }
    }

    @Override
    public Object parseFromInput(String[] parameters, ParserContext context) {
        return createMask(parameters, context);
    }
}
