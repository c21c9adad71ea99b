/*
 * Builds a roof-shaped mass of blocks along a spline through the corners of the player's
 * selection. roofCommand collects control points from a convex polyhedral or cuboid region and
 * walks BezierSpline along the curve in fixed steps. At each step it measures the local direction,
 * lays a cross-section line at right angles to it and raises each point of that line into a
 * triangular profile. Switches add bevelled ends, noise, hollowness or stacking down to the
 * terrain. Every block position goes into a RoofRenderer, which removes duplicates. For slab fills
 * it merges overlapping top and bottom halves into double slabs, and only then are the blocks
 * written to the EditSession.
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

@CommandContainer(
        superTypes = CommandPermissionsConditionGenerator.Registration.class
)
public class RoofHandler {

    /**
     * The WorldEdit instance is only checked for null and is not kept.
     */
    public RoofHandler(WorldEdit worldEdit) {
        Preconditions.checkNotNull(worldEdit);
    }

    /**
     * Width has no default and must be given; height defaults to 3.
     */
    @Command(
            name = "roof",
            aliases = {"/roof"},
            desc = "Creates roofs based on your selection.\nCan only be used with convex polyhedral and cuboid selections."
    )
    @CommandPermissions("garnetor.tool.roof")
    @Logging(Logging.LogMode.REGION)
    public void roofCommand(final Player player, final @Selection Region region,
                            @Arg(desc = "block") final Pattern fill,
                            final EditSession editSession,
                            @Arg(desc = "width") final double width,
                            @Arg(desc = "height", def = "3") final double height,
                            @Switch(name = 'n', desc = "adds noise to the roof shape.") final boolean noise,
                            @Switch(name = 'd', desc = "stacks down the roof shape.") final boolean stackdown,
                            @Switch(name = 'b', desc = "adds bevel to the roof shape.") final boolean bevel,
                            @Switch(name = 'h', desc = "keeps roof hollow.") final boolean hollow
    ) throws MaxChangedBlocksException {
        // The Bukkit player is used only to send chat messages.
        final org.bukkit.entity.Player bukkitPlayer = PlayerUtil.bukkitPlayer(player);

        final List<Vector3> vectors = new LinkedList<>();
        if (region instanceof ConvexPolyhedralRegion) {
            final ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;
            for (BlockVector3 vector : cpregion.getVertices()) {
                // Adding 0.5 on x and z moves each corner to the centre of its block column, so
                // the spline runs through block centres.
                vectors.add(vector.toVector3().add(0.5, 0, 0.5));
            }
        } else if (region instanceof CuboidRegion) {
            final CuboidRegion cregion = (CuboidRegion) region;
            vectors.add(cregion.getPos1().toVector3().add(0.5, 0, 0.5));
            vectors.add(cregion.getPos2().toVector3().add(0.5, 0, 0.5));
        } else {
            bukkitPlayer.sendMessage(Main.prefix + "//roof only works with convex polyhedral selections and cuboid selections");
            return;
        }
        // A cuboid always gives exactly two points, so this check can only reject convex
        // polyhedral selections with fewer than two vertices.
        if (vectors.size() < 2) {
            bukkitPlayer.sendMessage(Main.prefix + "//roof requires at least 2 points");
            return;
        }
        // Chosen before the resolutions because a slab fill (detailed renderer) doubles the
        // hollow-mode scale.
        RoofRenderer roof = RoofRenderer.of(fill);

        int lengthResolution = 5;
        int widthResolution = 5;
        double apexThreshold = 0.15;
        // Hollow roofs keep only a thin surface, so the sampling density is taken from
        // ResolutionUtil scaled by height; for example, height 3 with a slab fill gives scale
        // 0.75. The apex band shrinks by the same factor so it stays about one sample wide.
        if (hollow) {
            final double scale = height * (roof.isDetailed() ? 0.25 : 0.125);
            widthResolution = ResolutionUtil.minimumOr(min -> min * scale);
            apexThreshold /= widthResolution;
            if (bevel) {
                lengthResolution = ResolutionUtil.minimumOr(min -> min * (scale / 2.0));
            }
        }

        final World world = Bukkit.getWorld(player.getWorld().getName());

        // The curve length sets how many steps are taken; a result of 5 or less is rejected before
        // any block is placed.
        int size = BezierSpline.curveLength(vectors, world);
        if (size <= 5) {
            bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
            return;
        }

        // nonBevelStep works out to lengthResolution / 5 with integer division: 1 for the default
        // resolution of 5, so nothing is skipped, but a bevel resolution of 15 gives 3.
        final int max = size * lengthResolution;
        final int nonBevelStep = max / (size * 5);
        // The bevel ramps over a third of the width, in steps; for example, width 9 with
        // lengthResolution 5 gives bevelLength 15.
        int bevelLength = (int) ((width / 3) * lengthResolution);

        // Two independently seeded noise fields, fresh for every command, displace x and z
        // separately, so each run gives a different wobble.
        Random r = new Random();
        OpenSimplexNoise openSimplexNoiseX = new OpenSimplexNoise(r.nextInt(1000000));
        OpenSimplexNoise openSimplexNoiseZ = new OpenSimplexNoise(r.nextInt(1000000));
        for (int step = 0; step < max; step++) {

            // Marks the first and last cross-sections, which hollow stack-down mode fills to close
            // the roof's ends.
            final boolean isEnd = step == 0 || step == max - 1;
            double maxHeightBevel = 1;
            if (bevel) {
                // The height cap rises linearly from 0 to 1 over the first bevelLength steps and
                // falls again over the last ones; with bevelLength 15, step 6 caps the roof at 0.4
                // × height.
                if (step < bevelLength) {
                    maxHeightBevel = (double) step / bevelLength;
                } else if (step > max - bevelLength) {
                    maxHeightBevel = (double) (max - step) / bevelLength;
                } else if (nonBevelStep > 1) {
                    // Between the bevels the loop jumps ahead, so the extra length resolution is
                    // spent only on the bevelled ends.
                    step += nonBevelStep - 1;
                }
            }
            Vector3 v = BezierSpline.bezier((double) step / max, vectors, world);
            // A second point a tiny parameter step ahead gives the local direction of the curve.
            Vector3 v2 = BezierSpline.bezier((step + 0.0001) / max, vectors, world);

            if (noise) {
                // The noise is sampled at a 1/20 horizontal scale and its strength falls as width
                // grows; v2 gets the same kind of offset, so the measured direction still follows
                // the displaced curve.
                v = v.add(openSimplexNoiseX.eval(v.getX() / 20, v.getZ() / 20) * 5 * (7 / width), 0,
                        openSimplexNoiseZ.eval(v.getX() / 20, v.getZ() / 20) * 5 * (7 / width));
                v2 = v2.add(openSimplexNoiseX.eval(v2.getX() / 20, v2.getZ() / 20) * 5 * (7 / width), 0,
                        openSimplexNoiseZ.eval(v2.getX() / 20, v2.getZ() / 20) * 5 * (7 / width));
            }

            // Dividing by the 3D distance between the two points gives roughly a unit direction.
            // When the spline climbs or falls, its horizontal part is shorter than 1, so realWidth
            // can come out below width.
            final double multiplier = 1 / v.distance(v2);
            final double xDistance = (v.getX() - v2.getX()) * multiplier;
            final double zDistance = (v.getZ() - v2.getZ()) * multiplier;

            // Rotating the direction to (z, −x) gives the horizontal perpendicular; the
            // cross-section runs from +width/2 to −width/2 across the curve.
            final Vector3 vectorStart = Vector3.at(v.getX() + (zDistance * (width / 2D)), v.getY(),
                    v.getZ() - (xDistance * (width / 2D)));
            final Vector3 vectorEnd = Vector3.at(v.getX() + (zDistance * (-width / 2D)), v.getY(),
                    v.getZ() - (xDistance * (-width / 2D)));
            final double realWidth = vectorStart.distance(vectorEnd);

            // The number of samples across the cross-section is realWidth × widthResolution, for
            // example 7 × 5 = 35.
            for (Vector3 bottom : Math3D.line(vectorStart, vectorEnd, (int) (realWidth * widthResolution))) {
                double currentHeight;
                final boolean isSide;
                final double startDistance = bottom.distance(vectorStart);
                final double halfWidth = realWidth / 2D;
                // Points within apexThreshold of the middle form the ridge and take the full
                // height.
                if (startDistance > halfWidth - apexThreshold && startDistance < halfWidth + apexThreshold) {
                    currentHeight = height;
                    isSide = false;
                } else if (startDistance > halfWidth) {
                    double endDistance = realWidth - startDistance;
                    // Each side slopes linearly toward its own edge; with realWidth 8, height 3, a
                    // point 2 from the start edge gets 3 × 2/4 = 1.5. A point within apexThreshold
                    // of an edge counts as a side.
                    currentHeight = height * (endDistance / halfWidth);
                    isSide = endDistance <= apexThreshold;
                } else {
                    currentHeight = height * (startDistance / halfWidth);
                    isSide = startDistance <= apexThreshold;
                }
                // The bevel cap from above limits every column, lowering the ridge near the ends.
                currentHeight = Math.min(maxHeightBevel * height, currentHeight);

                Vector3 top = bottom.add(0, currentHeight, 0);
                boolean isStackingDown = stackdown;
                // In hollow mode, stacking down applies only to end cross-sections and side edges,
                // so only the roof's rim reaches the ground.
                if (stackdown && hollow) {
                    isStackingDown = isEnd || isSide;
                }
                // A hollow, non-stacked column adds only its top point; otherwise the whole
                // vertical line from base to top is added.
                if (hollow && !isStackingDown) {
                    roof.add(top);
                } else {
                    for (Vector3 vec : Math3D.line(bottom, top)) {
                        roof.add(vec);
                    }
                }
                if (isStackingDown) {
                    // Looks for the highest terrain block in this column, from the world minimum
                    // up to about currentHeight plus two blocks below the top point.
                    final int maxHeight = editSession.getHighestTerrainBlock(top.getBlockX(), top.getBlockZ(),
                            editSession.getMinY(), (int) ((top.getBlockY() - 1) - 1 - currentHeight));

                    // The do-while adds at least one full block below the base, then keeps going
                    // down until it reaches the terrain height found above.
                    do {
                        bottom = bottom.add(0.0, -1.0D, 0.0);
                        roof.add(bottom.toBlockPoint(), SlabPosition.FULL);
                    } while (bottom.getBlockY() > maxHeight);
                }
            }
        }

        // Blocks are written only after all positions are collected, so overlapping samples are
        // set once.
        roof.render(editSession);

        bukkitPlayer.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
    }

    private interface RoofRenderer {
        /**
         * Any block state whose type name contains "slab" gets the detailed renderer, with bottom,
         * top and double variants taken from it; any other pattern is placed whole.
         */
        static RoofRenderer of(final Pattern fill) {
            if (fill instanceof BlockStateHolder) {
                BlockStateHolder<?> block = (BlockStateHolder<?>) fill;
                if (block.getBlockType().toString().toLowerCase(Locale.ROOT).contains("slab")) {
                    return new DetailedRoofRenderer(
                            block.with(PropertyKey.TYPE, "bottom"),
                            block.with(PropertyKey.TYPE, "top"),
                            block.with(PropertyKey.TYPE, "double")
                    );
                }
            }
            return new BasicRoofRenderer(fill);
        }

        default boolean isDetailed() {
            return false;
        }

        default void add(final Vector3 vec) {
            add(vec, SlabPosition.TOP, SlabPosition.BOTTOM);
        }

        default void add(final Vector3 vec, final SlabPosition top, final SlabPosition bottom) {
            // The fractional part of y picks the slab half: y = 64.6 gives a top slab at 64, and y
            // = 64.3 a bottom slab.
            final SlabPosition position = vec.getY() - Math.floor(vec.getY()) >= 0.5 ? top : bottom;
            add(vec.toBlockPoint(), position);
        }

        void add(BlockVector3 vec, final SlabPosition position);

        void render(final EditSession editSession);
    }

    /**
     * Ignores the slab position and stores positions in a set, so each block is set once with the
     * fill pattern.
     */
    private static class BasicRoofRenderer implements RoofRenderer {
        private final Set<BlockVector3> locs = new HashSet<>();
        private final Pattern fill;

        BasicRoofRenderer(final Pattern fill) {
            this.fill = fill;
        }

        @Override
        public void add(final BlockVector3 vec, final SlabPosition position) {
            locs.add(vec);
        }

        @Override
        public void render(final EditSession editSession) {
            for (BlockVector3 v : locs) {
                editSession.setBlock(v, fill);
            }
        }
    }

    private static class DetailedRoofRenderer implements RoofRenderer {
        private final Map<BlockVector3, SlabPosition> locations = new HashMap<>();
        private final BlockStateHolder<?> bottomBlock;
        private final BlockStateHolder<?> topBlock;
        private final BlockStateHolder<?> fullBlock;

        public DetailedRoofRenderer(
                BlockStateHolder<?> bottomBlock,
                BlockStateHolder<?> topBlock,
                BlockStateHolder<?> fullBlock
        ) {
            this.bottomBlock = bottomBlock;
            this.topBlock = topBlock;
            this.fullBlock = fullBlock;
        }

        @Override
        public boolean isDetailed() {
            return true;
        }

        private static boolean isTopAndBottom(final SlabPosition top, final SlabPosition bottom) {
            return top == SlabPosition.TOP && bottom == SlabPosition.BOTTOM;
        }

        private static boolean canCombineToFull(final SlabPosition existing, final SlabPosition desired) {
            return isTopAndBottom(existing, desired) || isTopAndBottom(desired, existing);
        }

        /**
         * The first position for a block is kept, except that FULL always overwrites it and an
         * opposite half turns it into FULL; a bottom followed by a top gives a double slab, and a
         * top followed by another top stays top.
         */
        @Override
        public void add(final BlockVector3 vec, final SlabPosition position) {
            final SlabPosition existing = locations.get(vec);
            if (existing == null || position == SlabPosition.FULL) {
                locations.put(vec, position);
            } else if (canCombineToFull(existing, position)) {
                locations.put(vec, SlabPosition.FULL);
            }
        }

        /**
         * FULL, and any other value besides BOTTOM and TOP, maps to the double slab.
         */
        private BlockStateHolder<?> slabPositionToBlock(final SlabPosition position) {
            switch (position) {
                case BOTTOM: {
                    return bottomBlock;
                }
                case TOP: {
                    return topBlock;
                }
                default: {
                    return fullBlock;
                }
            }
        }

        /**
         * HashMap iteration order is unspecified, but each position is set exactly once with its
         * final slab state.
         */
        @Override
        public void render(final EditSession editSession) {
            for (Map.Entry<BlockVector3, SlabPosition> entry : locations.entrySet()) {
                editSession.setBlock(entry.getKey(), (Pattern) slabPositionToBlock(entry.getValue()));
            }
        }
    }
}
