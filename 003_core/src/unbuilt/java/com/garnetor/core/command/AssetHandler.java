/*
 * Lets players save a cuboid WorldEdit selection as an asset schematic tied to the block in their
 * main hand, get back the tagged item, list or delete assets, and paste an asset by right-clicking
 * a block while holding that item. Save writes the file into an "assets" folder under the
 * schematic save directory, or under a per-player UUID subfolder when FAWE's per-player setting is
 * on. The file name carries four parts: name, facing at save time, material and durability. Load,
 * remove, the listings and the click listener all find and read assets by splitting that name
 * again. On a click, the listener loads the file, turns it by the saved and current facings, and
 * copies it into a new edit session that is remembered for undo.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.ItemUtil;
import com.garnetor.core.util.Math3D;
import com.boydti.fawe.config.Settings;
import com.boydti.fawe.object.FawePlayer;
import com.boydti.fawe.object.schematic.Schematic;
import com.sk89q.minecraft.util.commands.Command;
import com.sk89q.minecraft.util.commands.CommandContext;
import com.sk89q.minecraft.util.commands.CommandPermissions;
import com.sk89q.minecraft.util.commands.Logging;
import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.PlayerDirection;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.command.MethodCommands;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.transform.BlockTransformExtent;
import com.sk89q.worldedit.function.mask.ExistingBlockMask;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.command.binding.Text;
import com.sk89q.worldedit.util.command.parametric.Optional;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.registry.WorldData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Serves both as the command handler for the asset subcommands and as a Bukkit listener for
 * asset-item clicks, so it must be registered in both places to work fully.
 */
public class AssetHandler extends MethodCommands implements Listener {

    /**
     * Used to resolve the schematic save directory that all asset folders sit under.
     */
    private final WorldEdit worldEdit;

    @Command(aliases = {"/assetplacer", "assetplacer", "/ap", "ap"}, desc = "Asset Placer Commands")
    public AssetHandler(WorldEdit we) {
        super(we);
        this.worldEdit = we;
    }


    /**
     * Runs the whole paste: finds the asset file for the held item, reads it as a schematic and
     * works out a Y rotation. On quarter turns it rewrites some legacy block data first, then
     * copies the clipboard into the world. The click is cancelled only after a paste; every early
     * return leaves the event alone.
     */
    @EventHandler
    public void onClickListener(PlayerInteractEvent e) throws IOException, WorldEditException {
        // Only a right-click on a block gives a clicked block and face to paste against, so air
        // clicks and left clicks end here.
        if (!(e.getAction().equals(Action.RIGHT_CLICK_BLOCK)))
            return;
        // From 1.9 on, the event can arrive once for each hand, so off-hand events are dropped and
        // one click pastes once; older servers have no hand to check.
        if (Main.nmsManager.isAtLeastVersion(1, 9, 0)) {
            if (e.getHand().equals(EquipmentSlot.OFF_HAND)) {
                return;
            }
        }
        ItemStack is;
        // The main-hand getter exists from 1.9; older servers only offer the single held item.
        if (Main.nmsManager.isAtLeastVersion(1, 9, 0)) {
            is = e.getPlayer().getInventory().getItemInMainHand();
        } else {
            is = e.getPlayer().getItemInHand();
        }
        // Only items whose display name starts with the prefix written by save and load are asset
        // items; any other item leaves the click untouched.
        if (!(is.hasItemMeta() && is.getItemMeta().hasDisplayName() && is.getItemMeta().getDisplayName().startsWith("§3Asset: §b")))
            return;
        File file;
        // The name is turned back into its file form, so a display name "Big Tree" is searched as
        // "Big_Tree".
        String name = is.getItemMeta().getDisplayName().replace("§3Asset: §b", "").replace(" ", "_");
        // The first lore line, when present, holds an owner UUID, so the file is looked up in that
        // owner's folder and the item works for whoever holds it. Without lore, the clicker's own
        // folder is searched.
        if (is.getItemMeta().hasLore()) {
            file = getFile(is.getItemMeta().getLore().get(0).replace("§8", ""), name);
        } else {
            file = getFile(FawePlayer.wrap(e.getPlayer()), name);
        }

        if (file == null) {
            e.getPlayer().sendMessage(Main.prefix + "§cCould not find this asset!");
            return;
        }
        Main.main.toolUsed();

        // The paste target is the block next to the clicked face; clicking (10, 64, 5) on its top
        // face gives (10, 65, 5).
        Vector to = new Vector(e.getClickedBlock().getX() + e.getBlockFace().getModX(), e.getClickedBlock().getY() + e.getBlockFace().getModY(), e.getClickedBlock().getZ() + e.getBlockFace().getModZ());
        World weWorld = new BukkitWorld(e.getPlayer().getWorld());
        WorldData worldData = weWorld.getWorldData();
        Clipboard clipboard;
        // The stream is closed even when reading fails; a read error leaves the handler as an
        // IOException, and nothing is pasted.
        try (FileInputStream fis = new FileInputStream(file)) {
            clipboard = ClipboardFormat.SCHEMATIC.getReader(fis).read(worldData);
        }

        // The player's current facing is compared with the facing stored in the file name to pick
        // the rotation.
        PlayerDirection direction = Math3D.getCardinalDirection(FawePlayer.wrap(e.getPlayer()).getPlayer());

        // Dots become semicolons before splitting because split takes a regex, in which a bare dot
        // matches any character. The second part is the facing at save time: "tree.east.oak_log,0"
        // gives "east" and +90. North or anything unrecognised adds nothing.
        int amount = 0;
        if (file.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
            amount = amount + 90;
        } else if (file.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
            amount = amount + 180;
        } else if (file.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
            amount = amount - 90;
        }
        // The current facing is then applied in the other direction. Saved east (+90) with the
        // player facing south (+180) gives 270; saved west (-90) with the player facing west (+90)
        // gives 0, meaning no turn.
        if (direction.equals(PlayerDirection.EAST)) {
            amount = amount - 90;
        } else if (direction.equals(PlayerDirection.SOUTH)) {
            amount = amount + 180;
        } else if (direction.equals(PlayerDirection.WEST)) {
            amount = amount + 90;
        }

        // For quarter turns the legacy data values of directional blocks are adjusted before rotating
        if (Math.abs(amount) % 180 == 90) {
            // Walks every position in the box from the clipboard's minimum to its region maximum
            // and skips any the clipboard does not contain. The checks run in a set order: "trap"
            // comes before "door", so trapdoors never reach the door branch, and "wall_banner"
            // comes before the plain "banner" branch.
            for (Vector v : Math3D.blocksBetweenTwoPoints(clipboard.getMinimumPoint(), clipboard.getRegion().getMaximumPoint())) {
                if (!(clipboard.contains(v))) {
                    continue;
                }
                BaseBlock baseBlock = clipboard.getBlock(v);
                // Stair data 0-3 are the normal stairs and 4-7 the upside-down ones. Swapping 1
                // and 2 before and after adding 2 mod 4 maps 0 to 1, 1 to 0, 2 to 3 and 3 to 2.
                // For example, 0 stays 0, becomes 2, and swaps to 1.
                if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("stairs")) {
                    int _data;
                    if (baseBlock.getData() < 4 && baseBlock.getData() >= 0) {
                        _data = baseBlock.getData();
                        if (_data == 2) {
                            _data = 1;
                        } else if (_data == 1) {
                            _data = 2;
                        }
                        int data = (_data + 2) % 4;
                        if (data == 2) {
                            data = 1;
                        } else if (data == 1) {
                            data = 2;
                        }
                        clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                    } else if (baseBlock.getData() < 8 && baseBlock.getData() >= 4) {
                        // The upside-down range works the same way inside 4-7, then adds 4 back.
                        // For example, 4 becomes (4+2)%4 = 2, swaps to 1, and ends as 5.
                        _data = baseBlock.getData();
                        if (_data == 6) {
                            _data = 5;
                        } else if (_data == 5) {
                            _data = 6;
                        }
                        int data = (_data + 2) % 4;
                        if (data == 2) {
                            data = 1;
                        } else if (data == 1) {
                            data = 2;
                        }
                        data = data + 4;
                        clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                    }
                } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("trap")) {
                    int _data;
                    if (baseBlock.getData() < 8 && baseBlock.getData() >= 4) {
                        _data = baseBlock.getData();
                        if (_data == 7) {
                            _data = 4;
                        } else if (_data == 4) {
                            _data = 7;
                        }
                        int data = (_data + 2) % 4;
                        data = data + 4;
                        if (data == 7) {
                            data = 4;
                        } else if (data == 4) {
                            data = 7;
                        }
                        clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                    } else if (baseBlock.getData() < 16 && baseBlock.getData() >= 12) {
                        _data = baseBlock.getData();
                        if (_data == 15) {
                            _data = 12;
                        } else if (_data == 12) {
                            _data = 15;
                        }
                        int data = (_data + 2) % 4;
                        data = data + 12;
                        if (data == 15) {
                            data = 12;
                        } else if (data == 12) {
                            data = 15;
                        }
                        clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                    }
                } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("fence_gate")) {
                    int _data;
                    _data = baseBlock.getData();
                    if (_data == 4) {
                        _data = 6;
                    } else if (_data == 6) {
                        _data = 4;
                    } else if (_data == 7) {
                        _data = 5;
                    } else if (_data == 5) {
                        _data = 7;
                    }
                    clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), _data));

                } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("end_rod") || Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("wall_banner")) {
                    int _data;
                    _data = baseBlock.getData();
                    if (_data == 5) {
                        _data = 4;
                    } else if (_data == 4) {
                        _data = 5;
                    } else if (_data == 2) {
                        _data = 3;
                    } else if (_data == 3) {
                        _data = 2;
                    }
                    clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), _data));
                } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("door")) {
                    if (baseBlock.getData() < 4 && baseBlock.getData() >= 0) {
                        int _data = baseBlock.getData();
                        int data = (_data + 2) % 4;
                        clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));
                    }
                } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("banner")) {
                    int _data = baseBlock.getData();
                    int data = (_data + 8) % 16;
                    clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));
                } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("button") || Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("torch") || Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("lever")) {
                    int _data;
                    if (baseBlock.getData() < 5 && baseBlock.getData() >= 1) {
                        _data = baseBlock.getData();
                        if (_data == 3) {
                            _data = 2;
                        } else if (_data == 2) {
                            _data = 3;
                        }
                        int data = ((_data + 1) % 4) + 1;
                        if (data == 3) {
                            data = 2;
                        } else if (data == 2) {
                            data = 3;
                        }
                        clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                    } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("lever")) {
                        if (baseBlock.getData() < 5 && baseBlock.getData() >= 1) {
                            _data = baseBlock.getData();
                            if (_data == 3) {
                                _data = 2;
                            } else if (_data == 2) {
                                _data = 3;
                            }
                            int data = ((_data + 1) % 4) + 1;
                            if (data == 3) {
                                data = 2;
                            } else if (data == 2) {
                                data = 3;
                            }
                            clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                        } else if (baseBlock.getData() < 13 && baseBlock.getData() >= 9) {
                            _data = baseBlock.getData();
                            if (_data == 12) {
                                _data = 9;
                            } else if (_data == 9) {
                                _data = 12;
                            }
                            int data = ((_data + 1) % 4) + 8;
                            if (data == 12) {
                                data = 9;
                            } else if (data == 9) {
                                data = 12;
                            }
                            clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                        }
                    }
                } else if (Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("wall_sign") || Material.getMaterial(baseBlock.getId()).toString().toLowerCase().contains("ladder")) {
                    int _data;
                    if (baseBlock.getData() < 6 && baseBlock.getData() >= 0) {
                        _data = baseBlock.getData();
                        if (baseBlock.getData() < 2) {
                            _data = 2;
                        }
                        if (_data == 5) {
                            _data = 2;
                        } else if (_data == 2) {
                            _data = 5;
                        }
                        int data = (_data % 4) + 2;
                        if (data == 5) {
                            data = 2;
                        } else if (data == 2) {
                            data = 5;
                        }
                        clipboard.setBlock(v, new BaseBlock(baseBlock.getId(), data));

                    }
                }

            }
        }
        // The block transform is added to the session so that placed blocks are turned by the same
        // angle as their positions.
        EditSession editSession = FawePlayer.wrap(e.getPlayer()).getNewEditSession();
        AffineTransform transform = new AffineTransform();
        transform = transform.rotateY(amount);
        BlockTransformExtent transformExtent = new BlockTransformExtent(clipboard, transform, worldData.getBlockRegistry());
        editSession.addTransform(transformExtent);

        // Copies from the clipboard origin, which is the block looked at when saving, to the
        // target, so that block lands next to the clicked face.
        ForwardExtentCopy copy = new ForwardExtentCopy(clipboard, clipboard.getRegion(), clipboard.getOrigin(), editSession, to);

        if (!transform.isIdentity()) copy.setTransform(transform);
        // Air in the clipboard is masked out, so the paste fills in blocks without clearing what
        // is already in the world.
        copy.setSourceMask(new ExistingBlockMask(clipboard));
        Operations.completeLegacy(copy);
        // Remembering the session in the player's history lets the paste be undone.
        FawePlayer.wrap(e.getPlayer()).getSession().remember(editSession);
        // Flushing makes the queued changes take effect now; cancelling afterwards keeps the held
        // block item from also being placed.
        editSession.flushQueue();
        e.setCancelled(true);
    }

    /**
     * Saves the selection as an asset. It checks the region, the name and the held block in turn,
     * refuses duplicates, and needs the player to be looking at a block inside the selection. The
     * held item is then replaced by the tagged asset item.
     */
    @Command(
            aliases = {"save", "s"},
            usage = "<name>",
            desc = "Save assets.",
            help = "Save assets.",
            min = 1
    )
    @CommandPermissions("worldedit.assets")
    @Logging(Logging.LogMode.REGION)
    public void assetSaveCommand(FawePlayer player, @Selection Region region, EditSession editSession, @Text String name, CommandContext context) throws WorldEditException {
        // The allowed-region check comes first, so the size and name checks only run for a region
        // the player may use.
        player.checkAllowedRegion(region);
        if (!(region instanceof CuboidRegion)) {
            player.sendMessage(Main.prefix + "§c//assetplacer save only works with cuboid selections");
            return;
        }
        // getArea counts blocks, so a 100×100×50 selection (500,000 blocks) is already refused.
        if (region.getArea() >= 500000) {
            player.sendMessage(Main.prefix + "§c//assetplacer only supports selections up to 500,000 blocks");
            return;
        }
        // The name becomes the file name, so path separators, the characters Windows rejects in
        // file names and dots, which separate the parts of the file name, are refused.
        if (name.contains("/")) {
            player.sendMessage(Main.prefix + "§c//assetplacer does not support sub-folders at this time");
            return;
        }
        if (name.matches(".*[\\\\:\\*?\"<>|.].*")) {
            player.sendMessage(Main.prefix + "§c//assetplacer names do not support these characters");
            return;
        }
        // The Bukkit player is needed for the held item and the inventory, which the FAWE wrapper
        // is not used for here.
        Player p = Bukkit.getPlayer(player.getName());
        ItemStack is;
        if (Main.nmsManager.isAtLeastVersion(1, 9, 0)) {
            is = p.getInventory().getItemInMainHand();
        } else {
            is = p.getItemInHand();
        }
        // The held item must be a non-air block; its material and durability become part of the
        // file name and are used again for the asset item.
        Material mat = is.getType();
        if (!mat.isBlock() || mat.equals(Material.AIR)) {
            player.sendMessage(Main.prefix + "§c//assetplacer only works with blocks");
            return;
        }
        // mkdir creates one level only, so each of the two folders is created in turn.
        File working = worldEdit.getWorkingDirectoryFile(worldEdit.getConfiguration().saveDir);
        File dir = Settings.IMP.PATHS.PER_PLAYER_SCHEMATICS ? new File(working, player.getPlayer().getUniqueId().toString()) : working;
        if (!dir.exists()) {
            dir.mkdir();
        }
        File assetsDir = new File(dir, "assets");
        if (!assetsDir.exists()) {
            assetsDir.mkdir();
        }
        PlayerDirection direction = Math3D.getCardinalDirection(player.getPlayer());
        try {
            // The duplicate check compares the first part of each existing file name, ignoring
            // case, after spaces become underscores; any exception while scanning is ignored and
            // the save goes on.
            for (File file : assetsDir.listFiles()) {
                String s = name.replace(" ", "_");
                if (file.getName().replace(".", ";").split(";")[0].equalsIgnoreCase(s)) {
                    player.sendMessage(Main.prefix + "§cfile name already exists!");
                    return;
                }
            }
        } catch (Exception e) {
        }

        File file;
        if (Main.nmsManager.isAtLeastVersion(1, 9, 0)) {
            // The file name is name.facing.material,durability, with no extension. For example,
            // "Big Tree" saved facing north with oak log data 2 becomes
            // "Big_Tree.north.oak_log,2", which is the form the lookup pattern expects.
            file = new File(assetsDir, name.replace(" ", "_") + "." + direction.name().toLowerCase() + "." + mat.toString().toLowerCase() + "," + p.getInventory().getItemInMainHand().getDurability());
        } else {
            file = new File(assetsDir, name.replace(" ", "_") + "." + direction.name().toLowerCase() + "." + mat.toString().toLowerCase() + "," + p.getInventory().getItemInHand().getDurability());
        }
        CuboidRegion cuboidRegion = new CuboidRegion(region.getWorld(), region.getMinimumPoint(), region.getMaximumPoint());
        BlockArrayClipboard clipboard = new BlockArrayClipboard(cuboidRegion, player.getUUID());
        // The block traced within 200 blocks must lie inside the selection; it becomes the
        // schematic origin, which fixes where the asset sits relative to the clicked face on
        // paste.
        Vector trace = player.getPlayer().getBlockTrace(200);
        BlockVector blockVector = trace != null ? trace.toBlockVector() : null;
        if (blockVector != null && Math3D.checkInside(blockVector, region.getMinimumPoint(), region.getMaximumPoint())) {

            clipboard.setOrigin(blockVector);

            Schematic schematic = new Schematic(cuboidRegion);
            schematic.getClipboard().setOrigin(blockVector);
            try {
                schematic.save(file, ClipboardFormat.SCHEMATIC);
                player.sendMessage(Main.prefix + "§aYou saved asset §2" + name + "!");
                // The owner UUID goes into the lore only with per-player folders, so the listener
                // can find the file in that folder.
                String lore = "";
                if (Settings.IMP.PATHS.PER_PLAYER_SCHEMATICS) {
                    lore = "§8" + p.getUniqueId();
                }
                int data;
                if (Main.nmsManager.isAtLeastVersion(1, 9, 0)) {
                    data = p.getInventory().getItemInMainHand().getDurability();
                } else {
                    data = p.getItemInHand().getDurability();
                }
                ItemStack itemStack = ItemUtil.newItem(mat, data, 1, "§3Asset: §b" + name, lore);
                ItemMeta im = itemStack.getItemMeta();
                // A hidden enchantment gives the item a glow without any enchantment text.
                im.addEnchant(Enchantment.LUCK, 1, true);
                im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                itemStack.setItemMeta(im);
                Player pl = Bukkit.getPlayer(player.getName());
                // The held block is replaced by the asset item, so a later right-click pastes this
                // asset.
                if (Main.nmsManager.isAtLeastVersion(1, 9, 0)) {
                    pl.getInventory().setItemInMainHand(itemStack);
                } else {
                    pl.getInventory().setItemInHand(itemStack);
                }
            } catch (IOException e) {
                player.sendMessage(Main.prefix + "§cCould not save asset §4" + name + "!");
            }
        } else {
            player.sendMessage(Main.prefix + "§cLooking at a block center outside of region");
            return;
        }
    }

    /**
     * Without a name, or when no matching file is found, it shows the clickable list instead.
     * Otherwise it rebuilds the asset item from the file name and adds it to the inventory.
     */
    @Command(
            aliases = {"load", "l"},
            usage = "[name]",
            desc = "Load assets.",
            help = "Load assets."
    )
    @CommandPermissions("worldedit.assets")
    public void assetLoadCommand(FawePlayer player, EditSession editSession, @Optional("") String name) {
        if (!(name.equals(""))) {
            File file = getFile(player, name);
            if (file != null) {
                if (file.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*")) {
                    // The first part, with underscores turned back into spaces, is shown as the
                    // item name.
                    String s = file.getName().replace(".", ";").split(";")[0].replace("_", " ");
                    String lore = "";
                    if (Settings.IMP.PATHS.PER_PLAYER_SCHEMATICS) {
                        lore = "§8" + player.getPlayer().getUniqueId();
                    }
                    // The third part holds the material and the durability:
                    // "Big_Tree.north.oak_log,2" gives OAK_LOG with data 2.
                    ItemStack is = ItemUtil.newItem(Material.getMaterial(file.getName().replace(".", ";").split(";")[2].split(",")[0].toUpperCase()), Integer.parseInt(file.getName().replace(".", ";").split(";")[2].split(",")[1]), 1, "§3Asset: §b" + s, lore);
                    ItemMeta im = is.getItemMeta();
                    im.addEnchant(Enchantment.LUCK, 1, true);
                    im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    is.setItemMeta(im);
                    Player p = Bukkit.getPlayer(player.getName());
                    // addItem returns what did not fit, so a non-empty result means a full
                    // inventory.
                    if (!(p.getInventory().addItem(is).keySet().isEmpty())) {
                        player.sendMessage(Main.prefix + "§cNot enough space in your inventory!");
                    }
                } else {
                    sendList(player);
                }

            } else {
                sendList(player);
            }
        } else {
            sendList(player);

        }
    }

    /**
     * Sends the assets as clickable chat text, four per line; clicking an entry runs the load
     * command for it, and hovering shows what it loads.
     */
    private void sendList(FawePlayer player) {
        Player p = Bukkit.getPlayer(player.getName());
        ComponentBuilder cb = new ComponentBuilder("");
        int c = 0;
        File[] files = getFiles(player);
        if (files.length == 0) {
            player.sendMessage(Main.prefix + "§c Could not find any assets!");
            return;
        }
        player.sendMessage(Main.prefix + "§c//assetplacer load [name]");
        player.sendMessage(Main.prefix + "§3§lAvailable Assets:\n");
        for (File f : files) {
            // The line is sent at the start of an iteration once four entries are built, so six
            // files give a line of four and then a line of two.
            if ((c % 4) == 0 && c != 0) {
                p.spigot().sendMessage(cb.create());
                cb = new ComponentBuilder("");
            }
            // Files whose name part is empty, such as ".north.stone,0", are deleted and skipped.
            if (f.getName().replace(".", ";").split(";")[0].replace("_", " ").equalsIgnoreCase("")) {
                f.delete();
                continue;
            }
            c++;
            // The separator is left off when the count reaches the array length, which is the last
            // entry only when no file was skipped.
            if (c == files.length) {
                cb.append("§a" + f.getName().replace(".", ";").split(";")[0].replace("_", " "));
            } else {
                cb.append("§a" + f.getName().replace(".", ";").split(";")[0].replace("_", " ") + "§7,  ");
            }
            // Both events attach to the text just appended, so each name carries its own click
            // command and hover text.
            cb.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "//assetplacer load " + f.getName().replace(".", ";").split(";")[0]));
            cb.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aClick to load: §3" + f.getName().replace(".", ";").split(";")[0].replace("_", " ")).create()));
        }
        p.spigot().sendMessage(cb.create());
    }

    /**
     * Deletes the named asset when found and always ends by showing the list of removable assets.
     */
    @Command(
            aliases = {"remove", "r"},
            usage = "[name]",
            desc = "Remove assets.",
            help = "Remove assets."
    )
    @CommandPermissions("worldedit.assets")
    public void assetRemoveCommand(FawePlayer player, EditSession editSession, @Optional("") String name) {
        if (!(name.equals(""))) {
            File file = getFile(player, name);
            if (file != null) {
                String s = file.getName().replace(".", ";").split(";")[0].replace("_", " ");
                player.sendMessage(Main.prefix + "§cRemoved Asset: §4" + s);
                file.delete();
                sendRemoveList(player);
            } else {
                sendRemoveList(player);
            }
        } else {
            sendRemoveList(player);
        }
    }

    /**
     * Builds the same kind of four-per-line clickable list as sendList, but the entries run the
     * remove command and no files are deleted while listing.
     */
    private void sendRemoveList(FawePlayer player) {
        Player p = Bukkit.getPlayer(player.getName());
        ComponentBuilder cb = new ComponentBuilder("");
        int c = 0;
        File[] files = getFiles(player);
        if (files.length == 0) {
            player.sendMessage(Main.prefix + "§c Could not find any assets!");
            return;
        }
        player.sendMessage(Main.prefix + "§c//assetplacer remove [name]");
        player.sendMessage(Main.prefix + "§3§lRemovable Assets:\n");
        for (File f : files) {
            if ((c % 4) == 0 && c != 0) {
                p.spigot().sendMessage(cb.create());
                cb = new ComponentBuilder("");
            }
            c++;
            if (c == files.length) {
                cb.append("§c" + f.getName().replace(".", ";").split(";")[0].replace("_", " "));
            } else {
                cb.append("§c" + f.getName().replace(".", ";").split(";")[0].replace("_", " ") + "§7,  ");
            }
            cb.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "//assetplacer remove " + f.getName().replace(".", ";").split(";")[0]));
            cb.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§cClick to remove: §3" + f.getName().replace(".", ";").split(";")[0].replace("_", " ")).create()));
        }
        p.spigot().sendMessage(cb.create());
    }

    /**
     * Looks in the folder for the given UUID without messaging anyone. Only names in the form
     * part.part.part,digits count, and the first part must match the name, ignoring case. The
     * first match in listing order is returned; null means none.
     */
    private File getFile(String uuid, String name) {
        for (File f : getFiles(uuid)) {
            if (f.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*")) {
                if (f.getName().replace(".", ";").split(";")[0].equalsIgnoreCase(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Does the same search as the UUID version, but in the player's own folder, so the player is
     * told when that folder is missing.
     */
    private File getFile(FawePlayer player, String name) {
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
     * Missing folders give an empty array; otherwise every entry in the assets folder is returned,
     * whatever its name.
     */
    private File[] getFiles(String uuid) {
        File working = worldEdit.getWorkingDirectoryFile(worldEdit.getConfiguration().saveDir);
        File dir = Settings.IMP.PATHS.PER_PLAYER_SCHEMATICS ? new File(working, uuid) : working;
        if (!dir.exists()) {
            return new File[0];
        }
        File assetsDir = new File(dir, "assets");
        if (!assetsDir.exists()) {
            return new File[0];
        }
        return assetsDir.listFiles();
    }

    /**
     * On a missing folder the player is told here, and the empty result makes sendList and
     * sendRemoveList send their own notice as well.
     */
    private File[] getFiles(FawePlayer player) {
        File working = worldEdit.getWorkingDirectoryFile(worldEdit.getConfiguration().saveDir);
        File dir = Settings.IMP.PATHS.PER_PLAYER_SCHEMATICS ? new File(working, player.getPlayer().getUniqueId().toString()) : working;
        if (!dir.exists()) {
            player.sendMessage(Main.prefix + "§cCould not find any assets!");
            return new File[0];
        }
        File assetsDir = new File(dir, "assets");
        if (!assetsDir.exists()) {
            player.sendMessage(Main.prefix + "§cCould not find any assets!");
            return new File[0];
        }
        return assetsDir.listFiles();
    }
}
