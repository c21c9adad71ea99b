package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.enums.TypeEnum;
import com.garnetor.core.pattern.TypeReplacePattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

/**
 * Parses #type or #tr plus a type name into a TypeReplacePattern, and returns null when the
 * setting is off.
 */
public final class TypeParser extends RichParser {

    public TypeParser(final WorldEdit worldEdit) {
        super(worldEdit, "#type", "#tr");
    }

    @Override
    protected Stream getSuggestions(final String input, final int arg) {
        if (!Main.settings.typePattern) {
            return Stream.empty();
        }
        if (arg == 0) {
            // Suggestions come from the type names TypeReplaceHandler knows.
            return TypeReplaceHandler.getTypesStream();
        }
        return Stream.empty();
    }

    @Override
    protected Object parseFromInput(final String[] args, final ParserContext context) {
        if (!Main.settings.typePattern) {
            return null;
        }
        if (args.length > 0) {
            TypeEnum type = Main.typeReplace.getType(args[0]);
            // An INVALID type is reported with the usage message, as is a missing argument.
            if (!type.equals(TypeEnum.INVALID)) {
                return new TypeReplacePattern(context.getExtent(), type);
            } else {
                throw new InputParseException("#type[block type]");
            }
        } else {
            throw new InputParseException("#type[block type]");
        }
    }
}
