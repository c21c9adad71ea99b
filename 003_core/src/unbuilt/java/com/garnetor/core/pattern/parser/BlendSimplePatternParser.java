/*
 * Handles the plain #blend token with no brackets. It always builds a BlendPattern with a !air
 * mask and a texture source from Main.GarnetorPatternBlocks, or returns null when
 * Main.settings.blendPattern is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.BlendPattern;
import com.fastasyncworldedit.core.util.TextureUtil;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.SimpleInputParser;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

public class BlendSimplePatternParser extends SimpleInputParser<Pattern> {

    /**
     * The same single-entry list is returned by getMatchedAliases on every call, and
     * Collections.singletonList makes it unmodifiable.
     */
    private final List<String> aliases = Collections.singletonList("#blend");

    public BlendSimplePatternParser(final WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public List<String> getMatchedAliases() {
        return this.aliases;
    }

    @Override
    public Pattern parseFromSimpleInput(String arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.blendPattern) {
            return null;
        }

        // The arguments string is never read, so the mask is fixed here; choosing another mask
        // takes the bracketed form that BlendPatternParser handles.
        Mask mask = this.worldEdit.getMaskFactory().parseFromInput("!air", parserContext);
        try {
            return new BlendPattern(parserContext.getExtent(), TextureUtil.fromBlocks(Main.GarnetorPatternBlocks), mask);
        } catch (FileNotFoundException e) {
            throw new InputParseException("#blend[mask]");
        }
    }

}
