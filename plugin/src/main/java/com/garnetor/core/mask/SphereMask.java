/*
 * Accepts a position when the wrapped mask matches at least one block inside a ball around it.
 * Each test scans the cube of side 2·radius+1 and skips cells whose centre lies farther than
 * radius+0.2 from the position's centre. It returns at the first match, so a test that finds none
 * costs up to (2·radius+1)³ wrapped-mask calls.
 */
package com.garnetor.core.mask;

import com.fastasyncworldedit.core.math.MutableVector3;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

public final class SphereMask extends AbstractExtentMask {
    private final int radius;
    private Mask mask;
    /**
     * Scratch vectors are reused for every scanned cell, and all tests on the same instance share
     * them.
     */
    private final MutableVector3 sample = new MutableVector3();
    private final MutableVector3 center = new MutableVector3();

    public SphereMask(Extent extent, Mask mask, int radius){
        super(extent);
        Preconditions.checkNotNull(mask);
        this.mask = mask;
        this.radius = radius;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        for(int x = vector.x() - radius; x <= vector.x() + radius; x++) {
            for(int z = vector.z() - radius; z <= vector.z() + radius; z++) {
                for(int y = vector.y() - radius; y <= vector.y() + radius; y++) {
                    sample.mutX(x + 0.5);
                    sample.mutY(y + 0.5);
                    sample.mutZ(z + 0.5);
                    center.mutX(0.5 + vector.x());
                    center.mutY(0.5 + vector.y());
                    center.mutZ(0.5 + vector.z());
                    // With radius 1 the 27-cell cube narrows to 7: the centre and six face
                    // neighbours at distance 1 pass. Edge cells at about 1.414 and corners at
                    // about 1.732 exceed 1.2. A negative radius scans nothing and returns false.
                    if (sample.distance(center) > radius + 0.2) continue;
                    if (mask.test(sample.toBlockPoint())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean test(Extent extent, BlockVector3 vector) {
        for(int x = vector.x() - radius; x <= vector.x() + radius; x++) {
            for(int z = vector.z() - radius; z <= vector.z() + radius; z++) {
                for(int y = vector.y() - radius; y <= vector.y() + radius; y++) {
                    sample.mutX(x + 0.5);
                    sample.mutY(y + 0.5);
                    sample.mutZ(z + 0.5);
                    center.mutX(0.5 + vector.x());
                    center.mutY(0.5 + vector.y());
                    center.mutZ(0.5 + vector.z());
                    if (sample.distance(center) > radius + 0.2) continue;
                    if (mask.test(sample.toBlockPoint())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final Mask copy() {
        // The copy reuses the same wrapped mask object rather than copying it.
        return new SphereMask(super.getExtent(), mask, radius);
    }
}
