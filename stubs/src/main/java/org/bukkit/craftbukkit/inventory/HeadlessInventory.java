// The host's Inventory (stand-in, written from the plug-in's calls): slots of items of one type and size, with a
// title and the entities viewing it.
package org.bukkit.craftbukkit.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps slots in an array: setItem stores a copy, and getItem returns the stored stack itself,
 * with null for an empty slot. Only a few of Bukkit's Inventory methods are here; there is no
 * getContents, remove or clear.
 */
public class HeadlessInventory implements Inventory {
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public HeadlessInventory(InventoryType type, int size, String title) {
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.items = new ItemStack[size];
    }

    /** A chest inventory of rows of 9 (9 to 54 slots). */
    public static HeadlessInventory chest(int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 "
                    + "slots (got " + size + ")");
        }
        return new HeadlessInventory(InventoryType.CHEST, size, title);
    }

    /**
     * Bukkit's Inventory has no getTitle; there the title is read from the InventoryView.
     */
    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    /** The item in the slot itself (changing it changes the slot), or null. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i].clone();
            int remaining = item.getAmount();
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item) && there.getAmount() < there.getMaxStackSize()) {
                    int moved = Math.min(remaining, there.getMaxStackSize() - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                if (getItem(s) == null) {
                    int moved = Math.min(remaining, item.getMaxStackSize());
                    ItemStack put = item.clone();
                    put.setAmount(moved);
                    setItem(s, put);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                item.setAmount(remaining);
                left.put(i, item);
            }
        }
        return left;
    }

    /** Slots addItem may fill (all, unless a subclass keeps some apart). */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }
}
