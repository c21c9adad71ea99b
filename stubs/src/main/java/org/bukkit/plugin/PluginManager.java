// Stand-in of Bukkit's PluginManager, written from the plug-in's calls; the host's manager is
// craftbukkit.HeadlessPluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
