/*
 * Builds a chest menu for a player. It checks the builder's shape, creates an inventory of rows
 * times 9 slots with the builder's title, copies the player's grid into it and opens it. It
 * reports support for the chest and ender chest types.
 */
package com.garnetor.core.inventory.renderer;

import com.garnetor.core.gui.menu.GridProvider;
import com.garnetor.core.gui.menu.MenuBuilder;
import com.garnetor.core.gui.menu.api.SlotGrid;

import com.google.common.base.Preconditions;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class ChestRenderer implements InventoryRenderer {
  @Override
  public final Inventory createInventory(MenuBuilder spec, Player player) {
    // checkArgument throws IllegalArgumentException with %s replaced by the value found; 3 rows
    // passes and gives a 27-slot inventory.
    Preconditions.checkArgument(spec.getColumns() == 9,
        "The column count for the chest inventory must be 9, found: %s.", spec.getColumns());
    Preconditions.checkArgument(spec.getRows() > 0 && spec.getRows() <= 6,
        "The row count for the chest inventory must be between 1 and 6, found: %s", spec.getRows());

    GridProvider schema = spec.getProvider();
    final Inventory inventory = Bukkit.createInventory(player, spec.getRows() * spec.getColumns(),
        spec.getTitle());
    // The grid is the one the provider holds for this same player.
    SlotGrid grid = schema.getGrid(player).get();

    // What the grid holds is filled in before the inventory is opened; MenuBuilder.open lets the
    // menu fill the grid once the inventory is open.
    this.fillInventory(inventory, grid);
    player.openInventory(inventory);

    return inventory;
  }

  @Override
  public final boolean supports(InventoryType inventoryType) {
    return inventoryType == InventoryType.CHEST || inventoryType == InventoryType.ENDER_CHEST;
  }
}
