/*
 * Answers the #blend alias with a TextureBlendPattern built from the parser context's extent and
 * session, ignoring the input text, or with null when the blend setting is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.TextureBlendPattern;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.SimpleInputParser;

import java.util.Collections;
import java.util.List;

public final class BlendInputParser extends SimpleInputParser {

    private final List aliases = Collections.singletonList("#blend");

    public BlendInputParser(final WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public List getMatchedAliases() {
        return aliases;
    }

    @Override
    public Object parseFromSimpleInput(final String input, final ParserContext context) {
        // Returning null leaves #blend input unhandled by this parser.
        if (!Main.settings.blendPattern) {
            return null;
        }

        worldEdit.getMaskFactory().parseFromInput("!air", context);

        return new TextureBlendPattern(context.getExtent(), context.getSession());
    }
}
