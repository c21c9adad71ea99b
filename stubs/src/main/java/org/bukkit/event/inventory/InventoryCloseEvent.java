// Stand-in of Bukkit's InventoryCloseEvent, written from the plug-in's calls: a view was closed.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getPlayer() {
        return transaction.getPlayer();
    }
}
