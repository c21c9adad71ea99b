/*
 * Handles #doubleplant, #dp and dp by parsing one pattern argument, sunflower by default, and
 * wrapping it in a DoubleHeightPattern over the context's extent.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.DoubleHeightPattern;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public final class DoublePlantParser extends RichParser {
    /**
     * Public and mutable, so other code can change what is suggested; parsing never checks input
     * against this list, and any pattern string is accepted.
     */
    public static List plantNames = new ArrayList<>(Arrays.asList("sunflower", "lilac", "rose_bush", "peony", "tall_grass", "large_fern"));

    public DoublePlantParser(final WorldEdit worldEdit) {
        super(worldEdit, "#doubleplant", "#dp", "dp");
    }

    @Override
    protected Stream getSuggestions(final String input, final int arg) {
        // The full list is offered for every argument position, even when the doublePlantPattern
        // setting is off.
        return plantNames.stream();
    }

    @Override
    protected Object parseFromInput(final String[] args, final ParserContext context) {
        if (!Main.settings.doublePlantPattern) {
            return null;
        }

        Pattern pattern;
        if (args.length == 0) {
            pattern = worldEdit.getPatternFactory().parseFromInput("sunflower", context);
        } else {
            pattern = worldEdit.getPatternFactory().parseFromInput(args[0], context);
        }

        return new DoubleHeightPattern(context.getExtent(), pattern);
    }
}
