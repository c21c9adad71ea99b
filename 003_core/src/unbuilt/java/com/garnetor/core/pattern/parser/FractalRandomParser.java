/*
 * Builds a #fractal pattern from a scale, a random pattern such as [stone,dirt] and an optional
 * seed, giving a RandomPattern whose random source is a FractalRandom. parseFromInput validates
 * the input and fills in defaults, and fractal clamps the scale and picks the seed. Completions
 * cover the same three positions. Both methods produce nothing while Main.settings.fractalPattern
 * is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.FractalRandom;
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

public class FractalRandomParser extends RichParser<Pattern> {

    public FractalRandomParser(WorldEdit worldEdit) {
        super(worldEdit, "#fractal", "#frac");
    }

    @Override
    protected Stream<String> getSuggestions(String input, int index) {
        if (!Main.settings.fractalPattern) {
            return Stream.empty();
        }
        // Index 0 is the scale, 1 the pattern and 2 the seed; anything beyond gets an empty
        // stream.
        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(input);
        }
        if (index == 1) {
            return this.worldEdit.getPatternFactory().getSuggestions(input).stream();
        }
        if (index == 2) {
            return SuggestionHelper.suggestPositiveIntegers(input);
        }
        return Stream.empty();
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
        if (!Main.settings.fractalPattern) {
            return null;
        }
        // Fewer than two arguments fall through to the usage error. Double.parseDouble and
        // Integer.parseInt throw NumberFormatException on bad text, and this method does not catch
        // it.
        if (arguments.length > 1) {
            double scale = Double.parseDouble(arguments[0]);
            Pattern other = this.worldEdit.getPatternFactory().parseFromInput(arguments[1], parserContext);
            // Checked here because fractal casts the pattern to RandomPattern without testing it.
            if (!(other instanceof RandomPattern)) {
                throw new InputParseException(TextComponent.of("Please use a random pattern such as [stone,dirt]."));
            }
            int seed = 0;
            // For example, #fractal[3][[stone,dirt]] has no third argument, so the seed stays 0
            // and fractal draws a random one.
            if (arguments.length < 3) {
                seed = 0;
            } else {
                seed = Integer.parseInt(arguments[2]);
            }
            try {
                Pattern pattern = fractal(scale, other, seed);
                return pattern;
            } catch (InputParseException e) {
                throw new InputParseException("#fractal<scale><pattern>[seed]");
            }
        }
        throw new InputParseException("#fractal<scale><pattern>[seed]");
    }

    /**
     * Requires other to be a RandomPattern, or the cast fails. Any scale below 1 is clamped to 1;
     * for example, 0 becomes 1. Main.main.toolUsed is called before anything else.
     */
    public Pattern fractal(double scale, Pattern other, int seed) {
        Main.main.toolUsed();
        Random random = new Random();
        scale = Math.max(1, scale);
        if (seed == 0) {
            seed = random.nextInt();
        }
        return new RandomPattern (new FractalRandom(scale, seed), (RandomPattern) other);
    }
}
