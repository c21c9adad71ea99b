/*
 * Turns a block position into a value between 0.01 and 0.99 for a SimpleRandom user, such as the
 * RandomPattern that VoronoiParser builds. It samples cellular noise with the Distance2Div return
 * type and Euclidean distance, which the constructor sets up once.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.util.CellularReturnType;
import com.garnetor.core.util.DistanceFunction;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.fastasyncworldedit.core.math.random.SimpleRandom;

/**
 * Cellular noise random using the Distance2Div return type.
 */
public final class CellularRandom2 implements SimpleRandom {
    NoiseGenerator generator;

    public CellularRandom2(final double scale, final int seed, final int jitter) {
        generator = new NoiseGenerator();
        generator.setSeed(seed);
        // Frequency is 0.2 divided by scale, so scale 10 gives 0.02.
        generator.setFrequency((float) (1.0D / scale) * 0.2F);
        generator.setNoiseType(NoiseType.Cellular);
        generator.setCellularReturnType(CellularReturnType.Distance2Div);
        generator.setDistanceFunction(DistanceFunction.Euclidean);
        generator.setJitter(jitter);
    }


    @Override
    public double nextDouble(final int x, final int y, final int z) {
        double n = generator.getNoise(x, y, z);
        double v = ((n + 1) / 2);
        // Only the 0.15..0.65 band of v is kept and stretched onto 0..1: n = 0 gives v = 0.5 and c
        // = (0.5 - 0.15) / 0.5 = 0.7.
        double c = Math.min(0.65, Math.max(0.15, v));
        c -= 0.15;
        c /= 0.5;
        // keep the result strictly inside 0..1
        c = Math.min(0.99, c);
        c = Math.max(0.01, c);
        return c;
    }
}
