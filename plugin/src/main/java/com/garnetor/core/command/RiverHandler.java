/*
 * Implements a world-edit command that carves a river along a smooth curve through the corners of
 * a convex polyhedral selection. riverCommand samples the curve, built by CurvePath in
 * interpolateLocation, at 20 steps per block of curve length. At each step it finds the surface,
 * sinks a bed by a depth blended from start to end, and fills widening layers crosswise to the
 * direction of travel. Then it clears the column above. The bed height (maxY) and the highest
 * fillable layer (maxRollingY), together with the surface-level counters, carry over from one step
 * to the next, so the bed never climbs along the route.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.curve.CurvePath;
import com.garnetor.core.util.NoiseGenerator2;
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

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class RiverHandler extends MethodCommands {

    private final WorldEdit worldEdit;

    // Stores the WorldEdit instance, but riverCommand does all its work through the injected
    // EditSession.
    public RiverHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    // carves a river along a curve through the vertices of a convex selection
    @Command(
            name = "river",
            aliases = "/river",
            desc = "Creates rivers based on convex selection.\nCan only be used with convex polyhedral selections."
    )
    @CommandPermissions("garnetor.tool.river")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void riverCommand(Player WEplayer, @Selection Region region,
                             @Arg(desc = "block") Pattern fill,
                             EditSession editSession,
                             @Arg(desc = "start") int start2,
                             @Arg(desc = "end") int end2,
                             @Arg(desc = "river decline rate", def = "1") double declineRate,
                             @Switch(name = 'n', desc = "The -n flag adds noise to the river shape.") boolean noise,
                             @Switch(name = 's', desc = "The -s flag smooths out the liquid.") boolean smooth) {
        // Looks up the Bukkit player by the same UUID so plain chat messages and the world can be
        // reached.
        org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());

        if (!(region instanceof ConvexPolyhedralRegion)) {
            player.sendMessage("//river only works with convex polyhedral selections");
            return;
        }

        // A zero or negative rate would break the width formula, which divides by it, so it is
        // replaced with 0.05.
        if (declineRate <= 0) declineRate = 0.05;

        Main.main.toolUsed();
        //check whether the fill block needs special handling (liquid levels or snow layers)
        boolean fillIsWater = false;
        boolean fillIsLava = false;
        boolean fillIsSnow = false;
        // Only single block states can be recognised here; any other pattern takes the generic
        // branches and is placed as given.
        if(fill instanceof BlockStateHolder) {
            BlockType heldBlockType = ((BlockStateHolder) fill).getBlockType();
            if(heldBlockType == BlockTypes.WATER) {
                fillIsWater = true;
            } else if(heldBlockType == BlockTypes.LAVA) {
                fillIsLava = true;
            } else if(heldBlockType == BlockTypes.SNOW || heldBlockType == BlockTypes.SNOW_BLOCK) {
                fillIsSnow = true;
            }
        }
        //get the selection as a region
        ConvexPolyhedralRegion selection = ((ConvexPolyhedralRegion) region);
        List<Vector3> points = new LinkedList<>();
        World world = Bukkit.getWorld(player.getWorld().getName());

        //get all points in the region
        for(BlockVector3 vertex : selection.getVertices()) {
            // Adding 0.5 moves each corner to the centre of its block.
            points.add(vertex.toVector3().add(0.5, 0.5,0.5));
        }

        if(points.size() <= 1) {
            player.sendMessage("//river requires at least 2 points");
            return;
        }
        int length = 0;
        if (points.size() < 2) {
            length = 0;
        }
        else {
            World w = world;

            List<Vector3> locs = points;
            LinkedList<Location> locations = new LinkedList<>();

            for (Vector3 loc : locs)
                locations.add(new Location(w, loc.x(), loc.y(), loc.z()));

            CurvePath path = new CurvePath(locations);
            // The curve length is truncated to whole blocks, so the path must be at least 6 blocks
            // long to pass the check below.
            length = (int) path.getLength();
        }
        if(length <= 5) {
            player.sendMessage("place points further away from each other");
            return;
        }
        // Samples the curve 20 times per block, e.g. a 10-block path gives 200 steps.
        length *= 20;
        List<Vector3> route = points;

        int maxY = editSession.getMaxY();
        // Highest y that may still be filled; it only drops, when a layer lacks solid banks, and
        // it carries over to later steps.
        int maxRollingY = editSession.getMaxY();

        int tickIndex = 0;
        int levelCounter = 0;
        Random rnd = new Random();
        NoiseGenerator2 noiseX = new NoiseGenerator2(rnd.nextInt(1000000));
        NoiseGenerator2 noiseZ = new NoiseGenerator2(rnd.nextInt(1000000) + 1);

        //progress along the route
        for(int a = 0; a < length - 2; a++) {
            // Progress runs from 0 up to just under 1; interpolateLocation scales it over the
            // curve's segments.
            double progress = ((double) a) / ((double) length);
            Vector3 loc = interpolateLocation(progress, route,world);
            // A point a tiny distance ahead on the curve, used only to get the local direction of
            // travel.
            Vector3 nextLoc = interpolateLocation((double) (a + 0.001) / ((double) length), route,world);
            if (noise) {
                // Both points shift by up to 5 blocks sideways, using two noise fields sampled at
                // 1/20 scale, so the river meanders.
                loc = loc.add(noiseX.noise(loc.x() / 20, loc.z() / 20) * 5, 0, noiseZ.noise(loc.x() / 20, loc.z() / 20) * 5);
                nextLoc = nextLoc.add(noiseX.noise(nextLoc.x() / 20, nextLoc.z() / 20) * 5, 0, noiseZ.noise(nextLoc.x() / 20, nextLoc.z() / 20) * 5);
            }

            double xDiff = loc.x() - nextLoc.x();
            double zDiff = loc.z() - nextLoc.z();
            double diff = loc.distance(nextLoc);
            tickIndex++;
            // normalize the direction of travel
            xDiff *= 1/diff;
            zDiff *= 1/diff;

            int Xa = loc.getBlockX();
            int Za = loc.getBlockZ();
            // find the topmost non-air block of the column, not lower than the minimum depth
            int ya = Math.max(editSession.getMinY()+1+Math.max(start2,end2),
                    editSession.getMinY());
            // Scans down from the top of the world; if the whole column is air, ya keeps the lower
            // bound.
            for (int yc = editSession.getMaxY(); yc >=  ya; yc--) {

                if (!editSession.getBlock(Xa, yc, Za).getBlockType().equals(BlockTypes.AIR)) {
                    ya = yc;
                    break;
                }
            }

            int startHeight = ya;
            // Depth is blended linearly from start to end along the route, e.g. start 2, end 6 at
            // halfway gives 4 blocks below the surface.
            startHeight -= (int) (start2 + ((double) (end2 - start2) * ((double) a / (double) length)));
            // Caps the bed at the previous step's height so it never rises downstream; maxY starts
            // at the world's top.
            if (startHeight > maxY) {
                startHeight = maxY;
            }
            maxY = startHeight;
            for(double y=startHeight;y<loc.y()+1;y++) {
                // Width grows with height above the bed, e.g. rate 1 and 5 blocks up gives
                // ceil(sqrt(25) + 1.25) = 7, while the bed layer itself has width 0.
                int width = (int) Math.ceil(Math.sqrt(5 / declineRate * (y - startHeight)) + (0.25 * ((y - startHeight) / declineRate)));

                boolean shouldFill = false;
                boolean isTopLayer = false;
                if(y <= maxRollingY) {
                    // The two lowest layers are filled without checking the banks.
                    if (y <= startHeight + 1) {
                        shouldFill = true;
                    }
                    else {
                        // only fill if both banks of this layer are solid
                        Vector3 refLoc = Vector3.at(loc.x() + zDiff * ((width / 2.0) + 1), y + 1, loc.z() - xDiff * ((width / 2.0) + 1));
                        Vector3 refLoc2 = Vector3.at(loc.x() + zDiff * ((-width / 2.0) - 1), y + 1, loc.z() - xDiff * ((-width / 2.0) - 1));
                        if (!editSession.getBlock(refLoc.toBlockPoint()).getBlockType().equals(BlockTypes.AIR) &&
                                !editSession.getBlock(refLoc2.toBlockPoint()).getBlockType().equals(BlockTypes.AIR)) {
                            shouldFill = true;
                            // With -s, only the highest fillable layer becomes the sloped surface;
                            // tickIndex counts steps since the last drop.
                            if (maxRollingY == y && smooth) {
                                isTopLayer = true;
                                // Each time tickIndex has reached 20, the surface steps one
                                // level lower.
                                if (tickIndex >= 20) {
                                    tickIndex = 0;
                                    levelCounter++;
                                }
                            }
                        } else {
                            // A missing bank lowers the fill ceiling below this layer and resets
                            // the counters, so this and every higher layer become air.
                            maxRollingY = (int) y - 1;
                            tickIndex = 0;
                            levelCounter = 0;
                        }
                    }
                }
                for(double i=0;i<width;i++) {
                    try {
                        Vector3 block2 = Vector3.at(loc.x() + zDiff * (i - (width / 2.0)), y, loc.z() - xDiff * (i - (width / 2.0)));
                        if (shouldFill) {
                            if (isTopLayer) {
                                if (fillIsWater) {
                                    // Water and lava levels follow levelCounter and are capped at
                                    // 7.
                                    if (levelCounter >= 8) {
                                        editSession.setBlock(block2.toBlockPoint(), ((BlockStateHolder) fill).getBlockType().getDefaultState().with(PropertyKey.LEVEL, 7));
                                    } else {
                                        editSession.setBlock(block2.toBlockPoint(), ((BlockStateHolder) fill).getBlockType().getDefaultState().with(PropertyKey.LEVEL, levelCounter));
                                    }
                                } else if (fillIsLava) {
                                    if (levelCounter >= 8) {
                                        editSession.setBlock(block2.toBlockPoint(), ((BlockStateHolder) fill).getBlockType().getDefaultState().with(PropertyKey.LEVEL, 7));
                                    } else {
                                        editSession.setBlock(block2.toBlockPoint(), ((BlockStateHolder) fill).getBlockType().getDefaultState().with(PropertyKey.LEVEL, levelCounter));
                                    }
                                } else if (fillIsSnow) {
                                    // Snow goes from 7 layers down to 1 as levelCounter rises.
                                    if (levelCounter >= 7) {
                                        editSession.setBlock(block2.toBlockPoint(), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, 1));
                                    } else {
                                        editSession.setBlock(block2.toBlockPoint(), BlockTypes.SNOW.getDefaultState().with(PropertyKey.LAYERS, 7 - levelCounter));
                                    }
                                } else {
                                    editSession.setBlock(block2.toBlockPoint(), fill);
                                }
                            } else {
                                if (fillIsWater) {
                                    editSession.setBlock(block2.toBlockPoint(), ((BlockStateHolder) fill).getBlockType().getDefaultState().with(PropertyKey.LEVEL, 0));
                                } else if (fillIsLava) {
                                    editSession.setBlock(block2.toBlockPoint(), ((BlockStateHolder) fill).getBlockType().getDefaultState().with(PropertyKey.LEVEL, 0));
                                } else if (fillIsSnow) {
                                    // Snow below the surface becomes full snow blocks.
                                    editSession.setBlock(block2.toBlockPoint(), BlockTypes.SNOW_BLOCK.getDefaultState());
                                } else {
                                    editSession.setBlock(block2.toBlockPoint(), fill);
                                }
                            }
                        }
                        else {
                            // Layers that should not be filled are cleared with the legacy block
                            // id 0, the same block used to clear above the river.
                            editSession.setBlock(block2.toBlockPoint(), new BaseBlock(0, 0));
                        }
                    } catch (MaxChangedBlocksException maxChangedBlocksException) {
                        // Stops the command at once; blocks placed before the limit was hit stay
                        // in the edit session.
                        player.sendMessage("too many blocks have been replaced!");
                        return;
                    }
                }
            }

            //clear everything above the river surface
            int width = (int) Math.ceil(Math.sqrt(5 / declineRate * (loc.y() - startHeight)) + (0.25 * ((loc.y() - startHeight) / declineRate)));
            for(double i=0;i<width;i++) {
                try {
                    Vector3 block2 = Vector3.at(loc.x()+zDiff*(i-((double)width/2)),loc.y(),loc.z()-xDiff*(i-((double)width/2)));
                    // Clears each cross-section column upward from the curve height until it
                    // reaches the first air block.
                    while (true) {
                        if(editSession.getBlock(block2.toBlockPoint()).getBlockType() != BlockTypes.AIR) {
                            editSession.setBlock(block2.toBlockPoint(), new BaseBlock(0, 0));
                            block2 = block2.add(0,1,0);
                        }
                        else {
                            break;
                        }
                    }
                } catch (MaxChangedBlocksException maxChangedBlocksException) {
                    player.sendMessage("too many blocks have been replaced!");
                    return;
                }
            }
        }
        // Reports the total count from the edit session, covering both filled and cleared blocks.
        player.sendMessage(Main.prefix + editSession.getBlockChangeCount() + " blocks changed.");
    }

    // Builds a new CurvePath from the points on every call and maps progress 0 to 1 onto the curve
    // parameter 0 to n-1. It returns null for fewer than two points, a case riverCommand rejects
    // before calling.
    private static Vector3 interpolateLocation(double progress, List<Vector3> locs, World w) {
        if (locs.size() < 2) {
            return null;
        }
        LinkedList<Location> locations = new LinkedList<>();
        for (Vector3 loc : locs)
            locations.add(new Location(w, loc.x(), loc.y(), loc.z()));
        CurvePath path = new CurvePath(locations);
        Location target = path.getPoint(progress * (locations.size() - 1));
        return Vector3.at(target.getX(),target.getY(),target.getZ());
    }

}
