package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.DoublePlantPattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class DoublePlantPatternParser extends RichParser<Pattern> {

    /**
     * Public, static and mutable list, so additions made anywhere change the suggestions for every
     * instance.
     */
    public static List<String> names = new ArrayList<>(Arrays.asList("sunflower","lilac","rose_bush","peony", "tall_grass", "large_fern"));

    public DoublePlantPatternParser(WorldEdit worldEdit) {
        super(worldEdit, "#doubleplant", "#dp", "dp");
    }

    /**
     * Parses from the input and returns the result.
     *
     * @param arguments     the arguments passed in (split by space)
     * @param parserContext the parser context
     * @return the resulting object
     * @throws InputParseException if the input fails to be parsed
     */
    @Override
    protected Pattern parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.doublePlantPattern) {
            return null;
        }
        Pattern p;
        // With no argument the inner pattern is "sunflower". Otherwise any pattern string is
        // accepted, not only the names in the list.
        if (arguments.length == 0) {
            p = this.worldEdit.getPatternFactory().parseFromInput("sunflower", parserContext);
        } else {
            p = this.worldEdit.getPatternFactory().parseFromInput(arguments[0], parserContext);
        }
        return new DoublePlantPattern(parserContext.getExtent(), p);
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        // Offers the same fixed list at every argument index.
        return names.stream();
    }
}
