/*
 * Supplies per-coordinate values for FAWE's SimpleRandom from 8-octave billow simplex noise. For a
 * given seed and position the result is always the same.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.util.FractalType;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.fastasyncworldedit.core.math.random.SimpleRandom;

public final class BillowNoiseRandom implements SimpleRandom {

    NoiseGenerator noise;

    public BillowNoiseRandom(double scale, int seed) {
        noise = new NoiseGenerator();
        noise.setSeed(seed);
        // A larger scale lowers the frequency: scale 10 gives 0.1 × 0.02 = 0.002.
        noise.setFrequency((float) (1 / scale) * 0.02f);
        noise.setNoiseType(NoiseType.SimplexFractal);
        noise.setFractalType(FractalType.Billow);
        noise.setFractalOctaves(8);
    }

    public double nextDouble(int x, int y, int z) {

        double value = noise.getNoise(x,y,z);
        // Maps noise taken as -1..1 onto 0..1. It keeps only the 0.05..0.7 band, stretches that
        // band to 0..1 and bounds the result to 0.01..0.99. For example, normalized 0.375 gives
        // (0.375 − 0.05) / 0.65 = 0.5.
        double normalized = (value+1)/2;
        double clamped = Math.min(0.7, Math.max(0.05, normalized));
        double scaled = (clamped - 0.05)/0.65;
        double capped = Math.min(0.99, scaled);
        double result = Math.max(0.01, capped);
        return result;
    }

}
