/*
 * Builds a Voronoi pattern for #arcvoronoi, #arcvor or #vor from a scale, a random pattern such as
 * [stone,dirt], an optional jitter from 0 to 100 and an optional seed, giving a RandomPattern
 * whose random source is a VoronoiRandom. parseFromInput validates the arguments and fills in
 * defaults, and voronoi clamps the scale and picks the seed. getSuggestions covers the same four
 * positions. Nothing is produced while Main.settings.voronoiPattern is off.
 */
package com.garnetor.core.pattern.parser;

import com.garnetor.core.Main;
import com.garnetor.core.pattern.VoronoiRandom;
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

public class VoronoiRandomParser extends RichParser<Pattern> {

    public VoronoiRandomParser(WorldEdit worldEdit) {
        super(worldEdit, "#arcvoronoi", "#arcvor", "#vor");
    }

    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {
        if (!Main.settings.voronoiPattern) {
            return Stream.empty();
        }
        // Index 0 is the scale, 1 the pattern, 2 the jitter and 3 the seed.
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
        if (!Main.settings.voronoiPattern) {
            return null;
        }
        // At least scale and pattern are needed; otherwise the usage error at the end is thrown.
        // Non-numeric scale, jitter or seed text throws NumberFormatException, which is not caught
        // here.
        if (arguments.length > 1) {
            double scale = Double.parseDouble(arguments[0]);
            Pattern other = this.worldEdit.getPatternFactory().parseFromInput(arguments[1], parserContext);
            // voronoi casts to RandomPattern, so any other pattern type is rejected before that
            // call.
            if (!(other instanceof RandomPattern)) {
                throw new InputParseException(TextComponent.of("Please use a random pattern such as [stone,dirt]."));
            }
            int jitter = 50;
            int seed = 0;
            // For example, #vor[8][[stone,dirt]] gets jitter 50 and seed 0,
            // #vor[8][[stone,dirt]][0] is accepted since both ends of 0 to 100 are allowed, and a
            // jitter of 101 is rejected.
            if (arguments.length < 3) {
                jitter = 50;
            } else {
                jitter = Integer.parseInt(arguments[2]);
                if (jitter < 0 || jitter > 100) {
                    throw new InputParseException("jitter must be between 0 and 100");
                }
            }
            // A seed of 0, whether typed or defaulted, is replaced in voronoi by a random seed.
            if (arguments.length < 4) {
                seed = 0;
            } else {
                seed = Integer.parseInt(arguments[3]);
            }
            try {
                Pattern pattern = voronoi(scale, other, jitter, seed);
                return pattern;
            } catch (InputParseException e) {
                throw new InputParseException("#arcvoronoi<scale><pattern>[jitter][seed]");
            }
        }
        throw new InputParseException("#arcvoronoi<scale><pattern>[jitter][seed]");
    }

    /**
     * other must be a RandomPattern, or the cast throws. A scale under 1, such as 0.1, becomes 1.
     * Main.main.toolUsed runs first on each call.
     */
    public Pattern voronoi(double scale, Pattern other, int jitter, int seed) {
        Main.main.toolUsed();
        Random random = new Random();
        scale = Math.max(1, scale);
        if (seed == 0) {
            seed = random.nextInt();
        }
        return new RandomPattern (new VoronoiRandom(scale, seed, jitter), (RandomPattern) other);
    }
}
