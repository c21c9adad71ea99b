/*
 * Builds a TurbulenceMask from #turbulence or #turb input. It takes an optional zoom and an
 * optional coverage percentage, and turns coverage into the threshold value passed to the mask.
 * While Main.settings.turbulenceMask is off, parsing and suggestions are inert.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.TurbulenceMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class TurbulenceMaskParser extends RichParser<Mask> {

    // turbulence
    public TurbulenceMaskParser(WorldEdit worldEdit) {
        // Registers both prefixes, so #turbulence and #turb reach this same parser.
        super(worldEdit, "#turbulence", "#turb");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.turbulenceMask){
            return Stream.empty();
        }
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
        if(!Main.settings.turbulenceMask){
            return null;
        }
        // These defaults apply when no arguments are given. With three or more arguments, none are
        // read and both defaults remain.
        double zoom = 1.0;
        double coverage = 50.0;
        if(arguments.length == 1) {
            // A non-numeric value makes parseDouble throw NumberFormatException here, before the
            // try block below.
            zoom = Double.parseDouble(arguments[0]);
        } else if(arguments.length == 2) {
            zoom = Double.parseDouble(arguments[0]);
            coverage = Double.parseDouble(arguments[1]);
        }
        try{
            // Coverage maps linearly onto 0.8 down to 0.2. The default 50 gives 0.2 + 0.5 * 0.6 =
            // 0.5, 100 gives 0.2 and 0 gives 0.8. Nothing clamps coverage, so values outside 0 to
            // 100 produce thresholds outside that range.
            return new TurbulenceMask(parserContext.getExtent(), zoom, 0.2 + ((100 - coverage) / 100) * 0.6);
        } catch(InputParseException e) {
            throw new InputParseException("#turbulence[zoom][coverage]");
        }
    }

}
