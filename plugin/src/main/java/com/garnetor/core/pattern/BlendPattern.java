/*
 * Blends surface colours. A non-air block that touches air, has a fully opaque palette colour and
 * passes the mask becomes the palette block nearest the average colour of the opaque surface
 * blocks around it. Up to 24 neighbours are sampled: 12 at one or two steps along each axis, and
 * the 12 that share an edge with the target. The TextureUtil palette is static, so all instances
 * share it, and readObject replaces it. The three entry points repeat the same steps; getColor and
 * nextToAir decide which positions count.
 */
package com.garnetor.core.pattern;

import com.garnetor.core.Main;
import com.fastasyncworldedit.core.Fawe;
import com.fastasyncworldedit.core.function.pattern.AbstractExtentPattern;
import com.fastasyncworldedit.core.util.TextureUtil;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class BlendPattern extends AbstractExtentPattern {
    private final Extent extent;
    private final Mask mask;
    /**
     * All instances share this field. It stays null until a constructor runs, and only that first
     * load or fallback sets it there.
     */
    private static TextureUtil util;

    public BlendPattern(Extent extent, LocalSession session, Mask mask)
    {
        super(extent);
        // Every neighbour read in getColor and nextToAir goes through the extent stored in this
        // field.
        Preconditions.checkNotNull(extent);
        this.extent = extent;
        // Only the first construction loads the palette. Later sessions reuse the one already set,
        // whatever their own palette is.
        if (util == null) {
            try {
                util = TextureUtil.fromBlocks(Main.GarnetorPatternBlocks);
            } catch (FileNotFoundException e) {
                // When loading from Main.GarnetorPatternBlocks throws FileNotFoundException, the
                // palette of the constructing session is used instead.
                util = session.getTextureUtil();
            }
        }
        // The mask is tested only for the target position, not for the sampled neighbours.
        this.mask = mask;
    }

    /**
     * Instead of returning a block, this writes the result at set and returns whatever the
     * setBlock or setFullBlock call returns.
     */
    public boolean apply(Extent extent, BlockVector3 position, BlockVector3 set) throws WorldEditException {
        // FAWE hands in a mutable position, which add() would move: sample around a copy.
        position = position.toImmutable();
        // The target must itself be a surface block with an opaque colour that passes mask, or it
        // is copied to set unchanged. Its own colour is never part of the average.
        if (!extent.getBlock(position).toBaseBlock().getMaterial().isAir() && nextToAir(position) && getColor(position) != -1 && mask.test(position)) {
            List<Integer> colors = new ArrayList<>();

            // Axis samples: for x = 1 and x = 2, the six face directions give positions such as
            // (+1,0,0) and (+2,0,0), twelve in all. Each one counts only if getColor finds an
            // opaque surface colour there.
            for (int x = 1; x <= 2; x++) {
                int rgb = getColor(position.add(x, 0, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, 0, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, -x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, 0, -x));
                if (rgb != -1) colors.add(rgb);
            }
            // Edge samples: x = -1 and x = 1 turn the six offset patterns into the twelve
            // positions that share an edge with the target. For example, (x,0,x) gives (1,0,1) and
            // (-1,0,-1).
            for (int x = -1; x <= 1; x += 2) {
                int rgb = getColor(position.add(x, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, x, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, -x, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(x, x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, x, 0));
                if (rgb != -1) colors.add(rgb);
            }
            // TextureUtil.averageColor takes an int array, so the list is copied over in order.
            int[] colorsArray = new int[colors.size()];
            int counter = 0;
            for (int i : colors) {
                colorsArray[counter] = i;
                counter++;
            }
            if (colorsArray.length > 0) {
                // Only the nearest type's default state is placed, so the old block's properties
                // and NBT are dropped.
                return set.setBlock(extent, util.getNearestBlock(TextureUtil.averageColor(colorsArray)).getDefaultState());
            } else {
                // No neighbour gave a colour, so the block at set is written back as it already
                // is.
                return set.setFullBlock(extent, set.getFullBlock(extent));
            }

        } else {
            // A target that fails any test is copied from position to set with its full state.
            return set.setFullBlock(extent, extent.getFullBlock(position));
        }
    }
    /**
     * Uses the same sampling as apply(Extent, ...), but returns the block and reads everything
     * from the extent given to the constructor.
     */
    @Override
    public BaseBlock applyBlock(BlockVector3 position)
    {
        position = position.toImmutable();
        // Same rules as apply(Extent, ...), mask included. Positions the mask rejects keep their
        // current block.
        if (!extent.getBlock(position).toBaseBlock().getMaterial().isAir() && nextToAir(position) && getColor(position) != -1 && mask.test(position)) {
            List<Integer> colors = new ArrayList<>();

            for (int x = 1; x <= 2; x++) {
                int rgb = getColor(position.add(x, 0, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, 0, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, -x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, 0, -x));
                if (rgb != -1) colors.add(rgb);
            }
            for (int x = -1; x <= 1; x += 2) {
                int rgb = getColor(position.add(x, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, x, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, -x, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(x, x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, x, 0));
                if (rgb != -1) colors.add(rgb);
            }
            int[] colorsArray = new int[colors.size()];
            int counter = 0;
            for (int i : colors) {
                colorsArray[counter] = i;
                counter++;
            }
            if (colorsArray.length > 0) {
                // The chosen type's default state is returned without NBT.
                return util.getNearestBlock(TextureUtil.averageColor(colorsArray)).getDefaultState().toBaseBlock();
            } else {
                // With no usable neighbour colour, the current block is returned.
                return extent.getBlock(position).toBaseBlock();
            }

        } else {
            return extent.getBlock(position).toBaseBlock();
        }
    }

    /**
     * A second position-only entry point whose body matches applyBlock.
     */
    public BaseBlock apply(BlockVector3 position) {
        position = position.toImmutable();
        if (!extent.getBlock(position).toBaseBlock().getMaterial().isAir() && nextToAir(position) && getColor(position) != -1 && mask.test(position)) {
            List<Integer> colors = new ArrayList<>();

            for (int x = 1; x <= 2; x++) {
                int rgb = getColor(position.add(x, 0, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, 0, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, -x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, 0, -x));
                if (rgb != -1) colors.add(rgb);
            }
            for (int x = -1; x <= 1; x += 2) {
                int rgb = getColor(position.add(x, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, 0, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, x, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(0, -x, x));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(x, x, 0));
                if (rgb != -1) colors.add(rgb);
                rgb = getColor(position.add(-x, x, 0));
                if (rgb != -1) colors.add(rgb);
            }
            int[] colorsArray = new int[colors.size()];
            int counter = 0;
            for (int i : colors) {
                colorsArray[counter] = i;
                counter++;
            }
            if (colorsArray.length > 0) {
                return util.getNearestBlock(TextureUtil.averageColor(colorsArray)).getDefaultState().toBaseBlock();
            } else {
                return extent.getBlock(position).toBaseBlock();
            }

        } else {
            return extent.getBlock(position).toBaseBlock();
        }
    }

    /**
     * Returns the palette colour of a non-air block that touches air. It returns -1 for air, for
     * blocks enclosed on all faces, and for colours that are not fully opaque.
     */
    private int getColor(BlockVector3 position) {
        if (!extent.getBlock(position).toBaseBlock().getMaterial().isAir() && nextToAir(position)) {
            int rgb = util.getColor(extent.getBlock(position).toBaseBlock().getBlockType());
            // The top byte is alpha. For 0xFF336699, (0xFF336699 >> 24) & 0xFF = 255, so the
            // colour is kept; any alpha below 255 yields -1.
            if (((rgb >> 24) & 0xFF) == 255)
                return rgb;
            else
                return -1;
        } else {
            return -1;
        }

    }

    /**
     * Returns true as soon as one of the six face neighbours is air. A block enclosed on all six
     * faces is not treated as a surface block.
     */
    private boolean nextToAir(BlockVector3 v) {
        int count = 0;
        if (extent.getBlock(v.add(1,0,0)).toBaseBlock().getMaterial().isAir())
            return true;
        if (extent.getBlock(v.add(-1,0,0)).toBaseBlock().getMaterial().isAir())
            return true;
        if (extent.getBlock(v.add(0,1,0)).toBaseBlock().getMaterial().isAir())
            return true;
        if (extent.getBlock(v.add(0,-1,0)).toBaseBlock().getMaterial().isAir())
            return true;
        if (extent.getBlock(v.add(0,0,1)).toBaseBlock().getMaterial().isAir())
            return true;
        return extent.getBlock(v.add(0, 0, -1)).toBaseBlock().getMaterial().isAir();
    }

    /**
     * Deserialization does not run the constructor. After the default fields are read, the shared
     * palette is set to FastAsyncWorldEdit's cached TextureUtil, which also replaces it for every
     * other instance.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        util = Fawe.instance().getCachedTextureUtil(false, 0, 40);
    }

}
