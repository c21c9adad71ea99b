/*
 * Registers a WorldEdit command that recolors dyed blocks inside a cuboid selection from one of
 * the sixteen dye colors to another, backed by a table of ColorReplace entries built once in the
 * constructor. The command checks the selection and both color arguments, opens the color menu on
 * the server thread when a color is missing or unknown, and otherwise resolves both names to table
 * entries. It then walks every position of the selection and swaps a block for the matching member
 * of the target color's block family. Lookup helpers map an alias, a block or a color to table
 * data by linear scans of the shared colors list, so list order decides which entry wins.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.ColorBlockTypeEnum;
import com.garnetor.core.enums.ColorEnum;
import com.garnetor.core.menus.Menu;
import com.garnetor.core.menus.inv.ColorReplaceProvider;
import com.garnetor.core.object.ColorReplace;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.nbt.ListBinaryTag;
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

@CommandContainer(superTypes = { CommandPermissionsConditionGenerator.Registration.class })
public class ColorChangerHandler{

	// One entry per dye color, in the order white through black that the constructor adds them;
	// every lookup below scans this list front to back and returns on the first hit, so reordering
	// it changes which entry answers when two entries could match.
	private List<ColorReplace> colors = new ArrayList<>();
	
	// Returns the live list rather than a copy, so a caller that adds or removes entries changes
	// what every lookup in this class sees afterwards.
	public List<ColorReplace> getTypes(){
		return colors;
	}
	
	// Builds the sixteen color entries and fills each block-family slot before adding the entries
	// to colors; the WorldEdit argument is not read here. Each entry is tied to its concrete
	// Material, which is separate from the concrete BlockType set further down.
	public ColorChangerHandler(WorldEdit we) {
		final ColorReplace white = new ColorReplace(ColorEnum.WHITE, Material.WHITE_CONCRETE);
		final ColorReplace orange = new ColorReplace(ColorEnum.ORANGE, Material.ORANGE_CONCRETE);
		final ColorReplace magenta = new ColorReplace(ColorEnum.MAGENTA, Material.MAGENTA_CONCRETE);
		final ColorReplace light_blue = new ColorReplace(ColorEnum.LIGHT_BLUE, Material.LIGHT_BLUE_CONCRETE);
		final ColorReplace yellow = new ColorReplace(ColorEnum.YELLOW, Material.YELLOW_CONCRETE);
		final ColorReplace lime = new ColorReplace(ColorEnum.LIME, Material.LIME_CONCRETE);
		final ColorReplace pink = new ColorReplace(ColorEnum.PINK, Material.PINK_CONCRETE);
		final ColorReplace gray = new ColorReplace(ColorEnum.GRAY, Material.GRAY_CONCRETE);
		final ColorReplace light_gray = new ColorReplace(ColorEnum.LIGHT_GRAY, Material.LIGHT_GRAY_CONCRETE);
		final ColorReplace cyan = new ColorReplace(ColorEnum.CYAN, Material.CYAN_CONCRETE);
		final ColorReplace purple = new ColorReplace(ColorEnum.PURPLE, Material.PURPLE_CONCRETE);
		final ColorReplace blue = new ColorReplace(ColorEnum.BLUE, Material.BLUE_CONCRETE);
		final ColorReplace brown = new ColorReplace(ColorEnum.BROWN, Material.BROWN_CONCRETE);
		final ColorReplace green = new ColorReplace(ColorEnum.GREEN, Material.GREEN_CONCRETE);
		final ColorReplace red = new ColorReplace(ColorEnum.RED, Material.RED_CONCRETE);
		final ColorReplace black = new ColorReplace(ColorEnum.BLACK, Material.BLACK_CONCRETE);
		
		// Aliases are matched case-insensitively by getColor(String); each string is used by only
		// one entry, so a name always resolves to a single color. The numeric aliases follow list
		// order, white being "0" and black "15", so "7" resolves to gray; an added duplicate alias
		// would resolve to whichever entry comes first in colors.
		white.addAlias("white");
		white.addAlias("0");
		orange.addAlias("orange");
		orange.addAlias("1");
		magenta.addAlias("magenta");
		magenta.addAlias("2");
		light_blue.addAlias("light_blue");
		light_blue.addAlias("lightblue");
		light_blue.addAlias("aqua");
		light_blue.addAlias("3");
		yellow.addAlias("yellow");
		yellow.addAlias("4");
		lime.addAlias("lime");
		lime.addAlias("5");
		pink.addAlias("pink");
		pink.addAlias("6");
		gray.addAlias("gray");
		gray.addAlias("grey");
		gray.addAlias("7");
		light_gray.addAlias("light_gray");
		light_gray.addAlias("lightgray");
		light_gray.addAlias("light_grey");
		light_gray.addAlias("lightgrey");
		light_gray.addAlias("silver");
		light_gray.addAlias("8");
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
		
		// Each block-family slot holds the BlockType that replaceTypeCommand compares against and
		// writes; a family left unset on an entry is skipped by the null checks in the command
		// loop and in both classification helpers.
		white.setWool(BlockTypes.WHITE_WOOL);
		orange.setWool(BlockTypes.ORANGE_WOOL);
		magenta.setWool(BlockTypes.MAGENTA_WOOL);
		light_blue.setWool(BlockTypes.LIGHT_BLUE_WOOL);
		yellow.setWool(BlockTypes.YELLOW_WOOL);
		lime.setWool(BlockTypes.LIME_WOOL);
		pink.setWool(BlockTypes.PINK_WOOL);
		gray.setWool(BlockTypes.GRAY_WOOL);
		light_gray.setWool(BlockTypes.LIGHT_GRAY_WOOL);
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
		light_blue.setTerracotta(BlockTypes.LIGHT_BLUE_TERRACOTTA);
		yellow.setTerracotta(BlockTypes.YELLOW_TERRACOTTA);
		lime.setTerracotta(BlockTypes.LIME_TERRACOTTA);
		pink.setTerracotta(BlockTypes.PINK_TERRACOTTA);
		gray.setTerracotta(BlockTypes.GRAY_TERRACOTTA);
		light_gray.setTerracotta(BlockTypes.LIGHT_GRAY_TERRACOTTA);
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
		light_blue.setCarpet(BlockTypes.LIGHT_BLUE_CARPET);
		yellow.setCarpet(BlockTypes.YELLOW_CARPET);
		lime.setCarpet(BlockTypes.LIME_CARPET);
		pink.setCarpet(BlockTypes.PINK_CARPET);
		gray.setCarpet(BlockTypes.GRAY_CARPET);
		light_gray.setCarpet(BlockTypes.LIGHT_GRAY_CARPET);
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
		light_blue.setStainedGlass(BlockTypes.LIGHT_BLUE_STAINED_GLASS);
		yellow.setStainedGlass(BlockTypes.YELLOW_STAINED_GLASS);
		lime.setStainedGlass(BlockTypes.LIME_STAINED_GLASS);
		pink.setStainedGlass(BlockTypes.PINK_STAINED_GLASS);
		gray.setStainedGlass(BlockTypes.GRAY_STAINED_GLASS);
		light_gray.setStainedGlass(BlockTypes.LIGHT_GRAY_STAINED_GLASS);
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
		light_blue.setStainedGlassPane(BlockTypes.LIGHT_BLUE_STAINED_GLASS_PANE);
		yellow.setStainedGlassPane(BlockTypes.YELLOW_STAINED_GLASS_PANE);
		lime.setStainedGlassPane(BlockTypes.LIME_STAINED_GLASS_PANE);
		pink.setStainedGlassPane(BlockTypes.PINK_STAINED_GLASS_PANE);
		gray.setStainedGlassPane(BlockTypes.GRAY_STAINED_GLASS_PANE);
		light_gray.setStainedGlassPane(BlockTypes.LIGHT_GRAY_STAINED_GLASS_PANE);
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
		light_blue.setShulker(BlockTypes.LIGHT_BLUE_SHULKER_BOX);
		yellow.setShulker(BlockTypes.YELLOW_SHULKER_BOX);
		lime.setShulker(BlockTypes.LIME_SHULKER_BOX);
		pink.setShulker(BlockTypes.PINK_SHULKER_BOX);
		gray.setShulker(BlockTypes.GRAY_SHULKER_BOX);
		light_gray.setShulker(BlockTypes.LIGHT_GRAY_SHULKER_BOX);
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
		light_blue.setGlazedTerracotta(BlockTypes.LIGHT_BLUE_GLAZED_TERRACOTTA);
		yellow.setGlazedTerracotta(BlockTypes.YELLOW_GLAZED_TERRACOTTA);
		lime.setGlazedTerracotta(BlockTypes.LIME_GLAZED_TERRACOTTA);
		pink.setGlazedTerracotta(BlockTypes.PINK_GLAZED_TERRACOTTA);
		gray.setGlazedTerracotta(BlockTypes.GRAY_GLAZED_TERRACOTTA);
		light_gray.setGlazedTerracotta(BlockTypes.LIGHT_GRAY_GLAZED_TERRACOTTA);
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
		light_blue.setConcrete(BlockTypes.LIGHT_BLUE_CONCRETE);
		yellow.setConcrete(BlockTypes.YELLOW_CONCRETE);
		lime.setConcrete(BlockTypes.LIME_CONCRETE);
		pink.setConcrete(BlockTypes.PINK_CONCRETE);
		gray.setConcrete(BlockTypes.GRAY_CONCRETE);
		light_gray.setConcrete(BlockTypes.LIGHT_GRAY_CONCRETE);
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
		light_blue.setConcretePowder(BlockTypes.LIGHT_BLUE_CONCRETE_POWDER);
		yellow.setConcretePowder(BlockTypes.YELLOW_CONCRETE_POWDER);
		lime.setConcretePowder(BlockTypes.LIME_CONCRETE_POWDER);
		pink.setConcretePowder(BlockTypes.PINK_CONCRETE_POWDER);
		gray.setConcretePowder(BlockTypes.GRAY_CONCRETE_POWDER);
		light_gray.setConcretePowder(BlockTypes.LIGHT_GRAY_CONCRETE_POWDER);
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
		light_blue.setBed(BlockTypes.LIGHT_BLUE_BED);
		yellow.setBed(BlockTypes.YELLOW_BED);
		lime.setBed(BlockTypes.LIME_BED);
		pink.setBed(BlockTypes.PINK_BED);
		gray.setBed(BlockTypes.GRAY_BED);
		light_gray.setBed(BlockTypes.LIGHT_GRAY_BED);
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
		light_blue.setWallBanner(BlockTypes.LIGHT_BLUE_WALL_BANNER);
		yellow.setWallBanner(BlockTypes.YELLOW_WALL_BANNER);
		lime.setWallBanner(BlockTypes.LIME_WALL_BANNER);
		pink.setWallBanner(BlockTypes.PINK_WALL_BANNER);
		gray.setWallBanner(BlockTypes.GRAY_WALL_BANNER);
		light_gray.setWallBanner(BlockTypes.LIGHT_GRAY_WALL_BANNER);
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
		light_blue.setBanner(BlockTypes.LIGHT_BLUE_BANNER);
		yellow.setBanner(BlockTypes.YELLOW_BANNER);
		lime.setBanner(BlockTypes.LIME_BANNER);
		pink.setBanner(BlockTypes.PINK_BANNER);
		gray.setBanner(BlockTypes.GRAY_BANNER);
		light_gray.setBanner(BlockTypes.LIGHT_GRAY_BANNER);
		cyan.setBanner(BlockTypes.CYAN_BANNER);
		purple.setBanner(BlockTypes.PURPLE_BANNER);
		blue.setBanner(BlockTypes.BLUE_BANNER);
		brown.setBanner(BlockTypes.BROWN_BANNER);
		green.setBanner(BlockTypes.GREEN_BANNER);
		red.setBanner(BlockTypes.RED_BANNER);
		black.setBanner(BlockTypes.BLACK_BANNER);
		
		// Candle types are only assigned when Main.nmsManager.isAtLeastVersion(1, 17, 0) returns
		// true; otherwise every entry keeps its candle slot unset, and the getCandle() null checks
		// elsewhere make candles neither match nor get written.
		if(Main.nmsManager.isAtLeastVersion(1, 17, 0)) {
			white.setCandle(BlockTypes.WHITE_CANDLE);
			orange.setCandle(BlockTypes.ORANGE_CANDLE);
			magenta.setCandle(BlockTypes.MAGENTA_CANDLE);
			light_blue.setCandle(BlockTypes.LIGHT_BLUE_CANDLE);
			yellow.setCandle(BlockTypes.YELLOW_CANDLE);
			lime.setCandle(BlockTypes.LIME_CANDLE);
			pink.setCandle(BlockTypes.PINK_CANDLE);
			gray.setCandle(BlockTypes.GRAY_CANDLE);
			light_gray.setCandle(BlockTypes.LIGHT_GRAY_CANDLE);
			cyan.setCandle(BlockTypes.CYAN_CANDLE);
			purple.setCandle(BlockTypes.PURPLE_CANDLE);
			blue.setCandle(BlockTypes.BLUE_CANDLE);
			brown.setCandle(BlockTypes.BROWN_CANDLE);
			green.setCandle(BlockTypes.GREEN_CANDLE);
			red.setCandle(BlockTypes.RED_CANDLE);
			black.setCandle(BlockTypes.BLACK_CANDLE);
		}
		
		// The add order fixes the scan order of every lookup and matches the numeric aliases, so
		// the entry at index i is the one aliased by the string of i.
		colors.add(white);
		colors.add(orange);
		colors.add(magenta);
		colors.add(light_blue);
		colors.add(yellow);
		colors.add(lime);
		colors.add(pink);
		colors.add(gray);
		colors.add(light_gray);
		colors.add(cyan);
		colors.add(purple);
		colors.add(blue);
		colors.add(brown);
		colors.add(green);
		colors.add(red);
		colors.add(black);
	}
	
	// Runs the recolor. A position is changed only when its block type equals a family member of
	// the source color and the target color has a member of that same family; the first family
	// that matches ends the checks for that position, even when nothing gets written. Example: /cr
	// red blue turns RED_WOOL into BLUE_WOOL, leaves stone alone, and leaves a red candle
	// untouched whenever the candle slots were never filled. The -g and -b switches only skip the
	// glazed terracotta and banner checks.
	@Command(
			name = "replaceColor",
			aliases = { "/colorreplace", "/cr", "/colorchanger", "cr" },
			desc = "Replace any color to another color.",
			descFooter = "Replace any color to another color.\n -g flag prevents glazed terracotta\n -b flag prevents banners from being replaced"
	)
	@CommandPermissions("garnetor.tool.colorreplace")
	@Logging(Logging.LogMode.REGION)
	public void replaceTypeCommand(Player player, @Selection Region region, EditSession session, @Arg(desc = "from", def = "invalid") String from,  @Arg(desc = "to", def = "invalid") String to, @Switch(name = 'b', desc="The -b flag prevents banners from being replaced.") boolean preventBanner, @Switch(name = 'g', desc="The -g flag prevents glazed terracotta from being replaced.") boolean preventGlazed) throws MaxChangedBlocksException {
		// Only cuboid selections are handled; any other region shape returns here with no message
		// and no changes.
		if(!(region instanceof CuboidRegion)) return;
		// An omitted argument arrives as the default "invalid", which is no alias, so getColor
		// returns INVALID and the menu opens instead of editing; an unknown word such as "teal" or
		// a number like "16" takes the same path.
		if(from.equals("") || getColor(from).equals(ColorEnum.INVALID)){
			// Opening the menu is handed to the Bukkit scheduler so the inventory call runs on the
			// main server thread; the command body returns at once without waiting for it.
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {
				public void run() {
					// The Bukkit player is found again by name from the WorldEdit player, because
					// the menu API takes a Bukkit player.
					Menu.COLOR_REPLACE.open(Bukkit.getPlayer(player.getName()));
				}
			});
			return;
		}
		// Reached only with a valid source color, so the lookup inside the task below yields a
		// real entry rather than null.
		if(to.equals("") || getColor(to).equals(ColorEnum.INVALID)){
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {
				public void run() {
					// Stores the already-resolved source entry under the player's UUID in the
					// provider's shared map before the same menu is opened, so the source choice
					// is kept for whatever the menu does next.
					ColorReplaceProvider.colorReplaceFrom.put(player.getUniqueId(), getColorReplace(getColor(from)));
					Menu.COLOR_REPLACE.open(Bukkit.getPlayer(player.getName()));
				}
			});
			return;
		}
		
		// Called once per run that passes both color checks, before any block is read or written.
		Main.main.toolUsed();
		CuboidRegion selection = (CuboidRegion) region;
		
		// Both lookups return non-null here, because both names were checked against the alias
		// table above and each color in the enum branch maps back to exactly one entry.
		ColorReplace trFrom = getColorReplace(getColor(from));
		ColorReplace trTo = getColorReplace(getColor(to));
		
		// The iterator is built from the two selection corners; the loop pulls exactly sI.size()
		// positions from it with next(), so the index x only counts steps and is never used as a
		// coordinate.
		SelectionIterator sI = Math3D.getIterator(selection.getPos1().toVector3(), selection.getPos2().toVector3());
		for (int x = 0; x < sI.size(); x++) {
			Vector3 v = sI.next();
			// The current state is read once per position and reused by every family check below,
			// so each position is classified against its state before this run touched it.
			BlockState block = session.getBlock(v.toBlockPoint());

			// Wool, terracotta, carpet, stained glass, concrete and concrete powder have no
			// block-state properties, so these branches write the target BlockType directly
			// instead of copying properties across.
			if (trFrom.getWool() != null && trFrom.getWool().equals(block.getBlockType())) {
				if (trTo.getWool() != null){
					session.setBlock(v.toBlockPoint(), trTo.getWool());
				}
				// The continue also fires when the target has no wool member, so a matched block
				// is left unchanged and no later family is tried for it.
				continue;
			}
			if (trFrom.getTerracotta() != null && trFrom.getTerracotta().equals(block.getBlockType())) {
				if (trTo.getTerracotta() != null){
					session.setBlock(v.toBlockPoint(), trTo.getTerracotta());
				}
				continue;
			}
			if (trFrom.getCarpet() != null && trFrom.getCarpet().equals(block.getBlockType())) {
				if (trTo.getCarpet() != null){
					session.setBlock(v.toBlockPoint(), trTo.getCarpet());
				}
				continue;
			}
			if (trFrom.getStainedGlass() != null && trFrom.getStainedGlass().equals(block.getBlockType())) {
				if (trTo.getStainedGlass() != null){
					session.setBlock(v.toBlockPoint(), trTo.getStainedGlass());
				}
				continue;
			}
			if (trFrom.getConcrete() != null && trFrom.getConcrete().equals(block.getBlockType())) {
				if (trTo.getConcrete() != null){
					session.setBlock(v.toBlockPoint(), trTo.getConcrete());
				}
				continue;
			}
			if (trFrom.getConcretePowder() != null && trFrom.getConcretePowder().equals(block.getBlockType())) {
				if (trTo.getConcretePowder() != null){
					session.setBlock(v.toBlockPoint(), trTo.getConcretePowder());
				}
				continue;
			}
			// Panes, candles, beds, shulker boxes, glazed terracotta and both banner kinds carry
			// block-state properties, so these branches start from the target's default state and
			// copy each property value of the old block onto it.
			if (trFrom.getStainedGlassPane() != null && trFrom.getStainedGlassPane().equals(block.getBlockType())) {
				if (trTo.getStainedGlassPane() != null){
					// Copying property by property keeps values such as pane connections, candle
					// count or facing; writing the bare target type would reset them to the
					// defaults.
					BlockState blockState = trTo.getStainedGlassPane().getDefaultState();
					// The source and target belong to the same family, so they share property
					// keys, and every key read from the old block is valid on the new one.
					for(Property key: block.getStates().keySet() ){
						blockState = blockState.with(key, block.getStates().get(key));
					}
					session.setBlock(v.toBlockPoint(), blockState);
				}
				continue;
			}
			if (trFrom.getCandle() != null && trFrom.getCandle().equals(block.getBlockType())) {
				if (trTo.getCandle() != null){
					BlockState blockState = trTo.getCandle().getDefaultState();
					for(Property key: block.getStates().keySet() ){
						blockState = blockState.with(key, block.getStates().get(key));
					}
					session.setBlock(v.toBlockPoint(), blockState);
				}
				continue;
			}
			// Beds go through applyBlock on the position rather than a plain state write, the same
			// way both banner branches do.
			if (trFrom.getBed() != null && trFrom.getBed().equals(block.getBlockType())) {
				if (trTo.getBed() != null){
					BlockState blockState = trTo.getBed().getDefaultState();
					for(Property key: block.getStates().keySet() ){
						blockState = blockState.with(key, block.getStates().get(key));
					}
					// Only the bed part at this position is written; its other half is recolored
					// only when the iteration also reaches that position and it matches the same
					// check.
					session.setBlock(v.toBlockPoint(), blockState.applyBlock(v.toBlockPoint()));
				}
				continue;
			}
			// Shulker box properties are copied like the others; the box's contents are not
			// touched by this code, only its state is rebuilt from the target's default.
			if (trFrom.getShulker() != null && trFrom.getShulker().equals(block.getBlockType())) {
				if (trTo.getShulker() != null){
					BlockState blockState = trTo.getShulker().getDefaultState();
					for(Property key: block.getStates().keySet() ){
						blockState = blockState.with(key, block.getStates().get(key));
					}
					session.setBlock(v.toBlockPoint(), blockState);
				}
				continue;
			}
			// With -g set this branch is skipped, and a glazed terracotta block then falls through
			// the banner checks, which cannot match it, so it stays as it is.
			if (!preventGlazed && trFrom.getGlazedTerracotta() != null && trFrom.getGlazedTerracotta().equals(block.getBlockType())) {
				if (trTo.getGlazedTerracotta() != null){
					BlockState blockState = trTo.getGlazedTerracotta().getDefaultState();
					for(Property key: block.getStates().keySet() ){
						blockState = blockState.with(key, block.getStates().get(key));
					}
					session.setBlock(v.toBlockPoint(), blockState);
				}
				continue;
			}
			// With -b set this branch and the wall banner branch below are both skipped, so no
			// banner of either kind is changed.
			if (!preventBanner && trFrom.getBanner() != null && trFrom.getBanner().equals(block.getBlockType())) {
				if (trTo.getBanner() != null){
					// banners carrying patterns are left untouched
					ListBinaryTag tag = session.getFullBlock(v.toBlockPoint()).getNbt().getList("Patterns");
					// A list that is absent or empty counts as a plain banner; any size above zero
					// makes this continue skip the position with no write.
					if(tag != null && tag.size() != 0) continue;
					// The full block with its NBT is fetched only after the source type matched
					// and the target has a banner, so the NBT read happens for banner positions
					// alone.
					BlockState blockState = trTo.getBanner().getDefaultState();
					for(Property key: block.getStates().keySet() ){
						blockState = blockState.with(key, block.getStates().get(key));
					}
					session.setBlock(v.toBlockPoint(), blockState.applyBlock(v.toBlockPoint()));
				}
				continue;
			}
			// Wall banners repeat the standing banner logic but exit early through a continue when
			// the target has no wall banner, leaving the block unchanged either way.
			if (!preventBanner && trFrom.getWallBanner() != null && trFrom.getWallBanner().equals(block.getBlockType())) {
				if (trTo.getWallBanner() == null) continue;
				// Same pattern test as for standing banners: a wall banner carrying one or more
				// patterns is skipped.
				ListBinaryTag tag = session.getFullBlock(v.toBlockPoint()).getNbt().getList("Patterns");
				if(tag != null && tag.size() != 0) continue;
				BlockState blockState = trTo.getWallBanner().getDefaultState();
				for(Property key: block.getStates().keySet() ){
					blockState = blockState.with(key, block.getStates().get(key));
				}
				session.setBlock(v.toBlockPoint(), blockState.applyBlock(v.toBlockPoint()));
				continue;
			}
		}
		// Reports the session's change count, which counts the writes done in the loop; positions
		// skipped by a continue add nothing.
		player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", session.getBlockChangeCount()));
	}
	
	// Compares the argument to every alias of every entry ignoring case and returns the first
	// match's color. Example: "GREY" and "Grey" both reach the gray entry and return GRAY, while
	// "" or "invalid" match nothing and return INVALID.
	public ColorEnum getColor(String namecolor){
		for(ColorReplace tr: colors){
			for(String s: tr.getAliases()){
				if(s.equalsIgnoreCase(namecolor)) return tr.getColor();
			}
		}
		// INVALID is the sentinel every caller tests for; the command treats it as the cue to open
		// the menu.
		return ColorEnum.INVALID;
	}
	
	// Classifies a block by color using identity comparison of block types, scanning entries in
	// list order and, within an entry, the families in a fixed order. Example: RED_BED matches the
	// red entry's bed slot and returns RED; stone or air match nothing and return INVALID.
	public ColorEnum getColor(BaseBlock baseBlock){
		for(ColorReplace cr: colors){
			// Each family slot is null-checked first, so entries whose candle slot was never set
			// are simply passed over.
			if(cr.getWool() != null && cr.getWool() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getShulker() != null && cr.getShulker() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getCandle() != null && cr.getCandle() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getConcrete() != null && cr.getConcrete() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getConcretePowder() != null && cr.getConcretePowder() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getCarpet() != null && cr.getCarpet() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getBed() != null && cr.getBed() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getStainedGlassPane() != null && cr.getStainedGlassPane() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getStainedGlass() != null && cr.getStainedGlass() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getWallBanner() != null && cr.getWallBanner() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getBanner() != null && cr.getBanner() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getTerracotta() != null && cr.getTerracotta() == baseBlock.getBlockType()) return cr.getColor();
			if(cr.getGlazedTerracotta() != null && cr.getGlazedTerracotta() == baseBlock.getBlockType()) return cr.getColor();
		}
		// Reached for any block type that no entry holds in any family slot.
		return ColorEnum.INVALID;
	}
	
	// Classifies a block by family rather than color, checking families in the same order as the
	// color lookup above. Air returns INVALID straight away; a non-air block that matches no
	// entry, such as stone, falls through and returns CONCRETE.
	public ColorBlockTypeEnum getColorBlockType(BaseBlock baseBlock){
		// Air is handled before the scan, so only air gives INVALID from this method.
		if(baseBlock.getMaterial().isAir()) return ColorBlockTypeEnum.INVALID;
		for(ColorReplace cr: colors){
			if(cr.getWool() != null && cr.getWool() == baseBlock.getBlockType())  return ColorBlockTypeEnum.WOOL;
			if(cr.getShulker() != null && cr.getShulker() == baseBlock.getBlockType())  return ColorBlockTypeEnum.SHULKER;
			if(cr.getCandle() != null && cr.getCandle() == baseBlock.getBlockType())  return ColorBlockTypeEnum.CANDLE;
			if(cr.getConcrete() != null && cr.getConcrete() == baseBlock.getBlockType())  return ColorBlockTypeEnum.CONCRETE;
			if(cr.getConcretePowder() != null && cr.getConcretePowder() == baseBlock.getBlockType())  return ColorBlockTypeEnum.CONCRETE_POWDER;
			if(cr.getCarpet() != null && cr.getCarpet() == baseBlock.getBlockType())  return ColorBlockTypeEnum.CARPET;
			if(cr.getBed() != null && cr.getBed() == baseBlock.getBlockType())  return ColorBlockTypeEnum.BED;
			if(cr.getStainedGlassPane() != null && cr.getStainedGlassPane() == baseBlock.getBlockType())  return ColorBlockTypeEnum.STAINED_GLASS_PANE;
			if(cr.getStainedGlass() != null && cr.getStainedGlass() == baseBlock.getBlockType())  return ColorBlockTypeEnum.STAINED_GLASS;
			if(cr.getWallBanner() != null && cr.getWallBanner() == baseBlock.getBlockType())  return ColorBlockTypeEnum.WALL_BANNER;
			if(cr.getBanner() != null && cr.getBanner() == baseBlock.getBlockType())  return ColorBlockTypeEnum.BANNER;
			if(cr.getTerracotta() != null && cr.getTerracotta() == baseBlock.getBlockType())  return ColorBlockTypeEnum.TERRACOTTA;
			if(cr.getGlazedTerracotta() != null && cr.getGlazedTerracotta() == baseBlock.getBlockType())  return ColorBlockTypeEnum.GLAZED_TERRACOTTA;
		}
		// The result for every unmatched non-air block, which makes it indistinguishable here from
		// real concrete.
		return ColorBlockTypeEnum.CONCRETE;
	}
	
	// Linear search by color; returns the first entry whose color equals the argument, and null
	// for INVALID or for any color no entry was built with.
	public ColorReplace getColorReplace(ColorEnum type){
		for(ColorReplace tr: colors){
			if(tr.getColor().equals(type)) return tr;
		}
		// Callers must handle null; replaceTypeCommand only calls this with colors that already
		// passed the alias check, so it never sees null there.
		return null;
	}
}
