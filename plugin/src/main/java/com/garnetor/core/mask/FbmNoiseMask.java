/*
 * Selects positions where an FBM simplex fractal noise value, mapped into 0..1, is at or above the
 * threshold. The seed is drawn once per instance. Both test overloads rebuild the same five-octave
 * generator from the seed and the scaled frequency on each call, so one instance gives a stable
 * answer for each position. copy() passes the seed through the private constructor, so copies
 * select the same pattern.
 */
package com.garnetor.core.mask;

import com.garnetor.core.util.FractalType;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.Random;

public final class FbmNoiseMask extends AbstractExtentMask {
    private final double frequency;
    private final double threshold;
    private final int seed;

    public FbmNoiseMask(Extent extent, double frequency, double threshold) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        Random rand = new Random();
        // The seed lies in 0..99,999,999 and fixes the pattern for this instance and its copies.
        this.seed = rand.nextInt(100000000);
    }

    private FbmNoiseMask(Extent extent, double frequency, double threshold, int seed) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        this.seed = seed;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        NoiseGenerator noise = new NoiseGenerator();
        noise.setSeed(this.seed);
        // The frequency is scaled by 0.05, so a frequency of 2 gives 0.1.
        noise.setFrequency((float)this.frequency * 0.05F);
        noise.setNoiseType(NoiseType.SimplexFractal);
        noise.setFractalType(FractalType.FBM);
        noise.setFractalOctaves(5);
        double noiseVal = noise.getNoise(vector.x(), vector.y(), vector.z());
        ++noiseVal;
        noiseVal /= 2.0;
        // Add-one-then-halve maps -1..1 onto 0..1. With threshold 0.6, a raw 0.3 (mapped 0.65)
        // passes and a raw 0.1 (mapped 0.55) fails.
        return noiseVal >= this.threshold;
    }

    public final boolean test(Extent extent, BlockVector3 vector) {
        NoiseGenerator noise = new NoiseGenerator();
        noise.setSeed(this.seed);
        noise.setFrequency((float)this.frequency * 0.05F);
        noise.setNoiseType(NoiseType.SimplexFractal);
        noise.setFractalType(FractalType.FBM);
        noise.setFractalOctaves(5);
        double noiseVal = noise.getNoise(vector.x(), vector.y(), vector.z());
        ++noiseVal;
        noiseVal /= 2.0;
        return noiseVal >= this.threshold;
    }

    @Override
    public final Mask copy() {
        return new FbmNoiseMask(super.getExtent(), this.frequency, this.threshold, this.seed);
    }
}
