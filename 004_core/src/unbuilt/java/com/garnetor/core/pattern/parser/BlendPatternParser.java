/*
 * Registers the rich pattern "#blend", which takes an optional mask argument. When the
 * blendPattern setting is on, it builds a BlendPattern over the context's extent and session,
 * using the first argument as the mask or "!air" when none is given. With the setting off, it
 * offers no suggestions and parsing returns null.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.BlendPattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;

import java.util.stream.Stream;

public class BlendPatternParser extends RichParser<Pattern> {

    public BlendPatternParser(WorldEdit worldEdit) {
        super(worldEdit, "#blend");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        if (!Main.settings.blendPattern) {
            return Stream.empty();
        }
        // Only the first argument gets suggestions, taken from WorldEdit's mask factory, because
        // it is the only argument parseFromInput reads.
        return (index == 0) ? worldEdit.getMaskFactory().getSuggestions(argumentInput).stream() : Stream.empty();
    }

    @Override
    protected Pattern parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.blendPattern) {
            return null;
        }
        
        Mask mask;

        if (arguments.length == 0) {
            mask = worldEdit.getMaskFactory().parseFromInput("!air", parserContext);
        } else {
            mask = worldEdit.getMaskFactory().parseFromInput(arguments[0], parserContext);
        }
        
        // requireSession demands that the context carries a session, unlike the simple parser's
        // getSession.
        return new BlendPattern(parserContext.getExtent(), parserContext.requireSession(), mask);
    }
}
