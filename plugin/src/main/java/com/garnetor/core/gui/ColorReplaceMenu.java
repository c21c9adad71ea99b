/*
 * Shows every color-replace type as an item in a grid, nine per row, and turns two clicks into a
 * replace command. The first click stores the clicked type in the static selections map under the
 * player's UUID and swaps that slot for a glowing "Selected" item built without a click handler. A
 * click on any other item then runs colorreplace with the first and second aliases, closes the
 * inventory and drops the entry. If an entry exists when the grid is drawn, the type with the same
 * color is drawn already selected.
 */
package com.garnetor.core.gui;

import com.garnetor.core.Main;
import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.api.GridListener;
import com.garnetor.core.gui.menu.api.SlotGrid;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.object.ColorReplace;
import com.garnetor.core.util.ItemBuilder;

import java.util.HashMap;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ColorReplaceMenu
implements GridListener {
  // player UUID -> color picked first
  public static HashMap selections = new HashMap();

  @Override
  public final void onOpen(Player player, SlotGridImpl grid) {
    int row = 0;
    int column = 0;
    // Fills left to right and wraps after column 8. For example, the tenth type (index 9) lands at
    // row 1, column 0.
    for (ColorReplace ct : (List<ColorReplace>) Main.colorChanger.getTypes()) {
      grid.setItem(row, column, this.buildItem(row, column, player, ct, grid));
      if (++column != 9) continue;
      ++row;
      column = 0;
    }
  }

  private ClickableItem buildItem(int row, int column, Player player, ColorReplace change, SlotGrid grid) {
    // Matches by color rather than by object, so an equal type from a fresh getTypes() list is
    // still drawn as selected.
    if (selections.containsKey(player.getUniqueId()) && ((ColorReplace) selections.get(player.getUniqueId())).getColor().equals(change.getColor())) {
      // Title is the first alias with underscores turned into spaces and its first letter
      // capitalized, so "light_blue" becomes "Light blue".
      ItemStack selectedStack = ItemBuilder.createItem(change.getItem(), 1, ChatColor.GOLD + ColorReplaceMenu.capitalize(change.getAliases().get(0).replace("_", " ")), "%n" + ChatColor.GREEN + "Selected");
      ItemMeta lm = selectedStack.getItemMeta();
      try {
        lm.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
      } catch (Exception exception) {
        // ignored
      }
      lm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
      selectedStack.setItemMeta(lm);
      grid.setItem(row, column, ClickableItem.of(selectedStack));
      selections.put(player.getUniqueId(), change);
      return ClickableItem.of(selectedStack);
    }
    ItemStack stack = ItemBuilder.createItem(change.getItem(), 1, ChatColor.BLUE + ColorReplaceMenu.capitalize(change.getAliases().get(0).replace("_", " ")), "%n" + ChatColor.GRAY + "Click to select");
    return ClickableItem.of(stack, inventoryClickEvent -> {
      if (!selections.containsKey(player.getUniqueId())) {
        ItemStack selectedStack = ItemBuilder.createItem(change.getItem(), 1, ChatColor.GOLD + ColorReplaceMenu.capitalize(change.getAliases().get(0).replace("_", " ")), ChatColor.GREEN + "Selected");
        ItemMeta lm = selectedStack.getItemMeta();
        try {
          lm.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
        } catch (Exception exception) {
          // ignored
        }
        lm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        selectedStack.setItemMeta(lm);
        grid.setItem(row, column, ClickableItem.of(selectedStack));
        selections.put(player.getUniqueId(), change);
        return;
      }
      // Builds "colorreplace <first pick> <this pick>" from alias 0 of each type.
      player.performCommand("/colorreplace " + ((ColorReplace) selections.get(player.getUniqueId())).getAliases().get(0) + " " + change.getAliases().get(0));
      player.closeInventory();
      selections.remove(player.getUniqueId());
    });
  }

  /**
   * Throws StringIndexOutOfBoundsException on an empty string because substring(0, 1) needs at
   * least one character.
   */
  private static String capitalize(String string) {
    return string.substring(0, 1).toUpperCase() + string.substring(1);
  }
}
