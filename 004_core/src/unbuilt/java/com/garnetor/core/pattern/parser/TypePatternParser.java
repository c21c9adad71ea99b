/*
 * Rich pattern parser for "#type" and its alias "#tr". When typePattern is enabled, it resolves
 * the first argument to a TypeEnum through Main.typeReplace and wraps it in a TypePattern on the
 * context extent. Suggestions for that argument come from TypeReplaceHandler's type stream. A
 * missing or unknown type raises an InputParseException that shows the expected form, and a
 * disabled setting yields null and no suggestions.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.enums.TypeEnum;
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
        
        if (index == 0) {
            return TypeReplaceHandler.getTypesStream();
        } else {
            return Stream.empty();
        }
    }

    @Override
    protected Pattern parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.typePattern) {
            return null;
        }
        
        // Arguments after the first are ignored.
        if (arguments.length > 0) {
            TypeEnum type = Main.typeReplace.getType(arguments[0]);
            // Unknown names come back as TypeEnum.INVALID, which is rejected with the same message
            // as a missing argument.
            if (!type.equals(TypeEnum.INVALID)) {
                return new TypePattern(parserContext.getExtent(), type);
            } else {
                throw new InputParseException("#type[block type]");
            }
        } else {
            throw new InputParseException("#type[block type]");
        }
    }

}
