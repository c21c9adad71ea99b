/*
 * Turns #cc, #colorchanger or #colourchanger with one color argument into a ColorPattern over the
 * context's extent, using Main.colorChanger to resolve the name. Completions are the names of the
 * colors from Main.colorChanger.getTypes(). Both methods do nothing when
 * Main.settings.colorPattern is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.ColorPattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;

import java.util.stream.Stream;

public class ColorPatternParser extends RichParser<Pattern> {

    public ColorPatternParser(WorldEdit worldEdit) {
        super(worldEdit, "#cc", "#colorchanger", "#colourchanger");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        if (!Main.settings.colorPattern) {
            return Stream.empty();
        }
        return index == 0 ? Main.colorChanger.getTypes().stream()
                .map(typeReplace -> typeReplace.getColor().name()) : Stream.empty();
    }

    @Override
    protected Pattern parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.colorPattern) {
            return null;
        }
        if (arguments.length > 0) {
            try {
                // The name is lowercased first, so Red and RED both reach getColor as red. Any
                // lookup error is replaced by the usage message.
                return new ColorPattern(parserContext.getExtent(), Main.colorChanger.getColor(arguments[0].toLowerCase()));
            } catch (InputParseException e) {
                throw new InputParseException("#cc[color]");
            }
        }
        throw new InputParseException("#cc[color]");
    }

}
