// The host's PlayerInventory (stand-in, written from the plug-in's calls): 41 slots (0-8 hotbar, 9-35 main, 36-39
// armour, 40 off hand) and the selected hotbar slot, which is the main hand.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class HeadlessPlayerInventory extends HeadlessInventory implements PlayerInventory {
    public static final int OFF_HAND = 40;
    private int heldSlot;

    public HeadlessPlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, InventoryType.PLAYER.getDefaultSize(), owner.getName());
    }

    /** addItem fills the hotbar and main slots only. */
    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(org.bukkit.Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(org.bukkit.Material.AIR, 0);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldSlot = slot;
    }
}
