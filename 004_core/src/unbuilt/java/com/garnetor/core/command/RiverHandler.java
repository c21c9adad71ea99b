package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.OpenSimplexNoise;
import com.garnetor.core.util.curve.BezierSpline;
import com.fastasyncworldedit.core.command.MethodCommands;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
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
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class RiverHandler extends MethodCommands {

    private final WorldEdit worldEdit;

    public RiverHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    @Command(
            name = "river",
            aliases = {"/river"},
            desc = "Creates rivers based on convex selection.\nCan only be used with convex polyhedral selections."
    )
    @CommandPermissions("garnetor.tool.river")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void riverCommand(
            Player WEplayer,
            @Selection Region region,
            @Arg(desc = "block") Pattern fill,
            EditSession editSession,
            @Arg(desc = "start") int start,
            @Arg(desc = "end") int end,
            @Arg(desc = "river decline rate", def = "1") double decline,
            @Switch(name = 'n', desc = "The -n flag adds noise to the river shape.") boolean noise,
            @Switch(name = 's', desc = "The -s flag smooths out the liquid.") boolean smooth
    ) {
        org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId()); //Convert a WorldEdit player to a BukkitPlayer

        if (!(region instanceof ConvexPolyhedralRegion)) {
            player.sendMessage("//river only works with convex polyhedral selections"); //Check to make sure the region is of the correct type
            return;
        }

        // A decline of zero or below would make the width formula's 5 / decline infinite or
        // negative, which can leave the width loop unbounded or make the width NaN. So it is
        // clamped to a small positive value.
        if (decline <= 0) { //Make sure the river doesn't get stuck in a loop...
            decline = 0.001;
        }

        Main.main.toolUsed();

        boolean water = false;
        boolean lava = false;
        boolean snowlayer = false;

        // Only a single block state is recognised here. Any other pattern leaves all three flags
        // false and is placed as given.
        if (fill instanceof BlockStateHolder) {
            BlockType type = ((BlockStateHolder) fill).getBlockType();
            if (type == BlockTypes.WATER) {
                water = true;
            } else if (type == BlockTypes.LAVA) { //Create some variables related to the block provided
                lava = true;
            } else if (type == BlockTypes.SNOW || type == BlockTypes.SNOW_BLOCK) {
                snowlayer = true;
            }
        }

        ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;

        LinkedList<Vector3> vectors = new LinkedList<>();
        World world = Bukkit.getWorld(player.getWorld().getName());

        for (BlockVector3 vector : cpregion.getVertices()) {
            // The 0.5 offset moves each vertex to the centre of its block.
            vectors.add(vector.toVector3().add(0.5, 0.5, 0.5)); //Convert all the vectors into Vector3's.
        }

        // The vertices come from the convex selection, so fewer than two means there is no curve
        // to follow.
        if (vectors.size() > 1) {
            int size = getLength(vectors, world);

            // The curve length is truncated to whole blocks, and curves of 5 blocks or less are
            // rejected.
            if (size > 5) {
                // Twenty steps per unit of curve length, so t = x / max moves about one twentieth
                // of a block per step. For example, a 30-block curve gives 600 steps. The loop
                // stops two steps short of t = 1.
                int max = size * 20; //Number of steps along the curve.

                int lastHeight = editSession.getMaxY(); //This height will be used to make sure that the river doesn't go uphill.
                int maxHeight = editSession.getMaxY(); //This height will be used to make sure that the river doesn't hit the roof.
                int distanceBetween = 0; //Used for the smoothing mode.
                int countdown = 0; //Used for the smoothing mode.
                Random r = new Random();
                // The x and z offsets come from separately seeded noise fields, so the two offsets
                // are independent.
                OpenSimplexNoise openSimplexNoiseX = new OpenSimplexNoise(r.nextInt(1000000)); //Initialize the noise.
                OpenSimplexNoise openSimplexNoiseZ = new OpenSimplexNoise(r.nextInt(1000000) + 1);

                for (int x = 0; x < max - 2; x++) {
                    Vector3 v = bezier((double) x / max, vectors, world); //Get the current Vector
                    // The second sample is only 0.001 of a step ahead, so v - v2 approximates the
                    // reverse tangent of the curve at v.
                    Vector3 v2 = bezier(((double) x + 0.001D) / max, vectors, world); //and the next vector

                    //Calculate the position of the next river section based on x, y, and z coords minus the perp vector
                    if (noise) {
                        // The same two noise fields are sampled at both points, so the direction
                        // taken from v and v2 follows the displaced path, not the original curve.
                        v = v.add(openSimplexNoiseX.eval(v.getX() / 20D, v.getZ() / 20D) * 5, 0,
                                openSimplexNoiseZ.eval(v.getX() / 20D, v.getZ() / 20D) * 5); //Adding Noise to the river before determining the perp vector
                        v2 = v2.add(openSimplexNoiseX.eval(v2.getX() / 20D, v2.getZ() / 20D) * 5, 0,
                                openSimplexNoiseZ.eval(v2.getX() / 20D, v2.getZ() / 20D) * 5);
                    }

                    double xDistance = v.getX() - v2.getX(); //Calculate how far apart the vectors are on the x axis
                    double zDistance = v.getZ() - v2.getZ(); //and on the Z axis.

                    double distance = v.distance(v2);
                    distanceBetween++;
                    double multiplier = 1D / distance;

                    // This divides by the 3D distance, so on a climbing or falling stretch the
                    // horizontal pair (zDistance, -xDistance) is shorter than one block. That pair
                    // is the sideways direction used for the river's width.
                    xDistance *= multiplier; //Normalize the direction to unit length
                    zDistance *= multiplier;

                    // The scan floor is raised by the larger depth. For non-negative start and
                    // end, the bed after subtracting the depth below stays at or above the world
                    // minimum plus one.
                    int bottomHeight = getHighestTerrainBlock(editSession, v.getBlockX(), v.getBlockZ(), editSession
                            .getMinY() + 1 + Math.max(start, end)); //Get the highest non-air block in this column.
                    // Depth goes linearly from start to end along the curve. For example, with
                    // start 2, end 6 and halfway along, the depth is 2 + 4 * 0.5 = 4 blocks.
                    bottomHeight -= (int) (start + (end - start) * ((double) x / (double) max));

                    // lastHeight starts at the world top, so the first column is never clamped.
                    // After that the bed can only stay level or drop.
                    if (bottomHeight > lastHeight) { //River shouldn't go uphill, so if this block is above the last, set the block to the last.
                        bottomHeight = lastHeight;
                    }

                    lastHeight = bottomHeight; //River shouldn't go uphill, so the new max is the current bottom height.

                    // Layers run from the bed up to the curve point's own height. If the bed is
                    // above that point, no layers are placed.
                    for (int y = bottomHeight; y < v.getBlockY() + 1; y++) {
                        //Calculate how big this layer of the river should be.
                        //This will at first be small and then get bigger over time.
                        double amount = Math.ceil(Math.sqrt(((double) 5 / decline) * (y - bottomHeight)) + 0.25 * ((y - bottomHeight) / decline));
                        boolean addWater = false;
                        boolean topLayer = false;

                        // maxHeight is only ever lowered, and it carries over between steps. Once
                        // a layer fails the enclosure check, every later layer above the new cap,
                        // along the rest of the river, is cleared to air.
                        if (y <= maxHeight) { //Will only be true when a layer was placed last time that had a space above it (wasn't closed in).
                            if (y <= bottomHeight + 1) { //The bottom layer of the river should always contain water, so add that.
                                addWater = true;
                            } else {
                                //Get start and end vectors based on the size of the river section
                                Vector3 vectorStart = Vector3.at(v.getX() + (zDistance) * ((amount / 2D) + 1D), y + 1, v.getZ() - (xDistance) * ((amount / 2D) + 1D));
                                Vector3 vectorEnd = Vector3.at(v.getX() + (zDistance) * (-(amount / 2D) - 1D), y + 1, v.getZ() - (xDistance) * (-(amount / 2D) - 1D));

                                //If the river force goes into the ground this will place water. Otherwise it doesn't and
                                //maxHeight will be changed to limit the size of the river.
                                if (!editSession.getBlock(vectorStart.toBlockPoint()).getBlockType().equals(BlockTypes.AIR) && !editSession.getBlock(vectorEnd
                                        .toBlockPoint()).getBlockType().equals(BlockTypes.AIR)) {
                                    addWater = true;
                                    // Only the layer at the current cap counts as the surface for
                                    // the -s flag.
                                    if (maxHeight == y) { //This is the top layer of the river
                                        if (smooth) {
                                            topLayer = true;
                                            // distanceBetween counts steps, not blocks. At twenty
                                            // steps per unit of length, twenty steps cover roughly
                                            // one block of curve.
                                            if (distanceBetween >= 20) { //every 20 blocks...
                                                distanceBetween = 0; //reset back to 0
                                                countdown++; //add one to the countdown used to determine how much water is added to the layer.
                                            }

                                        }
                                    }
                                } else {
                                    //The maximum height for the next layer should be placed one below this one.
                                    maxHeight = y - 1;

                                    // Lowering the cap restarts the surface gradient from full
                                    // liquid.
                                    distanceBetween = 0; //reset distance counters.
                                    countdown = 0;
                                }
                            }
                        }

                        for (int z = 0; z < amount; z++) { //Loop across the width of the river...
                            try {
                                //Create a vector for the next river section
                                Vector3 vector = Vector3.at(v.getX() + (zDistance) * ((double) z - (amount / 2D)), y, v.getZ() - (xDistance) * ((double) z - (amount / 2D)));

                                //Place water or the input block.
                                if (addWater) {
                                    if (topLayer) {
                                        if (water) {
                                            BlockStateHolder block = (BlockStateHolder) fill;
                                            // Water and lava LEVEL runs 0 to 7. The countdown is
                                            // capped so that after eight increments the surface
                                            // stays at the lowest flowing level.
                                            if (countdown >= 8) {
                                                editSession.setBlock(vector.toBlockPoint(), block
                                                        .getBlockType().getDefaultState().with(PropertyKey.LEVEL, 7));
                                            } else {
                                                editSession.setBlock(vector.toBlockPoint(), block
                                                        .getBlockType().getDefaultState().with(PropertyKey.LEVEL, countdown));
                                            }
                                        } else if (lava) {
                                            BlockStateHolder block = (BlockStateHolder) fill;
                                            if (countdown >= 8) {
                                                editSession.setBlock(vector.toBlockPoint(), block.getBlockType()
                                                        .getDefaultState().with(PropertyKey.LEVEL, 7));
                                            } else {
                                                editSession.setBlock(vector.toBlockPoint(), block
                                                        .getBlockType().getDefaultState().with(PropertyKey.LEVEL, countdown));
                                            }
                                        } else if (snowlayer) {
                                            BlockStateHolder block = (BlockStateHolder) fill;
                                            if (countdown >= 7) {
                                                editSession.setBlock(vector.toBlockPoint(), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, 1));
                                            } else {
                                                editSession.setBlock(vector.toBlockPoint(), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, 7 - countdown));
                                            }
                                        } else {
                                            editSession.setBlock(vector.toBlockPoint(), fill);
                                        }
                                    } else {
                                        if (water) {
                                            BlockStateHolder block = (BlockStateHolder) fill;
                                            editSession.setBlock(vector.toBlockPoint(), block.getBlockType()
                                                    .getDefaultState().with(PropertyKey.LEVEL, 0));
                                        } else if (lava) {
                                            BlockStateHolder block = (BlockStateHolder) fill;
                                            editSession.setBlock(vector.toBlockPoint(), block.getBlockType().getDefaultState()
                                                    .with(PropertyKey.LEVEL, 0));
                                        } else if (snowlayer) {
                                            BlockStateHolder block = (BlockStateHolder) fill;
                                            editSession.setBlock(vector.toBlockPoint(), BlockTypes.SNOW_BLOCK.getDefaultState());
                                        } else {
                                            editSession.setBlock(vector.toBlockPoint(), fill);
                                        }
                                    }
                                } else { //Replace everything not in the river with air.
                                    editSession.setBlock(vector.toBlockPoint(), new BaseBlock(0, 0));
                                }
                            } catch (MaxChangedBlocksException e) {
                                // This returns from the whole command, not just this column, and
                                // the block-count message below is never sent.
                                player.sendMessage("too many blocks have been replaced!");
                                return;
                            }
                        }
                    }

                    // After the layers are placed, each cell across the width at the curve point's
                    // height is cleared upward until the first air block. This opens the channel
                    // to the sky. A bed above the curve point makes this width NaN, so nothing is
                    // cleared.
                    double amount = Math.ceil(Math.sqrt(((double) 5 / decline) * (v.getBlockY() - bottomHeight)) + 0.25 * ((v.getBlockY() - bottomHeight) / decline));
                    for (int z = 0; z < amount; z++) {
                        try {
                            Vector3 vector = Vector3.at(v.getX() + (zDistance) * ((double) z - (amount / 2D)), v.getBlockY(), v.getZ() - (xDistance) * ((double) z - (amount / 2D)));

                            //Go upward from the river surface replacing non-air with air.
                            while (editSession.getBlock(vector.toBlockPoint()).getBlockType() != BlockTypes.AIR) {
                                editSession.setBlock(vector.toBlockPoint(), new BaseBlock(0, 0));
                                vector = vector.add(0, 1, 0);
                            }
                        } catch (MaxChangedBlocksException e) {
                            player.sendMessage("too many blocks have been replaced!");
                            return;
                        }
                    }
                }
                player.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
            } else {
                player.sendMessage("place points further away from each other");
            }
        } else {
            player.sendMessage("//river requires at least 2 points"); //Require at least 2 points
        }
    }

    /**
     * Builds a spline through the points and samples it at t in [0, 1]. t is scaled by the segment
     * count, so with 4 points t = 0.5 maps to 1.5, halfway through the second segment. The spline
     * is rebuilt on every call, and the command makes two calls per step. Returns null for fewer
     * than two points.
     */
    private Vector3 bezier(double t, List<Vector3> vectors, World w) {
        if (vectors.size() < 2) {
            return null;
        }

        LinkedList<Location> newCurve = new LinkedList<>();
        for (Vector3 v : vectors) {
            newCurve.add(new Location(w, v.getX(), v.getY(), v.getZ())); //Convert WorldEdit Vector3 into Bukkit Location
        }
        BezierSpline bs = new BezierSpline(newCurve); //Create a new curve.
        Location loc = bs.getPoint(t * (newCurve.size() - 1)); //Get a location based on the time.

        return Vector3.at(loc.getX(), loc.getY(), loc.getZ()); //Return the point on the curve.
    }

    /**
     * Spline length through the points, truncated to an int. Returns 0 for fewer than two points.
     */
    private int getLength(List<Vector3> vectors, World w) {
        if (vectors.size() < 2) {
            return 0;
        }

        LinkedList<Location> newCurve = new LinkedList<>();
        for (Vector3 v : vectors) {
            newCurve.add(new Location(w, v.getX(), v.getY(), v.getZ())); //Convert WorldEdit Vector3 into Bukkit Location
        }
        BezierSpline bs = new BezierSpline(newCurve); //Create a new curve.

        return (int) bs.getCurveLength(); //Return the length.
    }

    /**
     * Scans down from the world top and returns the first y whose block type is not plain AIR. Any
     * other type, liquids included, stops the scan. A column that is all air down to minY returns
     * minY.
     */
    private int getHighestTerrainBlock(EditSession editSession, int x, int z, int minY) {
        // The requested floor is never allowed below the world minimum.
        minY = Math.max(editSession.getMinY(), minY);

        for (int y = editSession.getMaxY(); y >= minY; --y) {
            BlockState block = editSession.getBlock(x, y, z);
            if (!block.getBlockType().equals(BlockTypes.AIR)) {
                return y;
            }
        }

        return minY;
    }

}
