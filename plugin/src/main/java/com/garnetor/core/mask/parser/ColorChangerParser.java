/*
 * Registers the #cc mask token and its two aliases. It looks up a color for the first argument
 * through Main.colorChanger and wraps it in a ColorMask over the context extent. The colorMask
 * setting switches off both suggestions and parsing.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.ColorMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public final class ColorChangerParser extends RichParser {

    public ColorChangerParser(final WorldEdit worldEdit) {
        super(worldEdit, "#cc", "#colorchanger", "#colourchanger");
    }

    @Override
    protected Stream<String> getSuggestions(final String input, final int index) {
        if (!Main.settings.colorMask) return Stream.empty();
        if (index == 0) {
            // Position 0 uses the parent's single-argument suggestions, and later positions get
            // none.
            return super.getSuggestions(input);
        }
        return Stream.empty();
    }

    private static ColorMask createColorChanger(final String[] args, final ParserContext context) {
        if (!Main.settings.colorMask) return null;
        try {
            // Only the first argument is used. An IndexOutOfBoundsException, such as reading
            // args[0] from an empty list, becomes the usage text, and other exceptions pass
            // through unchanged.
            return new ColorMask(context.getExtent(), Main.colorChanger.getColor(args[0]));
        } catch (IndexOutOfBoundsException e) {
            throw new InputParseException("#cc[color]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] parameters, final ParserContext context) {
        return createColorChanger(parameters, context);
    }
}
