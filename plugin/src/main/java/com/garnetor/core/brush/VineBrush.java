/*
 * Hangs vines or other blocks down from air beside walls. Only the brush's own pattern is used,
 * not the one passed to build, and only when it is a single block state. For each block in a
 * sphere around the clicked point, an air block with a solid full-cube horizontal neighbour of
 * another type may start a column. A percent roll decides whether a column starts, and a random
 * depth from depthRange sets how far it runs down; it stops above the terrain below or at an
 * existing vine or lichen. Vine and glow lichen get their side properties from the walls around
 * the start block.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class VineBrush implements Brush {

    /**
     * Percent chance, compared with a roll of 0 to 99, that a qualifying block starts a column;
     * 100 or more always starts one, 0 or less never does.
     */
    private final int chance;
    private final Pattern pattern;
    /**
     * x and z hold the two depth bounds, in either order.
     */
    private final Vector2 depthRange;

    public VineBrush(Pattern pattern, int chance, Vector2 depthRange) {
        this.chance = chance;
        this.pattern = pattern;
        this.depthRange = depthRange;
    }

    @Override
    public void build(EditSession editSession, BlockVector3 position, Pattern pattern, double size) {
        Main.main.brushUsed();

        Random rand = new Random();

        Set<Vector2> doneColumns = new HashSet<>();

        for(Vector3 pos:Geometry.sphereBlocks(position.toVector3(), size)) {
            BlockState initialBlock = editSession.getBlock(pos.toBlockPoint());

            if (this.pattern instanceof BlockStateHolder) {

                BlockStateHolder state = (BlockStateHolder) this.pattern;

                if (initialBlock.getBlockType().equals(BlockTypes.AIR)) {
                    boolean foundNeighbour = false;

                    for (Vector3 neighbour : horizontalNeighbors(pos)) {
                        BlockState b = editSession.getBlock(neighbour.toBlockPoint());
                        // Blocks of the brush's own type are not counted as walls.
                        if (!b.getBlockType().equals(BlockTypes.AIR) && b.getBlockType() != state.getBlockType()) {
                            if (b.getMaterial().isFullCube() && b.getMaterial().isSolid()) {
                                foundNeighbour = true;
                            }
                        }
                    }

                    boolean checkExisting = false;
                    // Columns are matched on x and z only, so once a column has been placed at an
                    // x,z, other start blocks above or below it are skipped.
                    for(Vector2 doneColumn:doneColumns){
                        if(doneColumn.x() == pos.x() && doneColumn.z() == pos.z()){
                            checkExisting = true;
                            break;
                        }
                    }

                    if (foundNeighbour && !checkExisting) {
                        double num;
                        double min = depthRange.x();
                        double max = depthRange.z();

                        if(min == max){
                            num = min;
                        }else {
                            Random r = new Random();
                            // Both branches give an integer from the smaller bound to the larger,
                            // inclusive; depthRange (2,5) or (5,2) gives nextInt(4)+2, so 2 to 5.
                            num = (min < max) ? r.nextInt((int) (Math.abs(max - min) + 1)) + min : r.nextInt((int) (Math.abs(max - min) + 1)) + max;
                        }

                        int maxDepth = (int) num;

                        //do vines.
                        int next = rand.nextInt(100);
                        // The column is recorded only when the roll succeeds, so a failed start
                        // can be retried from another y in the same column.
                        if (next < this.chance) {
                            BlockVector3 blockVector3 = pos.toBlockPoint();
                            doneColumns.add(Vector2.at(blockVector3.x(), blockVector3.z()));
                            // highPoint is the highest terrain block from the world's minimum
                            // height up to the start y, so the column stops just above it.
                            int highPoint = editSession.getHighestTerrainBlock(blockVector3.x(), blockVector3.z(), editSession.getMinY(), blockVector3.y());
                            int count = 0;
                            if (state.getBlockType().equals(BlockTypes.VINE) || state.getBlockType().equals(BlockTypes.GLOW_LICHEN)) {

                                // Index order follows horizontalNeighbors: 0 is +x (east), 1 is +z
                                // (south), 2 is −x (west), 3 is −z (north), matching the
                                // properties set below.
                                Boolean[] hasNeighbour = {false, false, false, false};
                                int i = 0;


                                for (Vector3 neighbour : horizontalNeighbors(pos)) {
                                    BlockState b = editSession.getBlock(neighbour.toBlockPoint());
                                    if (b.getBlockType().getMaterial().isAir() || b.getBlockType().equals(BlockTypes.VINE)) {
                                        hasNeighbour[i] = false;
                                    } else {
                                        if (b.getMaterial().isFullCube() && b.getMaterial().isSolid()) {
                                            hasNeighbour[i] = true;
                                        } else {
                                            hasNeighbour[i] = false;
                                        }
                                    }

                                    i++;
                                }

                                BlockState b2 = state.getBlockType().getDefaultState();
                                if (hasNeighbour[1]) {
                                    b2 = b2.with(PropertyKey.SOUTH, true);
                                }

                                if (hasNeighbour[2]) {
                                    b2 = b2.with(PropertyKey.WEST, true);
                                }

                                if (hasNeighbour[3]) {
                                    b2 = b2.with(PropertyKey.NORTH, true);
                                }

                                if (hasNeighbour[0]) {
                                    b2 = b2.with(PropertyKey.EAST, true);
                                }

                                // An existing vine or lichen in the path ends the column there
                                // instead of being overwritten.
                                while (blockVector3.y() > highPoint && count < maxDepth) {
                                    BlockState b = editSession.getBlock(blockVector3);
                                    if (b.getBlockType() == BlockTypes.VINE || b.getBlockType() == BlockTypes.GLOW_LICHEN) {
                                        count = maxDepth;
                                        break;
                                    } else {
                                        editSession.setBlock(blockVector3, b2);
                                        blockVector3 = blockVector3.add(0, -1, 0);
                                        count++;
                                    }
                                }
                            } else {
                                // Other blocks overwrite whatever lies in the column, down to the
                                // terrain or the depth limit.
                                while (blockVector3.y() > highPoint && count < maxDepth) {
                                    editSession.setBlock(blockVector3, this.pattern);
                                    blockVector3 = blockVector3.add(0, -1, 0);
                                    count++;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the four horizontal face neighbours in the fixed order +x, +z, −x, −z, which the
     * hasNeighbour indices rely on.
     */
    private static List<Vector3> horizontalNeighbors(Vector3 blockVector3) {
        ArrayList<Vector3> blockPoints = new ArrayList<>();
        blockPoints.add(Vector3.at((double) blockVector3.x() + 1.0, blockVector3.y(), blockVector3.z()));
        blockPoints.add(Vector3.at(blockVector3.x(), blockVector3.y(), (double) blockVector3.z() + 1.0));
        blockPoints.add(Vector3.at(blockVector3.x() - 1.0, blockVector3.y(), blockVector3.z()));
        blockPoints.add(Vector3.at(blockVector3.x(), blockVector3.y(), (double) blockVector3.z() - 1.0));
        return blockPoints;
    }
}
