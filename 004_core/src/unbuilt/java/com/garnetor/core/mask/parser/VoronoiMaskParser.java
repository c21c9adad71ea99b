/*
 * Parses the #voronoi mask (alias #vor) into a VoronoiMask on the context's extent, taking an
 * optional zoom and jitter. Tab suggestions and parsing both depend on the same settings flag.
 * When that flag is off, no suggestions are offered and parsing returns null. A number-format
 * error or a construction error is turned into one usage message.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.VoronoiMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class VoronoiMaskParser extends RichParser<Mask> {

    // voronoi
    public VoronoiMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#voronoi", "#vor");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.voronoiMask) {
            return Stream.empty();
        }
        // The first two positions (zoom, then jitter) get positive-double suggestions, and later
        // positions get none.
        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 1) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if(!Main.settings.voronoiMask) {
            return null;
        }

        // Zero arguments, or more than two, keep the defaults: zoom 1.0 and jitter 70.
        double zoom = 1.0;
        int jitter = 70;
        // For the arguments 2.5 and 40 this builds zoom 2.5 and jitter 40, while 2.5 and 40.5 fail
        // in parseInt and produce the usage text.
        try{
            if(arguments.length == 1) {
                zoom = Double.parseDouble(arguments[0]);
            } else if(arguments.length == 2) {
                zoom = Double.parseDouble(arguments[0]);
                // Jitter must be a whole number, while zoom may be fractional.
                jitter = Integer.parseInt(arguments[1]);
            }
            return new VoronoiMask(parserContext.getExtent(), zoom, jitter);
        } catch(InputParseException | NumberFormatException e) {
            throw new InputParseException("#voronoi[zoom][jitter]");
        }
    }

}
