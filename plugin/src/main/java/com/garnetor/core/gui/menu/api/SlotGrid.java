package com.garnetor.core.gui.menu.api;

import com.garnetor.core.gui.menu.ClickableItem;

import java.util.Optional;

/**
 * A grid of the clickable items shown in a menu.
 *
 * <p>The order of elements is row first column second. For example the first slot in the grid would be <code>
 * slots[0][0]</code> and the slot to the right of that would be <code>slots[0][1]</code>.
 */
public interface SlotGrid {

  /**
   * Gets the pagination of the grid.
   *
   * @return the pagination.
   */
  Pagination getPagination();

  /**
   * Gets the slots of the grid.
   *
   * @return the slot grid.
   */
  ClickableItem[][] getSlots();

  /**
   * Gets an element in the grid.
   *
   * @param row the row of the slot.
   * @param column the column of the slot.
   * @return an Optional possibly containing a {@link ClickableItem}.
   */
  Optional<ClickableItem> getItem(int row, int column);

  /**
   * Sets an element in the grid.
   *
   * @param row    the row of the slot.
   * @param column the column of the slot.
   * @param item   the item to place in the slot.
   * @return the {@code SlotGridImpl} instance.
   */
  SlotGridImpl setItem(int row, int column, ClickableItem item);

  /**
   * Sets the item in a given slot of the grid.
   *
   * @param slot the slot where the item will be placed.
   * @param item the item to place in the slot of the grid.
   * @return the {@code SlotGrid} instance.
   */
  SlotGrid setItem(SlotPosition slot, ClickableItem item);

  /**
   * Places the given item in every slot of the grid.
   *
   * @param item the item to place in the slots of the grid.
   * @return the {@code SlotGridImpl} instance.
   */
  SlotGridImpl fill(ClickableItem item);
}
