/*
 * Parses #cc, #colorchanger or #colourchanger with one colour argument into a ColorMask, resolving
 * the colour through Main.colorChanger. When the colorMask setting is off, suggestions are empty
 * and parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.ColorMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class ColorMaskParser extends RichParser<Mask> {

    public ColorMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#cc", "#colorchanger", "#colourchanger");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.colorMask)
        {
            return Stream.empty();
        }
        // Only the first argument gets suggestions, taken from the RichParser base.
        if(index == 0) return super.getSuggestions(input);
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] args, ParserContext context) throws InputParseException {
        if(!Main.settings.colorMask) return null;
        try
        {
            // With no arguments, args[0] throws an IndexOutOfBoundsException subclass, which is
            // reported as the usage message.
            return new ColorMask(context.getExtent(), Main.colorChanger.getColor(args[0]));
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new InputParseException("#cc[color]");
        }
    }
}
