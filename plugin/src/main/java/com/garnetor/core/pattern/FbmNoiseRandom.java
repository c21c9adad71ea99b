/*
 * Supplies per-coordinate SimpleRandom values from 5-octave FBM simplex noise. For a given seed
 * and position the result is always the same.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.util.FractalType;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.fastasyncworldedit.core.math.random.SimpleRandom;

public final class FbmNoiseRandom implements SimpleRandom {

    NoiseGenerator noise;

    public FbmNoiseRandom(double scale, int seed) {
        noise = new NoiseGenerator();
        noise.setSeed(seed);
        // Scale 10 gives 0.1 × 0.2 = 0.02, ten times the factor the billow class uses.
        noise.setFrequency((float) (1 / scale) * 0.2f);
        noise.setNoiseType(NoiseType.SimplexFractal);
        noise.setFractalType(FractalType.FBM);
        noise.setFractalOctaves(5);
    }

    public double nextDouble(int x, int y, int z) {

        double value = noise.getNoise(x,y,z);
        // The 0.15..0.85 window is stretched to 0..1 and then bounded to 0.01..0.99. For example,
        // normalized 0.325 gives 0.175 / 0.7 = 0.25.
        double normalized = (value+1)/2;
        double clamped = Math.min(0.85, Math.max(0.15, normalized));
        double scaled = (clamped - 0.15)/0.7;
        double capped = Math.min(0.99, scaled);
        double result = Math.max(0.01, capped);
        return result;
    }

}
