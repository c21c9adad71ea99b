/*
 * Ties WorldEdit schematics to a hand-held "asset" selector item. Commands save a cuboid selection
 * as a schematic in an "assets" subfolder of the schematics folder, hand out a selector for an
 * existing asset, or delete one. Event listeners react when the player uses the selector. The file
 * name itself stores the asset name, the facing at save time, and the icon material with
 * durability ("name.direction.material,durability"), and lookup, selector creation and placement
 * all parse that shape. Every method reads the static worldEdit field, so the constructor must
 * have run before any command, listener or static helper is used.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.display.AssetDisplayManager;
import com.garnetor.core.enums.PlayerDirection;
import com.garnetor.core.menu.AssetMenus;
import com.garnetor.core.menu.options.AssetFlag;
import com.garnetor.core.menu.options.AssetOrientation;
import com.garnetor.core.util.GeometryUtils;
import com.garnetor.core.util.ItemBuilder;
import com.garnetor.core.util.ServerVersion;
import com.fastasyncworldedit.core.configuration.Settings;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.BukkitPlayer;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.transform.BlockTransformExtent;
import com.sk89q.worldedit.function.mask.ExistingBlockMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;
import org.enginehub.piston.inject.InjectedValueAccess;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class AssetHandler implements Listener {

    /**
     * Shared by all instances and static helpers; it is null until the constructor runs, and
     * constructing a second handler replaces it.
     */
    public static WorldEdit worldEdit = null;

    /**
     * Asset Placement Listener with required WorldEdit instance
     */
    public AssetHandler(WorldEdit worldEdit) {
        // Rejects null up front, so the static field is never overwritten with null by this
        // constructor.
        Preconditions.checkNotNull(worldEdit);
        AssetHandler.worldEdit = worldEdit;
    }

    /**
     * Pressing the swap-hands key while holding a selector toggles snapping mode instead of
     * swapping items. getOffHandItem is the item about to move into the off hand, which is the
     * selector currently in the main hand.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onOffhandSwitchListener(PlayerSwapHandItemsEvent e) {
        // Check if player has permission
        if (!e.getPlayer().hasPermission("garnetor.tool.assetplacer.place")) {
            // Uses the same permission node as placement, so players who cannot place assets swap
            // hands normally.
            return;
        }
        // Check if off hand item is null
        if (e.getOffHandItem() == null) {
            // Without a moving item there is nothing to recognise, so the swap proceeds untouched.
            return;
        }
        // Check item properties
        ItemStack item2;
        // A selector is recognised only by its display name prefix; any item renamed to carry the
        // same colored prefix is treated the same way.
        if ((item2 = e.getOffHandItem()).hasItemMeta() && item2.getItemMeta().hasDisplayName()) {
            String val = item2.getItemMeta().getDisplayName();
            // Must match the display name built by the load and save commands exactly, including
            // the DARK_AQUA and AQUA color codes around "Asset: ".
            final String ASSET_PREFIX = org.bukkit.ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA;
            if (val.startsWith(ASSET_PREFIX)) {
                // Toggle change in snapping
                final AssetDisplayManager assetPreviewManager = Main.assetPreviewManager;
                // Returns the new snapping state. True matches the click listener's snapping
                // branch, where left clicks are let through to break blocks. False matches the
                // branch where left clicks open the settings menu.
                boolean value = AssetDisplayManager.toggleSnapping(e.getPlayer());
                if (value) {
                    e.getPlayer().spigot().sendMessage(
                            ChatMessageType.ACTION_BAR,
                            new TextComponent(org.bukkit.ChatColor.RED + "Punching now breaks blocks"));
                } else {
                    e.getPlayer().spigot().sendMessage(
                            ChatMessageType.ACTION_BAR,
                            new TextComponent(org.bukkit.ChatColor.GREEN + "Punching now opens settings"));
                }
                // Cancel interaction
                e.setCancelled(true);
            }
        }
    }

    /**
     * Turns clicks with a selector in the main hand into asset placement. It resolves the
     * schematic file from the item, decides from snapping mode whether the click places, opens
     * settings or passes through, and loads the file into the player's WorldEdit clipboard. It
     * then rewrites directional block states for the rotation and mirror chosen from the file
     * name, the player's facing and the stored per-player value. Finally it pastes at the block
     * face the player aims at and records the edit for undo.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClickListener(PlayerInteractEvent e) {
        // Ignore physical interactions
        if (e.getAction().equals(Action.PHYSICAL)) {
            return;
        }
        // Check if player has place permission
        if (!e.getPlayer().hasPermission("garnetor.tool.assetplacer.place")) {
            return;
        }
        // Check if interaction is with off hand
        if (e.getHand() != null && e.getHand().equals(EquipmentSlot.OFF_HAND)) {
            return;
        }
        // The item is read from the main-hand slot rather than from the event, matching the
        // off-hand filter above.
        final ItemStack item;
        // Check properties of item
        if ((item = e.getPlayer().getInventory().getItemInMainHand()).hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            String val = item.getItemMeta().getDisplayName();
            final String ASSET_PREFIX = org.bukkit.ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA;
            if (val.startsWith(ASSET_PREFIX)) {
                // Reverses the display name built by the load and save commands. For example,
                // "Asset: Oak Tree" becomes "Oak_Tree", which is the first dot-separated segment
                // of the saved file name.
                String assetName = item.getItemMeta().getDisplayName()
                        .replace(ASSET_PREFIX, "")
                        .replace(" ", "_");
                File assetFile = null;
                // Selectors built by the commands always carry lore; an item without lore falls
                // back to searching the clicking player's own asset folder.
                if (item.getItemMeta().hasLore()) {
                    // First lore line holds the asset directory
                    String directory = item.getItemMeta().getLore().get(0).replace(org.bukkit.ChatColor.DARK_GRAY + "", "");
                    // The schematics root doubles as the boundary for the folder check below.
                    File schematicsDirectory = AssetHandler.worldEdit.getSchematicsFolderPath().toFile();
                    // With per-player schematics, the folder named on the lore is used, so a
                    // selector made for one player still resolves that player's asset when another
                    // player clicks with it. Otherwise every asset lives under the global folder.
                    File playerDirectory = Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? new File(schematicsDirectory, directory) : schematicsDirectory;
                    File[] files;
                    // After ".." segments are resolved, a lore directory that points outside the
                    // schematics folder yields no files, as does a folder that does not exist.
                    if (!playerDirectory.exists() || !isInsideFolder(schematicsDirectory, playerDirectory)) {
                        files = new File[0];
                    } else {
                        File assetsDirectory = new File(playerDirectory, "assets");
                        // A missing "assets" subfolder is treated like an empty one, so the loop
                        // below finds nothing.
                        files = !assetsDirectory.exists() ? new File[0] : assetsDirectory.listFiles();
                    }
                    for (File file : files) {
                        // Dots are replaced by semicolons so the regex and split can work on one
                        // separator. For example, "Oak_Tree.east.oak_log,0" becomes
                        // "Oak_Tree;east;oak_log,0", which matches, and its first segment
                        // "Oak_Tree" is compared with the asset name ignoring case. The first
                        // matching file wins.
                        if (file.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*") && file.getName().replace(".", ";").split(";")[0].equalsIgnoreCase(assetName)) {
                            assetFile = file;
                            break;
                        }
                    }
                } else {
                    // Look up asset in the player's own folder
                    assetFile = AssetHandler.findAssetFile(BukkitAdapter.adapt(e.getPlayer()), assetName);
                }

                // Check if file exists
                if (assetFile == null) {
                    // The click is cancelled even though nothing is placed, so the selector never
                    // performs its vanilla action on a failed lookup.
                    e.getPlayer().sendMessage(Main.prefix + ChatColor.translateAlternateColorCodes('&', "&cCould not find this asset!"));
                    e.setCancelled(true);
                    return;
                }

                final AssetDisplayManager assetPreviewManager = Main.assetPreviewManager;
                // Snapping mode makes right clicks place and lets left clicks behave normally.
                // Otherwise right clicks place and left clicks open the settings menu.
                if (AssetDisplayManager.isSnapping(e.getPlayer())) {

                    // Let left clicks break blocks
                    if (e.getAction().equals(Action.LEFT_CLICK_AIR) || e.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
                        // Returning before any cancel leaves the event untouched, so the vanilla
                        // block break goes ahead.
                        return;
                    }

                    // Deny interaction with blocks
                    e.setCancelled(true);
                    // Denying both item use and block use stops the held block from being placed
                    // and stops doors or chests from opening when the click is meant to paste.
                    e.setUseItemInHand(Event.Result.DENY);
                    e.setUseInteractedBlock(Event.Result.DENY);
                } else {

                    // Deny all interactions
                    e.setCancelled(true);
                    // Outside snapping mode, every click is consumed, including the left click
                    // that only opens settings.
                    e.setUseItemInHand(Event.Result.DENY);
                    e.setUseInteractedBlock(Event.Result.DENY);

                    // Open asset settings
                    if (e.getAction().equals(Action.LEFT_CLICK_AIR) || e.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
                        // Returns before any file is loaded, so opening settings never touches the
                        // clipboard or the placement counter.
                        AssetMenus.settingsMenu.open(e.getPlayer());
                        return;
                    }
                }

                // Defaults to following the player's view when no lore line names an orientation.
                AssetOrientation rotateType = AssetOrientation.PLAYER;

                ItemMeta meta;
                if ((meta = item.getItemMeta()).hasLore()) {
                    // Every lore line is tested against every orientation label, and each match
                    // overwrites the previous one. The last matching label in lore order, and
                    // within a line the last in enum order, decides the mode.
                    for (String s : meta.getLore()) {
                        for (AssetOrientation rotateType2 : AssetOrientation.values()) {
                            if (s.contains(rotateType2.getLabel())) {
                                rotateType = rotateType2;
                            }
                        }
                    }
                }

                final RayTraceResult ray;
                // A miss within placeDistance ends the handler silently. The event has already
                // been cancelled above, so the click does nothing at all.
                if ((ray = e.getPlayer().rayTraceBlocks(Main.settings.placeDistance)) == null || ray.getHitBlock() == null)
                    return;
                // Set position to paste relative to
                final Location location;
                // The paste target is the block next to the face that was hit. For example, aiming
                // at the top face of a block at (10, 64, 10) gives (10, 65, 10).
                final Vector3 to = Vector3.at((location = ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation()).getX(), location.getY(), location.getZ());

                // Load asset file into the player's clipboard
                final LocalSession session = AssetHandler.worldEdit.getSessionManager().findByName(e.getPlayer().getName());
                // An effectively final copy of the resolved file, kept next to the stream for the
                // hold call.
                final File file = assetFile;
                // The format is chosen from the file itself, because asset file names end in
                // ",durability" rather than a schematic extension.
                ClipboardFormat format = ClipboardFormats.findByFile(assetFile);
                try (FileInputStream stream = new FileInputStream(assetFile);) {
                    // hold reads the schematic into the player's WorldEdit clipboard. The
                    // session.getClipboard() call below depends on this having run first and reads
                    // the same session.
                    format.hold(BukkitAdapter.adapt(e.getPlayer()), file.toURI(), stream);
                } catch (IOException ex) {
                    // A read failure aborts before the placement counter is increased and before
                    // anything is pasted.
                    ex.printStackTrace();
                    return;
                }
                // Increase placement count
                Main.main.assetPlaced();
                // Get Clipboard from File
                Clipboard clipboard = session.getClipboard().getClipboard();

                // Horizontal & Vertical Transformation
                int amount = 0;
                // Per-player packed digits. Thousands picks a random-mode turn (1 = +90, 2 = +180,
                // 3 or more = -90), hundreds mirrors X, tens mirrors Y, units mirrors Z. For
                // example, 1101 gives a +90 turn in random mode with X and Z mirrored and Y kept.
                int mirrorAmount = Main.assetPreviewManager.rotations.get(e.getPlayer().getUniqueId());

                // Set Rotation
                if (rotateType.equals(AssetOrientation.PLAYER)) {
                    // Add to rotation
                    if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
                        amount += 90;
                    } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
                        amount += 180;
                    } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
                        amount -= 90;
                    }
                    PlayerDirection direction;
                    // Add rotation based on player view angle
                    if ((direction = GeometryUtils.getDirection(BukkitAdapter.adapt(e.getPlayer()))).equals(PlayerDirection.EAST)) {
                        amount -= 90;
                    } else if (direction.equals(PlayerDirection.SOUTH)) {
                        amount += 180;
                    } else if (direction.equals(PlayerDirection.WEST)) {
                        amount += 90;
                    }
                } else if (rotateType.equals(AssetOrientation.RANDOM)) {
                    if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
                        amount += 90;
                    } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
                        amount += 180;
                    } else if (assetFile.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
                        amount -= 90;
                    }
                    // Thousands digit picks the rotation
                    if (mirrorAmount >= 3000) {
                        // Values of 4000 and above also land here, because only lower bounds are
                        // tested.
                        amount -= 90;
                    } else if (mirrorAmount >= 2000) {
                        amount += 180;
                    } else if (mirrorAmount >= 1000) {
                        amount += 90;
                    }
                }

                // Mirror axis
                double xAxis = 1, yAxis = 1, zAxis = 1;

                // Hundreds digit mirrors X
                if (mirrorAmount % 1000 >= 100) {
                    // Any hundreds digit from 1 to 9 counts. For example, 1110 % 1000 = 110, which
                    // mirrors X.
                    xAxis = -1;
                }
                // Tens digit mirrors Y
                if (mirrorAmount % 100 >= 10) {
                    // For example, 1110 % 100 = 10, which flips Y; any tens digit from 1 to 9
                    // counts.
                    yAxis = -1;
                }
                // Units digit mirrors Z
                if (mirrorAmount % 10 > 0) {
                    // For example, 1110 % 10 = 0, so Z is left alone; any units digit from 1 to 9
                    // mirrors it.
                    zAxis = -1;
                }

                // Rotate 180 degrees
                if (amount == 180 || amount == -180) {

                    // Rotate 180 degrees on Y axis
                    for (Vector3 vec : GeometryUtils.blocksBetween(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
                        // Walks every position of the clipboard's bounding box. contains() skips
                        // positions the clipboard does not cover. Each rewrite starts from the
                        // block read here, so if two listed properties matched on one block, the
                        // later setBlock would replace the earlier one.
                        if (clipboard.contains(vec.toBlockPoint())) {
                            BaseBlock block = clipboard.getBlock(vec.toBlockPoint()).toBaseBlock();
                            // Only FACING, ROTATION and the four connection flags are rewritten
                            // for a half turn; up and down facings pass through the FACING check
                            // unchanged.
                            for (Property<?> property : block.getStates().keySet()) {
                                if ((property.getKey()).equals(PropertyKey.FACING)) {
                                    Direction direction;
                                    if ((direction = block.getState(PropertyKey.FACING)) == Direction.SOUTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
                                    } else if (direction == Direction.NORTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
                                    } else if (direction == Direction.EAST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.WEST));
                                    } else if (direction == Direction.WEST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.EAST));
                                    }
                                } else if ((property.getKey()).equals(PropertyKey.ROTATION)) {
                                    Optional<Direction> enumFacing;
                                    // The 16-step rotation of signs and banners is converted to a
                                    // Direction and back to an index before shifting.
                                    int simpleFacing = (enumFacing = Direction.fromRotationIndex((Integer) block.getState(PropertyKey.ROTATION))).get().toRotationIndex().getAsInt();
                                    // Shifting by 12 - 4 = 8 steps is half of the 16-step ring.
                                    // For example, 3 becomes 11 and 12 becomes 4.
                                    simpleFacing = (simpleFacing + (12 - 4)) % 16;
                                    clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.ROTATION, simpleFacing));
                                } else if ((property.getKey()).equals(PropertyKey.NORTH)) {
                                    // Connection flags such as those on fences and panes swap
                                    // north with south and east with west, keeping connections
                                    // pointed at the same neighbours after a half turn.
                                    clipboard.setBlock(vec.toBlockPoint(), block.toBlockState()
                                            .with(PropertyKey.NORTH, block.getState(PropertyKey.SOUTH))
                                            .with(PropertyKey.EAST, block.getState(PropertyKey.WEST))
                                            .with(PropertyKey.SOUTH, block.getState(PropertyKey.NORTH))
                                            .with(PropertyKey.WEST, block.getState(PropertyKey.EAST)));
                                }
                            }
                        }
                    }
                } else if (amount == -90 || amount == 270) {

                    // Rotate 90 degrees on Y axis
                    for (Vector3 vec : GeometryUtils.blocksBetween(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
                        // Handles -90 and 270 together, because both are the same quarter turn.
                        if (clipboard.contains(vec.toBlockPoint())) {
                            BaseBlock block = clipboard.getBlock(vec.toBlockPoint()).toBaseBlock();
                            // Here FACING steps north to east to south to west to north. The
                            // connection flags move the same way: the new north flag takes the old
                            // west value.
                            for (Property<?> property : block.getStates().keySet()) {
                                if ((property.getKey()).equals(PropertyKey.FACING)) {
                                    Direction direction;
                                    if ((direction = block.getState(PropertyKey.FACING)) == Direction.NORTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.EAST));
                                    } else if (direction == Direction.EAST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
                                    } else if (direction == Direction.SOUTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.WEST));
                                    } else if (direction == Direction.WEST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
                                    }
                                } else if ((property.getKey()).equals(PropertyKey.ROTATION)) {
                                    int simpleFacing = 0;
                                    Optional<Direction> enumFacing;
                                    // Reads the sign or banner rotation as an index so it can be
                                    // advanced by a quarter of the ring.
                                    simpleFacing = (enumFacing = Direction.fromRotationIndex((Integer) block.getState(PropertyKey.ROTATION))).get().toRotationIndex().getAsInt();
                                    // Adds 16 - 12 = 4 steps, a quarter of the ring. For example,
                                    // 14 becomes 2.
                                    simpleFacing = (simpleFacing + (16 - 12)) % 16;
                                    clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.ROTATION, simpleFacing));
                                } else if ((property.getKey()).equals(PropertyKey.AXIS)) {
                                    String direction;
                                    // Horizontal logs and pillars swap x and z axes on any quarter
                                    // turn; a "y" axis needs no change.
                                    if ((direction = block.getState(PropertyKey.AXIS)).equals("x")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.AXIS, "z"));
                                    } else if (direction.equals("z")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.AXIS, "x"));
                                    }
                                } else if ((property.getKey()).equals(PropertyKey.NORTH)) {
                                    // The new north connection takes the old west value, east
                                    // takes north, and so on, matching the FACING cycle above.
                                    clipboard.setBlock(vec.toBlockPoint(), block.toBlockState()
                                            .with(PropertyKey.NORTH, block.getState(PropertyKey.WEST))
                                            .with(PropertyKey.EAST, block.getState(PropertyKey.NORTH))
                                            .with(PropertyKey.SOUTH, block.getState(PropertyKey.EAST))
                                            .with(PropertyKey.WEST, block.getState(PropertyKey.SOUTH)));
                                }

                            }
                        }
                    }

                } else if (amount == 90) {

                    // Rotate 90 degrees on Y axis
                    for (Vector3 vec : GeometryUtils.blocksBetween(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
                        // The opposite quarter turn: FACING steps south to east to north to west
                        // to south, and each connection flag takes the value from the side after
                        // it, clockwise.
                        if (clipboard.contains(vec.toBlockPoint())) {
                            BaseBlock block = clipboard.getBlock(vec.toBlockPoint()).toBaseBlock();
                            for (Property<?> property : block.getStates().keySet()) {
                                if ((property.getKey()).equals(PropertyKey.FACING)) {
                                    Direction direction;
                                    if ((direction = block.getState(PropertyKey.FACING)) == Direction.SOUTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.EAST));
                                    } else if (direction == Direction.NORTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.WEST));
                                    } else if (direction == Direction.EAST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
                                    } else if (direction == Direction.WEST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
                                    }
                                } else if ((property.getKey()).equals(PropertyKey.ROTATION)) {
                                    int simpleFacing = 0;
                                    Optional<Direction> enumFacing;
                                    simpleFacing = (enumFacing = Direction.fromRotationIndex((Integer) block.getState(PropertyKey.ROTATION))).get().toRotationIndex().getAsInt();
                                    // Adding 12 is the same as subtracting 4 modulo 16. For
                                    // example, 2 becomes 14.
                                    simpleFacing = (simpleFacing + 12) % 16;
                                    clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.ROTATION, simpleFacing));
                                } else if ((property.getKey()).equals(PropertyKey.AXIS)) {
                                    String direction;
                                    // Axis swapping is identical for both quarter turns, because x
                                    // and z simply trade places.
                                    if ((direction = block.getState(PropertyKey.AXIS)).equals("x")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.AXIS, "z"));
                                    } else if (direction.equals("z")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.AXIS, "x"));
                                    }
                                } else if ((property.getKey()).equals(PropertyKey.NORTH)) {
                                    clipboard.setBlock(vec.toBlockPoint(), block.toBlockState()
                                            .with(PropertyKey.NORTH, block.getState(PropertyKey.EAST))
                                            .with(PropertyKey.EAST, block.getState(PropertyKey.SOUTH))
                                            .with(PropertyKey.SOUTH, block.getState(PropertyKey.WEST))
                                            .with(PropertyKey.WEST, block.getState(PropertyKey.NORTH)));
                                }

                            }
                        }
                    }

                }

                // Mirror along X axis
                if (xAxis == -1) {

                    // Mirroring across X swaps east and west facings and, when Z is not mirrored
                    // too, swaps the left and right variants of stair shapes.
                    for (Vector3 vec : GeometryUtils.blocksBetween(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
                        if (clipboard.contains(vec.toBlockPoint())) {
                            BaseBlock block = clipboard.getBlock(vec.toBlockPoint()).toBaseBlock();
                            // Records the facing the block ends up with, so the shape rewrite
                            // below can set it again.
                            Direction touchDirectionX = null;
                            for (Property<?> property : block.getStates().keySet()) {
                                if ((property.getKey()).equals(PropertyKey.FACING)) {
                                    Direction direction;
                                    if ((direction = block.getState(PropertyKey.FACING)) == Direction.WEST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.EAST));
                                        touchDirectionX = Direction.EAST;
                                    } else if (direction == Direction.EAST) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.WEST));
                                        touchDirectionX = Direction.WEST;
                                    }
                                    // Blocks facing north, south, up or down keep their facing
                                    // under an X mirror, and that original value is kept for the
                                    // shape rewrite.
                                    if (touchDirectionX == null) {
                                        touchDirectionX = direction;
                                    }
                                }
                            }
                            // Blocks without FACING get a placeholder north; it is only applied if
                            // the block also has a SHAPE property.
                            if (touchDirectionX == null) {
                                touchDirectionX = Direction.NORTH;
                            }
                            // Mirroring both X and Z is a half turn, which keeps left and right
                            // shapes, so both mirror loops skip the swap when the other axis is
                            // mirrored as well.
                            if (zAxis != -1) {
                                for (Property<?> property : block.getStates().keySet()) {
                                    if ((property.getKey()).equals(PropertyKey.SHAPE)) {
                                        String direction;
                                        if ((direction = block.getState(PropertyKey.SHAPE)).toLowerCase().contains("inner_left")) {
                                            // The shape write starts again from the original
                                            // block, which would undo the facing change above, so
                                            // the mirrored facing is reapplied here along with the
                                            // swapped shape.
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "inner_right").with(PropertyKey.FACING, touchDirectionX));
                                        } else if (direction.toLowerCase().contains("inner_right")) {
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "inner_left").with(PropertyKey.FACING, touchDirectionX));
                                        } else if (direction.toLowerCase().contains("outer_left")) {
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "outer_right").with(PropertyKey.FACING, touchDirectionX));
                                        } else if (direction.toLowerCase().contains("outer_right")) {
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "outer_left").with(PropertyKey.FACING, touchDirectionX));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Flip upside down
                if (yAxis == -1) {

                    // Flipping upside down swaps top and bottom on HALF, used by stairs and
                    // trapdoors, and on TYPE, used by slabs. Values such as a double slab's are
                    // left as they are.
                    for (Vector3 vec : GeometryUtils.blocksBetween(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
                        if (clipboard.contains(vec.toBlockPoint())) {
                            BaseBlock block = clipboard.getBlock(vec.toBlockPoint()).toBaseBlock();

                            for (Property<?> property : block.getStates().keySet()) {
                                if ((property.getKey()).equals(PropertyKey.HALF)) {
                                    String direction;
                                    // Compared ignoring case, so a HALF value only changes when it
                                    // is "top" or "bottom"; any other HALF value is kept.
                                    if ((direction = block.getState(PropertyKey.HALF)).equalsIgnoreCase("top")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.HALF, "bottom"));
                                    } else if (direction.equalsIgnoreCase("bottom")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.HALF, "top"));
                                    }
                                } else if ((property.getKey()).equals(PropertyKey.TYPE)) {
                                    String direction;
                                    // TYPE is shared by unrelated blocks, and only the literal
                                    // "top" and "bottom" values are swapped here.
                                    if ((direction = block.getState(PropertyKey.TYPE)).equalsIgnoreCase("top")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.TYPE, "bottom"));
                                    } else if (direction.equalsIgnoreCase("bottom")) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.TYPE, "top"));
                                    }
                                }
                            }
                        }
                    }
                }
                // Mirror around Z axis
                if (zAxis == -1) {

                    // Mirroring across Z swaps north and south facings, and left and right shapes
                    // when X is not also mirrored, in the same way as the X mirror above.
                    for (Vector3 vec : GeometryUtils.blocksBetween(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
                        if (clipboard.contains(vec.toBlockPoint())) {
                            BaseBlock block = clipboard.getBlock(vec.toBlockPoint()).toBaseBlock();
                            // Holds the facing after the Z mirror, so the shape rewrite can write
                            // it again on top of the original block.
                            Direction touchDirectionZ = null;
                            for (Property<?> property : block.getStates().keySet()) {
                                if ((property.getKey()).equals(PropertyKey.FACING)) {
                                    Direction direction;
                                    if ((direction = block.getState(PropertyKey.FACING)) == Direction.NORTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
                                        touchDirectionZ = Direction.SOUTH;
                                    } else if (direction == Direction.SOUTH) {
                                        clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
                                        touchDirectionZ = Direction.NORTH;
                                    }
                                    // East, west, up and down facings keep their value under a Z
                                    // mirror, and that original value is carried into the shape
                                    // rewrite.
                                    if (touchDirectionZ == null) {
                                        touchDirectionZ = direction;
                                    }
                                }
                            }
                            // Placeholder for blocks that have a SHAPE but no FACING.
                            if (touchDirectionZ == null) {
                                touchDirectionZ = Direction.NORTH;
                            }
                            // The swap is skipped when X is mirrored as well, because both mirrors
                            // together amount to a half turn, which keeps stair handedness.
                            if (xAxis != -1) {
                                for (Property<?> property : block.getStates().keySet()) {
                                    if ((property.getKey()).equals(PropertyKey.SHAPE)) {
                                        String direction;
                                        if ((direction = block.getState(PropertyKey.SHAPE)).toLowerCase().contains("inner_left")) {
                                            // Rebuilt from the original block, so FACING is set
                                            // again here or the north/south swap above would be
                                            // lost.
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "inner_right").with(PropertyKey.FACING, touchDirectionZ));
                                        } else if (direction.toLowerCase().contains("inner_right")) {
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "inner_left").with(PropertyKey.FACING, touchDirectionZ));
                                        } else if (direction.toLowerCase().contains("outer_left")) {
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "outer_right").with(PropertyKey.FACING, touchDirectionZ));
                                        } else if (direction.toLowerCase().contains("outer_right")) {
                                            clipboard.setBlock(vec.toBlockPoint(), block.toBlockState().with(PropertyKey.SHAPE, "outer_left").with(PropertyKey.FACING, touchDirectionZ));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Create EditSession
                final BukkitPlayer actor = BukkitAdapter.adapt(e.getPlayer());
                // The edit session is created from the WorldEdit session of the adapted actor, so
                // the paste is recorded in that player's history.
                final LocalSession localSession = WorldEdit.getInstance().getSessionManager().get(actor);
                final EditSession editSession = localSession.createEditSession(actor);

                // Rotation around Y axis
                AffineTransform affineTransform;
                // rotateY takes degrees. A value of 0 or 360 gives no effective turn, and -90 and
                // 270 describe the same quarter turn.
                AffineTransform transform = (affineTransform = new AffineTransform()).rotateY(amount);
                // Mirror
                AffineTransform affineTransform1;
                // A factor of -1 on an axis mirrors it; 1 leaves that axis unchanged.
                AffineTransform transform1 = (affineTransform1 = new AffineTransform()).scale(Vector3.at(xAxis, yAxis, zAxis));
                // Add transform
                editSession.addTransform(new BlockTransformExtent(clipboard, transform));
                // The mirror gets its own BlockTransformExtent next to the rotation one, and the
                // paste below passes the combined transform.
                editSession.addTransform(new BlockTransformExtent(clipboard, transform1));
                // Paste clipboard with all transforms
                clipboard.paste(editSession, to.toBlockPoint(), false,
                        transform.combine(transform1));

                // Pending block changes are flushed before remember(), so the history entry covers
                // the complete paste.
                editSession.flushQueue();
                // Adds the edit to the player's history, which is what lets an undo revert the
                // placement.
                localSession.remember(editSession);

                // Close clipboard
                clipboard.close();
            }
        }
    }

    /**
     * Give the player a selector item for an asset
     */
    @Command(name = "load", aliases = "l", desc = "Load assets.")
    @CommandPermissions({"garnetor.tool.assets"})
    public void assetLoadCommand(
            final Player sender,
            final EditSession session,
            @Arg(desc = "asset name", def = "")
            final String assetName
    ) {

        // Check if name is set
        if (assetName != null) {

            // The argument defaults to an empty string, so this branch is also taken without a
            // name. The lookup then finds nothing unless a file name starts with a dot, and the
            // asset menu opens instead. The name is compared as typed, so spaces are not turned
            // into underscores here.
            File assetFile;
            // An unknown name opens the asset list rather than printing an error.
            if ((assetFile = findAssetFile(sender, assetName)) == null) {
                scheduleAssetMenu(sender);
                return;
            }

            if (assetFile.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*")) {
                // Underscores become spaces for the display name. For example, "Oak_Tree" becomes
                // "Oak Tree", which the click listener turns back into the file name.
                String name = assetFile.getName().replace(".", ";").split(";")[0].replace("_", " ");
                // The click listener reads the first lore line, stripped of DARK_GRAY, as the
                // directory under the schematics folder. It is the player's UUID with per-player
                // schematics, and empty otherwise, which means the root.
                String dirName = Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? (org.bukkit.ChatColor.DARK_GRAY + String.valueOf(sender.getUniqueId())) : (org.bukkit.ChatColor.DARK_GRAY + "");
                String loreString = dirName + "%n" + org.bukkit.ChatColor.GRAY + AssetOrientation.PLAYER.getLabel() + "%n" + org.bukkit.ChatColor.GRAY + AssetFlag.NONE.getLabel();
                ItemStack selector;
                ItemMeta selectorMeta;
                (selectorMeta = (selector = ItemBuilder.create(Material.getMaterial(assetFile.getName().replace(".", ";").split(";")[2].split(",")[0].toUpperCase()), 1, org.bukkit.ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA + name, loreString)).getItemMeta()).addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, true);
                // The smite enchantment added above only makes the item glint; these flags hide
                // the enchantment and attribute lines from the tooltip.
                selectorMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                selectorMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                selector.setItemMeta(selectorMeta);
                org.bukkit.entity.Player player;
                // addItem returns the stacks that did not fit, keyed by position. A non-empty
                // result means the selector was not given.
                if (!(player = Bukkit.getPlayer(sender.getName())).getInventory().addItem(selector).keySet().isEmpty()) {
                    sender.print(Main.prefix + "&cNot enough space in your inventory!");
                }
            } else {
                scheduleAssetMenu(sender);
            }

        } else {
            scheduleAssetMenu(sender);
        }
    }

    /**
     * Open asset menu on next tick
     *
     * @param sender player
     */
    private void scheduleAssetMenu(Player sender) {
        // runTask defers the menu to the next server tick on the main thread.
        Bukkit.getScheduler().runTask(Main.main, new Runnable() {
            @Override
            public void run() {
                // Below 1.20 nothing opens and no message is printed.
                if (ServerVersion.isAtLeast(1, 20, 0)) {
                    final File[] files;
                    // getFiles already prints "Could not find any assets!" when a folder is
                    // missing, so the player may see that line twice along with the save hint. A
                    // null result, which listFiles can return, is handled the same as an empty
                    // one.
                    if ((files = AssetHandler.getFiles(sender)) == null || files.length == 0) {
                        sender.print(Main.prefix + org.bukkit.ChatColor.RED + "Could not find any assets!");
                        sender.print(Main.prefix + org.bukkit.ChatColor.RED + "You can create new assets with" + org.bukkit.ChatColor.GREEN + "//ap save [name]");
                        return;
                    }
                    // The WorldEdit player is mapped back to the Bukkit player by name to open the
                    // menu.
                    AssetMenus.assetListMenu.open(Bukkit.getPlayer(sender.getName()));
                }
            }
        });
    }

    /**
     * Remove asset file
     */
    @Command(name = "remove", aliases = "r", desc = "Remove assets.")
    @CommandPermissions({"garnetor.tool.assets"})
    public void assetRemoveCommand(
            final Player sender,
            final EditSession session,
            @Arg(desc = "name", variable = true, def = "")
            final String assetName
    ) {
        // Check if name was entered
        if (assetName != null) {

            // Get asset file
            File assetFile;
            // The argument is variable and may contain spaces, so spaces become underscores to
            // match the stored name; the comparison ignores case.
            if ((assetFile = findAssetFile(sender, assetName.replace(" ", "_"))) != null) {
                // Remove Asset
                String name = assetFile.getName().replace(".", ";").split(";")[0].replace("_", " ");
                // The confirmation shows the name from the file, spaces restored, and is printed
                // before deletion is attempted. An unknown name prints nothing and still refreshes
                // the list.
                sender.print(Main.prefix + "&cRemoved Asset: &4" + name);
                assetFile.delete();
            }

            // Reopen asset list
            scheduleAssetListRefresh(sender);

        } else {

            // Reopen asset list
            scheduleAssetListRefresh(sender);
        }
    }

    /**
     * Reopen asset list menu on next tick
     *
     * @param sender player
     */
    private void scheduleAssetListRefresh(Player sender) {
        // Unlike scheduleAssetMenu, this stays silent when the version check fails or no assets
        // remain, so deleting the last asset just closes the flow.
        Bukkit.getScheduler().runTask(Main.main, new Runnable() {
            @Override
            public void run() {
                if (!ServerVersion.isAtLeast(1, 20, 0)) {
                    return;
                }
                // Get list of asset files
                final File[] files;
                // Null and empty listings are treated alike, so the menu opens only when at least
                // one file is left.
                if ((files = AssetHandler.getFiles(sender)) == null || files.length == 0) {
                    return;
                }
                // Open Menu with asset list
                AssetMenus.assetListMenu.open(Bukkit.getPlayer(sender.getName()));
            }
        });
    }


    /**
     * Save selection as asset
     */
    @Command(name = "save", aliases = "s", desc = "Save assets.")
    @CommandPermissions({"garnetor.tool.assets"})
    @Logging(Logging.LogMode.REGION)
    @Confirm({Confirm.Processor.REGION})
    public void assetSaveCommand(
            final Player sender,
            final @Selection Region region,
            final EditSession session,
            @Arg(desc = "asset file name")
            final String assetName,
            @Switch(name = 'c', desc = "The -c flag centers the origin to the center of structure")
            final boolean centerOrigin,
            @Switch(name = 'f', desc = "The -f flag places the origin to the bottom of structure")
            final boolean originBottom,
            @Switch(name = 't', desc = "The -t flag stops trimming from happening in your selection")
            final boolean skipTrim,
            @Switch(name = 'e', desc = "The -e flag saves entities with the asset")
            final boolean copyEntities,
            final InjectedValueAccess context
    ) {

        // Check if region is not a cuboid
        if (!(region instanceof CuboidRegion)) {
            // Only cuboids are accepted, because the trimming below scans rectangular min/max
            // bounds.
            sender.print(Main.prefix + "&c//assetplacer save only works with cuboid selections");
            return;
        }

        // Check if selection is small enough to support
        if (region.getArea() >= Main.settings.maxSelectionSize) {
            // The limit is exclusive, so a selection exactly at maxSelectionSize is rejected. It
            // is shown in thousands; for example, 50000 prints as "50.0k".
            sender.print(Main.prefix + "&c//assetplacer only supports selections up to " + (((double) Main.settings.maxSelectionSize) / 1000) + "k blocks");
            return;
        }

        // Check if is directory
        if (assetName.contains("/")) {
            // A slash is rejected before the character check, which would refuse it anyway, so the
            // player gets the more specific message.
            sender.print(Main.prefix + "&c//assetplacer does not support sub-folders at this time");
            return;
        }

        // Check if matches regex pattern
        if (!assetName.matches("[\\w -]+")) {
            // Word characters, spaces and hyphens only; dots are excluded, so a name can never
            // break the dot-separated file name format. Underscores pass, so "My Tree" and
            // "My_Tree" map to the same file, and the duplicate check below catches that.
            sender.print(Main.prefix + "&c//assetplacer names do not support these characters!");
            sender.print(Main.prefix + "&cYou can only use letters, numbers, spaces & hyphens");
            return;
        }

        // Create Player
        final org.bukkit.entity.Player player = Bukkit.getPlayer(sender.getName());

        // Get player item
        ItemStack itemStack;
        // Versions before 1.9 have a single hand, so the older getItemInHand call is used there.
        if (ServerVersion.isAtLeast(1, 9, 0)) {
            itemStack = player.getInventory().getItemInMainHand();
        } else {
            itemStack = player.getItemInHand();
        }

        // Check if air
        Material material;
        // The held item becomes both the selector icon and the material segment of the file name,
        // so an empty hand is refused.
        if ((material = itemStack.getType()).equals(Material.AIR)) {
            sender.print(Main.prefix + "&cSaving an asset requires you to hold an item or block");
            return;
        }

        // Get directories
        final File dir = AssetHandler.worldEdit.getSchematicsFolderPath().toFile();
        final File playerDirectory;

        // Check if WorldEdit uses player directories or a global directory
        if (!(playerDirectory = (Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? new File(dir, sender.getUniqueId().toString()) : dir)).exists()) {
            // mkdir creates only this one level, which sits directly under the schematics folder.
            playerDirectory.mkdir();
        }

        // Check assets directory
        File assetsDirectory;
        // Create if not exists
        if (!(assetsDirectory = new File(playerDirectory, "assets")).exists()) {
            // The assets subfolder is created on demand, so the first save in a new folder works.
            assetsDirectory.mkdir();
        }

        // The facing at save time goes into the file name, and placement compares it with the
        // facing at paste time.
        final PlayerDirection playerDirection = GeometryUtils.getDirection(sender);

        // Check if asset name exists already
        File[] files;
        // Any existing entry whose first segment matches, ignoring case, blocks the save, even if
        // it does not follow the asset name pattern.
        int len = (files = assetsDirectory.listFiles()).length;
        for (int i = 0; i < len; ++i) {
            File f = files[i];
            String findName = assetName.replace(" ", "_");
            if (f.getName().replace(".", ";").split(";")[0].equalsIgnoreCase(findName)) {
                sender.print(Main.prefix + "&cfile name already exists!");
                return;
            }
        }
        // For example, "Oak Tree" saved while facing east and holding oak log with durability 0
        // gives "Oak_Tree.east.oak_log,0".
        final File assetFile = new File(assetsDirectory, assetName.replace(" ", "_") + "." + playerDirection.name().toLowerCase() + "." + material.toString().toLowerCase() + "," + player.getInventory().getItemInMainHand().getDurability());

        // Increase assets created
        Main.main.assetCreated();

        // Get min & max region
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max;
        max = region.getMaximumPoint();

        // Trim air
        int minX, minY, minZ;
        int maxX, maxY, maxZ;

        // Mask matching existing blocks
        boolean foundGroundBlock = false;
        // ExistingBlockMask matches positions holding a non-air block in the edit session's world.
        // Every trimming scan tests against it.
        Mask mask = new ExistingBlockMask(session.extent);

        // Find out lowest point as y
        minY = 0;
        // Scans layers from the bottom up over the full selection, and the labeled break leaves
        // all three loops at the first block found. That layer becomes the floor used for trimming
        // and for the bottom origin.
        findMinY:
        for (int y = min.y(); y <= max.y(); ++y) {
            for (int x = min.x(); x <= max.x(); ++x) {
                for (int z = min.z(); z <= max.z(); ++z) {
                    if (mask.test(BlockVector3.at(x, y, z))) {
                        minY = y;
                        foundGroundBlock = true;
                        break findMinY;
                    }
                }
            }
        }
        // An all-air selection stops here, but only after the folders were created and the
        // created-assets counter was increased.
        if (!foundGroundBlock) {
            sender.print(Main.prefix + "&cno blocks found!");
            return;
        }

        CuboidRegion cuboidRegion;
        // Trimming narrows Y first, then X within the found Y range, then Z within the found X and
        // Y ranges. Each later scan therefore covers the block found at minY and always succeeds.
        // For example, blocks only at (2,3,4) and (5,3,7) trim to (2,3,4)-(5,3,7).
        if (!skipTrim) {
            // Find out highest point as y
            maxY = minY;
            // Scans top-down and stops above minY. If nothing lies higher, maxY stays equal to
            // minY and the asset is one layer tall.
            findMaxY:
            for (int y = max.y(); y > minY; --y) {
                for (int x = min.x(); x <= max.x(); ++x) {
                    for (int z = min.z(); z <= max.z(); ++z) {
                        if (mask.test(BlockVector3.at(x, y, z))) {
                            maxY = y;
                            break findMaxY;
                        }
                    }
                }
            }

            // Find out lowest point as x
            minX = 0;
            // The 0 start value is always overwritten, because the block found at minY lies within
            // the scanned range.
            findMinX:
            for (int x = min.x(); x <= max.x(); ++x) {
                for (int z = min.z(); z <= max.z(); ++z) {
                    for (int y = minY; y <= maxY; ++y) {
                        if (mask.test(BlockVector3.at(x, y, z))) {
                            minX = x;
                            break findMinX;
                        }
                    }
                }
            }

            // Find out highest point as x
            maxX = minX;
            // Stops above minX; with blocks in a single column, maxX stays equal to minX.
            findMaxX:
            for (int x = max.x(); x > minX; --x) {
                for (int z = min.z(); z <= max.z(); ++z) {
                    for (int y = minY; y <= maxY; ++y) {
                        if (mask.test(BlockVector3.at(x, y, z))) {
                            maxX = x;
                            break findMaxX;
                        }
                    }
                }
            }

            // Find out lowest point as z
            minZ = 0;
            // Limited to the trimmed X and Y ranges, so a block outside them cannot widen the Z
            // bounds.
            findMinZ:
            for (int z = min.z(); z <= max.z(); ++z) {
                for (int x = minX; x <= maxX; ++x) {
                    for (int y = minY; y <= maxY; ++y) {
                        if (mask.test(BlockVector3.at(x, y, z))) {
                            minZ = z;
                            break findMinZ;
                        }
                    }
                }
            }

            // Find out highest point as z
            maxZ = minZ;
            // Scans down from the selection's far Z edge and stops above minZ, so at least one row
            // is always kept.
            findMaxZ:
            for (int z = max.z(); z > minZ; --z) {
                for (int x = minX; x <= maxX; ++x) {
                    for (int y = minY; y <= maxY; ++y) {
                        if (mask.test(BlockVector3.at(x, y, z))) {
                            maxZ = z;
                            break findMaxZ;
                        }
                    }
                }
            }

            // The trimmed box is built in the selection's world and replaces the original bounds
            // for the copy and for the centered origin.
            cuboidRegion = new CuboidRegion(region.getWorld(), BlockVector3.at(minX, minY, minZ), BlockVector3.at(maxX, maxY, maxZ));
        } else {
            // With -t the full selection is copied, but minY still comes from the scan, so a
            // bottom origin still sits on the lowest occupied layer.
            cuboidRegion = new CuboidRegion(region.getWorld(), min, max);
        }

        // try-with-resources closes the clipboard after a save or a failure; the early returns
        // also close it explicitly.
        try (Clipboard clipboard = new BlockArrayClipboard(cuboidRegion)) {

            // The origin ray uses a fixed 79-block reach, independent of the placement distance
            // setting.
            RayTraceResult rayTraceResult = player.rayTraceBlocks(79);
            // Without -c the origin comes from the looked-at block, so a miss aborts the save.
            if (!centerOrigin && (rayTraceResult == null || rayTraceResult.getHitBlock() == null)) {
                sender.print(Main.prefix + "&cLooking at a block center outside of region");
                clipboard.close();
                return;
            }

            // Create origin at the block looked at
            final Vector3 to;
            final Location location;
            if (rayTraceResult == null || rayTraceResult.getHitBlock() == null) {
                to = null;
            } else {
                // Unlike placement, the origin is the hit block itself, not its neighbour.
                to = Vector3.at((location = rayTraceResult.getHitBlock().getLocation()).getBlockX(), location.getBlockY(), location.getBlockZ());
            }

            // Check if selection contains hit point if flag is not given
            if (!centerOrigin && (to == null || !GeometryUtils.isWithin(to, region.getMinimumPoint().toVector3(), region.getMaximumPoint().toVector3()))) {
                // The looked-at block is tested against the untrimmed selection bounds, so it may
                // lie in an air margin that trimming removed.
                sender.print(Main.prefix + "&cLooking at a block center outside of region");
                clipboard.close();
                return;
            }

            // Set origin of schematic from the flags
            if (!centerOrigin && !originBottom) {

                // No flags puts the origin at the looked-at block; the check above guarantees it
                // is set.
                clipboard.setOrigin(to.toBlockPoint());

            } else if (originBottom && !centerOrigin && to != null) {

                // Make Block Vector
                BlockVector3 centered = to.toBlockPoint();

                // Set origin to bottom of region
                clipboard.setOrigin(BlockVector3.at(centered.x(), minY, centered.z()));

            } else if (centerOrigin) {

                // Make Block Vector
                BlockVector3 centered = cuboidRegion.getCenter().toBlockPoint();

                // With -c the origin is the trimmed box's center. With -f as well, it drops to the
                // center column's lowest occupied layer. For example, a box (0,64,0)-(4,70,4) is
                // centered at (2,67,2), and with -f at (2,64,2).
                if (originBottom) {

                    // Set origin to bottom of region
                    clipboard.setOrigin(BlockVector3.at(centered.x(), minY, centered.z()));

                } else {

                    // Set origin to center of cuboid
                    clipboard.setOrigin(centered);

                }
            }

            // Save schematic as sponge schematic
            try {
                // Copy blocks to clipboard
                ForwardExtentCopy forwardExtentCopy;
                (forwardExtentCopy = new ForwardExtentCopy(session, cuboidRegion, clipboard, cuboidRegion.getMinimumPoint())).setCopyingEntities(copyEntities);
                // The ForwardExtentCopy reads the world through the edit session into the
                // clipboard, including entities only with -e. Operations.complete runs it fully
                // before the save.
                Operations.complete(forwardExtentCopy);
                // Writes the Sponge schematic to the name-encoded file; the click listener detects
                // the format from the file, not from its name.
                clipboard.save(assetFile, BuiltInClipboardFormat.SPONGE_SCHEMATIC);
                sender.print(Main.prefix + "&aYou saved asset: &2" + assetName + "&a!");

                // Add File Directory to Description
                String dirName = (!Settings.settings().PATHS.PER_PLAYER_SCHEMATICS) ? (org.bukkit.ChatColor.DARK_GRAY + "") : (org.bukkit.ChatColor.DARK_GRAY + (player.getUniqueId()).toString());
                String loreString = dirName + "%n" + org.bukkit.ChatColor.GRAY + AssetOrientation.PLAYER.getLabel() + "%n" + org.bukkit.ChatColor.GRAY + AssetFlag.NONE.getLabel();

                // Create Asset Selector
                ItemStack selector;
                // The display name uses the name as typed, with spaces, which the click listener
                // turns back into the underscore file name. The finished selector replaces
                // whatever the player was holding.
                ItemMeta selectorMeta;
                (selectorMeta = (selector = ItemBuilder.create(material, 1, org.bukkit.ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA + assetName, loreString)).getItemMeta()).addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, true);
                selectorMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                selectorMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                selector.setItemMeta(selectorMeta);

                // Put selector in player's main hand
                Bukkit.getPlayer(sender.getName()).getInventory().setItemInMainHand(selector);

            } catch (IOException ex) {

                // Print error
                ex.printStackTrace();
                // The stack trace goes to the server log and the player gets a short message; the
                // selector is not handed out.
                sender.print(Main.prefix + "&cCould not save asset &4" + assetName + "&c!");

            }
        }
    }

    /**
     * Check whether a directory lies within a base folder
     *
     * @param base   base folder
     * @param target directory to check
     * @return true if target is the base folder or below it
     */
    private static boolean isInsideFolder(File base, File target) {
        // normalize resolves "." and ".." segments before comparing. Path.startsWith compares
        // whole name elements, so a sibling folder such as "schem2" does not count as inside
        // "schem".
        final Path basePath = base.toPath().toAbsolutePath().normalize();
        return target.toPath().toAbsolutePath().normalize().startsWith(basePath);
    }

    /**
     * Find asset file from asset name
     *
     * @param sender    player
     * @param assetName asset file to find
     * @return matching asset file or null
     */
    private static File findAssetFile(Player sender, String assetName) {
        // Loop through assets
        final File[] files;
        // Walks the player's asset folder in listFiles order, which the platform does not
        // guarantee to be sorted.
        for (File file : files = AssetHandler.getFiles(sender)) {
            // Return first asset matching the name
            if (file.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*") && file.getName().replace(".", ";").split(";")[0].equalsIgnoreCase(assetName)) {
                return file;
            }
        }
        // Null signals that nothing matched; callers respond by opening a menu or by skipping the
        // deletion.
        return null;
    }

    /**
     * Get file list of player assets
     *
     * @param sender player
     * @return asset files
     */
    public static File[] getFiles(Player sender) {
        // Get directories
        final File dir = AssetHandler.worldEdit.getSchematicsFolderPath().toFile();
        final File playerDirectory;

        // Check if WorldEdit uses player directories
        if (!(playerDirectory = (Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? new File(dir, sender.getUniqueId().toString()) : dir)).exists()) {
            // Unlike the save command, a missing folder is reported and not created, and an empty
            // array is returned.
            sender.print(Main.prefix + "&cCould not find any assets!");
            return new File[0];
        }

        // Get asset directory
        final File assetsDirectory = new File(playerDirectory, "assets");

        // Check if asset directory exists
        if (!assetsDirectory.exists()) {
            // The same message and empty result apply when the player folder exists but has no
            // assets subfolder.
            sender.print(Main.prefix + "&cCould not find any assets!");
            return new File[0];
        }

        // Get Files from asset directory
        final File[] files = assetsDirectory.listFiles();
        // Every entry is returned, including files not in the asset naming shape, so callers
        // filter. listFiles can return null when the folder cannot be read, which is why the menu
        // schedulers test for null.
        return files;
    }

}
