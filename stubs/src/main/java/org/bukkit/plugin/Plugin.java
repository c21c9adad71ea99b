// Stand-in of Bukkit's Plugin, written from the plug-in's (and bStats') calls.
package org.bukkit.plugin;

import java.util.logging.Logger;


public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();

    PluginLoader getPluginLoader();
}
