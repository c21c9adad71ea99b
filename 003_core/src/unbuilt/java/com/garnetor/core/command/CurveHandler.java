/*
 * Provides five WorldEdit commands (rope, spike, dashes, road and arch) that build curved shapes
 * from the player's selection. Each command resolves the Bukkit player for chat replies and
 * rejects selection types it cannot use. It then turns the selection into control points and
 * samples BezierSpline.bezier at fractions x/max. Each sample is expanded into block positions,
 * collected in a set, a list or a map of SlabPosition, and only written through the EditSession
 * after all sampling ends. When the fill is one block state whose type name contains "slab", every
 * command except spike records which half of each block is hit and writes bottom, top or double
 * variants. The arch command asks calcArchHeight for the column height at each sample.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.SlabPosition;
import com.garnetor.core.util.Math3D;
import com.garnetor.core.util.OpenSimplexNoise;
import com.garnetor.core.util.curve.BezierSpline;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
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

/**
 * Piston generates a registration for this container; the listed supertype adds the
 * permission-condition wiring that reads each method's CommandPermissions annotation.
 */
@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class CurveHandler {

    // The WorldEdit instance is only checked for null and not stored, so the class keeps no state
    // and every command works from its own parameters.
    public CurveHandler(WorldEdit worldEdit) {
        Preconditions.checkNotNull(worldEdit);
    }

    // The two corners of a cuboid selection are the rope's ends, and the control point starts at
    // their midpoint. That point is lowered until the curve is long enough, and the sampled points
    // become single blocks, connected fence-like blocks, a flat band of the given width, or slab
    // halves.
    @Command(name = "rope", aliases = {"/rope", "/bridge"}, desc = "Creates ropes and bridges.")
    @CommandPermissions({"garnetor.tool.rope"})
    @Logging(Logging.LogMode.REGION)
    public void ropeCommand(
            Player player,
            @Selection Region region,
            @Arg(desc = "block") Pattern fill,
            EditSession editSession,
            @Arg(desc = "extra length %", def = "5") double extraLength,
            @Arg(desc = "width", def = "1") double width
    )
            throws MaxChangedBlocksException {
        // The Bukkit player is looked up by UUID only to send chat messages back to the caller.
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
        // Only a cuboid selection has exactly the two points (pos1 and pos2) used below as rope
        // ends.
        if (!(region instanceof CuboidRegion)) {
            bukkitPlayer.sendMessage(Main.prefix + "//rope only works with cuboid selections");
            return;
        }
        
        // fence turns on diagonal gap filling for fill types named like fence, wall or bars;
        // moreDetailed switches placement to half-block slab tracking.
        boolean fence = false;
        boolean moreDetailed = false;

        // These starting states are replaced below when the fill is a slab, and moreDetailed is
        // set true only in that same branch, so slab placement always uses the fill's own
        // variants.
        BlockStateHolder bottomBlock = (BlockStateHolder) new BaseBlock(44, 0);
        BlockStateHolder topBlock = (BlockStateHolder) new BaseBlock(44, 8);
        BlockStateHolder fullBlock = (BlockStateHolder) new BaseBlock(43, 0);

        // Maps each block to the halves the curve has touched; it is read only in slab mode, where
        // BOTTOM plus TOP in one block becomes FULL.
        HashMap<BlockVector3, SlabPosition> locations = new HashMap<BlockVector3, SlabPosition>();

        // Only a single block state can be inspected; any other pattern (for example a mix) leaves
        // both flags false and is placed as given.
        if (fill instanceof BlockStateHolder) {
            BlockStateHolder block = (BlockStateHolder) fill;
            BlockType type = ((BlockStateHolder) fill).getBlockType();
            // Matches on the lowercased type name. The TYPE property values bottom, top and double
            // give the three states used for lower half, upper half and full block.
            if (type.toString().toLowerCase().contains("slab")) {
                bottomBlock = block.with(PropertyKey.TYPE,"bottom");
                topBlock = block.with(PropertyKey.TYPE,"top");
                fullBlock = block.with(PropertyKey.TYPE,"double");
                moreDetailed = true;
            }
            // Blocks of these kinds join only through shared faces, so later steps insert extra
            // blocks wherever two samples touch only at an edge or corner.
            if (type.toString().toLowerCase().contains("fence") || type.toString().toLowerCase().contains("wall")
                    || type.toString().toLowerCase().contains("bars")) {
                fence = true;
            }
        }

        // Holds exactly three control points, start, control point and end, rebuilt on every pass
        // of the lowering loop.
        LinkedList<Vector3> vectors = new LinkedList<Vector3>();
        CuboidRegion cregion = (CuboidRegion) region;
        // Adding 0.5 on every axis puts both ends at block centres rather than at block corners.
        Vector3 start = cregion.getPos1().toVector3().add(0.5,0.5,0.5);
        Vector3 end = cregion.getPos2().toVector3().add(0.5,0.5,0.5);
        // The default width 1 becomes 0.75, which selects the single-line branch below through the
        // exact check width == 0.75. Width 3 becomes 2.75, the length of the cross line drawn at
        // each sample.
        width -= 0.25;

        // Ends 4 or fewer blocks apart are refused with the message at the bottom of the method.
        if (start.distance(end) > 4) {
            // The control point starts at the midpoint and moves toward the lower end by 0.75
            // times the height difference over the distance. Example: relative ends (0,0,0) and
            // (8,6,0) give distance 10 and modifier 0.45, so the midpoint (4,3,0) moves by
            // 0.45*(-4,-3,0) to (2.2,1.65,0). When both ends are level it stays at the midpoint.
            Vector3 center = Math3D.getCenter(start, end);
            double heightDifference = Math.abs(start.getY()-end.getY());
            double modifier = heightDifference/start.distance(end);
            modifier *= 0.75;
            if (end.getY() > start.getY()) {
                center = center.add(start.subtract(center).multiply(modifier));
            } else if (start.getY() > end.getY()) {
                center = center.add(end.subtract(center).multiply(modifier));
            }

            // Target length is the straight distance times (100 + extraLength - 7) percent. The
            // default 5 gives 98 percent, so a 10-block span needs a length of 9.8.
            double ropeSize = (start.distance(end)/100)*(100+extraLength-7);

            Set<BlockVector3> locs = new HashSet<BlockVector3>();
            // The Bukkit world with the same name as the player's WorldEdit world is passed to
            // every BezierSpline call.
            World world = Bukkit.getWorld(player.getWorld().getName());

            int size = 0;

            // lower the control point until the curve is long enough
            do {
                // Clearing first keeps the list at three points; each pass drops the control point
                // by 0.2 and measures again. The loop stops only once the returned length reaches
                // ropeSize.
                vectors.clear();
                vectors.add(start);
                center = center.add(0,-0.2,0);
                vectors.add(center);
                vectors.add(end);
                size = BezierSpline.curveLength(vectors, world);
            } while (size < ropeSize);

            // 100 samples per unit of target length: 9.8 gives 980 samples at t = 0, 1/980, and so
            // on. t never reaches 1, so the last sample lies just short of the end point.
            int max = (int) (ropeSize * 100);
            // This equality holds only when width was passed as exactly 1, because of the 0.25
            // subtracted above.
            if (width == 0.75) {
                // Starting from the start block lets the first sample be compared against a real
                // previous position.
                BlockVector3 vLast = start.toBlockPoint();
                for (int x = 0; x < max; x++) {
                    Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);
                    if (!moreDetailed) {
                        BlockVector3 vNext = v.toBlockPoint();
                        locs.add(vNext);
                        if (fence) {
                            // The Manhattan step between consecutive sample blocks: 1 means they
                            // share a face, and anything larger means the curve jumped across an
                            // edge or corner.
                            int changes = Math.abs(vLast.getBlockX() - vNext.getBlockX())
                                + Math.abs(vLast.getBlockY() - vNext.getBlockY())
                                + Math.abs(vLast.getBlockZ() - vNext.getBlockZ());
                            // Only steps larger than one face need connecting blocks; either way
                            // vLast moves on to the new block.
                            if (changes > 1) {
                                boolean fixed = false;
                                // Axis differences as doubles, so they can scale the 0.025 nudges
                                // below; each is usually -1, 0 or 1 but is not limited to that.
                                double diffX = vNext.getBlockX() - vLast.getBlockX();
                                double diffY = vNext.getBlockY() - vLast.getBlockY();
                                double diffZ = vNext.getBlockZ() - vLast.getBlockZ();
                                // The sample is pulled back 0.025 against the step on one changed
                                // axis, and the block it then falls in is added. For a two-axis
                                // step only the first changed axis in X, Y, Z order is used; for a
                                // three-axis step each axis adds one.
                                if (diffX != 0) {
                                    locs.add(v.add(-0.025*diffX,0,0).toBlockPoint());
                                    if (changes == 2) {
                                        fixed = true;
                                    }
                                }
                                // fixed stays false when changes is 3, so a corner step also adds
                                // Y and Z nudges.
                                if (diffY != 0 && !fixed) {
                                    locs.add(v.add(0,-0.025*diffY,0).toBlockPoint());
                                    if (changes == 2) {
                                        fixed = true;
                                    }
                                }
                                // Z is tried last, so it adds a block only when X or Y did not
                                // already handle a two-axis step.
                                if (diffZ != 0 && !fixed) {
                                    locs.add(v.add(0,0,-0.025*diffZ).toBlockPoint());
                                }                                
                                // vLast is read and updated only inside the fence branch; plain
                                // single-line mode never uses it.
                                vLast = vNext;
                            } else {
                                vLast = vNext;
                            }
                        }
                    }
                    else {
                        // Decides whether the sample lies in the upper half of its block, so that
                        // slab halves follow the curve at half-block resolution.
                        boolean isTop = false;

                        // Java's % keeps the sign of the dividend, so negative Y needs its own
                        // test. y = -0.3 gives -0.3 > -0.5, which is top, matching 0.7 within
                        // block -1; y = 2.6 gives 0.6 >= 0.5, also top.
                        if (v.getY() < 0) {
                            isTop = v.getY() % 1 > -0.5;
                        } else {
                            isTop = v.getY() % 1 >= 0.5;
                        }

                        if (isTop) {
                            // Upper-half hit: a new block gets TOP, an existing BOTTOM becomes
                            // FULL, and TOP or FULL stay as they are.
                            var bottom = BlockVector3.at(v.getBlockX(), v.getBlockY(), v.getBlockZ());
                            // Checking before writing keeps a later hit from downgrading FULL or
                            // flipping an already recorded half.
                            if (locations.containsKey(bottom)) {
                                if (locations.get(bottom).equals(SlabPosition.BOTTOM)) {
                                    locations.put(bottom, SlabPosition.FULL);
                                }
                            }
                            else {
                                locations.put(bottom, SlabPosition.TOP);
                            }
                        }
                        else {
                            // Lower-half hit, the mirror case: a new block gets BOTTOM, an
                            // existing TOP becomes FULL, and other states stay unchanged.
                            var top = BlockVector3.at(v.getBlockX(), v.getBlockY(), v.getBlockZ());
                            if (locations.containsKey(top)) {
                                if (locations.get(top).equals(SlabPosition.TOP)) {
                                    locations.put(top, SlabPosition.FULL);
                                }
                            }
                            else {
                                locations.put(top, SlabPosition.BOTTOM);
                            }
                        }
                    }
                }
            }
            else {
                // The cross line for the wide rope is built once from the straight start-to-end
                // chord, so its direction stays the same at every sample.
                double diffX = end.getX() - start.getX();
                double diffZ = end.getZ() - start.getZ();
                // Moving end to start's height makes diffXZ the horizontal distance only.
                double diffXZ = start.distance(end.setComponents(end.getX(), start.getY(), end.getZ()));

                // The offsets are the horizontal chord direction turned 90 degrees and scaled by
                // half the width. Ends 10 apart along +X with width 2.75 give start offset (0,
                // +1.375) and end offset (0, -1.375) in X and Z, a line across Z.
                double xStart = (diffZ / diffXZ) * (-width/2);
                double zStart = (diffX / diffXZ) * (width/2);
                double xEnd = (diffZ / diffXZ) * (width/2);
                double zEnd = (diffX / diffXZ) * (-width/2);
    
                // Uses the same sampling as the single-line branch; each sample contributes a full
                // horizontal cross line.
                for (int x = 0; x < max; x++) {
                    Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);
                    if (!moreDetailed) {
                        // The set removes the many repeats where neighbouring cross lines cover
                        // the same blocks.
                        locs.addAll(Math3D.lineBlocks(v.add(xStart,0,zStart), v.add(xEnd,0,zEnd)));
                    }
                    else {
                        // The offsets are purely horizontal, so every block on the cross line
                        // shares v's height and the half test on v.getY() applies to each of them.
                        for (BlockVector3 vec : Math3D.lineBlocks(v.add(xStart,0,zStart), v.add(xEnd,0,zEnd))) {
                            boolean isTop = false;
        
                            // Same sign-aware upper-half test as in the single-line slab branch.
                            if (v.getY() < 0) {
                                isTop = v.getY() % 1 > -0.5;
                            } else {
                                isTop = v.getY() % 1 >= 0.5;
                            }
                                
                            if (isTop) {
                                var bottom = BlockVector3.at(vec.getBlockX(), vec.getBlockY(), vec.getBlockZ());
                                if (locations.containsKey(bottom)) {
                                    if (locations.get(bottom).equals(SlabPosition.BOTTOM)) {
                                        locations.put(bottom, SlabPosition.FULL);
                                    }
                                }
                                else {
                                    locations.put(bottom, SlabPosition.TOP);
                                }
                            }
                            else {
                                var top = BlockVector3.at(vec.getBlockX(), vec.getBlockY(), vec.getBlockZ());
                                if (locations.containsKey(top)) {
                                    if (locations.get(top).equals(SlabPosition.TOP)) {
                                        locations.put(top, SlabPosition.FULL);
                                    }
                                }
                                else {
                                    locations.put(top, SlabPosition.BOTTOM);
                                }
                            }
                        }
                    }
                }
            }

            // Writing is deferred until every sample is collected, so each position is set once,
            // from the deduplicating set or from the map's final state.
            if (!moreDetailed) {
                for (BlockVector3 v : locs) {
                    editSession.setBlock(v, fill);
                }
            }
            else {
                // FULL becomes the double state, TOP the top state, and anything else (BOTTOM) the
                // bottom state.
                for (BlockVector3 v : locations.keySet()) {
                    SlabPosition pos = locations.get(v);
                    if (pos.equals(SlabPosition.FULL)) {
                        editSession.setBlock(v, fullBlock);
                    }
                    else if (pos.equals(SlabPosition.TOP)) {
                        editSession.setBlock(v, topBlock);
                    }
                    else {
                        editSession.setBlock(v, bottomBlock);
                    }
                }
            }

            // The count comes from the EditSession, so it includes every change this session has
            // made.
            bukkitPlayer.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
            Main.main.toolUsed();
        }
        else {
            // Reached when the two ends are 4 blocks apart or closer.
            bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
        }
    }

    // A tube follows the curve through the selection points, with the ball radius moving between
    // size1, size2 and optionally size3. The -n switch displaces the tube with noise.
    @Command(name = "/spike", aliases = {}, desc = "Creates spikes based on convex selection.")
    @CommandPermissions({"garnetor.tool.spike"})
    @Logging(Logging.LogMode.REGION)
    public void spikeCommand(
            Player player,
            @Selection Region region,
            @Arg(desc = "block") Pattern fill,
            EditSession editSession,
            @Arg(desc = "size1") double size1,
            @Arg(desc = "size2") double size2,
            @Arg(desc = "size3", def = "0") double size3,
            @Switch(name = 'n', desc = "adds noise to the spikes shape.") boolean noise
    )
    {
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
        // Both region types can supply two or more points, and the checks below rely on these two
        // concrete classes.
        if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion)) {
            bukkitPlayer.sendMessage(Main.prefix + "//spike only works with convex polyhedral selections and cuboid selections");
            return;
        }

        // Points are centred in X and Z but keep the integer Y of their block.
        LinkedList<Vector3> vectors = new LinkedList<Vector3>();
        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;
            // Points are added in the order getVertices returns them, and that order is the order
            // the curve passes through them.
            for (BlockVector3 vector : cpregion.getVertices()) {
                vectors.add(vector.toVector3().add(0.5,0.0,0.5));
            }
        } else {
            CuboidRegion cregion = (CuboidRegion) region;
            vectors.add(cregion.getPos1().toVector3().add(0.5,0.0,0.5));
            vectors.add(cregion.getPos2().toVector3().add(0.5,0.0,0.5));
        }
        World world = Bukkit.getWorld(player.getWorld().getName());
        Set<BlockVector3> locs = new HashSet<>();

        // A cuboid always gives two points, so this check fails only for a convex selection with
        // fewer than two vertices.
        if (vectors.size() > 1) {
            // Curves with a measured length of 5 or less are refused.
            int size = BezierSpline.curveLength(vectors, world);
            if (size > 5) {
                // 10 samples per unit of length: a length of 30 gives 300 samples.
                int max = size * 10;

                // Each run seeds three separate noise fields from fresh random values below
                // 1,000,000, so noisy spikes differ from run to run.
                Random r = new Random();
                OpenSimplexNoise openSimplexNoiseX = new OpenSimplexNoise(r.nextInt(1000000));
                OpenSimplexNoise openSimplexNoiseZ = new OpenSimplexNoise(r.nextInt(1000000));
                OpenSimplexNoise openSimplexNoiseY = new OpenSimplexNoise(r.nextInt(1000000));

                for (int x = 0; x < max; x++) {
                    Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);
                    if (noise) {
                        // All three fields are read at the sample's horizontal position divided by
                        // 20 and scaled by 5, then added to X, Y and Z. Because of the 20, the
                        // displacement changes gradually over distances of many blocks.
                        v = v.add(openSimplexNoiseX.eval(v.getX() / 20.0, v.getZ() / 20.0) * 5, openSimplexNoiseY.eval(v.getX() / 20.0, v.getZ() / 20.0) *
                            5, openSimplexNoiseZ.eval(v.getX() / 20.0, v.getZ() / 20.0) * 5);
                    }
                    double ballSize;
                    // With size3 = 0 the radius moves linearly from size1 to size2: size1 4, size2
                    // 0, max 300 and x 150 give 2.
                    if (size3 == 0) {
                        ballSize = size1 + ((size2 - size1) * ((double) x / (double) max));
                    } else {
                        // With size3 set, the first half goes size1 to size2 and the second half
                        // size2 to size3. Example: 2, 6, 1 and max 300 give 4 at x 75 and 3.5 at x
                        // 225.
                        if (x < (double) max / 2) {
                            ballSize = size1 + ((size2 - size1) * ((double) x / ((double) max / 2)));
                        } else {
                            ballSize = size2 + ((size3 - size2) * (((double) x - ((double) max / 2)) / ((double) max / 2)));
                        }
                    }
                    // Every position in the ball is rounded to a block and put in the set, so
                    // overlapping balls are written only once.
                    for (Vector3 ve : Math3D.getBlocksInRadius(v, ballSize)) {
                        locs.add(ve.toBlockPoint());
                    }
                }

                // All positions get the unchanged fill pattern; spike never switches to slab
                // halves.
                for (BlockVector3 v : locs) {
                    editSession.setBlock(v, fill);
                }

                bukkitPlayer.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
                Main.main.toolUsed();
            } else {
                bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
            }
        } else {
            bukkitPlayer.sendMessage(Main.prefix + "//spike requires at least 2 points");
        }
    }

    // Stamps repeating dash segments along the curve, each a cross line of the given width. -d
    // inserts a single dot in each gap, and -s keeps only the two outer edges of each cross line.
    @Command(name = "dashes", aliases = "/dashes", desc = "Creates dashes based on cuboid or convex selection.")
    @CommandPermissions({"garnetor.tool.dashes"})
    @Logging(Logging.LogMode.REGION)
    public void dashesCommand(
            Player player,
            @Selection Region region,
            @Arg(desc = "block") Pattern fill,
            EditSession editSession,
            @Arg(desc = "DashLength") double dash,
            @Arg(desc = "gapLength") double gap,
            @Arg(desc = "width", def = "0") double width,
            @Switch(name = 'd', desc = "adds dots in between the dashes.") boolean dotted,
            @Switch(name = 's', desc = "splits the dashed line into two.") boolean split
    )
            throws MaxChangedBlocksException {
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
        if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion)) {
            bukkitPlayer.sendMessage(Main.prefix + "//dashes only works with convex polyhedral selections and cuboid selections");
            return;
        }

        // In dotted mode a positive gap grows by 0.95, and dash keeps its value unless negative,
        // in which case it becomes 0.95.
        if (dotted) {
            if (gap > 0) {
                gap += 0.95;
            }
            // The dash is compared with <= later, so these adjustments shape how many samples fall
            // inside a dash.
            dash -= 0;
            if (dash < 0) {
                dash = 0.95;
            }
        }
        else {
            // Plain mode: a positive gap grows by 0.95 and dash shrinks by 1, floored at 0. Dash 3
            // and gap 2 become 2 and 2.95, a cycle of 4.95.
            if (gap > 0) {
                gap += 0.95;
            }
            dash -= 1;
            if (dash < 0) {
                dash = 0;
            }
        }

        // Split mode places only the two ends of each cross line, so the extra 0.5 widens the
        // space between the two parallel lines.
        if (split) {
            width += 0.5;
        }


        // Control points are built the same way as for spike: X and Z centred, integer Y, in
        // vertex order.
        LinkedList<Vector3> vectors = new LinkedList<Vector3>();
        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;
            for (BlockVector3 vector : cpregion.getVertices()) {
                vectors.add(vector.toVector3().add(0.5,0.0,0.5));
            }
        } else {
            CuboidRegion cregion = (CuboidRegion) region;
            vectors.add(cregion.getPos1().toVector3().add(0.5,0.0,0.5));
            vectors.add(cregion.getPos2().toVector3().add(0.5,0.0,0.5));
        }
        World world = Bukkit.getWorld(player.getWorld().getName());

        // Slab detection mirrors the rope command, without the fence case.
        if (vectors.size() > 1) {
            boolean moreDetailed = false;

            BlockStateHolder bottomBlock = (BlockStateHolder) new BaseBlock(44, 0);
            BlockStateHolder topBlock = (BlockStateHolder) new BaseBlock(44, 8);
            BlockStateHolder fullBlock = (BlockStateHolder) new BaseBlock(43, 0);

            List<BlockVector3> locs = new ArrayList<BlockVector3>();
            HashMap<BlockVector3, SlabPosition> locations = new HashMap<BlockVector3, SlabPosition>();

            if (fill instanceof BlockStateHolder) {
                BlockStateHolder block = (BlockStateHolder) fill;
                BlockType type = ((BlockStateHolder) fill).getBlockType();
                if (type.toString().toLowerCase().contains("slab")) {
                    bottomBlock = block.with(PropertyKey.TYPE,"bottom");
                    topBlock   = block.with(PropertyKey.TYPE,"top");
                    fullBlock   = block.with(PropertyKey.TYPE,"double");
                    moreDetailed = true;
                }
            }

            // Sampling density is 10 per unit of curve length, and curves of length 5 or less are
            // refused.
            int size = BezierSpline.curveLength(vectors, world);
            if (size > 5) {
                // lastLoc starts at the first control point, so the first sample adds its distance
                // from there to distanceCovered.
                Vector3 lastLoc = vectors.get(0);
                double distanceCovered = 0;
                boolean placedDot = false;
                int max = size * 10;
                for (int x = 0; x < max; x++) {
                    Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);
                    // A second sample 0.0001 steps further along gives the local direction of the
                    // curve at this point.
                    Vector3 v2 = BezierSpline.bezier((x + 0.0001) / (double) max, vectors, world);
                    
                    // These differences point backward along the curve; their sign only decides
                    // which side each cross-line end falls on, and the two ends cover both sides
                    // anyway.
                    double xDistance = v.getX() - v2.getX();
                    double zDistance = v.getZ() - v2.getZ();
                    double distance = v.distance(v2);
                    
                    // Dividing by the 3D step length turns the direction into a unit vector, so
                    // the X and Z parts used for the offsets are its horizontal share.
                    double multiplier = 1 / distance;
                    // Arc length since the last reset is summed from sample to sample.
                    distanceCovered += v.distance(lastLoc);
                    
                    boolean dot = false;

                    // Plain cycle: samples are drawn while distanceCovered <= dash and the counter
                    // resets once it passes dash + gap. With dash 2 and gap 2.95, arc 0 to 2 is
                    // drawn, then nothing until 4.95.
                    if (!dotted) {
                        if (distanceCovered > dash + gap) {
                            distanceCovered = 0;
                        }
                    }
                    else {
                        // placedDot lets only the first sample past dash + gap be drawn, giving
                        // one dot in the middle of each dotted gap.
                        if (distanceCovered > dash + gap && !placedDot) {
                            dot=true;
                            placedDot = true;
                        }
                        // The dotted cycle is dash + 2*gap long. Dash 3 and gap 1.95 give the dash
                        // up to 3, a dot just past 4.95, and a reset past 6.9.
                        if (distanceCovered > dash + (gap*2)) {
                            distanceCovered = 0;
                            placedDot = false;
                        }
                    }

                    // Must follow the distance update so the next sample measures only its own
                    // step.
                    lastLoc = v;

                    // A reset sets distanceCovered to 0, so the sample that triggered it is drawn
                    // and starts the next dash.
                    if (distanceCovered <= dash || dot) {
                        xDistance *= multiplier;
                        zDistance *= multiplier;

                        // The unit direction turned 90 degrees in the XZ plane, times half the
                        // width, gives two points level with the sample on opposite sides of it.
                        Vector3 vectorStart = Vector3.at(v.getX() + (zDistance * (width / 2)), (double) v.getY(),
                            v.getZ() - (xDistance * (width / 2)));
                        Vector3 vectorEnd = Vector3.at(v.getX() + (zDistance * (-width / 2)), (double) v.getY(),
                            v.getZ() - (xDistance * (-width / 2)));
                        // Without split the whole cross line is filled; with split only its two
                        // end blocks are.
                        if (!split) {
                            for (Vector3 ve : Math3D.line(vectorStart, vectorEnd)) {
                                if (!moreDetailed) { 
                                    locs.add(ve.toBlockPoint());
                                }
                                else {
                                    // Adding 1 and taking % again maps any Y to a fraction in
                                    // [0,1), so -0.3 gives 0.7 and counts as upper half in one
                                    // test.
                                    if ((ve.getY() % 1 + 1) % 1 >= 0.5) {
                                        var bottom = ve.toBlockPoint();
                                        if (locations.containsKey(bottom)) {
                                            if (locations.get(bottom).equals(SlabPosition.BOTTOM)) {
                                                locations.put(bottom, SlabPosition.FULL);
                                            }
                                        }
                                        else {
                                            locations.put(bottom, SlabPosition.TOP);
                                        }
                                    }
                                    else {
                                        var top = ve.toBlockPoint();
                                        if (locations.containsKey(top)) {
                                            if (locations.get(top).equals(SlabPosition.TOP)) {
                                                locations.put(top, SlabPosition.FULL);
                                            }
                                        }
                                        else {
                                            locations.put(top, SlabPosition.BOTTOM);
                                        }
                                    }
                                }
                            }
                        } else {
                            // vectorEnd has the same Y as vectorStart, so both get the state
                            // decided from vectorStart's map entry. The end block's own existing
                            // entry is not consulted.
                            if (!moreDetailed) {
                                locs.add(vectorStart.toBlockPoint());
                                locs.add(vectorEnd.toBlockPoint());
                            }
                            else {
                                // An upper-half hit writes TOP to new positions, and a prior
                                // BOTTOM at the start block upgrades both positions to FULL.
                                if ((vectorStart.getY() % 1 + 1) % 1 >= 0.5) {
                                    var bottom = vectorStart.toBlockPoint();
                                    if (locations.containsKey(bottom)) {
                                        if (locations.get(bottom).equals(SlabPosition.BOTTOM)) {
                                            locations.put(bottom, SlabPosition.FULL);
                                            locations.put(vectorEnd.toBlockPoint(), SlabPosition.FULL);
                                        }
                                    }
                                    else {
                                        locations.put(bottom, SlabPosition.TOP);
                                        locations.put(vectorEnd.toBlockPoint(), SlabPosition.TOP);
                                    }
                                }
                                else {
                                    var top = vectorStart.toBlockPoint();
                                    if (locations.containsKey(top)) {
                                        if (locations.get(top).equals(SlabPosition.TOP)) {
                                            locations.put(top, SlabPosition.FULL);
                                            locations.put(vectorEnd.toBlockPoint(), SlabPosition.FULL);
                                        }
                                    }
                                    else {
                                        locations.put(top, SlabPosition.BOTTOM);
                                        locations.put(vectorEnd.toBlockPoint(), SlabPosition.BOTTOM);
                                    }
                                }
                            }
                        }
                    }
                }

                // In slab mode only the map is written; in plain mode the list is written, and its
                // repeated positions are simply set again.
                if (moreDetailed) {
                    for (BlockVector3 v : locations.keySet()) {
                        SlabPosition pos = locations.get(v);
                        if (pos.equals(SlabPosition.FULL)) {
                            editSession.setBlock(v, fullBlock);
                        }
                        else if (pos.equals(SlabPosition.TOP)) {
                            editSession.setBlock(v, topBlock);
                        }
                        else {
                            editSession.setBlock(v, bottomBlock);
                        }
                    }
                }
                else {
                    for (BlockVector3 v : locs) {
                        editSession.setBlock(v, fill);
                    }
                }

                // Reports the session's change count; this command does not call toolUsed.
                bukkitPlayer.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
            } else {
                bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
            }
        }
        else {
            bukkitPlayer.sendMessage(Main.prefix + "//dashes requires at least 2 points");
        }
    }

    // A horizontal cross line of the given width follows the curve at each sample and is extended
    // downward by a fixed height or down to the terrain. -n bends the path with noise and -d
    // stacks down to the ground.
    @Command(name = "road", aliases = "/road", desc = "Creates roads based on convex selection.")
    @CommandPermissions({"garnetor.tool.road"})
    @Logging(Logging.LogMode.REGION)
    public void roadCommand(
            Player player,
            @Selection Region region,
            @Arg(desc = "block") Pattern fill,
            EditSession editSession,
            @Arg(desc = "width") double width,
            @Arg(desc = "height", def = "3") double height,
            @Switch(name = 'n', desc = "adds noise to the road shape.") boolean noise,
            @Switch(name = 'd', desc = "stacks down the road shape.") boolean stackdown
    )
            throws MaxChangedBlocksException {
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
        if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion)) {
            bukkitPlayer.sendMessage(Main.prefix + "//road only works with convex polyhedral selections and cuboid selections");
            return;
        }

        // The default height 3 becomes 2.5, the vertical length of each column below the curve;
        // values under 0.5 are floored to 0.
        height -= 0.5;
        if (height < 0.0) {
            height = 0.0;
        }

        // Control points follow the same rules as spike and dashes.
        LinkedList<Vector3> vectors = new LinkedList<Vector3>();
        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;
            for (BlockVector3 vector : cpregion.getVertices()) {
                vectors.add(vector.toVector3().add(0.5,0.0,0.5));
            }
        } else {
            CuboidRegion cregion = (CuboidRegion) region;
            vectors.add(cregion.getPos1().toVector3().add(0.5,0.0,0.5));
            vectors.add(cregion.getPos2().toVector3().add(0.5,0.0,0.5));
        }
        World world = Bukkit.getWorld(player.getWorld().getName());

        if (vectors.size() > 1) {
            boolean moreDetailed = false;

            BlockStateHolder bottomBlock = (BlockStateHolder) new BaseBlock(44, 0);
            BlockStateHolder topBlock = (BlockStateHolder) new BaseBlock(44, 8);
            BlockStateHolder fullBlock = (BlockStateHolder) new BaseBlock(43, 0);

            List<BlockVector3> locs = new ArrayList<BlockVector3>();
            HashMap<BlockVector3, SlabPosition> locations = new HashMap<BlockVector3, SlabPosition>();

            if (fill instanceof BlockStateHolder) {
                BlockStateHolder block = (BlockStateHolder) fill;
                BlockType type = ((BlockStateHolder) fill).getBlockType();
                if (type.toString().toLowerCase().contains("slab")) {
                    bottomBlock = block.with(PropertyKey.TYPE,"bottom");
                    topBlock   = block.with(PropertyKey.TYPE,"top");
                    fullBlock   = block.with(PropertyKey.TYPE,"double");
                    moreDetailed = true;
                }
            }

            int size = BezierSpline.curveLength(vectors, world);
            if (size > 5) {
                // Three samples per unit of length, coarser than the other commands, since each
                // sample already covers a full cross section.
                int max = size * 3;
                // Only X and Z noise fields exist, so road noise moves the path sideways and never
                // changes its height.
                Random r = new Random();
                OpenSimplexNoise openSimplexNoiseX = new OpenSimplexNoise(r.nextInt(1000000));
                OpenSimplexNoise openSimplexNoiseZ = new OpenSimplexNoise(r.nextInt(1000000));

                for (int x = 0; x < max; x++) {
                    Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);
                    Vector3 v2 = BezierSpline.bezier((x+0.0001) / (double) max, vectors, world);
                    if (noise) {
                        // The noise is scaled by 7/width, so a road 7 wide moves by up to 5 times
                        // the noise value and one 14 wide by half that.
                        v = v.add(openSimplexNoiseX.eval(v.getX()/20, v.getZ()/20)*5*(7/width),0,openSimplexNoiseZ.eval(v.getX()/20, v.getZ()/20)*5*(7/width));
                        // v2 is displaced by noise read at its own position, so the direction
                        // taken from v to v2 follows the noisy path.
                        v2 = v2.add(openSimplexNoiseX.eval(v2.getX()/20, v2.getZ()/20)*5*(7/width),0,openSimplexNoiseZ.eval(v2.getX()/20, v2.getZ()/20)*5*(7/width));
                    }
                    // The direction is normalized to unit length before it is turned into
                    // cross-line offsets.
                    double xDistance = v.getX() - v2.getX();
                    double zDistance = v.getZ() - v2.getZ();
                    double distance = v.distance(v2);

                    double multiplier = 1 / distance;

                    xDistance *= multiplier;
                    zDistance *= multiplier;

                    // The cross line's ends lie half the width to each side of the sample,
                    // perpendicular to the local direction and at the sample's height.
                    Vector3 vectorStart = Vector3.at(v.getX()+(zDistance*(width/2)),(double)v.getY(),v.getZ()-(xDistance*(width/2)));
                    Vector3 vectorEnd = Vector3.at(v.getX()+(zDistance*(-width/2)),(double)v.getY(),v.getZ()-(xDistance*(-width/2)));

                    // Every point on the cross line becomes the top of a column.
                    for (Vector3 ve : Math3D.line(vectorStart,vectorEnd)) {
                        if (!moreDetailed) {
                            if (stackdown) {
                                Vector3 vect = ve;
                                // Terrain is searched from the world minimum up to two blocks
                                // below the curve block. Non-slab stack-down fills from the curve
                                // block down while above that height.
                                int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 1 - 1);
                                // Y is compared as a double. With the curve at 70.0 and terrain
                                // reported at 60, blocks 70 down to 61 are added; at 70.3 block 60
                                // is added as well.
                                while (vect.getY() > maxHeight) {
                                    locs.add(vect.toBlockPoint());
                                    vect = vect.add(0, -1, 0);
                                }
                            }
                            else {
                                // Without stack-down each column is the block line from the point
                                // down by height, so 2.5 spans about three blocks.
                                for (BlockVector3 vec : Math3D.lineBlocks(ve, ve.add(0, -height, 0))) {
                                    locs.add(vec);
                                }
                            }
                        }
                        else {
                            // Slab columns mark each point on the vertical line by half, using the
                            // same merge rule as the other commands.
                            if (!stackdown) {
                                Vector3 vectorBottom = ve.add(0, -height, 0);
                                for (Vector3 vec : Math3D.line(ve, vectorBottom)) {
                                    // The fraction of Y in [0,1) decides the half: 0.5 or above is
                                    // the upper half.
                                    if ((vec.getY() % 1 + 1) % 1 >= 0.5) {
                                        var bottom = vec.toBlockPoint();
                                        if (locations.containsKey(bottom)) {
                                            if (locations.get(bottom).equals(SlabPosition.BOTTOM)) {
                                                locations.put(bottom, SlabPosition.FULL);
                                            }
                                        }
                                        else {
                                            locations.put(bottom, SlabPosition.TOP);
                                        }
                                    }
                                    else {
                                        var top = vec.toBlockPoint();
                                        if (locations.containsKey(top)) {
                                            if (locations.get(top).equals(SlabPosition.TOP)) {
                                                locations.put(top, SlabPosition.FULL);
                                            }
                                        }
                                        else {
                                            locations.put(top, SlabPosition.BOTTOM);
                                        }
                                    }
                                }
                            }
                            else {
                                // The top block becomes FULL when the point is in the upper half
                                // and BOTTOM otherwise, replacing any earlier state at that
                                // position.
                                if ((ve.getY() % 1 + 1) % 1 >= 0.5) {
                                    locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                                }
                                else {
                                    locations.put(ve.toBlockPoint(), SlabPosition.BOTTOM);
                                }
                                // Terrain is looked for from the world minimum up to two blocks
                                // below the curve block.
                                int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 1 - 1);
                                // The do-while always writes at least one FULL block below the
                                // top. With the top at 70 and terrain at 60, FULL is written from
                                // 69 down to 60.
                                do {
                                    ve = ve.add(0, -1, 0);
                                    locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                                } while (ve.getBlockY() > maxHeight);
                            }
                        }   
                    }
                }

                if (moreDetailed) {
                    for (BlockVector3 v : locations.keySet()) {
                        SlabPosition pos = locations.get(v);
                        if (pos.equals(SlabPosition.FULL)) {
                            editSession.setBlock(v, fullBlock);
                        }
                        else if (pos.equals(SlabPosition.TOP)) {
                            editSession.setBlock(v, topBlock);
                        }
                        else {
                            editSession.setBlock(v, bottomBlock);
                        }
                    }
                }
                else {
                    for (BlockVector3 v : locs) {
                        editSession.setBlock(v, fill);
                    }
                }

                bukkitPlayer.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
            } else {
                bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
            }
        }
        else {
            bukkitPlayer.sendMessage(Main.prefix + "//road requires at least 2 points");
        }
    }

    // The method carries both the com.sk89q.minecraft.util.commands annotation, whose usage and
    // help text list the arguments and the l and d flags, and the piston annotation that the
    // parameters below follow.
    @com.sk89q.minecraft.util.commands.Command(aliases = "/arch", usage = "<block> <width> [height] [PillarSize] [Amount] [ArchHeight]", desc = "Creates " +
        "arches based on a convex selection.", help = "Creates arches based on a convex selection.\n" +
        "The -l flag levels the height of the arches.\n" +
        "The -d flag stacks down the arches.", flags = "dl", min = 2, max = 6)
    @Command(name = "arch", aliases = "/arch", desc = "Creates arches based on a convex selection.")
    @CommandPermissions({"garnetor.tool.arch"})
    @Logging(Logging.LogMode.REGION)
    public void archCommand(
            Player player,
            @Selection Region region,
            @Arg(desc = "Block") Pattern fill,
            EditSession editSession,
            @Arg(desc = "Width") double width,
            @Arg(desc = "Height", def = "20") double height,
            @Arg(desc = "PillarSize", def = "5") double pillarSize,
            @Arg(desc = "Amount", def = "1") int amount,
            @Arg(desc = "ArchHeight", def = "75") double archHeight,
            @Switch(name = 'l', desc = "levels the height of the arches.") boolean level,
            @Switch(name = 'd', desc = "stacks down the arches.") boolean stackDown
    )
            throws MaxChangedBlocksException {
        // Each cross-line point at each sample hangs a column down from the curve. calcArchHeight
        // makes columns full height on pillar stretches and shorter along a parabola in between,
        // so the undersides form amount arches.
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
        if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion)) {
            bukkitPlayer.sendMessage(Main.prefix + "//arch only works with convex polyhedral selections and cuboid selections");
            return;
        }

        LinkedList<Vector3> vectors = new LinkedList<Vector3>();
        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;
            for (BlockVector3 vector : cpregion.getVertices()) {
                vectors.add(vector.toVector3().add(0.5,0,0.5));
            }
        } else {
            CuboidRegion cregion = (CuboidRegion) region;
            vectors.add(cregion.getPos1().toVector3().add(0.5,0,0.5));
            vectors.add(cregion.getPos2().toVector3().add(0.5,0,0.5));
        }
        World world = Bukkit.getWorld(player.getWorld().getName());

        if (vectors.size() > 1) {
            boolean moreDetailed = false;

            BlockStateHolder bottomBlock = (BlockStateHolder) new BaseBlock(44, 0);
            BlockStateHolder topBlock = (BlockStateHolder) new BaseBlock(44, 8);
            BlockStateHolder fullBlock = (BlockStateHolder) new BaseBlock(43, 0);

            List<BlockVector3> locs = new ArrayList<BlockVector3>();
            HashMap<BlockVector3, SlabPosition> locations = new HashMap<BlockVector3, SlabPosition>();
            
            if (fill instanceof BlockStateHolder) {
                BlockStateHolder block = (BlockStateHolder) fill;
                BlockType type = ((BlockStateHolder) fill).getBlockType();
                if (type.toString().toLowerCase().contains("slab")) {
                    bottomBlock = block.with(PropertyKey.TYPE,"bottom");
                    topBlock   = block.with(PropertyKey.TYPE,"top");
                    fullBlock   = block.with(PropertyKey.TYPE,"double");
                    moreDetailed = true;
                }
            }

            // size is the measured arc length, sizePassed the running length in the second pass,
            // and their ratio the progress fraction passed to calcArchHeight.
            double size = 0;
            double sizePassed = 0;
            // Starting at Integer.MAX_VALUE lets the first sample always become the lowest point.
            double lowestY = Integer.MAX_VALUE;
            Vector3 lastLocation = null;

            // 10 samples per unit of curve length, kept as a double so x / max divides in floating
            // point.
            double max = BezierSpline.curveLength(vectors, world) * 10;

            // measure the sampled curve length and its lowest point
            for (int x = 0; x < max; x++) {
                Vector3 v = BezierSpline.bezier((double) x / max, vectors, world);
                if (lastLocation != null) {
                    size += lastLocation.distance(v);
                }
                if (v.getY() < lowestY) {
                    lowestY = v.getY();
                }
                lastLocation = v;
            }
            // The reset makes the second pass sum lengths from the first sample again, over the
            // same samples, so sizePassed / size runs from 0 to 1.
            lastLocation = null;
            // The length is the summed sample distance from the first pass, not the BezierSpline
            // value; 5 or less is refused.
            if (size > 5) {
                for (int x = 0; x < max; x++) {
                    Vector3 v = BezierSpline.bezier((double) x / max, vectors, world);
                    if (lastLocation != null) {
                        // Summed in the same order as the first pass, so the final sample's
                        // fraction is exactly 1.
                        sizePassed += lastLocation.distance(v);
                    }
                    lastLocation = v;
                    // A second sample a tiny step further along gives the direction, as in road.
                    Vector3 v2 = BezierSpline.bezier((x+0.0001) / max, vectors, world);
                    double xDistance = v.getX() - v2.getX();
                    double zDistance = v.getZ() - v2.getZ();
                    double distance = v.distance(v2);
                    double multiplier = 1 / distance;
                    boolean isPillar = false;

                    xDistance *= multiplier;
                    zDistance *= multiplier;

                    Vector3 vectorStart = Vector3.at(v.getX()+(zDistance*(width/2)),(double)v.getY(),v.getZ()-(xDistance*(width/2)));
                    Vector3 vectorEnd = Vector3.at(v.getX()+(zDistance*(-width/2)),(double)v.getY(),v.getZ()-(xDistance*(-width/2)));

                    // calcArchHeight gets height - 1 and 1 is added back, so a pillar sample
                    // returns exactly height. Arch samples get height * (100 - archHeight)/100 - 1
                    // added. With height 20 and archHeight 75, arch columns are r*14.25 + 5 long:
                    // 5 at the arch middle (r = 0), rising to 19.25 near the pillars.
                    double modifiedHeigth = calcArchHeight(sizePassed / size, size, amount, pillarSize, height - 1, archHeight) + 1;
                    // Equality with height is the only pillar test; stack-down below applies to
                    // pillars and not to arch columns.
                    if (modifiedHeigth != height) {
                        modifiedHeigth += (height * ((100 - archHeight) / 100)) - 1;
                    }
                    else {
                        isPillar = true;
                    }

                    // Leveling lengthens each column by the sample's height above the curve's
                    // lowest point, so a sample at Y 70 on a curve whose lowest point is 64 hangs
                    // 6 blocks further.
                    if (level) {
                        modifiedHeigth += v.getY() - lowestY;
                    }

                    // Each point on the horizontal cross line gets its own column.
                    for (Vector3 ve : Math3D.line(vectorStart,vectorEnd)) {
                        if (!moreDetailed) {
                            // A stacked pillar adds the top block, then blocks from one below it
                            // while their Y stays above the terrain height.
                            if (stackDown && isPillar) {
                                locs.add(ve.toBlockPoint());
                                Vector3 vect = ve.add(0, -1, 0);
                                // Terrain is looked for from the world minimum up to two blocks
                                // below the point, as in road.
                                int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 2);
                                while (vect.getY() > maxHeight) {
                                    locs.add(vect.toBlockPoint());
                                    vect = vect.add(0, -1, 0);
                                }
                            }
                            else {
                                // Arch columns and unstacked pillars take the block line down by
                                // modifiedHeigth from the point.
                                for (BlockVector3 vec : Math3D.lineBlocks(ve, ve.add(0, -modifiedHeigth, 0))) {
                                    locs.add(vec);
                                }
                            }
                        }
                        else {
                            // Slab pillars with stack-down: the top is FULL or BOTTOM by half, and
                            // every block below it is FULL down to and including the terrain
                            // height.
                            if (stackDown && isPillar) {
                                boolean isTop = false;
        
                                if (v.getY() < 0) {
                                    isTop = v.getY() % 1 > -0.5;
                                } else {
                                    isTop = v.getY() % 1 >= 0.5;
                                }
                                if (isTop) {
                                    locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                                }
                                else {
                                    locations.put(ve.toBlockPoint(), SlabPosition.BOTTOM);
                                }
                                // The do-while always writes at least one block below the top,
                                // even when terrain lies level with it or higher.
                                int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 2);
                                do {
                                    ve = ve.add(0, -1, 0);
                                    locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                                } while (ve.getBlockY() > maxHeight);
                            }
                            else {
                                // Arch columns in slab mode mark halves along the vertical line
                                // with the same merge rule, so the column's lower end can finish
                                // as a half slab.
                                Vector3 vectorBottom = ve.add(0, -modifiedHeigth, 0);
                                for (Vector3 vec : Math3D.line(ve, vectorBottom)) {
                                    boolean isTop = false;
            
                                    if (vec.getY() < 0) {
                                        isTop = vec.getY() % 1 > -0.5;
                                    } else {
                                        isTop = vec.getY() % 1 >= 0.5;
                                    }
        
                                    if (isTop) {
                                        var bottom = vec.toBlockPoint();
                                        if (locations.keySet().contains(bottom)) {
                                            if (locations.get(bottom).equals(SlabPosition.BOTTOM)) {
                                                locations.put(bottom, SlabPosition.FULL);
                                            }
                                        }
                                        else {
                                            locations.put(bottom, SlabPosition.TOP);
                                        }
                                    }
                                    else {
                                        var top = vec.toBlockPoint();
                                        if (locations.keySet().contains(top)) {
                                            if (locations.get(top).equals(SlabPosition.TOP)) {
                                                locations.put(top, SlabPosition.FULL);
                                            }
                                        }
                                        else {
                                            locations.put(top, SlabPosition.BOTTOM);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (moreDetailed) {
                    for (BlockVector3 v : locations.keySet()) {
                        SlabPosition pos = locations.get(v);
                        if (pos.equals(SlabPosition.FULL)) {
                            editSession.setBlock(v, fullBlock);
                        }
                        else if (pos.equals(SlabPosition.TOP)) {
                            editSession.setBlock(v, topBlock);
                        }
                        else {
                            editSession.setBlock(v, bottomBlock);
                        }
                    }
                }
                else {
                    for (BlockVector3 v : locs) {
                        editSession.setBlock(v, fill);
                    }
                }

                bukkitPlayer.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
                Main.main.toolUsed();
            } else {
                bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
            }
        }
        else {
            bukkitPlayer.sendMessage(Main.prefix + "//arch requires at least 2 points");
        }
    }

    // Returns the full height on pillar parts, otherwise a parabolic arch height for the current segment.
    private double calcArchHeight(double distancePercentage, double totalLength, int amount, double poleLength, double height, double percentage) {
        // Progress 0 to 1 is split into amount equal segments, each with half a pillar at both
        // ends and an arch between them.
        double segmentLength = 1.0 / amount;
        // Fraction of the whole length taken by one segment's arch part: length 50, pole 5, amount
        // 1 gives (50 - 5)/50 = 0.9.
        double archSegment = ((totalLength - (poleLength * amount)) / totalLength) / amount;
        // Each end's pillar share works out to poleLength / (2 * totalLength), 0.05 in that
        // example, so touching segments form full pillars with half pillars at the two ends.
        double poleSegment = (segmentLength - archSegment) / 2;
        // Which segment the progress falls in; progress exactly 1 gives segment amount, with a
        // local fraction of about 0, which is pillar.
        int segment = (int) (distancePercentage * amount);
        // Local progress within the segment, rescaled to 0..1 on the next line.
        double segmentPercentage = distancePercentage - (segment * segmentLength);
        segmentPercentage /= segmentLength;
        // poleSegment * amount is the pillar share in local units: 0.05 in the example, so local
        // positions up to 0.05 or from 0.95 return the full height.
        if (segmentPercentage <= poleSegment * amount || segmentPercentage >= 1-(poleSegment * amount)) {
           return height;
        }
        // Cutting off the leading pillar and dividing by the arch width maps the arch part to
        // 0..1. With amount 2, length 100 and pole 5, local 0.6 becomes 0.55 / 0.9 = 0.611.
        double cutSegmentPercentage = segmentPercentage - (poleSegment * amount);
        // In the single-arch example, local 0.5 gives archPercentage 0.5 and local 0.2 gives 0.15
        // / 0.9 = 0.167.
        double archPercentage = cutSegmentPercentage / ((segmentLength - (poleSegment * 2)) * amount);
        // The parabola (2(p - 0.5))^2 is 0 at the arch middle and 1 at its ends: p = 0.167 gives
        // 0.444 and p = 0.611 gives about 0.049.
        double result = Math.pow(2*(archPercentage-0.5), 2);
        // Scaling by percentage/100 means archHeight 75 lets arch columns reach at most 75 percent
        // of the height passed in.
        return result * height * (percentage / 100);
    }
}
