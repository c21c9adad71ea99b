/*
 * Copies a cube of side 2*brushRadius+1 around the clicked block into two FAWE clipboards and runs
 * three passes that alternate which buffer is read and which is written, so each pass sees only
 * the previous pass's output. The erode pass reads clipboard and writes resultClipboard. The fill
 * pass reads resultClipboard and writes clipboard. The majority pass reads clipboard and writes
 * resultClipboard. Each pass first copies every cell it visits across, so cells outside its sphere
 * carry over unchanged, and resultClipboard is then written back to the world where it was read.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.fastasyncworldedit.core.extent.clipboard.CPUOptimizedClipboard;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Arrays;

/**
 * A brush that smooths terrain: it erodes lone solid blocks, fills enclosed non-solid blocks
 * and finally replaces blocks with the majority block of their neighbourhood.
 */
public final class SmoothBrush implements Brush {

    /**
     * WorldEdit's CARDINAL flag gives the four horizontal directions and UPRIGHT gives up and
     * down, so together they are the six face neighbours of a block.
     */
    private static final BlockVector3[] CARDINAL_DIRECTIONS;
    private static final BlockVector3[] UPRIGHT_DIRECTIONS;

    static {
        CARDINAL_DIRECTIONS = Direction.valuesOf(Direction.Flag.CARDINAL).stream()
                .map(Direction::toBlockVector)
                .toArray(BlockVector3[]::new);
        UPRIGHT_DIRECTIONS = Direction.valuesOf(Direction.Flag.UPRIGHT).stream()
                .map(Direction::toBlockVector)
                .toArray(BlockVector3[]::new);
    }

    /**
     * lowThreshold is used only by the erode pass and highThreshold only by the fill pass.
     */
    private final int lowThreshold;
    private final int highThreshold;

    /**
     * Instantiates the brush.
     *
     * @param lowThreshold the number of non-solid neighbours a solid block needs before it is replaced
     * @param highThreshold the number of solid neighbours a non-solid block needs before it is replaced
     */
    public SmoothBrush(int lowThreshold, int highThreshold) {
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
    }

    /**
     * With 2 and 5, a solid block erodes when at least two of its six neighbours are non-solid,
     * and a non-solid block fills when at least five are solid.
     */
    public SmoothBrush() {
        this(2, 5);
    }

    @Override
    public void build(final EditSession editSession, final BlockVector3 position, final Pattern pattern, final double size) {
        Main.main.brushUsed();
        final int lowThreshold = this.lowThreshold;
        final int highThreshold = this.highThreshold;
        double radius = size;

        // size is truncated here and in the squared radii; size 4.5 gives brushRadius 4,
        // brushRadiusSq 20 and filterRadiusSq 12 (from 3.5²=12.25).
        final int brushRadius = (int) (radius);
        final int brushRadiusSq = (int) (radius*radius);
        final int filterRadiusSq = (int) ((radius - 1)*(radius - 1));
        // The buffer region reaches radius+1 past the clicked block on every side, beyond the cube
        // the copy loop fills.
        Location maxLocation = new Location(editSession.getWorld(), position.toVector3().add(radius+1, radius+1, radius+1));
        Location minLocation = new Location(editSession.getWorld(), position.toVector3().subtract(radius+1, radius+1, radius+1));
        CuboidRegion region = new CuboidRegion(editSession.getWorld(), minLocation.toBlockPoint(), maxLocation.toBlockPoint());

        final Clipboard clipboard = new CPUOptimizedClipboard(region);
        final Clipboard resultClipboard = new CPUOptimizedClipboard(region);

        int startX = position.x();
        int startY = position.y();
        int startZ = position.z();
        // xc, yc and zc run from 0 to 2*brushRadius, so a buffer index is the world offset plus
        // brushRadius; the final write-back subtracts brushRadius again.
        for (int xp = -brushRadius, xc = 0; xp <= brushRadius; xp++, xc++) {
            int x = xp + startX;
            for (int yp = -brushRadius, yc = 0; yp <= brushRadius; yp++, yc++) {
                int y = yp + startY;
                for (int zp = -brushRadius, zc = 0; zp <= brushRadius; zp++, zc++) {
                    int z = zp + startZ;

                    // Both buffers start as identical copies of the world.
                    BlockState block = editSession.getBlock(x,y,z);
                    if (clipboard.contains(BlockVector3.at(xc, yc, zc))) {
                        clipboard.setBlock(xc, yc, zc, block);
                    }
                    if (resultClipboard.contains(BlockVector3.at(xc, yc, zc))) {
                        resultClipboard.setBlock(xc, yc, zc, block);
                    }
                }
            }
        }

        final Clipboard finalClipboard = clipboard;
        final Clipboard parentClipboard = resultClipboard;

        // The erode and fill passes cover one block less than the buffers on each side, so their
        // local indices start at 1, the buffer index of offset -filterRange.
        final int filterRange = brushRadius - 1;
        final int[] blockFrequency = null;

        for (int xp1 = -filterRange, x = 1; xp1 <= filterRange; xp1++, x++) {
            final int xp2 = xp1 * xp1;
            for (int yp1 = -filterRange, y = 1; yp1 <= filterRange; yp1++, y++) {
                final int yp2 = xp2 + yp1 * yp1;
                for (int zp1 = -filterRange, z = 1; zp1 <= filterRange; zp1++, z++) {
                    final int dsq = yp2 + zp1 * zp1;

                    if (!parentClipboard.contains(BlockVector3.at(x,y,z))) {
                        continue;
                    }

                    // Copying first means cells skipped below keep their original block in
                    // resultClipboard.
                    parentClipboard.setBlock(x,y,z,finalClipboard.getBlock(x,y,z));

                    // Only cells strictly inside the smaller filter sphere are eroded; brushRadius
                    // 5 gives filterRadiusSq 16, so offset (4,0,0) with dsq 16 is skipped while
                    // (3,2,0) with dsq 13 is processed.
                    if (dsq >= filterRadiusSq) {
                        continue;
                    }

                    // only solid blocks can be eroded
                    BaseBlock block = finalClipboard.getFullBlock(x,y,z);
                    if (!block.getMaterial().isMovementBlocker()) {
                        continue;
                    }

                    final int threshold = lowThreshold;

                    int nonSolidCount = 0;
                    // blockFrequency is null, so each cell gets a fresh count array indexed by
                    // internal block type id.
                    int[] blockFreq = blockFrequency;
                    if (blockFreq == null) {
                        blockFreq = new int[BlockTypes.size()];
                    } else {
                        Arrays.fill(blockFreq, 0);
                    }

                    // A type must exceed tieAmount, which starts at 1, so a non-solid type becomes
                    // mainBlock only once it appears at least twice; otherwise mainBlock stays the
                    // block itself.
                    int tieAmount = 1;
                    BaseBlock mainBlock = block;

                    // Neighbours come from clipboard, which this pass never writes, so the outcome
                    // does not depend on the order cells are visited.
                    for (BlockVector3 face : CARDINAL_DIRECTIONS) {
                        final BaseBlock currentBlock =
                                finalClipboard.getFullBlock(x + face.x(), y + face.y(), z + face.z());
                        final boolean movementBlocker = currentBlock.getMaterial().isMovementBlocker();
                        if (!movementBlocker) {
                            nonSolidCount++;
                            final int currentId = currentBlock.getInternalBlockTypeId();

                            int freq = blockFreq[currentId] + 1;
                            blockFreq[currentId] = freq;

                            if (freq > tieAmount) {
                                mainBlock = currentBlock;
                                tieAmount = freq;
                            }
                        }
                    }

                    // Up and down neighbours are skipped when they fall outside the buffer and
                    // otherwise count like the horizontal ones.
                    for (BlockVector3 face : UPRIGHT_DIRECTIONS) {
                        if (!finalClipboard.contains(BlockVector3.at(x + face.x(), y + face.y(), z + face.z()))) {
                            continue;
                        }
                        final BaseBlock currentBlock =
                                finalClipboard.getFullBlock(x + face.x(), y + face.y(), z + face.z());
                        final boolean movementBlocker = currentBlock.getMaterial().isMovementBlocker();

                        if (movementBlocker) {
                            continue;
                        }

                        nonSolidCount++;
                        final int currentId = currentBlock.getInternalBlockTypeId();

                        int freq = blockFreq[currentId] + 1;
                        blockFreq[currentId] = freq;

                        if (freq > tieAmount) {
                            mainBlock = currentBlock;
                            tieAmount = freq;
                        }
                    }

                    // With lowThreshold 2, air to the west and above plus water to the north gives
                    // a count of 3 with air twice, so the block becomes air. One air and one water
                    // give 2 but no type twice, so the block is set to itself.
                    if (nonSolidCount >= threshold) {

                        // enough non-solid neighbours, so replace the block with the most common of them

                        parentClipboard.setBlock(x,y,z, mainBlock);
                    }
                }
            }
        }

        final Clipboard finalClipboard2 = clipboard;
        final Clipboard parentClipboard2 = resultClipboard;
        final int filterRange2 = brushRadius - 1;
        final int[] blockFrequency2 = null;

        for (int xp1 = -filterRange2, x = 1; xp1 <= filterRange2; xp1++, x++) {
            final int xp2 = xp1 * xp1;
            for (int yp1 = -filterRange2, y = 1; yp1 <= filterRange2; yp1++, y++) {
                final int yp2 = xp2 + yp1 * yp1;
                for (int zp1 = -filterRange2, z = 1; zp1 <= filterRange2; zp1++, z++) {
                    final int dsq = yp2 + zp1 * zp1;

                    if (!finalClipboard2.contains(BlockVector3.at(x,y,z))) {
                        continue;
                    }

                    // This pass reads the eroded result and writes into clipboard, so filling sees
                    // the erosion but not its own changes.
                    finalClipboard2.setBlock(x,y,z,parentClipboard2.getBlock(x,y,z));

                    if (dsq >= filterRadiusSq) {
                        continue;
                    }

                    // only non-solid blocks can be filled
                    BaseBlock block = parentClipboard2.getFullBlock(x,y,z);
                    // Mirror of the erode pass: only non-solid cells are considered, and
                    // nonSolidCount1 counts solid neighbours.
                    if (block.getBlockType().getMaterial().isMovementBlocker()) {
                        continue;
                    }

                    final int threshold = highThreshold;

                    int nonSolidCount1 = 0;
                    int[] blockFreq1 = blockFrequency2;
                    if (blockFreq1 == null) {
                        blockFreq1 = new int[BlockTypes.size()];
                    } else {
                        Arrays.fill(blockFreq1, 0);
                    }
                    int tieAmount1 = 1;
                    BaseBlock mainBlock1 = block;

                    for (BlockVector3 face : CARDINAL_DIRECTIONS) {
                        final BaseBlock currentBlock =
                                parentClipboard2.getFullBlock(x + face.x(), y + face.y(), z + face.z());
                        final boolean movementBlocker = currentBlock.getBlockType().getMaterial().isMovementBlocker();
                        if (movementBlocker) {
                            nonSolidCount1++;
                            final int currentId = currentBlock.getInternalBlockTypeId();

                            int freq = blockFreq1[currentId] + 1;
                            blockFreq1[currentId] = freq;

                            // Using >= with a start of 1 lets the first solid neighbour become
                            // mainBlock1 at once, and on equal counts the type seen last wins;
                            // neighbours seen as stone, dirt, stone make the pick go stone, dirt,
                            // then stone at 2.
                            if (freq >= tieAmount1) {
                                tieAmount1 = freq;
                                mainBlock1 = currentBlock;
                            }
                        }
                    }

                    for (BlockVector3 face : UPRIGHT_DIRECTIONS) {
                        if (!parentClipboard2.contains(BlockVector3.at(x + face.x(), y + face.y(), z + face.z()))) {
                            continue;
                        }
                        final BaseBlock currentBlock =
                                parentClipboard2.getFullBlock(x + face.x(), y + face.y(), z + face.z());
                        final boolean movementBlocker = currentBlock.getBlockType().getMaterial().isMovementBlocker();

                        if (!movementBlocker) {
                            continue;
                        }

                        nonSolidCount1++;
                        final int currentId = currentBlock.getInternalBlockTypeId();

                        int freq = blockFreq1[currentId] + 1;
                        blockFreq1[currentId] = freq;

                        if (freq >= tieAmount1) {
                            tieAmount1 = freq;
                            mainBlock1 = currentBlock;
                        }
                    }

                    // With the default highThreshold 5, a non-solid cell is filled only when at
                    // least five of its six face neighbours are solid.
                    if (nonSolidCount1 >= threshold) {

                        // enough solid neighbours, so fill the block with the most common of them

                        finalClipboard2.setBlock(x,y,z, mainBlock1);
                    }
                }
            }
        }

        // The majority pass reads the filled clipboard and writes resultClipboard, over the full
        // brush cube rather than the filter range.
        final Clipboard finalClipboard3 = resultClipboard;
        final Clipboard parentClipboard3 = clipboard;
        final int brushRadius1 = brushRadius;

        final int[] blockFrequency3 = null;
        final int maxY = clipboard.getMaximumPoint().y();

        for (int xp1 = -brushRadius1, x = 0; xp1 <= brushRadius1; xp1++, x++) {
            final int xp2 = xp1 * xp1;
            for (int yp1 = -brushRadius1, y = 0; yp1 <= brushRadius1; yp1++, y++) {
                final int yp2 = xp2 + yp1 * yp1;
                for (int zp1 = -brushRadius1, z = 0; zp1 <= brushRadius1; zp1++, z++) {
                    final int dsq = yp2 + zp1 * zp1;

                    if (!finalClipboard3.contains(BlockVector3.at(x,y,z))) {
                        continue;
                    }

                    finalClipboard3.setBlock(x,y,z,parentClipboard3.getBlock(x,y,z));
                    // Only cells strictly within brushRadius by squared distance are smoothed; the
                    // rest keep the copy made just above.
                    if (dsq < brushRadiusSq) {
                        int blockFreq2 = 1;

                        BlockState state = parentClipboard3.getBlock(x, y, z);

                        // Non-solid cells are never changed by this pass.
                        if (!state.getMaterial().isMovementBlocker()) {
                            continue;
                        }

                        int[] blockFreq3 = blockFrequency3;
                        if (blockFreq3 == null) {
                            blockFreq3 = new int[BlockTypes.size()];
                        } else {
                            Arrays.fill(blockFreq3, 0);
                        }

                        BlockState maxState = state;

                        boolean tie = false;
                        // The 3×3×3 block around the cell, the cell included, is tallied by block
                        // type id, skipping layers whose y index falls outside 0..maxY.
                        for (int xx = -1; xx <= 1; ++xx) {
                            for (int zz = -1; zz <= 1; ++zz) {
                                for (int yy = -1; yy <= 1; ++yy) {
                                    if ((yy + y < 0) || (yy + y > maxY)) {
                                        continue;
                                    }
                                    BlockState current =
                                            parentClipboard3.getBlock(x + xx, y + yy, z + zz);

                                    int freq = blockFreq3[current.getInternalBlockTypeId()];
                                    ++freq;

                                    // blockFreq2 holds the leading count and starts at 1, so a
                                    // type needs two hits to lead; tie is set when another type
                                    // reaches that count and cleared when one passes it, so at the
                                    // end it is true only if the top count is shared.
                                    if (freq > blockFreq2) {
                                        blockFreq2 = freq;
                                        maxState = current;
                                        tie = false;
                                    } else if (freq == blockFreq2) {
                                        tie = true;
                                    }
                                    blockFreq3[current.getInternalBlockTypeId()] = freq;
                                }
                            }
                        }
                        // The cell changes only when one type alone leads and differs; 15 stone
                        // and 12 dirt around a dirt cell make it the counted stone state.
                        if (!tie && state != maxState) {
                            finalClipboard3.setBlock(x, y, z, maxState);
                        }
                    }
                }
            }
        }

        // Get the final result
        CPUOptimizedClipboard result = (CPUOptimizedClipboard) resultClipboard;
        // Each position is shifted by start−brushRadius on every axis, the inverse of the copy
        // loop's offset, so the cube lands back where it was read.
        for (BlockVector3 pos : resultClipboard) {
            BlockState state = pos.getBlock(result);
            editSession.setBlock(pos.x() + startX - brushRadius, pos.y() + startY - brushRadius, pos.z() + startZ - brushRadius, state);
        }
    }

}
