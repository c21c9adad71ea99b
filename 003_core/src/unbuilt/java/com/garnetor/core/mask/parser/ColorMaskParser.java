/*
 * Builds a color mask, under the names "#cc", "#colorchanger" or "#colourchanger", by resolving
 * the first argument with Main.colorChanger.getColor and passing the result to ColorMask with the
 * edit's extent. The feature is gated by Main.settings.colorMask, and parsing returns null when it
 * is off.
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
        if (!Main.settings.colorMask) return Stream.empty();

        if (index == 0) {
            // The first slot uses the parent's single-argument suggestion method.
            return super.getSuggestions(input);
        }
        return null;
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.colorMask) return null;

        try {
            // An empty argument array makes arguments[0] throw an ArrayIndexOutOfBoundsException,
            // a subclass of the caught type, so a missing color produces the usage text.
            return new ColorMask(parserContext.getExtent(), Main.colorChanger.getColor(arguments[0]));
        } catch (IndexOutOfBoundsException e) {
            throw new InputParseException("#cc[color]");
        }
    }
}
