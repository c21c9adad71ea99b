/*
 * Registers #blend as a rich parser. Tab completion offers mask suggestions for the first
 * argument. Parsing turns that argument, or !air when it is absent, into the mask handed to
 * BlendPattern together with the extent and session.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.BlendPattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

/**
 * Builds a BlendPattern from #blend with an optional mask argument (positions the mask rejects keep
 * their block), and returns null when the setting is off.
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
        // Only the first argument is a mask, so later positions get no suggestions, and none are
        // offered while the setting is off.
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

        Mask mask;
        if (args.length == 0) {
            mask = worldEdit.getMaskFactory().parseFromInput("!air", context);
        } else {
            mask = worldEdit.getMaskFactory().parseFromInput(args[0], context);
        }

        // requireSession is used because the pattern needs a session, so parsing from a context
        // without one fails here.
        return new BlendPattern(context.getExtent(), context.requireSession(), mask);
    }
}
