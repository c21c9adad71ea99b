/*
 * Copies a selection around a vertical axis through the player's block, writing rotated copies of
 * its blocks into an edit session. The command method takes the selection's bounding box and a
 * pivot at the centre of the player's block, then passes both to the static revolve. That method
 * turns each non-air block into offsets from the pivot and places them at amount angular steps
 * between start and end. One set of already written positions is shared across all blocks and
 * steps, so the first copy to reach a position keeps it.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.object.SelectionIterator;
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
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

/**
 * The generated RevolveHandlerRegistration implements the condition generator's registration
 * interface named here, which is how the permission annotation becomes a check.
 */
@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
@RequiredArgsConstructor
public class RevolveHandler {
    private final WorldEdit worldEdit;

    /**
     * Runs three modes: copies at each step point by default, lines from each step back to the
     * start angle when aTSt is set (this wins if regular is also set), or lines between
     * consecutive steps when regular is set; r flips the direction of travel, and each step is
     * raised by hDiff/amount over the previous one.
     */
    public static void revolve(EditSession session, Region region, int amount, int start, int end, double hDiff, boolean regular, boolean aTSt, boolean r, Vector3 minPos, Vector3 maxPos, Vector3 midPos) {
        Set<BlockVector3> affectedBlocks = new HashSet<>();
        // Walks the whole bounding box, and the contains check then drops positions outside
        // non-cuboid selections.
        SelectionIterator si = Geometry.selectionIterator(minPos, maxPos);
        for (int i = 0; i < si.size(); i++) {
            Vector3 current = si.next();
            if (!region.contains(current.toBlockPoint())) continue;
            // offsets from the pivot for the block itself and for partial steps towards matching neighbours
            Map<Vector3, BlockState> relativeBlocks = new HashMap<>();
            BlockState bs;
            if ((bs = session.getBlock(current.toBlockPoint())).getBlockType() != BlockTypes.AIR) {
                // The key is the pivot minus the block centre, e.g. pivot (10.5,64.5,10.5) and
                // block (12,64,10) give (-2,0,0).
                relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.5), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.5)), bs);
                Vector3 test;
                // Each of the eight horizontal neighbours that lies in the bounding box (not
                // checked against the region) and has the same block type adds a second sample
                // shifted 0.15 towards it, so rotated copies also land between matching blocks.
                if(Geometry.isWithin(test = current.add(-1, 0,-1), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.35), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.35)), bs);
                if(Geometry.isWithin(test = current.add(-1, 0, 0), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.35), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.5)), bs);
                if(Geometry.isWithin(test = current.add(-1, 0, 1), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.35), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.65)), bs);
                if(Geometry.isWithin(test = current.add(0, 0,-1), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.5), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.35)), bs);
                if(Geometry.isWithin(test = current.add(0, 0, 1), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.5), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.65)), bs);
                if(Geometry.isWithin(test = current.add(1, 0,-1), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.65), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.35)), bs);
                if(Geometry.isWithin(test = current.add(1, 0, 0), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.65), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.5)), bs);
                if(Geometry.isWithin(test = current.add(1, 0, 1), minPos, maxPos)
                   && session.getBlock(test.toBlockPoint()).getBlockType() == bs.getBlockType())
                    relativeBlocks.put(Vector3.at(midPos.x() - (current.x()+0.65), midPos.y() - (current.y()+0.5), midPos.z() - (current.z()+0.65)), bs);
            }
            double f;
            // Angular step per copy, e.g. amount 4, start 0, end 360 gives 90 and angles 0, 90,
            // 180, 270; with r it is -90 and the angles run 0, -90, -180, -270.
            if(r) f = -(end-start) / (double) amount;
            else f = (end-start) / (double) amount;
            // An amount of zero or less runs no steps, so nothing is placed.
            for (int step = 0; step < amount; step++) {
                Vector3 finalPos;
                if (!regular && !aTSt) {
                    double angle = f * step + start;
                    double angleR = Geometry.toRadians(angle);
                    double sin = Math.sin(angleR);
                    double cos = Math.cos(angleR);
                    for (Vector3 relative : relativeBlocks.keySet()) {
                        // Rotates the horizontal offset and adds the step height; at angle 0 this
                        // gives mid - relative, the block's own centre, and at 90 it gives mid +
                        // (z, -y, -x) of the offset; with hDiff 8 and amount 4 the heights rise by
                        // 0, 2, 4, 6.
                        finalPos = midPos.add(-cos * relative.x(), -relative.y(), -sin * relative.x()).add(sin * relative.z(), (hDiff / amount * step), -cos * relative.z());
                        finalPos = Vector3.at(finalPos.x(), finalPos.y(), finalPos.z());
                        // Marking the position before writing means a later sample or step that
                        // rounds to the same block is skipped.
                        if(affectedBlocks.contains(finalPos.toBlockPoint())) continue;
                        boolean rotated = false;
                        affectedBlocks.add(finalPos.toBlockPoint());
                        // A block is written once per FACING, ROTATION or AXIS property it has;
                        // blocks with none fall through to the plain write below.
                        for (Property<?> property : (bs = relativeBlocks.get(relative)).getStates().keySet()) {
                            PropertyKey key = property.getKey();
                            if (key == PropertyKey.FACING) {
                                Direction direction = bs.getState(PropertyKey.FACING);
                                session.setBlock(finalPos.toBlockPoint(), bs.with(PropertyKey.FACING, Geometry.rotate(direction, angle)).applyBlock(finalPos.toBlockPoint()));
                                rotated = true;
                            } else if (key == PropertyKey.ROTATION) {
                                int rotation = bs.getState(PropertyKey.ROTATION);
                                // ROTATION has 16 positions of 22.5 degrees, e.g. rotation 14 at
                                // angle 90 gives 14 + 4 = 18, wrapped by floorMod to 2; at -90
                                // rotation 2 gives -2, wrapped to 14.
                                session.setBlock(finalPos.toBlockPoint(), bs.with(PropertyKey.ROTATION, Math.floorMod(rotation + (int) Math.round((angle % 360D) / 22.5D), 16)).applyBlock(finalPos.toBlockPoint()));
                                rotated = true;
                            } else if (key == PropertyKey.AXIS) {
                                String axis = bs.getState(PropertyKey.AXIS);
                                // A y axis never changes; x and z swap when the angle rounds to an
                                // odd number of quarter turns, e.g. 90 swaps, 180 keeps.
                                session.setBlock(finalPos.toBlockPoint(), bs.with(PropertyKey.AXIS, (axis.equals("y") ? "y" : ((int) (Math.round((angle % 360D) / 90D) % 2) != 0 ? (axis.equals("z") ? "x" : "z") : axis))));
                                rotated = true;
                            }
                        }
                        if (!rotated) {
                            session.setBlock(finalPos.toBlockPoint(), bs);
                        }
                    }
                } else if (aTSt) {
                    // The -s mode joins each step point to the point at the start angle.
                    double f1 = f * step + start;
                    double f1R = Geometry.toRadians(f1);
                    double sinF1 = Math.sin(f1R);
                    double cosF1 = Math.cos(f1R);
                    double f2R = Geometry.toRadians(start);
                    double sinF2 = Math.sin(f2R);
                    double cosF2 = Math.cos(f2R);
                    for (Vector3 relative : relativeBlocks.keySet()) {
                        Vector3 firstPos = midPos.add(-cosF1 * relative.x(), -relative.y(), -sinF1 * relative.x()).add(sinF1 * relative.z(), (hDiff / amount * step), -cosF1 * relative.z());
                        // The start-angle end uses the height of the next step, so each line also
                        // climbs one height increment.
                        Vector3 lastPos = midPos.add(-cosF2 * relative.x(), -relative.y(), -sinF2 * relative.x()).add(sinF2 * relative.z(), (hDiff / amount * (step+1)), -cosF2 * relative.z());
                        bs = relativeBlocks.get(relative);
                        Vector3 pos;
                        // Every point that Geometry.lineSamples yields between the two ends is
                        // placed unrotated, with the same first-writer rule.
                        for (Vector3 next : Geometry.lineSamples(firstPos, lastPos)) {
                            pos = Vector3.at(next.x(), next.y(), next.z());
                            if(affectedBlocks.contains(pos.toBlockPoint())) continue;
                            affectedBlocks.add(pos.toBlockPoint());
                            session.setBlock(pos.toBlockPoint(), bs);
                        }
                    }
                } else if (regular) {
                    // Polygon mode joins the point at this step's angle to the next one; the last
                    // step ends at end, closing a full 0 to 360 turn.
                    double f1 = f * step + start;
                    double f1R = Geometry.toRadians(f1);
                    double sinF1 = Math.sin(f1R);
                    double cosF1 = Math.cos(f1R);
                    double f2 = f * (step+1) + start;
                    double f2R = Geometry.toRadians(f2);
                    double sinF2 = Math.sin(f2R);
                    double cosF2 = Math.cos(f2R);
                    for (Vector3 relative : relativeBlocks.keySet()) {
                        Vector3 firstPos = midPos.add(-cosF1 * relative.x(), -relative.y(), -sinF1 * relative.x()).add(sinF1 * relative.z(), (hDiff / amount * step), -cosF1 * relative.z());
                        Vector3 lastPos = midPos.add(-cosF2 * relative.x(), -relative.y(), -sinF2 * relative.x()).add(sinF2 * relative.z(), (hDiff / amount * (step+1)), -cosF2 * relative.z());
                        bs = relativeBlocks.get(relative);
                        Vector3 pos;
                        for (Vector3 next : Geometry.lineSamples(firstPos, lastPos)) {
                            pos = Vector3.at(next.x(), next.y(), next.z());
                            if(affectedBlocks.contains(pos.toBlockPoint())) continue;
                            affectedBlocks.add(pos.toBlockPoint());
                            session.setBlock(pos.toBlockPoint(), bs);
                        }
                    }
                }
            }
        }
    }

    @Command(
            name = "/revolve",
            aliases = {"/rev"},
            desc = "Revolves selection around location"
    )
    @CommandPermissions({"garnetor.tool.revolve"})
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void revolve(Player player,
                        @Selection Region region,
                        EditSession editSession,
                        @Arg(desc = "amount") int amount,
                        @Arg(desc = "start", def = "0") int start,
                        @Arg(desc = "end", def = "360") int end,
                        @Arg(desc = "heightDiff", def = "0") double hDiff,
                        @Switch(name = 'p', desc = "The -p flag creates regular polygon rotations.") boolean r,
                        @Switch(name = 's', desc = "The -s flag connects all points to the start") boolean aTSt,
                        @Switch(name = 'r', desc = "The -r flag reverses rotation.") boolean reversed) {
        // The pivot comes from the Bukkit player found by the WorldEdit player's UUID.
        org.bukkit.entity.Player pl = Bukkit.getPlayer(player.getUniqueId());
        Vector3 minPos = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 maxPos = region.getBoundingBox().getMaximumPoint().toVector3();
        // Adding 0.5 puts the pivot at the centre of the player's block, the same convention used
        // for source block centres.
        Vector3 midPos = Vector3.at(pl.getLocation().getBlockX() + 0.5, pl.getLocation().getBlockY() + 0.5, pl.getLocation().getBlockZ() + 0.5);
        Main.main.toolUsed();
        // The -p switch value r goes in as regular, and reversed goes in as the static method's r.
        revolve(editSession, region, amount, start, end, hDiff, r, aTSt, reversed, minPos, maxPos, midPos);
        // Reports how many block changes the edit session recorded.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
    }

}
