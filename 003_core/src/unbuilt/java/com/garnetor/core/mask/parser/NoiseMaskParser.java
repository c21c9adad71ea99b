/*
 * Turns a `#noise[...]` mask argument into a `NoiseMask` driven by a configured `FastNoise`
 * generator, and offers tab-completion for the same bracketed arguments. Both parsing and
 * suggestions do nothing unless `Main.settings.noiseMask` is on. For suggestions, the one-argument
 * `getSuggestions` stores the raw input in a field, and the index-based overload reads the noise
 * type back out of it to choose what to offer at each position. `parseFromInput` builds the seed,
 * branches on the noise type to read that type's positional parameters, applies them to the
 * generator, and converts the coverage percentage into a threshold for the mask.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.NoiseMask;
import com.garnetor.core.util.FastNoise;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.function.mask.Mask;

import java.util.Locale;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Handles input of the form `#noise[seed][type][coverage]...`, where position 0 is the seed,
 * position 1 the noise type, and position 2 the coverage for every type. From position 3 onward
 * the meaning depends on the type. Arguments are positional, so setting a later one means
 * supplying every one before it.
 */
public class NoiseMaskParser extends RichParser<Mask> {

    /**
     * Registers `#noise` as the prefix this parser answers to; `RichParser` splits the bracketed
     * arguments that follow it.
     */
    public NoiseMaskParser(WorldEdit worldEdit) {

        super(worldEdit, "#noise");

    }

    /**
     * Holds the whole input from the latest one-argument `getSuggestions` call, so the index-based
     * overload can see the noise type at position 1 while completing a later position. It is one
     * field per parser instance and is overwritten on every call while the feature is enabled.
     */
    private String input = null;

    /**
     * Entry point for completion: it captures the full input before delegating to `RichParser`, so
     * the per-index overload below can inspect earlier arguments.
     */
    @Override
    public Stream<String> getSuggestions(String input) {

        // When the feature is off, the input is not stored and nothing is suggested.
        if (Main.settings.noiseMask) {
            this.input = input;
            return super.getSuggestions(input);
        }
        return Stream.empty();

    }

    /**
     * Returns completions for the argument at `index`, given the text typed so far for it.
     * Positions 0 to 2 are the same for every type. From position 3 onward, the choice depends on
     * the lowercased noise type at position 1. A type with fewer parameters has no case at the
     * higher indexes and falls through to the empty stream at the end. For example, `perlin` stops
     * at index 6, while `perlinfractal` goes up to index 10.
     */
    @Override
    protected Stream<String> getSuggestions(String argumentInput, int index) {

        if (!Main.settings.noiseMask) {
            return Stream.empty();
        }
        // Re-splits the stored full input rather than `argumentInput`, because only the full input
        // contains the already-typed noise type.
        String[] args = extractArguments(input, false);
        // If the type has not been typed yet, an empty string is used. It matches no case below,
        // so indexes 3 and up suggest nothing.
        String noiseType = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        // Seed position. `parseFromInput` also accepts 0 here, which makes it draw a random seed.
        if (index == 0) {
            return SuggestionHelper.suggestPositiveIntegers(argumentInput);
        }
        // The ten type names that `parseFromInput`'s switch recognises after lowercasing.
        if (index == 1) {
            return Stream.of("simplex", "simplexfractal", "cellular", "cubic", "cubicfractal", "value", "valuefractal", "whitenoise", "perlin", "perlinfractal");
        }
        // Coverage, a percentage that every type reads at position 2.
        if (index == 2) {
            return SuggestionHelper.suggestPositiveDoubles(argumentInput);
        }
        // Position 3 is a named option for the fractal, cellular and perlin types (fractal type,
        // cellular return type, interpolation). For simplex, cubic, value and whitenoise it is the
        // integer scale.
        if (index == 3) {
            switch (noiseType) {
                case "simplex":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "simplexfractal":
                    return Stream.of("fbm", "billow", "rigidmulti");
                case "cellular":
                    return Stream.of("cellvalue", "distance2", "distance2add", "distance2sub", "distance2mul", "distance2div");
                case "cubic":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "cubicfractal":
                    return Stream.of("fbm", "billow", "rigidmulti");
                case "value":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "valuefractal":
                    return Stream.of("fbm", "billow", "rigidmulti");
                case "whitenoise":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "perlin":
                    return Stream.of("linear", "hermite", "quintic");
                case "perlinfractal":
                    return Stream.of("fbm", "billow", "rigidmulti");
            }
        }
        // For `cellular`, position 4 is the distance function. The capitalised names offered here
        // still match, because `parseFromInput` lowercases them. For `perlinfractal`, position 4
        // is the interpolation, since position 3 already holds the fractal type.
        if (index == 4) {
            switch (noiseType) {
                case "simplex":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "simplexfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "cellular":
                    return Stream.of("Euclidean", "Manhattan", "Natural");
                case "cubic":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "cubicfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "value":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "valuefractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "whitenoise":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "perlin":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "perlinfractal":
                    return Stream.of("linear", "hermite", "quintic");
            }
        }
        // Types whose named options ended at position 3 now reach later numeric parameters, so the
        // alternating integer/double pattern shifts by one relative to the simplex-style types.
        if (index == 5) {
            switch (noiseType) {
                case "simplex":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "simplexfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "cellular":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "cubic":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "cubicfractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "value":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "valuefractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "whitenoise":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "perlin":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "perlinfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
            }
        }
        // `simplex`, `cubic`, `value` and `whitenoise` have no position 6, so they produce nothing
        // from here on.
        if (index == 6) {
            switch (noiseType) {
                case "simplexfractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "cellular":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "cubicfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "valuefractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "perlin":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "perlinfractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
            }
        }
        // Only the fractal types and `cellular` still take parameters at position 7, which is
        // jitter, gain or octaves depending on the type.
        if (index == 7) {
            switch (noiseType) {
                case "simplexfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "cellular":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "cubicfractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "valuefractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "perlinfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
            }
        }
        // Position 8 exists only for the four fractal types.
        if (index == 8) {
            switch (noiseType) {
                case "simplexfractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "cubicfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "valuefractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
                case "perlinfractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
            }
        }
        // `simplexfractal` ends at position 8, because it takes no jitter argument, so only three
        // types remain here.
        if (index == 9) {
            switch (noiseType) {
                case "cubicfractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "valuefractal":
                    return SuggestionHelper.suggestPositiveDoubles(argumentInput);
                case "perlinfractal":
                    return SuggestionHelper.suggestPositiveIntegers(argumentInput);
            }
        }
        // `perlinfractal` carries both a fractal type and an interpolation, so its lacunarity
        // lands at position 10, the last position any type uses.
        if (index == 10) {
            if ("perlinfractal".equals(noiseType)) {
                return SuggestionHelper.suggestPositiveDoubles(argumentInput);
            }
        }
        // Reached for indexes beyond a type's last parameter, or for an unrecognised or missing
        // type.
        return Stream.empty();
    }

    /**
     * Builds the mask in three steps: seed the generator from position 0, lowercase the type at
     * position 1, then let the matching branch parse its own parameters, configure the generator
     * and construct the `NoiseMask` with the extent, the generator, the type string and a
     * threshold. Each branch wraps its work in its own catch-all, so any bad number, missing
     * required argument or inner parse error surfaces as that branch's usage message.
     */
    @Override
    protected Mask parseFromInput(String[] arguments, ParserContext context) throws InputParseException {

        // With the feature disabled, this returns null instead of a mask or an error.
        if (!Main.settings.noiseMask) {
            return null;
        }

        // A seed of 0 picks a random seed
        FastNoise noise;
        // `arguments[0]` is parsed once for the zero test and again for the actual seed. For
        // example, `42` gives seed 42, while `0` gives a fresh unseeded `Random` draw in the range
        // 0 to 9,999,999.
        try {
            noise = new FastNoise(Integer.parseInt(arguments[0]) == 0 ? new Random().nextInt(10000000) : Integer.parseInt(arguments[0]));
        } catch (NumberFormatException e) {
            throw new InputParseException("Invalid seed: #noise[seed][type][coverage]...");
        }
        // The type is required. Unlike the later optional parameters, position 1 is indexed
        // without a length check and lies outside any try block.
        String noiseType = arguments[1].toLowerCase(Locale.ROOT);

        // The seed is already applied to `noise`. Each case below sets the noise type and its
        // remaining options on this same instance before handing it to the mask.
        switch (noiseType) {
            case "simplex":
                try {
                    // Defaults for the simplex-style layout are: coverage 50, scale 1, frequency
                    // 0.01 and jitter 50. With coverage 50, the threshold works out to
                    // `(50/100)*0.6+0.2 = 0.5`; with coverage 80 it is `0.2*0.6+0.2 = 0.32`.
                    // Values outside 0–100 are not clamped, so coverage 150 gives −0.1.
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    int scale = arguments.length > 3 ? Integer.parseInt(arguments[3]) : 1;
                    float frequency = arguments.length > 4 ? Float.parseFloat(arguments[4]) : 0.01F;
                    int jitter = arguments.length > 5 ? Integer.parseInt(arguments[5]) : 50;
                    noise.SetNoiseType(FastNoise.NoiseType.Simplex);
                    noise.setJitter(jitter);
                    // Scale is an integer multiplier on the float frequency. For example, scale 3
                    // with the default 0.01 sets a frequency of 0.03.
                    noise.SetFrequency(scale * frequency);
                    // Coverage percent is mapped onto a threshold between 0.2 and 0.8
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    // Any failure in this branch, such as an unparsable number, is reported with
                    // this single usage message.
                    throw new InputParseException("Invalid noise mask: #noise[seed][&asimplex&e][coverage][scale][frequency][jitter]");
                }
            // The layout is coverage, fractal type, scale, frequency, gain, octaves and
            // lacunarity. This branch reads no jitter.
            case "simplexfractal":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.SimplexFractal);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    // The fractal type is required. It is indexed without a length check, so if it
                    // is omitted, the resulting exception is caught below and reported as the
                    // general usage message.
                    String fractalType = arguments[3].toLowerCase(Locale.ROOT);
                    int scale = arguments.length > 4 ? Integer.parseInt(arguments[4]) : 1;
                    float frequency = arguments.length > 5 ? Float.parseFloat(arguments[5]) : 0.01F;
                    float gain = arguments.length > 6 ? Float.parseFloat(arguments[6]) : 0.5F;
                    // Octaves default to 3 here. The other fractal branches use different
                    // defaults: 1, 8 and 6.
                    int octaves = arguments.length > 7 ? Integer.parseInt(arguments[7]) : 3;
                    float lacunarity = arguments.length > 8 ? Float.parseFloat(arguments[8]) : 2.0F;
                    noise.SetFractalGain(gain);
                    noise.SetFractalOctaves(octaves);
                    noise.SetFractalLacunarity(lacunarity);
                    noise.SetFrequency(scale * frequency);
                    // Unlike the cellular options, an unknown fractal name is not given a
                    // fallback.
                    switch (fractalType) {
                        case "fbm":
                            noise.SetFractalType(FastNoise.FractalType.FBM);
                            break;
                        case "billow":
                            noise.SetFractalType(FastNoise.FractalType.Billow);
                            break;
                        case "rigidmulti":
                            noise.SetFractalType(FastNoise.FractalType.RigidMulti);
                            break;
                        // This exception is thrown inside the try, so the `catch (Exception)`
                        // below catches it and the user sees the general "Invalid noise mask" text
                        // instead of this message.
                        default:
                            throw new InputParseException("Invalid fractal type: #noise[seed][&asimplexfractal&e][coverage][fractalType][scale][frequency][gain][octaves][lacunarity]");
                    }
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&asimplexfractal&e][coverage][fractalType][scale][frequency][gain][octaves][lacunarity]");
                }
            // Both the return type (position 3) and the distance function (position 4) must be
            // present, because they are indexed without length checks. Scale, frequency and jitter
            // follow at positions 5–7.
            case "cellular":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.Cellular);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    String cellularReturnType = arguments[3].toLowerCase(Locale.ROOT);
                    String cellularDistanceFunction = arguments[4].toLowerCase(Locale.ROOT);
                    int scale = arguments.length > 5 ? Integer.parseInt(arguments[5]) : 1;
                    float frequency = arguments.length > 6 ? Float.parseFloat(arguments[6]) : 0.01F;
                    int jitter = arguments.length > 7 ? Integer.parseInt(arguments[7]) : 50;
                    noise.setJitter(jitter);
                    noise.SetFrequency(scale * frequency);
                    // Unrecognised return types fall back to `CellValue` rather than failing.
                    // `distance` is also accepted here, although the suggestions never offer it.
                    switch (cellularReturnType) {
                        case "cellvalue":
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.CellValue);
                            break;
                        case "distance":
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.Distance);
                            break;
                        case "distance2":
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.Distance2);
                            break;
                        case "distance2add":
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.Distance2Add);
                            break;
                        case "distance2sub":
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.Distance2Sub);
                            break;
                        case "distance2mul":
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.Distance2Mul);
                            break;
                        case "distance2div":
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.Distance2Div);
                            break;
                        default:
                            noise.SetCellularReturnType(FastNoise.CellularReturnType.CellValue);
                            break;
                    }
                    // Unrecognised names fall back to `Euclidean`. Lowercasing the input is what
                    // lets the capitalised suggestions match these cases.
                    switch (cellularDistanceFunction) {
                        case "euclidean":
                            noise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Euclidean);
                            break;
                        case "manhattan":
                            noise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Manhattan);
                            break;
                        case "natural":
                            noise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Natural);
                            break;
                        default:
                            noise.SetCellularDistanceFunction(FastNoise.CellularDistanceFunction.Euclidean);
                            break;
                    }
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&acellular&e][coverage][returnType][distanceFunction][scale][frequency][jitter]");
                }
            // Uses the same coverage/scale/frequency/jitter layout and defaults as `simplex`.
            case "whitenoise":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.WhiteNoise);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    int scale = arguments.length > 3 ? Integer.parseInt(arguments[3]) : 1;
                    float frequency = arguments.length > 4 ? Float.parseFloat(arguments[4]) : 0.01F;
                    int jitter = arguments.length > 5 ? Integer.parseInt(arguments[5]) : 50;
                    noise.SetFrequency(scale * frequency);
                    noise.setJitter(jitter);
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&awhitenoise&e][coverage][scale][frequency][jitter]");
                }
            // Uses the same four-parameter layout as `simplex`, but selects the cubic noise type.
            case "cubic":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.Cubic);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    int scale = arguments.length > 3 ? Integer.parseInt(arguments[3]) : 1;
                    float frequency = arguments.length > 4 ? Float.parseFloat(arguments[4]) : 0.01F;
                    int jitter = arguments.length > 5 ? Integer.parseInt(arguments[5]) : 50;
                    noise.SetFrequency(scale * frequency);
                    noise.setJitter(jitter);
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&acubic&e][coverage][scale][frequency][jitter]");
                }
            // The layout is coverage, fractal type, scale, frequency, jitter, gain, octaves and
            // lacunarity. Jitter sits between frequency and gain, unlike in `simplexfractal`.
            // Octaves default to 1.
            case "cubicfractal":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.CubicFractal);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    String fractalType = arguments[3].toLowerCase(Locale.ROOT);
                    int scale = arguments.length > 4 ? Integer.parseInt(arguments[4]) : 1;
                    float frequency = arguments.length > 5 ? Float.parseFloat(arguments[5]) : 0.01F;
                    int jitter = arguments.length > 6 ? Integer.parseInt(arguments[6]) : 50;
                    float gain = arguments.length > 7 ? Float.parseFloat(arguments[7]) : 0.5F;
                    int octaves = arguments.length > 8 ? Integer.parseInt(arguments[8]) : 1;
                    float lacunarity = arguments.length > 9 ? Float.parseFloat(arguments[9]) : 2.0F;
                    noise.SetFrequency(scale * frequency);
                    noise.setJitter(jitter);
                    noise.SetFractalGain(gain);
                    noise.SetFractalOctaves(octaves);
                    noise.SetFractalLacunarity(lacunarity);
                    // As in `simplexfractal`, the error thrown by the default case is replaced by
                    // the enclosing catch's message.
                    switch (fractalType) {
                        case "fbm":
                            noise.SetFractalType(FastNoise.FractalType.FBM);
                            break;
                        case "billow":
                            noise.SetFractalType(FastNoise.FractalType.Billow);
                            break;
                        case "rigidmulti":
                            noise.SetFractalType(FastNoise.FractalType.RigidMulti);
                            break;
                        default:
                            throw new InputParseException("Invalid fractal type: #noise[seed][&acubicfractal&e][coverage][fractalType][scale][frequency][gain][octaves][lacunarity]");
                    }
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&acubicfractal&e][coverage][fractalType][scale][frequency][gain][octaves][lacunarity]");
                }
            // Uses the same four-parameter layout as `simplex`, but selects the value noise type.
            case "value":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.Value);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    int scale = arguments.length > 3 ? Integer.parseInt(arguments[3]) : 1;
                    float frequency = arguments.length > 4 ? Float.parseFloat(arguments[4]) : 0.01F;
                    int jitter = arguments.length > 5 ? Integer.parseInt(arguments[5]) : 50;
                    noise.SetFrequency(scale * frequency);
                    noise.setJitter(jitter);
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&avalue&e][coverage][scale][frequency][jitter]");
                }
            // Has the same positions as `cubicfractal`, but octaves default to 8.
            case "valuefractal":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.ValueFractal);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    String fractalType = arguments[3].toLowerCase(Locale.ROOT);
                    int scale = arguments.length > 4 ? Integer.parseInt(arguments[4]) : 1;
                    float frequency = arguments.length > 5 ? Float.parseFloat(arguments[5]) : 0.01F;
                    int jitter = arguments.length > 6 ? Integer.parseInt(arguments[6]) : 50;
                    float gain = arguments.length > 7 ? Float.parseFloat(arguments[7]) : 0.5F;
                    int octaves = arguments.length > 8 ? Integer.parseInt(arguments[8]) : 8;
                    float lacunarity = arguments.length > 9 ? Float.parseFloat(arguments[9]) : 2.0F;
                    noise.SetFrequency(scale * frequency);
                    noise.setJitter(jitter);
                    noise.SetFractalGain(gain);
                    noise.SetFractalOctaves(octaves);
                    noise.SetFractalLacunarity(lacunarity);
                    switch (fractalType) {
                        case "fbm":
                            noise.SetFractalType(FastNoise.FractalType.FBM);
                            break;
                        case "billow":
                            noise.SetFractalType(FastNoise.FractalType.Billow);
                            break;
                        case "rigidmulti":
                            noise.SetFractalType(FastNoise.FractalType.RigidMulti);
                            break;
                        default:
                            throw new InputParseException("Invalid fractal type: #noise[seed][&avaluefractal&e][coverage][fractalType][scale][frequency][gain][octaves][lacunarity]");
                    }
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&avaluefractal&e][coverage][fractalType][scale][frequency][gain][octaves][lacunarity]");
                }
            // The interpolation name at position 3 is required, and an unknown name is rejected
            // rather than defaulted. Scale, frequency and jitter follow at positions 4–6.
            case "perlin":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.Perlin);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    String interpolation = arguments[3].toLowerCase(Locale.ROOT);
                    int scale = arguments.length > 4 ? Integer.parseInt(arguments[4]) : 1;
                    float frequency = arguments.length > 5 ? Float.parseFloat(arguments[5]) : 0.01F;
                    int jitter = arguments.length > 6 ? Integer.parseInt(arguments[6]) : 50;
                    noise.SetFrequency(scale * frequency);
                    noise.setJitter(jitter);
                    switch (interpolation) {
                        case "linear":
                            noise.SetInterp(FastNoise.Interp.Linear);
                            break;
                        case "hermite":
                            noise.SetInterp(FastNoise.Interp.Hermite);
                            break;
                        case "quintic":
                            noise.SetInterp(FastNoise.Interp.Quintic);
                            break;
                        default:
                            throw new InputParseException("Invalid interpolation: #noise[seed][&aperlin&e][coverage][interpolation][scale][frequency][jitter]");
                    }
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&aperlin&e][coverage][interpolation][scale][frequency][jitter]");
                }
            // The longest layout: coverage, fractal type, interpolation, scale, frequency, jitter,
            // gain, octaves and lacunarity at positions 2–10. Fractal type and interpolation are
            // both required. Octaves default to 6.
            case "perlinfractal":
                try {
                    noise.SetNoiseType(FastNoise.NoiseType.PerlinFractal);
                    double coverage = arguments.length > 2 ? Double.parseDouble(arguments[2]) : 50;
                    String fractalType = arguments[3].toLowerCase(Locale.ROOT);
                    String interpolation = arguments[4].toLowerCase(Locale.ROOT);
                    int scale = arguments.length > 5 ? Integer.parseInt(arguments[5]) : 1;
                    float frequency = arguments.length > 6 ? Float.parseFloat(arguments[6]) : 0.01F;
                    int jitter = arguments.length > 7 ? Integer.parseInt(arguments[7]) : 50;
                    float gain = arguments.length > 8 ? Float.parseFloat(arguments[8]) : 0.5F;
                    int octaves = arguments.length > 9 ? Integer.parseInt(arguments[9]) : 6;
                    float lacunarity = arguments.length > 10 ? Float.parseFloat(arguments[10]) : 2.0F;
                    noise.SetFrequency(scale * frequency);
                    noise.setJitter(jitter);
                    noise.SetFractalGain(gain);
                    noise.SetFractalOctaves(octaves);
                    noise.SetFractalLacunarity(lacunarity);
                    switch (fractalType) {
                        case "fbm":
                            noise.SetFractalType(FastNoise.FractalType.FBM);
                            break;
                        case "billow":
                            noise.SetFractalType(FastNoise.FractalType.Billow);
                            break;
                        case "rigidmulti":
                            noise.SetFractalType(FastNoise.FractalType.RigidMulti);
                            break;
                        default:
                            throw new InputParseException("Invalid fractal type: #noise[seed][&aperlinfractal&e][coverage][fractalType][interpolation][scale][frequency][jitter][gain][octaves][lacunarity]");
                    }
                    // Interpolation is checked only after the fractal type has been accepted, so
                    // an input with both names wrong fails on the fractal type first. Either way,
                    // the outer catch rewrites the message.
                    switch (interpolation) {
                        case "linear":
                            noise.SetInterp(FastNoise.Interp.Linear);
                            break;
                        case "hermite":
                            noise.SetInterp(FastNoise.Interp.Hermite);
                            break;
                        case "quintic":
                            noise.SetInterp(FastNoise.Interp.Quintic);
                            break;
                        default:
                            throw new InputParseException("Invalid interpolation: #noise[seed][&aperlinfractal&e][coverage][fractalType][interpolation][scale][frequency][jitter][gain][octaves][lacunarity]");
                    }
                    return new NoiseMask(context.getExtent(), noise, noiseType, ((100 - coverage) / 100) * 0.6 + 0.2);
                } catch (Exception e) {
                    throw new InputParseException("Invalid noise mask: #noise[seed][&aperlinfractal&e][coverage][fractalType][scale][frequency][jitter][gain][octaves][lacunarity]");
                }
            // The name is echoed in the lowercased form that the switch compared.
            default:
                throw new InputParseException("Unknown noise type: " + noiseType);
        }
    }
}
