// Stand-in of Bukkit's InventoryDragEvent, written from the plug-in's calls: the cursor's items spread over slots.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    /** The raw slots of the view the items go to. */
    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
