/*
 * Turns the alias #invert into a FlipPattern, checking the plugin setting on every parse, so the
 * setting's current value decides each result.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.FlipPattern;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.SimpleInputParser;

import java.util.Collections;
import java.util.List;

/**
 * Matches plain #invert and returns a FlipPattern over the context's extent, or null when the
 * setting is off.
 */
public final class InvertParser extends SimpleInputParser {

    /**
     * The singleton list is immutable, so callers of getMatchedAliases cannot add aliases to it.
     */
    private final List aliases = Collections.singletonList("#invert");

    public InvertParser(final WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public List getMatchedAliases() {
        return aliases;
    }

    @Override
    public Object parseFromSimpleInput(final String input, final ParserContext context) {
        if (!Main.settings.invertPattern) {
            // Returning null instead of throwing leaves the input unclaimed.
            return null;
        }

        // The input text is not read beyond the alias match.
        return new FlipPattern(context.getExtent());
    }
}
