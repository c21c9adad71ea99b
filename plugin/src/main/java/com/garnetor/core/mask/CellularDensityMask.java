/*
 * Selects positions by combining two cellular noise fields built from this instance's seed. A
 * distance field must reach 0.45 once mapped to 0..1, and a per-cell value field must exceed the
 * threshold. Both overloads build the two generators afresh on every call from the stored seed,
 * frequency and jitter input, so the result depends only on the position and those fields. copy()
 * passes the seed through the private constructor, so copies select the same cells.
 */
package com.garnetor.core.mask;

import com.garnetor.core.util.DistanceFunction;
import com.garnetor.core.util.NoiseGenerator;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.Random;
import com.garnetor.core.util.CellularReturnType;
import com.garnetor.core.util.NoiseType;

public final class CellularDensityMask extends AbstractExtentMask {
    private final int seed;
    private final double frequency;
    private final double threshold;
    /**
     * Passed to the distance generator as its jitter; the value generator leaves jitter unset.
     */
    private final int distanceIndex;

    public CellularDensityMask(Extent extent, double frequency, double threshold, int distanceIndex) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        Random rand = new Random();
        // The seed lies in 0..99,999,999, so the seed + 1 used below cannot overflow.
        this.seed = rand.nextInt(100000000);
        this.distanceIndex = distanceIndex;
    }

    private CellularDensityMask(Extent extent, double frequency, double threshold, int distanceIndex, int seed) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        this.seed = seed;
        this.distanceIndex = distanceIndex;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        NoiseGenerator distanceNoise = new NoiseGenerator();
        distanceNoise.setSeed(this.seed);
        distanceNoise.setFrequency((float)this.frequency * 0.04F);
        distanceNoise.setNoiseType(NoiseType.Cellular);
        distanceNoise.setCellularReturnType(CellularReturnType.Distance2Div);
        distanceNoise.setDistanceFunction(DistanceFunction.Natural);
        distanceNoise.setJitter(this.distanceIndex);
        double distanceVal = distanceNoise.getNoise(vector.x(), vector.y(), vector.z());
        // Maps -1..1 onto 0..1, which puts the fixed 0.45 cutoff just below the midpoint.
        ++distanceVal;
        distanceVal /= 2.0;
        NoiseGenerator valueNoise = new NoiseGenerator();
        // The value field gets a different seed and a lower frequency factor than the distance
        // field (0.03 against 0.04). With frequency 10 these are 0.3 and 0.4.
        valueNoise.setSeed(this.seed + 1);
        valueNoise.setFrequency((float)this.frequency * 0.03F);
        valueNoise.setNoiseType(NoiseType.Cellular);
        valueNoise.setCellularReturnType(CellularReturnType.CellValue);
        double valueVal = valueNoise.getNoise(vector.x(), vector.y(), vector.z());
        ++valueVal;
        valueVal /= 2.0;
        // Both conditions must hold. With threshold 0.5, a mapped value of 0.6 and a mapped
        // distance of 0.5 passes, while a mapped distance of 0.4 fails whatever the value is.
        return valueVal > this.threshold && distanceVal >= 0.45;
    }

    public final boolean test(Extent extent, BlockVector3 vector) {
        NoiseGenerator distanceNoise = new NoiseGenerator();
        distanceNoise.setSeed(this.seed);
        distanceNoise.setFrequency((float)this.frequency * 0.04F);
        distanceNoise.setNoiseType(NoiseType.Cellular);
        distanceNoise.setCellularReturnType(CellularReturnType.Distance2Div);
        distanceNoise.setDistanceFunction(DistanceFunction.Natural);
        distanceNoise.setJitter(this.distanceIndex);
        double distanceVal = distanceNoise.getNoise(vector.x(), vector.y(), vector.z());
        ++distanceVal;
        distanceVal /= 2.0;
        NoiseGenerator valueNoise = new NoiseGenerator();
        valueNoise.setSeed(this.seed + 1);
        valueNoise.setFrequency((float)this.frequency * 0.03F);
        valueNoise.setNoiseType(NoiseType.Cellular);
        valueNoise.setCellularReturnType(CellularReturnType.CellValue);
        double valueVal = valueNoise.getNoise(vector.x(), vector.y(), vector.z());
        ++valueVal;
        valueVal /= 2.0;
        return valueVal > this.threshold && distanceVal >= 0.45;
    }

    @Override
    public final Mask copy() {
        return new CellularDensityMask(super.getExtent(), this.frequency, this.threshold, this.distanceIndex, this.seed);
    }
}
