/*
 * Parses #electric or #elec with optional zoom and coverage into an ElectricMask. The coverage
 * percentage is turned into a threshold before construction. When the electricMask setting is off,
 * suggestions are empty and parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.ElectricMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class ElectricMaskParser extends RichParser<Mask> {

    public ElectricMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#electric", "#elec");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.electricMask)
        {
            return Stream.empty();
        }
        if(index == 0) return SuggestionHelper.suggestPositiveDoubles(input);
        else if(index == 1) return SuggestionHelper.suggestPositiveDoubles(input);
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] args, ParserContext context) throws InputParseException {
        if(!Main.settings.electricMask) return null;
        double zoom = 1.0;
        double cover = 50;
        // Zoom defaults to 1.0 and coverage to 50. One argument sets only zoom, two set both, and
        // three or more leave both defaults.
        if(args.length==1) zoom = Double.parseDouble(args[0]);
        else if(args.length==2)
        {
            zoom = Double.parseDouble(args[0]);
            cover = Double.parseDouble(args[1]);
        }

        try
        {
            // The threshold is (100 - coverage*0.65)/100: coverage 50 gives 0.675, 0 gives 1.0 and
            // 100 gives 0.35, so higher coverage lowers it.
            return new ElectricMask(context.getExtent(), zoom, ((100d-(cover*.65d))/100d));
        }
        catch (InputParseException e) {
            throw new InputParseException("#electric[zoom][coverage]");
        }
    }
}
