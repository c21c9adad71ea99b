/*
 * Shows players a live preview of the asset schematic named by the item in their main hand. A
 * repeating task calls checkPlayers, which resolves the item to a file under the schematics
 * folder, ray traces to the target block, and calls showAsset only when the item or the target
 * block changes. showAsset loads and caches the asset's size and origin, turns it to match both
 * the file's facing and the player's facing, and updates or recreates one shape display and one
 * locator display per player. Display UUIDs are recorded in usedUUIDS, and a second task purges
 * prefixed displays that are not listed there.
 */
package com.garnetor.core.preview;

import com.garnetor.core.Main;
import com.garnetor.core.command.AssetHandler;
import com.garnetor.core.enums.PlayerDirection;
import com.garnetor.core.preview.type.AssetPlacerPreview;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Settings;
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
import java.util.HashMap;
import java.util.List;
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
import org.bukkit.util.RayTraceResult;

public class AssetPreviewManager {
    
    /**
     * Replaced with a fresh random UUID each time a manager is constructed.
     */
    public static UUID sessionUUID;
    /**
     * purgeEntities only considers display entities whose custom name starts with this prefix.
     */
    public static String prefix = "Arc_Asset";
    
    /**
     * Scheduler task ids, kept so cleanAll can cancel both repeating tasks.
     */
    private static int removalTask;
    private static int updateTask;
    
    /**
     * Set in the constructor: the update delay when smooth transitions are on; otherwise 2 if that
     * delay is 5 or more, and 1 below it. For example, a delay of 8 without smoothing gives 2.
     */
    public static int transitionDelay;
    
    /**
     * The main-hand stack last seen per player, compared with isSimilar to tell whether the held
     * item has changed.
     */
    private HashMap<UUID, ItemStack> lastItem;
    /**
     * The asset file resolved for the held item; a key with a null value records a failed lookup,
     * which containsKey still counts as cached.
     */
    private HashMap<UUID, File> lastAsset;
    /**
     * The block the preview was last drawn for, so a redraw only happens when the target block
     * moves or the item changes.
     */
    private HashMap<UUID, Location> lastBlock;
    
    /**
     * Keyed by the file's absolute path: size holds the clipboard's block dimensions and
     * originOffset its origin measured from the minimum corner, so each file is read only once.
     */
    private HashMap<String, BlockVector3> size;
    private HashMap<String, BlockVector3> originOffset;
    
    /**
     * Static so removeLocator and removeShape can drop entries without an instance; each player
     * has at most one entry in each map.
     */
    private static HashMap<UUID, AssetPlacerPreview> shapePreviews;
    private static HashMap<UUID, AssetPlacerPreview> locatorPreviews;

    /**
     * Every display UUID this class creates is added here and removed when its display is
     * cleaned, so purgeEntities spares the displays still in use.
     */
    private static List<UUID> usedUUIDS;

    /**
     * Assigns new static maps and a new session UUID, so constructing a second manager discards
     * whatever the first one tracked.
     */
    public AssetPreviewManager() {
        sessionUUID = UUID.randomUUID();
        shapePreviews = new HashMap<>();
        locatorPreviews = new HashMap<>();
        lastAsset = new HashMap<>();
        lastItem = new HashMap<>();
        lastBlock = new HashMap<>();
        usedUUIDS = new ArrayList<>();
        size = new HashMap<>();
        originOffset = new HashMap<>();
        
        if (Main.settings.previewSmoothTransitionsAssetPlacer) {
            transitionDelay = Main.settings.updateDelayAssetPlacer;
        } else {
            if (Main.settings.updateDelayAssetPlacer >= 5) {
                transitionDelay = 2;
            } else {
                transitionDelay = 1;
            }
        }
        
        // Runs first after 20 ticks, then every cleanDelayAssetPlacer ticks, purging unused
        // preview entities in every loaded world.
        removalTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, new Runnable() {
            @Override
            public void run() {
                for (World world : Bukkit.getWorlds()) {
                    purgeEntities(world);
                }
            }
        }, 20l, Main.settings.cleanDelayAssetPlacer);
        
        // The update loop is only scheduled when previews are enabled, and its period is at least
        // 2 ticks even if a smaller delay is configured.
        if (Main.settings.previewAssetPlacer) {
            updateTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, new Runnable() {
                @Override
                public void run() {
                    checkPlayers();
                }
                
            }, 20l, Math.max(Main.settings.updateDelayAssetPlacer, 2));
        }
    }
    
    /**
     * Runs on the main thread from the update task and decides, for each online player, which
     * asset file the held item names, if any, and whether the preview must be redrawn.
     */
    public void checkPlayers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            ItemStack is = p.getInventory().getItemInMainHand();
            
            File file = null;
            boolean duplicateItem = false;
            
            // isSimilar ignores stack size, so a change in amount alone still counts as the same
            // item.
            if (lastItem.containsKey(p.getUniqueId()) && is.isSimilar(lastItem.get(p.getUniqueId()))) {
                duplicateItem = true;
            }
            
            // A new item invalidates the cached file, so it is looked up again below.
            if (!duplicateItem) {
                lastAsset.remove(p.getUniqueId());
            }
            
            if (duplicateItem && lastAsset.containsKey(p.getUniqueId())) {
                file = lastAsset.get(p.getUniqueId());
            } else {
                lastItem.put(p.getUniqueId(), is);
                
                // Only items whose name carries the dark aqua "Asset: " prefix followed by aqua
                // are assets. The rest of the name, with spaces turned into underscores, is
                // matched against the first dot-separated part of file names.
                if (is.hasItemMeta() && is.getItemMeta().hasDisplayName() && is.getItemMeta().getDisplayName() != null && is.getItemMeta().getDisplayName().startsWith(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA)) {
                    String name = is.getItemMeta().getDisplayName().replace(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA, "").replace(" ", "_");
                    
                    // The first lore line, stripped of its dark gray colour code, names the UUID
                    // folder to search; without lore, the holding player's own folder is searched.
                    if (is.getItemMeta().hasLore()) {
                        file = getFile(is.getItemMeta().getLore().get(0).replace(ChatColor.DARK_GRAY + "", ""), name);
                    } else {
                        file = getFile(BukkitAdapter.adapt(p), name);
                    }
                    
                    if (file == null) {
                        lastAsset.put(p.getUniqueId(), null);
                        cleanPlayer(p.getUniqueId());
                        // A null entry is kept, so the lookup is not repeated while this item is
                        // held, and no ray trace is done this tick.
                        continue;
                    }
                        
                    lastAsset.put(p.getUniqueId(), file);
                } else {
                    lastAsset.remove(p.getUniqueId());
                    cleanPlayer(p.getUniqueId());
                }
            }
            
            // Ray Trace the player
            RayTraceResult result = p.rayTraceBlocks(79);
            // The target is the block next to the hit face, where a block placed there would go.
            if (result != null && result.getHitBlock() != null) {
                Location location = result.getHitBlock().getRelative(result.getHitBlockFace()).getLocation();
                
                // After an item change, the stored block is dropped so the new asset is drawn even
                // if the target has not moved.
                if (!duplicateItem) {
                    lastBlock.remove(p.getUniqueId());
                }
                
                if (lastBlock.containsKey(p.getUniqueId())) {
                    // The same item on the same block means the current preview is still correct,
                    // so nothing is redrawn.
                    if (!lastBlock.get(p.getUniqueId()).equals(location)) {
                        lastBlock.put(p.getUniqueId(), location);
                        
                        // Non-asset items still update lastBlock but draw nothing.
                        if (file != null) {
                            showAsset(p, location, file, is.getType());
                        }
                    }
                } else {
                    lastBlock.put(p.getUniqueId(), location);
                    
                    if (file != null) {
                        showAsset(p, location, file, is.getType());
                    }
                }
            } else {
                // Looking at no block within 79 blocks removes both displays and clears lastBlock,
                // so the next hit redraws.
                cleanPlayer(p.getUniqueId());
            }
        }
    }
    
    /**
     * Shows the asset's bounding shape and a locator display for a player.
     * @param p The player to show the previews to.
     * @param loc The location they are looking at.
     * @param file The asset file.
     * @param material The material to use for the display.
     */
    private void showAsset(Player p, Location loc, File file, Material material) {
        // Check cache
        BlockVector3 scale;
        BlockVector3 offset;
        if (size.containsKey(file.getAbsolutePath()) && originOffset.containsKey(file.getAbsolutePath())) {
            scale = size.get(file.getAbsolutePath());
            offset = originOffset.get(file.getAbsolutePath());
        } else {
            
            // The file is loaded through the player's WorldEdit session, and the clipboard is read
            // back from that same session after hold returns, so these steps must stay in this
            // order.
            LocalSession session = AssetHandler.worldEdit.getSessionManager().get(BukkitAdapter.adapt(p));
            
            ClipboardFormat format = ClipboardFormats.findByFile(file);
            try (FileInputStream fis = new FileInputStream(file)) {
                format.hold(BukkitAdapter.adapt(p), file.toURI(), fis);
            } catch (IOException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
                return;
            }
            
            Clipboard clipboard = session.getClipboard().getClipboard();
            
            Vector3 min = clipboard.getRegion().getMinimumPoint().toVector3();
            Vector3 max = clipboard.getRegion().getMaximumPoint().toVector3();
            
            BlockVector3 origin = clipboard.getOrigin();
            
            // Sizes include both corners: a min of (0,0,0) and a max of (4,2,6) give scale
            // (5,3,7), and an origin of (2,0,3) gives offset (2,0,3).
            scale = BlockVector3.at(max.getBlockX() - min.getBlockX() + 1, max.getBlockY() - min.getBlockY() + 1, max.getBlockZ() - min.getBlockZ() + 1);
            offset = BlockVector3.at(origin.getBlockX() - min.getBlockX(), origin.getBlockY() - min.getBlockY(), origin.getBlockZ() - min.getBlockZ());
            
            size.put(file.getAbsolutePath(), scale);
            originOffset.put(file.getAbsolutePath(), offset);
        }

        // Initial preview placement
        
        PlayerDirection direction = Math3D.getCardinalDirection(BukkitAdapter.adapt(p));
        int amount = 0;
        
        // The second dot-separated part of the file name gives the asset's facing: east adds 90,
        // south 180, west subtracts 90, and anything else adds 0. Files from getFile matched a
        // pattern with at least two dots, so index 1 exists.
        if (file.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
            amount += 90;
        } else if (file.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
            amount += 180;
        } else if (file.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
            amount -= 90;
        }
        
        // The player's facing is applied in the opposite sense: east subtracts 90, south adds 180,
        // west adds 90.
        if (direction.equals(PlayerDirection.EAST)) {
            amount -= 90;
        } else if (direction.equals(PlayerDirection.SOUTH)) {
            amount += 180;
        } else if (direction.equals(PlayerDirection.WEST)) {
            amount += 90;
        }
        
        // The sums range from -180 to 360, so adding 360 before the modulo always leaves 0, 90,
        // 180 or 270. For example, an east file and a south-facing player give 270 + 360 = 630,
        // and 630 % 360 = 270.
        amount += 360;
        amount = amount % 360;

        AssetPlacerPreview hitPreview = null;
        boolean hit = false;

        // The locator is a 1.8-block display centred 0.9 above the target block. An existing one
        // is moved; if update returns false, both of the player's displays are removed and a new
        // locator is made below.
        if (locatorPreviews.containsKey(p.getUniqueId())) {
            hitPreview = locatorPreviews.get(p.getUniqueId());
            hit = hitPreview.update(p.getWorld(), loc.clone().add(0.5, 0.9, 0.5), 1.8f, 1.8f, 1.8f);
            if (!hit) {
                cleanDisplay(p.getUniqueId());
            }
        }

        if (!locatorPreviews.containsKey(p.getUniqueId()) || !hit) {
            // Only the locator is given the held item's material.
            hitPreview = new AssetPlacerPreview(p.getUniqueId(), p.getWorld(), loc.clone().add(0.5, 0.9, 0.5), 1.8f, 1.8f, 1.8f, material);
            if (hitPreview != null) {
                usedUUIDS.add(hitPreview.getDisplayUUID());
                locatorPreviews.put(p.getUniqueId(), hitPreview);
            }
        }
        
        Location newLocation = null;
        
        // Each branch places the box centre: it turns the origin offset with the asset and then
        // adds half the turned size. With scale (5,3,7) and offset (2,0,3), rotation 0 adds
        // (-2+2.5, 0+1.5, -3+3.5) = (0.5, 1.5, 0.5); rotation 90 turns the offset to (-3, 0, -2)
        // and adds the same (0.5, 1.5, 0.5).
        if (amount == 0) {
            newLocation = loc.clone().add(-offset.getX() + (scale.getX() / 2.0), -offset.getY() + (scale.getY() / 2.0), -offset.getZ() + (scale.getZ() / 2.0));
        } else if (amount == 90) {
            BlockVector3 newOffset = BlockVector3.at(-offset.getZ(), -offset.getY(), -(scale.getX() - 1 - offset.getX()));
            newLocation = loc.clone().add(newOffset.getX() + (scale.getZ() / 2.0), newOffset.getY() + (scale.getY() / 2.0), newOffset.getZ() + (scale.getX() / 2.0));
        } else if (amount == 180) {
            BlockVector3 newOffset = BlockVector3.at(-(scale.getX() - 1 - offset.getX()), -offset.getY(), -(scale.getZ() - 1 - offset.getZ()));
            newLocation = loc.clone().add(newOffset.getX() + (scale.getX() / 2.0), newOffset.getY() + (scale.getY() / 2.0), newOffset.getZ() + (scale.getZ() / 2.0));
        } else if (amount == 270) {
            BlockVector3 newOffset = BlockVector3.at(-(scale.getZ() - 1 - offset.getZ()), -offset.getY(), -offset.getX());
            newLocation = loc.clone().add(newOffset.getX() + (scale.getZ() / 2.0), newOffset.getY() + (scale.getY() / 2.0), newOffset.getZ() + (scale.getX() / 2.0));
        }
        
        // Reset so the locator's result does not carry over into the shape check.
        hit = false;
        
        if (shapePreviews.containsKey(p.getUniqueId())) {
            AssetPlacerPreview preview = shapePreviews.get(p.getUniqueId());
            
            // A quarter turn swaps the footprint, so the X and Z sizes are passed in reverse order
            // for 90 and 270.
            if (amount == 90 || amount == 270) {
                hit = preview.update(p.getWorld(), newLocation.clone(), scale.getZ(), scale.getY(), scale.getX());
            } else {
                hit = preview.update(p.getWorld(), newLocation.clone(), scale.getX(), scale.getY(), scale.getZ());
            }
            
            if (!hit) {
                cleanDisplay(p.getUniqueId());
            }
        }
        
        if (!shapePreviews.containsKey(p.getUniqueId()) || !hit) {
            AssetPlacerPreview preview;
            
            if (amount == 90 || amount == 270) {
                preview = new AssetPlacerPreview(p.getUniqueId(), p.getWorld(), newLocation.clone(), scale.getZ(), scale.getY(), scale.getX());
            } else {
                preview = new AssetPlacerPreview(p.getUniqueId(), p.getWorld(), newLocation.clone(), scale.getX(), scale.getY(), scale.getZ());
            }
            
            if (preview != null) {
                // Recorded so purgeEntities keeps this display; cleanPlayer and cleanDisplay
                // unregister it.
                usedUUIDS.add(preview.getDisplayUUID());
                shapePreviews.put(p.getUniqueId(), preview);
            }
        }
    }

    /*
     * Clean
     */
    
    public void cleanAll() {
        // Collected into a separate list first, so a remove that changes either map does not
        // disturb iteration over its values.
        List<Preview> remove = new ArrayList<>();
        
        for (Preview preview : shapePreviews.values()) {
            remove.add(preview);
        }
        
        for (Preview preview : locatorPreviews.values()) {
            remove.add(preview);
        }
        
        for (Preview preview : remove) {
            preview.remove();
        }
        
        // After this, neither purging nor preview updates run again for this manager.
        Bukkit.getScheduler().cancelTask(removalTask);
        Bukkit.getScheduler().cancelTask(updateTask);
    }

    /**
     * Unregisters and removes both of a player's displays and forgets the last target block, so
     * the next ray-trace hit redraws from scratch; the map entries themselves are not removed
     * here.
     */
    public void cleanPlayer(UUID uuid) {
        List<Preview> remove = new ArrayList<>();
        
        if (shapePreviews.containsKey(uuid)) {
            usedUUIDS.remove(shapePreviews.get(uuid).getDisplayUUID());
            remove.add(shapePreviews.get(uuid));
        }
        
        if (locatorPreviews.containsKey(uuid)) {
            usedUUIDS.remove(locatorPreviews.get(uuid).getDisplayUUID());
            remove.add(locatorPreviews.get(uuid));
        }
        
        for (Preview preview : remove) {
            preview.remove();
        }
        
        lastBlock.remove(uuid);
    }
    
    /**
     * Like cleanPlayer but keeps lastBlock; showAsset calls it when an update fails, just before
     * creating replacement displays.
     */
    public void cleanDisplay(UUID uuid) {
        if (shapePreviews.containsKey(uuid)) {
            usedUUIDS.remove(shapePreviews.get(uuid).getDisplayUUID());
            shapePreviews.get(uuid).remove();
        }
        
        if (locatorPreviews.containsKey(uuid)) {
            usedUUIDS.remove(locatorPreviews.get(uuid).getDisplayUUID());
            locatorPreviews.get(uuid).remove();
        }
    }
    
    /**
     * Stops tracking the locator preview of a player.
     * @param uuid The player's UUID.
     */
    public static void removeLocator(UUID uuid) {
        // Only the map entry is dropped; the display entity is not touched here.
        locatorPreviews.remove(uuid);
    }
    
    /**
     * Stops tracking the shape preview of a player.
     * @param uuid The player's UUID.
     */
    public static void removeShape(UUID uuid) {
        shapePreviews.remove(uuid);
    }
    
    /**
     * Cleans entities in this world which are not currently being used.
     * @param world The world to clean.
     * @return The number of entities that have been cleaned.
     */
    private int purgeEntities(World world) {
        // Count of removed entities; the removal task does not use it.
        int x = 0;
        for (Entity e : world.getEntities()) {
           if (e instanceof BlockDisplay || e instanceof ItemDisplay) {
               String name = e.getCustomName();
               if (name != null && name.startsWith(prefix)) {
                   // Prefixed displays still listed in usedUUIDS belong to live previews and are
                   // kept; any others are removed as leftovers.
                   if (!usedUUIDS.contains(e.getUniqueId())) {
                       e.remove();
                       x++;
                   }
               }
           }
        }
        return x;
    }
    
    /**
     * Gets an asset file by name.
     * @param uuid The player UUID to search for.
     * @param name The name of the asset (without any other modifiers).
     */
    private File getFile(String uuid, String name) {
        
        for (File f : getFiles(uuid)) {
            // After dots become semicolons, the name must contain at least two of them and end in
            // a comma followed only by digits, placed after the second one. Only then is the first
            // part compared, ignoring case, and the first match in listing order wins.
            if (f.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*")) {
                if (f.getName().replace(".", ";").split(";")[0].equalsIgnoreCase(name)) {
                    return f;
                }
            }
        }

        return null;
    }
    
    /**
     * Gets an asset file by name. 
     * @param player The player whose assets are searched.
     * @param name The name of the asset (without any other modifiers).
     */
    private File getFile(com.sk89q.worldedit.entity.Player player, String name) {
        // Same matching as the UUID-string overload, but the folder comes from the player, and
        // missing folders send that player a message.
        for (File f : getFiles(player)) {
            if (f.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*")) {
                if (f.getName().replace(".", ";").split(";")[0].equalsIgnoreCase(name)) {
                    return f;
                }
            }
        }
        
        return null;
    }

    /**
     * Gets all the files for this player.
     * @param uuid The player's UUID as a string.
     * @return An array of the assets.
     */
    private File[] getFiles(String uuid) {
        // Assets live in an assets folder under the schematics folder, inside a UUID folder when
        // per-player schematics is on; a missing folder gives an empty array.
        File working = AssetHandler.worldEdit.getSchematicsFolderPath().toFile();
        
        File dir;
        if (Settings.settings().PATHS.PER_PLAYER_SCHEMATICS) {
            dir = new File(working, uuid);
        } else {
            dir = working;
        }
        
        if (!dir.exists()) {
            return new File[0];
        }
        
        File assetsDir = new File(dir, "assets");
        
        // Check if the player has any files
        if (!assetsDir.exists()) {
            return new File[0];
        }
        
        return assetsDir.listFiles();
    }
    
    /**
     * Gets all the files for this player.
     * @param player The player whose assets are searched.
     * @return An array of the assets.
     */
    private File[] getFiles(com.sk89q.worldedit.entity.Player player) {
        
        File working = AssetHandler.worldEdit.getSchematicsFolderPath().toFile();
        
        File dir;
        if (Settings.settings().PATHS.PER_PLAYER_SCHEMATICS) {
            dir = new File(working, player.getUniqueId().toString());
        } else {
            dir = working;
        }
        
        // Check if the player has any files
        if (!dir.exists()) {
            // checkPlayers caches a failed lookup as null, so this message appears once per change
            // of held item rather than every tick.
            player.print(Main.prefix + "&cCould not find any assets!");
            return new File[0];
        }
        
        File assetsDir = new File(dir, "assets");
        
        // Check if the player has any files
        if (!assetsDir.exists()) {
            player.print(Main.prefix + "&cCould not find any assets!");
            return new File[0];
        }
        
        return assetsDir.listFiles();
    }
    

}
