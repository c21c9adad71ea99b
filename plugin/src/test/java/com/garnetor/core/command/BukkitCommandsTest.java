/*
 * Drives the plugin's own commands through the headless host as an operator and checks their chat
 * replies, the head item /coffee gives, tab completion for /garnetor, and that /garnetor reload
 * rereads config.yml into Main.settings. The reload test edits the real config file on disk and
 * relies on its finally block to restore both the file and the admin permission.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;
import com.garnetor.core.Main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class BukkitCommandsTest extends HostTest {

    @Test
    void coffeeSuggestAndWikiAnswer() throws Exception {
        perform("op");
        assertEquals("[You have received a coffee.]", host.run("/coffee").chat().toString());
        // host.call runs the scan and returns its value: the first slot holding a player head
        // whose display name ends with "Coffee", or -1 if no slot does; the found slot is emptied
        // so the head does not stay in the inventory.
        int coffee = host.call(() -> {
            Inventory own = host.player().getInventory();
            for (int slot = 0; slot < own.getSize(); slot++) {
                ItemStack item = own.getItem(slot);
                if (item != null && item.getType() == Material.PLAYER_HEAD && item.getItemMeta().getDisplayName().endsWith("Coffee")) {
                    host.player().getInventory().setItem(slot, null);
                    return slot;
                }
            }
            return -1;
        });
        assertTrue(coffee >= 0, "no Coffee head was given");

        // perform returns a whole transcript with "chat: " before each chat line, so these checks
        // look for substrings rather than comparing exactly.
        assertTrue(perform("/suggest").contains("chat: Garnetor Suggestions: (Upvote ideas and create new ones)"));
        String wiki = perform("/wiki");
        assertTrue(wiki.contains("chat: Garnetor Wiki:") && wiki.contains("chat: FAWE Wiki:")
                && wiki.contains("chat: WorldEdit Wiki:"), wiki);
    }

    @Test
    void reloadNeedsAdminRereadsTheConfigAndIsCompletedForAdmins() throws Exception {
        Path config = ((JavaPlugin) host.plugin("Garnetor")).getDataFolder().toPath().resolve("config.yml");
        String original = Files.readString(config);
        // The current range is kept so the edit below and the final check can be expressed
        // relative to it.
        int range = Main.settings.assetPlacerRange;
        try {
            perform("op");
            assertEquals("completions: [info, information, reload, ver, version]", host.run("complete /garnetor ").notes().get(0));
            // Every "range: N" in the file becomes "range: N+1", e.g. 8 becomes 9; the assert on
            // the next reload shows the new file was read.
            Files.writeString(config, original.replace("range: " + range, "range: " + (range + 1)));
            assertEquals("[Arc> Garnetor has reloaded.]", host.run("/garnetor reload").chat().toString());
            assertEquals(range + 1, Main.settings.assetPlacerRange);

            // Without garnetor.admin the reload is refused and "reload" drops out of the
            // completions, even though the player is still op.
            perform("perm garnetor.admin false");
            assertEquals("[Arc> You do not have permission to do this.]", host.run("/garnetor reload").chat().toString());
            assertEquals("completions: [info, information, ver, version]", host.run("complete /garnetor ").notes().get(0));
        } finally {
            // Restores the file text and then reloads, so Main.settings gets the original range
            // back even when an assertion above failed.
            Files.writeString(config, original);
            perform("perm garnetor.admin unset", "/garnetor reload");
        }
        assertEquals(range, Main.settings.assetPlacerRange);
    }
}
