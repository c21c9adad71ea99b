/*
 * Keeps two display-entity boxes in front of each online player who holds an asset item: a small
 * 1.8-block marker on the targeted block and a box the size of the asset, placed and turned as the
 * asset would be. A repeating task runs updateDisplays, which resolves the held item to an asset
 * file and ray-traces the player's target. Only when the target block changes does it call
 * spawnAssetDisplay, which picks a random turn and flip code, reads the asset's size and origin,
 * and moves or rebuilds both boxes. A second repeating task sweeps every world and removes tagged
 * display entities whose ids this manager no longer tracks. The display maps, id list and toggle
 * sets are static, so all instances and the static helpers share them; each new instance resets
 * them and starts its own two tasks, and shutdown removes the boxes and cancels the tasks.
 */
package com.garnetor.core.preview;

import com.garnetor.core.Main;
import com.garnetor.core.command.AssetHandler;
import com.garnetor.core.gui.mode.FlipMode;
import com.garnetor.core.gui.mode.PlacementMode;
import com.garnetor.core.preview.display.PreviewDisplay;
import com.garnetor.core.enums.PlayerDirection;
import com.garnetor.core.util.Geometry;
import com.fastasyncworldedit.core.configuration.Settings;
import com.sk89q.worldedit.EmptyClipboardException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;

public class AssetPreviewManager {
    /**
     * Set to a fresh random id by each constructor call; nothing in this class reads it.
     */
    public static UUID instanceId;
    /**
     * Name prefix checked by removeStaleDisplays: only display entities whose custom name starts
     * with it can be swept.
     */
    public static String displayTag = "Arc_Asset";
    /**
     * Ids of the two repeating tasks started in the constructor, held so shutdown can cancel them.
     */
    private static int tickTaskId;
    private static int extraTaskId;
    /**
     * With smooth transitions on, this is the update delay itself; otherwise it is 2 when that
     * delay is at least 5 and 1 below it, e.g. a delay of 4 without smoothing gives 1.
     */
    public static int interpolationTicks;

    /**
     * Player id to the main-hand item seen on the last update, compared with isSimilar to tell
     * whether the same item is still held.
     */
    private HashMap heldItems;
    /**
     * Player id to the resolved asset file; a key mapped to null marks a held asset item whose
     * file was not found, so the lookup is not repeated while it stays in hand.
     */
    private HashMap assetFiles;
    /**
     * Player id to the empty block last targeted; boxes are only recomputed when this changes or
     * is cleared.
     */
    private HashMap lastHitLocations;
    /**
     * Player id to the turn-and-flip code from the latest spawnAssetDisplay; refreshPreview drops
     * it, and a failed asset load still leaves the new code set.
     */
    public Map<UUID, Integer> transformations;
    /**
     * Absolute path to the asset's block size, with assetOrigins holding its origin measured from
     * the minimum corner; both are filled on first use and never cleared in this class, so a file
     * that loads is read only once per manager.
     */
    private HashMap assetSizes;
    private HashMap assetOrigins;

    /**
     * Player id to the box sized like the asset.
     */
    private static HashMap assetDisplays;
    /**
     * Player id to the small 1.8-block marker box on the targeted block.
     */
    private static HashMap previewDisplays;
    /**
     * Ids of displays created here; removeStaleDisplays spares these and removes other tagged
     * displays.
     */
    private static List displayUuids;
    /**
     * Players who turned their boxes off with togglePreview.
     */
    private static HashSet disabledPlayers;
    /**
     * Players for whom togglePunchBreaking is on; only the membership is kept here.
     */
    private static HashSet snappingPlayers;

    public AssetPreviewManager() {
        instanceId = UUID.randomUUID();

        assetDisplays = new HashMap();
        previewDisplays = new HashMap();
        this.transformations = new HashMap<>();
        this.assetFiles = new HashMap();
        this.heldItems = new HashMap();
        this.lastHitLocations = new HashMap();
        displayUuids = new ArrayList();
        this.assetSizes = new HashMap();
        this.assetOrigins = new HashMap();
        disabledPlayers = new HashSet();
        snappingPlayers = new HashSet();

        if (Main.settings.assetPlacerSmoothTransitions) {
            interpolationTicks = Main.settings.assetPlacerPreviewUpdateDelay;
        } else {
            if (Main.settings.assetPlacerPreviewUpdateDelay >= 5) interpolationTicks = 2; else interpolationTicks = 1;
        }

        // Both tasks first run after 20 ticks; the sweep then repeats every clean-delay ticks, and
        // the update every update-delay ticks but never more often than every 2 ticks.
        tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, () -> Bukkit.getWorlds().forEach(AssetPreviewManager::removeStaleDisplays), 20L, Main.settings.assetPlacerPreviewCleanDelay);
        extraTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, this::updateDisplays, 20L, Math.max(Main.settings.assetPlacerPreviewUpdateDelay, 2));
    }

    /**
     * Boxes and stored state are cleared before the flip, so turning the preview off removes the
     * boxes at once and turning it on rebuilds them on the next update that finds a target.
     */
    public final void togglePreview(Player player) {
        refreshPreview(player.getUniqueId());
        if (disabledPlayers.contains(player.getUniqueId())) {
            disabledPlayers.remove(player.getUniqueId());
        } else {
            disabledPlayers.add(player.getUniqueId());
        }
    }

    public static boolean isPreviewEnabled(Player player) {
        if (disabledPlayers.contains(player.getUniqueId())) return false;
        return true;
    }

    /**
     * Flips the player's membership and returns the new state: true means it is now on.
     */
    public static boolean togglePunchBreaking(Player player) {
        if (snappingPlayers.contains(player.getUniqueId())) {
            snappingPlayers.remove(player.getUniqueId());
            return false;
        } else {
            snappingPlayers.add(player.getUniqueId());
            return true;
        }
    }

    public static boolean isPunchBreaking(Player player) {
        if (snappingPlayers.contains(player.getUniqueId())) return true;
        return false;
    }

    /**
     * Called on the main thread by the repeating task.
     */
    public final void updateDisplays() {
        Iterator players = Bukkit.getOnlinePlayers().iterator();

        // The outer loop runs only once: it ends through the return after the last player.
        while(true) {
            while(players.hasNext()) {
                Player player = (Player)players.next();
                ItemStack item = player.getInventory().getItemInMainHand();
                boolean inHand = false;
                // isSimilar ignores stack size, so a changed count is not a new item; a player's
                // first update finds no entry and so is never in hand.
                if (this.heldItems.containsKey(player.getUniqueId()) && item.isSimilar((ItemStack)this.heldItems.get(player.getUniqueId()))) {
                    inHand = true;
                }

                if (!inHand) {
                    this.assetFiles.remove(player.getUniqueId());
                }

                File assetFile;
                // A cached null file is taken as is, so an unknown asset is not looked up again
                // until the player switches items.
                if (inHand && this.assetFiles.containsKey(player.getUniqueId())) {
                    assetFile = (File)this.assetFiles.get(player.getUniqueId());
                } else {
                    assetFile = null;
                    // Stored even when it is not an asset item, so the next update compares
                    // against it.
                    this.heldItems.put(player.getUniqueId(), item);
                    if (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName() != null && item.getItemMeta().getDisplayName().startsWith(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA)) {
                        // The colored prefix is cut and spaces become underscores, e.g. the text
                        // 'Oak Tree' after the prefix gives 'Oak_Tree'.
                        String name = item.getItemMeta().getDisplayName().replace(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA, "").replace(" ", "_");
                        // Resolved as AssetHandler resolves a placement: the owner named by the
                        // first lore line, else the holder. The lookup goes through the owner's
                        // asset cache, so names in sub-folders are found and no path is built from
                        // the lore text.
                        UUID owner = player.getUniqueId();
                        if (item.getItemMeta().hasLore()) {
                            try {
                                owner = UUID.fromString(ChatColor.stripColor((String)item.getItemMeta().getLore().get(0)).trim());
                            } catch (IllegalArgumentException ignored) {
                                // not an owner line: the holder's own assets
                            }
                        }
                        assetFile = AssetHandler.getFile(owner, name);

                        if (assetFile == null) {
                            this.assetFiles.put(player.getUniqueId(), null);
                            refreshPreview(player.getUniqueId());
                            continue;
                        }

                        this.assetFiles.put(player.getUniqueId(), assetFile);
                    } else {
                        // Not an asset item: the boxes are removed, but the ray trace below still
                        // runs and records the target, with nothing spawned since the file is
                        // null.
                        this.assetFiles.remove(player.getUniqueId());
                        refreshPreview(player.getUniqueId());
                    }
                }

                RayTraceResult result = player.rayTraceBlocks(Main.settings.assetPlacerRange);
                // Nothing within the range means both boxes are removed and the stored state
                // is reset.
                if (result == null || result.getHitBlock() == null) {
                    refreshPreview(player.getUniqueId());
                    continue;
                }

                // The target is the block touching the hit face, where a block placed against that
                // face would go, not the hit block itself.
                Location location = result.getHitBlock().getRelative(result.getHitBlockFace()).getLocation();
                // Clearing the last target after an item change forces a respawn below even when
                // the player aims at the same block.
                if (!inHand) {
                    this.lastHitLocations.remove(player.getUniqueId());
                }

                // Boxes are rebuilt only on a first or changed target; turning while aiming at the
                // same block does not rerun spawnAssetDisplay, so a random turn stays until the
                // target moves.
                if (!this.lastHitLocations.containsKey(player.getUniqueId())) {
                    this.lastHitLocations.put(player.getUniqueId(), location);
                    if (assetFile != null) {
                        this.spawnAssetDisplay(player, location, assetFile, item.getType());
                    }
                } else if (!((Location)this.lastHitLocations.get(player.getUniqueId())).equals(location)) {
                    this.lastHitLocations.put(player.getUniqueId(), location);
                    if (assetFile != null) {
                        this.spawnAssetDisplay(player, location, assetFile, item.getType());
                    }
                }
            }
            return;
        }
    }

    /**
     * Works out the asset's turn, flips, size and origin for the target block, stores the turn
     * code, then moves or rebuilds the marker box and the asset-sized box.
     */
    private void spawnAssetDisplay(Player player, Location location, File assetFile, Material assetMaterial) {
        if (this.transformations.containsKey(player.getUniqueId())) this.transformations.remove(player.getUniqueId());
        ItemStack item = (ItemStack) this.heldItems.get(player.getUniqueId());
        PlacementMode orientation = PlacementMode.PLAYER;
        FlipMode flag = FlipMode.NONE;
        ItemMeta meta = item.getItemMeta();

        // Every lore line is checked against every label, and a later match replaces an earlier
        // one, so the last matching line wins and, within a line, the last matching constant.
        if (meta.hasLore()) {
            for(String lore : meta.getLore()) {
                PlacementMode[] assetOrientationList = PlacementMode.values();
                int assetOrientationCount = assetOrientationList.length;

                for(int n = 0; n < assetOrientationCount; ++n) {
                    PlacementMode or = assetOrientationList[n];
                    if (lore.contains(or.getLabel())) orientation = or;
                }

                FlipMode[] assetFlagList = FlipMode.values();
                int assetFlagCount = assetFlagList.length;

                for(int n = 0; n < assetFlagCount; ++n) {
                    FlipMode f = assetFlagList[n];
                    if (lore.contains(f.getLabel())) flag = f;
                }
            }
        }

        // encoded as digits: thousands = quarter turns, hundreds/tens/ones = x/y/z flip
        Random rand = new Random();
        int rotation = 0;
        // Example: RANDOM with XZ can give 2101, two quarter turns with x and z flipped; other
        // modes leave the thousands digit 0, and NONE leaves all flip digits 0.
        if (orientation.equals(PlacementMode.RANDOM)) rotation += rand.nextInt(4) * 1000;
        if (flag.equals(FlipMode.XZ)) {
            rotation += rand.nextInt(2) * 100;
            rotation += rand.nextInt(2) * 1;
        } else if (flag.equals(FlipMode.XYZ)) {
            rotation += rand.nextInt(2) * 100;
            rotation += rand.nextInt(2) * 10;
            rotation += rand.nextInt(2) * 1;
        }

        this.transformations.put(player.getUniqueId(), rotation);
        boolean xFlipped = false;
        boolean yFlipped = false;
        boolean zFlipped = false;
        // Decoding by remainder: for 2101, 2101 % 1000 = 101 sets x, 2101 % 100 = 1 leaves y
        // clear, and 2101 % 10 = 1 sets z.
        if (rotation % 1000 >= 100) xFlipped = true;
        if (rotation % 100 >= 10) yFlipped = true;
        if (rotation % 10 > 0) zFlipped = true;

        BlockVector3 size;
        BlockVector3 origin;
        // Both maps are filled together, so a cached file skips the clipboard load below.
        if (this.assetSizes.containsKey(assetFile.getAbsolutePath()) && this.assetOrigins.containsKey(assetFile.getAbsolutePath())) {
            size = (BlockVector3) this.assetSizes.get(assetFile.getAbsolutePath());
            origin = (BlockVector3) this.assetOrigins.get(assetFile.getAbsolutePath());
        } else {
            // The file is read through the player's WorldEdit session: hold loads it, and the
            // clipboard is then read back from that session.
            LocalSession session = AssetHandler.worldEdit.getSessionManager().get(BukkitAdapter.adapt(player));
            ClipboardFormat format = ClipboardFormats.findByFile(assetFile);

            Clipboard clipboard;
            try (FileInputStream fis = new FileInputStream(assetFile)) {
                format.hold(BukkitAdapter.adapt(player), assetFile.toURI(), fis);
                clipboard = session.getClipboard().getClipboard();
            } catch (IOException | EmptyClipboardException e) {
                // On a read failure or empty clipboard the method stops with no boxes changed,
                // while the turn code stored above stays.
                return;
            }
            Vector3 min = clipboard.getRegion().getMinimumPoint().toVector3();
            Vector3 max = clipboard.getRegion().getMaximumPoint().toVector3();
            BlockVector3 ogOrigin = clipboard.getOrigin();
            // Example: minimum (10, 64, 10), maximum (14, 66, 12) and origin (12, 64, 10) give
            // size (5, 3, 3) and an origin of (2, 0, 0) from the minimum corner.
            size = BlockVector3.at(max.x() - min.x() + 1.0D, max.y() - min.y() + 1.0D, max.z() - min.z() + 1.0D);
            origin = BlockVector3.at(ogOrigin.x() - min.toBlockPoint().x(), ogOrigin.y() - min.toBlockPoint().y(), ogOrigin.z() - min.toBlockPoint().z());
            this.assetSizes.put(assetFile.getAbsolutePath(), size);
            this.assetOrigins.put(assetFile.getAbsolutePath(), origin);
        }

        int rot = 0;
        PlayerDirection direction;
        // rot is the box's yaw in degrees; only PLAYER and RANDOM change it, and any other mode
        // keeps 0.
        if (orientation.equals(PlacementMode.PLAYER)) {

            // The part after the first dot is read as a direction: 'east' adds 90, 'south' 180,
            // 'west' -90 and anything else nothing, e.g. 'tree.east.schem' adds 90.
            if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
                rot += 90;
            } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
                rot += 180;
            } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
                rot -= 90;
            }

            // The player's facing turns the other way, so an east-named asset placed by a player
            // facing east ends at 90 - 90 = 0.
            direction = Geometry.facingOf(BukkitAdapter.adapt(player));
            if (direction.equals(PlayerDirection.EAST)) {
                rot -= 90;
            } else if (direction.equals(PlayerDirection.SOUTH)) {
                rot += 180;
            } else if (direction.equals(PlayerDirection.WEST)) {
                rot += 90;
            }
        } else if (orientation.equals(PlacementMode.RANDOM)) {
            if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
                rot += 90;
            } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
                rot += 180;
            } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
                rot -= 90;
            }

            // The random thousands digit picks the extra turn: 1 adds 90, 2 adds 180, 3 subtracts
            // 90, 0 adds nothing.
            if (rotation >= 3000) {
                rot -= 90;
            } else if (rotation >= 2000) {
                rot += 180;
            } else if (rotation >= 1000) {
                rot += 90;
            }
        }

        // The two parts sum to between -180 and 360; adding 360 before the remainder keeps it
        // non-negative and leaves 0, 90, 180 or 270, e.g. -180 becomes 180 and 360 becomes 0.
        rot += 360;
        rot %= 360;
        PreviewDisplay pd;
        boolean success = false;

        // Disabled players, and every player while enable-preview is off, get no boxes, but the
        // rotation code and cached size are still stored.
        if (Main.settings.assetPlacerEnablePreview && !AssetPreviewManager.disabledPlayers.contains(player.getUniqueId())) {

        // An existing marker is moved in place; the +0.5 on x and z sets its position to the
        // target block's horizontal centre.
        if (AssetPreviewManager.previewDisplays.containsKey(player.getUniqueId())) {
            pd = (PreviewDisplay)previewDisplays.get(player.getUniqueId());
            success = pd.update(player.getWorld(), location.clone().add(0.5D, 0.9D, 0.5D), 1.8F, 1.8F, 1.8F);
            if (!success) {
                // A failed move removes both of the player's boxes, and a new marker is made
                // below.
                stopDisplaysFor(player.getUniqueId());
            }
        }

        // Runs for a first marker or after a failed move; the new id is recorded so the stale
        // sweep keeps the entity.
        if (!previewDisplays.containsKey(player.getUniqueId()) || !success) {
            pd = new PreviewDisplay(player.getUniqueId(), player.getWorld(), location.clone().add(0.5D, 0.9D, 0.5D), 1.8F, 1.8F, 1.8F, (byte)0);
            displayUuids.add(pd.displayId);
            previewDisplays.put(player.getUniqueId(), pd);
        }
        }

        int x = origin.x();
        int y = origin.y();
        int z = origin.z();
        Location cloned = null;
        // A flip mirrors the origin within the box as size - 1 - origin, e.g. width 5 with origin
        // 1 gives 3, and origin 0 gives 4.
        if (yFlipped) {
            if (origin.y() == 0) {
                y = size.y() - 1;
            } else {
                y = Math.abs(origin.y() - size.y() + 1);
            }
        }

        if (xFlipped) {
            if (origin.x() == 0) {
                x = size.x() - 1;
            } else {
                x = Math.abs(origin.x() - size.x() + 1);
            }
        }

        if (zFlipped) {
            if (origin.z() == 0) {
                z = size.z() - 1;
            } else {
                z = Math.abs(origin.z() - size.z() + 1);
            }
        }

        BlockVector3 flippedPoint = BlockVector3.at(x, y, z);
        if (rot == 0) {
            // The position is the asset's centre when its origin sits on the target: origin (2, 0,
            // 0) and size (5, 3, 3) at rot 0 give an offset of (0.5, 1.5, 1.5).
            cloned = location.clone().add(-flippedPoint.x() + size.x() / 2D, -flippedPoint.y() + size.y() / 2D, -flippedPoint.z() + size.z() / 2D);
        } else if (rot == 90) {
            // For quarter turns x and z swap roles: the buffer is the turned box's minimum corner
            // relative to the origin, and the half sizes added on x and z are swapped to match.
            BlockVector3 buffer = BlockVector3.at(-flippedPoint.z(), -flippedPoint.y(), -(size.x() - 1 - flippedPoint.x()));
            cloned = location.clone().add(buffer.x() + size.z() / 2D, buffer.y() + size.y() / 2D, buffer.z() + size.x() / 2D);
        } else if (rot == 180) {
            BlockVector3 buffer = BlockVector3.at(-(size.x() - 1 - flippedPoint.x()), -flippedPoint.y(), -(size.z() - 1 - flippedPoint.z()));
            cloned = location.clone().add(buffer.x() + size.x() / 2D, buffer.y() + size.y() / 2D, buffer.z() + size.z() / 2D);
        } else if (rot == 270) {
            BlockVector3 buffer = BlockVector3.at(-(size.z() - 1 - flippedPoint.z()), -flippedPoint.y(), -flippedPoint.x());
            cloned = location.clone().add(buffer.x() + size.z() / 2D, buffer.y() + size.y() / 2D, buffer.z() + size.x() / 2D);
        }

        if (Main.settings.assetPlacerEnablePreview && !AssetPreviewManager.disabledPlayers.contains(player.getUniqueId())) {
        PreviewDisplay pd2;
            boolean success2 = false;
            if (AssetPreviewManager.assetDisplays.containsKey(player.getUniqueId())) {
                pd2 = (PreviewDisplay)assetDisplays.get(player.getUniqueId());
                // At 90 and 270 the box is sized z by y by x, matching the turned footprint.
                if (rot != 90 && rot != 270) {
                    success2 = pd2.update(player.getWorld(), cloned.clone(), size.x(), size.y(), size.z());
                } else {
                    success2 = pd2.update(player.getWorld(), cloned.clone(), size.z(), size.y(), size.x());
                }

                // A failed move removes only this box, and a new one is made below.
                if (!success2) {
                    pd2.remove();
                }
            }

            if (!assetDisplays.containsKey(player.getUniqueId()) || !success2) {
                if (rot != 90 && rot != 270) {
                    pd2 = new PreviewDisplay(player.getUniqueId(), player.getWorld(), cloned.clone(), size.x(), size.y(), size.z());
                } else {
                    pd2 = new PreviewDisplay(player.getUniqueId(), player.getWorld(), cloned.clone(), size.z(), size.y(), size.x());
                }

                displayUuids.add(pd2.displayId);
                assetDisplays.put(player.getUniqueId(), pd2);
            }
        }
    }

    /**
     * Static, so it removes whatever the shared maps hold from any instance; the toggle sets are
     * kept.
     */
    public static void shutdown() {
        // copied first, since removing a display takes it out of its map
        List sd = new ArrayList();
        for (Removable pd : (Collection<Removable>) assetDisplays.values()) {
            sd.add(pd);
        }

        for (Removable pd : (Collection<Removable>) previewDisplays.values()) {
            sd.add(pd);
        }

        for (Removable s : (List<Removable>) sd) {
            s.remove();
        }

        // Cancels the tasks of the most recent constructor, whose ids the static fields hold.
        Bukkit.getScheduler().cancelTask(tickTaskId);
        Bukkit.getScheduler().cancelTask(extraTaskId);
    }

    /**
     * Removes both boxes and forgets the turn code and last target, so the next update with a
     * target runs spawnAssetDisplay again.
     */
    public final void refreshPreview(UUID uuid) {
        List sd = new ArrayList();
        Removable pd;
        if (AssetPreviewManager.assetDisplays.containsKey(uuid)) {
            pd = (Removable) assetDisplays.get(uuid);
            sd.add(pd);
        }

        if (AssetPreviewManager.previewDisplays.containsKey(uuid)) {
            pd = (Removable) previewDisplays.get(uuid);
            sd.add(pd);
        }

        for (Removable display : (List<Removable>) sd) {
            display.remove();
        }

        this.transformations.remove(uuid);
        this.lastHitLocations.remove(uuid);
    }

    /**
     * Unlike refreshPreview, this keeps the turn code and last target.
     */
    private static void stopDisplaysFor(UUID uuid) {
        if (assetDisplays.containsKey(uuid)) {
            ((PreviewDisplay)assetDisplays.get(uuid)).remove();
        }

        if (previewDisplays.containsKey(uuid)) {
            ((PreviewDisplay)previewDisplays.get(uuid)).remove();
        }
    }

    /**
     * Only drops the map entry and the display's id, and leaves the entity alone.
     */
    public static void clearLegacyPreview(UUID uuid) {
        PreviewDisplay pd = (PreviewDisplay) previewDisplays.remove(uuid);
        // With its id gone from displayUuids, a display still named with displayTag is removed by
        // the next sweep.
        if (pd != null) displayUuids.remove(pd.displayId);
    }

    /**
     * Only drops the map entry and the display's id, and leaves the entity alone.
     */
    public static void clearPreview(UUID uuid) {
        PreviewDisplay pd = (PreviewDisplay) assetDisplays.remove(uuid);
        // Same as clearLegacyPreview, for the asset-sized box.
        if (pd != null) displayUuids.remove(pd.displayId);
    }

    /**
     * Returns how many entities it removed; the repeating task ignores the count.
     */
    private static int removeStaleDisplays(World world) {
        int count = 0;
        Iterator entities = world.getEntities().iterator();

        while(true) {
            String name;
            Entity entity;
            do {
                do {
                    do {
                        do {
                            // Each nested loop skips one kind of entity: anything but a block or
                            // item display, then unnamed ones, then names without displayTag, then
                            // ids still tracked; only an entity passing all four is removed.
                            if (!entities.hasNext()) {
                                return count;
                            }

                            entity = (Entity)entities.next();
                        } while(!(entity instanceof BlockDisplay) && !(entity instanceof ItemDisplay));

                        name = entity.getCustomName();
                    } while(name == null);
                } while(!name.startsWith(displayTag));
            } while(displayUuids.contains(entity.getUniqueId()));

            // A new manager starts with an empty displayUuids, so tagged displays left from before
            // it are removed here.
            entity.remove();
            ++count;
        }
    }
}
