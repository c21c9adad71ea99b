package com.garnetor.core.util;

/**
 * Smooth 2D noise used to wobble lines, rivers and roofs: NoiseGenerator's simplex noise at
 * frequency 1, so features are about one unit across and callers divide block positions by 20.
 * The same seed always gives the same field; values lie in [-1, 1].
 */
public final class NoiseGenerator2 {
    private final NoiseGenerator simplex;

    public NoiseGenerator2(long seed) {
        // Both halves of the seed count, so seeds differing only in the high bits still differ
        this.simplex = new NoiseGenerator((int) (seed ^ (seed >>> 32)));
        this.simplex.setNoiseType(NoiseType.Simplex);
        this.simplex.setFrequency(1.0F);
    }

    public double noise(double x, double y) {
        return this.simplex.getNoise(x, y);
    }
}
