// Stand-in of Bukkit's PlayerInventory, written from the plug-in's calls: a player's 41 slots (0-8 hotbar, 9-35 main,
// 36-39 armour, 40 off hand) and the selected hotbar slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
