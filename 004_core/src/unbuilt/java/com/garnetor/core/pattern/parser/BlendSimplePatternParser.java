/*
 * Parses the bare alias "#blend" as simple input and, if blendPattern is enabled, returns a
 * BlendPattern over the context's extent and session with a fixed "!air" mask. The argument text
 * is ignored, and a disabled setting yields null.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.BlendPattern;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.SimpleInputParser;

import java.util.Collections;
import java.util.List;

public class BlendSimplePatternParser extends SimpleInputParser<Pattern> {
    private final List<String> aliases = Collections.singletonList("#blend");

    public BlendSimplePatternParser(WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public List<String> getMatchedAliases() {
        return aliases;
    }

    @Override
    public Pattern parseFromSimpleInput(String arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.blendPattern) {
            return null;
        }
        
        Mask mask;
        // Always "!air" here; a custom mask is only available through the rich "#blend" parser.
        mask = worldEdit.getMaskFactory().parseFromInput("!air", parserContext);
        
        return new BlendPattern(parserContext.getExtent(), parserContext.getSession(), mask);
    }
}
