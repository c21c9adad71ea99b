/*
 * Provides the loft tool: per-player SplineBrush selections made of frames (segments) of points,
 * filled from commands or paper-item clicks and painted into blocks. Commands and clicks both go
 * through addFrame and addPoint, which enforce frame and point limits unless the player holds the
 * bypass permission. The set command paints the selection through the given EditSession.
 * Selections live in a map keyed by player UUID and persist until cleared.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.brush2.SplineBrush;
import com.garnetor.core.util.ItemBuilder;
import com.garnetor.core.util.PlayerLookup;
import com.fastasyncworldedit.core.command.MethodCommands;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.Vector3;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permissible;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class LoftHandler extends MethodCommands implements Listener {
    /**
     * Raw map from player UUID to SplineBrush; entries are only added, never removed here, and
     * clear() empties a brush rather than dropping it.
     */
    private final HashMap selections = new HashMap();
    private final String prefix;
    private final WorldEdit worldEdit;

    public LoftHandler(WorldEdit we) {
        this.prefix = ChatColor.AQUA + "Loft" + ChatColor.WHITE + "> ";
        this.worldEdit = we;
    }

    /**
     * Creates the brush on first access by passing the UUID to the SplineBrush constructor, so
     * every later call for the same player returns the same instance.
     */
    public SplineBrush getSelection(UUID uuid) {
        return (SplineBrush) this.selections.computeIfAbsent(uuid, (Function<UUID, SplineBrush>) SplineBrush::new);
    }

    /**
     * Bypass needs both the loftEnableBypass setting and the permission; with the setting off,
     * nobody bypasses the limits.
     */
    private static boolean hasBypassPermission(Permissible p) {
        return Main.settings.loftEnableBypass && p.hasPermission("garnetor.bypass.loft");
    }

    @Command(
            name = "set",
            aliases = {"s"},
            desc = "Sets blocks into loft selection."
    )
    @CommandPermissions({"garnetor.tool.loft"})
    public void setCommand(Player fp, EditSession editSession, @Arg(desc = "pattern") Pattern mask, @Arg(desc = "count",def = "-1") int count, @Switch(name = 'p', desc = "creates low poly lofts.") boolean lowPoly, @Switch(name = 'o', desc = "only creates the outline.") boolean outline, @Switch(name = 'c', desc = "connects the start and end.") boolean connect, @Switch(name = 'd', desc = "stacks down the loft.") boolean down) {
        org.bukkit.entity.Player p = PlayerLookup.requirePlayer(fp);
        SplineBrush splineBrush = this.getSelection(p.getUniqueId());
        // A loft needs at least two frames, so with zero or one segment nothing is painted and
        // only a message is sent.
        if (splineBrush.getSegmentCount() <= 1) {
            p.sendMessage(this.prefix + "You need at least 2 frames to create a loft.");
        } else {

            try {
                // The count, the four switches and the edit session are passed straight through to
                // the brush; toolUsed() runs only when painting finishes without
                // MaxChangedBlocksException.
                splineBrush.paintBlocks(editSession, mask, count, lowPoly, outline, connect, down);
                Main.main.toolUsed();
            } catch (MaxChangedBlocksException e) {
                p.sendMessage(this.prefix + "Too many blocks would be changed.");
            }

        }
    }

    public void addFrame(SplineBrush splineBrush, Vector3 pos, String world) {
        org.bukkit.entity.Player p = splineBrush.getPlayer();
        // The check is done before a new segment starts, so with loftMaxFrames set to 10 a player
        // with 10 frames is refused an 11th.
        if (!hasBypassPermission(p) && splineBrush.getSegmentCount() >= Main.settings.loftMaxFrames) {
            p.sendMessage(this.prefix + ChatColor.RED + "Current selection is full (" + Main.settings.loftMaxFrames + " frames max).");
        } else {
            // A new frame always begins with its first point already placed at pos.
            splineBrush.startSegment();
            splineBrush.placePoint(pos, world);
            p.sendMessage(this.prefix + "Started frame " + ChatColor.DARK_GREEN + "#" + splineBrush.getSegmentCount() + ChatColor.WHITE + " at " + ChatColor.GRAY + pos.x() + " " + pos.y() + " " + pos.z());
        }

    }

    @Command(
            name = "frame",
            aliases = {"f"},
            desc = "Adds frame."
    )
    @CommandPermissions({"garnetor.tool.loft"})
    public void addFrameCommand(Player fp, EditSession es) {
        org.bukkit.entity.Player p = PlayerLookup.requirePlayer(fp);
        SplineBrush splineBrush = this.getSelection(p.getUniqueId());
        Location loc = p.getLocation();
        // Block coordinates plus 0.5 put the frame point at the centre of the player's block.
        this.addFrame(splineBrush, Vector3.at((double) loc.getBlockX() + (double) 0.5F, (double) loc.getBlockY() + (double) 0.5F, (double) loc.getBlockZ() + (double) 0.5F), p.getWorld().getName());
    }

    public void addPoint(SplineBrush splineBrush, Vector3 pos, String world) {
        org.bukkit.entity.Player p = splineBrush.getPlayer();
        // The limit applies only once a segment exists, and it counts points in the last segment
        // only; earlier frames are not re-checked.
        if (!hasBypassPermission(p) && splineBrush.getSegmentCount() > 0 && splineBrush.getLastSegment().size() >= Main.settings.loftMaxPoints) {
            p.sendMessage(this.prefix + ChatColor.RED + "Current frame is full (" + Main.settings.loftMaxPoints + " positions max).");
        } else {
            // A point added with no frames yet starts frame #1 implicitly.
            if (splineBrush.getSegmentCount() == 0) {
                splineBrush.startSegment();
            }

            // placePoint returning false is reported as a duplicate position and nothing else
            // changes.
            if (splineBrush.placePoint(pos, world)) {
                // The first point of the first frame is reported as starting frame #1, matching
                // the message addFrame would give.
                if (splineBrush.getSegmentCount() == 1 && splineBrush.getLastSegment().size() == 1) {
                    splineBrush.getPlayer().sendMessage(this.prefix + "Started frame " + ChatColor.GREEN + "#1" + ChatColor.WHITE + " at " + ChatColor.GRAY + pos.x() + " " + pos.y() + " " + pos.z());
                } else {
                    splineBrush.getPlayer().sendMessage(this.prefix + "Added pos " + ChatColor.GREEN + "#" + splineBrush.getLastSegment().size() + ChatColor.WHITE + " to frame " + ChatColor.DARK_GREEN + "#" + splineBrush.getSegmentCount() + ChatColor.WHITE + " at " + ChatColor.GRAY + pos.x() + " " + pos.y() + " " + pos.z());
                }
            } else {
                splineBrush.getPlayer().sendMessage(this.prefix + "Can not add a position at the same location");
            }

        }
    }

    @Command(
            name = "point",
            aliases = {"pos", "p"},
            desc = "Adds position."
    )
    @CommandPermissions({"garnetor.tool.loft"})
    public void addPointCommand(Player fp, EditSession es) {
        org.bukkit.entity.Player p = PlayerLookup.requirePlayer(fp);
        SplineBrush splineBrush = this.getSelection(p.getUniqueId());
        Location loc = p.getLocation();
        this.addPoint(splineBrush, Vector3.at((double) loc.getBlockX() + (double) 0.5F, (double) loc.getBlockY() + (double) 0.5F, (double) loc.getBlockZ() + (double) 0.5F), p.getWorld().getName());
    }

    @Command(
            name = "tool",
            aliases = {"t"},
            desc = "Gives loft tool."
    )
    @CommandPermissions({"garnetor.tool.loft"})
    public void toolCommand(Player fp, EditSession es) {
        org.bukkit.entity.Player p = PlayerLookup.requirePlayer(fp);
        // The tool is a plain PAPER item named "Loft Tool"; onClickListener accepts it because its
        // name contains "loft" and it has no custom model data.
        p.getInventory().addItem(new ItemStack[]{ItemBuilder.createItem(Material.PAPER, 1, ChatColor.AQUA + "Loft Tool", "")});
        p.sendMessage(this.prefix + "Given tool item.");
    }

    @Command(
            name = "clear",
            aliases = {"c"},
            desc = "Clears loft selection."
    )
    @CommandPermissions({"garnetor.tool.loft"})
    public void clearCommand(Player fp, EditSession es) {
        org.bukkit.entity.Player p = PlayerLookup.requirePlayer(fp);
        SplineBrush splineBrush = this.getSelection(p.getUniqueId());
        splineBrush.clear();
        p.sendMessage(this.prefix + "Cleared all frames.");
    }

    @Command(
            name = "remove",
            aliases = {"r"},
            desc = "Removes last point (-c for closest)."
    )
    @CommandPermissions({"garnetor.tool.loft"})
    public void removePointCommand(Player fp, EditSession es, @Switch(name = 'c', desc = "removes closest point") boolean closest) {
        org.bukkit.entity.Player p = PlayerLookup.requirePlayer(fp);
        SplineBrush splineBrush = this.getSelection(p.getUniqueId());
        Location loc = p.getLocation();
        // The nearest-point search uses the block corner, without the 0.5 offset used when adding
        // points. If -c is absent or no point is removed, the code falls back to completeSegment.
        if (closest && splineBrush.removeNearestPoint(Vector3.at((double) loc.getBlockX(), (double) loc.getBlockY(), (double) loc.getBlockZ()))) {
            p.sendMessage(this.prefix + "Removed closest point.");
        } else if (splineBrush.completeSegment()) {
            p.sendMessage(this.prefix + "Removed last point.");
        } else {
            p.sendMessage(this.prefix + "No points left to remove.");
        }

    }

    /**
     * Turns clicks with the loft item into points and frames for players who have the loft
     * permission.
     */
    @EventHandler
    public void onClickListener(final PlayerInteractEvent e) {
        org.bukkit.entity.Player p = e.getPlayer();
        if (p.hasPermission("garnetor.tool.loft")) {
            ItemStack item = e.getPlayer().getInventory().getItemInMainHand();
            boolean hasLooft = item.getType() == Material.PAPER;
            // Only PAPER items without custom model data are considered.
            if (hasLooft && (!item.hasItemMeta() || !item.getItemMeta().hasCustomModelData())) {
                // A named paper item is ignored unless its name contains "loft" in any letter
                // case.
                if (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && !item.getItemMeta().getDisplayName().toLowerCase().contains("loft")) {
                    return;
                }

                // With loftForceItemName enabled, unnamed paper is ignored as well.
                if (Main.settings.loftForceItemName && !item.getItemMeta().hasDisplayName()) {
                    return;
                }

                SplineBrush splineBrush = this.getSelection(p.getUniqueId());
                // Right click adds a point and left click adds a frame; every handled action
                // cancels the event so normal interaction does not happen, while other actions
                // such as PHYSICAL pass through untouched.
                if (e.getAction() == Action.RIGHT_CLICK_AIR) {
                    e.setCancelled(true);
                    Location loc = e.getPlayer().getLocation();
                    // Clicks in the air use the player's exact location, not snapped to a block
                    // centre.
                    this.addPoint(splineBrush, Vector3.at(loc.getX(), loc.getY(), loc.getZ()), p.getWorld().getName());
                } else if (e.getAction() == Action.LEFT_CLICK_AIR) {
                    e.setCancelled(true);
                    Location loc = e.getPlayer().getLocation();
                    this.addFrame(splineBrush, Vector3.at(loc.getX(), loc.getY(), loc.getZ()), p.getWorld().getName());
                } else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
                    e.setCancelled(true);
                    Block block = Objects.requireNonNull(e.getClickedBlock());
                    // Clicks on a block use that block's centre and the block's own world name.
                    this.addPoint(splineBrush, Vector3.at((double) block.getX() + (double) 0.5F, (double) block.getY() + (double) 0.5F, (double) block.getZ() + (double) 0.5F), block.getWorld().getName());
                } else if (e.getAction() == Action.LEFT_CLICK_BLOCK) {
                    e.setCancelled(true);
                    Block block = Objects.requireNonNull(e.getClickedBlock());
                    this.addFrame(splineBrush, Vector3.at((double) block.getX() + (double) 0.5F, (double) block.getY() + (double) 0.5F, (double) block.getZ() + (double) 0.5F), block.getWorld().getName());
                }

            }
        }
    }
}
