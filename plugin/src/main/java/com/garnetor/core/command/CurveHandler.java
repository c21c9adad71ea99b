/*
 * Registers five in-game building commands (rope, spike, dashes, road and arch) that draw blocks
 * along a curve through points taken from the player's selection. Each command turns the selection
 * into a list of control points and samples positions along the curve with CurvePath.pointAlong,
 * or along straight segments with Geometry.lineSamples. It then converts those samples into block
 * positions and collects them first, writing them through the EditSession only afterwards. When
 * the pattern is a single block state whose type name contains "slab", the rope, dashes, road and
 * arch commands record half-block occupancy in a SlabPosition map and write bottom, top or double
 * slab states. The class keeps no fields, so commands share no state between calls; every command
 * finishes by messaging the player the EditSession's change count.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.SlabPosition;
import com.garnetor.core.util.curve.CurvePath;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.NoiseGenerator2;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.ConvexPolyhedralRegion;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

import static com.sk89q.worldedit.command.util.Logging.LogMode.REGION;

/**
 * Registered as a command container whose permission annotations are turned into command
 * conditions; the class holds no fields, so each invocation works only from its arguments.
 */
@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class CurveHandler {
    /**
     * The WorldEdit instance is only checked for null and is not kept; nothing in the command
     * methods depends on it.
     */
    public CurveHandler(WorldEdit worldEdit) {
        Preconditions.checkNotNull(worldEdit);
    }

    /**
     * Hangs a sagging rope between the cuboid's two corners by lowering a middle control point
     * until the curve is long enough, then draws it as a single line, a horizontal band or a run
     * of slab halves.
     */
    @Command(
            name = "rope",
            aliases = {"/rope", "/bridge"},
            desc = "Creates ropes and bridges."
    )
    @CommandPermissions({"garnetor.tool.rope"})
    @Logging(REGION)
    @Confirm(Confirm.Processor.REGION)
    public void ropeCommand(
            final Player player, @Selection Region region, @Arg(desc = "block") Pattern block, EditSession le,
            @Arg(desc = "extra length %", def = "5") double length,
            @Arg(desc = "width", def = "1") double width_)
    {
        // The Bukkit player is looked up by the WorldEdit player's UUID and receives every status
        // message this command sends.
        final org.bukkit.entity.Player testp = Bukkit.getPlayer(player.getUniqueId());

        // Only a cuboid is accepted because its two corner positions are used directly as the
        // rope's two ends.
        if (!(region instanceof CuboidRegion)) {
            testp.sendMessage(Main.prefix + "//rope only works with cuboid selections");
            return;
        }

        // fenceLike turns on gap filling in the single-line branch, and slabbable switches block
        // collection from setBlocks to the slabBlocks map.
        boolean fenceLike = false;
        boolean slabbable = false;

        BlockStateHolder bStateO = new BaseBlock(44, 0);
        BlockStateHolder bStateT = new BaseBlock(44, 8);
        BlockStateHolder bStateD = new BaseBlock(43, 0);
        // Maps each block to the halves filled so far; a TOP and a BOTTOM landing on the same
        // block merge into FULL.
        HashMap<BlockVector3, SlabPosition> slabBlocks = new HashMap<>();

        // Slab and fence handling only applies when the pattern is a single block state; the
        // lower-cased type name is matched by substring, and for slabs the three variants are
        // derived by setting the TYPE property.
        if (block instanceof BlockStateHolder) {
            BlockStateHolder bsh = (BlockStateHolder) block;
            BlockType bType = bsh.getBlockType();
            if (bType.toString().toLowerCase().contains("slab")) {
                bStateO = bsh.with(PropertyKey.TYPE, "bottom");
                bStateT = bsh.with(PropertyKey.TYPE, "top");
                bStateD = bsh.with(PropertyKey.TYPE, "double");
                slabbable = true;
            }
            if (bType.toString().toLowerCase().contains("fence") || bType.toString().toLowerCase().contains("wall")
                    || bType.toString().toLowerCase().contains("bars")) {
                fenceLike = true;
            }
        }

        Vector3 per1;
        Vector3 per2;

        Vector3 mid;

        LinkedList<Vector3> controlPoints = new LinkedList<>();
        Set<BlockVector3> setBlocks;

        CuboidRegion cReg = (CuboidRegion) region;

        // Both ends are shifted by 0.5 on all three axes to the block centres, unlike the other
        // commands, which shift only x and z.
        per1 = cReg.getPos1().toVector3().add(0.5, 0.5, 0.5);
        per2 = cReg.getPos2().toVector3().add(0.5, 0.5, 0.5);

        // Subtracting 0.25 maps the default width argument of 1 to exactly 0.75, the value the
        // branch below tests for to draw a one-block line.
        double width = width_ - 0.25;

        // The ends must be more than 4 apart in a straight line; otherwise the player is told to
        // spread the points and nothing is written.
        double totalDis = per1.distance(per2);
        if (totalDis > 4) {
            double dx;
            double mag;

            // The middle control point starts at the midpoint of the ends and is pulled toward the
            // lower end by 0.75 times the slope ratio (height difference over distance). With ends
            // (0,0,0) and (20,10,0), the distance is 22.36 and the ratio is 0.447. The midpoint
            // (10,5,0) then moves 0.335 of the way toward (0,0,0), landing at about (6.65,3.32,0),
            // so the sag sits nearer the low end.
            mid = Geometry.midpoint(per1, per2);

            dx = Math.abs(per1.y() - per2.y());

            mag = dx / per1.distance(per2);

            if (per2.y() > per1.y()) {
                mid = mid.add(per1.subtract(mid).multiply(mag * 0.75));
            } else if (per1.y() > per2.y()) {
                mid = mid.add(per2.subtract(mid).multiply(mag * 0.75));
            }

            // The target curve length is the straight distance scaled by (100 + length - 7)
            // percent. The default length 5 gives 98 percent, so ends 20 apart give a target of
            // 19.6.
            totalDis = per1.distance(per2) / 100 * (100 + length - 7);

            setBlocks = new HashSet<>();

            double currentDis;
            World World = Bukkit.getWorld(player.getWorld().getName());
            // Each pass rebuilds the three-point list with the middle point dropped another 0.2
            // and re-estimates the curve's length. The loop runs at least once and stops when the
            // estimate reaches totalDis, leaving controlPoints holding the final sagged curve for
            // the sampling below.
            do {
                controlPoints.clear();

                controlPoints.add(per1);
                mid = mid.add(0, -.2, 0);
                controlPoints.add(mid);
                controlPoints.add(per2);

                currentDis = CurvePath.estimateLength(controlPoints, World);
            } while (currentDis < totalDis);

            // The curve is sampled at 100 points per unit of target length, so a target of 19.6
            // gives 1960 samples at fractions i/amount from 0 up to 1959/1960.
            int amount = (int) (totalDis * 100);
            // Any width other than 0.75 takes the band branch, which spreads each sample sideways
            // by width/2 on each side.
            if (width == 0.75) {
                // previousBlock tracks the last block placed so that the fence-like gap filling
                // can compare consecutive blocks.
                BlockVector3 previousBlock = per1.toBlockPoint();
                for (int i = 0; i < amount; i++) {
                    Vector3 point = CurvePath.pointAlong((double) i / (double) amount, controlPoints, World);
                    if (!slabbable) {
                        BlockVector3 tb = point.toBlockPoint();
                        setBlocks.add(tb);

                        if (fenceLike) {
                            // This is the Manhattan distance between the previous and current
                            // block; a value above 1 means the step changed two or more axes at
                            // once.
                            int distBetween = Math.abs(previousBlock.x() - tb.x()) + Math.abs(previousBlock.y() - tb.y()) + Math.abs(previousBlock.z() - tb.z());

                            // A filler block comes from nudging the sample back by 0.025 times the
                            // step on each changed axis, which is meant to floor into the
                            // neighbouring block. For a Manhattan distance of 2, only the first
                            // changed axis in x, y, z order gets a filler. For example, from
                            // (5,10,3) to (6,9,3), a sample just past x=6 nudged in x floors to
                            // (5,9,3), which shares a face with both blocks.
                            if (distBetween > 1) {
                                boolean didone = false;
                                double xy, y, z;

                                xy = tb.x() - previousBlock.x();
                                y = tb.y() - previousBlock.y();
                                z = tb.z() - previousBlock.z();

                                if (xy != 0) {
                                    setBlocks.add(point.add(-xy * 0.025, 0, 0).toBlockPoint());
                                    if (distBetween == 2) {
                                        didone = true;
                                    }
                                }
                                if (y != 0 && !didone) {
                                    setBlocks.add(point.add(0, -y * 0.025, 0).toBlockPoint());
                                    if (distBetween == 2) {
                                        didone = true;
                                    }
                                }
                                if (z != 0 && !didone) {
                                    setBlocks.add(point.add(0, 0, -z * 0.025).toBlockPoint());
                                }
                            }
                            // previousBlock only advances in fence-like mode, since the filler
                            // logic above is its only reader.
                            previousBlock = tb;
                        }
                    } else {
                        // The upper half is chosen when the fractional part of y is at least 0.5.
                        // For negative y, Java's % keeps the sign, so -0.3 (0.7 into block -1)
                        // counts as top and -0.7 counts as bottom.
                        boolean top;
                        if (point.y() < 0) {
                            top = point.y() % 1 > -0.5;
                        } else {
                            top = point.y() % 1 >= 0.5;
                        }
                        if (top) {
                            BlockVector3 tb = BlockVector3.at(point.x(), point.y(), point.z());
                            // Merging: a TOP arriving on a BOTTOM becomes FULL, while a repeated
                            // half or an existing FULL is left unchanged.
                            if (slabBlocks.containsKey(tb)) {
                                if (slabBlocks.get(tb).equals(SlabPosition.BOTTOM)) {
                                    slabBlocks.put(tb, SlabPosition.FULL);
                                }
                            } else {
                                slabBlocks.put(tb, SlabPosition.TOP);
                            }
                        } else {
                            BlockVector3 tb = BlockVector3.at(point.x(), point.y(), point.z());
                            if (slabBlocks.containsKey(tb)) {
                                if (slabBlocks.get(tb).equals(SlabPosition.TOP)) {
                                    slabBlocks.put(tb, SlabPosition.FULL);
                                }
                            } else {
                                slabBlocks.put(tb, SlabPosition.BOTTOM);
                            }
                        }
                    }
                }
            } else {
                // position 0 of cap
                double xy, y, z;
                // The two horizontal direction components are stored in xy and z, and y holds the
                // horizontal distance between the ends, measured by flattening per2 to per1's
                // height.
                xy = per2.x() - per1.x();
                z = per2.z() - per1.z();
                y = per1.distance(per2.setComponents(per2.x(), per1.y(), per2.z()));
                // Vertically stacked ends have no horizontal direction; the band then spans along z.
                if (y == 0) {
                    xy = 1;
                    y = 1;
                }

                // The offsets are the horizontal direction rotated a quarter turn and scaled to
                // ±width/2, so the band lies across the rope. For ends 10 apart along x with width
                // 3 (2.75 after the adjustment), the x offsets are 0 and the z offsets are ±1.375.
                double xy_off1 = (z / y) * (-width / 2);
                double z_off1 = (xy / y) * (width / 2);

                // position 1 of cap
                double xy_off2 = (z / y) * (width / 2);
                double z_off2 = (xy / y) * (-width / 2);

                for (int i = 0; i < amount; i++) {
                    Vector3 point = CurvePath.pointAlong((double) i / (double) amount, controlPoints, World);
                    if (!slabbable) {
                        // Every sample contributes the blocks on the line between its two offset
                        // points, so consecutive samples sweep out a band of the given width.
                        setBlocks.addAll(Geometry.lineBlocks(point.add(xy_off1, 0, z_off1), point.add(xy_off2, 0, z_off2)));
                    } else {
                        Set<BlockVector3> blocksThere = Geometry.lineBlocks(point.add(xy_off1, 0, z_off1),
                                point.add(xy_off2, 0, z_off2));
                        // The half is chosen from the curve point's y rather than each block's, so
                        // all blocks across one sample get the same half.
                        for (BlockVector3 block2 : blocksThere) {
                            boolean top;
                            if (point.y() < 0) {
                                top = point.y() % 1 > -0.5;
                            } else {
                                top = point.y() % 1 >= 0.5;
                            }
                            if (top) {
                                BlockVector3 tb = BlockVector3.at(block2.x(), block2.y(), block2.z());
                                if (slabBlocks.containsKey(tb)) {
                                    if (slabBlocks.get(tb).equals(SlabPosition.BOTTOM)) {
                                        slabBlocks.put(tb, SlabPosition.FULL);
                                    }
                                } else {
                                    slabBlocks.put(tb, SlabPosition.TOP);
                                }
                            } else {
                                BlockVector3 tb = BlockVector3.at(block2.x(), block2.y(), block2.z());
                                if (slabBlocks.containsKey(tb)) {
                                    if (slabBlocks.get(tb).equals(SlabPosition.TOP)) {
                                        slabBlocks.put(tb, SlabPosition.FULL);
                                    }
                                } else {
                                    slabBlocks.put(tb, SlabPosition.BOTTOM);
                                }
                            }
                        }
                    }
                }
            }
            // Writing happens only after every sample has been collected. setBlocks is a set, so
            // overlapping samples write each block once, and slab mode writes the double, top or
            // bottom state that matches each merged entry.
            if (!slabbable) {
                for (BlockVector3 tb : setBlocks) {
                    le.setBlock(tb, block);
                }
            } else {
                for (BlockVector3 tb : slabBlocks.keySet()) {
                    SlabPosition sp = slabBlocks.get(tb);
                    if (sp.equals(SlabPosition.FULL)) {
                        le.setBlock(tb, bStateD);
                    } else if (sp.equals(SlabPosition.TOP)) {
                        le.setBlock(tb, bStateT);
                    } else {
                        le.setBlock(tb, bStateO);
                    }
                }
            }

            // The reported count is whatever the EditSession has tallied, after which
            // Main.main.toolUsed() is notified.
            testp.sendMessage(Main.prefix + le.getBlockChangeCount() + " blocks changed.");
            Main.main.toolUsed();
        } else {
            testp.sendMessage(Main.prefix + "place points further away from each other");
        }
    }

    /**
     * Builds a tapering tube by stamping spheres along a curve, or along straight segments with
     * -p. The spheres' radius runs from size1 to size2, or from size1 through size2 to size3 when
     * size3 is non-zero.
     */
    @Command(
            name = "/spike",
            aliases = {},
            desc = "Creates spikes based on convex selection."
    )
    @CommandPermissions({"garnetor.tool.spike"})
    @Logging(REGION)
    @Confirm(Confirm.Processor.REGION)
    public void spikeCommand(
            final Player player, @Selection Region region, @Arg(desc = "block") Pattern block, EditSession le,
            @Arg(desc = "size1") double size_,
            @Arg(desc = "size2") double size2,
            @Arg(desc = "size3", def = "0") double size3,
            @Switch(name = 'n', desc = "adds noise to the spikes shape.") boolean shapeNoise,
            @Switch(name = 'p', desc = "straight lines instead of curved") boolean lineAlong)
    {
        final org.bukkit.entity.Player testp = Bukkit.getPlayer(player.getUniqueId());

        if (
                !(region instanceof ConvexPolyhedralRegion) &&
                        !(region instanceof CuboidRegion)
        ) {
            testp.sendMessage(Main.prefix + "//spike only works with convex polyhedral selections and cuboid selections");
            return;
        }

        LinkedList<Vector3> controlPoints = new LinkedList<>();

        // Polyhedral vertices are used in the order getVertices returns them; x and z are centred
        // on the block, while y stays at the block's base.
        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion polyReg = (ConvexPolyhedralRegion) region;
            Collection<BlockVector3> vertList = polyReg.getVertices();

            for (BlockVector3 vert : vertList) {
                controlPoints.add(vert.toVector3().add(0.5, 0, 0.5));
            }
        } else {
            CuboidRegion cReg = (CuboidRegion) region;
            controlPoints.add(cReg.getPos1().toVector3().add(0.5, 0, 0.5));
            controlPoints.add(cReg.getPos2().toVector3().add(0.5, 0, 0.5));
        }


        World World = Bukkit.getWorld(player.getWorld().getName());
        Set<BlockVector3> setBlocks = new HashSet<>();
        List<Vector3> lineblocks = new ArrayList<>();

        // A polyhedral selection with only one vertex gives a single control point and is rejected
        // here.
        if (controlPoints.size() > 1) {
            double curDistance = CurvePath.estimateLength(controlPoints, World);
            if (curDistance > 5) {
                // The cast binds before the multiplication, so an estimated length of 12.7 gives
                // 12 * 10 = 120 samples.
                int points = (int) curDistance * 10;

                // Three noise fields are seeded from a fresh Random, so repeated runs displace
                // differently. Each field is sampled at x/20 and z/20 and scaled by 5, so the
                // offset depends only on a point's horizontal position.
                Random sn = new Random();
                NoiseGenerator2 noise = new NoiseGenerator2(sn.nextInt(1000000));
                NoiseGenerator2 noise2 = new NoiseGenerator2(sn.nextInt(1000000));
                NoiseGenerator2 noise3 = new NoiseGenerator2(sn.nextInt(1000000));
                Vector3 point;
                if (!lineAlong) {
                    for (int i = 0; i < points; ++i) {
                        point = CurvePath.pointAlong((double) (i + 0) / (double) points, controlPoints, World);

                        if (shapeNoise) {
                            double x2 = 5 * noise.noise((point.x()) / 20, point.z() / 20);
                            double y2 = 5 * noise3.noise((point.x()) / 20, point.z() / 20);
                            double z2 = 5 * noise2.noise((point.x()) / 20, point.z() / 20);
                            point = point.add(x2, y2, z2);
                        }

                        lineblocks.add(point);
                    }
                } else {
                    // With -p, the points come from straight samples between each consecutive pair
                    // of control points instead of from the curve.
                    for (int le2 = 0; le2 < controlPoints.size()-1; ++le2) {
                        for (Vector3 basePoint : Geometry.lineSamples(controlPoints.get(le2), controlPoints.get(le2 + 1))) {
                            point = basePoint;

                            if (shapeNoise) {
                                double x2 = 5 * noise.noise((point.x()) / 20, point.z() / 20);
                                double y2 = 5 * noise3.noise((point.x()) / 20, point.z() / 20);
                                double z2 = 5 * noise2.noise((point.x()) / 20, point.z() / 20);
                                point = point.add(x2, y2, z2);
                            }

                            lineblocks.add(point);
                        }
                    }
                }

                // le1 counts the samples processed, so le1 / lineDis is the fraction of the way
                // along the path used to interpolate the radius.
                int le1 = 0;
                int lineDis = lineblocks.size();
                for (Vector3 basePoint : lineblocks) {

                    double sizeXZ;

                    // Two-stage case: with size1 5, size2 1 and 100 samples, sample 50 gets radius
                    // 5 + (1 - 5) * 0.5 = 3. Three-stage case: with sizes 2, 6 and 1, sample 25
                    // gets 2 + 4 * 0.5 = 4 and sample 75 gets 6 + (1 - 6) * 0.5 = 3.5. A size3 of
                    // 0 always selects the two-stage formula.
                    if (size3 == 0) {
                        sizeXZ = size_ + ((size2 - size_) * ((double) le1 / lineDis));
                    } else {
                        if (le1 < lineDis / 2.0) {
                            sizeXZ = size_ + ((size2 - size_) * (le1 / (lineDis / 2.0)));
                        } else {
                            sizeXZ = size2 + ((size3 - size2) * ((le1 - (lineDis / 2.0)) / (lineDis / 2.0)));
                        }
                    }

                    // The sphere's points are floored into the shared set, so overlap between
                    // neighbouring spheres does not duplicate writes.
                    List<Vector3> mainsphereBlock = Geometry.sphereBlocks(basePoint, sizeXZ);

                    for (Vector3 point2 : mainsphereBlock) {
                        setBlocks.add(point2.toBlockPoint());
                    }
                    le1++;
                }


                for (BlockVector3 tb : setBlocks) {
                    le.setBlock(tb, block);
                }

                testp.sendMessage(Main.prefix + le.getBlockChangeCount() + " blocks changed.");
                Main.main.toolUsed();
            } else {
                testp.sendMessage(Main.prefix + "place points further away from each other");
            }
        } else {
            testp.sendMessage(Main.prefix + "//spike requires at least 2 points");
        }
    }

    /**
     * Draws a dashed line along the curve: dashes of roughly DashLength separated by gaps. Options
     * add a single dot in each gap (-d), draw only the two edges of the width (-s) or follow
     * straighter lines (-p).
     */
    @Command(
            name = "dashes",
            aliases = {"/dashes"},
            desc = "Creates dashes based on cuboid or convex selection."
    )
    @CommandPermissions({"garnetor.tool.dashes"})
    @Logging(REGION)
    @Confirm(Confirm.Processor.REGION)
    public void dashesCommand(
            final Player player, @Selection Region region, @Arg(desc = "block") Pattern block, EditSession le,
            @Arg(desc = "DashLength") double length_,
            @Arg(desc = "gapLength") double gap_,
            @Arg(desc = "width", def = "0") double width,
            @Switch(name = 'd', desc = "adds dots in between the dashes.") boolean dots,
            @Switch(name = 's', desc = "splits the dashed line into two.") boolean split,
            @Switch(name = 'p', desc = "uses straighter lines instead") boolean lineAlong)
    {
        final org.bukkit.entity.Player testp = Bukkit.getPlayer(player.getUniqueId());

        if (
                !(region instanceof ConvexPolyhedralRegion) &&
                        !(region instanceof CuboidRegion)
        ) {
            testp.sendMessage(Main.prefix + "//dashes only works with convex polyhedral selections and cuboid selections");
            return;
        }

        double length;
        double gap;

        // Positive gaps are lengthened by 0.95. Without dots, the dash length is reduced by 1 and
        // clamped at 0, so DashLength 4 and gapLength 2 give length 3 and gap 2.95. With dots, the
        // length is kept, and a negative value becomes 0.95.
        if (dots) {
            if (gap_ > 0) {
                gap = gap_ + 0.95;
            } else {
                gap = gap_;
            }

            length = length_ - 0;

            if (length < 0) {
                length = 0.95;
            }
        } else {
            if (gap_ > 0) {
                gap = gap_ + 0.95;
            } else {
                gap = gap_;
            }

            length = length_ - 1;

            if (length < 0) {
                length = 0;
            }
        }

        // Split mode widens by 0.5 because only the two edge points pA and pB are drawn, one at
        // each side.
        if (split) {
            width = width + 0.5;
        }
        LinkedList<Vector3> controlPoints = new LinkedList<>();

        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion polyReg = (ConvexPolyhedralRegion) region;
            Collection<BlockVector3> vertList = polyReg.getVertices();

            for (BlockVector3 vert : vertList) {
                controlPoints.add(vert.toVector3().add(0.5, 0, 0.5));
            }
        } else {
            CuboidRegion cReg = (CuboidRegion) region;
            controlPoints.add(cReg.getPos1().toVector3().add(0.5, 0, 0.5));
            controlPoints.add(cReg.getPos2().toVector3().add(0.5, 0, 0.5));
        }

        // Straight mode inserts extra control points between neighbours so the curve hugs the
        // segments. A pair more than 50 apart gets its quarter, half and three-quarter points; a
        // pair more than 10 apart gets its midpoint; shorter pairs get none.
        if (lineAlong) {
            List<Vector3> rawPoints = controlPoints;

            controlPoints = new LinkedList<>();

            int i = 0;
            for (Vector3 point : rawPoints) {
                if (i != 0) {
                    Vector3 lastPoint = rawPoints.get(i - 1);
                    double distTo = point.distance(lastPoint);

                    Vector3 mid = Geometry.midpoint(point, lastPoint);

                    if (distTo > 50) {
                        controlPoints.add(Geometry.midpoint(mid, lastPoint));
                        controlPoints.add(mid);
                        controlPoints.add(Geometry.midpoint(point, mid));
                    } else if (distTo > 10) {
                        controlPoints.add(mid);
                    }
                    controlPoints.add(point);
                } else {
                    controlPoints.add(point);
                }
                i++;
            }
        }

        World World = Bukkit.getWorld(player.getWorld().getName());

        if (controlPoints.size() > 1) {

            boolean slabbable = false;

            BlockStateHolder bStateO = new BaseBlock(44, 0);
            BlockStateHolder bStateT = new BaseBlock(44, 8);
            BlockStateHolder bStateD = new BaseBlock(43, 0);
            HashMap<BlockVector3, SlabPosition> slabBlocks = new HashMap<>();

            List<BlockVector3> normBlocks = new ArrayList<>();

            // Slab handling mirrors rope; a pattern that isn't a single slab state is written
            // as-is from normBlocks.
            if (block instanceof BlockStateHolder) {
                BlockStateHolder bsh = (BlockStateHolder) block;
                BlockType bType = bsh.getBlockType();
                if (bType.toString().toLowerCase().contains("slab")) {
                    bStateO = bsh.with(PropertyKey.TYPE, "bottom");
                    bStateT = bsh.with(PropertyKey.TYPE, "top");
                    bStateD = bsh.with(PropertyKey.TYPE, "double");
                    slabbable = true;
                }
            }

            double totalDis = CurvePath.estimateLength(controlPoints, World);
            if (totalDis > 5) {
                // The cast binds before the multiplication, so the sample count is the whole part
                // of the length times 10.
                int points = (int) totalDis * 10;
                // disAlong accumulates the sample-to-sample distance from prevVer and is reset at
                // the end of each dash-and-gap cycle.
                Vector3 prevVer = controlPoints.get(0);
                double disAlong = 0;
                double toDraw;

                int state = 0;
                for (int i = 0; i < points; ++i) {
                    toDraw = 0;
                    Vector3 point = CurvePath.pointAlong((double) i / (double) points, controlPoints, World);
                    // A second sample a tiny step further along gives the local direction; (xd,
                    // zd) runs from point2 back to point and is normalised by their full distance.
                    Vector3 point2 = CurvePath.pointAlong((i + 0.0001) / (double) points, controlPoints, World);

                    double xd, zd;
                    double npx, npz;
                    double lxd, lzd;

                    xd = point.x() - point2.x();
                    zd = point.z() - point2.z();

                    double pointDis = point.distance(point2);

                    double len = 1 / pointDis;

                    disAlong += point.distance(prevVer);

                    // Without dots, samples are drawn while disAlong is at most length, skipped
                    // past that and reset once it passes length + gap. With length 3 and gap 2.95,
                    // the first 3 units are drawn and the counter restarts just past 5.95.
                    if (!dots) {
                        if (disAlong > length + gap) {
                            disAlong = 0;
                        }
                    } else {
                        // With dots, the first sample past length + gap is drawn once (state 0 to
                        // 1), and the cycle resets past length + 2 * gap. With length 4 and gap
                        // 2.95, that gives a dash over 0 to 4, a dot just past 6.95 and a restart
                        // past 9.9.
                        if (disAlong > (length) + gap) {
                            if (state == 0) {
                                toDraw = 1;
                                state = 1;
                            }
                        }

                        if (disAlong > (length) + (gap * 2)) {
                            disAlong = 0;
                            state = 0;
                        }
                    }

                    prevVer = point;

                    // Samples beyond the dash length are skipped unless they were flagged as the
                    // dot.
                    if (disAlong > length) {
                        if (toDraw == 0) {
                            continue;
                        }
                    }

                    npx = xd * len;
                    npz = zd * len;

                    // (npz, -npx) is the horizontal direction turned a quarter turn; scaling it by
                    // ±width/2 puts pA and pB on either side of the line at the sample's height.
                    lxd = npz * (width / 2);
                    lzd = -npx * (width / 2);
                    Vector3 pA = Vector3.at(point.x() + lxd, point.y(), point.z() + lzd);

                    lxd = npz * (-width / 2);
                    lzd = -npx * (-width / 2);
                    Vector3 pB = Vector3.at(point.x() + lxd, point.y(), point.z() + lzd);

                    boolean top;
                    if (!split) {
                        // Without split, all samples on the line from pA to pB are filled, so a
                        // width of 0 still gives the single block at the centre.
                        for (Vector3 blocks : Geometry.lineSamples(pA, pB)) {
                            if (!slabbable) {
                                normBlocks.add(blocks.toBlockPoint());
                            } else {
                                // Subtracting the floor gives a fraction in [0,1) for negative y
                                // too, so this test needs no sign case like the % form used
                                // elsewhere.
                                if (blocks.y() - Math.floor(blocks.y()) >= 0.5) {
                                    top = true;
                                } else {
                                    top = false;
                                }
                                if (top) {
                                    BlockVector3 tb = blocks.toBlockPoint();
                                    if (slabBlocks.containsKey(tb)) {
                                        if (slabBlocks.get(tb).equals(SlabPosition.BOTTOM)) {
                                            slabBlocks.put(tb, SlabPosition.FULL);
                                        }
                                    } else {
                                        slabBlocks.put(tb, SlabPosition.TOP);
                                    }
                                } else {
                                    BlockVector3 tb = blocks.toBlockPoint();
                                    if (slabBlocks.containsKey(tb)) {
                                        if (slabBlocks.get(tb).equals(SlabPosition.TOP)) {
                                            slabBlocks.put(tb, SlabPosition.FULL);
                                        }
                                    } else {
                                        slabBlocks.put(tb, SlabPosition.BOTTOM);
                                    }
                                }
                            }
                        }
                    } else {
                        if (!slabbable) {
                            normBlocks.add(pA.toBlockPoint());
                            normBlocks.add(pB.toBlockPoint());
                        } else {

                            if (pA.y() - Math.floor(pA.y()) >= 0.5) {
                                top = true;
                            } else {
                                top = false;
                            }
                            if (top) {
                                BlockVector3 tb = pA.toBlockPoint();
                                if (slabBlocks.containsKey(tb)) {
                                    if (slabBlocks.get(tb).equals(SlabPosition.BOTTOM)) {
                                        slabBlocks.put(tb, SlabPosition.FULL);
                                    }
                                } else {
                                    slabBlocks.put(tb, SlabPosition.TOP);
                                }
                            } else {
                                BlockVector3 tb = pA.toBlockPoint();
                                if (slabBlocks.containsKey(tb)) {
                                    if (slabBlocks.get(tb).equals(SlabPosition.TOP)) {
                                        slabBlocks.put(tb, SlabPosition.FULL);
                                    }
                                } else {
                                    slabBlocks.put(tb, SlabPosition.BOTTOM);
                                }
                            }
                            // pB lies at the same height and is merged into its own block the
                            // same way.
                            BlockVector3 tbB = pB.toBlockPoint();
                            // The pB merge treats any half that differs from the stored one,
                            // including against FULL, as FULL.
                            SlabPosition half = top ? SlabPosition.TOP : SlabPosition.BOTTOM;
                            if (slabBlocks.containsKey(tbB)) {
                                if (!slabBlocks.get(tbB).equals(half)) {
                                    slabBlocks.put(tbB, SlabPosition.FULL);
                                }
                            } else {
                                slabBlocks.put(tbB, half);
                            }
                        }
                    }
                }

                // Collection finishes before any block is written, so slab merges see every sample
                // that lands on a block.
                if (slabbable) {
                    for (BlockVector3 tb : slabBlocks.keySet()) {
                        SlabPosition sp = slabBlocks.get(tb);
                        if (sp.equals(SlabPosition.FULL)) {
                            le.setBlock(tb, bStateD);
                        } else if (sp.equals(SlabPosition.TOP)) {
                            le.setBlock(tb, bStateT);
                        } else {
                            le.setBlock(tb, bStateO);
                        }
                    }
                } else {
                    for (BlockVector3 tb : normBlocks) {
                        le.setBlock(tb, block);
                    }
                }

                testp.sendMessage(Main.prefix + le.getBlockChangeCount() + " blocks changed.");
            } else {
                testp.sendMessage(Main.prefix + "place points further away from each other");
            }
        } else {
            testp.sendMessage(Main.prefix + "//dashes requires at least 2 points");
        }
    }

    /**
     * Lays a road surface of the given width along the curve, with columns of the given height
     * below it. Options wobble the route with noise (-n), fill down to the terrain (-d) or follow
     * straighter lines (-p).
     */
    @Command(
            name = "road",
            aliases = {"/road"},
            desc = "Creates roads based on convex selection."
    )
    @CommandPermissions({"garnetor.tool.road"})
    @Logging(REGION)
    @Confirm(Confirm.Processor.REGION)
    public void roadCommand(
            final Player player, @Selection Region region, @Arg(desc = "block") Pattern block, EditSession le,
            @Arg(desc = "width") double width,
            @Arg(desc = "height", def = "3") double height,
            @Switch(name = 'n', desc = "adds noise to the road shape.") boolean shapeNoise,
            @Switch(name = 'd', desc = "stacks down the road shape.") boolean stackP,
            @Switch(name = 'p', desc = "uses straighter lines instead") boolean lineAlong)
    {
        org.bukkit.entity.Player testp = Bukkit.getPlayer(player.getUniqueId());

        if (
                !(region instanceof ConvexPolyhedralRegion)
                        && !(region instanceof CuboidRegion)
        ) {
            testp.sendMessage(Main.prefix + "//road only works with convex polyhedral selections and cuboid selections");
            return;
        }


        // The height is reduced by 0.5 and clamped at 0, so the default 3 extends each column 2.5
        // below the surface sample.
        height = height - 0.5;

        if (height < 0) {
            height = 0;
        }

        LinkedList<Vector3> controlPoints = new LinkedList<>();

        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion polyReg = (ConvexPolyhedralRegion) region;
            Collection<BlockVector3> vertList = polyReg.getVertices();

            for (BlockVector3 vert : vertList) {
                controlPoints.add(vert.toVector3().add(0.5, 0, 0.5));
            }
        } else {
            CuboidRegion cReg = (CuboidRegion) region;
            controlPoints.add(cReg.getPos1().toVector3().add(0.5, 0, 0.5));
            controlPoints.add(cReg.getPos2().toVector3().add(0.5, 0, 0.5));
        }

        if (lineAlong) {
            LinkedList<Vector3> rawPoints = controlPoints;

            controlPoints = new LinkedList<>();

            int i = 0;
            for (Vector3 point : rawPoints) {
                if (i != 0) {
                    Vector3 lastPoint = rawPoints.get(i - 1);
                    double distTo = point.distance(lastPoint);

                    Vector3 mid = Geometry.midpoint(point, lastPoint);

                    if (distTo > 50) {
                        controlPoints.add(Geometry.midpoint(mid, lastPoint));
                        controlPoints.add(mid);
                        controlPoints.add(Geometry.midpoint(point, mid));
                    } else if (distTo > 10) {
                        controlPoints.add(mid);
                    }
                    controlPoints.add(point);
                } else {
                    controlPoints.add(point);
                }
                i++;
            }
        }

        World World = Bukkit.getWorld(player.getWorld().getName());

        if (controlPoints.size() > 1) {

            boolean slabbable = false;

            BlockStateHolder bStateO = new BaseBlock(44, 0);
            BlockStateHolder bStateT = new BaseBlock(44, 8);
            BlockStateHolder bStateD = new BaseBlock(43, 0);
            List<BlockVector3> normBlocks = new ArrayList<>();
            HashMap<BlockVector3, SlabPosition> slabBlocks = new HashMap<>();

            if (block instanceof BlockStateHolder) {
                BlockStateHolder bsh = (BlockStateHolder) block;
                BlockType bType = bsh.getBlockType();
                if (bType.toString().toLowerCase().contains("slab")) {
                    bStateO = bsh.with(PropertyKey.TYPE, "bottom");
                    bStateT = bsh.with(PropertyKey.TYPE, "top");
                    bStateD = bsh.with(PropertyKey.TYPE, "double");
                    slabbable = true;
                }
            }

            double totalDis = CurvePath.estimateLength(controlPoints, World);
            if (totalDis > 5) {
                // Roads use 3 samples per whole unit of length, fewer than the 10 used by dashes
                // and arch.
                int points = (int) totalDis * 3;

                Random sn = new Random();
                NoiseGenerator2 noise = new NoiseGenerator2(sn.nextInt(1000000));
                NoiseGenerator2 noise2 = new NoiseGenerator2(sn.nextInt(1000000));


                for (int i = 0; i < points; ++i) {
                    Vector3 point = CurvePath.pointAlong((double) i / (double) points, controlPoints, World);
                    Vector3 point2 = CurvePath.pointAlong((i + 0.0001) / (double) points, controlPoints, World);

                    if (shapeNoise) {
                        // The noise offset is scaled by 7 / width, so a width of 14 halves it and
                        // narrower roads wobble more. point and point2 are each displaced by the
                        // noise at their own position, so the direction computed below follows the
                        // displaced route.
                        double xd = 5 * noise.noise((point.x()) / 20, point.z() / 20) * (7 / width);
                        double zd = 5 * noise2.noise((point.x()) / 20, point.z() / 20) * (7 / width);
                        point = point.add(xd, 0, zd);

                        xd = 5 * noise.noise((point2.x()) / 20, point2.z() / 20) * (7 / width);
                        zd = 5 * noise2.noise((point2.x()) / 20, point2.z() / 20) * (7 / width);
                        point2 = point2.add(xd, 0, zd);
                    }

                    double xd, zd;
                    double npx, npz;
                    double lxd, lzd;

                    xd = point.x() - point2.x();
                    zd = point.z() - point2.z();

                    double pointDis = point.distance(point2);

                    double len = 1 / pointDis;


                    npx = xd * len;
                    npz = zd * len;

                    lxd = npz * (width / 2);
                    lzd = -npx * (width / 2);
                    Vector3 pA = Vector3.at(point.x() + lxd, point.y(), point.z() + lzd);

                    lxd = npz * (-width / 2);
                    lzd = -npx * (-width / 2);
                    Vector3 pB = Vector3.at(point.x() + lxd, point.y(), point.z() + lzd);

                    // The samples across the width form the road surface; each one becomes the top
                    // of a column.
                    for (Vector3 blocks : Geometry.lineSamples(pA, pB)) {
                        if (!slabbable) {
                            if (stackP) {
                                Vector3 pC = blocks;
                                // Terrain is searched from the world minimum up to two below the
                                // sample's block. Filling starts at the sample block and stops
                                // above the terrain found.
                                int height2 = le.getHighestTerrainBlock(blocks.toBlockPoint().x(), blocks.toBlockPoint().z(), le.getMinY(), blocks.toBlockPoint().y() - 1 - 1);
                                // Blocks are added from the sample downward while pC is above the
                                // terrain height found, so an empty column results when the
                                // terrain reaches the sample.
                                while (pC.y() > height2) {
                                    normBlocks.add(pC.toBlockPoint());
                                    pC = pC.add(0, -1, 0);
                                }
                            } else {
                                // Without stacking, each column is the blocks on a vertical line
                                // reaching height below the sample.
                                for (BlockVector3 blocksD : Geometry.lineBlocks(blocks, blocks.add(0, -height, 0))) {
                                    normBlocks.add(blocksD);
                                }
                            }
                        } else {
                            boolean top;
                            // In slab stacking, the surface block is FULL when the sample is in
                            // its upper half and BOTTOM otherwise. The do-while then always fills
                            // at least one FULL block below before testing the terrain height.
                            if (stackP) {
                                if (blocks.y() - Math.floor(blocks.y()) >= 0.5) {
                                    slabBlocks.put(blocks.toBlockPoint(), SlabPosition.FULL);
                                } else {
                                    slabBlocks.put(blocks.toBlockPoint(), SlabPosition.BOTTOM);
                                }
                                int height2 = le.getHighestTerrainBlock(blocks.toBlockPoint().x(), blocks.toBlockPoint().z(), le.getMinY(), blocks.toBlockPoint().y() - 1 - 1);
                                do {
                                    blocks = blocks.add(0, -1, 0);
                                    slabBlocks.put(blocks.toBlockPoint(), SlabPosition.FULL);
                                } while (blocks.y() > height2);
                            } else {
                                // Non-stacked slab columns are sampled along the vertical line,
                                // and the half each sample falls in is merged into its block as in
                                // rope.
                                for (Vector3 blocksD : Geometry.lineSamples(blocks, blocks.add(0, -height, 0))) {
                                    if (blocksD.y() < 0) {
                                        top = blocksD.y() % 1 > -0.5;
                                    } else {
                                        top = blocksD.y() % 1 >= 0.5;
                                    }
                                    if (top) {
                                        BlockVector3 tb = blocksD.toBlockPoint();
                                        if (slabBlocks.containsKey(tb)) {
                                            if (slabBlocks.get(tb).equals(SlabPosition.BOTTOM)) {
                                                slabBlocks.put(tb, SlabPosition.FULL);
                                            }
                                        } else {
                                            slabBlocks.put(tb, SlabPosition.TOP);
                                        }
                                    } else {
                                        BlockVector3 tb = blocksD.toBlockPoint();
                                        if (slabBlocks.containsKey(tb)) {
                                            if (slabBlocks.get(tb).equals(SlabPosition.TOP)) {
                                                slabBlocks.put(tb, SlabPosition.FULL);
                                            }
                                        } else {
                                            slabBlocks.put(tb, SlabPosition.BOTTOM);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (slabbable) {
                    for (BlockVector3 tb : slabBlocks.keySet()) {
                        SlabPosition sp = slabBlocks.get(tb);
                        if (sp.equals(SlabPosition.FULL)) {
                            le.setBlock(tb, bStateD);
                        } else if (sp.equals(SlabPosition.TOP)) {
                            le.setBlock(tb, bStateT);
                        } else {
                            le.setBlock(tb, bStateO);
                        }
                    }
                } else {
                    for (BlockVector3 tb : normBlocks) {
                        le.setBlock(tb, block);
                    }
                }

                testp.sendMessage(Main.prefix + le.getBlockChangeCount() + " blocks changed.");
            } else {
                testp.sendMessage(Main.prefix + "place points further away from each other");
            }
        } else {
            testp.sendMessage(Main.prefix + "//road requires at least 2 points");
        }
    }

    /**
     * The command is declared under both the older command annotation and the piston annotation.
     * It builds arches along the curve: pillars of PillarSize, Amount spans and a parabolic
     * underside whose depth is set by ArchHeight percent.
     */
    @com.sk89q.minecraft.util.commands.Command(
            aliases = {"/arch"},
            usage = "<block> <width> [height] [PillarSize] [Amount] [ArchHeight]",
            desc = "Creates arches based on a convex selection.",
            flags = "dl",
            help =
                    "Creates arches based on a convex selection.\n" +
                            "The -l flag levels the height of the arches.\n" +
                            "The -d flag stacks down the arches.",
            min = 2,
            max = 6
    )
    @Command(
            name = "arch",
            aliases = {"/arch"},
            desc = "Creates arches based on a convex selection."
    )
    @CommandPermissions({"garnetor.tool.arch"})
    @Logging(REGION)
    @Confirm(Confirm.Processor.REGION)
    public void archCommand(
            final Player player, @Selection Region region, @Arg(desc = "Block") Pattern block, EditSession le,
            @Arg(desc = "Width") double width,
            @Arg(desc = "Height", def = "20") double height,
            @Arg(desc = "PillarSize", def = "5") double pillarSize,
            @Arg(desc = "Amount", def = "1") int amount,
            @Arg(desc = "ArchHeight", def = "75") double slopeAmount,
            @Switch(name = 'l', desc = "levels the height of the arches.") boolean levelP,
            @Switch(name = 'd', desc = "stacks down the arches.") boolean stackP,
            @Switch(name = 'p', desc = "uses straighter lines instead") boolean lineAlong)
    {

        final org.bukkit.entity.Player testp = Bukkit.getPlayer(player.getUniqueId());

        if (
                !(region instanceof ConvexPolyhedralRegion) &&
                        !(region instanceof CuboidRegion)
        ) {
            testp.sendMessage(Main.prefix + "//arch only works with convex polyhedral selections and cuboid selections");
            return;
        }


        LinkedList<Vector3> controlPoints = new LinkedList<>();

        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion polyReg = (ConvexPolyhedralRegion) region;
            Collection<BlockVector3> vertList = polyReg.getVertices();

            for (BlockVector3 vert : vertList) {
                controlPoints.add(vert.toVector3().add(0.5, 0, 0.5));
            }
        } else {
            CuboidRegion cReg = (CuboidRegion) region;
            controlPoints.add(cReg.getPos1().toVector3().add(0.5, 0, 0.5));
            controlPoints.add(cReg.getPos2().toVector3().add(0.5, 0, 0.5));
        }

        if (lineAlong) {
            LinkedList<Vector3> rawPoints = controlPoints;

            controlPoints = new LinkedList<>();

            int i = 0;
            for (Vector3 point : rawPoints) {
                if (i != 0) {
                    Vector3 lastPoint = rawPoints.get(i - 1);
                    double distTo = point.distance(lastPoint);

                    Vector3 mid = Geometry.midpoint(point, lastPoint);

                    if (distTo > 50) {
                        controlPoints.add(Geometry.midpoint(mid, lastPoint));
                        controlPoints.add(mid);
                        controlPoints.add(Geometry.midpoint(point, mid));
                    } else if (distTo > 10) {
                        controlPoints.add(mid);
                    }
                    controlPoints.add(point);
                } else {
                    controlPoints.add(point);
                }
                i++;
            }
        }

        World World = Bukkit.getWorld(player.getWorld().getName());

        if (controlPoints.size() > 1) {
            boolean slabbable = false;

            BlockStateHolder bStateO = new BaseBlock(44, 0);
            BlockStateHolder bStateT = new BaseBlock(44, 8);
            BlockStateHolder bStateD = new BaseBlock(43, 0);
            List<BlockVector3> normBlocks = new ArrayList<>();
            HashMap<BlockVector3, SlabPosition> slabBlocks = new HashMap<>();

            if (block instanceof BlockStateHolder) {
                BlockStateHolder bsh = (BlockStateHolder) block;
                BlockType bType = bsh.getBlockType();
                if (bType.toString().toLowerCase().contains("slab")) {
                    bStateO = bsh.with(PropertyKey.TYPE, "bottom");
                    bStateT = bsh.with(PropertyKey.TYPE, "top");
                    bStateD = bsh.with(PropertyKey.TYPE, "double");
                    slabbable = true;
                }
            }

            // currentDis receives the sampled length of the whole path, and currentDis2 the
            // distance covered so far in the drawing pass; their ratio gives each sample's
            // progress.
            double currentDis = 0;
            double currentDis2 = 0;

            double lowestPoint = Integer.MAX_VALUE;
            Vector3 tmpPoint = null;

            // points stays a double here, so an estimate of 12.34 gives 123.4, and the loops run i
            // from 0 to 123 (124 samples).
            double points = CurvePath.estimateLength(controlPoints, World) * 10;

            // The first pass only measures: it sums the distances between consecutive samples and
            // records the lowest y, which the -l option uses.
            for (int i = 0; i < points; ++i) {
                Vector3 point = CurvePath.pointAlong(i / points, controlPoints, World);
                if (tmpPoint != null) {
                    currentDis += tmpPoint.distance(point);
                }
                if (point.y() < lowestPoint) {
                    lowestPoint = point.y();
                }
                tmpPoint = point;
            }

            // Clearing tmpPoint stops the second pass from adding the gap between the first pass's
            // last sample and its own first sample.
            tmpPoint = null;

            // Arches need more than 5 units of sampled path; otherwise the player is told to
            // spread the points.
            if (currentDis > 5) {
                for (int i = 0; i < points; ++i) {
                    Vector3 point = CurvePath.pointAlong(i / points, controlPoints, World);

                    if (tmpPoint != null) {
                        currentDis2 += tmpPoint.distance(point);
                    }
                    tmpPoint = point;

                    Vector3 point2 = CurvePath.pointAlong((i + 0.0001) / points, controlPoints, World);

                    double xd, zd;
                    double npx, npz;
                    double lxd, lzd;

                    xd = point.x() - point2.x();
                    zd = point.z() - point2.z();

                    double pointDis = point.distance(point2);

                    double len = 1 / pointDis;

                    boolean endPoint = false;

                    npx = xd * len;
                    npz = zd * len;

                    lxd = npz * (width / 2);
                    lzd = -npx * (width / 2);
                    Vector3 pA = Vector3.at(point.x() + lxd, point.y(), point.z() + lzd);

                    lxd = npz * (-width / 2);
                    lzd = -npx * (-width / 2);
                    Vector3 pB = Vector3.at(point.x() + lxd, point.y(), point.z() + lzd);

                    // Each sample's column length starts from height - 1, is reshaped inside spans
                    // and has the 1 restored below.
                    double heightAmount = height - 1;

                    double width2 = pillarSize;
                    int amountLe = amount;

                    double progress = currentDis2 / currentDis;

                    // widthm is one arch's share of the path. gap reduces algebraically to
                    // pillarSize / (2 * currentDis), half a pillar as a fraction of the whole
                    // length. progressMod is the position within the current arch, from 0 to 1.
                    double widthm = 1.0 / amountLe;

                    double gap = (widthm - (currentDis - width2 * amountLe) / currentDis / amountLe) / 2.0;

                    double progressMod = (progress - (int) (progress * amountLe) * widthm) / widthm;

                    // inside a span the column length follows a parabola that is shortest at the span's centre;
                    // on the pillars it keeps the full height
                    if (!(progressMod <= gap * amountLe) && !(progressMod >= 1 - gap * amountLe)) {
                        progressMod -= gap * amountLe;

                        // The span part is rescaled to run 0 to 1 across the opening. The parabola
                        // is 0 at its centre and (height - 1) * slope / 100 at its edges; with
                        // height 20, slope 75 and progress 0.25, this gives 0.0625 * 4 * 19 * 0.75
                        // = 3.5625.
                        progress = progressMod / ((widthm - gap * 2) * amountLe);

                        heightAmount = Math.pow(progress - 0.5, 2) * 4 * heightAmount * (slopeAmount / 100);
                    }

                    heightAmount += 1;

                    // Pillar samples come out at exactly height, and that equality is what flags
                    // endPoint. A span sample instead gains height * (100 - slope) / 100 - 1, so
                    // the example above becomes 3.5625 + 1 + 4 = 8.5625, and the span centre
                    // becomes 5.
                    if (heightAmount != height) {
                        heightAmount += height * ((100 - slopeAmount) / 100) - 1;
                    } else {
                        endPoint = true;
                    }

                    if (levelP) {
                        // Adding the height above the lowest curve point makes every column end at
                        // lowestPoint minus its unlevelled length, so the underside's shape is
                        // measured from a common base.
                        heightAmount = heightAmount + (point.y() - lowestPoint);
                    }

                    for (Vector3 blocks : Geometry.lineSamples(pA, pB)) {
                        if (!slabbable) {
                            // Only pillar samples stack down to the terrain; span samples always
                            // use the computed column length, even with -d.
                            if (stackP && endPoint) {
                                normBlocks.add(blocks.toBlockPoint());
                                Vector3 pC = blocks.add(0, -1, 0);
                                int height2 = le.getHighestTerrainBlock(blocks.toBlockPoint().x(), blocks.toBlockPoint().z(), le.getMinY(), blocks.toBlockPoint().y() - 2);
                                while (pC.y() > height2) {
                                    normBlocks.add(pC.toBlockPoint());
                                    pC = pC.add(0, -1, 0);
                                }
                            } else {
                                for (BlockVector3 blocksD : Geometry.lineBlocks(blocks, blocks.add(0, -heightAmount, 0))) {
                                    normBlocks.add(blocksD);
                                }
                            }
                        } else {
                            boolean top;
                            // Here the half is taken from the curve point's y rather than the
                            // sample block's y. The do-while then fills at least one FULL block
                            // below the top before testing the terrain height.
                            if (stackP && endPoint) {
                                if (point.y() < 0) {
                                    top = point.y() % 1 > -0.5;
                                } else {
                                    top = point.y() % 1 >= 0.5;
                                }
                                if (top) {
                                    slabBlocks.put(blocks.toBlockPoint(), SlabPosition.FULL);
                                } else {
                                    slabBlocks.put(blocks.toBlockPoint(), SlabPosition.BOTTOM);
                                }
                                int height2 = le.getHighestTerrainBlock(blocks.toBlockPoint().x(), blocks.toBlockPoint().z(), le.getMinY(), blocks.toBlockPoint().y() - 2);
                                do {
                                    blocks = blocks.add(0, -1, 0);
                                    slabBlocks.put(blocks.toBlockPoint(), SlabPosition.FULL);
                                } while (blocks.y() > height2);
                            } else {
                                // Span and non-stacked columns are sampled along the vertical
                                // line, and their halves are merged into the slab map as in rope.
                                for (Vector3 blocksD : Geometry.lineSamples(blocks, blocks.add(0, -heightAmount, 0))) {
                                    if (blocksD.y() < 0) {
                                        top = blocksD.y() % 1 > -0.5;
                                    } else {
                                        top = blocksD.y() % 1 >= 0.5;
                                    }
                                    if (top) {
                                        BlockVector3 tb = blocksD.toBlockPoint();
                                        if (slabBlocks.containsKey(tb)) {
                                            if (slabBlocks.get(tb).equals(SlabPosition.BOTTOM)) {
                                                slabBlocks.put(tb, SlabPosition.FULL);
                                            }
                                        } else {
                                            slabBlocks.put(tb, SlabPosition.TOP);
                                        }
                                    } else {
                                        BlockVector3 tb = blocksD.toBlockPoint();
                                        if (slabBlocks.containsKey(tb)) {
                                            if (slabBlocks.get(tb).equals(SlabPosition.TOP)) {
                                                slabBlocks.put(tb, SlabPosition.FULL);
                                            }
                                        } else {
                                            slabBlocks.put(tb, SlabPosition.BOTTOM);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (slabbable) {
                    for (BlockVector3 tb : slabBlocks.keySet()) {
                        SlabPosition sp = slabBlocks.get(tb);
                        if (sp.equals(SlabPosition.FULL)) {
                            le.setBlock(tb, bStateD);
                        } else if (sp.equals(SlabPosition.TOP)) {
                            le.setBlock(tb, bStateT);
                        } else {
                            le.setBlock(tb, bStateO);
                        }
                    }
                } else {
                    for (BlockVector3 tb : normBlocks) {
                        le.setBlock(tb, block);
                    }
                }

                // Like rope and spike, arch notifies Main.main.toolUsed() after reporting the
                // change count.
                testp.sendMessage(Main.prefix + le.getBlockChangeCount() + " blocks changed.");
                Main.main.toolUsed();
            } else {
                testp.sendMessage(Main.prefix + "place points further away from each other");
            }
        } else {
            testp.sendMessage(Main.prefix + "//arch requires at least 2 points");
        }
    }

}
