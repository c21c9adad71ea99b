// Stand-in of Bukkit's PluginLoader, written from the plug-in's calls: enables and disables plug-ins.
package org.bukkit.plugin;

public interface PluginLoader {
    void disablePlugin(Plugin plugin);
}
