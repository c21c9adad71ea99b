/*
 * Accepts a position when the wrapped mask matches at least one block in a flat disc around it, on
 * the position's own Y level. Each test scans the square of side 2·radius+1 in X and Z. It skips
 * cells farther than radius+0.2 from the centre cell and stops at the first match.
 */
package com.garnetor.core.mask;

import com.fastasyncworldedit.core.math.MutableVector3;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

public final class CircleMask extends AbstractExtentMask {
    private final int radius;
    private Mask mask;
    /**
     * Scratch vectors are reused for every scanned cell of every test on this instance instead of
     * allocating one per cell.
     */
    private final MutableVector3 sample = new MutableVector3();
    private final MutableVector3 center = new MutableVector3();

    public CircleMask(Extent extent, Mask mask, int radius){
        super(extent);
        Preconditions.checkNotNull(mask);
        this.mask = mask;
        this.radius = radius;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        for(int x = vector.x() - radius; x <= vector.x() + radius; x++) {
            for(int z = vector.z() - radius; z <= vector.z() + radius; z++) {
                sample.mutX(x + 0.5);
                sample.mutY(0.5 + vector.y());
                sample.mutZ(z + 0.5);
                center.mutX(0.5 + vector.x());
                center.mutY(0.5 + vector.y());
                center.mutZ(0.5 + vector.z());
                // Distances run between cell centres. With radius 5, cell offset (5,1) at about
                // 5.099 is still inside 5.2. With radius 1, the diagonals at about 1.414 are
                // skipped, leaving a five-cell plus. Radius 0 tests only the position itself, and
                // a negative radius scans nothing.
                if (sample.distance(center) > radius + 0.2) continue;
                if(mask.test(sample.toBlockPoint())){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean test(Extent extent, BlockVector3 vector) {
        for(int x = vector.x() - radius; x <= vector.x() + radius; x++) {
            for(int z = vector.z() - radius; z <= vector.z() + radius; z++) {
                sample.mutX(x + 0.5);
                sample.mutY(0.5 + vector.y());
                sample.mutZ(z + 0.5);
                center.mutX(0.5 + vector.x());
                center.mutY(0.5 + vector.y());
                center.mutZ(0.5 + vector.z());
                if (sample.distance(center) > radius + 0.2) continue;
                if(mask.test(sample.toBlockPoint())){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final Mask copy() {
        // The copy shares the same wrapped mask object rather than a copy of it.
        return new CircleMask(super.getExtent(), mask, radius);
    };
}
