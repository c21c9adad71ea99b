package com.garnetor.core.inventory.renderer;

import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.MenuBuilder;
import com.garnetor.core.gui.menu.api.SlotGrid;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public interface InventoryRenderer {
    Inventory createInventory(MenuBuilder menu, Player player);

    /**
     * Rows follow each other at the grid's column count, e.g. with 9 columns row 1 column 2 goes
     * to slot 11. Null cells are skipped, and those slots keep their current contents.
     */
    default void fillInventory(Inventory inventory, SlotGrid grid) {
        ClickableItem[][] contents = grid.getSlots();
        for (int rowIndex = 0; rowIndex < contents.length; rowIndex++) {
            for (int columnIndex = 0; columnIndex < (contents[rowIndex]).length; columnIndex++) {
                if (contents[rowIndex][columnIndex] != null)
                    inventory.setItem(rowIndex * contents[rowIndex].length + columnIndex, (contents[rowIndex][columnIndex]).getItem());
            }
        }
    }

    boolean supports(InventoryType inventoryType);
}
