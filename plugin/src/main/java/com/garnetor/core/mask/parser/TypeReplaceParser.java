/*
 * Registers a mask under "#type" and "#tr" that matches blocks of one named block type. The name
 * is looked up through Main.typeReplace, and the first argument's suggestions come from
 * TypeReplaceHandler. When the typeMask setting is off, suggestions are empty and parsing returns
 * null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.enums.TypeEnum;
import com.garnetor.core.mask.BlockTypeMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

@SuppressWarnings("ALL")
public final class TypeReplaceParser extends  RichParser {

    public TypeReplaceParser(WorldEdit worldEdit) {
        super(worldEdit, "#type", "#tr");
    }

    @Override
    protected final Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.typeMask) return Stream.empty();
        if (index == 0) {
            // Only the first argument gets suggestions: the list of known type names.
            return TypeReplaceHandler.getTypesStream();
        }
        return Stream.empty();
    }


    @Override
    protected final Object parseFromInput(String[] args, ParserContext context) {
        if(!Main.settings.typeMask) return null;
        // An unknown name comes back as the INVALID constant rather than null, and that constant
        // is turned into the usage error.
        TypeEnum type = Main.typeReplace.getType(args[0]);
        if(type.equals(TypeEnum.INVALID)) {
            throw new InputParseException("#type[block type]");
        }
        return new BlockTypeMask(context.getExtent(), type);
    }
}
