/*
 * Selects blocks whose classified type equals one fixed TypeEnum value. Each test reads the block
 * at the position from the extent given at construction, turns it into a base block and asks
 * Main.typeReplace for its type.
 */
package com.garnetor.core.mask;

import com.garnetor.core.Main;
import com.garnetor.core.enums.TypeEnum;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

public final class BlockTypeMask extends AbstractExtentMask {
    private final TypeEnum type;

    public BlockTypeMask(Extent extent, TypeEnum type){
        super(extent);
        this.type = type;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        TypeEnum blockType = Main.typeReplace.getType(super.getExtent().getBlock(vector).toBaseBlock());
        // A block classified as INVALID never matches, so a mask built with type INVALID rejects
        // every position.
        if (blockType != TypeEnum.INVALID) {
            return type.equals(blockType);
        }
        return false;
    }

    @Override
    public final boolean test(Extent extent, BlockVector3 vector) {
        // The extent argument is not read; the block comes from the constructor's extent, as in
        // the one-argument test.
        TypeEnum blockType = Main.typeReplace.getType(super.getExtent().getBlock(vector).toBaseBlock());
        if (blockType != TypeEnum.INVALID) {
            return type.equals(blockType);
        }
        return false;
    }

    @Override
    public final Mask copy() {
        return new BlockTypeMask(super.getExtent(), type);
    }
}
