// Stand-in of Bukkit's RayTraceResult, written from the plug-in's calls: the block a ray hit and the face it entered by.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Block hitBlock, BlockFace hitBlockFace) {
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }

    @Override
    public String toString() {
        return "RayTraceResult[block=" + hitBlock + ", face=" + hitBlockFace + "]";
    }
}
