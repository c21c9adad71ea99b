// Stand-in of FAWE's WorldEditPlugin, written from the plug-in's calls: the plug-in the host registers as
// "FastAsyncWorldEdit" (also found as "WorldEdit"). WorldEdit itself is booted by the host (headless.WorldEditBoot);
// this plug-in gives access to it and hands a player's clicks to WorldEdit (tools, brushes, the wand).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.event.platform.SessionIdleEvent;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public class WorldEditPlugin extends org.bukkit.plugin.java.JavaPlugin implements Listener {

    public WorldEdit getWorldEdit() {
        return WorldEdit.getInstance();
    }

    public BukkitPlayer wrapPlayer(Player player) {
        return BukkitAdapter.adapt(player);
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * A click WorldEdit may act on (tool, brush, wand): runs after the other plug-ins' handlers, and only when they
     * left the use of the item alone; WorldEdit acting on it cancels the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.useItemInHand() == Event.Result.DENY || event.getHand() == EquipmentSlot.OFF_HAND
                || event.getAction() == Action.PHYSICAL) {
            return;
        }
        BukkitPlayer player = wrapPlayer(event.getPlayer());
        WorldEdit we = getWorldEdit();
        World world = player.getWorld();
        Direction direction = BukkitAdapter.adapt(event.getBlockFace());
        Block clicked = event.getClickedBlock();
        Location pos = clicked == null ? null : new Location(world, clicked.getX(), clicked.getY(), clicked.getZ());
        boolean acted = switch (event.getAction()) {
            case LEFT_CLICK_BLOCK -> we.handleBlockLeftClick(player, pos, direction) || we.handleArmSwing(player);
            case LEFT_CLICK_AIR -> we.handleArmSwing(player);
            case RIGHT_CLICK_BLOCK -> we.handleBlockRightClick(player, pos, direction) || we.handleRightClick(player);
            case RIGHT_CLICK_AIR -> we.handleRightClick(player);
            default -> false;
        };
        if (acted) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        getWorldEdit().getEventBus().post(new SessionIdleEvent(wrapPlayer(event.getPlayer()).getSessionKey()));
    }
}
