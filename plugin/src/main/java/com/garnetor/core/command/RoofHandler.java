/*
 * Builds a gable roof along a curve through the selection's points: the vertices of a convex
 * polyhedral selection, or the two corners of a cuboid, each moved to its block's centre in x and
 * z. roofCommand optionally adds midpoints, then samples the curve that CurvePath builds from
 * those points. At each sample it lays a cross-section of width blocks whose height rises linearly
 * to a ridge in the middle. Each block goes to a RoofRenderer, which collects positions (and slab
 * halves for slab patterns) and only writes them to the EditSession in render, after sampling
 * ends.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.SlabPosition;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.NoiseGenerator2;
import com.garnetor.core.util.PlayerLookup;
import com.garnetor.core.util.SampleSizer;
import com.garnetor.core.util.curve.CurvePath;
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

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class RoofHandler {
    // Only checks that the WorldEdit instance is present; nothing from it is kept.
    public RoofHandler(WorldEdit we) {
        Preconditions.checkNotNull(we);
    }

    @Command(name = "roof", aliases = {"/roof"}, desc = "Creates roofs based on your selection.\nCan only be used with convex polyhedral and cuboid selections.")
    @CommandPermissions({"garnetor.tool.roof"})
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void roofCommand(Player player,
                            @Selection Region region,
                            @Arg(desc = "block") Pattern pattern,
                            EditSession editSession,
                            @Arg(desc = "width") double width,
                            @Arg(desc = "height", def = "3") double height,
                            @Switch(name = 'n', desc = "adds noise to the roof shape.") boolean doNoise,
                            @Switch(name = 'd', desc = "stacks down the roof shape.") boolean shouldStackDown,
                            @Switch(name = 'b', desc = "adds bevel to the roof shape.") boolean doBevel,
                            @Switch(name = 'h', desc = "keeps roof hollow.") boolean shouldBeHollow,
                            @Switch(name = 'p', desc = "uses straighter lines instead") boolean straighter) {

        org.bukkit.entity.Player p = PlayerLookup.requirePlayer(player);

        List<Vector3> vectors = new LinkedList<>();

        // The 0.5 offsets centre each point in x and z while y stays at the block's bottom.
        if (region instanceof ConvexPolyhedralRegion convexRegion) {
            for (BlockVector3 vec : convexRegion.getVertices())
                vectors.add(vec.toVector3().add(0.5, 0, 0.5));
        } else if (region instanceof CuboidRegion cuboidRegion) {
            vectors.add(cuboidRegion.getPos1().toVector3().add(0.5, 0, 0.5));
            vectors.add(cuboidRegion.getPos2().toVector3().add(0.5, 0, 0.5));
        } else {
            p.sendMessage(Main.prefix + "//roof only works with convex polyhedral selections and cuboid selections");
            return;
        }

        if (vectors.size() < 2) {
            p.sendMessage(Main.prefix + "//roof requires at least 2 points");
            return;
        }

        // Densifies the path so the curve bends less between points: a gap over 50 blocks gets
        // points at one quarter, one half and three quarters of the way, and a gap over 10 gets
        // just its midpoint. Points 60 apart become five points 15 apart.
        if (straighter) {
            final List<Vector3> old = vectors;

            final List<Vector3> newVectors = new LinkedList<>();

            int i = 0;
            for (Vector3 vector : old) {
                if (i != 0) {
                    Vector3 lastVector = old.get(i - 1);

                    double distance = vector.distance(lastVector);
                    Vector3 mid = Geometry.midpoint(vector, lastVector);

                    if (distance > 50) {
                        newVectors.add(Geometry.midpoint(mid, lastVector));
                        newVectors.add(mid);
                        newVectors.add(Geometry.midpoint(vector, mid));
                    } else if (distance > 10)
                        newVectors.add(mid);

                    newVectors.add(vector);
                } else
                    newVectors.add(vector);

                i++;
            }

            vectors = newVectors;
        }

        // A single slab block state gets the detailed renderer, which later picks bottom, top or
        // double slabs; any other pattern is written as whole blocks.
        final RoofRenderer setter = RoofRenderer.of(pattern);

        int BASE_HOLLOW_POINTS = 5;
        final int BASE_BEVEL_STEPS = 5;
        final double BASE_LINE_CIRCLE_TOLERANCE = 0.15;
        final double BASE_HOLLOW_CIRCLE_TOLERANCE = BASE_LINE_CIRCLE_TOLERANCE;
        int linePrecision = 5;
        double lineCircleTolerance = BASE_LINE_CIRCLE_TOLERANCE;
        // Hollow roofs derive the cross-section precision from a fraction of the height (a quarter
        // for slab roofs, an eighth otherwise) and divide the ridge and edge tolerance by that
        // precision. With bevel, the samples per segment are also derived from half that base
        // height.
        if (shouldBeHollow) {
            double hollowBaseHeight = height * (setter.isDetailed() ? 0.25 : 0.125);
            linePrecision = SampleSizer.computeSize(d -> d * hollowBaseHeight);
            lineCircleTolerance = BASE_HOLLOW_CIRCLE_TOLERANCE / (double) linePrecision;
            if (doBevel) {
                BASE_HOLLOW_POINTS = SampleSizer.computeSize(d -> d * (hollowBaseHeight / 2));
            }
        }

        World bukkitWorld = Bukkit.getWorld(player.getWorld().getName());
        int steps = CurvePath.segmentCount(vectors, bukkitWorld);

        if (steps <= 5) {
            p.sendMessage(Main.prefix + "place points further away from each other");
            return;
        }

        int precisionTimesBevelSteps;
        int bevelSteps;

        // The path is sampled steps × BASE_HOLLOW_POINTS times. finalStackSize works out to
        // BASE_HOLLOW_POINTS / 5 rounded down: 1 for the default 5, 2 if bevel sizing gives 12.
        precisionTimesBevelSteps = steps * BASE_HOLLOW_POINTS;
        bevelSteps = steps * BASE_BEVEL_STEPS;
        int finalStackSize = precisionTimesBevelSteps / bevelSteps;

        // Bevel ramp length in samples at each end: width 9 with 5 points per segment gives
        // (int)(9 / 3 × 5) = 15.
        final int width_b_const = (int) (width / 3 * BASE_HOLLOW_POINTS);

        NoiseGenerator2 noiseGenX;
        NoiseGenerator2 noiseGenY;

        Random rand = new Random();

        // Random seeds make the -n wobble differ on every run.
        noiseGenX = new NoiseGenerator2(rand.nextInt(1000000));
        noiseGenY = new NoiseGenerator2(rand.nextInt(1000000));

        for (int i = 0; i < precisionTimesBevelSteps; i++) {

            // Only the first and last samples count as path ends for hollow stack-down.
            boolean extreme = i == 0 || i == precisionTimesBevelSteps - 1;
            double heightIncrement = 1;

            // Bevel caps the height, ramping from 0 at the first sample to full over width_b_const
            // samples and back down over the last width_b_const; with a ramp of 15, sample 3 is
            // capped at 0.2 × height. Between the ramps, a finalStackSize above 1 skips ahead so
            // only every finalStackSize-th sample is drawn.
            if (doBevel) {
                if (i < width_b_const) {
                    heightIncrement = (double) i / width_b_const;
                } else if (i > precisionTimesBevelSteps - width_b_const) {
                    heightIncrement = (double) (precisionTimesBevelSteps - i) / width_b_const;
                } else {
                    if (finalStackSize > 1) {
                        i += finalStackSize - 1;
                    }
                }
            }

            Vector3 pathVector = CurvePath.pointAlong(i / ((double) precisionTimesBevelSteps), vectors, bukkitWorld);
            // A second point a tiny step further along gives the curve's local direction.
            Vector3 nextPathVector = CurvePath.pointAlong((i + 0.0001) / ((double) precisionTimesBevelSteps), vectors, bukkitWorld);

            // Both points are shifted by the same two noise fields, read at 1/20 of their x and z,
            // so the direction between them stays usable; the 7 / width factor makes narrow roofs
            // wobble more than wide ones.
            if (doNoise) {
                pathVector = pathVector.add(
                        5 * noiseGenX.noise(pathVector.x() / 20,
                                pathVector.z() / 20) * (7 / width),
                        0,
                        5 * noiseGenY.noise(pathVector.x() / 20,
                                pathVector.z() / 20) * (7 / width)
                );

                nextPathVector = nextPathVector.add(
                        5 * noiseGenX.noise(nextPathVector.x() / 20,
                                nextPathVector.z() / 20) * (7 / width),
                        0,
                        5 * noiseGenY.noise(nextPathVector.x() / 20,
                                nextPathVector.z() / 20) * (7 / width)
                );
            }

            // Normalises the difference to a unit vector; it points backwards along the path,
            // which only swaps which edge is called left.
            double mc = 1 / pathVector.distance(nextPathVector);

            double tangent_x = (pathVector.x() - nextPathVector.x()) * mc;
            double tangent_z = (pathVector.z() - nextPathVector.z()) * mc;

            // Rotating the horizontal tangent by 90° places the edges width / 2 to either side at
            // the path's height. Where the curve climbs, the tangent's horizontal part is below 1,
            // so the edges end up closer than width.
            final Vector3 leftVector = Vector3.at(pathVector.x() + (tangent_z * (width / 2)), pathVector.y(), pathVector.z() - (tangent_x * (width / 2)));
            final Vector3 rightVector = Vector3.at(pathVector.x() + (tangent_z * (-width / 2)), pathVector.y(), pathVector.z() - (tangent_x * (-width / 2)));

            final double d = leftVector.distance(rightVector);

            // The point count requested is span × linePrecision: with the default precision 5, a
            // span of 8 asks for 40.
            final List<Vector3> linePoints = Geometry.linearPoints(leftVector, rightVector, (int) (d * linePrecision));

            // Raise each point across the width so the heights form a gable peaking in the middle
            for (Vector3 vector : linePoints) {
                double y;

                boolean endTip;

                final double distanceFromLeft = vector.distance(leftVector);
                final double halfDistance = d / 2;

                // Points within lineCircleTolerance of the centre form the ridge at full height;
                // elsewhere height falls linearly to 0 at each edge, so with d = 8 and height 3 a
                // point 2 from the left edge sits 1.5 up. endTip marks points within the tolerance
                // of either edge.
                if (distanceFromLeft > (halfDistance - lineCircleTolerance) && distanceFromLeft < (halfDistance + lineCircleTolerance)) {
                    y = height;
                    endTip = false;
                } else if (distanceFromLeft > halfDistance) {
                    double distanceFromRight = d - distanceFromLeft;
                    y = height * (distanceFromRight / halfDistance);

                    endTip = distanceFromRight <= lineCircleTolerance;
                } else {
                    y = height * (distanceFromLeft / halfDistance);

                    endTip = distanceFromLeft <= lineCircleTolerance;
                }

                // Without bevel heightIncrement is 1, so the cap equals height and changes
                // nothing.
                y = Math.min(heightIncrement * height, y);

                Vector3 inflatedPositionBase = vector.add(0, y, 0);

                // A hollow roof only stacks down at its ends and edges
                boolean stackDown = shouldStackDown;
                if (shouldStackDown && shouldBeHollow) {
                    stackDown = extreme || endTip;
                }

                // A hollow point that does not stack down is a single surface block; every other
                // point becomes a column from the path height up to the surface.
                if (shouldBeHollow && !stackDown) {
                    setter.add(inflatedPositionBase);
                } else {
                    final List<Vector3> lineSamples = Geometry.lineSamples(vector, inflatedPositionBase);
                    for (Vector3 position : lineSamples) {
                        setter.add(position);
                    }
                }

                if (stackDown) {
                    // The search ceiling, inflatedPositionBase.y - 1 - 1 - y, equals vector.y - 2,
                    // so terrain is sought at least two blocks below the path point.
                    int yu = editSession.getHighestTerrainBlock(inflatedPositionBase.getBlockX(), inflatedPositionBase.getBlockZ(),
                            editSession.getMinY(), (int) (inflatedPositionBase.y() - 1 - 1 - y));

                    Vector3 path = vector;
                    // Fills full blocks downward from one below the path point until the terrain
                    // height; the do-while always places at least one block. A path at y 70 over
                    // terrain at 64 fills 69 down to 64.
                    do {
                        path = path.add(0, -1, 0);

                        setter.add(path.toBlockPoint(), SlabPosition.FULL);
                    } while (path.y() > yu);
                }
            }
        }

        setter.render(editSession);

        p.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
    }

    // Two-argument add decides what each implementation stores; render writes everything at once.
    interface RoofRenderer {
        /**
         * A slab is detected by its block type name containing "slab"; the three states are
         * derived from the given state's TYPE property.
         */
        static RoofRenderer of(Pattern pattern) {
            BlockStateHolder holder;
            if (pattern instanceof BlockStateHolder && (holder = (BlockStateHolder) pattern).getBlockType().toString()
                    .toLowerCase(Locale.ROOT).contains("slab")) {
                return new DetailedRoofRenderer(holder.with(PropertyKey.TYPE, "bottom"),
                        holder.with(PropertyKey.TYPE, "top"), holder.with(PropertyKey.TYPE, "double"));
            }
            return new BasicRoofRenderer(pattern);
        }

        default boolean isDetailed() {
            return false;
        }

        default void add(Vector3 vector) {
            add(vector, SlabPosition.TOP, SlabPosition.BOTTOM);
        }

        default void add(Vector3 vector, SlabPosition top, SlabPosition bottom) {
            // Uses the fractional part of y within its block: 64.7 gives top and 64.2 gives bottom.
            SlabPosition slab = vector.y() - Math.floor(vector.y()) >= 0.5 ? top : bottom;
            add(vector.toBlockPoint(), slab);
        }

        void add(BlockVector3 vector, SlabPosition position);

        void render(EditSession session);
    }

    // Slab positions are ignored: the set keeps each block once and render fills all of them with
    // the pattern.
    static class BasicRoofRenderer implements RoofRenderer {
        private final Set blocks = new HashSet<>();
        private final Pattern pattern;

        BasicRoofRenderer(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public void add(BlockVector3 vector, SlabPosition position) {
            blocks.add(vector);
        }

        @Override
        public void render(EditSession session) {
            for (BlockVector3 vector : (Set<BlockVector3>) blocks) {
                session.setBlock(vector, pattern);
            }
        }
    }

    static class DetailedRoofRenderer implements RoofRenderer {
        private final Map positions = new HashMap<>();
        private final BlockStateHolder bottomState;
        private final BlockStateHolder topState;
        private final BlockStateHolder doubleState;

        public DetailedRoofRenderer(BlockStateHolder bottom, BlockStateHolder top, BlockStateHolder doubleState) {
            this.bottomState = bottom;
            this.topState = top;
            this.doubleState = doubleState;
        }

        @Override
        public boolean isDetailed() {
            return true;
        }

        private static boolean isTopBottomPair(SlabPosition first, SlabPosition second) {
            if (first == SlabPosition.TOP && second == SlabPosition.BOTTOM) {
                return true;
            }
            return false;
        }

        @Override
        public void add(BlockVector3 vector, SlabPosition position) {
            SlabPosition existing;
            // An incoming FULL always overwrites. TOP and BOTTOM on the same block, in either
            // order, merge into FULL, giving a double slab; any other repeat keeps the first
            // position.
            if ((existing = (SlabPosition) positions.get(vector)) != null && position != SlabPosition.FULL) {
                SlabPosition incoming = position;
                if ((!isTopBottomPair(existing, incoming) && !isTopBottomPair(incoming, existing) ? 0 : 1) != 0) {
                    positions.put(vector, SlabPosition.FULL);
                }
                return;
            }
            positions.put(vector, position);
        }

        @Override
        public void render(EditSession session) {
            for (Map.Entry entry : (Set<Map.Entry>) positions.entrySet()) {
                BlockVector3 key = (BlockVector3) entry.getKey();
                SlabPosition value = (SlabPosition) entry.getValue();
                BlockStateHolder state;
                // FULL falls to the default case and becomes the double slab.
                switch (value) {
                    case BOTTOM:
                        state = bottomState;
                        break;
                    case TOP:
                        state = topState;
                        break;
                    default:
                        state = doubleState;
                        break;
                }
                session.setBlock(key, (Pattern) state);
            }
        }
    }
}
