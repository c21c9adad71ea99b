/*
 * Turns #type or #tr with one block type argument into a TypePattern over the context's extent,
 * resolving the name through Main.typeReplace. Completions are the enum names of the types from
 * Main.typeReplace.getTypes(). Both methods do nothing when Main.settings.typePattern is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.TypePattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;

import java.util.stream.Stream;

public class TypePatternParser extends RichParser<Pattern> {

    public TypePatternParser(WorldEdit worldEdit) {
        super(worldEdit, "#type", "#tr");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        if (!Main.settings.typePattern) {
            return Stream.empty();
        }
        return index == 0 ? Main.typeReplace.getTypes().stream()
                .map(typeReplace -> typeReplace.getTypeEnum().name()) : Stream.empty();
    }

    @Override
    protected Pattern parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.typePattern) {
            return null;
        }
        if (arguments.length > 0) {
            try {
                // The argument is lowercased before lookup, so Stone and STONE both reach getType
                // as stone. A lookup error is replaced by the usage text alone.
                return new TypePattern(parserContext.getExtent(), Main.typeReplace.getType(arguments[0].toLowerCase()));
            } catch (InputParseException e) {
                throw new InputParseException("#type[block type]");
            }
        }
        throw new InputParseException("#type[block type]");
    }

}
