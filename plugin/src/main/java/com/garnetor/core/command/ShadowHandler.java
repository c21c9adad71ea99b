/*
 * Replaces every non-air block in the player's selection that has no clear line of sight to the
 * player with a given pattern. The shadow command walks the selection's bounding box through a
 * SelectionIterator, keeps only positions the region contains, and asks isOnSurface about each
 * solid block. isOnSurface aims from a point on the block's near face toward a point 1.5 above the
 * player's location and samples blocks along that ray through the same EditSession. The final
 * block change count is reported to the player.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Geometry;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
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

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class ShadowHandler {
    private final WorldEdit worldEdit;

    public ShadowHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }



    /**
     * Runs as shadow or /shadow with one pattern argument. Permission, logging and the
     * region-based confirmation come from the annotations. The registration class forwards the
     * injected player, selection and session here.
     */
    @Command(
            name = "shadow",
            aliases = { "/shadow" },
            desc = "Replaces all blocks which are not visible to you, works well with #darken."
    )
    @CommandPermissions({ "garnetor.tool.shadow" })
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void shadow(Player WEplayer, @Selection Region region, EditSession session, @Arg(desc = "block") Pattern block) {
        Bukkit.getPlayer(WEplayer.getUniqueId());
        Main.main.toolUsed();
        // The bounding box corners feed the iterator, so for a non-cuboid selection it also yields
        // positions outside the shape; the contains check below filters those out.
        Vector3 low = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 hgh = region.getBoundingBox().getMaximumPoint().toVector3();
        SelectionIterator it = Geometry.selectionIterator(low, hgh);
        // Loops exactly size() times and calls next() once per pass, so each position of the box
        // is visited once.
        for (int i = 0; i < it.size(); i++) {
            Vector3 pos = it.next();
            if (region.contains(pos.toBlockPoint())) {
                BlockState blk = session.getBlock(pos.toBlockPoint());
                // Visibility is tested from the block's center, which is its corner position plus
                // 0.5 on each axis. Air is skipped, so only solid blocks can be replaced.
                if (!blk.getMaterial().isAir() && !isOnSurface(session,Vector3.at(pos.x()+.5,pos.y()+.5,pos.z()+.5), WEplayer.getLocation().toVector()))
                    session.setBlock(pos.toBlockPoint(), block);
            }
        }
        WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
    }

    // pos1 = block pos2 = player
    public boolean isOnSurface(EditSession session, Vector3 pos1, Vector3 pos2) {
        // Raises the target 1.5 above the given location before any offsets are computed, so the
        // ray aims at that raised point rather than at the location itself.
        pos2 = pos2.add(0, 1.5, 0);
        // x, y and z are the offset from the block center to the target; their signs pick the face
        // and edges the ray starts from.
        double x = pos2.x() - pos1.x();
        double y = pos2.y() - pos1.y();
        double z = pos2.z() - pos1.z();
        Vector3 closestPoint = pos1;
        // When x is strictly the largest offset, the start moves half a block toward the target on
        // x, onto that face. Example: center (0.5,0.5,0.5) and target (10.5,4.5,0.5) give x=10,
        // y=4, z=0, so the start is (1.0,0.5,0.5).
        if (Math.abs(x) > Math.abs(y) && Math.abs(x) > Math.abs(z)) {
            if (x > 0) closestPoint = pos1.add(0.5, 0, 0);
            else closestPoint = pos1.add(-0.5, 0, 0);
            // A secondary axis also shifts half a block toward the target when its offset exceeds
            // 35% of the dominant one, moving the start onto an edge or corner. In the example y=4
            // is above 3.5, so the start becomes (1.0,1.0,0.5), while z=0 leaves z unchanged.
            if (y > Math.abs(x*.35)) closestPoint = closestPoint.add(0,0.5,0);
            else if (y < -Math.abs(x*.35)) closestPoint = closestPoint.add(0,-0.5,0);
            if (z > Math.abs(x*.35)) closestPoint = closestPoint.add(0,0,0.5);
            else if (z < -Math.abs(x*.35)) closestPoint = closestPoint.add(0,0,-0.5);
        } else if (Math.abs(y) > Math.abs(z)) {
            // Ties with x fall through to here. y is used when it beats z; otherwise the else
            // branch uses z, so a zero offset puts the start on the negative z face.
            if (y > 0) closestPoint = pos1.add(0, 0.5, 0);
            else closestPoint = pos1.add(0, -0.5, 0);
            if (x > Math.abs(y*.35)) closestPoint = closestPoint.add(0.5,0,0);
            else if (x < -Math.abs(y*.35)) closestPoint = closestPoint.add(-0.5,0,0);
            if (z > Math.abs(y*.35)) closestPoint = closestPoint.add(0,0,0.5);
            else if (z < -Math.abs(y*.35)) closestPoint = closestPoint.add(0,0,-0.5);
        } else {
            if (z > 0) closestPoint = pos1.add(0, 0, 0.5);
            else closestPoint = pos1.add(0, 0, -0.5);
            if (x > Math.abs(z*.35)) closestPoint = closestPoint.add(0.5,0,0);
            else if (x < -Math.abs(z*.35)) closestPoint = closestPoint.add(-0.5,0,0);
            if (y > Math.abs(z*.35)) closestPoint = closestPoint.add(0,0.5,0);
            else if (y < -Math.abs(z*.35)) closestPoint = closestPoint.add(0,-0.5,0);
        }
        // Samples eight points per block of distance from the start to the target. In the example
        // the distance is about 10.12, so the bound is about 81.
        double distance = closestPoint.distance(pos2);
        double samples = 8;
        // Starts at i=3 to skip the samples closest to the block itself. Each step moves
        // i/(8*distance) of the original center-to-target offset away from the start. When
        // 8*distance is 3 or less the loop does not run, and the block counts as visible.
        for (int i = 3; i < samples*distance; i++) {
            BlockState block = session.getBlock(closestPoint.add(x*(i/(samples*distance)),y*(i/(samples*distance)),z*(i/(samples*distance))).toBlockPoint());
            // Any non-air block on the ray marks the tested block as hidden.
            if (!block.getMaterial().isAir())
                return false;
        }
        return true;

    }
}
