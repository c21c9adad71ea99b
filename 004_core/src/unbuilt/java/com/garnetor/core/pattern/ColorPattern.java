/*
 * Recolours each block to the colour in colorEnum. Main.colorChanger gives the current block's
 * category. For any category but INVALID, it looks up the replacement type for that colour and
 * category, copies every property of the current state onto that type's default state, and keeps
 * the original NBT. Blocks in category INVALID, or with no replacement type, come back unchanged.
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

public class ColorPattern extends AbstractExtentPattern {
    private final ColorEnum colorEnum;

    public ColorPattern(Extent extent, ColorEnum colorEnum) {
        super(extent);
        this.colorEnum = colorEnum;
    }

    public BaseBlock apply(BlockVector3 position) {
        return applyBlock(position);
    }

    @Override
    public BaseBlock applyBlock(BlockVector3 position) {
        BaseBlock block = getExtent().getFullBlock(position);
        BlockState blockStateGet = getExtent().getBlock(position);
        // This is the category of the current block; INVALID means this pattern does not recolour
        // it.
        ColorBlockTypeEnum replace = Main.colorChanger.getColorBlockType(getExtent().getBlock(position).toBaseBlock());


        if (replace != ColorBlockTypeEnum.INVALID) {
            BlockType blockType = Main.colorChanger.getColorReplace(colorEnum).getBlockType(replace);
            // No replacement type exists for this colour and category, so the block stays as it
            // is.
            if (blockType == null)
                return getExtent().getBlock(position).toBaseBlock();
            BlockState blockState = blockType.getDefaultState();
            // Carrying each property of the old state over means the new type keeps the same state
            // values instead of its defaults.
            for (Property key : blockStateGet.getStates().keySet()) {
                blockState = blockState.with(key, blockStateGet.getStates().get(key));
            }

            if (blockState != null) {
                return blockState.toBaseBlock(block.getNbtData());
            }
        }

        return getExtent().getBlock(position).toBaseBlock();
    }
}
