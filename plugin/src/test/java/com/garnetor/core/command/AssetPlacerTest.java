package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;
import com.garnetor.core.Main;
import com.garnetor.core.preview.AssetPreviewManager;
import com.garnetor.core.util.PluginConfig;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.headless.View;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The asset placer: a 3x3x3 stone tower with an oak log edge at its north-west corner (x 5000-5002,
 * z 0-2), saved while looking at its north face (5001 66 0, the origin) and facing south.
 */
class AssetPlacerTest extends HostTest {

    private static String buildAndSave(String name, String flags) throws Exception {
        perform("op", "//sel cuboid", "//pos1 5000,65,0", "//pos2 5002,67,2", "//set stone", "//pos2 5000,67,0",
                "//set oak_log", "//pos1 4999,65,-1", "//pos2 5003,69,3", "stand 5001.5 66 -3.5", "look 5001 66 0",
                "hold oak_planks");
        perform("//ap remove " + name, "close"); // left over from an earlier run
        return perform(("//ap save " + name + " " + flags).trim());
    }

    private static boolean assetFileExists(String name) {
        File[] files = WorldEdit.getInstance().getSchematicsFolderPath().resolve("assets").toFile().listFiles();
        if (files == null) return false;
        for (File file : files) {
            if (file.getName().startsWith(name + ".")) return true;
        }
        return false;
    }

    /** Drops the player's WorldEdit session, as after a start before any WorldEdit command. */
    private static void forgetSession() throws Exception {
        host.call(() -> {
            WorldEdit.getInstance().getSessionManager().remove(BukkitAdapter.adapt(host.player()));
            return null;
        });
    }

    /** Starts the preview manager again, as the plug-in starts it, with enable-preview as given. */
    private static void restartPreview(boolean enabled) throws Exception {
        host.call(() -> {
            Main.main.getConfig().set("asset-placer.enable-preview", enabled);
            Main.settings = new PluginConfig();
            AssetPreviewManager.shutdown();
            Main.assetPreviewManager = new AssetPreviewManager();
            return null;
        });
    }

    @AfterEach
    void emptyHand() throws Exception {
        perform("close", "hold air");
    }

    @Test
    void savesPreviewsPlacesAndRemovesAnAsset() throws Exception {
        String saved = buildAndSave("etower", "");
        assertTrue(saved.contains("chat: Arc> You saved asset: etower!"), saved);
        assertEquals(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA + "etower",
                host.player().getInventory().getItemInMainHand().getItemMeta().getDisplayName());

        // the preview: a head on the aimed spot and a box around where the asset would go
        String seen = perform("stand 5010.5 65 -5.5", "look 5010 64 0", "wait 21");
        assertTrue(seen.contains("ITEM_DISPLAY PLAYER_HEAD x1 at 5010.50 65.90 -0.50 size 1.80 1.80 1.80")
                && seen.contains("ITEM_DISPLAY GRAY_STAINED_GLASS x1 at 5010.50 65.50 0.50 size 3.00 3.00 3.00"), seen);

        // a right click places it with its origin on the aimed spot (5010 65 -1)
        perform("right");
        assertEquals("minecraft:oak_log[axis=y]", host.block(5009, 66, -1));
        assertEquals("minecraft:stone", host.block(5011, 64, 1));

        assertTrue(perform("//ap remove etower", "close").contains("chat: Arc> Removed Asset: etower"));
        assertFalse(assetFileExists("etower"));
    }

    @Test
    void saveRefusesBadNamesFlagsMoveTheOriginAndPlacingNeedsItsPermission() throws Exception {
        assertTrue(perform("//ap save etower!").contains("names do not support these characters!"));

        // -c: the origin is the centre of the trimmed box (5001 66 1)
        buildAndSave("ecentre", "-c");
        perform("stand 5020.5 65 -5.5", "look 5020 64 0", "right");
        assertEquals("minecraft:oak_log[axis=y]", host.block(5019, 64, -2));

        // -f: the origin is on the bottom layer (5001 65 0)
        buildAndSave("ebottom", "-f");
        perform("stand 5030.5 65 -5.5", "look 5030 64 0", "right");
        assertEquals("minecraft:oak_log[axis=y]", host.block(5029, 67, -1));
        assertEquals("minecraft:grass_block[snowy=false]", host.block(5029, 64, -1));

        try {
            perform("perm garnetor.tool.assetplacer.place false", "stand 5040.5 65 -5.5", "look 5040 64 0", "right");
            assertEquals("minecraft:air", host.block(5041, 67, 1));
        } finally {
            perform("perm garnetor.tool.assetplacer.place unset");
        }
        perform("//ap remove ecentre", "close", "//ap remove ebottom", "close");
    }

    @Test
    void saveWithCentreAndBottomFlagsPutsTheOriginAtTheBottomCentre() throws Exception {
        // -c -f: the origin is the centre of the bottom layer (5001 65 1), though a block is looked at
        buildAndSave("ecentrebottom", "-c -f");
        perform("stand 5190.5 65 -5.5", "look 5190 64 0", "right");
        assertEquals("minecraft:oak_log[axis=y]", host.block(5189, 65, -2));
        assertEquals("minecraft:grass_block[snowy=false]", host.block(5189, 64, -2));
        perform("//ap remove ecentrebottom", "close");
    }

    @Test
    void removesAnAssetNamedWithSeveralWords() throws Exception {
        assertTrue(buildAndSave("\"e two words\"", "").contains("You saved asset: e two words!"));
        assertTrue(perform("//ap remove e two words", "close").contains("chat: Arc> Removed Asset: e two words"));
        assertFalse(assetFileExists("e_two_words"));
    }

    @Test
    void settingsScreenRefusesClicksInTheOwnInventory() throws Exception {
        perform("slot 0");
        buildAndSave("eheld", "");
        // raw slot 54 is hotbar slot 0, below the 27 slots of the screen
        perform("left", "click 54 left");
        assertEquals(Material.OAK_PLANKS, host.player().getInventory().getItemInMainHand().getType());
        perform("close", "//ap remove eheld", "close");
    }

    @Test
    void settingsScreenWritesLoreOnAnAssetItemWithout() throws Exception {
        buildAndSave("enolore", "");
        // renamed by hand, so no lore: the compass writes the modes into new lore
        perform("hold oak_planks &3Asset: &benolore", "left", "click 10 left", "close");
        assertTrue(host.player().getInventory().getItemInMainHand().getItemMeta().hasLore());
        perform("//ap remove enolore", "close");
    }

    @Test
    void settingsScreenStartsFromTheDefaultsForAnItemWithoutModes() throws Exception {
        buildAndSave("edefaults", "");
        // the first item is set to "Random Flip X/Z"; the second, renamed by hand, names no mode
        perform("left", "click 12 right", "close", "hold oak_planks &3Asset: &bedefaults", "left", "click 10 left", "close");
        assertTrue(host.player().getInventory().getItemInMainHand().getItemMeta().getLore().get(1).endsWith("No Flip"));
        perform("//ap remove edefaults", "close");
    }

    @Test
    void settingsScreenPunchModeAndAssetList() throws Exception {
        buildAndSave("escreen", "");
        // "Face Player": facing north, the asset is turned half round (its log edge to the east)
        perform("stand 5050.5 65 5.5 180 0", "look 5050 64 1", "right");
        assertEquals("minecraft:oak_log[axis=y]", host.block(5051, 64, 2));

        // a left click opens the settings; a left click on the compass steps back to "Fixed Rotation"
        assertTrue(host.run("left").inventory().startsWith("\"Asset Settings\""));
        perform("click 10 left", "close");
        assertTrue(host.player().getInventory().getItemInMainHand().getItemMeta().getLore().get(1).endsWith("Fixed Rotation"));
        perform("stand 5060.5 65 5.5 180 0", "look 5060 64 1", "right");
        assertEquals("minecraft:oak_log[axis=y]", host.block(5059, 64, 2));
        assertEquals("minecraft:stone", host.block(5061, 64, 4));

        // the swap key switches punching to breaking blocks, and back
        View swap = host.run("swap");
        assertEquals("[Punching now breaks blocks]", swap.actionBar().toString());
        View punch = host.run("left");
        assertNull(punch.inventory());
        assertEquals(1, punch.changes().size());
        assertEquals("[Punching now opens settings]", host.run("swap").actionBar().toString());

        // "Your Assets": a left click gives the asset, a shift right click deletes it
        perform("hold air", "//ap load");
        Inventory list = host.openInventory();
        int slot = -1;
        for (int i = 0; i < list.getSize(); i++) {
            ItemStack item = list.getItem(i);
            if (item != null && item.getItemMeta().getDisplayName().endsWith("Asset: " + ChatColor.AQUA + "escreen")) slot = i;
        }
        assertTrue(slot >= 0, "escreen is not listed");
        perform("click " + slot + " left");
        int given = host.call(() -> {
            Inventory own = host.player().getInventory();
            for (int i = 0; i < own.getSize(); i++) {
                ItemStack item = own.getItem(i);
                if (item != null && item.hasItemMeta() && item.getItemMeta().getDisplayName().endsWith("escreen")) return i;
            }
            return -1;
        });
        assertTrue(given >= 0, "the asset was not given");
        perform("click " + slot + " shift-right");
        assertEquals(Material.BARRIER, host.openInventory().getItem(slot).getType());
        assertFalse(assetFileExists("escreen"));
        host.call(() -> {
            host.player().getInventory().setItem(given, null);
            return null;
        });
    }

    @Test
    void previewsAndPlacesWithNoWorldEditSessionYet() throws Exception {
        buildAndSave("efirst", "");
        // a copy the preview has never read, as an asset saved before a start
        Path assets = WorldEdit.getInstance().getSchematicsFolderPath().resolve("assets");
        Files.copy(assets.resolve("efirst.south.oak_planks,0"), assets.resolve("efresh.south.oak_planks,0"), StandardCopyOption.REPLACE_EXISTING);
        perform("//ap remove efirst", "close", "hold air", "stand 5070.5 65 -5.5", "look 5070 64 0");
        forgetSession();
        String seen = perform("hold oak_planks &3Asset: &befresh", "wait 21");
        assertTrue(seen.contains("GRAY_STAINED_GLASS x1 at 5070.50 65.50 0.50"), seen);
        forgetSession();
        perform("right");
        assertEquals("minecraft:oak_log[axis=y]", host.block(5069, 66, -1));
        perform("//ap remove efresh", "close");
    }

    @Test
    void randomRotationAndFlipsWithThePreviewOff() throws Exception {
        buildAndSave("erandom", "");
        perform("left", "click 10 right", "click 12 right", "close"); // Random Rotation, Random Flip X/Z
        restartPreview(false);
        try {
            Set<String> placed = new HashSet<>();
            StringBuilder seen = new StringBuilder();
            for (int x = 5100; x < 5180; x += 10) {
                seen.append(perform("stand " + x + ".5 65 -5.5", "look " + x + " 64 0", "wait 2", "right"));
                placed.add(host.block(x - 1, 65, -1) + host.block(x + 1, 65, -1) + host.block(x, 65, 0) + host.block(x, 65, -2));
            }
            assertTrue(placed.size() > 1, placed.toString()); // eight alike by chance: 1 in 4^7
            assertFalse(seen.toString().contains("GRAY_STAINED_GLASS"), seen.toString());
        } finally {
            restartPreview(true);
            perform("//ap remove erandom", "close");
        }
    }

    @Test
    void saveRefusesANameThatDiffersOnlyInCase() throws Exception {
        buildAndSave("ecase", "");
        assertTrue(perform("//ap save ECASE").contains("chat: Arc> file name already exists!"));
        perform("//ap remove ecase", "close");
    }

    @Test
    void removingTheLastAssetOpensNoScreen() throws Exception {
        buildAndSave("elast", "");
        for (File file : WorldEdit.getInstance().getSchematicsFolderPath().resolve("assets").toFile().listFiles()) {
            if (!file.getName().startsWith("elast.")) file.delete(); // left by other tests or runs
        }
        String removed = perform("//ap remove elast");
        assertTrue(removed.contains("Could not find any assets!"), removed);
        assertNull(host.openInventory());
    }
}
