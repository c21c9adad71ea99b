// Stand-in of Bukkit's ItemDisplay, written from the plug-in's calls: a display showing an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    ItemStack getItemStack();

    void setItemStack(ItemStack item);
}
