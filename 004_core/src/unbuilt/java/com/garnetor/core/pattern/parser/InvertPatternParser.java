/*
 * Maps the alias "#invert" to an InvertPattern over the parser context's extent, taking no
 * arguments; when the invertPattern setting is off it returns null instead.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.InvertPattern;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.registry.SimpleInputParser;

import java.util.Collections;
import java.util.List;

public class InvertPatternParser extends SimpleInputParser<Pattern> {
    /**
     * One alias list is made per parser and returned on every call to getMatchedAliases.
     */
    private final List<String> aliases = Collections.singletonList("#invert");

    public InvertPatternParser(WorldEdit worldEdit) {
        super(worldEdit);
    }

    @Override
    public List<String> getMatchedAliases() {
        return aliases;
    }

    @Override
    public Pattern parseFromSimpleInput(String arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.invertPattern) {
            return null;
        }
        // The argument text is not read; only the extent is passed on.
        return new InvertPattern(parserContext.getExtent());
    }

}
