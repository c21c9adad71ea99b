/*
 * Implements the //wax command, which walks every position in the selection and swaps each block
 * that has a registered type replacement for its counterpart of the same shape. Lookups go through
 * Main.typeReplace. The block's type selects a TypeReplace, and its BlockTypeEnum picks the
 * variant. All state properties are then copied across before the block is set.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.BlockTypeEnum;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.object.TypeReplace;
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
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class WaxHandler
{

    private final WorldEdit worldEdit;

    public WaxHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    @Command(
            name = "wax",
            aliases = "/wax",
            desc = "Waxes all the copper in your selection"
    )
    @CommandPermissions({"garnetor.tool.wax"})
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void smear(Player WEplayer, @Selection Region region, EditSession session) throws WorldEditException {

        Bukkit.getPlayer(WEplayer.getUniqueId());

        Main.main.toolUsed();

        Vector3 l1 = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 l2 = region.getBoundingBox().getMaximumPoint().toVector3();

        // The iterator covers the whole bounding box, so the contains check below skips positions
        // a non-cuboid selection leaves out; next is called exactly size() times.
        SelectionIterator sI = Math3D.getIterator(l1, l2);

        for(int x = 0; x < sI.size(); x++) {
            Vector3 v = sI.next();
            BlockState block = session.getBlock(v.toBlockPoint());
            if(region.contains(v.toBlockPoint())) {

                // A null TypeReplace means the block has no mapped counterpart and is left as it
                // is.
                final TypeReplace typeReplace = Main.typeReplace.getTypeReplace(Main.typeReplace.getType(block.toBaseBlock()));
                if(typeReplace != null)
                {
                    final BlockTypeEnum blockTypeEnum = Main.typeReplace.getBlockType(block.toBaseBlock());

                    // Starting from the default state and copying every property of the original
                    // keeps values such as facing direction on the new block.
                    BlockState blockState = typeReplace.getBlockType(blockTypeEnum).getDefaultState();

                    for(final Property key : block.getStates().keySet())
                    {
                        blockState = blockState.with(key, block.getStates().get(key));
                    }

                    session.setBlock(v.toBlockPoint(), blockState);

                }


            }
        }
        // Reports how many blocks the edit session changed.
        WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
    }

}
