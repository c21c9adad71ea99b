// Part of the host stand-in: the server's part and no more. It boots the host (FAWE, the Bukkit server, the WorldEdit
// plug-in), opts out of bStats as a server owner does, loads plug-ins as a server does (jars given or in plugins/,
// each with its own class loader; a plugin.yml on the class path for tests), enables them, joins one player, and
// then acts for that player, one line at a time (see Actions), on the main thread. One host per JVM.
package org.bukkit.craftbukkit.headless;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.HeadlessPlayer;
import org.bukkit.craftbukkit.HeadlessServer;
import org.bukkit.craftbukkit.HeadlessWorld;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {
    public static final String PLAYER_NAME = "Tester";
    private static final Logger LOG = Logger.getLogger("Host");
    private static Host running;

    private final Path runDir;
    private final MainThread main;
    private final HeadlessServer server;
    private final HeadlessWorld world;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Actions actions;
    private HeadlessPlayer player;
    private boolean stopped;

    private Host(Path runDir, MainThread main, HeadlessServer server, HeadlessWorld world) {
        this.runDir = runDir;
        this.main = main;
        this.server = server;
        this.world = world;
        this.actions = new Actions(this);
    }

    /** Starts the host for tests: ticks advance only by run() (one tick per line) and "wait N"; no extra jars. */
    public static Host start(Path runDir) throws Exception {
        return start(runDir, false, List.of());
    }

    /**
     * Starts the host in runDir (created if missing); realTime: the server also ticks every 50 ms on its own.
     * Plug-ins: the jars given, the jars in runDir/plugins, and each plugin.yml on the class path. A second call in
     * the same JVM returns the running host.
     */
    public static synchronized Host start(Path runDir, boolean realTime, List<Path> jars) throws Exception {
        if (running != null) {
            if (running.stopped) {
                throw new IllegalStateException("The host was stopped; WorldEdit cannot start twice in one JVM");
            }
            return running;
        }
        setUpLogging();
        // Fawe checks its compression bindings with asserts that fail under -ea (as surefire runs tests)
        Host.class.getClassLoader().setClassAssertionStatus("com.fastasyncworldedit.core.Fawe", false);
        Path plugins = Files.createDirectories(runDir.resolve("plugins"));
        optOutOfBStats(plugins.resolve("bStats").resolve("config.yml").toFile());
        MainThread main = new MainThread(LOG);
        HeadlessServer server = new HeadlessServer();
        Bukkit.setServer(server);
        HeadlessWorld world = new HeadlessWorld(server, "world");
        server.addWorld(world);
        Host host = new Host(runDir, main, server, world);
        HeadlessPlatform platform = WorldEditBoot.boot(plugins.resolve("FastAsyncWorldEdit"), main);
        platform.addWorld(world.getWorldEditWorld());
        main.call(() -> {
            host.loadAndEnable(jars);
            host.join(PLAYER_NAME);
            return null;
        });
        main.setRealTime(realTime, server.getScheduler()::tick);
        running = host;
        return host;
    }

    /** Log records go to standard error, one line each. */
    private static void setUpLogging() {
        Logger root = Logger.getLogger("");
        for (var h : root.getHandlers()) {
            root.removeHandler(h);
        }
        ConsoleHandler err = new ConsoleHandler();
        err.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String text = "[" + r.getLevel() + "] " + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() != null) {
                    var out = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(out));
                    text += out;
                }
                return text;
            }
        });
        root.addHandler(err);
    }

    /** What a server owner does to turn bStats off: its own config file, with enabled: false. */
    private static void optOutOfBStats(File file) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("enabled", false);
        if (!config.isSet("serverUuid")) {
            config.set("serverUuid", UUID.randomUUID().toString());
        }
        for (String key : List.of("logFailedRequests", "logSentData", "logResponseStatusText")) {
            if (!config.isSet(key)) {
                config.set(key, false);
            }
        }
        config.save(file);
    }

    // ---- plug-ins -----------------------------------------------------------------------------------------------

    private record Found(PluginDescriptionFile description, ClassLoader loader, String from) {
    }

    private void loadAndEnable(List<Path> jars) throws IOException {
        WorldEditPlugin worldEdit = new WorldEditPlugin();
        server.getPluginLoader().initPlugin(worldEdit, new PluginDescriptionFile("FastAsyncWorldEdit", "2.15.3",
                WorldEditPlugin.class.getName(), List.of("WorldEdit")), runDir.resolve("plugins/FastAsyncWorldEdit")
                .toFile());
        server.getPluginManager().addPlugin(worldEdit);
        server.getPluginLoader().enablePlugin(worldEdit);

        List<Found> found = new ArrayList<>();
        List<Path> all = new ArrayList<>(jars);
        try (Stream<Path> inDir = Files.list(runDir.resolve("plugins"))) {
            inDir.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(p -> {
                if (all.stream().noneMatch(j -> sameFile(j, p))) {
                    all.add(p);
                }
            });
        }
        for (Path jar : all) {
            try {
                found.add(fromJar(jar));
            } catch (IOException e) {
                LOG.severe("Could not load " + jar + ": " + e.getMessage());
            }
        }
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("plugin.yml"))) {
            try (InputStream in = url.openStream()) {
                PluginDescriptionFile d = new PluginDescriptionFile(in);
                System.setProperty("bstats.relocatecheck", "false"); // bStats classes on the class path are not relocated
                found.add(new Found(d, Host.class.getClassLoader(), url.toString()));
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Found f : found) {
            PluginDescriptionFile d = f.description();
            List<String> missing = d.getDepend().stream().filter(n -> server.getPluginManager().getPlugin(n) == null)
                    .toList();
            if (!missing.isEmpty()) {
                LOG.severe("Could not load " + d.getFullName() + " (" + f.from() + "): unknown dependency " + missing);
                continue;
            }
            try {
                JavaPlugin p = server.getPluginLoader().loadPlugin(d, runDir.resolve("plugins").resolve(d.getName())
                        .toFile(), f.loader());
                server.getPluginManager().addPlugin(p);
                LOG.info("Loading " + d.getFullName() + " from " + f.from());
                p.onLoad();
                loaded.add(p);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOG.log(Level.SEVERE, "Could not load " + d.getFullName() + " (" + f.from() + ")", e);
            }
        }
        if (loaded.isEmpty()) {
            LOG.info("No plug-in to load: running bare (WorldEdit only)");
        }
        for (JavaPlugin p : loaded) {
            server.getPluginLoader().enablePlugin(p);
            plugins.add(p);
        }
    }

    private static boolean sameFile(Path a, Path b) {
        try {
            return Files.isSameFile(a, b);
        } catch (IOException e) {
            return false;
        }
    }

    private static Found fromJar(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " has no plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                PluginDescriptionFile d = new PluginDescriptionFile(in);
                URLClassLoader loader = new URLClassLoader(d.getName(), new URL[] {jar.toUri().toURL()},
                        Host.class.getClassLoader());
                return new Found(d, loader, jar.toString());
            }
        }
    }

    // ---- the player ---------------------------------------------------------------------------------------------

    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        HeadlessPlayer p = new HeadlessPlayer(server, name, id,
                new Location(world, 0.5, BlockStore.GROUND_Y + 1, 0.5, 0, 0));
        server.getPluginManager().callEvent(new PlayerLoginEvent(p));
        server.addPlayer(p);
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        LOG.info(name + " joined at " + p.getLocation());
        this.player = p;
    }

    // ---- acting for the player ----------------------------------------------------------------------------------

    /** Does what the line says (see Actions), then one server tick; returns what the player was shown. */
    public View run(String line) throws Exception {
        if (stopped) {
            throw new IllegalStateException("The host was stopped");
        }
        return main.call(() -> actions.perform(line));
    }

    /** run(line) as text. */
    public String perform(String line) throws Exception {
        return run(line).text();
    }

    /** Runs code on the main thread, as the server would (for looking at things mid-game). */
    public <T> T call(Callable<T> call) throws Exception {
        return main.call(call);
    }

    /** One server tick on the main thread. */
    void tick() {
        server.getScheduler().tick();
    }

    // ---- what tests look at -------------------------------------------------------------------------------------

    public HeadlessServer server() {
        return server;
    }

    public HeadlessWorld world() {
        return world;
    }

    /** The player. */
    public HeadlessPlayer player() {
        return player;
    }

    public Plugin plugin(String name) {
        return server.getPluginManager().getPlugin(name);
    }

    /** The state of the block there, e.g. "minecraft:oak_stairs[facing=east,...]". */
    public String block(int x, int y, int z) {
        return world.getStore().getBlock(x, y, z).getAsString();
    }

    /** The inventory open for the player (not its own); null when none is. */
    public Inventory openInventory() {
        return player.hasInventoryOpen() ? player.getOpenInventory().getTopInventory() : null;
    }

    public long currentTick() {
        return server.getScheduler().getCurrentTick();
    }

    public Path runDir() {
        return runDir;
    }

    // ---- stop ---------------------------------------------------------------------------------------------------

    /** The player leaves, the plug-ins are disabled (last loaded first, WorldEdit last), WorldEdit stops. */
    public synchronized void stop() throws Exception {
        if (stopped) {
            return;
        }
        main.call(() -> {
            if (player.isOnline()) {
                player.closeInventory();
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                server.removePlayer(player);
            }
            for (int i = plugins.size() - 1; i >= 0; i--) {
                server.getPluginLoader().disablePlugin(plugins.get(i));
            }
            Plugin worldEdit = server.getPluginManager().getPlugin("FastAsyncWorldEdit");
            server.getPluginLoader().disablePlugin(worldEdit);
            WorldEditBoot.shutdown();
            return null;
        });
        main.shutdown();
        stopped = true;
    }
}
