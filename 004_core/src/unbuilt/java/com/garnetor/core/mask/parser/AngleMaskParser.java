/*
 * Parses the #arcangle mask pattern into an AngleMask built from two angle bounds, a size of 1 or
 * 2 and an optional -o overlay flag. While the angleMask setting is off, suggestions are empty and
 * parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.AngleMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class AngleMaskParser  extends RichParser<Mask> {


    public AngleMaskParser(WorldEdit worldEdit)
    {
        super(worldEdit, "#arcangle");
    }

    @Override
    public Stream<String> getSuggestions(String input, int index)
    {
        if(!Main.settings.angleMask)
        {
            return Stream.empty();
        }
        // Positions 0 and 1 are the two angles, 2 is the size and 3 is the overlay flag.
        if(index == 1) return SuggestionHelper.suggestPositiveDoubles(input);
        else if(index == 0) return SuggestionHelper.suggestPositiveDoubles(input);
        else if(index == 2) return SuggestionHelper.suggestPositiveIntegers(input);
        else if (index == 3) {
            return Stream.of("-o");
        }
            return Stream.empty();
    }

    @Override
    public Mask parseFromInput(String[] args, ParserContext context) throws InputParseException
    {
        if(!Main.settings.angleMask) return null;
        // The first two arguments are required; with fewer, indexing throws
        // ArrayIndexOutOfBoundsException.
        double angle1 = Double.parseDouble(args[0]);
        double angle2 = Double.parseDouble(args[1]);
        // Size defaults to 1 when omitted, and anything outside 1..2 is rejected.
        int size = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        if(size > 2 || size < 1) throw new InputParseException("size must be 1 or 2");
        // Overlay is on only when a fourth argument equals -o, ignoring case.
        boolean overlay = args.length > 3 && args[3].equalsIgnoreCase("-o");
        try
        {
            return new AngleMask(context.getExtent(), angle1, angle2, size, overlay);
        } catch (InputParseException e) {
            throw new InputParseException("#angle[min][max][size][-o]");
        }
    }
}
