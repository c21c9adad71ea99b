/*
 * Recolors dyed blocks inside a player's WorldEdit selection and offers lookups over a fixed table
 * of sixteen colors. The constructor fills the shared types list, in which each entry ties one
 * color to its aliases and to its colored block types by category, and every later method reads
 * that list in insertion order. The command resolves two color names through getColor(String),
 * turns them into table entries with getColorReplace, and then walks the selection, swapping each
 * matching block for the same category in the target color. When either color is missing or
 * unknown, it opens the color menu on the server's main thread instead, and if only the target is
 * missing it records the source color for the menu first.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.ColorBlockTypeEnum;
import com.garnetor.core.enums.ColorEnum;
import com.garnetor.core.gui.ColorReplaceMenu;
import com.garnetor.core.gui.MenuRegistry;
import com.garnetor.core.object.ColorReplace;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.ServerVersion;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

/**
 * The superTypes setting lets the CommandPermissions annotation on the command method act as a
 * registration condition, so the player must hold the listed permission node before the command
 * runs.
 */
@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class ColorChangerHandler {

	/**
	 * Color table that every lookup and the command scan. Entries are appended once in the
	 * constructor in the order white to black, and that order decides which entry wins when
	 * several could match.
	 */
	private List<ColorReplace> types = new ArrayList<>();

    /**
     * Returns the live list itself rather than a copy, so anything a caller adds or removes
     * changes what getColor, getColorBlockType, getColorReplace and the command see.
     */
    public List<ColorReplace> getTypes() {
        return types;
    }

    /**
     * Builds the sixteen color entries one block category at a time and then appends them to
     * types. Each entry is given its name aliases and a numeric alias from 0 to 15, following the
     * list order, so "3" resolves to light blue and "15" to black.
     */
    public ColorChangerHandler(WorldEdit worldEdit) {
		ColorReplace white = new ColorReplace(ColorEnum.WHITE, Material.WHITE_CONCRETE);
		ColorReplace orange = new ColorReplace(ColorEnum.ORANGE, Material.ORANGE_CONCRETE);
		ColorReplace magenta = new ColorReplace(ColorEnum.MAGENTA, Material.MAGENTA_CONCRETE);
		ColorReplace lightBlue = new ColorReplace(ColorEnum.LIGHT_BLUE, Material.LIGHT_BLUE_CONCRETE);
		ColorReplace yellow = new ColorReplace(ColorEnum.YELLOW, Material.YELLOW_CONCRETE);
		ColorReplace lime = new ColorReplace(ColorEnum.LIME, Material.LIME_CONCRETE);
		ColorReplace pink = new ColorReplace(ColorEnum.PINK, Material.PINK_CONCRETE);
		ColorReplace gray = new ColorReplace(ColorEnum.GRAY, Material.GRAY_CONCRETE);
		ColorReplace lightGray = new ColorReplace(ColorEnum.LIGHT_GRAY, Material.LIGHT_GRAY_CONCRETE);
		ColorReplace cyan = new ColorReplace(ColorEnum.CYAN, Material.CYAN_CONCRETE);
		ColorReplace purple = new ColorReplace(ColorEnum.PURPLE, Material.PURPLE_CONCRETE);
		ColorReplace blue = new ColorReplace(ColorEnum.BLUE, Material.BLUE_CONCRETE);
		ColorReplace brown = new ColorReplace(ColorEnum.BROWN, Material.BROWN_CONCRETE);
		ColorReplace green = new ColorReplace(ColorEnum.GREEN, Material.GREEN_CONCRETE);
		ColorReplace red = new ColorReplace(ColorEnum.RED, Material.RED_CONCRETE);
		ColorReplace black = new ColorReplace(ColorEnum.BLACK, Material.BLACK_CONCRETE);

		// getColor(String) compares aliases case-insensitively, so lowercase spellings such as
		// these also match "White" or "WHITE". A spelling that appears under two colors would
		// resolve to whichever entry comes first in types.
		white.addAlias("white");
		white.addAlias("0");

		orange.addAlias("orange");
		orange.addAlias("1");

		magenta.addAlias("magenta");
		magenta.addAlias("2");

		lightBlue.addAlias("light_blue");
		lightBlue.addAlias("lightblue");
		lightBlue.addAlias("aqua");
		lightBlue.addAlias("3");

		yellow.addAlias("yellow");
		yellow.addAlias("4");

		lime.addAlias("lime");
		lime.addAlias("5");

		pink.addAlias("pink");
		pink.addAlias("6");

		gray.addAlias("gray");
		gray.addAlias("grey");
		gray.addAlias("7");

		lightGray.addAlias("light_gray");
		lightGray.addAlias("lightgray");
		lightGray.addAlias("light_grey");
		lightGray.addAlias("lightgrey");
		lightGray.addAlias("silver");
		lightGray.addAlias("8");

		cyan.addAlias("cyan");
		cyan.addAlias("9");

		purple.addAlias("purple");
		purple.addAlias("10");

		blue.addAlias("blue");
		blue.addAlias("11");

		brown.addAlias("brown");
		brown.addAlias("12");

		green.addAlias("green");
		green.addAlias("13");

		red.addAlias("red");
		red.addAlias("14");

		black.addAlias("black");
		black.addAlias("15");

		// The per-category setters below store the block type that the command matches and writes
		// for that category. A category that is never set stays whatever ColorReplace starts with,
		// and the command and lookups skip a category only when its getter returns null.
		white.setWool(BlockTypes.WHITE_WOOL);
		orange.setWool(BlockTypes.ORANGE_WOOL);
		magenta.setWool(BlockTypes.MAGENTA_WOOL);
		lightBlue.setWool(BlockTypes.LIGHT_BLUE_WOOL);
		yellow.setWool(BlockTypes.YELLOW_WOOL);
		lime.setWool(BlockTypes.LIME_WOOL);
		pink.setWool(BlockTypes.PINK_WOOL);
		gray.setWool(BlockTypes.GRAY_WOOL);
		lightGray.setWool(BlockTypes.LIGHT_GRAY_WOOL);
		cyan.setWool(BlockTypes.CYAN_WOOL);
		purple.setWool(BlockTypes.PURPLE_WOOL);
		blue.setWool(BlockTypes.BLUE_WOOL);
		brown.setWool(BlockTypes.BROWN_WOOL);
		green.setWool(BlockTypes.GREEN_WOOL);
		red.setWool(BlockTypes.RED_WOOL);
		black.setWool(BlockTypes.BLACK_WOOL);

		white.setTerracotta(BlockTypes.WHITE_TERRACOTTA);
		orange.setTerracotta(BlockTypes.ORANGE_TERRACOTTA);
		magenta.setTerracotta(BlockTypes.MAGENTA_TERRACOTTA);
		lightBlue.setTerracotta(BlockTypes.LIGHT_BLUE_TERRACOTTA);
		yellow.setTerracotta(BlockTypes.YELLOW_TERRACOTTA);
		lime.setTerracotta(BlockTypes.LIME_TERRACOTTA);
		pink.setTerracotta(BlockTypes.PINK_TERRACOTTA);
		gray.setTerracotta(BlockTypes.GRAY_TERRACOTTA);
		lightGray.setTerracotta(BlockTypes.LIGHT_GRAY_TERRACOTTA);
		cyan.setTerracotta(BlockTypes.CYAN_TERRACOTTA);
		purple.setTerracotta(BlockTypes.PURPLE_TERRACOTTA);
		blue.setTerracotta(BlockTypes.BLUE_TERRACOTTA);
		brown.setTerracotta(BlockTypes.BROWN_TERRACOTTA);
		green.setTerracotta(BlockTypes.GREEN_TERRACOTTA);
		red.setTerracotta(BlockTypes.RED_TERRACOTTA);
		black.setTerracotta(BlockTypes.BLACK_TERRACOTTA);

		white.setCarpet(BlockTypes.WHITE_CARPET);
		orange.setCarpet(BlockTypes.ORANGE_CARPET);
		magenta.setCarpet(BlockTypes.MAGENTA_CARPET);
		lightBlue.setCarpet(BlockTypes.LIGHT_BLUE_CARPET);
		yellow.setCarpet(BlockTypes.YELLOW_CARPET);
		lime.setCarpet(BlockTypes.LIME_CARPET);
		pink.setCarpet(BlockTypes.PINK_CARPET);
		gray.setCarpet(BlockTypes.GRAY_CARPET);
		lightGray.setCarpet(BlockTypes.LIGHT_GRAY_CARPET);
		cyan.setCarpet(BlockTypes.CYAN_CARPET);
		purple.setCarpet(BlockTypes.PURPLE_CARPET);
		blue.setCarpet(BlockTypes.BLUE_CARPET);
		brown.setCarpet(BlockTypes.BROWN_CARPET);
		green.setCarpet(BlockTypes.GREEN_CARPET);
		red.setCarpet(BlockTypes.RED_CARPET);
		black.setCarpet(BlockTypes.BLACK_CARPET);

		white.setStainedGlass(BlockTypes.WHITE_STAINED_GLASS);
		orange.setStainedGlass(BlockTypes.ORANGE_STAINED_GLASS);
		magenta.setStainedGlass(BlockTypes.MAGENTA_STAINED_GLASS);
		lightBlue.setStainedGlass(BlockTypes.LIGHT_BLUE_STAINED_GLASS);
		yellow.setStainedGlass(BlockTypes.YELLOW_STAINED_GLASS);
		lime.setStainedGlass(BlockTypes.LIME_STAINED_GLASS);
		pink.setStainedGlass(BlockTypes.PINK_STAINED_GLASS);
		gray.setStainedGlass(BlockTypes.GRAY_STAINED_GLASS);
		lightGray.setStainedGlass(BlockTypes.LIGHT_GRAY_STAINED_GLASS);
		cyan.setStainedGlass(BlockTypes.CYAN_STAINED_GLASS);
		purple.setStainedGlass(BlockTypes.PURPLE_STAINED_GLASS);
		blue.setStainedGlass(BlockTypes.BLUE_STAINED_GLASS);
		brown.setStainedGlass(BlockTypes.BROWN_STAINED_GLASS);
		green.setStainedGlass(BlockTypes.GREEN_STAINED_GLASS);
		red.setStainedGlass(BlockTypes.RED_STAINED_GLASS);
		black.setStainedGlass(BlockTypes.BLACK_STAINED_GLASS);

		white.setStainedGlassPane(BlockTypes.WHITE_STAINED_GLASS_PANE);
		orange.setStainedGlassPane(BlockTypes.ORANGE_STAINED_GLASS_PANE);
		magenta.setStainedGlassPane(BlockTypes.MAGENTA_STAINED_GLASS_PANE);
		lightBlue.setStainedGlassPane(BlockTypes.LIGHT_BLUE_STAINED_GLASS_PANE);
		yellow.setStainedGlassPane(BlockTypes.YELLOW_STAINED_GLASS_PANE);
		lime.setStainedGlassPane(BlockTypes.LIME_STAINED_GLASS_PANE);
		pink.setStainedGlassPane(BlockTypes.PINK_STAINED_GLASS_PANE);
		gray.setStainedGlassPane(BlockTypes.GRAY_STAINED_GLASS_PANE);
		lightGray.setStainedGlassPane(BlockTypes.LIGHT_GRAY_STAINED_GLASS_PANE);
		cyan.setStainedGlassPane(BlockTypes.CYAN_STAINED_GLASS_PANE);
		purple.setStainedGlassPane(BlockTypes.PURPLE_STAINED_GLASS_PANE);
		blue.setStainedGlassPane(BlockTypes.BLUE_STAINED_GLASS_PANE);
		brown.setStainedGlassPane(BlockTypes.BROWN_STAINED_GLASS_PANE);
		green.setStainedGlassPane(BlockTypes.GREEN_STAINED_GLASS_PANE);
		red.setStainedGlassPane(BlockTypes.RED_STAINED_GLASS_PANE);
		black.setStainedGlassPane(BlockTypes.BLACK_STAINED_GLASS_PANE);

		white.setShulker(BlockTypes.WHITE_SHULKER_BOX);
		orange.setShulker(BlockTypes.ORANGE_SHULKER_BOX);
		magenta.setShulker(BlockTypes.MAGENTA_SHULKER_BOX);
		lightBlue.setShulker(BlockTypes.LIGHT_BLUE_SHULKER_BOX);
		yellow.setShulker(BlockTypes.YELLOW_SHULKER_BOX);
		lime.setShulker(BlockTypes.LIME_SHULKER_BOX);
		pink.setShulker(BlockTypes.PINK_SHULKER_BOX);
		gray.setShulker(BlockTypes.GRAY_SHULKER_BOX);
		lightGray.setShulker(BlockTypes.LIGHT_GRAY_SHULKER_BOX);
		cyan.setShulker(BlockTypes.CYAN_SHULKER_BOX);
		purple.setShulker(BlockTypes.PURPLE_SHULKER_BOX);
		blue.setShulker(BlockTypes.BLUE_SHULKER_BOX);
		brown.setShulker(BlockTypes.BROWN_SHULKER_BOX);
		green.setShulker(BlockTypes.GREEN_SHULKER_BOX);
		red.setShulker(BlockTypes.RED_SHULKER_BOX);
		black.setShulker(BlockTypes.BLACK_SHULKER_BOX);

		white.setGlazedTerracotta(BlockTypes.WHITE_GLAZED_TERRACOTTA);
		orange.setGlazedTerracotta(BlockTypes.ORANGE_GLAZED_TERRACOTTA);
		magenta.setGlazedTerracotta(BlockTypes.MAGENTA_GLAZED_TERRACOTTA);
		lightBlue.setGlazedTerracotta(BlockTypes.LIGHT_BLUE_GLAZED_TERRACOTTA);
		yellow.setGlazedTerracotta(BlockTypes.YELLOW_GLAZED_TERRACOTTA);
		lime.setGlazedTerracotta(BlockTypes.LIME_GLAZED_TERRACOTTA);
		pink.setGlazedTerracotta(BlockTypes.PINK_GLAZED_TERRACOTTA);
		gray.setGlazedTerracotta(BlockTypes.GRAY_GLAZED_TERRACOTTA);
		lightGray.setGlazedTerracotta(BlockTypes.LIGHT_GRAY_GLAZED_TERRACOTTA);
		cyan.setGlazedTerracotta(BlockTypes.CYAN_GLAZED_TERRACOTTA);
		purple.setGlazedTerracotta(BlockTypes.PURPLE_GLAZED_TERRACOTTA);
		blue.setGlazedTerracotta(BlockTypes.BLUE_GLAZED_TERRACOTTA);
		brown.setGlazedTerracotta(BlockTypes.BROWN_GLAZED_TERRACOTTA);
		green.setGlazedTerracotta(BlockTypes.GREEN_GLAZED_TERRACOTTA);
		red.setGlazedTerracotta(BlockTypes.RED_GLAZED_TERRACOTTA);
		black.setGlazedTerracotta(BlockTypes.BLACK_GLAZED_TERRACOTTA);

		white.setConcrete(BlockTypes.WHITE_CONCRETE);
		orange.setConcrete(BlockTypes.ORANGE_CONCRETE);
		magenta.setConcrete(BlockTypes.MAGENTA_CONCRETE);
		lightBlue.setConcrete(BlockTypes.LIGHT_BLUE_CONCRETE);
		yellow.setConcrete(BlockTypes.YELLOW_CONCRETE);
		lime.setConcrete(BlockTypes.LIME_CONCRETE);
		pink.setConcrete(BlockTypes.PINK_CONCRETE);
		gray.setConcrete(BlockTypes.GRAY_CONCRETE);
		lightGray.setConcrete(BlockTypes.LIGHT_GRAY_CONCRETE);
		cyan.setConcrete(BlockTypes.CYAN_CONCRETE);
		purple.setConcrete(BlockTypes.PURPLE_CONCRETE);
		blue.setConcrete(BlockTypes.BLUE_CONCRETE);
		brown.setConcrete(BlockTypes.BROWN_CONCRETE);
		green.setConcrete(BlockTypes.GREEN_CONCRETE);
		red.setConcrete(BlockTypes.RED_CONCRETE);
		black.setConcrete(BlockTypes.BLACK_CONCRETE);

		white.setConcretePowder(BlockTypes.WHITE_CONCRETE_POWDER);
		orange.setConcretePowder(BlockTypes.ORANGE_CONCRETE_POWDER);
		magenta.setConcretePowder(BlockTypes.MAGENTA_CONCRETE_POWDER);
		lightBlue.setConcretePowder(BlockTypes.LIGHT_BLUE_CONCRETE_POWDER);
		yellow.setConcretePowder(BlockTypes.YELLOW_CONCRETE_POWDER);
		lime.setConcretePowder(BlockTypes.LIME_CONCRETE_POWDER);
		pink.setConcretePowder(BlockTypes.PINK_CONCRETE_POWDER);
		gray.setConcretePowder(BlockTypes.GRAY_CONCRETE_POWDER);
		lightGray.setConcretePowder(BlockTypes.LIGHT_GRAY_CONCRETE_POWDER);
		cyan.setConcretePowder(BlockTypes.CYAN_CONCRETE_POWDER);
		purple.setConcretePowder(BlockTypes.PURPLE_CONCRETE_POWDER);
		blue.setConcretePowder(BlockTypes.BLUE_CONCRETE_POWDER);
		brown.setConcretePowder(BlockTypes.BROWN_CONCRETE_POWDER);
		green.setConcretePowder(BlockTypes.GREEN_CONCRETE_POWDER);
		red.setConcretePowder(BlockTypes.RED_CONCRETE_POWDER);
		black.setConcretePowder(BlockTypes.BLACK_CONCRETE_POWDER);

		white.setBed(BlockTypes.WHITE_BED);
		orange.setBed(BlockTypes.ORANGE_BED);
		magenta.setBed(BlockTypes.MAGENTA_BED);
		lightBlue.setBed(BlockTypes.LIGHT_BLUE_BED);
		yellow.setBed(BlockTypes.YELLOW_BED);
		lime.setBed(BlockTypes.LIME_BED);
		pink.setBed(BlockTypes.PINK_BED);
		gray.setBed(BlockTypes.GRAY_BED);
		lightGray.setBed(BlockTypes.LIGHT_GRAY_BED);
		cyan.setBed(BlockTypes.CYAN_BED);
		purple.setBed(BlockTypes.PURPLE_BED);
		blue.setBed(BlockTypes.BLUE_BED);
		brown.setBed(BlockTypes.BROWN_BED);
		green.setBed(BlockTypes.GREEN_BED);
		red.setBed(BlockTypes.RED_BED);
		black.setBed(BlockTypes.BLACK_BED);

		white.setWallBanner(BlockTypes.WHITE_WALL_BANNER);
		orange.setWallBanner(BlockTypes.ORANGE_WALL_BANNER);
		magenta.setWallBanner(BlockTypes.MAGENTA_WALL_BANNER);
		lightBlue.setWallBanner(BlockTypes.LIGHT_BLUE_WALL_BANNER);
		yellow.setWallBanner(BlockTypes.YELLOW_WALL_BANNER);
		lime.setWallBanner(BlockTypes.LIME_WALL_BANNER);
		pink.setWallBanner(BlockTypes.PINK_WALL_BANNER);
		gray.setWallBanner(BlockTypes.GRAY_WALL_BANNER);
		lightGray.setWallBanner(BlockTypes.LIGHT_GRAY_WALL_BANNER);
		cyan.setWallBanner(BlockTypes.CYAN_WALL_BANNER);
		purple.setWallBanner(BlockTypes.PURPLE_WALL_BANNER);
		blue.setWallBanner(BlockTypes.BLUE_WALL_BANNER);
		brown.setWallBanner(BlockTypes.BROWN_WALL_BANNER);
		green.setWallBanner(BlockTypes.GREEN_WALL_BANNER);
		red.setWallBanner(BlockTypes.RED_WALL_BANNER);
		black.setWallBanner(BlockTypes.BLACK_WALL_BANNER);

		white.setBanner(BlockTypes.WHITE_BANNER);
		orange.setBanner(BlockTypes.ORANGE_BANNER);
		magenta.setBanner(BlockTypes.MAGENTA_BANNER);
		lightBlue.setBanner(BlockTypes.LIGHT_BLUE_BANNER);
		yellow.setBanner(BlockTypes.YELLOW_BANNER);
		lime.setBanner(BlockTypes.LIME_BANNER);
		pink.setBanner(BlockTypes.PINK_BANNER);
		gray.setBanner(BlockTypes.GRAY_BANNER);
		lightGray.setBanner(BlockTypes.LIGHT_GRAY_BANNER);
		cyan.setBanner(BlockTypes.CYAN_BANNER);
		purple.setBanner(BlockTypes.PURPLE_BANNER);
		blue.setBanner(BlockTypes.BLUE_BANNER);
		brown.setBanner(BlockTypes.BROWN_BANNER);
		green.setBanner(BlockTypes.GREEN_BANNER);
		red.setBanner(BlockTypes.RED_BANNER);
		black.setBanner(BlockTypes.BLACK_BANNER);

		// Candle types are assigned only when the server reports version 1.17.0 or later. On older
		// servers getCandle returns whatever ColorReplace defaults to, so if that default is null,
		// the candle branch of the command and the candle checks in the lookups never match.
		if (ServerVersion.isAtLeast(1, 17, 0)) {
			white.setCandle(BlockTypes.WHITE_CANDLE);
			orange.setCandle(BlockTypes.ORANGE_CANDLE);
			magenta.setCandle(BlockTypes.MAGENTA_CANDLE);
			lightBlue.setCandle(BlockTypes.LIGHT_BLUE_CANDLE);
			yellow.setCandle(BlockTypes.YELLOW_CANDLE);
			lime.setCandle(BlockTypes.LIME_CANDLE);
			pink.setCandle(BlockTypes.PINK_CANDLE);
			gray.setCandle(BlockTypes.GRAY_CANDLE);
			lightGray.setCandle(BlockTypes.LIGHT_GRAY_CANDLE);
			cyan.setCandle(BlockTypes.CYAN_CANDLE);
			purple.setCandle(BlockTypes.PURPLE_CANDLE);
			blue.setCandle(BlockTypes.BLUE_CANDLE);
			brown.setCandle(BlockTypes.BROWN_CANDLE);
			green.setCandle(BlockTypes.GREEN_CANDLE);
			red.setCandle(BlockTypes.RED_CANDLE);
			black.setCandle(BlockTypes.BLACK_CANDLE);
		}

		// Insertion order fixes the scan order for every lookup: white comes first, and a name or
		// block that matched several entries would resolve to the earliest one here.
		types.add(white);
		types.add(orange);
		types.add(magenta);
		types.add(lightBlue);
		types.add(yellow);
		types.add(lime);
		types.add(pink);
		types.add(gray);
		types.add(lightGray);
		types.add(cyan);
		types.add(purple);
		types.add(blue);
		types.add(brown);
		types.add(green);
		types.add(red);
		types.add(black);
	}

	/**
	 * Players can call the command under any alias listed here. The Logging and Confirm
	 * annotations hand the selected region to WorldEdit's logging and confirmation processing
	 * before the body runs. The -g and -b switches drop glazed terracotta and both banner kinds
	 * from the swap, and those blocks are then left as they are.
	 */
	@Command(
		name = "replaceColor",
		aliases = {"/colorreplace", "/cr", "/colorchanger", "cr"},
		desc = "Replace any color to another color.",
		descFooter = "Replace any color to another color.\n" +
					 " -g flag prevents glazed terracotta\n" +
					 " -b flag prevents banners from being replaced"
	)
	@CommandPermissions({"garnetor.tool.colorreplace"})
	@Logging(Logging.LogMode.REGION)
	@Confirm(Confirm.Processor.REGION)
	public void replaceTypeCommand(final Player player, @Selection Region region,
								   EditSession session,
								   @Arg(desc = "from", def = "invalid")
								   final String from,
								   @Arg(desc = "to", def = "invalid")
								   final String to,
								   @Switch(name = 'b', desc = "The -b flag prevents banners from being replaced.")
								   boolean noBanners,
								   @Switch(name = 'g', desc = "The -g flag prevents glazed terracotta from being replaced.")
								   boolean noGlazed) {
		// A missing source color opens the menu instead of editing. The null test comes first so
		// that the later string calls never see null, and the default argument value "invalid" is
		// treated the same as an empty or unknown name. For example, "/cr" with no arguments stops
		// here with no block changes.
		if (from == null || from.equals("invalid") || from.equals("") || getColor(from).equals(ColorEnum.INVALID)) {
			// runTask hands the menu opening to the Bukkit scheduler's main-thread task queue
			// instead of doing it inside the command call. The Bukkit player is looked up by the
			// WorldEdit player's name so that the inventory menu can be opened for that player.
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {

				@Override
				public void run() {
					MenuRegistry.colorReplaceMenu.open(Bukkit.getPlayer(player.getName()));
				}
			});
			return;
		}
		// Reached only with a valid source color, so getColor(from) inside the task is always a
		// real color here.
		if (to == null || to.equals("invalid") || to.equals("") || getColor(to).equals(ColorEnum.INVALID)) {
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {

				@Override
				public void run() {
					// Stores the resolved source entry under the player's UUID before the menu
					// opens, so the menu has the already-chosen source color in selections.
					ColorReplaceMenu.selections.put(player.getUniqueId(), getColorReplace(getColor(from)));
					MenuRegistry.colorReplaceMenu.open(Bukkit.getPlayer(player.getName()));
				}
			});
			return;
		}

		// Called only after both colors have resolved, so commands that stop early to open the
		// menu never reach this call.
		Main.main.toolUsed();

		// Both getColor results passed the INVALID checks above, and each resolved color belongs
		// to an entry in types, so getColorReplace finds an entry for each and neither variable is
		// null.
		ColorReplace types1 = getColorReplace(getColor(from));
		ColorReplace types2 = getColorReplace(getColor(to));

		// The iterator covers the whole bounding box. For non-cuboid selections it also yields
		// points outside the region, and these are filtered out below.
		SelectionIterator select = Geometry.selectionIterator(
				region.getBoundingBox().getMinimumPoint().toVector3(),
				region.getBoundingBox().getMaximumPoint().toVector3());

		// size() is read on each pass and next() advances the iterator once per step, so the loop
		// visits each bounding-box point once, provided size() stays fixed while iterating.
		for (int i = 0; i < select.size(); i++) {
			Vector3 vector2 = select.next();

			// Skips bounding-box points that lie outside the actual selection shape, such as the
			// corners of a sphere's enclosing box.
			if (region.contains(vector2.toBlockPoint())) {
				// Reads through the edit session rather than the world, so the read reflects what
				// this session sees at that point.
				BlockState block = session.getBlock(vector2.toBlockPoint());

				// Categories are tried in a fixed order and only the first one whose source type
				// equals the block's type is handled. If the target entry lacks that category, the
				// block is left unchanged and no other category is tried. Plain full blocks like
				// wool are written from the bare block type, with no properties carried over.
				if (types1.getWool() != null && types1.getWool().equals(block.getBlockType())) {
					if (types2.getWool() != null) {
						session.setBlock(vector2.toBlockPoint(), types2.getWool());
					}
				} else if (types1.getTerracotta() != null && types1.getTerracotta().equals(block.getBlockType())) {
					if (types2.getTerracotta() != null) {
						session.setBlock(vector2.toBlockPoint(), types2.getTerracotta());
					}
				} else if (types1.getCarpet() != null && types1.getCarpet().equals(block.getBlockType())) {
					if (types2.getCarpet() != null) {
						session.setBlock(vector2.toBlockPoint(), types2.getCarpet());
					}
				} else if (types1.getStainedGlass() != null && types1.getStainedGlass().equals(block.getBlockType())) {
					if (types2.getStainedGlass() != null) {
						session.setBlock(vector2.toBlockPoint(), types2.getStainedGlass());
					}
				} else if (types1.getConcrete() != null && types1.getConcrete().equals(block.getBlockType())) {
					if (types2.getConcrete() != null) {
						session.setBlock(vector2.toBlockPoint(), types2.getConcrete());
					}
				} else if (types1.getConcretePowder() != null && types1.getConcretePowder().equals(block.getBlockType())) {
					if (types2.getConcretePowder() != null) {
						session.setBlock(vector2.toBlockPoint(), types2.getConcretePowder());
					}
				} else if (types1.getStainedGlassPane() != null && types1.getStainedGlassPane().equals(block.getBlockType())) {
					// Panes and the categories after them keep the old block's shape. The new
					// default state takes each property value of the old state, such as facing,
					// connection or part, so a red pane joined to its neighbours stays joined once
					// it is blue.
					if (types2.getStainedGlassPane() != null) {
						BlockState block1 = types2.getStainedGlassPane().getDefaultState();
						// Each property key of the old state is applied with its old value. This
						// relies on blocks of the same category in both colors sharing the same
						// property set.
						for (Object state : block.getStates().keySet()) {
							// Get old data from the old block
							block1 = block1.with((Property<Object>) state, block.getStates().get(state));
						}
						session.setBlock(vector2.toBlockPoint(), block1);
					}
				} else if (types1.getCandle() != null && types1.getCandle().equals(block.getBlockType())) {
					if (types2.getCandle() != null) {
						BlockState block1 = types2.getCandle().getDefaultState();
						for (Object state : block.getStates().keySet()) {
							// Get old data from the old block
							block1 = block1.with((Property<Object>) state, block.getStates().get(state));
						}
						session.setBlock(vector2.toBlockPoint(), block1);
					}
				} else if (types1.getBed() != null && types1.getBed().equals(block.getBlockType())) {
					if (types2.getBed() != null) {
						BlockState block1 = types2.getBed().getDefaultState();
						for (Object state : block.getStates().keySet()) {
							// Get old data from the old block
							block1 = block1.with((Property<Object>) state, block.getStates().get(state));
						}
						// Beds are written through applyBlock at the same position rather than as
						// a plain state, and the banner branches below do the same.
						session.setBlock(vector2.toBlockPoint(), block1.applyBlock(vector2.toBlockPoint()));
					}
				} else if (types1.getShulker() != null && types1.getShulker().equals(block.getBlockType())) {
					if (types2.getShulker() != null) {
						BlockState block1 = types2.getShulker().getDefaultState();
						for (Object state : block.getStates().keySet()) {
							// Get old data from the old block
							block1 = block1.with((Property<Object>) state, block.getStates().get(state));
						}
						session.setBlock(vector2.toBlockPoint(), block1);
					}
				} else if (!noGlazed && types1.getGlazedTerracotta() != null && types1.getGlazedTerracotta().equals(block.getBlockType())) {
					if (types2.getGlazedTerracotta() != null) {
						BlockState block1 = types2.getGlazedTerracotta().getDefaultState();
						for (Object state : block.getStates().keySet()) {
							// Get old data from the old block
							block1 = block1.with((Property<Object>) state, block.getStates().get(state));
						}
						session.setBlock(vector2.toBlockPoint(), block1);
					}
				} else if (!noBanners && types1.getBanner() != null && types1.getBanner().equals(block.getBlockType())) {
					if (types2.getBanner() != null) {
						BlockState block1 = types2.getBanner().getDefaultState();
						for (Object state : block.getStates().keySet()) {
							// Get old data from the old block
							block1 = block1.with((Property<Object>) state, block.getStates().get(state));
						}
						session.setBlock(vector2.toBlockPoint(), block1.applyBlock(vector2.toBlockPoint()));
					}
				} else if (!noBanners && types1.getWallBanner() != null && types1.getWallBanner().equals(block.getBlockType())) {
					if (types2.getWallBanner() != null) {
						BlockState block1 = types2.getWallBanner().getDefaultState();
						for (Object state : block.getStates().keySet()) {
							// Get old data from the old block
							block1 = block1.with((Property<Object>) state, block.getStates().get(state));
						}
						session.setBlock(vector2.toBlockPoint(), block1.applyBlock(vector2.toBlockPoint()));
					}
				}
			}
		}
		// Reports the session's block change count through the FAWE caption key. The count covers
		// every setBlock made in this session, including writes where the block ends up unchanged,
		// such as when source and target are the same color.
		player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", new Object[]{session.getBlockChangeCount()}));
	}

	/**
	 * Scans every alias of every entry in list order and returns the first case-insensitive match.
	 * For example, "Silver" returns LIGHT_GRAY, while "16", an empty string or null return
	 * INVALID, because equalsIgnoreCase is false for null.
	 */
	public ColorEnum getColor(String name) {
		for (ColorReplace type : types) {
			for (String alias : type.getAliases()) {
				if (alias.equalsIgnoreCase(name)) return type.getColor();
			}
		}
		return ColorEnum.INVALID;
	}

	/**
	 * Maps a placed block to its color by reference comparison of block types, checking every
	 * category of one color before moving to the next. For example, BLUE_BED tries all categories
	 * for white through purple and then returns BLUE. A block outside the table, such as stone,
	 * returns INVALID.
	 */
	public ColorEnum getColor(BaseBlock block) {
		for (ColorReplace type : types) {
			if (type.getWool() != null && type.getWool() == block.getBlockType()) return type.getColor();
			if (type.getShulker() != null && type.getShulker() == block.getBlockType()) return type.getColor();
			if (type.getCandle() != null && type.getCandle() == block.getBlockType()) return type.getColor();
			if (type.getConcrete() != null && type.getConcrete() == block.getBlockType()) return type.getColor();
			if (type.getConcretePowder() != null && type.getConcretePowder() == block.getBlockType()) return type.getColor();
			if (type.getCarpet() != null && type.getCarpet() == block.getBlockType()) return type.getColor();
			if (type.getBed() != null && type.getBed() == block.getBlockType()) return type.getColor();
			if (type.getStainedGlassPane() != null && type.getStainedGlassPane() == block.getBlockType()) return type.getColor();
			if (type.getStainedGlass() != null && type.getStainedGlass() == block.getBlockType()) return type.getColor();
			if (type.getWallBanner() != null && type.getWallBanner() == block.getBlockType()) return type.getColor();
			if (type.getBanner() != null && type.getBanner() == block.getBlockType()) return type.getColor();
			if (type.getTerracotta() != null && type.getTerracotta() == block.getBlockType()) return type.getColor();
			if (type.getGlazedTerracotta() != null && type.getGlazedTerracotta() == block.getBlockType()) return type.getColor();
		}
		return ColorEnum.INVALID;
	}

	/**
	 * Gives the category of a colored block rather than its color, and is checked in the same
	 * order as getColor(BaseBlock). For example, CYAN_GLAZED_TERRACOTTA reaches the cyan entry and
	 * returns GLAZED_TERRACOTTA.
	 */
	public ColorBlockTypeEnum getColorBlockType(BaseBlock block) {
		// Air returns INVALID without scanning the table.
		if (block.getMaterial().isAir()) return ColorBlockTypeEnum.INVALID;
		for (ColorReplace type : types) {
			if (type.getWool() != null && type.getWool() == block.getBlockType()) return ColorBlockTypeEnum.WOOL;
			if (type.getShulker() != null && type.getShulker() == block.getBlockType()) return ColorBlockTypeEnum.SHULKER;
			if (type.getCandle() != null && type.getCandle() == block.getBlockType()) return ColorBlockTypeEnum.CANDLE;
			if (type.getConcrete() != null && type.getConcrete() == block.getBlockType()) return ColorBlockTypeEnum.CONCRETE;
			if (type.getConcretePowder() != null && type.getConcretePowder() == block.getBlockType()) return ColorBlockTypeEnum.CONCRETE_POWDER;
			if (type.getCarpet() != null && type.getCarpet() == block.getBlockType()) return ColorBlockTypeEnum.CARPET;
			if (type.getBed() != null && type.getBed() == block.getBlockType()) return ColorBlockTypeEnum.BED;
			if (type.getStainedGlassPane() != null && type.getStainedGlassPane() == block.getBlockType()) return ColorBlockTypeEnum.STAINED_GLASS_PANE;
			if (type.getStainedGlass() != null && type.getStainedGlass() == block.getBlockType()) return ColorBlockTypeEnum.STAINED_GLASS;
			if (type.getWallBanner() != null && type.getWallBanner() == block.getBlockType()) return ColorBlockTypeEnum.WALL_BANNER;
			if (type.getBanner() != null && type.getBanner() == block.getBlockType()) return ColorBlockTypeEnum.BANNER;
			if (type.getTerracotta() != null && type.getTerracotta() == block.getBlockType()) return ColorBlockTypeEnum.TERRACOTTA;
			if (type.getGlazedTerracotta() != null && type.getGlazedTerracotta() == block.getBlockType()) return ColorBlockTypeEnum.GLAZED_TERRACOTTA;
		}
		return ColorBlockTypeEnum.INVALID;
	}

	/**
	 * Returns the first entry whose color equals the argument. No entry is built with INVALID, so
	 * passing INVALID, or null, which the equals call returns false for, falls through to null.
	 */
	public ColorReplace getColorReplace(ColorEnum ce) {
		for (ColorReplace type : types) {
			if (type.getColor().equals(ce)) return type;
		}
		// Callers that pass an unchecked color must handle this null. The command avoids it by
		// rejecting INVALID before it calls this method.
		return null;
	}

}
