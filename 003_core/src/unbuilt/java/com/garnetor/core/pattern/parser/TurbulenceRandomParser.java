/*
 * Builds a #turbulence pattern from a scale, a random pattern such as [stone,dirt] and an optional
 * seed, giving a RandomPattern driven by a TurbulenceRandom. parseFromInput checks the arguments,
 * and turbulence clamps the scale and chooses the seed. getSuggestions covers the same three
 * positions. Both return nothing when Main.settings.turbulencePattern is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.TurbulenceRandom;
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

public class TurbulenceRandomParser extends RichParser<Pattern> {

    public TurbulenceRandomParser(WorldEdit worldEdit) {
        super(worldEdit, "#turbulence", "#turb");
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
        if (!Main.settings.turbulencePattern) {
            return null;
        }
        // Scale and pattern must both be present, or the usage error at the end is thrown.
        // Unparseable numbers surface as NumberFormatException rather than as a usage error.
        if (arguments.length > 1) {
            double scale = Double.parseDouble(arguments[0]);
            Pattern other = this.worldEdit.getPatternFactory().parseFromInput(arguments[1], parserContext);
            // turbulence casts the pattern to RandomPattern, so only that type is accepted.
            if (!(other instanceof RandomPattern)) {
                throw new InputParseException(TextComponent.of("Please use a random pattern such as [stone,dirt]."));
            }
            int seed = 0;
            // For example, #turbulence[5][[stone,dirt]] keeps seed 0 and so gets a random seed,
            // while #turbulence[5][[stone,dirt]][-4] uses -4, since negative seeds are allowed.
            if (arguments.length < 3) {
                seed = 0;
            } else {
                seed = Integer.parseInt(arguments[2]);
            }
            try {
                Pattern pattern = turbulence(scale, other, seed);
                return pattern;
            } catch (InputParseException e) {
                throw new InputParseException("#turbulence<scale><pattern>[seed]");
            }
        }
        throw new InputParseException("#turbulence<scale><pattern>[seed]");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        if (!Main.settings.turbulencePattern) {
            return Stream.empty();
        }
        // Positions 0 to 2 are scale, pattern and seed; later positions get no completions.
        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(argumentInput);
        }
        if (index == 1) {
            return this.worldEdit.getPatternFactory().getSuggestions(argumentInput).stream();
        }
        if (index == 2) {
            return SuggestionHelper.suggestPositiveIntegers(argumentInput);
        }
        return Stream.empty();
    }

    /**
     * other must be a RandomPattern, or a ClassCastException follows. A scale below 1 becomes 1,
     * so 0.75 is treated as 1. Main.main.toolUsed is called on every invocation.
     */
    public Pattern turbulence(double scale, Pattern other, int seed) {
        Main.main.toolUsed();
        Random random = new Random();
        scale = Math.max(1, scale);
        if (seed == 0) {
            seed = random.nextInt();
        }
        return new RandomPattern (new TurbulenceRandom(scale, seed), (RandomPattern) other);
    }
}
