/*
 * Pages the type-replace items 36 at a time into the first four rows, using the same two-click
 * selection as TypeReplaceMenu and its selections map. onOpen builds one item per type into an
 * array indexed like getTypes() and hands it to the grid's Pagination. refreshPage then draws the
 * current page and, when there is more than one page, adds paper Previous and Next buttons in row
 * 5. Each button moves the page and calls refreshPage again.
 */
package com.garnetor.core.gui;

import com.garnetor.core.Main;
import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.api.GridListener;
import com.garnetor.core.gui.menu.api.Pagination;
import com.garnetor.core.gui.menu.api.SlotGrid;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.gui.menu.api.SlotPosition;
import com.garnetor.core.object.TypeReplace;
import com.garnetor.core.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TypeReplacePagedMenu
        implements GridListener {
  /**
   * Holds 36 fixed positions, filled by the static block, which map page entry i to a grid
   * position.
   */
  private static final List<SlotPosition> slots;

  @Override
  public final void onOpen(Player player, SlotGridImpl grid) {
    // Entry i of the array always belongs to types.get(i). The handler relies on that when it
    // writes back through index.
    ClickableItem[] pageItems = new ClickableItem[Main.typeReplace.getTypes().size()];
    List<TypeReplace> types = Main.typeReplace.getTypes();
    for (int i = 0; i < types.size(); ++i) {
      TypeReplace ct = types.get(i);
      if (TypeReplaceMenu.selections.containsKey(player.getUniqueId()) && ((TypeReplace) (TypeReplaceMenu.selections.get(player.getUniqueId()))).getTypeEnum().equals(ct.getTypeEnum())) {
        String s = "%n";
        if (ct.getTypeEnum().toString().contains("COPPER")) {
          s = ChatColor.GRAY + "(Waxed)%n";
        }
        ItemStack selectedStack = ItemBuilder.createItem(ct.getItem(), 1, ChatColor.GOLD + TypeReplacePagedMenu.capitalize(ct.getAliases().get(0).replace("_", " ")), s + ChatColor.GREEN + "Selected");
        ItemMeta lm = selectedStack.getItemMeta();
        try {
          lm.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
        } catch (Exception exception) {
          // ignored
        }
        lm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        lm.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        selectedStack.setItemMeta(lm);
        TypeReplaceMenu.selections.put(player.getUniqueId(), ct);
        // Selected items get no click handler, and continue skips building the clickable version.
        pageItems[i] = ClickableItem.of(selectedStack);
        continue;
      }
      String s = "%n";
      if (ct.getTypeEnum().toString().contains("COPPER")) {
        s = ChatColor.GRAY + "(Waxed)%n";
      }
      final int index = i;
      pageItems[i] = ClickableItem.of(ItemBuilder.createItem(ct.getItem(), 1, ChatColor.BLUE + capitalize(ct.getAliases().get(0).replace("_", " ")), s + ChatColor.GRAY + "Click to select"), (Consumer<InventoryClickEvent>) event -> {
        if (!TypeReplaceMenu.selections.containsKey(player.getUniqueId())) {
          ItemStack selectedStack = ItemBuilder.createItem(ct.getItem(), 1, ChatColor.GOLD + TypeReplacePagedMenu.capitalize(ct.getAliases().get(0).replace("_", " ")), ChatColor.GREEN + "Selected");
          ItemMeta lm = selectedStack.getItemMeta();
          try {
            lm.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
          } catch (Exception exception) {
            // ignored
          }
          lm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
          lm.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
          selectedStack.setItemMeta(lm);
          pageItems[index] = ClickableItem.of(selectedStack);
          // The row and column come from the raw slot in a nine-wide inventory. For example, slot
          // 20 becomes row 2, column 2.
          grid.setItem(SlotPosition.of(event.getSlot() / 9, event.getSlot() % 9), ClickableItem.of(selectedStack));
          TypeReplaceMenu.selections.put(player.getUniqueId(), ct);
          return;
        }
        player.performCommand("/typereplace " + ((TypeReplace) TypeReplaceMenu.selections.get(player.getUniqueId())).getAliases().get(0) + " " + ct.getAliases().get(0));
        player.closeInventory();
        TypeReplaceMenu.selections.remove(player.getUniqueId());
      });
    }
    // The page size must not exceed the 36 entries in slots, because refreshPage calls
    // slots.get(i) for every item on the page.
    grid.getPagination().setPageSize(36).setItems(pageItems);
    this.refreshPage(grid);
  }

  private void refreshPage(SlotGrid grid) {
    Pagination pagination = grid.getPagination();
    ClickableItem[] pageItems = pagination.getPageItems();
    // Empties all 36 slots first, so a shorter last page leaves no items from the previous page.
    slots.forEach(slot -> grid.setItem(slot, null));
    for (int i = 0; i < pageItems.length; ++i ) {
      grid.setItem(slots.get(i), pageItems[i]);
    }
    // With a single page the button cells at (5,2) and (5,6) are never touched.
    if (pagination.getPageCount() > 1) {
      ItemStack button;
      if (!pagination.isFirstPage()) {
        button = new ItemStack(Material.PAPER);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Previous page");
        button.setItemMeta(meta);
        // Row 5 is the sixth row, which exists because the paged menu is registered with six rows.
        // The click changes the page, then redraws everything.
        grid.setItem(5, 2, ClickableItem.of(button, event -> {
          pagination.previousPage();
          refreshPage(grid);
        }));
      } else {
        // Clears the cell on the first page, so a Previous button from an earlier page is not left
        // behind.
        grid.setItem(5, 2, null);
      }
      if (!pagination.isLastPage()) {
        button = new ItemStack(Material.PAPER);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Next page");
        button.setItemMeta(meta);
        grid.setItem(5, 6, ClickableItem.of(button, event -> {
          pagination.nextPage();
          refreshPage(grid);
        }));
      } else {
        // Clears the Next cell on the last page for the same reason.
        grid.setItem(5, 6, null);
      }
    }
  }

  private static String capitalize(String string) {
    return string.substring(0, 1).toUpperCase() + string.substring(1);
  }

  // the 36 slots of the first four rows, row by row
  static {
    // Each index is split into a row and a column, so index 10 gives (1,1) and index 35 gives
    // (3,8).
    List<Integer> indices = new ArrayList<>(36);
    IntStream.range(0, 36).forEachOrdered(indices::add);
    slots = indices.stream().map(index -> SlotPosition.of(index / 9, index % 9)).collect(Collectors.toList());
  }
}
