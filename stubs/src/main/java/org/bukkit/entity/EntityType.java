// Stand-in of Bukkit's EntityType, written from the plug-in's calls: the kinds of entity the host has.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM_DISPLAY, BLOCK_DISPLAY
}
