/*
 * Replaces a block with the counterpart of the same kind from a chosen type set. The source
 * block's kind is looked up and mapped through the set stored at construction, and the target
 * block is written with the source's properties carried over. The single-position apply methods
 * just read the extent's current block and return it unchanged.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.Main;
import com.garnetor.core.enums.BlockTypeEnum;
import com.garnetor.core.enums.TypeEnum;
import com.fastasyncworldedit.core.function.pattern.AbstractExtentPattern;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;

import org.bukkit.Bukkit;

public final class TypeReplacePattern extends AbstractExtentPattern {

    /**
     * Selects which replacement table getTypeReplace hands back for every block this pattern
     * touches.
     */
    private final TypeEnum type;

    public TypeReplacePattern(Extent extent, TypeEnum type) {
        super(extent);
        this.type = type;
    }

    @Override
    public BaseBlock apply(BlockVector3 position) {
        return applyBlock(position);
    }

    @Override
    public BaseBlock applyBlock(BlockVector3 position) {
        return getExtent().getBlock(position).toBaseBlock();
    }

    @Override
    public boolean apply(Extent extent, BlockVector3 get, BlockVector3 set) {
        // the source block is read at the first position and written at the second
        BlockState fromState = extent.getBlock(get);
        Bukkit.getLogger().info("FROM: " + fromState.getBlockType());
        BlockTypeEnum fromType = Main.typeReplace.getBlockType(extent.getBlock(get).toBaseBlock());
        Bukkit.getLogger().info("type: " + fromType);
        // Blocks with no known kind are left alone and reported as not changed.
        if (fromType == BlockTypeEnum.INVALID) {
            return false;
        }

        BlockType toType = Main.typeReplace.getTypeReplace(this.type).getBlockType(fromType);

        Bukkit.getLogger().info("to: " + toType);
        // A kind with no counterpart in this set also writes nothing.
        if (toType == null) return false;

        BlockState toState = toType.getDefaultState();
        // Each property of the source state is set on the target's default state, so properties
        // both blocks share keep their values across the swap.
        for (Property property : fromState.getStates().keySet()) {
            //noinspection unchecked
            toState = toState.with(property, fromState.getStates().get(property));
        }

        // The result is whatever setBlock reports for the write at the second position.
        return extent.setBlock(set.x(), set.y(), set.z(), toState);
    }

}
