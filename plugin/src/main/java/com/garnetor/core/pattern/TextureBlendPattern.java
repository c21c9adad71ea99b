/*
 * Blends surface colors. For a non-air block that touches air and has an opaque texture color, it
 * collects opaque colors from nearby blocks that pass the same test. It averages those colors with
 * a FAWE TextureUtil and places the block whose color is nearest the average. Air, buried blocks
 * and blocks without an opaque color stay as they are. The three apply variants repeat the same
 * sampling: the three-argument one writes into the extent, and the other two return a block.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.Main;
import com.fastasyncworldedit.core.function.pattern.AbstractExtentPattern;
import com.fastasyncworldedit.core.util.TextureUtil;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class TextureBlendPattern extends AbstractExtentPattern {
    /**
     * Kept separately from the superclass extent; hasAirNeighbor always reads this field, even
     * when apply is given a different extent.
     */
    private final Extent extent;
    /**
     * Static, so whichever source fills it first serves every later instance in the JVM.
     */
    private static TextureUtil textureUtil;
    
    public TextureBlendPattern(Extent extent, LocalSession session) {
        super(extent);
        Preconditions.checkNotNull(extent);
        this.extent = extent;
        // Filled only once. If Main.GarnetorPatternBlocks throws FileNotFoundException, this
        // session's util becomes the shared one.
        if(textureUtil == null) {
            try {
                textureUtil = TextureUtil.fromBlocks(Main.GarnetorPatternBlocks);
            } catch (FileNotFoundException e) {
                textureUtil = session.getTextureUtil();
            }
        }
    }
    
    /**
     * Retries building from the block list while the field is still null. On FileNotFoundException
     * it returns the field as it stands, which is null there.
     */
    private TextureUtil getTextureUtil() {
        if(textureUtil == null) {
            try {
                textureUtil = TextureUtil.fromBlocks(Main.GarnetorPatternBlocks);
            } catch (FileNotFoundException e) {
                return textureUtil;
            }
        }
        return textureUtil;
    }
    
    @Override
    public boolean apply(final Extent get, final BlockVector3 set, final BlockVector3 position) {
        // Air and buried blocks are written back as their own full block, so only exposed solid
        // blocks can change.
        if(get.getBlock(position).toBaseBlock().getMaterial().isAir() || !hasAirNeighbor(position))
            return position.setFullBlock(get, get.getFullBlock(position));
        // The centre block's own color only gates the blend; it is not added to the average.
        if (this.getBlockColor(get, position) == -1)
            return position.setFullBlock(get, get.getFullBlock(position));
        // The first loop samples the six axis neighbours at distances 1 and 2, twelve positions in
        // all.
        List<Integer> colorList = new ArrayList<>();
        for(int i = 1; i <= 2; i++) {
            int color;
            if((color = getBlockColor(get, position.toImmutable().add(i, 0, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(-i, 0, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(0, i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(0, -i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(0, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(0, 0, -i))) != -1) colorList.add(color);
        }
        // With i = -1 and 1 this covers the twelve edge-diagonal neighbours, such as (1,0,1) and
        // (-1,-1,0). That gives at most 24 colors in total.
        for(int i = -1; i <= 1; i += 2) {
            int color;
            if((color = getBlockColor(get, position.toImmutable().add(i, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(-i, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(0, i, i))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(0, -i, i))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(i, i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(get, position.toImmutable().add(-i, i, 0))) != -1) colorList.add(color);
        }
        int[] colorArray = new int[colorList.size()];
        int j = 0;
        for(int i : colorList) colorArray[j++] = i;
        // The result is a default state, so the original block's properties and NBT are dropped.
        if (colorArray.length > 0)
            return position.setBlock(get, getTextureUtil().getNearestBlock(getTextureUtil().averageColor(colorArray)).getDefaultState());
        // With no contributing neighbour the block is rewritten unchanged.
        return position.setFullBlock(get, position.getFullBlock(get));
    }
    
    @Override
    public BaseBlock applyBlock(final BlockVector3 position) {
        // Same test as the world-writing apply, but the block is returned instead of set.
        if(this.extent.getBlock(position).toBaseBlock().getMaterial().isAir() || !hasAirNeighbor(position))
            return this.extent.getBlock(position).toBaseBlock();
        if (this.getBlockColor(extent, position) == -1)
            return this.extent.getBlock(position).toBaseBlock();
        List<Integer> colorList = new ArrayList<>();
        for(int i = 1; i <= 2; i++) {
            int color;
            if((color = getBlockColor(extent, position.toImmutable().add(i, 0, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(-i, 0, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, -i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, 0, -i))) != -1) colorList.add(color);
        }
        for(int i = -1; i <= 1; i += 2) {
            int color;
            if((color = getBlockColor(extent, position.toImmutable().add(i, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(-i, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, i, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, -i, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(i, i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(-i, i, 0))) != -1) colorList.add(color);
        }
        int[] colorArray = new int[colorList.size()];
        int j = 0;
        for(int i : colorList) colorArray[j++] = i;
        // This variant uses the static field directly, not getTextureUtil().
        if (colorArray.length > 0)
            return textureUtil.getNearestBlock(textureUtil.averageColor(colorArray)).getDefaultState().toBaseBlock();
        return this.extent.getBlock(position).toBaseBlock();
    }
    
    @Override
    public BaseBlock apply(BlockVector3 position) {
        // Identical to applyBlock and returns the same block for the same position.
        if(this.extent.getBlock(position).toBaseBlock().getMaterial().isAir() || !hasAirNeighbor(position))
            return this.extent.getBlock(position).toBaseBlock();
        if (this.getBlockColor(extent, position) == -1)
            return this.extent.getBlock(position).toBaseBlock();
        List<Integer> colorList = new ArrayList<>();
        for(int i = 1; i <= 2; i++) {
            int color;
            if((color = getBlockColor(extent, position.toImmutable().add(i, 0, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(-i, 0, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, -i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, 0, -i))) != -1) colorList.add(color);
        }
        for(int i = -1; i <= 1; i += 2) {
            int color;
            if((color = getBlockColor(extent, position.toImmutable().add(i, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(-i, 0, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, i, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(0, -i, i))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(i, i, 0))) != -1) colorList.add(color);
            if((color = getBlockColor(extent, position.toImmutable().add(-i, i, 0))) != -1) colorList.add(color);
        }
        int[] colorArray = new int[colorList.size()];
        int j = 0;
        for(int i : colorList) colorArray[j++] = i;
        // Also reads the static field directly.
        if (colorArray.length > 0)
            return textureUtil.getNearestBlock(textureUtil.averageColor(colorArray)).getDefaultState().toBaseBlock();
        return this.extent.getBlock(position).toBaseBlock();
    }
    
    /**
     * Returns -1 as the "no usable color" marker: for air, for a block with no air on any face, or
     * for a color that is not fully opaque. The air check runs on this.extent, not on get.
     */
    private int getBlockColor(Extent get, BlockVector3 position) {
        if(get.getBlock(position).toBaseBlock().getMaterial().isAir() || !hasAirNeighbor(position))
            return -1;
        // Alpha is the top byte: 0xFF808080 gives 255 and is kept, while 0x80808080 gives 128 and
        // is rejected.
        int color;
        // only fully opaque colors count
        if(((color = getTextureUtil().getColor(get.getBlock(position).toBaseBlock().getBlockType())) >> 24 & 0xFF) == 255) return color;
        else return -1;
    }
    
    /**
     * Checks the six face neighbours in this.extent and returns true at the first air one. Edge
     * and corner neighbours do not count.
     */
    private boolean hasAirNeighbor(BlockVector3 position){
        // Rebuilds an immutable vector from the coordinates before the offsets are added.
        BlockVector3 vector = BlockVector3.at(position.x(), position.y(), position.z());
        if(this.extent.getBlock(vector.toImmutable().add(1, 0, 0)).toBaseBlock().getMaterial().isAir()) return true;
        if(this.extent.getBlock(vector.toImmutable().add(-1, 0, 0)).toBaseBlock().getMaterial().isAir()) return true;
        if(this.extent.getBlock(vector.toImmutable().add(0, 1, 0)).toBaseBlock().getMaterial().isAir()) return true;
        if(this.extent.getBlock(vector.toImmutable().add(0, -1, 0)).toBaseBlock().getMaterial().isAir()) return true;
        if(this.extent.getBlock(vector.toImmutable().add(0, 0, 1)).toBaseBlock().getMaterial().isAir()) return true;
        return this.extent.getBlock(vector.toImmutable().add(0, 0, -1)).toBaseBlock().getMaterial().isAir();
    }
}
