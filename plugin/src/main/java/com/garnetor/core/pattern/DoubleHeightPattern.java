/*
 * Places two-block-tall blocks. When the block below the target is not air, it writes the inner
 * pattern's block at the target with half=lower, and again one block above with half=upper. Both
 * halves come from pattern.applyBlock at the same position, so they share type and other
 * properties. applyBlock only returns the existing block, so placement happens only through the
 * three-argument apply.
 */
package com.garnetor.core.pattern;

import com.fastasyncworldedit.core.function.pattern.AbstractExtentPattern;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

public final class DoubleHeightPattern extends AbstractExtentPattern {
    
    Pattern pattern;
    
    public DoubleHeightPattern(Extent extent, Pattern pattern) {
        super(extent);
        this.pattern = pattern;
    }
    
    @Override
    public boolean apply(final Extent get, final BlockVector3 position, final BlockVector3 set) {
        // If the block below is air, nothing is written and false is returned.
        if(!get.getBlock(position.toImmutable().add(0, -1, 0)).isAir()) {
            set.setBlock(get, pattern.applyBlock(position).with(PropertyKey.HALF, "lower").toBlockState());
            // The upper half overwrites whatever is above the target without checking it first.
            set.toImmutable().add(0, 1, 0).setBlock(get, pattern.applyBlock(position).with(PropertyKey.HALF, "upper").toBlockState());
            return true;
        }
        return false;
    }
    
    @Override
    public BaseBlock applyBlock(BlockVector3 position) {
        return this.getExtent().getBlock(position).toBaseBlock();
    }
}
