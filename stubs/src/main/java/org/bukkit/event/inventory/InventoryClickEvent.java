// Stand-in of Bukkit's InventoryClickEvent, written from the plug-in's calls: a click on a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.slot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
        this.click = click;
        this.action = action;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The slot's index in its own inventory. */
    public int getSlot() {
        return slot;
    }

    /** The inventory the clicked slot is in; null for a click outside. */
    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : transaction.getInventory(rawSlot);
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }
}
