/*
 * Lays out one button per TypeReplace from TypeReplaceHandler, nine per row on a single unpaged
 * screen, for a two-click replacement. The first click records the source type in the static
 * selections map under the player's UUID and turns that button gold and glowing. The next click on
 * another type runs /typereplace with both first aliases, closes the inventory and removes the
 * entry. A selection still pending when the menu is reopened is recognised by type enum and drawn
 * as selected.
 */
package com.garnetor.core.menu;

import com.garnetor.core.menu.gui.MenuItem;
import com.garnetor.core.menu.gui.content.Menu;
import com.garnetor.core.menu.gui.content.MenuBuilder;
import com.garnetor.core.menu.gui.content.MenuContents;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.util.ItemBuilder;
import com.garnetor.core.object.TypeReplace;

import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TypeMenu implements MenuContents {

    /**
     * UUID to the first-clicked TypeReplace; being static, the entry is shared with every later
     * opening until a second click removes it.
     */
    public static HashMap selections = new HashMap();

    @Override
    public final void populate(Player player, MenuBuilder menuBuilder) {
        // one button per type, nine per row

        int i = 0;
        // i counts columns and i2 rows, so the twelfth type goes to row 1, column 2.
        int i2 = 0;
        for (TypeReplace type : TypeReplaceHandler.getTypes()) {
            menuBuilder.setItem(i2, i, createItem(i2, i, player, type, menuBuilder));
            i++;
            if (i == 9) {
                i = 0;
                i2++;
            }
        }
    }

    /**
     * Builds a glowing display item for the player's stored source type, or a clickable item for
     * any other type.
     */
    private MenuItem createItem(int i2, int i, Player player, TypeReplace block, Menu menu) {
        if (selections.containsKey(player.getUniqueId()) && ((TypeReplace)selections.get(player.getUniqueId())).getTypeEnum().equals(block.getTypeEnum())) {
            String extra = "%n";
            // Enum names containing "COPPER" add a gray "(Waxed)" line ahead of the status text.
            if (block.getTypeEnum().toString().contains("COPPER")) extra = ChatColor.GRAY + "(Waxed)%n";
            ItemStack itemStack = ItemBuilder.create(block.getItem(), 1,
                    ChatColor.GOLD + capitalize(block.getAliases().get(0).replace("_", " ")),
                    extra + ChatColor.GREEN + "Selected");
            ItemMeta im = itemStack.getItemMeta();
            try {
                // An exception from adding the glint enchantment is swallowed, so the item still
                // shows without it.
                im.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
            } catch (Exception e) {
            }
            im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            itemStack.setItemMeta(im);
            // populate sets the same slot again with the returned item. The put that follows
            // stores the type that already matched.
            menu.setItem(i2, i, MenuItem.display(itemStack));
            selections.put(player.getUniqueId(), block);
            return MenuItem.display(itemStack);
        } else {
            String extra = "%n";
            if (block.getTypeEnum().toString().contains("COPPER")) extra = ChatColor.GRAY + "(Waxed)%n";
            ItemStack s = ItemBuilder.create(block.getItem(), 1,
                    ChatColor.BLUE + capitalize(block.getAliases().get(0).replace("_", " ")),
                    extra + ChatColor.GRAY + "Click to select");

            // first click selects the source type, second click runs the replacement
            return MenuItem.clickable(s, e -> {
                if (!selections.containsKey(player.getUniqueId())) {
                    ItemStack itemStack = ItemBuilder.create(block.getItem(), 1,
                            ChatColor.GOLD + capitalize(block.getAliases().get(0).replace("_", " ")),
                            ChatColor.GREEN + "Selected");
                    ItemMeta im = itemStack.getItemMeta();
                    try {
                        im.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                    } catch (Exception f) {
                    }
                    im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    itemStack.setItemMeta(im);
                    // Only this slot is repainted; the other buttons keep their "Click to select"
                    // look until the menu is rebuilt.
                    menu.setItem(i2, i, MenuItem.display(itemStack));
                    selections.put(player.getUniqueId(), block);
                } else {
                    // The source alias is read before the selection is removed, so the command
                    // gets both names.
                    player.performCommand("/typereplace " + ((TypeReplace)selections.get(player.getUniqueId())).getAliases().get(0) + " " + block.getAliases().get(0));
                    player.closeInventory();
                    selections.remove(player.getUniqueId());
                }
            });
        }
    }

    /**
     * The string must be non-empty, since substring(0, 1) needs one character; "stone bricks"
     * becomes "Stone bricks".
     */
    private static String capitalize(String str) { return str.substring(0, 1).toUpperCase() + str.substring(1); }
}
