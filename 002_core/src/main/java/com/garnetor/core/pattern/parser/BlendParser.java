package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.TextureBlendPattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

/**
 * Builds a TextureBlendPattern from #blend with an optional mask argument, and returns null when
 * the setting is off.
 */
public final class BlendParser extends RichParser {

    public BlendParser(final WorldEdit worldEdit) {
        super(worldEdit, "#blend");
    }

    @Override
    protected Stream getSuggestions(final String input, final int arg) {
        if (!Main.settings.blendPattern) {
            return Stream.empty();
        }
        if (arg == 0) {
            return worldEdit.getMaskFactory().getSuggestions(input).stream();
        }
        return Stream.empty();
    }

    @Override
    protected Object parseFromInput(final String[] args, final ParserContext context) {
        if (!Main.settings.blendPattern) {
            return null;
        }

        // With no argument the mask input defaults to !air; an unparsable mask throws from the
        // mask factory.
        if (args.length == 0) {
            worldEdit.getMaskFactory().parseFromInput("!air", context);
        } else {
            worldEdit.getMaskFactory().parseFromInput(args[0], context);
        }

        return new TextureBlendPattern(context.getExtent(), context.requireSession());
    }
}
