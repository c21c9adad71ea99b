// Stand-in of Bukkit's EquipmentSlot, written from the plug-in's calls: where an item is held or worn.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
