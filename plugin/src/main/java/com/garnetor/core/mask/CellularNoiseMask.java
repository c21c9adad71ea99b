/*
 * Selects positions where a cellular noise, whose cells take values from a second simplex fractal
 * generator, is at or above the threshold once mapped to 0..1. On every call, both overloads build
 * a five-octave simplex generator with seed + 1 and frequency × 0.07. They attach it as the lookup
 * of a Euclidean cellular generator that uses the base seed, frequency × 0.05 and the jitter
 * input. The seed is drawn once per instance and passed on by copy(), so copies match.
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

public final class CellularNoiseMask extends AbstractExtentMask {
    private final int seed;
    private final double frequency;
    private final double threshold;
    private final int distanceIndex;

    public CellularNoiseMask(Extent extent, double frequency, double threshold, int distanceIndex) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        Random rand = new Random();
        // The seed lies in 0..99,999,999, so the seed + 1 given to the lookup generator cannot
        // overflow.
        this.seed = rand.nextInt(100000000);
        this.distanceIndex = distanceIndex;
    }

    private CellularNoiseMask(Extent extent, double frequency, double threshold, int distanceIndex, int seed) {
        super(extent);
        this.frequency = frequency;
        this.threshold = threshold;
        this.seed = seed;
        this.distanceIndex = distanceIndex;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        NoiseGenerator simplexFractal = new NoiseGenerator();
        simplexFractal.setSeed(this.seed + 1);
        simplexFractal.setFrequency((float)this.frequency * 0.07F);
        simplexFractal.setNoiseType(NoiseType.SimplexFractal);
        simplexFractal.setFractalOctaves(5);
        NoiseGenerator cellularLerp = new NoiseGenerator();
        cellularLerp.setSeed(this.seed);
        cellularLerp.setFrequency((float)this.frequency * 0.05F);
        cellularLerp.setNoiseType(NoiseType.Cellular);
        // With NoiseLookup, the cellular generator returns values drawn from the generator passed
        // to setCellularNoiseLookup below.
        cellularLerp.setCellularReturnType(CellularReturnType.NoiseLookup);
        cellularLerp.setDistanceFunction(DistanceFunction.Euclidean);
        cellularLerp.setCellularNoiseLookup(simplexFractal);
        // The stored distanceIndex is used as the cellular jitter.
        cellularLerp.setJitter(this.distanceIndex);
        double noise = cellularLerp.getNoise(vector.x(), vector.y(), vector.z());
        noise++;
        noise /= 2.0;
        // A lower threshold selects more. Threshold 0 accepts any mapped value, and with threshold
        // 0.6 a raw 0.3 (mapped 0.65) passes.
        return noise >= this.threshold;
    }

    public final boolean test(Extent extent, BlockVector3 vector) {
        NoiseGenerator simplexFractal = new NoiseGenerator();
        simplexFractal.setSeed(this.seed + 1);
        simplexFractal.setFrequency((float)this.frequency * 0.07F);
        simplexFractal.setNoiseType(NoiseType.SimplexFractal);
        simplexFractal.setFractalOctaves(5);
        NoiseGenerator cellularLerp = new NoiseGenerator();
        cellularLerp.setSeed(this.seed);
        cellularLerp.setFrequency((float)this.frequency * 0.05F);
        cellularLerp.setNoiseType(NoiseType.Cellular);
        cellularLerp.setCellularReturnType(CellularReturnType.NoiseLookup);
        cellularLerp.setDistanceFunction(DistanceFunction.Euclidean);
        cellularLerp.setCellularNoiseLookup(simplexFractal);
        cellularLerp.setJitter(this.distanceIndex);
        double noise = cellularLerp.getNoise(vector.x(), vector.y(), vector.z());
        ++noise;
        noise /= 2.0;
        return noise >= this.threshold;
    }

    public final Mask copy() {
        return new CellularNoiseMask(super.getExtent(), this.frequency, this.threshold, this.distanceIndex, this.seed);
    }
}
