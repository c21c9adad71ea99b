/*
 * Produces SimpleRandom values from cellular noise set to the NoiseLookup return type, with a
 * second fractal simplex generator as its lookup source. baseNoise is only consulted through
 * cellNoise and never sampled directly. The two generators use seeds one apart, so the same seed
 * argument always yields the same pair.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.util.CellularReturnType;
import com.garnetor.core.util.DistanceFunction;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.fastasyncworldedit.core.math.random.SimpleRandom;

public final class CellularRandom implements SimpleRandom {

    NoiseGenerator baseNoise, cellNoise;

    public CellularRandom(double scale, int seed, int distance) {
        baseNoise = new NoiseGenerator();
        baseNoise.setSeed(seed + 1);
        // The lookup noise runs at 1.3 times the cell frequency. With scale 20, cells use 0.05 and
        // the lookup uses 0.065.
        baseNoise.setFrequency((float) (1/scale) * 1.3f);

        baseNoise.setNoiseType(NoiseType.SimplexFractal);
        baseNoise.setFractalOctaves(5);

        cellNoise = new NoiseGenerator();
        cellNoise.setSeed(seed);
        cellNoise.setFrequency((float) (1/scale));
        cellNoise.setNoiseType(NoiseType.Cellular);
        cellNoise.setCellularReturnType(CellularReturnType.NoiseLookup);
        cellNoise.setDistanceFunction(DistanceFunction.Euclidean);
        cellNoise.setCellularNoiseLookup(baseNoise);
        // The int distance argument is passed through unchanged as the cellular jitter.
        cellNoise.setJitter(distance);
    }

    public double nextDouble(int x, int y, int z) {

        double value = cellNoise.getNoise(x,y,z);
        // The mapping matches the other noise classes, but with a 0.15..0.85 window of width 0.7.
        // Normalized 0.5 gives 0.35 / 0.7 = 0.5, and anything at or above 0.85 gives 1.0, which is
        // then capped to 0.99.
        double normalized = (value+1)/2;
        double clamped = Math.min(0.85, Math.max(0.15, normalized));
        double scaled = (clamped - 0.15)/0.7;
        double capped = Math.min(0.99, scaled);
        double result = Math.max(0.01, capped);
        return result;
    }

}
