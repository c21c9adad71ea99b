/*
 * Builds a roof-shaped mass of blocks along a smooth curve through the points of a player's convex
 * polyhedral or cuboid selection. roofCommand turns the selection into control points and may add
 * extra points along each segment. It then walks the curve in small steps, and at each step lays a
 * cross-section perpendicular to the curve whose height rises linearly from both edges to a peak
 * at the centre. Every position goes to a RoofRenderer, which only collects positions; the world
 * is changed once, by render at the end. A slab fill picks a renderer that places half slabs by
 * fractional height and merges a top and a bottom half into a double slab.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.SlabPosition;
import com.garnetor.core.util.Math3D;
import com.garnetor.core.util.OpenSimplexNoise;
import com.garnetor.core.util.PlayerUtil;
import com.garnetor.core.util.ResolutionUtil;
import com.garnetor.core.util.curve.BezierSpline;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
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
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

/**
 * Holds the roof command; RoofHandlerRegistration binds it to a command manager together with its
 * permission condition.
 */
@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class RoofHandler {
    /**
     * Rejects a null WorldEdit but keeps no reference to it.
     */
    public RoofHandler(WorldEdit worldEdit) {
        Preconditions.checkNotNull(worldEdit);
    }

    /**
     * Arguments arrive already converted by RoofHandlerRegistration. Width is the full span across
     * the curve and height the peak above it (default 3). Flags n, d, b, h and p toggle noise,
     * stacking down to terrain, tapered ends, hollowness and extra points along each segment.
     */
    @Command(name = "roof", aliases = {
            "/roof"}, desc = "Creates roofs based on your selection.\nCan only be used with convex polyhedral and cuboid selections.")
    @CommandPermissions("garnetor.tool.roof")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void roofCommand(Player player, @Selection Region region, @Arg(desc = "block") Pattern fill, EditSession editSession, @Arg(desc = "width") double width, @Arg(desc = "height", def = "3") double height, @Switch(name = 'n', desc = "adds noise to the roof shape.") boolean noise, @Switch(name = 'd', desc = "stacks down the roof shape.") boolean stackdown, @Switch(name = 'b', desc = "adds bevel to the roof shape.") boolean bevel, @Switch(name = 'h', desc = "keeps roof hollow.") boolean hollow, @Switch(name = 'p', desc = "uses straighter lines instead") boolean poly) throws MaxChangedBlocksException {
        org.bukkit.entity.Player bukkitPlayer = PlayerUtil.bukkitPlayer(player);
        List<Vector3> vectors = new LinkedList<>();
        if (region instanceof ConvexPolyhedralRegion) {
            ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;
            for (BlockVector3 vector : cpregion.getVertices()) {
                // Adding 0.5 on x and z moves each vertex from a block corner to the block centre,
                // so the curve runs through the middle of the selected blocks.
                vectors.add(vector.toVector3().add(0.5, 0, 0.5));
            }
        } else {
            if (!(region instanceof CuboidRegion)) {
                bukkitPlayer.sendMessage(Main.prefix + "//roof only works with convex polyhedral selections and cuboid selections");
                return;
            }

            CuboidRegion cregion = (CuboidRegion) region;
            vectors.add(cregion.getPos1().toVector3().add(0.5, 0, 0.5));
            vectors.add(cregion.getPos2().toVector3().add(0.5, 0, 0.5));
        }

        // Only a polyhedral selection with fewer than two vertices can fail here, since a cuboid
        // always yields two points.
        if (vectors.size() < 2) {
            bukkitPlayer.sendMessage(Main.prefix + "//roof requires at least 2 points");
            return;
        }

        // Rebuilds the list with collinear points inserted between consecutive originals. A
        // segment over 50 blocks gets points at one quarter, one half and three quarters, one over
        // 10 gets its midpoint, and shorter ones get none. Example: (0,0,0) to (60,0,0) becomes x
        // = 0, 15, 30, 45, 60. The first point has no predecessor, so it is copied as is.
        if (poly) {
            List<Vector3> vectorsCopy = vectors;
            vectors = new LinkedList<>();
            int x = 0;

            for (Vector3 v : vectorsCopy) {
                if (x != 0) {
                    Vector3 start = vectorsCopy.get(x - 1);
                    double distance = v.distance(start);
                    Vector3 center = Math3D.getCenter(v, start);
                    if (distance > 50.0D) {
                        vectors.add(Math3D.getCenter(center, start));
                        vectors.add(center);
                        vectors.add(Math3D.getCenter(v, center));
                    } else if (distance > 10.0D) {
                        vectors.add(center);
                    }

                    vectors.add(v);
                } else {
                    vectors.add(v);
                }
                ++x;
            }
        }

        RoofRenderer roof = RoofRenderer.of(fill);
        // lengthResolution is samples per unit of curve length and widthResolution samples per
        // unit across; apexThreshold is how close to the centre, or to an edge, a sample must be
        // to count as the peak or a side.
        int lengthResolution = 5;
        int widthResolution = 5;
        double apexThreshold = 0.15D;
        // scale is height/4 for slab fills and height/8 otherwise, and ResolutionUtil derives the
        // new sampling density from it. Dividing apexThreshold by that density keeps the peak band
        // narrow as samples get denser.
        if (hollow) {
            double scale = height * (roof.isDetailed() ? 0.25D : 0.125D);
            widthResolution = ResolutionUtil.minimumOr((min) -> {
                return min * scale;
            });
            apexThreshold /= (double) widthResolution;
            if (bevel) {
                lengthResolution = ResolutionUtil.minimumOr((min) -> {
                    return min * (scale / 2.0D);
                });
            }
        }

        World world = Bukkit.getWorld(player.getWorld().getName());
        // This length drives both the size check and the number of steps; at 5 or less nothing is
        // built.
        int size = BezierSpline.curveLength(vectors, world);
        if (size <= 5) {
            bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
        } else {
            // step/max is the curve parameter, running from 0 to just below 1.
            int max = size * lengthResolution;
            // Because max is size × lengthResolution, this is lengthResolution / 5 in integer
            // division. It is 1 by default, so nothing is skipped. With lengthResolution 10 it is
            // 2, so the untapered middle is still sampled at 5 per unit.
            int nonBevelStep = max / (size * 5);
            // Steps over which each end tapers. Example: width 9 and lengthResolution 5 give 15
            // steps, so step 6 gets multiplier 6/15 = 0.4 and its height is capped at 0.4 ×
            // height.
            int bevelLength = (int) (width / 3.0D * (double) lengthResolution);
            Random random = new Random();
            // Two separately seeded noise fields give the x and z offsets; the random seeds make
            // the noise differ on each run.
            OpenSimplexNoise openSimplexNoiseX = new OpenSimplexNoise(random.nextInt(1000000));
            OpenSimplexNoise openSimplexNoiseZ = new OpenSimplexNoise(random.nextInt(1000000));

            int step;
            for (step = 0; step < max; ++step) {
                // First and last step; on a hollow roof with stacking, these cross-sections are
                // stacked in full.
                boolean isEnd = step == 0 || step == max - 1;
                double multiplier = 1.0D;
                if (bevel) {
                    if (step < bevelLength) {
                        multiplier = (double) step / (double) bevelLength;
                    } else if (step > max - bevelLength) {
                        multiplier = (double) (max - step) / (double) bevelLength;
                    } else if (nonBevelStep > 1) {
                        step += nonBevelStep - 1;
                    }
                }

                // a second point just ahead on the curve gives the direction at this step
                Vector3 v = BezierSpline.bezier((double) step / (double) max, vectors, world);
                Vector3 v2 = BezierSpline.bezier(((double) step + 1.0E-4D) / (double) max, vectors, world);
                if (noise) {
                    // Both points are shifted with the same fields, sampled at position/20, so the
                    // direction between them stays meaningful. The amplitude is 5 × 7 / width
                    // times the noise value, so a width-7 roof moves by 5 × noise and narrower
                    // roofs move more.
                    v = v.add(openSimplexNoiseX.eval(v.getX() / 20.0D, v.getZ() / 20.0D) * 5.0D * (7.0D / width), 0.0D, openSimplexNoiseZ.eval(v.getX() / 20.0D, v.getZ() / 20.0D) * 5.0D * (7.0D / width));
                    v2 = v2.add(openSimplexNoiseX.eval(v2.getX() / 20.0D, v2.getZ() / 20.0D) * 5.0D * (7.0D / width), 0.0D, openSimplexNoiseZ.eval(v2.getX() / 20.0D, v2.getZ() / 20.0D) * 5.0D * (7.0D / width));
                }

                // Normalises v − v2; xDistance and zDistance are the horizontal parts of that unit
                // vector, pointing back along the curve.
                double multiplier1 = 1.0D / v.distance(v2);
                double xDistance = (v.getX() - v2.getX()) * multiplier1;
                double zDistance = (v.getZ() - v2.getZ()) * multiplier1;
                // (z, −x) is horizontal and perpendicular to the curve direction, so the two ends
                // sit half the width on either side of v, at the curve's height.
                Vector3 vectorStart = Vector3.at(v.getX() + zDistance * (width / 2.0D), v.getY(), v.getZ() - xDistance * (width / 2.0D));
                Vector3 vectorEnd = Vector3.at(v.getX() + zDistance * (-width / 2.0D), v.getY(), v.getZ() - xDistance * (-width / 2.0D));
                // Equals width only where the curve is level, because a slope moves part of the
                // unit vector into y. Example: direction (0.6, 0.8, 0) with width 10 gives a span
                // of 6.
                double realWidth = vectorStart.distance(vectorEnd);

                for (Vector3 bottom : Math3D.line(vectorStart, vectorEnd, (int) (realWidth * (double) widthResolution))) {
                    double currentHeight = 0.0D;
                    boolean isSide = false;
                    double startDistance = bottom.distance(vectorStart);
                    double halfWidth = realWidth / 2.0D;
                    // Samples within apexThreshold of the centre get full height; the others rise
                    // linearly from 0 at either edge. Example: realWidth 8, height 3, a sample 2
                    // from vectorStart gets 3 × 2 / 4 = 1.5. isSide marks samples within
                    // apexThreshold of an edge.
                    if (startDistance > halfWidth - apexThreshold && startDistance < halfWidth + apexThreshold) {
                        currentHeight = height;
                    } else if (startDistance > halfWidth) {
                        double endDistance = realWidth - startDistance;
                        currentHeight = height * (endDistance / halfWidth);
                        isSide = endDistance <= apexThreshold;
                    } else {
                        currentHeight = height * (startDistance / halfWidth);
                        isSide = startDistance <= apexThreshold;
                    }

                    currentHeight = Math.min(multiplier * height, currentHeight);
                    Vector3 top = bottom.add(0.0D, currentHeight, 0.0D);
                    boolean isStackingDown = stackdown;
                    // On hollow roofs, stacking applies only to the end steps and the edge
                    // samples.
                    if (stackdown && hollow) {
                        isStackingDown = isEnd || isSide;
                    }

                    // A hollow sample adds only its top point; otherwise a vertical line from the
                    // curve height to the top fills the column.
                    if (hollow && !isStackingDown) {
                        roof.add(top);
                    } else {
                        for (Vector3 vec : Math3D.line(bottom, top)) {
                            roof.add(vec);
                        }
                    }

                    if (isStackingDown) {
                        // Searches for the highest terrain block from the world minimum up to top
                        // y − 2 − currentHeight. Example: top at y 70 with currentHeight 3
                        // searches up to y 65.
                        int maxHeight = editSession.getHighestTerrainBlock(top.getBlockX(), top.getBlockZ(), editSession.getMinY(), (int) (top.getBlockY() - 1 - 1 - currentHeight));
                        // The do-while adds at least one block below the base, even when terrain
                        // reaches above the search limit. FULL makes a slab renderer store a full
                        // block here.
                        do {
                            bottom = bottom.add(0, -1, 0);
                            roof.add(bottom.toBlockPoint(), SlabPosition.FULL);
                        } while (bottom.getBlockY() > maxHeight);
                    }
                }
            }

            roof.render(editSession);
            bukkitPlayer.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
        }
    }

    private interface RoofRenderer {
        /**
         * A single block state whose type name contains "slab" gets the slab renderer with its
         * bottom, top and double variants; any other pattern gets BasicRoofRenderer.
         */
        static RoofRenderer of(Pattern fill) {
            if (fill instanceof BlockStateHolder) {
                BlockStateHolder<?> block = (BlockStateHolder<?>) fill;
                if (block.getBlockType().toString().toLowerCase(Locale.ROOT).contains("slab")) {
                    return new DetailedRoofRenderer(block.with(PropertyKey.TYPE, "bottom"), block.with(PropertyKey.TYPE, "top"), block.with(PropertyKey.TYPE, "double"));
                }
            }

            return new BasicRoofRenderer(fill);
        }

        default boolean isDetailed() {
            return false;
        }

        default void add(Vector3 vec) {
            this.add(vec, SlabPosition.TOP, SlabPosition.BOTTOM);
        }

        default void add(Vector3 vec, SlabPosition top, SlabPosition bottom) {
            // floor keeps the fraction in [0, 1), also for negative y. Example: y 64.7 gives 0.7,
            // a TOP at block y 64; y 64.2 gives a BOTTOM.
            double abs = vec.getY() - Math.floor(vec.getY());
            SlabPosition position = abs % 1.0D >= 0.5D ? top : bottom;
            this.add(vec.toBlockPoint(), position);
        }

        void add(BlockVector3 vec, SlabPosition position);

        void render(EditSession editSession);
    }

    /**
     * The set holds each position once; the slab position is ignored and every block gets the fill
     * pattern.
     */
    private static class BasicRoofRenderer implements RoofRenderer {
        private final Set<BlockVector3> locs = new HashSet<>();
        private final Pattern fill;

        BasicRoofRenderer(Pattern fill) {
            this.fill = fill;
        }

        public void add(BlockVector3 vec, SlabPosition position) {
            this.locs.add(vec);
        }

        public void render(EditSession editSession) {
            for (BlockVector3 v : this.locs) {
                editSession.setBlock(v, this.fill);
            }
        }
    }

    /**
     * Keeps one slab position per block, so halves from different samples can merge before
     * anything is placed.
     */
    private static class DetailedRoofRenderer implements RoofRenderer {
        private final Map<BlockVector3, SlabPosition> locations = new HashMap<>();
        private final BlockStateHolder<?> bottomBlock;
        private final BlockStateHolder<?> topBlock;
        private final BlockStateHolder<?> fullBlock;

        public DetailedRoofRenderer(BlockStateHolder<?> bottomBlock, BlockStateHolder<?> topBlock, BlockStateHolder<?> fullBlock) {
            this.bottomBlock = bottomBlock;
            this.topBlock = topBlock;
            this.fullBlock = fullBlock;
        }

        public boolean isDetailed() {
            return true;
        }

        private static boolean isTopAndBottom(SlabPosition top, SlabPosition bottom) {
            return top == SlabPosition.TOP && bottom == SlabPosition.BOTTOM;
        }

        private static boolean canCombineToFull(SlabPosition existing, SlabPosition desired) {
            return isTopAndBottom(existing, desired) || isTopAndBottom(desired, existing);
        }

        /**
         * A first entry or a FULL overwrites. A TOP meeting a BOTTOM, in either order, becomes
         * FULL. Any other repeat keeps the existing value, so a FULL is never turned back into a
         * half.
         */
        public void add(BlockVector3 vec, SlabPosition position) {
            SlabPosition existing = this.locations.get(vec);
            if (existing != null && position != SlabPosition.FULL) {
                if (canCombineToFull(existing, position)) {
                    this.locations.put(vec, SlabPosition.FULL);
                }
            } else {
                this.locations.put(vec, position);
            }
        }

        private BlockStateHolder<?> slabPositionToBlock(SlabPosition position) {
            switch (position) {
                case BOTTOM:
                    return this.bottomBlock;
                case TOP:
                    return this.topBlock;
                // FULL maps to the double-slab state.
                default:
                    return this.fullBlock;
            }
        }

        public void render(EditSession editSession) {
            for (Map.Entry<BlockVector3, SlabPosition> entry : this.locations.entrySet()) {
                editSession.setBlock(entry.getKey(), (Pattern) this.slabPositionToBlock(entry.getValue()));
            }
        }
    }
}
