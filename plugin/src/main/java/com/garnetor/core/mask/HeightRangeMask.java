/*
 * Accepts positions whose Y lies in the inclusive range minY..maxY, ignoring X, Z and block
 * contents.
 */
package com.garnetor.core.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

public final class HeightRangeMask extends AbstractExtentMask {
    private final int minY;
    private final int maxY;
    public HeightRangeMask(Extent extent, int minY, int maxY) {
        super(extent);
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        // Both bounds are inclusive and are not reordered. With minY 0 and maxY 0 only Y 0 passes,
        // and if minY exceeds maxY no position passes.
        return vector.y() >= minY && vector.y() <= maxY;
    }

    @Override
    public final boolean test(Extent extent, BlockVector3 vector) {
        return vector.y() >= minY && vector.y() <= maxY;
    }

    @Override
    public final Mask copy() {
        return new HeightRangeMask(super.getExtent(), minY, maxY);
    }
}
