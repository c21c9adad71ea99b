/*
 * Scales the blocks of a player's selection about the selection's centre. It clears every block in
 * the region and remembers each kept block at its scaled offset from the centre. It then writes
 * the blocks back at their new positions through the same EditSession. Scale is clamped first, and
 * at the end the player is told the session's block change count.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.object.SelectionIterator;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class ResizeHandler {

    private final WorldEdit worldEdit;

    public ResizeHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    @Command(
            name = "Resize",
            aliases = {"/resize"},
            desc = "Resizes all the blocks in a selection"
    )
    @CommandPermissions("garnetor.tool.resize")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void resize (Player player, @Selection Region region, EditSession session,
                        @Arg(desc = "scale") Double scale,
                        @Switch(name = 'a', desc = "The -a flag makes it also resize air.") boolean air) {

        // Looks up the Bukkit player by the WorldEdit player's UUID, only to send the cap message.
        org.bukkit.entity.Player WEplayer = (org.bukkit.entity.Player) Bukkit.getPlayer(player.getUniqueId());

        if(scale > 50) {WEplayer.sendMessage("Your scale has been restricted to 50");}
        // Clamps scale to the range 0.001 to 50; a value under 1 is then lowered by 0.0001, so 0.5
        // becomes 0.4999.
        scale = Math.max(0.001,Math.min(50,scale)); if(scale < 1) {scale -= 0.0001;}
        Main.main.toolUsed();
        Vector3 min = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 max = region.getBoundingBox().getMaximumPoint().toVector3();
        // The midpoint is taken between min and max+1, then moved by 0.5 on each axis whose size
        // is even; a height of 4, for example, adds 0.5 to y.
        Vector3 midpoint = Geometry.midpoint(min, max.add(1, 1, 1));
        if(region.getHeight() % 2 == 0) { midpoint = midpoint.setComponents(midpoint.x(), midpoint.y()+0.5, midpoint.z()); }
        if(region.getWidth() % 2 == 0) { midpoint = midpoint.setComponents(midpoint.x()+0.5, midpoint.y(), midpoint.z()); }
        if(region.getLength() % 2 == 0) { midpoint = midpoint.setComponents(midpoint.x(), midpoint.y(), midpoint.z()+0.5); }

        HashMap<Vector3, BlockState> blocks = new HashMap<>();

        SelectionIterator iterator = new SelectionIterator(min, max);
        // Runs size() steps over the iterator built from the bounding-box corners; adding 0.5
        // moves each point to its block centre, and region.contains skips cells of the box outside
        // the selection.
        for(int i = 0; i < iterator.size(); i++) {
            Vector3 point = iterator.next().add(0.5, 0.5, 0.5);
            if(region.contains(point.toBlockPoint())) {
                BlockState block = session.getBlock(point.toBlockPoint());
                // Every block in the region is set to air, but air is stored only when -a is
                // given, so without -a no air is written back.
                session.setBlock(point.toBlockPoint(), BlockTypes.AIR);
                if(!block.isAir() || (block.isAir() && air)) {
                    // The key is the block centre's offset from the midpoint times scale; an
                    // offset of (2,0,0) at scale 2 becomes (4,0,0).
                    blocks.put(point.subtract(midpoint).multiply(scale), block);
                }
            }
        }

        Vector3 offset;
        for(Vector3 vector: blocks.keySet()) {
            // Above 1, each stored block fills a box from its scaled position to scale-1 further
            // on each axis, so scale 3 spans about three blocks per axis. At 1 or below, a single
            // block is set, and keys that fall on the same block overwrite each other in map
            // iteration order.
            if(scale > 1) {
                offset = vector.add(midpoint);
                for (Vector3 newBlock : Geometry.boxBlocks(vector.add(midpoint), offset.add(scale - 1, scale - 1, scale - 1))) {
                    session.setBlock(newBlock.toBlockPoint(), blocks.get(vector));
                }
            } else {
                session.setBlock(vector.add(midpoint).toBlockPoint(), blocks.get(vector));
            }
        }

        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
    }

}
