/*
 * Registers a smear command that copies each non-air block of the selection a given number of
 * steps along one direction, like dragging the shape. The direction is the player's cardinal
 * facing unless a name is given, which WorldEdit resolves as a diagonal direction. A negative
 * amount drags the opposite way. Each trail stops at the first occupied target unless the -r
 * switch lets it overwrite.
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
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class SmearHandler {

    private final WorldEdit worldEdit;

    public SmearHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    @Command(
            name = "smear",
            aliases = {"/smear", "/sm"},
            desc = "Drags along a shape in a certain direction"
    )
    @CommandPermissions("garnetor.tool.smear")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void smear(Player WEplayer, @Selection Region region, EditSession session,
            @Arg(desc = "amount", def = "1") int amount, @Switch(
        name = 'r',
        desc = "The -r flag makes it drag into other non-air blocks."
    ) boolean replace, @Arg(def = "facing", desc = "direction") String direction
    ) throws WorldEditException {

        org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());
        // Zero steps would change nothing, so the command reports it and returns before any work.
        if (amount == 0) {
            player.sendMessage(Main.prefix + "amount can't be 0");
            return;
        }
        Main.main.toolUsed();
        Vector3 min = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 max = region.getBoundingBox().getMaximumPoint().toVector3();
        Direction d = WEplayer.getCardinalDirection();
        SelectionIterator iterator = Math3D.getIterator(min, max);
        BlockVector3 dir = d.toBlockVector();
        // Any value other than facing, in any letter case, is lowercased and handed to WorldEdit
        // to resolve.
        if (!direction.equalsIgnoreCase("facing")) {
            dir = worldEdit.getDiagonalDirection(WEplayer, direction.toLowerCase());
        }
        nextBlock:
        for (int x = 0; x < iterator.size(); x++) {
            Vector3 v = iterator.next();
            if (region.contains(v.toBlockPoint())) {
                BlockState block = session.getBlock(v.toBlockPoint());
                // Air is never dragged, so empty parts of the selection leave their targets
                // untouched.
                if (block.toBaseBlock().getMaterial().isAir()) continue;
                // Example: amount 3 toward +x copies a block at (0, 64, 0) to (1, 64, 0), (2, 64,
                // 0) and (3, 64, 0). The original block's state is written at every step, not
                // whatever sits in between.
                if (amount > 0) {
                    for (int y = 1; y <= amount; y++) {
                        v = v.add(dir.toVector3());
                        // Without -r, hitting a non-air block ends this block's trail, and the
                        // labelled continue moves on to the next selection position.
                        if (!session.getBlock(v.toBlockPoint()).toBaseBlock().getMaterial().isAir() && !replace)
                            continue nextBlock;
                        session.setBlock(v.toBlockPoint(), (BlockStateHolder) block.toBaseBlock());
                    }
                } else {
                    // Negating turns an amount of -2 into 2 steps along the reversed direction
                    // vector.
                    int newAmount = amount * -1;
                    for (int y = 1; y <= newAmount; y++) {
                        v = v.add(dir.toVector3().multiply(-1));
                        // The break ends the trail here just as the labelled continue does in the
                        // positive branch.
                        if (!session.getBlock(v.toBlockPoint()).toBaseBlock().getMaterial().isAir() && !replace) break;
                        session.setBlock(v.toBlockPoint(), (BlockStateHolder) block.toBaseBlock());
                    }
                }
            }
        }
        // Reports the session's change count once every position has been processed.
        WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
    }


}
