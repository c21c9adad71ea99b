/*
 * Registers a cellular mask under "#voronoi" and "#vor", with an optional zoom and jitter. Exactly
 * one argument sets the zoom, and exactly two set the zoom and an integer jitter. Other counts
 * keep zoom 1.0 and jitter 70. When the voronoiMask setting is off, suggestions are empty and
 * parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.CellularMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class VoronoiParser extends RichParser {
    public VoronoiParser(WorldEdit worldEdit) {
        super(worldEdit, "#voronoi", "#vor");
    }

    @Override
    protected final Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.voronoiMask) return Stream.empty();
        switch (index) {
            case 0:
                return SuggestionHelper.suggestPositiveDoubles(input);
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
            default:
                return Stream.empty();
        }
    }

    private static CellularMask createVoronoi(String[] args, ParserContext context) {
        // A null return marks the mask as disabled.
        if(!Main.settings.voronoiMask) return null;

        double zoom = 1.0;
        int threshold = 70;
        try {
            // Three or more arguments match neither branch, so both defaults stay and the extra
            // values are ignored.
            if(args.length==1) {
                zoom = Double.parseDouble(args[0]);
            } else if( args.length ==2) {
                zoom = Double.parseDouble(args[0]);
                // The second value must be a whole number, so input such as "70.5" gives the usage
                // text.
                threshold = Integer.parseInt(args[1]);
            }
        } catch (NumberFormatException e) {
            throw new InputParseException("#voronoi[zoom][jitter]");
        }
        CellularMask voronoi;
        // An InputParseException from the mask constructor is replaced by this parser's usage
        // text.
        try {  voronoi = new CellularMask(context.getExtent(), zoom, threshold);
        }
        catch (InputParseException e) {
            throw new InputParseException("#voronoi[zoom][jitter]");
        }
        return voronoi;
    }

    @Override
    protected final Object parseFromInput(String[] args, ParserContext context) {
        return createVoronoi(args, context);
    }

}
