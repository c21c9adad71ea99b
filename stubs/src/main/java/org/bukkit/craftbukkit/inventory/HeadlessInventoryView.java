// The host's InventoryView (stand-in, written from the plug-in's calls): a player's view of a top inventory over its
// own; raw slots are the top's, then the player's main slots 9-35, then the hotbar 0-8. click() does what a click
// does in the game: it asks the listeners (InventoryClickEvent) and, unless they cancel, moves the items.
package org.bukkit.craftbukkit.inventory;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.HeadlessPlayer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Maps raw slots onto the top inventory or the player's. A click is turned into an
 * InventoryAction, InventoryClickEvent is fired, and then items move between the slot and the
 * cursor. Unlike Bukkit's InventoryView, getItem, setItem, getCursor and setCursor are private
 * here, and there is no getBottomInventory.
 */
public final class HeadlessInventoryView implements InventoryView {
    private final HeadlessPlayer player;
    private final HeadlessInventory top;

    public HeadlessInventoryView(HeadlessPlayer player, HeadlessInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int bottom = rawSlot - top.getSize();
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    private int countSlots() {
        return top.getSize() + 36;
    }

    private ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    private void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) {
            inv.setItem(convertSlot(rawSlot), item);
        }
    }

    private ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    private void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    /** A click on a raw slot; false when a listener cancelled it. */
    public boolean click(int rawSlot, ClickType click) {
        if (getInventory(rawSlot) == null) {
            throw new IllegalArgumentException("No slot " + rawSlot + " in this view (0-" + (countSlots() - 1) + ")");
        }
        ItemStack current = getItem(rawSlot);
        ItemStack cursor = getCursor();
        InventoryAction action = actionOf(click, current, cursor);
        InventoryClickEvent event = new InventoryClickEvent(this, rawSlot, click, action);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        apply(rawSlot, action, getItem(rawSlot), getCursor());
        return true;
    }

    /**
     * Only shift and left clicks are told apart. Any other click, such as a number key or the drop
     * key, acts here as a right click and picks up half or places one. In the game those keys swap
     * with the hotbar or drop the item instead.
     */
    private static InventoryAction actionOf(ClickType click, ItemStack current, ItemStack cursor) {
        if (click.isShiftClick()) {
            return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        boolean left = click.isLeftClick();
        if (current == null && cursor == null) {
            return InventoryAction.NOTHING;
        } else if (cursor == null) {
            return left ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        } else if (current == null) {
            return left ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        } else if (current.isSimilar(cursor)) {
            int space = current.getMaxStackSize() - current.getAmount();
            if (space <= 0) {
                return InventoryAction.NOTHING;
            }
            return !left ? InventoryAction.PLACE_ONE
                    : cursor.getAmount() <= space ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        }
        return InventoryAction.SWAP_WITH_CURSOR;
    }

    private void apply(int rawSlot, InventoryAction action, ItemStack current, ItemStack cursor) {
        switch (action) {
            case PICKUP_ALL -> {
                setCursor(current);
                setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                setCursor(withAmount(current, take));
                setItem(rawSlot, withAmount(current, current.getAmount() - take));
            }
            case PLACE_ALL -> {
                setItem(rawSlot, current == null ? cursor : withAmount(current, current.getAmount() + cursor.getAmount()));
                setCursor(null);
            }
            case PLACE_SOME -> {
                int space = current.getMaxStackSize() - current.getAmount();
                setItem(rawSlot, withAmount(current, current.getMaxStackSize()));
                setCursor(withAmount(cursor, cursor.getAmount() - space));
            }
            case PLACE_ONE -> {
                setItem(rawSlot, current == null ? withAmount(cursor, 1) : withAmount(current, current.getAmount() + 1));
                setCursor(withAmount(cursor, cursor.getAmount() - 1));
            }
            case SWAP_WITH_CURSOR -> {
                setItem(rawSlot, cursor);
                setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = rawSlot < top.getSize() ? player.getInventory() : top;
                Map<Integer, ItemStack> left = other.addItem(current);
                setItem(rawSlot, left.isEmpty() ? null : left.get(0));
            }
            default -> {
            }
        }
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        if (amount <= 0) {
            return null;
        }
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }
}
