/*
 * Handles #cc, #colorchanger and #colourchanger by turning a color name into a ColorReplacePattern
 * over the context's extent. It suggests the color names of every ColorReplace that
 * Main.colorChanger holds. The colorPattern setting gates both suggestions and parsing.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.enums.ColorEnum;
import com.garnetor.core.object.ColorReplace;
import com.garnetor.core.pattern.ColorReplacePattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public final class ColorChangerParser extends RichParser {
    public ColorChangerParser(final WorldEdit worldEdit) {
        super(worldEdit, "#cc", "#colorchanger", "#colourchanger");
    }

    @Override
    protected Stream getSuggestions(final String input, final int arg) {
        if (!Main.settings.colorPattern) {
            return Stream.empty();
        }
        if (arg == 0) {
            // Each suggestion is the enum constant name of a registered ColorReplace's color.
            Collection<ColorReplace> types = Main.colorChanger.getTypes();
            List<String> list = new ArrayList<>();
            for (ColorReplace type : types) {
                list.add(type.getColor().name());
            }
            return list.stream();
        }
        return Stream.empty();
    }

    private static ColorReplacePattern parseColorChanger(final String[] args, final ParserContext context) {
        if (!Main.settings.colorPattern) {
            return null;
        }
        // A missing argument, or a name that resolves to INVALID, gets the usage message. The
        // check uses the argument as typed, while the pattern is built from its lowercased form.
        if (args.length > 0 && Main.colorChanger.getColor(args[0]) != ColorEnum.INVALID) {
            try {
                return new ColorReplacePattern(context.getExtent(), Main.colorChanger.getColor(args[0].toLowerCase()));
            } catch (final InputParseException e) {
                throw new InputParseException("#cc[color]");
            }
        } else {
            throw new InputParseException("#cc[color]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] args, final ParserContext context) {
        return parseColorChanger(args, context);
    }
}
