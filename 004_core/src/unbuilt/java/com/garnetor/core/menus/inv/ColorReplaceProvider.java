/*
 * Shows every registered colour as an item in a chest menu, filled row by row, and lets a player
 * pick a source colour and then a target colour. The pick is kept per player UUID in a static map,
 * so it survives reopening the menu. init walks the colour list and asks create for each slot's
 * item. The second click runs the colour-replace command and clears the pick.
 */
package com.garnetor.core.menus.inv;

import com.garnetor.core.Main;
import com.garnetor.core.menus.inv.content.InventoryContents;
import com.garnetor.core.menus.inv.content.InventoryProvider;
import com.garnetor.core.object.ColorReplace;
import com.garnetor.core.util.ItemUtil;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ColorReplaceProvider implements InventoryProvider {

    /**
     * Holds each player's first colour pick, by UUID, until the second click.
     */
    public static HashMap<UUID, ColorReplace> colorReplaceFrom = new HashMap<>();

    @Override
    public void update(Player player, InventoryContents contents) {

    }

    @Override
    public void init(Player player, InventoryContents contents) {

        // Fills nine columns per row with no paging; for example, the tenth colour lands at row 1,
        // column 0.
        int row = 0;
        int col = 0;
        for (ColorReplace color : Main.colorChanger.getTypes())
        {
            contents.set(row, col, create(row, col, player, color, contents));
            ++col;
            if (col == 9)
            {
                ++row;
                col = 0;
            }
        }
    }

    /**
     * Returns the item for one slot. The slot's row and column are captured by the click handler,
     * so the clicked slot can be redrawn as selected.
     */
    public ClickableItem create(int row, int col, Player player, ColorReplace colorReplace, InventoryContents contents)
    {
        // Compares colours rather than objects, so any entry with the same colour as the stored
        // pick is shown as selected with no click action.
        if (colorReplaceFrom.containsKey(player.getUniqueId()) && colorReplaceFrom.get(player.getUniqueId()).getColor().equals(colorReplace.getColor()))
        {
            String chiseled = "%n";

            ItemStack item = ItemUtil.newItem(
                    colorReplace.getItem(),
                    1,
                    ChatColor.GOLD + capitalize(colorReplace.getAliases().get(0).replace("_", " ")),
                    chiseled + ChatColor.GREEN + "Selected");
            ItemMeta meta = item.getItemMeta();
            try {
                meta.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
            } catch (Exception ignored) {
            }
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);

            // The slot is set here and again by init with the returned item; both set the same
            // look.
            contents.set(row, col, ClickableItem.empty(item));
            colorReplaceFrom.put(player.getUniqueId(), colorReplace);
            return ClickableItem.empty(item);
        } else
        {
            String chiseled = "%n";

            ItemStack item = ItemUtil.newItem(
                    colorReplace.getItem(),
                    1,
                    ChatColor.BLUE + capitalize(colorReplace.getAliases().get(0).replace("_", " ")),
                    chiseled + ChatColor.GRAY + "Click to select");

            return ClickableItem.of(item, e -> {

                // First click: mark this slot gold and store the source colour.
                if (!colorReplaceFrom.containsKey(player.getUniqueId()))
                {
                    ItemStack item1 = ItemUtil.newItem(
                            colorReplace.getItem(),
                            1,
                            ChatColor.GOLD + capitalize(colorReplace.getAliases().get(0).replace("_", " ")),
                            ChatColor.GREEN + "Selected");
                    ItemMeta meta1 = item1.getItemMeta();
                    try
                    {
                        meta1.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                    } catch (Exception ignored)
                    {
                    }
                    meta1.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    item1.setItemMeta(meta1);

                    contents.set(row, col, ClickableItem.empty(item1));
                    colorReplaceFrom.put(player.getUniqueId(), colorReplace);

                } else
                {
                    // Second click: run the command with the source alias then the target alias,
                    // then close the menu and clear the pick.
                    player.performCommand("/colorreplace " + colorReplaceFrom.get(player.getUniqueId()).getAliases().get(0) + " " + colorReplace.getAliases().get(0));
                    player.closeInventory();
                    colorReplaceFrom.remove(player.getUniqueId());
                }

            });
        }
    }

    /**
     * Capitalizes the first character; an empty alias would throw.
     */
    private String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
