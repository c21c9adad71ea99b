/*
 * Accepts positions where seeded fractal simplex noise, once rescaled, stays at or below a cutoff
 * set by the threshold. Each test builds a fresh NoiseGenerator with the stored seed, six FBM
 * octaves, gain 100 and the frequency scaled by 0.05. It then samples the generator at the block
 * coordinates and compares the result. copy carries the seed, so copies select the same pattern.
 */
package com.garnetor.core.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;
import com.garnetor.core.util.FractalType;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;

import java.util.Random;

public final class NoiseMask extends AbstractExtentMask {
    private final double frequency;
    private final double threshold;
    private final int seed;

    public NoiseMask(Extent extent, double frequency, double threshold) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        // The seed is drawn once in 0..99,999,999 and then fixed, so repeated tests of a position
        // give the same answer.
        this.seed = new Random().nextInt(100000000);
    }

    private NoiseMask(Extent extent, double frequency, double threshold, int seed) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        this.seed = seed;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        final NoiseGenerator generator = new NoiseGenerator();
        generator.setSeed(seed);
        generator.setFrequency((float) frequency * 0.05f);
        generator.setNoiseType(NoiseType.SimplexFractal);
        generator.setFractalGain(100f);
        generator.setFractalType(FractalType.FBM);
        generator.setFractalOctaves(6);

        double yResult = generator.getNoise(vector.x(), vector.y(), vector.z());
        // Shift and halve the noise value before comparing it with the threshold
        yResult += 1;
        yResult /= 2;
        // A raw value in -1..1 maps to 0..1 and must not exceed 1 - threshold. Threshold 0.3
        // passes shifted values up to 0.7, meaning raw values up to 0.4, so raising the threshold
        // passes fewer positions.
        return yResult <= 1 - threshold;
    }

    @Override
    public final boolean test(Extent extent, BlockVector3 vector) {
        final NoiseGenerator generator = new NoiseGenerator();
        generator.setSeed(seed);
        generator.setFrequency((float) frequency * 0.05f);
        generator.setNoiseType(NoiseType.SimplexFractal);
        generator.setFractalGain(100f);
        generator.setFractalType(FractalType.FBM);
        generator.setFractalOctaves(6);

        double yResult = generator.getNoise(vector.x(), vector.y(), vector.z());
        // Shift and halve the noise value before comparing it with the threshold
        yResult += 1;
        yResult /= 2;
        return yResult <= 1 - threshold;
    }

    @Override
    public final Mask copy() {
        return new NoiseMask(super.getExtent(), frequency, threshold, seed);
    }
}
