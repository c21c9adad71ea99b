/*
 * Plugin entry point. On enable it checks server support, opens the plugin messaging channels and
 * builds the block-type set used by the plugin's patterns. It then loads the config and registers
 * commands, listeners, mask and pattern parsers, and optional metrics. Much of the state lives in
 * static fields (settings, parsers, handlers, usage counters) that other code reaches through
 * Main. The order inside onEnable matters: settings must be loaded before the command registrar
 * and the parser registry read them. Usage counters are incremented by the instance methods, and
 * the metrics charts read and reset them.
 */
package com.garnetor.core;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SingleLineChart;
import com.garnetor.core.preview.AssetPreviewManager;
import com.garnetor.core.command.ColorChangerHandler;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.gui.menu.GridProvider;
import com.garnetor.core.messaging.PermissionRequestListener;
import com.garnetor.core.util.PluginConfig;
import com.garnetor.core.util.ServerVersion;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.extension.platform.Capability;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    private static final Logger logger = Logger.getLogger(String.valueOf(ChatColor.AQUA) + "[Garnetor]");
    public static Main main;
    public static WorldEditPlugin worldEdit;
    public static String prefix = String.valueOf(ChatColor.AQUA) + "Arc" + String.valueOf(ChatColor.WHITE) + "> ";

    public static PluginConfig settings;

    public static TypeReplaceHandler typeReplace;
    public static AssetPreviewManager assetPreviewManager;
    public static ColorChangerHandler colorChanger;
    public static ParserRegistry parsers;
    /**
     * Built in onEnable by adding specific types and substring matches, then stripping other
     * substring matches. The elements are WorldEdit BlockType objects even though the field uses a
     * raw Set.
     */
    public static Set GarnetorPatternBlocks;
    /**
     * These counters count usage between metrics submissions; each chart in onEnable reads one and
     * resets it to zero.
     */
    private static int toolsUsed = 0;
    private static int brushesUsed = 0;
    private static int brushesCreated = 0;
    private static int assetsCreated = 0;
    private static int assetsPlaced = 0;
    public GridProvider inventoryManager;

    String versionChannel = "garnetor:version";
    String permsChannel = "garnetor:perms";

    public void onEnable() {
        getLogger().info("Garnetor loading...");
        Main.main = this;
        Main.worldEdit = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
        // If the support check has left the plugin disabled, setup stops here and nothing below is
        // registered.
        ServerVersion.checkSupport();
        if (!this.isEnabled()) {
            return;
        }
        this.getServer().getMessenger().registerOutgoingPluginChannel(this, this.versionChannel);
        this.getServer().getMessenger().registerOutgoingPluginChannel(this, this.permsChannel);
        // Incoming permission requests arrive on their own channel and are handled by
        // PermissionRequestListener.
        this.getServer().getMessenger().registerIncomingPluginChannel(this, "garnetor:perms_request", new PermissionRequestListener());
        Main.GarnetorPatternBlocks = new HashSet<>();
        Main.GarnetorPatternBlocks.add(BlockTypes.SNOW_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.STONE);
        // Matching is by substring on the lowercased id, so "dirt" also pulls in any other id that
        // contains it, such as coarse_dirt.
        addBlocksMatching("diorite");
        addBlocksMatching("granite");
        addBlocksMatching("andesite");
        addBlocksMatching("dirt");
        Main.GarnetorPatternBlocks.add(BlockTypes.COBBLESTONE);
        Main.GarnetorPatternBlocks.add(BlockTypes.SPONGE);
        Main.GarnetorPatternBlocks.add(BlockTypes.GRAVEL);
        addBlocksMatching("planks");
        addBlocksMatching("hyphae");
        addBlocksMatching("wood");
        Main.GarnetorPatternBlocks.add(BlockTypes.LAPIS_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.IRON_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.GOLD_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.DIAMOND_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.EMERALD_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.COAL_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.OBSIDIAN);
        Main.GarnetorPatternBlocks.add(BlockTypes.CLAY);
        Main.GarnetorPatternBlocks.add(BlockTypes.NETHER_BRICKS);
        Main.GarnetorPatternBlocks.add(BlockTypes.NETHER_WART_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.RED_NETHER_BRICKS);
        Main.GarnetorPatternBlocks.add(BlockTypes.QUARTZ_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.CHISELED_QUARTZ_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.END_STONE);
        Main.GarnetorPatternBlocks.add(BlockTypes.END_STONE_BRICKS);
        Main.GarnetorPatternBlocks.add(BlockTypes.PURPUR_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.BROWN_MUSHROOM_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.RED_MUSHROOM_BLOCK);
        Main.GarnetorPatternBlocks.add(BlockTypes.PACKED_ICE);
        Main.GarnetorPatternBlocks.add(BlockTypes.FROSTED_ICE);
        addBlocksMatching("sand");
        addBlocksMatching("wool");
        addBlocksMatching("concrete");
        addBlocksMatching("prismarine");
        addBlocksMatching("terracotta");
        addBlocksMatching("raw");
        addBlocksMatching("amethyst");
        addBlocksMatching("deepslate");
        addBlocksMatching("calcite");
        addBlocksMatching("tuff");
        // Each of these types is added only when the server version is new enough to have it.
        if (ServerVersion.isAtLeast(1, 17, 0)) {
            Main.GarnetorPatternBlocks.add(BlockTypes.DRIPSTONE_BLOCK);
        }
        if (ServerVersion.isAtLeast(1, 16, 0)) {
            Main.GarnetorPatternBlocks.add(BlockTypes.BLACKSTONE);
            Main.GarnetorPatternBlocks.add(BlockTypes.SMOOTH_BASALT);
        }
        // Every removal runs after every addition, so a type added through a broad match is
        // dropped again if its id also contains one of the words below. For example, a deepslate
        // stairs id added through "deepslate" is removed again through "stairs".
        addBlocksMatching("waxed");
        removeBlocksMatching("glazed");
        removeBlocksMatching("stairs");
        removeBlocksMatching("slab");
        removeBlocksMatching("wall");
        removeBlocksMatching("door");
        removeBlocksMatching("ore");
        // This loads settings before anything below reads Main.settings. Main.parsers is still
        // null on this first call, so reload skips parser registration and the ParserRegistry
        // setup further down handles it instead.
        this.reload();
        // The asset preview manager exists only on 1.19.0 and later, which is why onDisable checks
        // this field for null.
        if (ServerVersion.isAtLeast(1, 19, 0)) {
            Main.assetPreviewManager = new AssetPreviewManager();
        }
        final CommandRegistrar commandRegistrar = new CommandRegistrar(Main.worldEdit);
        commandRegistrar.registerCommands();
        // The listeners are read only after registerCommands has filled the list; each one is
        // registered with this plugin as its owner.
        commandRegistrar.getListeners().forEach(listener -> this.getServer().getPluginManager().registerEvents(listener, this));
        this.getServer().getPluginManager().registerEvents(this, this);
        // These are separate instances from the handlers that CommandRegistrar registered as
        // commands.
        Main.typeReplace = new TypeReplaceHandler(WorldEdit.getInstance());
        Main.colorChanger = new ColorChangerHandler(WorldEdit.getInstance());
        (this.inventoryManager = new GridProvider(this)).initialize();
        // The registry is created after reload, so these first registerMasks and registerPatterns
        // calls do the initial registration of every parser whose setting is on.
        Main.parsers = new ParserRegistry(Main.worldEdit.getWorldEdit());
        Main.parsers.registerMasks();
        Main.parsers.registerPatterns();
        // This passes WorldEdit's command manager, which now holds the Garnetor commands, to the
        // platform that provides user commands.
        Main.worldEdit.getWorldEdit().getPlatformManager().queryCapability(Capability.USER_COMMANDS).registerCommands(Main.worldEdit.getWorldEdit().getPlatformManager().getPlatformCommandManager().getCommandManager());
        if (Main.settings.bstatsMetrics) {
            // Each chart reports the count since the last submission and then resets it
            final Metrics metrics = new Metrics(this, 6481);
            // For example, three toolUsed calls between two submissions report 3. The following
            // submission reports 0 unless more uses happen in between.
            metrics.addCustomChart(new SingleLineChart("tools_used", () -> {
                final int count = Main.toolsUsed;
                Main.toolsUsed = 0;
                return count;
            }));
            metrics.addCustomChart(new SingleLineChart("brushes_used", () -> {
                final int count = Main.brushesUsed;
                Main.brushesUsed = 0;
                return count;
            }));
            metrics.addCustomChart(new SingleLineChart("brushes_created", () -> {
                final int count = Main.brushesCreated;
                Main.brushesCreated = 0;
                return count;
            }));
            metrics.addCustomChart(new SingleLineChart("assets_created", () -> {
                final int count = Main.assetsCreated;
                Main.assetsCreated = 0;
                return count;
            }));
            metrics.addCustomChart(new SingleLineChart("assets_placed", () -> {
                final int count = Main.assetsPlaced;
                Main.assetsPlaced = 0;
                return count;
            }));
        }
    }

    @EventHandler
    public void onJoin(final PlayerLoginEvent event) {
        // The task runs 20 ticks later, about one second at the normal tick rate, instead of
        // during the login event itself.
        Bukkit.getScheduler().runTaskLater(this, new LoginPermissionTask(this, event), 20L);
    }

    public void onDisable() {
        // The manager is only created on 1.19.0 and later, so shutdown is skipped when it was
        // never built.
        if (Main.assetPreviewManager != null) {
            AssetPreviewManager.shutdown();
        }
    }

    /**
     * Writes the default config file only if none exists, rereads the config and replaces settings
     * with a new PluginConfig. Then, once the parser registry exists, it registers any pending
     * parsers whose settings are now on.
     */
    public void reload() {
        this.saveDefaultConfig();
        this.reloadConfig();
        Main.settings = new PluginConfig();
        if (Main.parsers != null) {
            Main.parsers.registerMasks();
            Main.parsers.registerPatterns();
        }
    }

    /**
     * This and the four methods below each increment one static counter, which the matching
     * metrics chart later reads and resets.
     */
    public void toolUsed() {
        ++Main.toolsUsed;
    }

    public void brushUsed() {
        ++Main.brushesUsed;
    }

    public void brushCreated() {
        ++Main.brushesCreated;
    }

    public void assetCreated() {
        ++Main.assetsCreated;
    }

    public void assetPlaced() {
        ++Main.assetsPlaced;
    }

    // Adds every registered block type whose id contains the given text
    private static void addBlocksMatching(final String match) {
        // Each call makes one full pass over the block registry and compares every id against the
        // match text.
        for (BlockType type : BlockType.REGISTRY) {
            if (type.toString().toLowerCase().contains(match.toLowerCase())) {
                Main.GarnetorPatternBlocks.add(type);
            }
        }
    }

    // Removes every registered block type whose id contains the given text
    private static void removeBlocksMatching(final String match) {
        // Removing a type that was never added leaves the set unchanged, so the order of the
        // removal calls does not matter.
        for (BlockType type : BlockType.REGISTRY) {
            if (type.toString().toLowerCase().contains(match.toLowerCase())) {
                Main.GarnetorPatternBlocks.remove(type);
            }
        }
    }
}
