/*
 * Parses the #type (or #tr) mask by passing the first argument through Main.typeReplace.getType
 * and wrapping the result in a TypeMask on the parser context's extent. When the typeMask flag in
 * Main.settings is off, suggestions are empty and parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.TypeMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class TypeMaskParser extends RichParser<Mask> {

    public TypeMaskParser(WorldEdit worldEdit) {
        super(worldEdit, "#type", "#tr");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.typeMask) {
            return Stream.empty();
        }
        // Only the first argument, the block type, gets suggestions, and these come from the
        // RichParser base.
        switch(index) {
            case 0:
                return super.getSuggestions(input);
        }
        return null;
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.typeMask) {
            return null;
        }
        try {
            return new TypeMask(parserContext.getExtent(), Main.typeReplace.getType(arguments[0]));
        } catch (IndexOutOfBoundsException e) {
            throw new InputParseException("#type[block type]");
        }
    }

}
