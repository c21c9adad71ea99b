/*
 * Turns #type or #tr input naming a block type into a TypeMask over the parser context's extent.
 * The name is resolved through Main.typeReplace, and TypeReplaceHandler's type names are offered
 * as completions for the first argument. While Main.settings.typeMask is off, both steps are
 * inert.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.enums.TypeEnum;
import com.garnetor.core.mask.TypeMask;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.stream.Stream;

public class TypeMaskParser extends RichParser<Mask> {

    // type
    public TypeMaskParser(WorldEdit worldEdit) {
        // Registers both prefixes, so #type and #tr reach this same parser.
        super(worldEdit, "#type", "#tr");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if(!Main.settings.typeMask){
            return Stream.empty();
        }
        if (index == 0) {
            return TypeReplaceHandler.getTypesStream();
        }
        return Stream.empty();
    }

    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if(!Main.settings.typeMask){
            return null;
        }
        // Only the first argument is read; any further arguments are ignored.
        TypeEnum type = Main.typeReplace.getType(arguments[0]);
        // A name that resolves to TypeEnum.INVALID is reported as a parse error carrying the usage
        // text, rather than producing a mask.
        if(!type.equals(TypeEnum.INVALID)) {
            return new TypeMask(parserContext.getExtent(), type);
        } else {
            throw new InputParseException("#type[block type]");
        }
    }

}
