/*
 * Accepts positions where seeded cellular noise reaches a threshold derived from the frequency.
 * The public constructor draws a random seed and clamps the threshold. Each test builds a fresh
 * NoiseGenerator from that seed, the scaled frequency and the jitter, samples it at the block
 * coordinates and compares the result. copy keeps the seed, so a copy selects the same pattern,
 * while a newly constructed mask gets a different one.
 */
package com.garnetor.core.mask;

import com.garnetor.core.util.CellularReturnType;
import com.garnetor.core.util.DistanceFunction;
import com.garnetor.core.util.NoiseGenerator;
import com.garnetor.core.util.NoiseType;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.Random;

public final class CellularMask extends AbstractExtentMask {
    private final int seed;
    private final double frequency;
    private double threshold;
    private final int cellularIndex;

    public CellularMask(Extent extent, double frequency, int cellularIndex) {
        super(extent);
        this.frequency = frequency;
        this.seed = new Random().nextInt(100000000);
        // The threshold is -0.3 times the square root of frequency, clamped to -0.4..-0.15.
        // Frequency 1 gives -0.3. Frequency 0.16 gives -0.12, which is lowered to -0.15. Frequency
        // 4 gives -0.6, which is raised to -0.4.
        this.threshold = Math.sqrt(frequency) * -0.3;
        if (this.threshold > -0.15) this.threshold = -0.15;
        else if (this.threshold < -0.4) this.threshold = -0.4;
        this.cellularIndex = cellularIndex;
    }

    /**
     * Only copy uses this constructor, to carry the existing seed over; the threshold is
     * recomputed from frequency and comes out the same.
     */
    private CellularMask(Extent extent, double frequency, int cellularIndex, int seed) {
        super(extent);
        this.frequency = frequency;
        this.seed = seed;
        this.threshold = Math.sqrt(frequency) * -0.3;
        if (this.threshold > -0.15) this.threshold = -0.15;
        else if (this.threshold < -0.4) this.threshold = -0.4;
        this.cellularIndex = cellularIndex;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        final NoiseGenerator generator = new NoiseGenerator();
        generator.setSeed(seed);
        // The stored frequency is scaled by 0.05, so a frequency of 1 reaches the generator as
        // 0.05.
        generator.setFrequency((float) frequency * 0.05f);
        generator.setNoiseType(NoiseType.Cellular);
        generator.setCellularReturnType(CellularReturnType.Distance2Div);
        generator.setDistanceFunction(DistanceFunction.Euclidean);
        generator.setJitter(this.cellularIndex);

        double yResult = generator.getNoise(vector.x(), vector.y(), vector.z());
        return yResult >= threshold;
    }

    @Override
    public final boolean test(Extent extent, BlockVector3 vector) {
        final NoiseGenerator generator = new NoiseGenerator();
        generator.setSeed(seed);
        generator.setFrequency((float) frequency * 0.05f);
        generator.setNoiseType(NoiseType.Cellular);
        generator.setCellularReturnType(CellularReturnType.Distance2Div);
        generator.setDistanceFunction(DistanceFunction.Euclidean);
        generator.setJitter(this.cellularIndex);

        double yResult = generator.getNoise(vector.x(), vector.y(), vector.z());
        return yResult >= threshold;
    }

    @Override
    public final Mask copy() {
        return new CellularMask(super.getExtent(), frequency, cellularIndex, seed);
    }
}
