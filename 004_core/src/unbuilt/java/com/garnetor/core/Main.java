/*
 * Plugin entry point: onEnable stores static references, stops early if the plugin is disabled by
 * then, builds the set of pattern block types, loads settings, then creates command handlers,
 * listeners, inventories and parsers, and finally registers commands with the WorldEdit platform
 * and optional metrics charts. Order matters: reload must precede command and parser setup because
 * both read Main.settings, and parsers are still null during that first reload. Static counters
 * are incremented by the usage methods and read-and-reset by the metrics charts.
 */
package com.garnetor.core;

import com.garnetor.core.command.ColorChangerHandler;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.menus.inv.InventoryManager;
import com.garnetor.core.preview.AssetPreviewManager;
import com.garnetor.core.util.NMSUtil;
import com.garnetor.core.util.Settings;
import com.garnetor.metrics.bukkit.Metrics;
import com.garnetor.metrics.charts.SingleLineChart;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.extension.platform.Capability;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	private static final Logger COMMAND_LOG = Logger.getLogger(ChatColor.AQUA + "[Garnetor]");
	private static final int BSTATS_ID = 6481;

	/**
	 * Set first in onEnable because other classes reach the plugin through it, e.g. the command
	 * manager logs with Main.main.getLogger().
	 */
	public static Main main;
	public static WorldEditPlugin worldEdit;
	public static String prefix = ChatColor.AQUA + "Arc" + ChatColor.WHITE + "> ";
	public static Settings settings;
	public static TypeReplaceHandler typeReplace;
	public static AssetPreviewManager assetPreviewManager;
	public static ColorChangerHandler colorChanger;
	public static GarnetorParserManager parsers;
	/**
	 * Null until onEnable builds it, and fixed after that: reload does not rebuild it.
	 */
	public static Set<BlockType> GarnetorPatternBlocks;

	/**
	 * Each counter holds the count since the last metrics read; the chart suppliers reset it to
	 * zero.
	 */
	private static int toolsUsed = 0;
	private static int brushesUsed = 0;
	private static int brushesCreated = 0;
	private static int assetsCreated = 0;
	private static int assetsPlaced = 0;

	public InventoryManager inventoryManager;

	@Override
	public void onEnable() {
		getLogger().info("Garnetor loading...");
		Main.main = this;
		Main.worldEdit = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
		NMSUtil.checkIfCompatible();
		// Checked right after the compatibility check so that, if the plugin has been disabled by
		// then, no further setup runs.
		if (!isEnabled()) {
			return;
		}

		GarnetorPatternBlocks = new HashSet<>();

		GarnetorPatternBlocks.add(BlockTypes.SNOW_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.STONE);
		// Adds every registered block type whose id contains the text, case-insensitively, so one
		// call can add many variants.
		addBlocks("diorite");
		addBlocks("granite");
		addBlocks("andesite");
		addBlocks("dirt");
		GarnetorPatternBlocks.add(BlockTypes.COBBLESTONE);
		GarnetorPatternBlocks.add(BlockTypes.SPONGE);
		GarnetorPatternBlocks.add(BlockTypes.GRAVEL);
		addBlocks("planks");
		addBlocks("hyphae");
		addBlocks("wood");
		GarnetorPatternBlocks.add(BlockTypes.LAPIS_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.IRON_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.GOLD_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.DIAMOND_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.EMERALD_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.COAL_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.OBSIDIAN);
		GarnetorPatternBlocks.add(BlockTypes.CLAY);
		GarnetorPatternBlocks.add(BlockTypes.NETHER_BRICKS);
		GarnetorPatternBlocks.add(BlockTypes.NETHER_WART_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.RED_NETHER_BRICKS);
		GarnetorPatternBlocks.add(BlockTypes.QUARTZ_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.CHISELED_QUARTZ_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.END_STONE);
		GarnetorPatternBlocks.add(BlockTypes.END_STONE_BRICKS);
		GarnetorPatternBlocks.add(BlockTypes.PURPUR_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.BROWN_MUSHROOM_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.RED_MUSHROOM_BLOCK);
		GarnetorPatternBlocks.add(BlockTypes.PACKED_ICE);
		GarnetorPatternBlocks.add(BlockTypes.FROSTED_ICE);

		addBlocks("sand");
		addBlocks("wool");
		addBlocks("concrete");

		addBlocks("prismarine");
		addBlocks("terracotta");
		addBlocks("raw");
		addBlocks("amethyst");
		addBlocks("deepslate");
		addBlocks("calcite");
		addBlocks("tuff");
		if (NMSUtil.isAtLeastVersion(1, 17, 0)) {
			GarnetorPatternBlocks.add(BlockTypes.DRIPSTONE_BLOCK);
		}
		if (NMSUtil.isAtLeastVersion(1, 16, 0)) {
			GarnetorPatternBlocks.add(BlockTypes.BLACKSTONE);
			GarnetorPatternBlocks.add(BlockTypes.SMOOTH_BASALT);
		}
		addBlocks("waxed");

		// Removals come after all additions so they win; e.g. "deepslate" adds
		// cobbled_deepslate_stairs, and removeBlocks("stairs") then takes it out.
		removeBlocks("glazed");
		removeBlocks("stairs");
		removeBlocks("slab");
		removeBlocks("wall");
		removeBlocks("door");
		removeBlocks("ore");

		// Loads settings before anything reads them; parsers is still null on this first call, so
		// no parser registration happens here.
		reload();

		// Created only on 1.19.0 and above; otherwise it stays null, which onDisable checks.
		if (NMSUtil.isAtLeastVersion(1, 19, 0)) {
			assetPreviewManager = new AssetPreviewManager();
		}
		GarnetorCommandManager commands = new GarnetorCommandManager(Main.worldEdit);
		commands.initialize();
		// Runs after initialize because the listener list is empty until then.
		commands.getListeners().forEach(listener -> getServer().getPluginManager().registerEvents(listener, this));
		// These static handlers are new instances, built apart from the ones initialize registers
		// as commands.
		typeReplace = new TypeReplaceHandler(WorldEdit.getInstance());
		colorChanger = new ColorChangerHandler(WorldEdit.getInstance());
		inventoryManager = new InventoryManager(this);
		inventoryManager.init();
		// First registration pass; parsers whose settings are off stay queued for later reload
		// calls.
		parsers = new GarnetorParserManager(Main.worldEdit.getWorldEdit());
		parsers.registerPendingMasks();
		parsers.registerPendingPatterns();

		// Hands the now-populated command manager to the platform holding the user-command
		// capability, so the commands added above are registered there too.
		Main.worldEdit.getWorldEdit().getPlatformManager().queryCapability(Capability.USER_COMMANDS)
				.registerCommands(Main.worldEdit.getWorldEdit().getPlatformManager().getPlatformCommandManager()
						.getCommandManager());

		if (settings.metrics) {
			Metrics metrics = new Metrics(this, BSTATS_ID);

			// Each supplier returns the count since its previous call and resets it; e.g. three
			// tool uses give 3, and a following read with no uses gives 0.
			metrics.addCustomChart(new SingleLineChart("tools_used", () -> {
				int x = toolsUsed;
				Main.toolsUsed = 0;

				return x;
			}));
			metrics.addCustomChart(new SingleLineChart("brushes_used", () -> {
				int x = brushesUsed;
				Main.brushesUsed = 0;

				return x;
			}));

			metrics.addCustomChart(new SingleLineChart("brushes_created", () -> {
				int x = brushesCreated;
				Main.brushesCreated = 0;

				return x;
			}));

			metrics.addCustomChart(new SingleLineChart("assets_created", () -> {
				int x = assetsCreated;
				Main.assetsCreated = 0;

				return x;
			}));

			metrics.addCustomChart(new SingleLineChart("assets_placed", () -> {
				int x = assetsPlaced;
				Main.assetsPlaced = 0;

				return x;
			}));
		}
	}

	@Override
	public void onDisable() {
		if (assetPreviewManager != null) {
			assetPreviewManager.cleanAll();
		}
	}

	/**
	 * saveDefaultConfig writes the bundled config only when none exists, then the file is re-read
	 * and Settings rebuilt; once parsers exist, any parser whose setting became true is
	 * registered.
	 */
	public void reload() {
		saveDefaultConfig();
		reloadConfig();
		settings = new Settings();

		if (parsers != null) {
			parsers.registerPendingMasks();
			parsers.registerPendingPatterns();
		}
	}

	/**
	 * Counts one use toward the next tools_used chart value; reset only when the chart reads it.
	 */
	public void toolUsed() {
		Main.toolsUsed++;
	}

	public void brushUsed() {
		Main.brushesUsed++;
	}

	public void brushCreated() {
		Main.brushesCreated++;
	}

	public void assetCreated() {
		Main.assetsCreated++;
	}

	public void assetPlaced() {
		Main.assetsPlaced++;
	}

	/**
	 * Case-insensitive substring match over the whole block registry; a text that matches nothing
	 * adds nothing.
	 */
	private void addBlocks(String string) {
		for (BlockType bt : BlockType.REGISTRY) {
			if (bt.toString().toLowerCase().contains(string.toLowerCase())) {
				GarnetorPatternBlocks.add(bt);
			}
		}
	}

	/**
	 * Same matching as addBlocks, removing instead; types not in the set are ignored.
	 */
	private void removeBlocks(String string) {
		for (BlockType bt : BlockType.REGISTRY) {
			if (bt.toString().toLowerCase().contains(string.toLowerCase())) {
				GarnetorPatternBlocks.remove(bt);
			}
		}
	}
}
