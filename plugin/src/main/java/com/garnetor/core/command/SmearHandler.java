/*
 * Copies each solid block of the selection a number of steps along one direction, dragging the
 * shape out into a trail. The smear command walks the selection's bounding box through a
 * SelectionIterator and keeps positions inside the region. For every non-air block it writes
 * copies step by step until the amount is used up or, without -r, until it meets a non-air block.
 * It then reports the session's changed block count.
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
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BlockState;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class SmearHandler {
    private final WorldEdit worldEdit;

    public SmearHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    /**
     * Takes an amount (default 1; a negative value drags the opposite way), the -r switch, and a
     * direction. The direction is either the literal facing or a name passed to WorldEdit's
     * diagonal direction lookup.
     */
    @Command(name = "smear",
            aliases = {"/smear", "/sm"},
            desc = "Drags along a shape in a certain direction")
    @CommandPermissions({"garnetor.tool.smear"})
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void smear(Player WEplayer,
        @Selection Region region,
        EditSession session,
        @Arg(desc = "amount", def = "1") int amount,
        @Switch(name = 'r',
                desc = "The -r flag makes it drag into other non-air blocks.") boolean r,
        @Arg(def = "facing", desc = "direction") String direction) {
        org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());
        // A zero amount is rejected with a message before anything is touched.
        if (amount == 0) {
            player.sendMessage(Main.prefix + "amount can't be 0");
            return;
        }
        Main.main.toolUsed();
        Vector3 low = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 high = region.getBoundingBox().getMaximumPoint().toVector3();
        Direction facing = WEplayer.getCardinalDirection();
        SelectionIterator it = Geometry.selectionIterator(low, high);
        // Defaults to the player's cardinal facing. Any other direction string is lowercased and
        // resolved by WorldEdit instead; facing itself is matched case-insensitively.
        BlockVector3 dirVec = facing.toBlockVector();
        if (!direction.equalsIgnoreCase("facing")) dirVec = worldEdit.getDiagonalDirection(WEplayer, direction.toLowerCase());
        for (int i = 0; i < it.size(); i++) {
            Vector3 block = it.next();
            if (region.contains(block.toBlockPoint())) {
                BlockState blockState = session.getBlock(block.toBlockPoint());
                // The source state is read once before its copies are written, so every step
                // places the original block.
                if (!blockState.toBaseBlock().getMaterial().isAir()) {
                    // Example: amount 3 with direction (1,0,0) from (0,64,0) writes (1,64,0),
                    // (2,64,0) and (3,64,0). If (2,64,0) holds stone and -r is off, only (1,64,0)
                    // is written. The position variable is advanced in place, which works because
                    // the outer loop reassigns it from next().
                    if (amount > 0) {
                        for (int j = 1; j <= amount; j++) {
                            //getting new pos
                            block = block.add(dirVec.toVector3());
                            if (!session.getBlock(block.toBlockPoint()).toBaseBlock().getMaterial().isAir() && !r) break;
                            //setting block
                            session.setBlock(block.toBlockPoint(), blockState.toBaseBlock());
                        }
                    } else {
                        // A negative amount runs -amount steps along the reversed direction
                        // vector; for example, -2 gives two steps.
                        for (int j = 1, n = amount*-1; j <= n; j++) {
                            //getting new pos
                            block = block.add(dirVec.toVector3().multiply(-1));
                            if (!session.getBlock(block.toBlockPoint()).toBaseBlock().getMaterial().isAir() && !r) break;
                            //setting block
                            session.setBlock(block.toBlockPoint(), blockState.toBaseBlock());
                        }
                    }
                }
            }
        }
        WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
    }
}
