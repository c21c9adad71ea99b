/*
 * Parses #cell<scale><pattern>[jitter][seed] into a RandomPattern whose choice among the given
 * pattern's blocks follows cellular noise from CellularRandom instead of plain chance. Suggestions
 * follow the same argument order. The cellPattern setting switches off both suggestions and
 * parsing.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.CellularRandom;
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

public final class CellParser extends RichParser {

    public CellParser(final WorldEdit worldEdit) {
        super(worldEdit, "#cell");
    }

    @Override
    protected Stream getSuggestions(final String input, final int arg) {
        if (!Main.settings.cellPattern) {
            return Stream.empty();
        }
        // Argument positions: 0 is scale, 1 the pattern, 2 jitter and 3 seed.
        if (arg == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (arg == 1) {
            return worldEdit.getPatternFactory().getSuggestions(input).stream();
        }
        if (arg == 2) {
            return SuggestionHelper.suggestPositiveIntegers(input);
        }
        if (arg == 3) {
            return SuggestionHelper.suggestPositiveIntegers(input);
        }
        return Stream.empty();
    }

    private Pattern parseCellPattern(final String[] args, final ParserContext context) {
        if (!Main.settings.cellPattern) {
            return null;
        }
        // Scale and pattern are required, so fewer than two arguments gets the usage message.
        if (args.length > 1) {
            double scale = Double.parseDouble(args[0]);
            Pattern pattern = worldEdit.getPatternFactory().parseFromInput(args[1], context);

            // Only a weighted random pattern like [stone,dirt] can be driven by the noise, so a
            // single block or any other pattern is rejected.
            if (!(pattern instanceof RandomPattern)) {
                throw new InputParseException(TextComponent.of("Please use a random pattern such as [stone,dirt]."));
            }

            int jitter;
            if (args.length < 3) {
                // Jitter defaults to 50 and must lie in 0..100 inclusive, so 100 passes and 101 is
                // rejected.
                jitter = 50;
            } else {
                jitter = Integer.parseInt(args[2]);
                if (jitter < 0 || jitter > 100) {
                    throw new InputParseException("jitter must be between 0 and 100");
                }
            }

            int seed;
            if (args.length < 4) {
                // Seed 0, whether omitted or typed, means a fresh random seed on each parse, so
                // only a nonzero seed repeats the same layout.
                seed = 0;
            } else {
                seed = Integer.parseInt(args[3]);
            }

            try {
                Main.main.toolUsed();
                final Random random = new Random();
                // Scale is floored at 1, e.g. 0.25 becomes 1. The new RandomPattern takes the
                // parsed pattern's entries but picks among them with the noise value.
                return new RandomPattern(new CellularRandom(Math.max(1, scale), seed == 0 ? random.nextInt() : seed, jitter), (RandomPattern) pattern);
            } catch (final InputParseException e) {
                throw new InputParseException("#cell<scale><pattern>[jitter][seed]");
            }
        } else {
            throw new InputParseException("#cell<scale><pattern>[jitter][seed]");
        }
    }

    @Override
    protected Object parseFromInput(final String[] args, final ParserContext context) {
        return parseCellPattern(args, context);
    }
}
