/*
 * Parses the "#crack" mask syntax into a CrackMask over the parser context's extent, from up to
 * three positional numbers: zoom, coverage percent and jitter. Both parsing and suggestions check
 * Main.settings.crackMask first. When that setting is off, suggestions are empty and parsing gives
 * no mask. A badly formed number becomes an InputParseException that carries the usage string.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.CrackMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class CrackMaskParser extends RichParser<Mask> {

    public CrackMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#crack");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.crackMask)
        {
            return Stream.empty();
        }
        // Indexes 0, 1 and 2 line up with zoom, coverage and jitter, and any later index gets no
        // suggestions.
        if(index == 0) return SuggestionHelper.suggestPositiveDoubles(input);
        else if(index == 1) return SuggestionHelper.suggestPositiveDoubles(input);
        else if(index == 2) return SuggestionHelper.suggestPositiveDoubles(input);
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] args, ParserContext context) throws InputParseException {
        // With the feature off this returns null before any argument is read.
        if(!Main.settings.crackMask) return null;
        double zoom = 1.0;
        // Defaults are zoom 1.0, coverage 50 percent and jitter 70.
        double cover = 50;
        int jitter = 70;
        try
        {
            // Arguments are positional. With none or more than three, every value keeps its default.
            if(args.length==1) zoom = Double.parseDouble(args[0]);
            else if(args.length==2)
            {
                zoom = Double.parseDouble(args[0]);
                cover = Double.parseDouble(args[1]);
            }
            else if(args.length==3)
            {
                zoom = Double.parseDouble(args[0]);
                cover = Double.parseDouble(args[1]);
                // Jitter must be a whole number, so "70.5" throws NumberFormatException and ends
                // in the usage error below.
                jitter = Integer.parseInt(args[2]);
            }

            // Coverage percent maps linearly onto 0.8 down to 0.2. Cover 0 gives 0.8, 50 gives 0.5
            // and 100 gives 0.2.
            return new CrackMask(context.getExtent(), zoom, ((100d-cover)/100d)*.6d + .2d, jitter);
        }
        catch (InputParseException | NumberFormatException e) {
            // The usage text replaces the original message, so the caller sees the expected
            // argument order rather than which value failed.
            throw new InputParseException("#crack[zoom][coverage][jitter]");
        }
    }
}
