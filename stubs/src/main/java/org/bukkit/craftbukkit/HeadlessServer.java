// The host's Server (stand-in, written from the plug-in's calls). Its package ends in "craftbukkit" and its version
// starts with "1.21.11-", from which the plug-in's ServerVersion reads v1_21_R11. It holds the command map in a field
// named commandMap, where the plug-in reaches it by reflection.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.event.platform.CommandEvent;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.inventory.HeadlessInventory;
import org.bukkit.craftbukkit.profile.HeadlessPlayerProfile;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.profile.PlayerProfile;

public final class HeadlessServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.11";

    private final Logger logger = Logger.getLogger("Server");
    private final HeadlessCommandMap commandMap = new HeadlessCommandMap(logger);
    private final HeadlessPluginManager pluginManager = new HeadlessPluginManager(logger);
    private final HeadlessScheduler scheduler = new HeadlessScheduler(logger);
    private final HeadlessMessenger messenger = new HeadlessMessenger(logger);
    private final JavaPluginLoader pluginLoader = new JavaPluginLoader(this, this::afterDisable);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, HeadlessPlayer> players = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "Headless";
    }

    @Override
    public String getVersion() {
        return MINECRAFT_VERSION + "-headless (MC: " + MINECRAFT_VERSION + ")";
    }

    /** Offline mode: nothing is asked of any account service. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /** The player with that name, else the one whose name starts with it (shortest first). */
    @Override
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (HeadlessPlayer p : players.values()) {
            String n = p.getName().toLowerCase(Locale.ROOT);
            if (n.equals(lower)) {
                return p;
            }
            if (n.startsWith(lower) && (best == null || n.length() < best.getName().length())) {
                best = p;
            }
        }
        return best;
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public HeadlessScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public HeadlessPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public HeadlessMessenger getMessenger() {
        return messenger;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public HeadlessCommandMap getCommandMap() {
        return commandMap;
    }

    public JavaPluginLoader getPluginLoader() {
        return pluginLoader;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return HeadlessInventory.chest(size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new HeadlessInventory(type, type.getDefaultSize(), title);
    }

    /**
     * The server's commands first; then, for a player, WorldEdit's (FAWE puts them in a server's command map), handed
     * to WorldEdit as a CommandEvent.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        WorldEdit we = WorldEdit.getInstance();
        String label = commandLine.split(" ")[0];
        if (sender instanceof Player player
                && we.getPlatformManager().getPlatformCommandManager().getCommandManager().containsCommand(label)) {
            we.getEventBus().post(new CommandEvent(BukkitAdapter.adapt(player), commandLine));
            return true;
        }
        return false;
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id, String name) {
        return new HeadlessPlayerProfile(id, name);
    }

    public void addWorld(World world) {
        worlds.add(world);
    }

    public void addPlayer(HeadlessPlayer player) {
        players.put(player.getUniqueId(), player);
        player.setOnline(true);
    }

    public void removePlayer(HeadlessPlayer player) {
        players.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /** The "default:" a loaded plug-in's plugin.yml gives the permission; null when none declares it. */
    public String permissionDefault(String permission) {
        for (Plugin p : pluginManager.getPlugins()) {
            String def = p.getDescription().getPermissionDefaults().get(permission);
            if (def != null) {
                return def;
            }
        }
        return null;
    }

    /** What a server does once a plug-in is disabled: the event, then its tasks, listeners and channels go. */
    private void afterDisable(Plugin plugin) {
        pluginManager.callEvent(new PluginDisableEvent(plugin));
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
    }
}
