/*
 * Builds a #cell pattern from a scale, a random pattern such as [stone,dirt], an optional jitter
 * from 0 to 100 and an optional seed, giving a RandomPattern whose random source is a CellRandom.
 * parseFromInput validates the arguments, fills in defaults and hands them to cell, which clamps
 * the scale and picks a seed. getSuggestions follows the same four argument positions. Both return
 * nothing when Main.settings.cellPattern is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.CellRandom;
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

public class CellRandomParser extends RichParser<Pattern> {

    public CellRandomParser(WorldEdit worldEdit) {
        super(worldEdit, "#cell");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        if (!Main.settings.cellPattern) {
            return Stream.empty();
        }
        // Positions 0 to 3 are scale, pattern, jitter and seed, in that order.
        if (index == 0) {
            return SuggestionHelper.suggestPositiveDoubles(argumentInput);
        }
        if (index == 1) {
            return this.worldEdit.getPatternFactory().getSuggestions(argumentInput).stream();
        }
        if (index == 2) {
            return SuggestionHelper.suggestPositiveIntegers(argumentInput);
        }
        if (index == 3) {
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
        if (!Main.settings.cellPattern) {
            return null;
        }
        // Scale and pattern are both required; with fewer arguments the usage error at the end is
        // thrown. Non-numeric scale text escapes as a NumberFormatException from
        // Double.parseDouble.
        if (arguments.length > 1) {
            double scale = Double.parseDouble(arguments[0]);
            Pattern other = this.worldEdit.getPatternFactory().parseFromInput(arguments[1], parserContext);
            // cell casts this value to RandomPattern, so any other pattern type is rejected here
            // first.
            if (!(other instanceof RandomPattern)) {
                throw new InputParseException(TextComponent.of("Please use a random pattern such as [stone,dirt]."));
            }
            int jitter = 50;
            int seed = 0;
            // For example, #cell[4][[stone,dirt]] gets jitter 50 and seed 0, while
            // #cell[4][[stone,dirt]][150] is rejected because 150 is over 100.
            if (arguments.length < 3) {
                jitter = 50;
            } else {
                jitter = Integer.parseInt(arguments[2]);
                if (jitter < 0 || jitter > 100) {
                    jitter = 50;
                    throw new InputParseException("jitter must be between 0 and 100");
                }
            }
            // A seed of 0, whether typed or defaulted, makes cell pick a random seed instead.
            if (arguments.length < 4) {
                seed = 0;
            } else {
                seed = Integer.parseInt(arguments[3]);
            }

            try {
                Pattern pattern = cell(scale, other, jitter, seed);
                return pattern;
            } catch (InputParseException e) {
                throw new InputParseException("#cell<scale><pattern>[jitter][seed]");
            }
        }
        throw new InputParseException("#cell<scale><pattern>[jitter][seed]");
    }

    /**
     * Precondition: other must be a RandomPattern, or the cast throws ClassCastException. A scale
     * below 1, such as 0.5 or -3, becomes 1. Main.main.toolUsed runs first on every call.
     */
    public Pattern cell(double scale, Pattern other, int jitter, int seed) {
        Main.main.toolUsed();
        Random random = new Random();
        scale = Math.max(1, scale);
        if (seed == 0) {
            seed = random.nextInt();
        }
        return new RandomPattern (new CellRandom(scale, seed, jitter), (RandomPattern) other);
    }
}
