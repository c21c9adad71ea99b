/*
 * Registers a shadow command that replaces each non-air block in the player's selection whose line
 * of sight to the player is blocked, using the given pattern. The command walks the selection's
 * bounding box through the iterator from Math3D. It skips positions outside the actual region and
 * skips air. For every other block it asks isOnSurface whether points sampled from the block
 * toward the player's eyes are all air. Visibility is judged from the edit session's blocks, and
 * the number of changed blocks is reported once the walk ends.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class ShadowHandler {
    private final WorldEdit worldEdit;

    public ShadowHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    @Command(
            name = "shadow",
            aliases = {"/shadow"},
            desc = "Replaces all blocks which are not visible to you, works well with #darken."
    )
    @CommandPermissions("garnetor.tool.shadow")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void shadow(Player WEplayer, @Selection Region region, EditSession session, @Arg(desc = "block") Pattern fill
    ) throws WorldEditException {
        org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());
        Main.main.toolUsed();
        // The bounding box gives the corners for the iterator; for non-cuboid selections it covers
        // extra positions, which the contains check below filters out.
        Vector3 min = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 max = region.getBoundingBox().getMaximumPoint().toVector3();
        SelectionIterator iterator = Math3D.getIterator(min, max);
        // The loop runs iterator.size() times and pulls one position per pass, so the size and the
        // iterator's sequence must agree.
        for (int x = 0; x < iterator.size(); x++) {
            Vector3 v = iterator.next();
            if (region.contains(v.toBlockPoint())) {
                BlockState block = session.getBlock(v.toBlockPoint());
                if (block.getMaterial().isAir()) continue;
                // The ray starts from the block's centre, half a block in on each axis from its
                // integer corner, and aims at the player's location, which isOnSurface raises to
                // eye level.
                if (!isOnSurface(session, Vector3.at(v.getX() + .5, v.getY() + .5, v.getZ() + .5),
                        WEplayer.getLocation().toVector()
                )) {
                    // Only blocks with something solid between them and the player are replaced;
                    // visible blocks stay.
                    session.setBlock(v.toBlockPoint(), fill);
                }
            }
        }
        WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
    }


    // Returns true when every sampled point on a line from a face, edge or corner of the block
    // toward the eye position is air, and false at the first non-air sample.
    public boolean isOnSurface(EditSession editSession, Vector3 blockLoc, Vector3 playerLoc) {

        // Raises the target 1.5 blocks above the given position to approximate eye height.
        playerLoc = playerLoc.add(0, 1.5, 0);

        double distanceX = playerLoc.getX() - blockLoc.getX();
        double distanceY = playerLoc.getY() - blockLoc.getY();
        double distanceZ = playerLoc.getZ() - blockLoc.getZ();
        // The axis with the largest offset picks the face the ray leaves from: x only when it
        // strictly beats both others, otherwise y when it beats z, and z on ties. The start then
        // moves half a block toward the player on that axis.
        if ((Math.abs(distanceX) > Math.abs(distanceY)) && (Math.abs(distanceX) > Math.abs(distanceZ))) {
            if (distanceX > 0) {
                blockLoc = blockLoc.add(.5, 0, 0);
            } else {
                blockLoc = blockLoc.add(-.5, 0, 0);
            }

            // A minor axis also shifts half a block when its offset exceeds 35% of the major one,
            // moving the start to an edge or corner. Example: offsets (10, 2, -5) give x +0.5, no
            // y shift because 2 is under 3.5, and z -0.5.
            if (distanceY > Math.abs(distanceX * .35)) {
                blockLoc = blockLoc.add(0, .5, 0);
            } else if (distanceY < -Math.abs(distanceX * .35)) {
                blockLoc = blockLoc.add(0, -.5, 0);
            }

            if (distanceZ > Math.abs(distanceX * .35)) {
                blockLoc = blockLoc.add(0, 0, .5);
            } else if (distanceZ < -Math.abs(distanceX * .35)) {
                blockLoc = blockLoc.add(0, 0, -.5);
            }
        } else if (Math.abs(distanceY) > Math.abs(distanceZ)) {
            if (distanceY > 0) {
                blockLoc = blockLoc.add(0, .5, 0);
            } else {
                blockLoc = blockLoc.add(0, -.5, 0);
            }

            if (distanceX > Math.abs(distanceY * .35)) {
                blockLoc = blockLoc.add(.5, 0, 0);
            } else if (distanceX < -Math.abs(distanceY * .35)) {
                blockLoc = blockLoc.add(-.5, 0, 0);
            }

            if (distanceZ > Math.abs(distanceY * .35)) {
                blockLoc = blockLoc.add(0, 0, .5);
            } else if (distanceZ < -Math.abs(distanceY * .35)) {
                blockLoc = blockLoc.add(0, 0, -.5);
            }
        } else {

            if (distanceZ > 0) {
                blockLoc = blockLoc.add(0, 0, .5);
            } else {
                blockLoc = blockLoc.add(0, 0, -.5);
            }

            if (distanceX > Math.abs(distanceZ * .35)) {
                blockLoc = blockLoc.add(.5, 0, 0);
            } else if (distanceX < -Math.abs(distanceZ * .35)) {
                blockLoc = blockLoc.add(-.5, 0, 0);
            }

            if (distanceY > Math.abs(distanceZ * .35)) {
                blockLoc = blockLoc.add(0, .5, 0);
            } else if (distanceY < -Math.abs(distanceZ * .35)) {
                blockLoc = blockLoc.add(0, -.5, 0);
            }

        }

        // Eight samples per block between the shifted start and the eye. Each step adds the
        // centre-to-eye offset times x/distance, so samples stay about an eighth of a block apart.
        double distance = blockLoc.distance(playerLoc) * 8;

        // Sampling begins at step 3, so points within roughly three eighths of a block of the
        // start are never tested. A start that close to the eye returns true with no checks.
        for (int x = 3; x < distance; x++) {
            double moveX = (distanceX * (x / distance));
            double moveY = (distanceY * (x / distance));
            double moveZ = (distanceZ * (x / distance));

            Vector3 vector = blockLoc.add(moveX, moveY, moveZ);
            if (!editSession.getBlock(vector.toBlockPoint()).getMaterial().isAir()) {
                return false;
            }
        }

        return true;
    }
}
