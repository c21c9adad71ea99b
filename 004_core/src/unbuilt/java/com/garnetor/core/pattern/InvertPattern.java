/*
 * Reverses a block's orientation while keeping its type and NBT. Starting from the current state,
 * it reverses FACING, swaps the inner and outer SHAPE values, and turns a 16-step ROTATION by
 * half. Each step runs only when the block type has that property, and all three can apply to one
 * block. Properties it does not touch keep their values.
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
import java.util.Optional;

public class InvertPattern extends AbstractExtentPattern {
    private static SoftReference<BlockState[]> cache = new SoftReference<>(null);

    public InvertPattern(Extent extent) {
        super(extent);
    }

    public BaseBlock apply(BlockVector3 position) {
        return applyBlock(position);
    }

    @Override
    public BaseBlock applyBlock(BlockVector3 position) {
        BaseBlock block = getExtent().getFullBlock(position);
        BlockState newState = block.toBlockState();
        // Each facing swaps with its opposite: north with south, east with west, up with down. Any
        // other value is left as it is.
        if (block.getBlockType().hasProperty(PropertyKey.FACING)) {
            Direction direction = block.toBaseBlock().getState(PropertyKey.FACING);
            if (direction == Direction.SOUTH) {
                newState = newState.with(PropertyKey.FACING, Direction.NORTH);
            } else if (direction == Direction.NORTH) {
                newState = newState.with(PropertyKey.FACING, Direction.SOUTH);
            } else if (direction == Direction.EAST) {
                newState = newState.with(PropertyKey.FACING, Direction.WEST);
            } else if (direction == Direction.WEST) {
                newState = newState.with(PropertyKey.FACING, Direction.EAST);
            } else if (direction == Direction.UP) {
                newState = newState.with(PropertyKey.FACING, Direction.DOWN);
            } else if (direction == Direction.DOWN) {
                newState = newState.with(PropertyKey.FACING, Direction.UP);
            }
        }
        if (block.getBlockType().hasProperty(PropertyKey.SHAPE)) {
            String shape = block.toBaseBlock().getState(PropertyKey.SHAPE);
            // The match ignores case, but the value written is lower case. Left stays left and
            // right stays right; only inner and outer swap, and other shape values are kept.
            if (shape.equalsIgnoreCase("INNER_LEFT")) {
                newState = newState.with(PropertyKey.SHAPE, "outer_left");
            } else if (shape.equalsIgnoreCase("INNER_RIGHT")) {
                newState = newState.with(PropertyKey.SHAPE, "outer_right");
            } else if (shape.equalsIgnoreCase("OUTER_LEFT")) {
                newState = newState.with(PropertyKey.SHAPE, "inner_left");
            } else if (shape.equalsIgnoreCase("OUTER_RIGHT")) {
                newState = newState.with(PropertyKey.SHAPE, "inner_right");
            }
        }
        if (block.getBlockType().hasProperty(PropertyKey.ROTATION)) {
            Optional<Direction> d = Direction.fromRotationIndex((Integer) block.getState(PropertyKey.ROTATION));
            // The index goes through Direction and back, then moves 8 of the 16 steps and wraps.
            // Index 12 gives (12 + 8) % 16 = 4, and index 3 gives 11.
            int rotationReverse = (d.get().toRotationIndex().getAsInt() + 8) % 16;
            newState = newState.with(PropertyKey.ROTATION, rotationReverse);
        }

        if (newState != null) {
            // The NBT of the block read at the start is carried onto the new state.
            return newState.toBaseBlock(block.getNbtData());
        }

        return getExtent().getBlock(position).toBaseBlock();
    }


}
