/*
 * Turns blocks half around in place by reading the full block and changing three properties. It
 * reverses the facing direction, exchanges inner and outer shape values, and advances a 16-step
 * rotation by 8. Each property is checked separately, so a block carrying several gets every
 * change. The rebuilt state is returned with the original block's NBT.
 */
package com.garnetor.core.pattern;

import com.fastasyncworldedit.core.function.pattern.AbstractExtentPattern;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;

import java.lang.ref.SoftReference;

public final class FlipPattern extends AbstractExtentPattern {

    private static SoftReference cache = new SoftReference<>(null);

    public FlipPattern(Extent extent) {
        super(extent);
    }

    @Override
    public BaseBlock apply(BlockVector3 position) {
        return applyBlock(position);
    }

    @Override
    public BaseBlock applyBlock(BlockVector3 position) {

        BaseBlock fullBlock = this.getExtent().getFullBlock(position);
        BlockState state = fullBlock.toBlockState();

        if (fullBlock.getBlockType().hasProperty(PropertyKey.FACING)) {
            Direction facing = fullBlock.toBaseBlock().getState(PropertyKey.FACING);
            // Each of the six directions maps to its opposite, up and down included. Any other
            // facing value keeps the current state.
            if (facing == Direction.SOUTH) state = state.with(PropertyKey.FACING, Direction.NORTH);
            else if (facing == Direction.NORTH) state = state.with(PropertyKey.FACING, Direction.SOUTH);
            else if (facing == Direction.EAST) state = state.with(PropertyKey.FACING, Direction.WEST);
            else if (facing == Direction.WEST) state = state.with(PropertyKey.FACING, Direction.EAST);
            else if (facing == Direction.UP) state = state.with(PropertyKey.FACING, Direction.DOWN);
            else if (facing == Direction.DOWN) state = state.with(PropertyKey.FACING, Direction.UP);
        }
        
        if (fullBlock.getBlockType().hasProperty(PropertyKey.SHAPE)) {
            String shape = fullBlock.toBaseBlock().getState(PropertyKey.SHAPE);
            // The comparison ignores case, so the lowercase stored values match. Inner and outer
            // are exchanged while left and right stay, so inner_left becomes outer_left. Shapes
            // not listed, such as straight, are untouched.
            if (shape.equalsIgnoreCase("INNER_LEFT")) state = state.with(PropertyKey.SHAPE, "outer_left");
            else if (shape.equalsIgnoreCase("INNER_RIGHT")) state = state.with(PropertyKey.SHAPE, "outer_right");
            else if (shape.equalsIgnoreCase("OUTER_LEFT")) state = state.with(PropertyKey.SHAPE, "inner_left");
            else if (shape.equalsIgnoreCase("OUTER_RIGHT")) state = state.with(PropertyKey.SHAPE, "inner_right");
        }
        
        if (fullBlock.getBlockType().hasProperty(PropertyKey.ROTATION)) {
            // rotate by half a turn (8 of 16 rotation steps)
            int index = (Direction.fromRotationIndex(fullBlock.getState(PropertyKey.ROTATION)).get().toRotationIndex().getAsInt() + 8) % 16;
            state = state.with(PropertyKey.ROTATION, index);
        }
        // The fallback returns the extent's plain block, without the NBT that the main path
        // carries.
        if (state != null)
            return state.toBaseBlock(fullBlock.getNbtData());
        return this.getExtent().getBlock(position).toBaseBlock();
    }
}
