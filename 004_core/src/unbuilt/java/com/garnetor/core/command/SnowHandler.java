/*
 * Registers a smooth snow command that covers terrain with snow or a given pattern so its surface
 * follows a blurred copy of the ground. It records the highest terrain block of each column in the
 * selection widened by 20 blocks horizontally. A parallel pass then averages twenty sampled
 * heights around each selected column through getAverageHeight and getHeight. A second pass
 * compares each column's top with its average plus addedHeight and gathers placements in a map.
 * Snow patterns get layers and snow blocks with extra rules near drops; other patterns fill.
 * Writes come last, so checks read unchanged terrain.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionOperationException;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class SnowHandler {

    private final WorldEdit worldEdit;

    public SnowHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    // Averages twenty column heights sampled around the given column at half and full dis along
    // each axis and diagonal. Samples whose top block fails the mask count as this column's own
    // height. Example: dis 4 samples offsets such as (2, 2), (4, 2), (4, 4) and (0, 4). Odd dis is
    // halved by integer division, so 5 gives offsets of 2 and 5.
    public static double getAverageHeight(Vector3 vector, int dis, Mask mask, HashMap<BlockVector2, Integer> heightmap) {
        double averageHeight = 0;
        BlockVector2 vector2D = vector.toBlockPoint().toBlockVector2();

        int def = heightmap.get(vector2D);

        // Every offset stays inside the heightmap's 20-block margin only while dis is at most 20.
        // A get on an absent key returns null, which cannot unbox to int.
        int[][] offsets = {{dis / 2, dis / 2}, {dis / 2, -dis / 2}, {-dis / 2, dis / 2}, {-dis / 2, -dis / 2}, {dis, dis / 2}, {dis, -dis / 2}, {-dis, dis / 2}, {-dis, -dis / 2}, {dis / 2, dis}, {dis / 2, -dis}, {-dis / 2, dis}, {-dis / 2, -dis}, {dis, dis}, {dis, -dis}, {-dis, dis}, {-dis, -dis}, {0, dis}, {0, -dis}, {-dis, 0}, {dis, 0}};
        for (int[] offset : offsets) {
            averageHeight += getHeight(vector.toBlockPoint().toBlockVector2().add(offset[0], offset[1]), def, mask, heightmap);
        }
        // The divisor matches the twenty offsets listed above, so adding or removing an offset
        // requires changing it.
        return averageHeight / 20;
    }


    // Returns the column's recorded top height when the block at that height passes the mask,
    // otherwise the supplied fallback. Masked-out neighbours therefore pull the average toward the
    // centre column rather than toward their own height.
    public static int getHeight(BlockVector2 vector2D, int defaultHeight, Mask mask, HashMap<BlockVector2, Integer> heightmap) {
        int height = heightmap.get(vector2D);
        if (mask.test(vector2D.toBlockVector3().withY(height))) {
            return height;
        }

        return defaultHeight;
    }

    @Command(
            name = "/smoothsnow",
            aliases = {"/ss"},
            desc = "Creates smooth snow"
    )
    @CommandPermissions("garnetor.tool.smoothsnow")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void snowCommand(Player player, @Selection Region region,
            EditSession editSession,
            @Arg(desc = "smoothness") int snowDist,
            @Arg(desc = "mask", def = "!air") Mask mask,
            @Arg(desc = "pattern", def = "snow") Pattern pattern,
            @Arg(desc = "addedHeight", def = "0.4") double addedHeight,
            @Switch(name = 'o', desc = "The -o flag only makes it overlay.") boolean overlay)
            throws MaxChangedBlocksException, RegionOperationException {

        // This plain map is written only in the loop below and is read afterwards, including by
        // the parallel stream. The averages map is synchronized because that stream writes to it
        // from several threads.
        HashMap<BlockVector2, Integer> heightmap = new HashMap<>();
        Map<BlockVector2, Double> averageHeightmap = Collections.synchronizedMap(new HashMap<>());
        Region larger = region.clone();
        // The two expands widen the clone by 20 blocks toward positive and negative x and z,
        // leaving y alone, so neighbour lookups near the selection edge find recorded heights.
        larger.expand(BlockVector3.at(20, 0, 20));
        larger.expand(BlockVector3.at(-20, 0, -20));
        List<Vector3> vector2DList = Math3D.getFlatVectors(larger);
        for (Vector3 v : vector2DList) {
            // Heights are searched only within the original selection's y range, even for the
            // widened columns.
            heightmap.put(v.toBlockPoint().toBlockVector2(), editSession.getHighestTerrainBlock(
                    v.getBlockX(),
                    v.getBlockZ(),
                    region.getMinimumY(),
                    region.getMaximumY()
            ));
        }

        Main.main.toolUsed();

        // Any single block state whose type name contains snow switches on the layered snow logic.
        // Other patterns use the plain fill at the end of the loop.
        boolean snowlayer = false;
        if (pattern instanceof BlockStateHolder) {
            BlockStateHolder block = (BlockStateHolder) pattern;
            if (block.getBlockType().toString().toLowerCase().contains("snow")) snowlayer = true;
        }

        // Averages are computed per column in parallel; getAverageHeight only reads the finished
        // heightmap.
        Math3D.getFlatVectors(region).parallelStream().forEach((v) -> averageHeightmap.put(
                v.toBlockPoint().toBlockVector2(),
                getAverageHeight(v, snowDist, mask, heightmap)
        ));

        // The map is keyed by position, so a later put at the same spot replaces an earlier one,
        // and nothing touches the world until the loop ends.
        Map<BlockVector3, Pattern> blocksToSet = Collections.synchronizedMap(new HashMap<>());
        for (Vector3 v : Math3D.getFlatVectors(region)) {
            int height = heightmap.get(v.toBlockPoint().toBlockVector2());
            double averageHeight = averageHeightmap.get(v.toBlockPoint().toBlockVector2());

            // Columns whose top block fails the mask get nothing.
            if (!mask.test(BlockVector3.at(v.getBlockX(), height, v.getBlockZ()))) {
                continue;
            }

            if (snowlayer) {
                // difference is how far the smoothed surface sits above (positive) or below the
                // column's top.
                double difference = averageHeight - height;
                int nextToAir = 0;

                // The four horizontal neighbours are checked only when the snow would rise more
                // than a quarter block above the top. A neighbour counts when its own top fails
                // the mask and the block at the target snow height over it is air, which marks a
                // drop beside this column.
                if (difference + addedHeight > 0.25) {
                    if (!mask.test(BlockVector3.at(
                            v.getBlockX() + 1,
                            (heightmap.get(v.add(1, 0, 0).toBlockPoint().toBlockVector2())),
                            v.getBlockZ()
                    )) && editSession.getBlock(BlockVector3.at(
                            v.getBlockX() + 1,
                            averageHeight + addedHeight,
                            v.getBlockZ()
                    )).toBaseBlock().getMaterial().isAir()) {
                        nextToAir++;
                    }
                    if (!mask.test(BlockVector3.at(
                            v.getBlockX() - 1,
                            (heightmap.get(v.add(-1, 0, 0).toBlockPoint().toBlockVector2())),
                            v.getBlockZ()
                    )) && editSession.getBlock(BlockVector3.at(
                            v.getBlockX() - 1,
                            averageHeight + addedHeight,
                            v.getBlockZ()
                    )).toBaseBlock().getMaterial().isAir()) {
                        nextToAir++;
                    }
                    if (!mask.test(BlockVector3.at(
                            v.getBlockX(),
                            (heightmap.get(v.add(0, 0, 1).toBlockPoint().toBlockVector2())),
                            v.getBlockZ() + 1
                    )) && editSession.getBlock(BlockVector3.at(
                            v.getBlockX(),
                            averageHeight + addedHeight,
                            v.getBlockZ() + 1
                    )).toBaseBlock().getMaterial().isAir()) {
                        nextToAir++;
                    }
                    if (!mask.test(BlockVector3.at(
                            v.getBlockX(),
                            (heightmap.get(v.add(0, 0, -1).toBlockPoint().toBlockVector2())),
                            v.getBlockZ() - 1
                    )) && editSession.getBlock(BlockVector3.at(
                            v.getBlockX(),
                            averageHeight + addedHeight,
                            v.getBlockZ() - 1
                    )).toBaseBlock().getMaterial().isAir()) {
                        nextToAir++;
                    }

                }

                // Each such neighbour flattens the rise to height plus difference divided by
                // (count/2 + 1). Example: height 64, average 66 and two neighbours give 64 + 2/2 =
                // 65. With all four, the average drops to the height itself, leaving only
                // addedHeight.
                if (nextToAir > 0) {
                    averageHeight = (height) + (difference / ((nextToAir / 2.0) + 1));
                }
                if (nextToAir == 4) {
                    averageHeight = height;
                }

                // When the target averageHeight + addedHeight is above the top, its fractional
                // part sets the layer count in eighths, at least 1, and the layer goes at the
                // target's ceiling. Example: height 64 and target 65.6 give 0.6 times 8, truncated
                // to 4 layers at y 66.
                if (averageHeight + addedHeight > height) {
                    double layer = Math.abs(((averageHeight + addedHeight) % 1));
                    int data = ((int) (layer * 8.0));

                    // For a negative target the remainder is negative, so the count from its
                    // absolute value is flipped to 8 minus that count, measuring from the lower
                    // whole block.
                    if (averageHeight + addedHeight < 0) {
                        data = 8 - data;
                    }
                    data = Math.max(1, data);

                    blocksToSet.put(
                            BlockVector3.at(v.getBlockX(), Math.ceil(averageHeight + addedHeight), v.getBlockZ()),
                            BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, data)
                    );

                    // Snow blocks fill from the truncated target down to just above the top with
                    // -o, or down onto the top without it; in the example that is y 65 alone, or y
                    // 65 and 64. A whole-number target puts the first snow block on the layer's
                    // key, replacing the layer.
                    if (overlay) {
                        for (int y = (int) (averageHeight + addedHeight < 0 ? averageHeight + addedHeight - 1
                                : averageHeight + addedHeight); y > height; y--) {
                            blocksToSet.put(
                                    BlockVector3.at(v.getBlockX(), y, v.getBlockZ()),
                                    BlockTypes.SNOW_BLOCK.getDefaultState()
                            );
                        }
                    } else {
                        for (int y = (int) (averageHeight + addedHeight < 0 ? averageHeight + addedHeight - 1
                                : averageHeight + addedHeight); y >= height; y--) {
                            blocksToSet.put(
                                    BlockVector3.at(v.getBlockX(), y, v.getBlockZ()),
                                    BlockTypes.SNOW_BLOCK.getDefaultState()
                            );
                        }
                    }
                } else if (!overlay && averageHeight > height - 0.05) {
                    // The remaining cases run only without -o, when the target does not clear the
                    // top. Here a top within 0.05 below the average becomes a full snow block.
                    blocksToSet.put(
                            BlockVector3.at(v.getBlockX(), height, v.getBlockZ()),
                            BlockTypes.SNOW_BLOCK.getDefaultState()
                    );
                } else if (!overlay && averageHeight > height - 1 && (editSession.getBlock(BlockVector3.at(
                        v.getBlockX(),
                        height,
                        v.getBlockZ()
                )).toBaseBlock().getBlockType().equals(BlockTypes.SNOW)
                        || editSession.getBlock(BlockVector3.at(
                        v.getBlockX(),
                        height,
                        v.getBlockZ()
                )).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK))) {

                    // This case applies when the average is within one block below the top and the
                    // top is already snow or a snow block. That top becomes a layer sized from the
                    // fractional target, computed as in the first branch.
                    double layer = Math.abs(((averageHeight + addedHeight) % 1));
                    int data = Math.max(1, averageHeight + addedHeight < 0 ? 8 - ((int) (layer * 8.0)) : ((int) (layer * 8.0)));
                    blocksToSet.put(
                            BlockVector3.at(v.getBlockX(), height, v.getBlockZ()),
                            BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, data)
                    );
                } else if (!overlay && nextToOneAir(editSession, BlockVector3.at(
                        v.getBlockX(),
                        height,
                        v.getBlockZ()
                )) && (editSession.getBlock(BlockVector3.at(
                        v.getBlockX(),
                        height,
                        v.getBlockZ()
                )).toBaseBlock().getBlockType().equals(BlockTypes.SNOW)
                        || editSession.getBlock(BlockVector3.at(
                        v.getBlockX(),
                        height,
                        v.getBlockZ()
                )).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK))) {
                    // Otherwise existing snow with at least one air or snow-block side becomes a
                    // single layer.
                    blocksToSet.put(
                            BlockVector3.at(v.getBlockX(), height, v.getBlockZ()),
                            BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, 1)
                    );
                }

                // Snow patterns never reach the generic fill below.
                continue;
            }

            // Other patterns are placed one block above the target, then fill from the truncated
            // target down past or onto the top, as with snow blocks.
            if (averageHeight + addedHeight > height) {
                blocksToSet.put(
                        BlockVector3.at(v.getBlockX(), (averageHeight) + addedHeight + 1, v.getBlockZ()),
                        pattern
                );

                if (overlay) {
                    for (int y = (int) (averageHeight + addedHeight); y > height; y--) {
                        blocksToSet.put(BlockVector3.at(v.getBlockX(), y, v.getBlockZ()), pattern);
                    }
                } else {
                    for (int y = (int) (averageHeight + addedHeight); y >= height; y--) {
                        blocksToSet.put(BlockVector3.at(v.getBlockX(), y, v.getBlockZ()), pattern);
                    }
                }
            }
        }
        // Applies the collected placements; each position is written once, in the map's iteration
        // order.
        for (BlockVector3 blockVector3 : blocksToSet.keySet()) {
            editSession.setBlock(blockVector3, blocksToSet.get(blockVector3));
        }

        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
    }

    // Checks the four horizontal neighbours at the same height in the order +x, -x, +z, -z. It
    // returns true at the first one that is air or a snow block, and false if none is.
    private boolean nextToOneAir(EditSession editSession, BlockVector3 v) {
        if (((editSession.getBlock(v.add(1, 0, 0)).toBaseBlock().getMaterial().isAir()) || editSession.getBlock(v.add(
                1,
                0,
                0
        )).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK))) {
            return true;
        } else if (((editSession.getBlock(v.add(-1, 0, 0)).toBaseBlock().getMaterial().isAir()) || editSession.getBlock(
                v.add(-1,
                        0,
                        0
                )).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK))) {
            return true;
        } else if (((editSession.getBlock(v.add(0, 0, 1)).toBaseBlock().getMaterial().isAir()) || editSession.getBlock(
                v.add(0,
                        0,
                        1
                )).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK))) {
            return true;
        } else return (editSession.getBlock(v.add(0, 0, -1)).toBaseBlock().getMaterial().isAir()) || editSession.getBlock(
                v.add(0, 0, -1)).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK);

    }

}
