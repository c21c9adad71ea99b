// Stand-in of Bukkit's InventoryHolder, written from the plug-in's calls: what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
