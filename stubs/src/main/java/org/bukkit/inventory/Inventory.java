// Stand-in of Bukkit's Inventory, written from the plug-in's calls: numbered slots of items; the host's inventory is
// craftbukkit.inventory.HeadlessInventory.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    InventoryType getType();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items where they fit (stacks first, then empty slots); returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    List<HumanEntity> getViewers();
}
