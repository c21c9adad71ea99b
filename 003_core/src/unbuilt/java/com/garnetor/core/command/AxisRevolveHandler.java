/*
 * Copies every non-air block of a cuboid selection around a ring, which turns about an axis
 * running from the player's block toward the block they look at, and writes the copies through an
 * EditSession. The command method checks the selection, derives the centre and axis, and hands
 * them to the static axisRevolve. That method builds a normal perpendicular to the axis. For each
 * source block it gathers one or more offsets from the selection centre. It then places each
 * offset once per copy, rotated by the same step angle and lifted along the axis, optionally
 * joining consecutive copies with lines.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Math3D;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.MathUtils;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(
        superTypes = CommandPermissionsConditionGenerator.Registration.class
)
public class AxisRevolveHandler {

    private final WorldEdit worldEdit;

    public AxisRevolveHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }



    /**
     * l1 and l2 are the selection's minimum and maximum corners, center is the ring's origin and
     * axis any non-zero direction. A set shared by every source block and copy ensures each exact
     * coordinate is written once.
     */
    public static void axisRevolve(EditSession session, int amount, double radius, int start, int end, double height, double angleSnap, boolean poly, boolean reverse, boolean snap, Vector3 l1, Vector3 l2, Vector3 center, Vector3 axis) throws MaxChangedBlocksException {

        // snap already returns a unit vector; normalize still matters when snapping is off and
        // axis carries the trace distance.
        Vector3 axisUnit = (snap ? snap(axis, angleSnap) : axis).normalize();
        // Perpendicular to axisUnit because the dot product is xz + yz + z(-x - y) = 0; for axis
        // (0, 0, 1) it is (1, 1, 0).
        Vector3 axisNormal = Vector3.at(axisUnit.getZ(), axisUnit.getZ(), -axisUnit.getX() - axisUnit.getY());

        // The first formula vanishes when z = 0 and x = -y, e.g. (0.707, -0.707, 0). The fallback
        // then gives (0.707, 0.707, 0.707), again with dot product 0. Both vanish only for a zero
        // axis.
        if (Double.compare(axisNormal.length(), 0.0) == 0) {
            axisNormal = Vector3.at(-axisUnit.getY() - axisUnit.getZ(), axisUnit.getX(), axisUnit.getX());
        }

        // Angle between consecutive copies in degrees: start 0, end 360, amount 8 gives 45. With
        // amount 0 this is infinite or NaN, but the copy loop below then never runs.
        double everyDegrees = (double) (end - start) / amount;
        if (reverse) everyDegrees *= -1;

        // Keyed by exact double coordinates, so two points that fall in the same block but differ
        // slightly are both written.
        Set<Vector3> vectorSet = new HashSet<>();

        // The loop calls next() exactly size() times, so every position in the box between l1 and
        // l2 is visited once.
        SelectionIterator sI = Math3D.getIterator(l1, l2);
        for (int y = 0; y < sI.size(); y++) {

            Vector3 v = sI.next();

            Vector3 selectionCenter = Math3D.getCenter(l1, l2);
            // Fresh per source block: its keys are offsets from the block to the selection centre,
            // each mapped to that block's state.
            HashMap<Vector3, BlockState> cache = new HashMap<>();

            BlockState b = session.getBlock(v.toBlockPoint());
            // Air blocks yield no offsets, so empty cells of the selection are never copied.
            if (b.getBlockType() == BlockTypes.AIR) continue;
            // Offset of the block's own centre: with a selection centre of (1.5, 0.5, 0.5) and v =
            // (0, 0, 0) the key is (1, 0, 0).
            cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.5), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.5)), b);

            // For each neighbour of the same block type, add an extra offset shifted toward it

            // Y = 0, X = -1
            Vector3 check = v.add(-1, 0, -1);
            // These checks cover the 24 neighbours other than the cells straight above and below.
            // Each neighbour must lie inside the selection and share b's block type.
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    // Sampling at +0.35 instead of +0.5 moves the point 0.15 toward the neighbour
                    // at x - 1, z - 1. Extra samples make the copy thicker where blocks touch, so
                    // gaps between rotated blocks close.
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(-1, 0, 0);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.5)), b);
                }
            }
            check = v.add(-1, 0, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }


            // Y = 0, X = 0
            check = v.add(0, 0, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.5), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(0, 0, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.5), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }


            // Y = 0, X = 1

            check = v.add(1, 0, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(1, 0, 0);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.5)), b);
                }
            }
            check = v.add(1, 0, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.5), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }

            // Y = 1, X = -1
            check = v.add(-1, 1, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(-1, 1, 0);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.5)), b);
                }
            }
            check = v.add(-1, 1, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }

            // Y = 1, X = 0
            check = v.add(0, 1, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.5), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(0, 1, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.5), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }
            // Y = 1, X = 1
            check = v.add(1, 1, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(1, 1, 0);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.5)), b);
                }
            }
            check = v.add(1, 1, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.65), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }
            // Y = -1, X = -1
            check = v.add(-1, -1, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(-1, -1, 0);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.5)), b);
                }
            }
            check = v.add(-1, -1, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.35), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }

            // Y = -1, X = 0
            check = v.add(0, -1, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.5), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(0, -1, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.5), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }
            // Y = -1, X = 1
            check = v.add(1, -1, -1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.35)), b);
                }
            }
            check = v.add(1, -1, 0);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.5)), b);
                }
            }
            check = v.add(1, -1, 1);
            if (Math3D.checkInside(check, l1, l2)) {
                if (session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType()) {
                    cache.put(Vector3.at(selectionCenter.getX() - (v.getX() + 0.65), selectionCenter.getY() - (v.getY() + 0.35), selectionCenter.getZ() - (v.getZ() + 0.65)), b);
                }
            }

            // Copy z sits at angle z * everyDegrees from axisNormal and height (height / amount) *
            // z along the axis. With height 10 and amount 5, each copy climbs 2.
            for (int z = 0; z < amount; z++) {
                // Ring position of this copy: axisNormal turned about the axis and scaled to
                // radius, measured from the origin so it can be added to center.
                Vector3 rotatedAxis = rotate(Vector3.ZERO, axisNormal, axisUnit, z * everyDegrees, radius);
                if (!poly) {
                    for (Vector3 rl : cache.keySet()) {
                        // Sum of center, the lift, the ring position and the block's offset turned
                        // by the same angle plus one axisUnit. A zero offset skips rotate, because
                        // normalizing a zero vector gives no direction, and adds axisUnit alone.
                        Vector3 vector = center.add(axisUnit.multiply((height / amount) * z).add(rotatedAxis.add(rl.length() == 0 ? axisUnit : rotate(axisUnit, rl, axisUnit, z * everyDegrees, rl.length()))));
                        // Skips points already written by an earlier block or copy.
                        if (!vectorSet.contains(vector)) {
                            vectorSet.add(vector);
                            BlockState baseBlock = cache.get(rl);
                            session.setBlock(vector.toBlockPoint(), baseBlock);
                        }
                    }
                } else {
                    // Polygon mode joins copy z to copy z + 1 for each offset. With amount 4 over
                    // 0..360, the last segment runs from 270 to 360 degrees and closes back onto
                    // the first copy's angle.
                    for (Vector3 rl : cache.keySet()) {
                        // Same for every offset of this copy; it only depends on z.
                        Vector3 rotatedAxis2 = rotate(Vector3.ZERO, axisNormal, axisUnit, (z + 1) * everyDegrees, radius);

                        // Same point as the non-polygon placement for copy z.
                        Vector3 vector1 = center.add(axisUnit.multiply((height / amount) * z)).add(rotatedAxis.add(rl.length() == 0 ? axisUnit : rotate(axisUnit, rl, axisUnit, z * everyDegrees, rl.length())));
                        // Same construction one step later: angle (z + 1) * everyDegrees and one
                        // more height step.
                        Vector3 vector2 = center.add(axisUnit.multiply((height / amount) * (z + 1))).add(rotatedAxis2.add(rl.length() == 0 ? axisUnit : rotate(axisUnit, rl, axisUnit, (z + 1) * everyDegrees, rl.length())));

                        BlockState baseBlock = cache.get(rl);
                        // Every point on the segment between the two copies gets the source
                        // block's state, skipping coordinates already written.
                        for (Vector3 ve : Math3D.line(vector1, vector2)) {
                            ve = Vector3.at(ve.getX(),ve.getY(),ve.getZ());
                            if (!vectorSet.contains(ve)) {
                                vectorSet.add(ve);
                                session.setBlock(ve.toBlockPoint(), baseBlock);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rounds the direction's yaw and pitch each to the nearest multiple of angle degrees. With 45,
     * (7, 2, -30) becomes yaw -90, pitch 0: (0, 0, -1).
     */
    private static Vector3 snap(Vector3 v, double angle) {
        double yaw = Math.round(Math.toDegrees(Math.atan2(v.getZ(), v.getX())) / angle) * angle;
        double pitch = Math.round(Math.toDegrees(Math.atan2(v.getY(), Math.hypot(v.getX(), v.getZ()))) / angle) * angle;
        return Vector3.at(MathUtils.dCos(pitch) * MathUtils.dCos(yaw), MathUtils.dSin(pitch), MathUtils.dCos(pitch) * MathUtils.dSin(yaw));
    }

    /**
     * Rotates normalVector about axisVector by angle degrees with Rodrigues' formula, which
     * assumes axisVector has unit length. It normalizes the result, scales it to radius and adds
     * originVector, so normalVector's own length is discarded. Example: normal (1, 0, 0), axis (0,
     * 1, 0), 90 degrees and radius 3 give originVector + (0, 0, -3).
     */
    public static Vector3 rotate(Vector3 originVector, Vector3 normalVector, Vector3 axisVector, double angle, double radius) {
        return originVector.add(normalVector.multiply(MathUtils.dCos(angle))
                .add(axisVector.cross(normalVector).multiply(MathUtils.dSin(angle)))
                .add(axisVector.multiply(axisVector.dot(normalVector) * (1 - MathUtils.dCos(angle)))).normalize()
                .multiply(radius));
    }

    /**
     * The player's block is the ring's centre and the traced block sets the axis. amount copies
     * span end - start degrees. height lifts the last copy by height * (amount - 1) / amount.
     */
    @Command(name = "/axisrevolve",
            aliases = "/arev",
            desc = "Revolves selection around your current location relative to the direction you are looking.")
    @CommandPermissions("garnetor.tool.axisrevolve")
    @Logging(Logging.LogMode.REGION)
    public void axisRevolve(Player WEplayer, @Selection Region region, EditSession session,
                            @Arg(desc = "amount") int amount,
                            @Arg(desc = "radius") double radius,
                            @Arg(desc = "start", def = "0") int start,
                            @Arg(desc = "end", def = "360") int end,
                            @Arg(desc = "heightDiff", def = "0") double height,
                            @Arg(desc = "angleSnap", def="45") double angleSnap,
                            @Switch(name = 'p', desc = "The -p flag creates regular polygon rotations.")boolean poly,
                            @Switch(name = 'r', desc = "The -r flag reverses rotation.")boolean reverse,
                            @Switch(name = 's', desc = "The -s flag snaps rotations to multiples of the entered angleSnap in degrees.")boolean snap) throws WorldEditException {


        // The Bukkit player supplies the location and receives messages; the WorldEdit player
        // supplies the block trace.
        org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());

        // Other region shapes stop the command before anything is edited.
        if (!(region instanceof CuboidRegion)) {
            player.sendMessage(Main.prefix + "//revolve only works with cuboid selections");
            return;
        }



        // The minimum and maximum points bound the source box that the static method walks and
        // checks neighbours against.
        Vector3 l1 = region.getMinimumPoint().toVector3();
        Vector3 l2 = region.getMaximumPoint().toVector3();

        Location loc = player.getLocation();

        // Centre of the player's block, so the ring origin sits on block centres rather than at
        // the exact standing position.
        Vector3 center = Vector3.at(loc.getBlockX() + 0.5, loc.getBlockY() + 0.5, loc.getBlockZ() + 0.5);
        // Direction from the player's block centre to the centre of the block traced within 64
        // blocks; its length does not matter, since it is normalized later.
        Vector3 axis = WEplayer.getBlockTrace(64,true).add(0.5, 0.5, 0.5).subtract(center);

        Main.main.toolUsed();


        // All writes go through the command's EditSession, so the result is recorded as one edit.
        axisRevolve(session, amount, radius, start, end, height, angleSnap, poly, reverse, snap, l1, l2, center, axis);
    }

}
