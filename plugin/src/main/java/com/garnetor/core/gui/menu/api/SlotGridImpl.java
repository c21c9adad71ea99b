/*
 * Holds the clickable items of one menu as shown to one player, sized rows by columns from the
 * builder. Writes go into the slots array. While that player is viewing this menu, they also go
 * into the player's open top inventory, so the screen follows the grid. Each grid carries its own
 * pagination state.
 */
package com.garnetor.core.gui.menu.api;

import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.MenuBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class SlotGridImpl implements SlotGrid {
  private final MenuBuilder spec;
  private final Player player;
  private final ClickableItem[][] slots;

  private final Pagination pagination = new PaginationImpl();
  private final Map<Object, Object> extraData = new HashMap<>();
  private final Map<Object, Object> extraCache = new HashMap<>();

  public SlotGridImpl(MenuBuilder spec, Player player) {
    this.spec = spec;
    this.player = player;
    this.slots = new ClickableItem[spec.getRows()][spec.getColumns()];
  }

  @Override
  public final Pagination getPagination() {
    return this.pagination;
  }

  @Override
  public final ClickableItem[][] getSlots() {
    return this.slots;
  }

  @Override
  public final Optional<ClickableItem> getItem(final int row, final int column) {
    // Only indices at or past the end are checked; such a read returns empty.
    if (row >= this.slots.length) return Optional.empty();
    if (column >= this.slots[row].length) return Optional.empty();

    return Optional.ofNullable(this.slots[row][column]);
  }

  @Override
  public final SlotGridImpl setItem(final int row, final int column, final ClickableItem item) {
    if (row >= this.slots.length) return this;
    if (column >= this.slots[row].length) return this;

    this.slots[row][column] = item;

    // A null item clears both the cell and the matching inventory slot.
    final ItemStack stack = item != null ? item.getItem() : null;
    // Mirror the change into the open inventory if the player is currently viewing this menu.
    if (this.spec.getProvider().getViewers(this.spec).contains(this.player)) {
      Inventory top = this.player.getOpenInventory().getTopInventory();
      // Slots run row by row, as in fillInventory: with 9 columns, row 2 column 3 goes to slot 21.
      top.setItem((row * this.spec.getColumns()) + column, stack);
    }
    return this;
  }

  @Override
  public final SlotGrid setItem(final SlotPosition slot, final ClickableItem item) {
    return this.setItem(slot.getRow(), slot.getColumn(), item);
  }

  @Override
  public final SlotGridImpl fill(final ClickableItem item) {
    for (int rowIndex = 0; rowIndex < this.slots.length; rowIndex++) {
      for (int columnIndex = 0; columnIndex < this.slots[rowIndex].length; columnIndex++) {
        // Because fill goes through setItem, each filled cell is also mirrored to an open
        // inventory.
        this.setItem(rowIndex, columnIndex, item);
      }
    }
    return this;
  }
}
