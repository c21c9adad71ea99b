/*
 * Recolors blocks. For each position it asks Main.colorChanger which colored-block kind the
 * existing block is, then looks up the block of that kind for the configured color. It builds that
 * block's default state, copies over the original's properties and keeps the original NBT. Blocks
 * reported INVALID, or kinds with no block for the target color, come back unchanged.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.Main;
import com.garnetor.core.enums.ColorBlockTypeEnum;
import com.garnetor.core.enums.ColorEnum;
import com.fastasyncworldedit.core.function.pattern.AbstractExtentPattern;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;

public final class ColorReplacePattern extends AbstractExtentPattern {
    private final ColorEnum color;
    public ColorReplacePattern(Extent extent, ColorEnum colorEnum) {
        super(extent);
        this.color = colorEnum;
    }
    
    @Override
    public BaseBlock apply(BlockVector3 position) {
        // Both entry points share applyBlock, so the recolor rules live in one place.
        return applyBlock(position);
    }
    
    @Override
    public BaseBlock applyBlock(BlockVector3 position) {
        // The full block is read to keep its NBT, and the plain state is read separately so its
        // properties can be copied.
        BaseBlock baseBlock = this.getExtent().getFullBlock(position);
        BlockState blockState = this.getExtent().getBlock(position);
        ColorBlockTypeEnum colorBlockTypeEnum = Main.colorChanger.getColorBlockType(this.getExtent().getBlock(position).toBaseBlock());
        if (colorBlockTypeEnum != ColorBlockTypeEnum.INVALID) {
            BlockType blockType = Main.colorChanger.getColorReplace(this.color).getBlockType(colorBlockTypeEnum);
            // A null means the chosen color has no block for this kind, so the original block is
            // kept.
            if (blockType == null)
                return baseBlock;
            BlockState defaultState = blockType.getDefaultState();
            // carry the original block's properties over to the recolored type
            for (Property property : blockState.getStates().keySet())
                defaultState = defaultState.with(property, blockState.getStates().get(property));
            // NBT from the original full block is attached so any block entity data survives the
            // type change.
            if (defaultState != null)
                return defaultState.toBaseBlock(baseBlock.getNbtData());
        }
        return baseBlock;
    }
}
