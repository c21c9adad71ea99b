// Stand-in of Bukkit's JavaPlugin, written from the plug-in's (and bStats') calls: a plug-in's main class, set up and
// switched on and off by JavaPluginLoader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

/**
 * A plug-in's main class, filled in by init and switched by setEnabled, which runs onEnable or
 * onDisable only when the state actually changes.
 */
public abstract class JavaPlugin implements Plugin {
    private JavaPluginLoader loader;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * This constructor is empty in the stub, whereas Bukkit's constructor checks that the class
     * was loaded by its plug-in class loader and throws otherwise.
     */
    public JavaPlugin() {
    }

    final void init(JavaPluginLoader loader, Server server, PluginDescriptionFile description, File dataFolder,
            ClassLoader classLoader) {
        this.loader = loader;
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        this.logger = new PluginLogger(this);
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginLoader getPluginLoader() {
        return loader;
    }

    /** A file packed with the plug-in (its jar, or its class path when it has no jar); null if there is none. */
    public InputStream getResource(String name) {
        URL url = classLoader instanceof URLClassLoader jar ? jar.findResource(name) : classLoader.getResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a packed file into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in "
                        + getName());
            }
            File out = new File(dataFolder, path);
            if (out.exists() && !replace) {
                // The stub logs this at fine level, whereas Bukkit logs a WARNING when the file
                // already exists.
                logger.fine("Not saving " + path + ": " + out + " already exists");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + path, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the packed config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                fresh.setDefaults(defaults);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot read the packed config.yml", e);
        }
        config = fresh;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public String toString() {
        return description.getFullName();
    }

    /** Puts "[Name] " before each message of the plug-in. */
    private static final class PluginLogger extends Logger {
        private final String prefix;

        PluginLogger(JavaPlugin plugin) {
            super(plugin.getClass().getName(), null);
            // The stub always uses the plug-in name here, whereas Bukkit uses the description's
            // prefix when one is set.
            this.prefix = "[" + plugin.getName() + "] ";
            // Bukkit makes the server's logger the parent of this logger, not the root logger.
            setParent(Logger.getLogger(""));
        }

        @Override
        public void log(LogRecord record) {
            record.setMessage(prefix + record.getMessage());
            super.log(record);
        }
    }
}
