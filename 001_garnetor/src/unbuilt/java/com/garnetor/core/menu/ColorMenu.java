/*
 * Offers one button per color from Main.colorChanger, nine to a row, and runs a two-click
 * replacement. The first click stores that color as the player's source in the static selections
 * map, keyed by UUID, and turns the button gold and glowing. The next click on another color runs
 * /colorreplace with both colors' first aliases, closes the inventory and clears the selection.
 * Because selections is static, a pending source stays across reopenings, and populate redraws it
 * as selected.
 */
package com.garnetor.core.menu;

import com.garnetor.core.Main;
import com.garnetor.core.menu.gui.MenuItem;
import com.garnetor.core.menu.gui.content.Menu;
import com.garnetor.core.menu.gui.content.MenuBuilder;
import com.garnetor.core.menu.gui.content.MenuContents;
import com.garnetor.core.util.ItemBuilder;
import com.garnetor.core.object.ColorReplace;

import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ColorMenu implements MenuContents {

    /**
     * Maps a player's UUID to the ColorReplace they picked first; an entry lives from the first
     * click until the second click removes it.
     */
    public static HashMap selections = new HashMap();

    @Override
    public final void populate(Player player, MenuBuilder menuBuilder) {
        // one button per color, nine per row

        int i = 0;
        // i is the column and i2 the row, so the tenth color (i reaches 9 after the ninth) lands
        // at row 1, column 0.
        int i2 = 0;
        for (ColorReplace type : Main.colorChanger.getTypes()) {
            menuBuilder.setItem(i2, i, createItem(i2, i, player, type, menuBuilder));
            i++;
            if (i == 9) {
                i = 0;
                i2++;
            }
        }
    }

    /**
     * Returns either a glowing display item for the player's current source color or a clickable
     * item that selects or applies a color.
     */
    private MenuItem createItem(int i2, int i, Player player, ColorReplace color, Menu menu) {
        // Matching uses getColor rather than object identity, so a selection stored earlier still
        // matches the same color on a later opening.
        if (selections.containsKey(player.getUniqueId()) && ((ColorReplace)selections.get(player.getUniqueId())).getColor().equals(color.getColor())) {
            ItemStack itemStack = ItemBuilder.create(color.getItem(), 1,
                    ChatColor.GOLD + capitalize(color.getAliases().get(0).replace("_", " ")),
                    "%n" + ChatColor.GREEN + "Selected");
            ItemMeta im = itemStack.getItemMeta();
            try {
                // A failure to add the glint enchantment is swallowed, so the button still
                // appears, only without the glow.
                im.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
            } catch (Exception e) {
            }
            im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            itemStack.setItemMeta(im);
            // The slot is set here and then again by populate with the returned item. The put that
            // follows stores the same color that already matched.
            menu.setItem(i2, i, MenuItem.display(itemStack));
            selections.put(player.getUniqueId(), color);
            return MenuItem.display(itemStack);
        } else {
            ItemStack s = ItemBuilder.create(color.getItem(), 1,
                    ChatColor.BLUE + capitalize(color.getAliases().get(0).replace("_", " ")),
                    "%n" + ChatColor.GRAY + "Click to select");

            // first click selects the source color, second click runs the replacement
            return MenuItem.clickable(s, e -> {
                if (!selections.containsKey(player.getUniqueId())) {
                    ItemStack itemStack = ItemBuilder.create(color.getItem(), 1,
                            ChatColor.GOLD + capitalize(color.getAliases().get(0).replace("_", " ")),
                            ChatColor.GREEN + "Selected");
                    ItemMeta im = itemStack.getItemMeta();
                    try {
                        im.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                    } catch (Exception f) {
                    }
                    im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    itemStack.setItemMeta(im);
                    menu.setItem(i2, i, MenuItem.display(itemStack));
                    selections.put(player.getUniqueId(), color);
                } else {
                    // The source is read from selections before it is removed two lines later, so
                    // both aliases are in place when the command runs.
                    player.performCommand("/colorreplace " + ((ColorReplace)this.selections.get(player.getUniqueId())).getAliases().get(0) + " " + color.getAliases().get(0));
                    player.closeInventory();
                    selections.remove(player.getUniqueId());
                }
            });
        }
    }

    /**
     * The string must be non-empty, since substring(0, 1) needs at least one character; "oak
     * planks" becomes "Oak planks".
     */
    private static String capitalize(String str) { return str.substring(0, 1).toUpperCase() + str.substring(1); }
}
