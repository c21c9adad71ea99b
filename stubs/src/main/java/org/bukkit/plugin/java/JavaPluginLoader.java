// Stand-in of Bukkit's JavaPluginLoader, written from the plug-in's calls: makes a plug-in's main class and switches
// it on and off; the server is told of each disable (its event, tasks, listeners, channels).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public final class JavaPluginLoader implements PluginLoader {
    private final Server server;
    private final Consumer<Plugin> afterDisable;

    public JavaPluginLoader(Server server, Consumer<Plugin> afterDisable) {
        this.server = server;
        this.afterDisable = afterDisable;
    }

    /** Creates the main class named by the description with the given class loader and sets it up. */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, File dataFolder, ClassLoader classLoader)
            throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, classLoader);
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, server, description, dataFolder, classLoader);
        return plugin;
    }

    /** Sets up a plug-in object made elsewhere (the host's own WorldEdit plug-in). */
    public void initPlugin(JavaPlugin plugin, PluginDescriptionFile description, File dataFolder) {
        plugin.init(this, server, description, dataFolder, plugin.getClass().getClassLoader());
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        afterDisable.accept(plugin);
    }
}
