// Stand-in of Bukkit's Listener, written from the plug-in's calls: marks a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
