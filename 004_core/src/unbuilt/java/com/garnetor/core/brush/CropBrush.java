/*
 * Resets the growth stage of crops within radius v of the clicked position to a random age between
 * the configured bounds. build walks each point that Math3D returns for that radius, sorts the
 * block found there into beetroots, other crops with an AGE property, or torchflowers, and writes
 * a fresh default state with a new age. Beetroots get halved bounds, and torchflowers get the
 * bounds mapped onto their three stages. randomBetween supplies each inclusive random value and
 * takes its bounds in either order.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.util.Math3D;
import com.garnetor.core.util.NMSUtil;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Random;

public class CropBrush implements Brush {

    /**
     * The growth bounds come straight from the crop command (defaults 0 and 7) and are passed to
     * randomBetween without any range check.
     */
    private final int min;
    private final int max;

    public CropBrush(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void build(EditSession editSession, BlockVector3 position, Pattern pattern, double v) throws MaxChangedBlocksException {
        Main.main.brushUsed();
        for (Vector3 vec : Math3D.getBlocksInRadius(position.toVector3(), v)) {
            BlockState b = editSession.getBlock(vec.toBlockPoint());
            boolean isCrop = false;
            boolean isBeetroots = false;

            // Beetroots are split out because their age bound is lower than the 0-7 range the
            // other listed crops use.
            if (b.getBlockType() == BlockTypes.BEETROOTS) {
                isBeetroots = true;
                isCrop = true;
            }
            else if (b.getBlockType() == BlockTypes.MELON_STEM || b.getBlockType() == BlockTypes.PUMPKIN_STEM || b.getBlockType() == BlockTypes.CARROTS || b.getBlockType() == BlockTypes.POTATOES || b.getBlockType() == BlockTypes.WHEAT) {
                isCrop = true;
            }

            if (isCrop) {
                if (isBeetroots) {
                    // Halving uses integer division, so the default 0..7 becomes 0..3 and a
                    // request of 5..7 becomes 2..3.
                    editSession.setBlock(vec.toBlockPoint().getBlockX(), vec.toBlockPoint().getBlockY(), vec.toBlockPoint().getBlockZ(), b.getBlockType().getDefaultState().with(PropertyKey.AGE, randomBetween(min / 2, max / 2)));
                }
                else {
                    // The state is rebuilt from the block type's default, so only AGE carries the
                    // new random value.
                    editSession.setBlock(vec.toBlockPoint().getBlockX(), vec.toBlockPoint().getBlockY(), vec.toBlockPoint().getBlockZ(), b.getBlockType().getDefaultState().with(PropertyKey.AGE, randomBetween(min, max)));
                }
            }

            // This branch handles both torchflower crops and grown torchflowers, so a grown flower
            // can be set back to a crop stage.
            if (NMSUtil.isAtLeastVersion(1, 20, 0) && b.getBlockType() == BlockTypes.TORCHFLOWER_CROP || b.getBlockType() == BlockTypes.TORCHFLOWER) {
                // Map the 0-7 growth range onto torchflower stages; stage 2 is the grown flower.
                int _min = 0;
                // The lower bound maps 0 to stage 0, 1-6 to stage 1 and 7 to stage 2. The upper
                // bound maps 0 to 0, 1-6 to 1, and anything else keeps 2. For example, min 3 and
                // max 7 give a range of 1..2.
                int _max = 2;

                if (min > 0 && min < 7)
                    _min = 1;
                else if (min == 7)
                    _min = 2;

                if (max == 0)
                    _max = 0;
                if (max > 0 && max < 7)
                    _max = 1;

                int value = randomBetween(_min, _max);
                // Stage 2 becomes the separate TORCHFLOWER block type, while stages 0 and 1 stay
                // crops with that AGE.
                if (value == 2)
                    editSession.setBlock(vec.toBlockPoint().getBlockX(), vec.toBlockPoint().getBlockY(), vec.toBlockPoint().getBlockZ(), BlockTypes.TORCHFLOWER.getDefaultState());
                else
                    editSession.setBlock(vec.toBlockPoint().getBlockX(), vec.toBlockPoint().getBlockY(), vec.toBlockPoint().getBlockZ(), BlockTypes.TORCHFLOWER_CROP.getDefaultState().with(PropertyKey.AGE, value));
            }
        }
    }

    private int randomBetween(int min, int max) {
        // The bounds are inclusive in either order. For 2,5 or 5,2 the call is nextInt(4) plus the
        // smaller bound, which gives 2..5.
        if (min == max) return min;
        Random r = new Random();

        if (min < max)
            return r.nextInt(Math.abs(max - min) + 1) + min;
        else
            return r.nextInt(Math.abs(max - min) + 1) + max;
    }
}
