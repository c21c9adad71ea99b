// Stand-in of Bukkit's InventoryView, written from the plug-in's calls: what a player sees with an inventory open (the
// top inventory over the player's own); raw slots count the top first.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    /** The inventory a raw slot is in. */
    Inventory getInventory(int rawSlot);

    /** A raw slot's index in its own inventory. */
    int convertSlot(int rawSlot);
}
