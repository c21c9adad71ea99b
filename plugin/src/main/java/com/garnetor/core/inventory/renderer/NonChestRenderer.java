/*
 * Opens menus for the nine listed block inventory types, such as furnace or hopper. Unlike
 * ChestRenderer it checks no rows or columns and takes the slot count straight from the builder's
 * size. It then fills the inventory from the player's grid and opens it.
 */
package com.garnetor.core.inventory.renderer;

import com.garnetor.core.gui.menu.GridProvider;
import com.garnetor.core.gui.menu.MenuBuilder;
import com.garnetor.core.gui.menu.api.SlotGrid;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class NonChestRenderer implements InventoryRenderer {
  /**
   * The list is an ImmutableList, so the supported types cannot change at run time.
   */
  private static final List<InventoryType> supportedTypes = ImmutableList.of(InventoryType.FURNACE,
      InventoryType.WORKBENCH, InventoryType.DISPENSER, InventoryType.DROPPER, InventoryType.ENCHANTING,
      InventoryType.BREWING, InventoryType.ANVIL, InventoryType.BEACON, InventoryType.HOPPER);

  @Override
  public final Inventory createInventory(MenuBuilder spec, Player player) {
    GridProvider schema = spec.getProvider();
    Inventory inventory = Bukkit.createInventory(player, spec.getSize(), spec.getTitle());
    SlotGrid grid = schema.getGrid(player).get();

    this.fillInventory(inventory, grid);
    player.openInventory(inventory);

    return inventory;
  }

  @Override
  public final boolean supports(InventoryType inventoryType) {
    // Any type outside the list, chests included, is reported unsupported.
    return supportedTypes.contains(inventoryType);
  }
}
