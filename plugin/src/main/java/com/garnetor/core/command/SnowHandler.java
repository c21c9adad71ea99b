/*
 * Implements the /smoothsnow command. It first records the highest terrain block of every column
 * in the selection plus a margin. It then smooths those heights by averaging twenty nearby samples
 * per column and builds snow, or any given pattern, up to the smoothed height. The height map is
 * filled first and only read afterwards, including from a parallel stream that fills a
 * synchronized map of averages. All placements are gathered into a map keyed by position and
 * written to the edit session only at the end, so the block checks made while deciding see the
 * world as it was before the command.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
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
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Arrays;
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
    // Averages the heights of twenty columns around point. Any sample whose surface block fails
    // mask contributes the centre column's own height instead, so masked-out neighbours pull the
    // result toward the centre rather than toward their own height. Every sampled column must have
    // an entry in heightMap, which the command ensures by widening its scan.
    public static double getAverageHeight(Vector3 point, int smoothness, Mask mask, HashMap<BlockVector2, Integer> heightMap) {
        int x = heightMap.get(point.toBlockPoint().toBlockVector2());
        double total = 0;

        // 20 sample offsets at half and full smoothness distance around the point
        int d = (smoothness / 2);
        int d2 = smoothness;
        // With smoothness 4, d is 2 and d2 is 4, so samples sit at offsets such as (2,2), (4,-2)
        // and (0,-4). With smoothness 1, d is 0 by integer division, so four of the samples fall
        // on the centre column itself.
        int[][] sys0 = new int[][] {{d, d}, {d, -d}, {-d, d}, {-d, -d},
            {d2, d}, {d2, -d}, {-d2, d}, {-d2, -d},
            {d, d2}, {d, -d2}, {-d, d2}, {-d, -d2},
            {d2, d2}, {d2, -d2}, {-d2, d2}, {-d2, -d2}, {0, d2}, {0, -d2}, {-d2, 0}, {d2, 0},};
        List<int[]> samplePoints = Arrays.asList(sys0);

        for (int[] dxz : samplePoints) {
            total +=  getHeight(point.toBlockPoint().toBlockVector2().add(dxz[0], dxz[1]), x, mask, heightMap);
        }
        return total / 20d;
    }
    // Returns the recorded surface height of position if that surface block passes mask, otherwise
    // def; position must have an entry in heightMap.
    public static int getHeight(BlockVector2 position, int def, Mask mask, HashMap<BlockVector2, Integer> heightMap) {
        int tg = heightMap.get(position);
        if (mask.test(position.toBlockVector3().withY(tg))) {
            return tg;
        } else {
            return def;
        }
    }
    @Command(
        name = "/smoothsnow",
        aliases = {"/ss"},
        desc = "Creates smooth snow"
    )
    @CommandPermissions({"garnetor.tool.smoothsnow"})
    @Logging(value = Logging.LogMode.REGION)
    @Confirm(value = Confirm.Processor.REGION)
    public void snowCommand(Player player, @Selection Region region, EditSession editSession, @Arg(desc = "smoothness") int smoothness,
                                @Arg(desc = "mask", def = "!air") Mask mask, @Arg(desc = "pattern", def = "snow") Pattern pattern, @Arg(desc = "addedHeight", def = "0.4") double addedHeight,
                                @Switch(name = 'o', desc = "The -o flag only makes it overlay.") boolean overlay) {
        // Heights come from getHighestTerrainBlock limited to the selection's vertical span, so
        // each value is the top terrain block of its column within that span.
        HashMap<BlockVector2, Integer> heightMap = new HashMap<>();
        Map<BlockVector2, Double> averageHeightMap = Collections.synchronizedMap(new HashMap<>());
        // Cloned so that widening the scan area leaves the player's selection as it is.
        Region selectionWithOffset = region.clone();
        // Widens the height scan as far as the samples (smoothness columns) and the ±1 neighbour
        // checks reach, so every lookup finds an entry.
        int reach = Math.max(Math.abs(smoothness), 1);
        // Expanding by a positive and then a negative vector grows both sides: with smoothness 4,
        // a 10×10 cuboid selection scans 18×18 columns.
        selectionWithOffset.expand(BlockVector3.at(reach, 0, reach));
        selectionWithOffset.expand(BlockVector3.at(-reach, 0, -reach));

        List<Vector3> positions = Geometry.blockPointsIn(selectionWithOffset);
        // Points sharing a column map to the same key and get the same height.
        for (Vector3 point : positions) {
            heightMap.put(point.toBlockPoint().toBlockVector2(), editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), region.getMinimumY(), region.getMaximumY()));
        }
        Main.main.toolUsed();
        // Only a single block state whose type name contains "snow" takes the layered snow branch,
        // and that branch places SNOW and SNOW_BLOCK states itself rather than the given pattern;
        // everything else is stacked as whole blocks of the pattern.
        boolean isSnow = pattern instanceof BlockStateHolder && ((BlockStateHolder) pattern).getBlockType().toString().toLowerCase().contains("snow");
        // Averages are computed in parallel; heightMap is only read here, and all writes go to the
        // synchronized map.
        Geometry.blockPointsIn(region).parallelStream().forEach(pos ->
            averageHeightMap.put(pos.toBlockPoint().toBlockVector2(), getAverageHeight(pos, smoothness, mask, heightMap))
        );
        Map<BlockVector3, Pattern> patternMap = Collections.synchronizedMap(new HashMap<>());
        List<Vector3> snowPositions = Geometry.blockPointsIn(region);
        for (Vector3 point : snowPositions) {
            // y is the column's real surface height and yAvg its smoothed, possibly fractional,
            // height.
            int y = heightMap.get(point.toBlockPoint().toBlockVector2());
            double yAvg = averageHeightMap.get(point.toBlockPoint().toBlockVector2());
            // Columns whose surface block fails the mask are left unchanged.
            if (!mask.test(BlockVector3.at(point.x(), y, point.z()))) {
                continue;
            }
            if (isSnow) {
                // Positive when the smoothed surface lies above the real one, negative when below.
                double height = yAvg - y;
                // count open neighbouring sides to flatten snow near edges
                int amnt = 0;
                // A side counts as open when the neighbour's own surface fails the mask and the
                // block beside this column at the target height is air.
                if (height + addedHeight > 0.25) {
                    if (!mask.test(BlockVector3.at(point.x() + 1, heightMap.get(point.add(1, 0, 0).toBlockPoint().toBlockVector2()), point.z())) && editSession.getBlock(BlockVector3.at(point.x() + 1, yAvg + addedHeight, point.z())).toBaseBlock().getMaterial().isAir()) {
                        amnt++;
                    }
                    if (!mask.test(BlockVector3.at(point.x() - 1, heightMap.get(point.add(-1, 0, 0).toBlockPoint().toBlockVector2()), point.z())) && editSession.getBlock(BlockVector3.at(point.x() - 1, yAvg + addedHeight, point.z())).toBaseBlock().getMaterial().isAir()) {
                        amnt++;
                    }
                    if (!mask.test(BlockVector3.at(point.x(), heightMap.get(point.add(0, 0, 1).toBlockPoint().toBlockVector2()), point.z() + 1)) && editSession.getBlock(BlockVector3.at(point.x(), yAvg + addedHeight, point.z() + 1)).toBaseBlock().getMaterial().isAir()) {
                        amnt++;
                    }
                    if (!mask.test(BlockVector3.at(point.x(), heightMap.get(point.add(0, 0, -1).toBlockPoint().toBlockVector2()), point.z() - 1)) && editSession.getBlock(BlockVector3.at(point.x(), yAvg + addedHeight, point.z() - 1)).toBaseBlock().getMaterial().isAir()) {
                        amnt++;
                    }
                }
                if (amnt > 0) {
                    // Each open side pulls the surface toward y: with height 1.0 and two open
                    // sides, yAvg becomes y + 1.0 / 2 = y + 0.5. With four open sides, the next
                    // check resets it to y.
                    yAvg = (y + (height / ((amnt / 2d) + 1)));
                }
                if (amnt == 4) {
                    yAvg = y;
                }
                // The target top is above the surface, so a partial snow layer goes in the block
                // at ceil(top) and full snow blocks fill beneath it.
                if (yAvg + addedHeight > y) {
                    int layers;
                    if (overlay) {
                        // Layers come from the fractional part of the target top: 64.3 gives 0.3 ×
                        // 8 = 2 layers at y 65. For a negative top, -3.3 % 1 is -0.3, giving 2 and
                        // then 8 - 2 = 6. At least one layer is always placed.
                        layers = (int) (Math.abs((yAvg + addedHeight) % 1) * 8);
                        if (yAvg + addedHeight < 0) {
                            layers = 8 - layers;
                        }
                        layers = Math.max(layers, 1);
                        patternMap.put(BlockVector3.at(point.x(), Math.ceil(yAvg + addedHeight), point.z()), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, layers));
                        // The start value matches the floor for negative tops: -3.3 gives
                        // (int)(-4.3) = -4. With a whole-number top such as 65.0, the loop's first
                        // put replaces the single layer at 65 with a full block. In overlay mode
                        // the loop stops above y, so the surface block itself is kept.
                        for (int dy = (int) ((yAvg + addedHeight) < 0 ? (yAvg + addedHeight) - 1 : (yAvg + addedHeight)); dy > y; dy--) {
                            patternMap.put(BlockVector3.at(point.x(), dy, point.z()), BlockTypes.SNOW_BLOCK.getDefaultState());
                        }
                    } else {
                        layers = (int) (Math.abs((yAvg + addedHeight) % 1) * 8);
                        if (yAvg + addedHeight < 0) {
                            layers = 8 - layers;
                        }
                        layers = Math.max(layers, 1);
                        patternMap.put(BlockVector3.at(point.x(), Math.ceil(yAvg + addedHeight), point.z()), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, layers));
                        // Without overlay, the loop also covers y and turns the surface block into
                        // a snow block.
                        for (int dy = (int) ((yAvg + addedHeight) < 0 ? (yAvg + addedHeight) - 1 : (yAvg + addedHeight)); dy >= y; dy--) {
                            patternMap.put(BlockVector3.at(point.x(), dy, point.z()), BlockTypes.SNOW_BLOCK.getDefaultState());
                        }
                    }
                } else if (!overlay && yAvg > y - 0.05) {
                    patternMap.put(BlockVector3.at(point.x(), y, point.z()), BlockTypes.SNOW_BLOCK.getDefaultState());
                } else if (!overlay && yAvg > y - 1 && (editSession.getBlock(BlockVector3.at(point.x(), y, point.z())).toBaseBlock().getBlockType().equals(BlockTypes.SNOW) || editSession.getBlock(BlockVector3.at(point.x(), y, point.z())).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK))) {
                    double layers = Math.abs((yAvg + addedHeight) % 1);
                    layers = (yAvg + addedHeight) < 0 ? 8 - (int) (layers * 8) : (int) (layers * 8);
                    layers = Math.max(layers, 1);
                    patternMap.put(BlockVector3.at(point.x(), y, point.z()), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, (int) layers));
                } else if (!overlay) {
                    // thin snow layer unless every side is a solid non-snow block
                    BlockVector3 sides = BlockVector3.at(point.x(), y, point.z());
                    // Applies only to a surface that is snow or a snow block; a side counts as
                    // closed when it is neither air nor a snow block.
                    if (!((!editSession.getBlock(sides.add(1, 0, 0)).toBaseBlock().getMaterial().isAir() && !editSession.getBlock(sides.add(1, 0, 0)).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK)) &&
                        (!editSession.getBlock(sides.add(-1, 0, 0)).toBaseBlock().getMaterial().isAir() && !editSession.getBlock(sides.add(-1, 0, 0)).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK)) &&
                        (!editSession.getBlock(sides.add(0, 0, 1)).toBaseBlock().getMaterial().isAir() && !editSession.getBlock(sides.add(0, 0, 1)).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK)) &&
                        (!editSession.getBlock(sides.add(0, 0, -1)).toBaseBlock().getMaterial().isAir() && !editSession.getBlock(sides.add(0, 0, -1)).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK)))
                        && (editSession.getBlock(BlockVector3.at(point.x(), y, point.z())).toBaseBlock().getBlockType().equals(BlockTypes.SNOW) || editSession.getBlock(BlockVector3.at(point.x(), y, point.z())).toBaseBlock().getBlockType().equals(BlockTypes.SNOW_BLOCK))
                    ) {
                        patternMap.put(BlockVector3.at(point.x(), y, point.z()), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, 1));
                    }
                }
            } else {
                if (yAvg + addedHeight > y) {
                    // The given pattern goes one block above the smoothed top. Whole blocks then
                    // fill down to just above y with overlay, or down to y itself without it.
                    BlockVector3 noodle = BlockVector3.at(point.x(), yAvg + addedHeight + 1, point.z());
                    patternMap.put(noodle, pattern);
                    if (overlay) {
                        for (int dy = (int) (yAvg + addedHeight); dy > y; dy--) {
                            patternMap.put(BlockVector3.at(point.x(), dy, point.z()), pattern);
                        }
                    } else {
                        for (int dy = (int) (yAvg+ addedHeight); dy >= y; dy--) {
                            patternMap.put(BlockVector3.at(point.x(), dy, point.z()), pattern);
                        }
                    }
                }
            }
        }
        // Writes happen only here, so every getBlock check above saw the world before this
        // command; where several rules chose the same position, the last put is the one written.
        for (BlockVector3 pos : patternMap.keySet()) {
            Pattern pt = patternMap.get(pos);
            editSession.setBlock(pos, pt);
        }
        // Reports the session's changed-block count to the player.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
    }
}
