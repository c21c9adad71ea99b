/*
 * Maps a block position to a value in 0.01..0.99 by sampling five-octave fractal simplex noise
 * (FBM, gain 100) that the constructor configures once, then clamping and rescaling the sample.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.util.FractalType;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.fastasyncworldedit.core.math.random.SimpleRandom;

public final class SimplexFractalRandom implements SimpleRandom {
    NoiseGenerator generator;

    public SimplexFractalRandom(final double scale, final int seed) {
        generator = new NoiseGenerator();
        generator.setSeed(seed);
        // Frequency is 0.2 divided by scale, e.g. scale 4 gives 0.05.
        generator.setFrequency((float) (1.0 / scale) * 0.2f);
        generator.setNoiseType(NoiseType.SimplexFractal);
        generator.setFractalType(FractalType.FBM);
        generator.setFractalGain(100.0F);
        generator.setFractalOctaves(5);
    }


    @Override
    public double nextDouble(final int x, final int y, final int z) {
        double n = generator.getNoise(x, y, z);
        double v = ((n + 1) / 2);
        // clamp the noise to 0.15..0.85 and stretch that span onto 0..1
        double c = Math.min(0.85, Math.max(0.15, v));
        // Example: n = 0 gives v = 0.5, then (0.5 - 0.15) / 0.7 = 0.5.
        c -= 0.15;
        c /= 0.7;
        // keep the result strictly inside 0..1
        c = Math.min(0.99, c);
        c = Math.max(0.01, c);
        return c;
    }
}
