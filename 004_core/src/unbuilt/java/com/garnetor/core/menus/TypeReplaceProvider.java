/*
 * Fills the type-replace menu with one item per type from TypeReplaceHandler and turns two clicks
 * into a /typereplace command. The first click records the clicked type as the player's source in
 * the shared typeReplaceFrom map and redraws that slot as selected. A second click on another type
 * runs the command from the recorded type to the clicked one, closes the menu and clears the
 * entry. If a selection already exists when the menu is built, the matching type is drawn selected
 * and is not clickable.
 */
package com.garnetor.core.menus;

import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.menus.inv.ClickableItem;
import com.garnetor.core.menus.inv.content.InventoryContents;
import com.garnetor.core.menus.inv.content.InventoryProvider;
import com.garnetor.core.object.TypeReplace;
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

public class TypeReplaceProvider implements InventoryProvider {

    /**
     * Keyed by player UUID, this holds each player's pending source type between clicks. It is
     * cleared here after a command runs, or by the menus' close listeners.
     */
    public static HashMap<UUID, TypeReplace> typeReplaceFrom = new HashMap<>();

    @Override
    public void update(Player player, InventoryContents contents) {}

    @Override public void init(Player player, InventoryContents contents) {
        // x is the column and y the row. Types fill left to right and wrap after 9, so the tenth
        // type lands at row 1, column 0.
        int x = 0;
        int y = 0;
        for (TypeReplace typeReplace : TypeReplaceHandler.getTypes()) {
            // create receives the row first, so inside create the parameter named x holds the row
            // and y the column, matching contents.set(row, column).
            contents.set(y, x, create(y, x, player, typeReplace, contents));
            x++;
            if (x == 9) {
                x = 0;
                y++;
            }
        }
    }

    public ClickableItem create(int x, int y, Player player, TypeReplace typeReplace, InventoryContents contents) {
        // This branch draws the already chosen source type, and it needs both an entry for the
        // player and an equal TypeEnum.
        if (typeReplaceFrom.containsKey(player.getUniqueId()) && typeReplaceFrom.get(player.getUniqueId()).getTypeEnum().equals(typeReplace.getTypeEnum())) {
            String extraLore = "%n";
            // Any type whose enum name contains COPPER gets a gray "(Waxed)" line before the
            // status line.
            if (typeReplace.getTypeEnum().toString().contains("COPPER")) {
                extraLore = ChatColor.GRAY + "(Waxed)%n";
            }
            ItemStack itemStack = ItemUtil.newItem(typeReplace.getItem(), 1,
                ChatColor.GOLD + capitalize(typeReplace.getAliases().get(0).replace("_", " ")),
                    extraLore + ChatColor.GREEN + "Selected");
            ItemMeta meta = itemStack.getItemMeta();
            // The smite enchantment only adds a glint. If looking it up or applying it throws, the
            // item is shown without it.
            try {
                meta.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
            } catch (Exception ignored) {
            }
            // Hiding enchants and attributes keeps the tooltip down to the name and lore lines.
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            itemStack.setItemMeta(meta);
            contents.set(x, y, ClickableItem.empty(itemStack));
            // This puts back the same type that is already stored, so the selection is unchanged.
            typeReplaceFrom.put(player.getUniqueId(), typeReplace);
            return ClickableItem.empty(itemStack);
        } else {
            String extraLore = "%n";
            if (typeReplace.getTypeEnum().toString().contains("COPPER")) {
                extraLore = ChatColor.GRAY + "(Waxed)%n";
            }
            ItemStack item = ItemUtil.newItem(typeReplace.getItem(), 1,
                    ChatColor.BLUE + capitalize(typeReplace.getAliases().get(0).replace("_", " ")),
                    extraLore + ChatColor.GRAY + "Click to select");
            // The handler captures this slot's position and the player, so a first click redraws
            // this exact slot.
            return ClickableItem.of(item, inventoryClickEvent -> {
                // With no source chosen yet, this click becomes the source and its slot switches
                // to the non-clickable selected look, without the Waxed line.
                if (!typeReplaceFrom.containsKey(player.getUniqueId())) {
                    ItemStack itemStack1 = ItemUtil.newItem(typeReplace.getItem(), 1,
                            ChatColor.GOLD + capitalize(typeReplace.getAliases().get(0).replace("_", " ")),
                            ChatColor.GREEN + "Selected");
                    ItemMeta meta1 = itemStack1.getItemMeta();
                    try {
                        meta1.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                    } catch (Exception ignored) {
                    }
                    meta1.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    meta1.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    itemStack1.setItemMeta(meta1);
                    contents.set(x, y, ClickableItem.empty(itemStack1));
                    typeReplaceFrom.put(player.getUniqueId(), typeReplace);
                } else {
                    // With a source already chosen, a source alias a and a clicked alias b run
                    // "/typereplace a b" as the player.
                    player.performCommand("/typereplace " + typeReplaceFrom.get(player.getUniqueId()).getAliases().get(0) + " " + typeReplace.getAliases().get(0));
                    player.closeInventory();
                    // Clearing the entry ends the two-click sequence, so the next click starts a
                    // new selection.
                    typeReplaceFrom.remove(player.getUniqueId());
                }
            });
        }
    }

    private String capitalize(String str) {
        // Upper-cases only the first character, so the alias "stone_bricks", after the underscore
        // replacement above, reads "Stone bricks". An empty alias makes substring throw.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

}
