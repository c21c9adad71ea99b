/*
 * Implements the wax command. It walks every position in the selection's bounding box and, where
 * Main.typeReplace has a TypeReplace for a block's type, swaps in the mapped block type while
 * keeping the old block's property values. Positions inside the box but outside the region are
 * skipped. All reads and writes go through the supplied EditSession, and at the end the player is
 * shown that session's block change count.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.object.TypeReplace;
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
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;

/**
 * superTypes makes the generated registration also implement the permission hook, as
 * WaxHandlerRegistration does.
 */
@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class WaxHandler {

    private final WorldEdit worldEdit;

    public WaxHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    @Command(
            name = "wax",
            aliases = {"/wax"},
            desc = "Waxes all the copper in your selection")
    @CommandPermissions("garnetor.tool.wax")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void smear(
            Player WEplayer,
            @Selection Region region,
            EditSession session
    ) {
        Bukkit.getPlayer(WEplayer.getUniqueId());
        Main.main.toolUsed();
        // The iterator covers the axis-aligned box between the selection's minimum and maximum
        // corners, which for a non-cuboid region includes points outside it.
        SelectionIterator it = Geometry.selectionIterator(region.getBoundingBox().getMinimumPoint().toVector3(),region.getBoundingBox().getMaximumPoint().toVector3());
        // it.size() bounds the loop, so next() is called exactly once per position in the box.
        for (int i = 0; i < it.size(); ++i) {
            Vector3 vec = it.next();
            BlockState state = session.getBlock(vec.toBlockPoint());
            // Points in the box but outside the region are skipped before any lookup or write.
            if(!region.contains(vec.toBlockPoint())) continue;

            TypeReplace tr;
            TypeReplaceHandler TRH = Main.typeReplace;
            // A null TypeReplace means the block's type has no mapping, so the block is left
            // unchanged.
            if((tr = TRH.getTypeReplace(TRH.getType(state.toBaseBlock())))==null) {
                continue;
            }
            // The replacement type is looked up from this block's own BlockType through the
            // matched TypeReplace.
            BlockType newB = tr.getBlockType(TRH.getBlockType(state.toBaseBlock()));
            // Starts from the replacement's default state; the loop below then overlays the old
            // values on it.
            BlockState newState = newB.getDefaultState();
            // copy every property of the old block onto the replacement
            for(Iterator<Property> iterator= (Iterator<Property>) (Iterator) state.getStates().keySet().iterator(); iterator.hasNext();){
                Property prop = iterator.next();
                // Each with() returns a new state, so newState is reassigned on every property.
                newState = newState.with(prop,state.getStates().get(prop));
            }

            // Writes even when the new state matches the old one.
            session.setBlock(vec.toBlockPoint(),newState);
        }
        // Reports the session's total change count through a FastAsyncWorldEdit caption.
        WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
    }
}
