/*
 * Registers a noise mask under "#turbulence" and "#turb", with an optional zoom and coverage.
 * Exactly one argument sets the zoom, and exactly two set the zoom and the coverage percent. Any
 * other count keeps the defaults of zoom 1.0 and coverage 50. When the turbulenceMask setting is
 * off, suggestions are empty and parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.NoiseMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class TurbulenceParser extends RichParser {
    public TurbulenceParser(WorldEdit worldEdit) {
        super(worldEdit, "#turbulence", "#turb");
    }

    @Override
    protected final Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.turbulenceMask) return Stream.empty();
        switch (index) {
            case 0:
                return SuggestionHelper.suggestPositiveDoubles(input);
            case 1:
                return SuggestionHelper.suggestPositiveDoubles(input);
            default:
                return Stream.empty();
        }
    }

    private static NoiseMask createTurbulence(String[] args, ParserContext context) {
        // A null return marks the mask as disabled.
        if(!Main.settings.turbulenceMask) return null;

        double zoom = 1.0;
        double threshold = 50d;
        try {
            // Zero arguments, or three or more, match neither branch, so the defaults are used and
            // extra values are ignored.
            if(args.length==1) {
                zoom = Double.parseDouble(args[0]);
            } else if( args.length ==2) {
                zoom = Double.parseDouble(args[0]);
                threshold = Double.parseDouble(args[1]);
            }
        } catch (NumberFormatException e) {
            throw new InputParseException("#turbulence[zoom][coverage]");
        }
        // coverage percent is mapped onto a noise threshold between 0.2 and 0.8
        NoiseMask outer;
        // The threshold is (100 - coverage) / 100 * 0.6 + 0.2. Coverage 50 gives 0.5, 100 gives
        // 0.2 and 0 gives 0.8. Coverage is not clamped, so 150 gives -0.1.
        try {  outer = new NoiseMask(context.getExtent(), zoom, ((100-threshold)/100) * 0.6+0.2);
        }
        catch (InputParseException e) {
            throw new InputParseException("#turbulence[zoom][coverage]");
        }
        return outer;
    }

    @Override
    protected final Object parseFromInput(String[] args, ParserContext context) {
        return createTurbulence(args, context);
    }

}
