/*
 * Selects positions where a supplied noise generator's value is at or above the threshold, with no
 * remapping. The generator is used as given and passed by reference to copies, so any change made
 * to it elsewhere affects this mask and all of its copies.
 */
package com.garnetor.core.mask;

import com.garnetor.core.util.NoiseGenerator;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

public final class NoiseThresholdMask extends AbstractExtentMask {
    private final NoiseGenerator noise;
    private final String label;
    private final double threshold;

    public NoiseThresholdMask(Extent extent, NoiseGenerator noise, String label, double threshold) {
        super(extent);
        this.noise = noise;
        this.label = label;
        this.threshold = threshold;
    }

    public final boolean test(Extent extent, BlockVector3 vector) {
        double noiseVal = noise.getNoise(vector.x(), vector.y(), vector.z());
        // The raw value is compared directly; for a generator returning -1..1, threshold -1
        // accepts every position.
        return noiseVal >= this.threshold;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        double noiseVal = this.noise.getNoise(vector.x(), vector.y(), vector.z());
        return noiseVal >= this.threshold;
    }

    @Override
    public final Mask copy() {
        return new NoiseThresholdMask(this.getExtent(), this.noise, this.label, this.threshold);
    }
}
