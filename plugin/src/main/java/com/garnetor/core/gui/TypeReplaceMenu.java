/*
 * Shows every type-replace entry as an item in a grid, nine per row, and turns two clicks into a
 * typereplace command. The first click stores the type in the static selections map under the
 * player's UUID and swaps that slot for a glowing "Selected" item. A click on any other item runs
 * the command with both aliases, closes the inventory and clears the entry. TypeReplacePagedMenu
 * reads and writes the same map, and the close listeners in MenuRegistry clear it.
 */
package com.garnetor.core.gui;

import com.garnetor.core.Main;
import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.api.GridListener;
import com.garnetor.core.gui.menu.api.SlotGrid;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.object.TypeReplace;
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

public final class TypeReplaceMenu
implements GridListener {
  // player UUID -> type picked first
  public static HashMap selections = new HashMap();

  @Override
  public final void onOpen(Player player, SlotGridImpl grid) {
    int row = 0;
    int column = 0;
    // Wraps after column 8. For example, type index 17 lands at row 1, column 8 and index 18 at
    // row 2, column 0.
    for (TypeReplace ct : (List<TypeReplace>) Main.typeReplace.getTypes()) {
      grid.setItem(row, column, this.buildItem(row, column, player, ct, grid));
      if (++column != 9) continue;
      ++row;
      column = 0;
    }
  }

  private ClickableItem buildItem(int row, int column, Player player, TypeReplace ct, SlotGrid grid) {
    // Compares getTypeEnum values, so the selection survives even when the list holds new
    // TypeReplace objects.
    if (selections.containsKey(player.getUniqueId()) && ((TypeReplace) selections.get(player.getUniqueId())).getTypeEnum().equals(ct.getTypeEnum())) {
      String s = "%n";
      // Any type whose enum name contains "COPPER" gets a gray "(Waxed)" line before the status
      // line.
      if (ct.getTypeEnum().toString().contains("COPPER")) {
        s = ChatColor.GRAY + "(Waxed)%n";
      }
      ItemStack selectedStack = ItemBuilder.createItem(ct.getItem(), 1, ChatColor.GOLD + TypeReplaceMenu.capitalize(ct.getAliases().get(0).replace("_", " ")),s + ChatColor.GREEN + "Selected");
      ItemMeta lm = selectedStack.getItemMeta();
      try {
        lm.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
      } catch (Exception exception) {
        // ignored
      }
      lm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
      // Also hides attribute modifiers, so the tooltip shows only the title and the lore set here.
      lm.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
      selectedStack.setItemMeta(lm);
      grid.setItem(row, column, ClickableItem.of(selectedStack));
      selections.put(player.getUniqueId(), ct);
      return ClickableItem.of(selectedStack);
    }
    String s = "%n";
    if (ct.getTypeEnum().toString().contains("COPPER")) {
      s = ChatColor.GRAY + "(Waxed)%n";
    }
    ItemStack stack = ItemBuilder.createItem(ct.getItem(), 1, ChatColor.BLUE + TypeReplaceMenu.capitalize(ct.getAliases().get(0).replace("_", " ")), s + ChatColor.GRAY + "Click to select");
    // The handler captures row and column, so a first click redraws exactly the slot that was
    // clicked.
    return ClickableItem.of(stack, inventoryClickEvent -> {
      if (!selections.containsKey(player.getUniqueId())) {
        ItemStack selectedStack = ItemBuilder.createItem(ct.getItem(), 1, ChatColor.GOLD + TypeReplaceMenu.capitalize(ct.getAliases().get(0).replace("_", " ")), ChatColor.GREEN + "Selected");
        ItemMeta lm = selectedStack.getItemMeta();
        try {
          lm.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
        } catch (Exception exception) {
          // ignored
        }
        lm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        lm.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        selectedStack.setItemMeta(lm);
        grid.setItem(row, column, ClickableItem.of(selectedStack));
        selections.put(player.getUniqueId(), ct);
        return;
      }
      // Builds "typereplace <first pick> <this pick>" from alias 0 of each type.
      player.performCommand("/typereplace " + ((TypeReplace) selections.get(player.getUniqueId())).getAliases().get(0) + " " + ct.getAliases().get(0));
      player.closeInventory();
      selections.remove(player.getUniqueId());
    });
  }

  /**
   * An empty alias would throw here, because substring(0, 1) needs at least one character.
   */
  private static String capitalize(String string) {
    return string.substring(0, 1).toUpperCase() + string.substring(1);
  }
}
