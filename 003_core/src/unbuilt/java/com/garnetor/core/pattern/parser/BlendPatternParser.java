/*
 * Turns #blend input into a BlendPattern over the context's extent, built from a mask and a
 * texture source made from Main.GarnetorPatternBlocks. getSuggestions offers mask completions for
 * the first bracketed argument. Both methods produce nothing when Main.settings.blendPattern is
 * off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.BlendPattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.fastasyncworldedit.core.util.TextureUtil;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;

import java.io.FileNotFoundException;
import java.util.stream.Stream;

public class BlendPatternParser extends RichParser<Pattern>{

    public BlendPatternParser(WorldEdit worldEdit) {
        super(worldEdit, "#blend");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        // With the feature switched off no completions are offered, which matches the null that
        // parseFromInput returns in the same case.
        if (!Main.settings.blendPattern) {
            return Stream.empty();
        }
        // Only argument 0 is a mask, so every later position gets an empty stream.
        return index == 0 ? this.worldEdit.getMaskFactory().getSuggestions(argumentInput).stream() : Stream.empty();
    }

    @Override
    protected Pattern parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.blendPattern) {
            return null;
        }
        Mask mask;
        // A bare #blend with no arguments falls back to the mask string !air, and any arguments
        // after the first are ignored.
        if (arguments.length == 0) {
            mask = this.worldEdit.getMaskFactory().parseFromInput("!air", parserContext);
        } else {
            mask = this.worldEdit.getMaskFactory().parseFromInput(arguments[0], parserContext);
        }
        try {
            // Builds the texture source from Main.GarnetorPatternBlocks. A FileNotFoundException
            // while building it becomes a usage error, and its own message is dropped.
            return new BlendPattern(parserContext.getExtent(), TextureUtil.fromBlocks(Main.GarnetorPatternBlocks) , mask);
        } catch (FileNotFoundException e){
            throw new InputParseException("#blend[mask]");
        }
    }

}
