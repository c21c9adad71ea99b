/*
 * Flow runs from the RichParser base into getSuggestions for per-argument completions and into
 * parseFromInput, which hands the argument array to parseFractalPattern. Both paths read the
 * shared fractalPattern setting first: when it is off, suggestions are empty and parsing yields
 * null. Parsing reads the scale, the inner pattern and an optional seed, then wraps them in a
 * noise-driven RandomPattern.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.FbmNoiseRandom;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.function.pattern.RandomPattern;
import com.sk89q.worldedit.util.formatting.text.TextComponent;

import java.util.Random;
import java.util.stream.Stream;

/**
 * Parses #fractal<scale><pattern>[seed] into a RandomPattern whose entries are picked by
 * FbmNoiseRandom.
 */
public final class FractalParser extends RichParser {

    public FractalParser(final WorldEdit worldEdit) {
        // Both aliases reach the same parser, so #frac and #fractal take identical arguments.
        super(worldEdit, "#fractal", "#frac");
    }

    @Override
    protected Stream getSuggestions(final String input, final int arg) {
        if (!Main.settings.fractalPattern) {
            return Stream.empty();
        }
        // Positions follow the argument order: 0 is the scale, 1 the inner pattern, 2 the seed.
        if (arg == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (arg == 1) {
            // Completions for the inner pattern come from WorldEdit's own pattern factory, so
            // anything it can suggest is offered.
            return worldEdit.getPatternFactory().getSuggestions(input).stream();
        }
        if (arg == 2) {
            return SuggestionHelper.suggestPositiveIntegers(input);
        }
        return Stream.empty();
    }

    private Pattern parseFractalPattern(final String[] args, final ParserContext context) {
        if (!Main.settings.fractalPattern) {
            return null;
        }
        // Fewer than two arguments, such as a scale with no pattern, falls to the usage message
        // below.
        if (args.length > 1) {
            // A scale that is not a number raises NumberFormatException here, outside the try
            // below, so it does not become the usage message.
            double scale = Double.parseDouble(args[0]);
            Pattern pattern = worldEdit.getPatternFactory().parseFromInput(args[1], context);

            // Only a RandomPattern is accepted because the result reuses its entries.
            if (!(pattern instanceof RandomPattern)) {
                throw new InputParseException(TextComponent.of("Please use a random pattern such as [stone,dirt]."));
            }

            int seed;
            // A missing seed or 0 draws a fresh random seed on each parse, so 0 cannot pin a seed.
            if (args.length < 3) {
                seed = 0;
            } else {
                // Negative seeds are accepted as given, since only 0 is replaced.
                seed = Integer.parseInt(args[2]);
            }

            try {
                Main.main.toolUsed();
                final Random random = new Random();
                // Scales below 1 are raised to 1; an InputParseException here is rethrown as the
                // usage message.
                return new RandomPattern(new FbmNoiseRandom(Math.max(1, scale), seed == 0 ? random.nextInt() : seed), (RandomPattern) pattern);
            } catch (final InputParseException e) {
                throw new InputParseException("#fractal<scale><pattern>[seed]");
            }
        } else {
            throw new InputParseException("#fractal<scale><pattern>[seed]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] args, final ParserContext context) {
        // Returns null when the setting is off.
        return parseFractalPattern(args, context);
    }
}
