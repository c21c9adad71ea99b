/*
 * Builds an #electric pattern from a scale, a random pattern such as [stone,dirt] and an optional
 * seed, giving a RandomPattern whose random source is an ElectricRandom. parseFromInput checks the
 * arguments and fills in defaults, then electric clamps the scale and chooses the seed.
 * Suggestions follow the same three positions. Nothing is produced when
 * Main.settings.electricPattern is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.ElectricRandom;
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

public class ElectricRandomParser extends RichParser<Pattern> {

    public ElectricRandomParser(WorldEdit worldEdit) {
        super(worldEdit, "#electric", "#elec");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        if (!Main.settings.electricPattern) {
            return Stream.empty();
        }
        // Positions 0, 1 and 2 are scale, pattern and seed; later positions get no completions.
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
     * Parses from the input and returns the result.
     *
     * @param arguments     the arguments passed in (split by space)
     * @param parserContext the parser context
     * @return the resulting object
     * @throws InputParseException if the input fails to be parsed
     */
    @Override
    protected Pattern parseFromInput(String[] arguments, ParserContext parserContext) throws InputParseException {
        if (!Main.settings.electricPattern) {
            return null;
        }
        // Scale and pattern are both required, so one or zero arguments reach the usage error at
        // the end. Non-numeric scale or seed text throws a NumberFormatException that is not
        // caught here.
        if (arguments.length > 1) {
            double scale = Double.parseDouble(arguments[0]);
            Pattern other = this.worldEdit.getPatternFactory().parseFromInput(arguments[1], parserContext);
            // electric casts to RandomPattern, so the type is checked before that call.
            if (!(other instanceof RandomPattern)) {
                throw new InputParseException(TextComponent.of("Please use a random pattern such as [stone,dirt]."));
            }
            int seed = 0;
            // For example, #electric[2][[stone,dirt]] leaves seed 0, which electric replaces with
            // a random one, while #electric[2][[stone,dirt]][7] passes 7 through unchanged.
            if (arguments.length < 3) {
                seed = 0;
            } else {
                seed = Integer.parseInt(arguments[2]);
            }
            try {
                Pattern pattern = electric(scale, other, seed);
                return pattern;
            } catch (InputParseException e) {
                throw new InputParseException("#electric<scale><pattern>[seed]");
            }
        }
        throw new InputParseException("#electric<scale><pattern>[seed]");
    }

    /**
     * other must already be a RandomPattern. A scale under 1 is raised to 1, so 0.2 acts as 1.
     * Main.main.toolUsed runs on each call, before the seed is chosen.
     */
    public Pattern electric(double scale, Pattern other, int seed) {
        Main.main.toolUsed();
        Random random = new Random();
        scale = Math.max(1, scale);
        if (seed == 0) {
            seed = random.nextInt();
        }
        return new RandomPattern (new ElectricRandom(scale, seed), (RandomPattern) other);
    }
}
