/*
 * Turns #noise arguments into a NoiseThresholdMask and offers tab-completions for each argument
 * position. Arguments run seed, type, coverage, and then a layout that depends on the type.
 * Parsing and suggestions must agree on these positions, so changing a type's layout in
 * createNoiseMask needs the same change in the matching suggestion switch. The public
 * getSuggestions stores the raw input in lastInput before delegating to RichParser; the
 * index-based overload then re-splits that stored input to learn the chosen type. Parsing builds
 * one NoiseGenerator from the seed, configures it for the type, and converts coverage into the
 * threshold handed to the mask. While Main.settings.noiseMask is false, suggestions are empty and
 * parsing returns null.
 */
package com.garnetor.core.mask.parser;

import com.garnetor.core.Main;
import com.garnetor.core.mask.NoiseThresholdMask;
import com.garnetor.core.util.DistanceFunction;
import com.garnetor.core.util.CellularReturnType;
import com.garnetor.core.util.FractalType;
import com.garnetor.core.util.InterpolationType;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.fastasyncworldedit.core.extension.factory.parser.RichParser;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.SuggestionHelper;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.Locale;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Parses "#noise[seed][type][coverage][...]" into a NoiseThresholdMask. Each noise type has its
 * own layout of trailing arguments, and both suggestions and parsing do nothing while
 * Main.settings.noiseMask is off.
 */
public final class NoiseMaskParser extends RichParser
{
    /**
     * Raw input from the latest public getSuggestions call. The index-based overload receives only
     * one argument's text and its position, so it reads this field to find the type. It is shared
     * by every caller of this parser instance and holds whatever input was suggested last.
     */
    private String lastInput = null;

    public NoiseMaskParser(final WorldEdit worldEdit) 
    {
        super(worldEdit, "#noise");
    }

    @Override
    public final Stream<String> getSuggestions(final String input, final ParserContext context) 
    {
        if (!Main.settings.noiseMask) return Stream.empty();
        // Must be stored before delegating, because the overload below reads it while super builds
        // the suggestions; without it the type lookup would split a stale or null input.
        this.lastInput = input;
        return super.getSuggestions(input, context);
    }

    @Override
    protected final Stream<String> getSuggestions(final String input, final int index) {
        if (!Main.settings.noiseMask) return Stream.empty();

        // Splits the whole stored input rather than input, because input is only the text of the
        // argument at index; args[1] is needed to match later positions to the right type layout.
        final String[] args = extractArguments(lastInput, false);
        // Lowercased with Locale.ROOT so a type typed in any case matches the lowercase labels
        // below. When no type has been typed yet, the empty string matches no label, so every
        // index from 3 on yields the empty stream.
        final String type = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";

        // Seed(x)[type(x)[coverage[args...]]]
        
        // Seed
        if (index == 0) {
            // Index 0 is the seed; createNoiseMask treats a seed of 0 as a request for a random
            // one.
            return SuggestionHelper.suggestPositiveIntegers(input);
        }

        // Type
        if (index == 1) {
            return Stream.of("simplex", "simplexfractal", "cellular", "cubic", "cubicfractal", "value", "valuefractal", "whitenoise", "perlin", "perlinfractal");
        }

        // Coverage (2)
        if (index == 2) {
            // Coverage is a percentage; createNoiseMask maps it onto the mask threshold, with 50
            // as the default.
            return SuggestionHelper.suggestPositiveDoubles(input);             
        }
        
	    // From index 3 on, each block switches on the type. A type with no label at that position
	    // falls out of its block, and because no later index matches, it reaches the empty stream
	    // at the end. The positions mirror the argument order that createNoiseMask reads; for
	    // example, for perlin index 3 is the interpolation and index 4 the scale.
	    if(index == 3) {
        switch (type) {
	    	case "simplex":
	    		// Scale (3)
	    		return SuggestionHelper.suggestPositiveIntegers(input);
	    	case "simplexfractal":
	    		return Stream.of("fbm", "billow", "rigidmulti");
	    	case "cellular":
	    		return Stream.of("cellvalue", "distance2", "distance2add", "distance2sub", "distance2mul", "distance2div");
	    	case "cubic":
	    		return SuggestionHelper.suggestPositiveIntegers(input);
	    	case "cubicfractal":
	    		return Stream.of("fbm", "billow", "rigidmulti");
	    	case "value":
	    		return SuggestionHelper.suggestPositiveIntegers(input);
	    	case "valuefractal":
	    		return Stream.of("fbm", "billow", "rigidmulti");
	    	case "whitenoise":
	    		return SuggestionHelper.suggestPositiveIntegers(input);
	    	case "perlin":
	    		return Stream.of("linear", "hermite", "quintic");
	    	case "perlinfractal":
	    		return Stream.of("fbm", "billow", "rigidmulti");
    	}
        }
        
	    if(index == 4) {
        switch (type) {
	    case "simplex": // Frequency
            return SuggestionHelper.suggestPositiveDoubles(input);
	    case "simplexfractal": // Scale
	        return SuggestionHelper.suggestPositiveIntegers(input);
	    case "cellular": // Distance function
	    	// Offered capitalized; createNoiseMask lowercases this argument before matching, so
	    	// these still select the matching distance function.
	    	return Stream.of("Euclidean", "Manhattan", "Natural");
	    case "cubic": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "cubicfractal": // Scale
	    	SuggestionHelper.suggestPositiveIntegers(input);
            return SuggestionHelper.suggestPositiveIntegers(input);
	    case "value": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "valuefractal": // Scale
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "whitenoise": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "perlin": // Scale
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "perlinfractal": // Interpolation
	    	return Stream.of("linear", "hermite", "quintic");
	    	}
        }
        
	    if(index == 5) {
        switch (type) {
	    case "simplex": // Jitter
	        return SuggestionHelper.suggestPositiveIntegers(input);
	    case "simplexfractal": // Frequency
	        return SuggestionHelper.suggestPositiveIntegers(input);
	    case "cellular": // Scale
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "cubic": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "cubicfractal": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "valuefractal": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "value": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "whitenoise": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "perlin": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "perlinfractal": // Scale
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    	}
        }
        
	    // Only types with at least seven arguments have labels here; simplex, cubic, value and
	    // whitenoise end with jitter at index 5.
	    if(index == 6) {
        switch (type) {
	    case "simplexfractal": // Gain
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "cellular": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "cubicfractal": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "valuefractal": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "perlin": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "perlinfractal": // Frequency
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    	}
        }
        
	    // Index 7 exists only for cellular (jitter, its last argument) and the four fractal types.
	    if(index == 7) {
        switch (type) {
	    case "simplexfractal": // Octaves
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "cellular": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "cubicfractal": // Gain
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "valuefractal": // Gain
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "perlinfractal": // Jitter
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    	}
        }
        
	    if(index == 8) {
        switch (type) {
	    case "simplexfractal": // Lacunarity
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "cubicfractal": // Octaves
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "valuefractal": // Octaves
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    case "perlinfractal": // Gain
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    	}
        }
        
	    // Only cubicfractal, valuefractal and perlinfractal reach index 9; simplexfractal has no
	    // jitter, so its lacunarity already sits at index 8.
	    if(index == 9) {
        switch (type) {
	    case "cubicfractal": // Lacunarity
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "valuefractal": // Lacunarity
	    	return SuggestionHelper.suggestPositiveDoubles(input);
	    case "perlinfractal": // Octaves
	    	return SuggestionHelper.suggestPositiveIntegers(input);
	    	}
        }
        
        // Lacunarity
	    if(index == 10) {
        // perlinfractal has the longest layout, because it takes both a fractal type and an
        // interpolation, so its lacunarity lands at index 10.
        if(type.equalsIgnoreCase("perlinfractal")) {
	    	return SuggestionHelper.suggestPositiveDoubles(input);
        }
        }
        
        // Reached for any position past the end of the chosen type's layout and for an unknown or
        // missing type.
        return Stream.empty();
    }

    /**
     * Builds the mask from args, where args[0] is the seed and args[1] is the type; both must be
     * present. A seed of 0 is replaced by a random seed in [0, 10000000). A non-numeric seed gives
     * an invalid-seed message. Optional trailing arguments fall back to per-type defaults. Returns
     * null when the feature is disabled.
     */
    private static NoiseThresholdMask createNoiseMask(final String[] args, final ParserContext context) 
    {
        if (!Main.settings.noiseMask) return null;
        // Seed(x)[type(x)[coverage[args...]]]
        
    	final NoiseGenerator noise;
    	try {
    		// parseInt runs twice on args[0], and a NumberFormatException from either call becomes
    		// the seed message. The random seed comes from a fresh Random on each call, so a seed
    		// of 0 gives a different pattern every time the mask is parsed.
    		noise = new NoiseGenerator((Integer.parseInt(args[0]) == 0) ? new Random().nextInt(10000000) : Integer.parseInt(args[0]));
    	} catch (final NumberFormatException e) {
    		throw new InputParseException("Invalid seed: #noise[seed][type][coverage]...");
    	}
    	double coverage;
    	// Lowercased with Locale.ROOT so the case labels match however the type was typed and
    	// whatever the default locale is. This lowercased string is also what each case passes to
    	// the mask.
    	String type = args[1].toLowerCase(Locale.ROOT);
    	// Declared once and reused by every case below; each case assigns them before use.
    	int scale, octaves;
    	float frequency, lacunarity;

        switch (type) {
        case "simplex":
	        // Each case wraps its parsing in a try that catches every Exception. A non-numeric
	        // value and a required argument that is absent (an ArrayIndexOutOfBoundsException)
	        // therefore both end as that type's usage message.
	        try {
	        	// 0 - Coverage
	        	// 1 - Scale
	        	// 2 - Frequency
	        	// 3 - Jitter
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	scale = (args.length > 3) ? Integer.parseInt(args[3]) : 1;
	        	frequency = (args.length > 4) ? Float.parseFloat(args[4]) : 0.01f;

	        	final int jitterS = (args.length > 5) ? Integer.parseInt(args[5]) : 50;
	        	noise.setNoiseType(NoiseType.Simplex);
	        	noise.setJitter(jitterS);
	        	// Scale multiplies frequency. The defaults give 1 * 0.01 = 0.01, and scale 3 with
	        	// frequency 0.02 gives about 0.06 as a float, so scale only coarsely steps the
	        	// frequency.
	        	noise.setFrequency(scale * frequency);
	        	// Coverage 0..100 maps linearly onto a threshold of 0.8..0.2. Coverage 50 gives
	        	// (50/100)*0.6+0.2 = 0.5, 100 gives 0.2 and 0 gives 0.8. Coverage is not clamped,
	        	// so 150 gives -0.1. Every case uses this same formula.
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&asimplex&e]"
					+ "[coverage]"
					+ "[scale]"
					+ "[frequency]"
					+ "[jitter]");
	        }

        // simplexfractal takes no jitter: after coverage come fractal type, scale, frequency,
        // gain, octaves and lacunarity, with octaves defaulting to 3.
        case "simplexfractal":
	        try {
	        	noise.setNoiseType(NoiseType.SimplexFractal);
	        	
	        	// 0 - Coverage
	        	// 1 - fractalType
	        	// 2 - Scale
	        	// 3 - Frequency
	        	// 4 - Gain
	        	// 5 - Octaves
	        	// 6 - Lacunarity
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	// No length check here, so the fractal type is required. Leaving it out throws
	        	// inside the try and ends as the usage message.
	        	final String fractalType = args[3].toLowerCase(Locale.ROOT);
	        	scale = (args.length > 4) ? Integer.parseInt(args[4]) : 1;
	        	frequency = (args.length > 5) ? Float.parseFloat(args[5]) : 0.01f;
	        	final float gain = (args.length > 6) ? Float.parseFloat(args[6]) : 0.5f;
	        	octaves = (args.length > 7) ? Integer.parseInt(args[7]) : 3;
	        	lacunarity = (args.length > 8) ? Float.parseFloat(args[8]) : 2;
	        	
	        	noise.setFractalGain(gain);
	        	noise.setFractalOctaves(octaves);
	        	noise.setLacunarity(lacunarity);
	        	noise.setFrequency(scale * frequency);
	        	
	        	// An unrecognized fractal type throws rather than falling back to a default,
	        	// unlike the cellular options below.
	        	switch (fractalType) {
	        	case "rigidmulti":
        			noise.setFractalType(FractalType.RigidMulti);
        			break;
	        	case "billow":
        			noise.setFractalType(FractalType.Billow);
        			break;
	        	case "fbm":
        			noise.setFractalType(FractalType.FBM);
	        		break;
	        	default:
					throw new InputParseException("Invalid fractal type: #noise[seed]"
							+ "[&asimplexfractal&e]"
							+ "[coverage]"
							+ "[fractalType]"
							+ "[scale]"
							+ "[frequency]"
							+ "[gain]"
							+ "[octaves]"
							+ "[lacunarity]");
	        	}
	            return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&asimplexfractal&e]"
					+ "[coverage]"
					+ "[fractalType]"
					+ "[scale]"
					+ "[frequency]"
					+ "[gain]"
					+ "[octaves]"
					+ "[lacunarity]");
	        }

        case "cellular":
	        try {
	        	noise.setNoiseType(NoiseType.Cellular);

	        	// 0 - Coverage
	        	// 1 - returnType
	        	// 2 - distanceFunction
	        	// 3 - Scale
	        	// 4 - Frequecy
	        	// 5 - Jitter
	        	
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	// The return type and the distance function are both required positional
	        	// arguments. If either is absent, indexing throws inside the try.
	        	final String returnType = args[3].toLowerCase(Locale.ROOT);
	        	final String distanceFunction = args[4].toLowerCase(Locale.ROOT);
	        	scale = (args.length > 5) ? Integer.parseInt(args[5]) : 1;
	        	frequency = (args.length > 6) ? Float.parseFloat(args[6]) : 0.01f;
	        	final int jitterC = (args.length > 7) ? Integer.parseInt(args[7]) : 50;
	        		
	        	noise.setJitter(jitterC);
	        	noise.setFrequency(scale * frequency);
	            
	        	switch (returnType) {
	        	// The default label shares the cellvalue branch, so any unrecognized return type,
	        	// including a misspelling, selects CellValue instead of failing.
	        	default:
	        	case "cellvalue":
	        		noise.setCellularReturnType(CellularReturnType.CellValue);
		        	break;
	        	case "distance":
	        		noise.setCellularReturnType(CellularReturnType.Distance);
		        	break;
	        	case "distance2":
	        		noise.setCellularReturnType(CellularReturnType.Distance2);
		        	break;
	        	case "distance2add":
	        		noise.setCellularReturnType(CellularReturnType.Distance2Add);
		        	break;
	        	case "distance2sub":
	        		noise.setCellularReturnType(CellularReturnType.Distance2Sub);
		        	break;
	        	case "distance2mul":
	        		noise.setCellularReturnType(CellularReturnType.Distance2Mul);
		        	break;
	        	case "distance2div":
	        		noise.setCellularReturnType(CellularReturnType.Distance2Div);
		        	break;
	        	}
	        	
	        	switch (distanceFunction) {
	        	// Any unrecognized distance function likewise falls onto the Euclidean branch.
	        	default:
	        	case "euclidean":
	        		noise.setDistanceFunction(DistanceFunction.Euclidean);
		        	break;
	        	case "manhattan":
	        		noise.setDistanceFunction(DistanceFunction.Manhattan);
	        		break;
	        	case "natural":
	        		noise.setDistanceFunction(DistanceFunction.Natural);
	        		break;
	        	}
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&acellular&e]"
					+ "[coverage]"
					+ "[returnType]"
					+ "[distanceFunction]"
					+ "[scale]"
					+ "[frequency]"
					+ "[jitter]");
	        }

        // whitenoise, cubic and value share simplex's layout: coverage, scale, frequency and
        // jitter at args[2] to args[5], with the same defaults of 50, 1, 0.01 and 50.
        case "whitenoise":
	        try {
	        	noise.setNoiseType(NoiseType.WhiteNoise);
	        	
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	scale = (args.length > 3) ? Integer.parseInt(args[3]) : 1;
	        	frequency = (args.length > 4) ? Float.parseFloat(args[4]) : 0.01f;
	        	final int jitterWN = (args.length > 5) ? Integer.parseInt(args[5]) : 50;
	               
	        	noise.setFrequency(scale * frequency);
	        	noise.setJitter(jitterWN);
	            
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&awhitenoise&e]"
					+ "[coverage]"
					+ "[scale]"
					+ "[frequency]"
					+ "[jitter]");
	        }

        case "cubic":
	        try {
	        	noise.setNoiseType(NoiseType.Cubic);
	            
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	scale = (args.length > 3) ? Integer.parseInt(args[3]) : 1;
	        	frequency = (args.length > 4) ? Float.parseFloat(args[4]) : 0.01f;
	        	final int jitterCu = (args.length > 5) ? Integer.parseInt(args[5]) : 50;
	               
	        	noise.setFrequency(scale * frequency);
	        	noise.setJitter(jitterCu);
	            
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&acubic&e]"
					+ "[coverage]"
					+ "[scale]"
					+ "[frequency]"
					+ "[jitter]");
	        }

        // Layout after coverage: fractal type (required), scale, frequency, jitter, gain, octaves
        // and lacunarity at args[3] to args[9]. Octaves default to 1 here, against 3, 8 and 6 for
        // the other fractal types.
        case "cubicfractal":
	        try {
	        	noise.setNoiseType(NoiseType.CubicFractal);
	        	
	        	// 0 - Coverage
	        	// 1 - fractalType
	        	// 2 - Scale
	        	// 3 - Frequency
	        	// 4 - Jitter
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	final String fractalTypec = args[3];
	        	scale = (args.length > 4) ? Integer.parseInt(args[4]) : 1;
	        	frequency = (args.length > 5) ? Float.parseFloat(args[5]) : 0.01f;
	           	final int jitterCF = (args.length > 6) ? Integer.parseInt(args[6]) : 50;
	        	final float gainCu = (args.length > 7) ? Float.parseFloat(args[7]) : 0.5f;
	        	octaves = (args.length > 8) ? Integer.parseInt(args[8]) : 1;
	        	lacunarity = (args.length > 9) ? Float.parseFloat(args[9]) : 2;
	        	
	        	noise.setFrequency(scale * frequency);
	        	noise.setJitter(jitterCF);
	        	noise.setFractalGain(gainCu);
	        	noise.setFractalOctaves(octaves);
	        	noise.setLacunarity(lacunarity);
	        	switch (fractalTypec) {
	        	case "fbm":
	        		noise.setFractalType(FractalType.FBM);
		            break;
	        	case "billow":
	               noise.setFractalType(FractalType.Billow);
	               break;
	        	case "rigidmulti":
	            	noise.setFractalType(FractalType.RigidMulti);
	            	break;
	        	default:
					throw new InputParseException("Invalid fractal type: #noise[seed][&acubicfractal&e][coverage][fractalType][scale][frequency][gain][octaves][lacunarity]");
	        	}
	        	
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&acubicfractal&e]"
					+ "[octaves]"
					+ "[fractalType]"
					+ "[scale]"
					+ "[frequency]"
					+ "[gain]"
					+ "[octaves]"
					+ "[lacunarity]");
	        }

        case "value":
	        try {
	        	noise.setNoiseType(NoiseType.Value);
	               
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	scale = (args.length > 3) ? Integer.parseInt(args[3]) : 1;
	        	frequency = (args.length > 4) ? Float.parseFloat(args[4]) : 0.01f;
	        	final int jitterV = (args.length > 5) ? Integer.parseInt(args[5]) : 50;
	              
	        	noise.setFrequency(scale * frequency);
	        	noise.setJitter(jitterV);
	            
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&avalue&e]"
					+ "[coverage]"
					+ "[scale]"
					+ "[frequency]"
					+ "[jitter]");
	        }

        // Same layout as cubicfractal, with octaves defaulting to 8 and lacunarity to 2.
        case "valuefractal":
	        try {
	        	noise.setNoiseType(NoiseType.ValueFractal);
	        	
	        	// 0 - Coverage
	        	// 1 - fractalType
	        	// 2 - Scale
	        	// 3 - Frequency
	        	// 4 - Jitter
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	final String fractalTypeV = args[3].toLowerCase(Locale.ROOT);
	        	scale = (args.length > 4) ? Integer.parseInt(args[4]) : 1;
	        	frequency = (args.length > 5) ? Float.parseFloat(args[5]) : 0.01f;
	        	final int jitterVF = (args.length > 6) ? Integer.parseInt(args[6]) : 50;
	        	float gainV = (args.length > 7) ? Float.parseFloat(args[7]) : 0.5f;
	        	octaves = (args.length > 8) ? Integer.parseInt(args[8]) : 8;
	        	lacunarity = (args.length > 9) ? Float.parseFloat(args[9]) : 2.0f;
	        	
	        	noise.setFrequency(scale * frequency);
	        	noise.setJitter(jitterVF);
	        	noise.setFractalGain(gainV);
	        	noise.setFractalOctaves(octaves);
	        	noise.setLacunarity(lacunarity);
	        	switch (fractalTypeV) {
	        	case "fbm":
	        		noise.setFractalType(FractalType.FBM);
		            break;
	        	case "billow":
	               noise.setFractalType(FractalType.Billow);
	               break;
	        	case "rigidmulti":
	            	noise.setFractalType(FractalType.RigidMulti);
	            	break;
	        	default:
					throw new InputParseException("Invalid fractal type: #noise[seed]"
						+ "[&avaluefractal&e]"
						+ "[coverage]"
						+ "[fractalType]"
						+ "[scale]"
						+ "[frequency]"
						+ "[gain]"
						+ "[octaves]"
						+ "[lacunarity]");
	        	}
	            return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&avaluefractal&e]"
					+ "[coverage]"
					+ "[fractalType]"
					+ "[scale]"
					+ "[frequency]"
					+ "[gain]"
					+ "[octaves]"
					+ "[lacunarity]");
	        }

        // The interpolation at args[3] is required and sits before scale, so scale, frequency and
        // jitter are shifted one position later than in simplex.
        case "perlin":
	        try {
	        	noise.setNoiseType(NoiseType.Perlin);
	            
	        	// 0 - Coverage
	        	// 1 - Interpolation
	        	// 2 - Scale
	        	// 3 - Frequency
	        	// 4 - Jitter
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	final String interpolation = args[3].toLowerCase(Locale.ROOT);
	        	scale = (args.length > 4) ? Integer.parseInt(args[4]) : 1;
	        	frequency = (args.length > 5) ? Float.parseFloat(args[5]) : 0.01f;
	        	final int jitterP = (args.length > 6) ? Integer.parseInt(args[6]) : 50;
	               
	        	noise.setFrequency(scale * frequency);
	        	noise.setJitter(jitterP);
	        	
	        	// An unrecognized interpolation throws; perlin has no fallback interpolation.
	        	switch (interpolation) {
	        		case "linear":
	        			noise.setInterpolation(InterpolationType.Linear);
		            	break;
	        		case "hermite":
	        			noise.setInterpolation(InterpolationType.Hermite);
		            	break;
	        		case "quintic":
	        			noise.setInterpolation(InterpolationType.Quintic);
	        			break;
	        		default:
					throw new InputParseException("Invalid interpolation: #noise[seed][&aperlin&e][coverage][interpolation][scale][frequency][jitter]");
	        	}
	        	
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
					+ "[&aperlin&e]"
					+ "[coverage]"
					+ "[interpolation]"
					+ "[scale]"
					+ "[frequency]"
					+ "[jitter]");
	        }

        // The longest layout: fractal type at args[3] and interpolation at args[4] are both
        // required, then scale, frequency, jitter, gain, octaves and lacunarity up to args[10],
        // with octaves defaulting to 6.
        case "perlinfractal":
	        try {
	        	noise.setNoiseType(NoiseType.PerlinFractal);
	        	
	        	coverage = (args.length > 2) ? Double.parseDouble(args[2]) : 50;
	        	final String fractalTypeP = args[3].toLowerCase(Locale.ROOT);
	        	final String interpolationP = args[4].toLowerCase(Locale.ROOT);
	        	scale = (args.length > 5) ? Integer.parseInt(args[5]) : 1;
	        	frequency = (args.length > 6) ? Float.parseFloat(args[6]) : 0.01f;
	        	final int jitterPF = (args.length > 7) ? Integer.parseInt(args[7]) : 50;
	        	float gainP = (args.length > 8) ? Float.parseFloat(args[8]) : 0.5f;
	        	octaves = (args.length > 9) ? Integer.parseInt(args[9]) : 6;
	        	lacunarity = (args.length > 10) ? Float.parseFloat(args[10]) : 2;
	        	
	        	noise.setFrequency(scale * frequency);
	        	noise.setJitter(jitterPF);
	        	noise.setFractalGain(gainP);
	        	noise.setFractalOctaves(octaves);
	        	noise.setLacunarity(lacunarity);
	        	
	        	// The fractal type is checked before the interpolation, so input with both wrong
	        	// throws at this switch first.
	        	switch (fractalTypeP) {
		        	case "fbm":
		        		noise.setFractalType(FractalType.FBM);
			            break;
		        	case "billow":
		               noise.setFractalType(FractalType.Billow);
		               break;
		        	case "rigidmulti":
		            	noise.setFractalType(FractalType.RigidMulti);
		            	break;
		        	default:
						throw new InputParseException("Invalid fractal type: #noise[seed][&aperlinfractal&e][coverage][fractalType][interpolation][scale][frequency][jitter][gain][octaves][lacunarity]");
		        }
	        	
	        	switch (interpolationP) {
	        	case "linear":
	           		noise.setInterpolation(InterpolationType.Linear);
	       			break;
	        	case "hermite":
	        		noise.setInterpolation(InterpolationType.Hermite);
	        		break;
	        	case "quintic":
	        		noise.setInterpolation(InterpolationType.Quintic);
	        		break;
	        	default:
					throw new InputParseException("Invalid interpolation: #noise[seed][&aperlinfractal&e][coverage][fractalType][interpolation][scale][frequency][jitter][gain][octaves][lacunarity]");
	        	}
	        	
	        	return new NoiseThresholdMask(context.getExtent(), noise, type, ((100 - coverage) / 100) * 0.6 + 0.2);
	        } catch (final Exception exception) {
	        	throw new InputParseException("Invalid noise mask: #noise[seed]"
				+ "[&aperlinfractal&e]"
				+ "[coverage]"
				+ "[fractalType]"
				+ "[scale]"
				+ "[frequency]"
				+ "[jitter]"
				+ "[gain]"
				+ "[octaves]"
				+ "[lacunarity]");
	        }
        }

        // Reached only when the type matches no label. Each case returns or throws from inside its
        // try or catch, so no case falls through to here.
        throw new InputParseException("Unknown noise type: " + type);
    }

    @Override
    protected final Object parseFromInput(final String[] args, final ParserContext context) 
    {
        return createNoiseMask(args, context);
    }
}
