// Stand-in of Bukkit's HumanEntity, written from the plug-in's calls: a living entity with an inventory it can open
// others from.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /** The item in the main hand. */
    @Deprecated
    ItemStack getItemInHand();

    /** Shows the inventory as this entity's open view; null when a listener cancelled the opening. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view; the entity's own inventory's view when nothing else is open. */
    InventoryView getOpenInventory();
}
