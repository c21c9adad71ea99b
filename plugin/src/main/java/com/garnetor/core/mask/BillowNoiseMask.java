/*
 * Selects positions where a billow-type simplex fractal noise value, shifted into 0..1, is at or
 * below one minus the threshold. Each instance draws a random seed once. Both test overloads
 * rebuild the same eight-octave generator from that seed and the scaled frequency on every call,
 * so one instance always gives the same answer for a given position. copy() hands the seed to the
 * private constructor, so a copy selects the same pattern.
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

public final class BillowNoiseMask extends AbstractExtentMask {
    private final double frequency;
    private final double threshold;
    private final int seed;

    public BillowNoiseMask(Extent extent, double frequency, double threshold) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        Random rand = new Random();
        // The seed lies in 0..99,999,999 and fixes the pattern for this instance and for every
        // copy made from it.
        this.seed = rand.nextInt(100000000);
    }

    private BillowNoiseMask(Extent extent, double frequency, double threshold, int seed) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        this.seed = seed;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        NoiseGenerator noise = new NoiseGenerator();
        noise.setNoiseType(NoiseType.SimplexFractal);
        noise.setFractalType(FractalType.Billow);
        noise.setFractalOctaves(8);
        noise.setSeed(this.seed);
        // The cast applies to frequency before the scaling, so a frequency of 5 gives a generator
        // frequency of 0.1.
        noise.setFrequency((float)this.frequency * 0.02F);
        double noiseVal = noise.getNoise(vector.x(), vector.y(), vector.z());
        // Adding one and halving maps a -1..1 value onto 0..1; for example, -0.4 becomes 0.3.
        ++noiseVal;
        noiseVal /= 2.0;
        // A higher threshold selects less. With threshold 0.3, a position passes when the mapped
        // value is at most 0.7, so a raw 0.2 (mapped 0.6) passes.
        return noiseVal <= 1.0 - this.threshold;
    }

    public final boolean test(Extent extent, BlockVector3 vector) {
        NoiseGenerator noise = new NoiseGenerator();
        noise.setNoiseType(NoiseType.SimplexFractal);
        noise.setFractalType(FractalType.Billow);
        noise.setFractalOctaves(8);
        noise.setSeed(this.seed);
        noise.setFrequency((float)this.frequency * 0.02F);
        double noiseVal = noise.getNoise(vector.x(), vector.y(), vector.z());
        ++noiseVal;
        noiseVal /= 2.0;
        return noiseVal <= 1.0 - this.threshold;
    }

    @Override
    public final Mask copy() {
        return new BillowNoiseMask(super.getExtent(), this.frequency, this.threshold, this.seed);
    }
}
