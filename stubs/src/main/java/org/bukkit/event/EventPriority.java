// Stand-in of Bukkit's EventPriority, written from the plug-in's calls: the order handlers run in, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
