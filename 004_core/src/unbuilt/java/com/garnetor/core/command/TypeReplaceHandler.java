/*
 * Replaces one family of building blocks with another inside a player's cuboid selection, keeping
 * each shape paired: stairs become stairs, slabs become slabs, fences become fences, and so on.
 * The constructor fills a static list of TypeReplace entries, each holding string aliases and one
 * block type per shape, and adds some entries only when the server version check passes. The
 * replace command turns its "from" and "to" arguments into list entries through getType(String)
 * and getTypeReplace. If either argument does not resolve, it opens a chooser menu on the main
 * thread instead. Otherwise it walks every position of the selection's bounding box and swaps each
 * matching block, copying state properties for shaped blocks. The list is shared by every caller
 * and is null until a TypeReplaceHandler has been constructed, so the static accessors and lookups
 * need that to happen first.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.BlockTypeEnum;
import com.garnetor.core.enums.TypeEnum;
import com.garnetor.core.menus.Menu;
import com.garnetor.core.menus.TypeReplaceProvider;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.object.TypeReplace;
import com.garnetor.core.util.Math3D;
import com.garnetor.core.util.NMSUtil;
import com.garnetor.utils.XMaterial;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class TypeReplaceHandler {

	/**
	 * Shared registry of replaceable families, in insertion order. Every lookup in this class
	 * scans it front to back and stops at the first hit, so the order entries are added in decides
	 * which entry wins when aliases or block types appear in more than one entry. Each constructor
	 * call replaces it with a fresh list.
	 */
	private static List<TypeReplace> types;

	/**
	 * Returns the live list itself, so anything a caller adds to or removes from it changes what
	 * the command and lookups see.
	 */
	public static List<TypeReplace> getTypes() {
		return types;
	}

	/**
	 * Collects the first alias of every entry in list order; the oak entry, for example,
	 * contributes "oak_planks". Each entry built in the constructor adds at least one alias, which
	 * get(0) depends on. Calling this before any constructor has run fails, because the list is
	 * still null.
	 */
	public static Stream<String> getTypesStream() {
		List<String> typesList = new ArrayList<>();

		for (TypeReplace typeReplace : getTypes()) {
			typesList.add(typeReplace.getAliases().get(0));
		}

		return typesList.stream();
	}

	/**
	 * Rebuilds the registry from scratch. Version-gated families are simply left out on older
	 * servers, so their aliases resolve to INVALID there and the command falls back to the menu.
	 * Within each entry, the first addAlias call sets the name getTypesStream exposes.
	 */
	public TypeReplaceHandler(WorldEdit worldEdit) {
		types = new ArrayList<>();

		// OAK
		TypeReplace oak = new TypeReplace(TypeEnum.OAK, Material.OAK_PLANKS);
		// Aliases are compared case-insensitively by getType(String), so "OAK_PLANKS" or "Oak"
		// also resolve to this entry.
		oak.addAlias("oak_planks");
		oak.addAlias("oakplanks");
		oak.addAlias("oak");
		oak.addAlias("5");
		oak.addAlias("5:0");
		// Shape slots that are never set for an entry are treated by the command's null checks as
		// absent. A block in such a shape is neither recognised as a source nor produced as a
		// target.
		oak.setBlock(BlockTypes.OAK_PLANKS);
		oak.setStairs(BlockTypes.OAK_STAIRS);
		oak.setSlab(BlockTypes.OAK_SLAB);
		oak.setFence(BlockTypes.OAK_FENCE);
		oak.setFenceGate(BlockTypes.OAK_FENCE_GATE);
		oak.setTrapdoor(BlockTypes.OAK_TRAPDOOR);
		oak.setPressurePlate(BlockTypes.OAK_PRESSURE_PLATE);
		oak.setButton(BlockTypes.OAK_BUTTON);

		// Oak is the first entry in the list, so it wins any alias or block-type tie against later
		// entries.
		types.add(oak);

		// SPRUCE
		TypeReplace spruce = new TypeReplace(TypeEnum.SPRUCE, Material.SPRUCE_PLANKS);
		spruce.addAlias("spruce_planks");
		spruce.addAlias("spruceplanks");
		spruce.addAlias("spruce");
		spruce.addAlias("5:1");
		spruce.setBlock(BlockTypes.SPRUCE_PLANKS);
		spruce.setStairs(BlockTypes.SPRUCE_STAIRS);
		spruce.setSlab(BlockTypes.SPRUCE_SLAB);
		spruce.setFence(BlockTypes.SPRUCE_FENCE);
		spruce.setFenceGate(BlockTypes.SPRUCE_FENCE_GATE);
		spruce.setTrapdoor(BlockTypes.SPRUCE_TRAPDOOR);
		spruce.setPressurePlate(BlockTypes.SPRUCE_PRESSURE_PLATE);
		spruce.setButton(BlockTypes.SPRUCE_BUTTON);

		types.add(spruce);

		// BIRCH
		TypeReplace birch = new TypeReplace(TypeEnum.BIRCH, Material.BIRCH_PLANKS);
		birch.addAlias("birch_planks");
		birch.addAlias("birchplanks");
		birch.addAlias("birch");
		birch.addAlias("5:2");
		birch.setBlock(BlockTypes.BIRCH_PLANKS);
		birch.setStairs(BlockTypes.BIRCH_STAIRS);
		birch.setSlab(BlockTypes.BIRCH_SLAB);
		birch.setFence(BlockTypes.BIRCH_FENCE);
		birch.setFenceGate(BlockTypes.BIRCH_FENCE_GATE);
		birch.setTrapdoor(BlockTypes.BIRCH_TRAPDOOR);
		birch.setPressurePlate(BlockTypes.BIRCH_PRESSURE_PLATE);
		birch.setButton(BlockTypes.BIRCH_BUTTON);

		types.add(birch);

		// JUNGLE
		TypeReplace jungle = new TypeReplace(TypeEnum.JUNGLE, Material.JUNGLE_PLANKS);
		jungle.addAlias("jungle_planks");
		jungle.addAlias("jungleplanks");
		jungle.addAlias("jungle");
		jungle.addAlias("5:3");
		jungle.setBlock(BlockTypes.JUNGLE_PLANKS);
		jungle.setStairs(BlockTypes.JUNGLE_STAIRS);
		jungle.setSlab(BlockTypes.JUNGLE_SLAB);
		jungle.setFence(BlockTypes.JUNGLE_FENCE);
		jungle.setFenceGate(BlockTypes.JUNGLE_FENCE_GATE);
		jungle.setTrapdoor(BlockTypes.JUNGLE_TRAPDOOR);
		jungle.setPressurePlate(BlockTypes.JUNGLE_PRESSURE_PLATE);
		jungle.setButton(BlockTypes.JUNGLE_BUTTON);

		types.add(jungle);

		// ACACIA
		TypeReplace acacia = new TypeReplace(TypeEnum.ACACIA, Material.ACACIA_PLANKS);
		acacia.addAlias("acacia_planks");
		acacia.addAlias("acaciaplanks");
		acacia.addAlias("acacia");
		acacia.addAlias("5:4");
		acacia.setBlock(BlockTypes.ACACIA_PLANKS);
		acacia.setStairs(BlockTypes.ACACIA_STAIRS);
		acacia.setSlab(BlockTypes.ACACIA_SLAB);
		acacia.setFence(BlockTypes.ACACIA_FENCE);
		acacia.setFenceGate(BlockTypes.ACACIA_FENCE_GATE);
		acacia.setTrapdoor(BlockTypes.ACACIA_TRAPDOOR);
		acacia.setPressurePlate(BlockTypes.ACACIA_PRESSURE_PLATE);
		acacia.setButton(BlockTypes.ACACIA_BUTTON);

		types.add(acacia);

		// DARK_OAK
		TypeReplace dark_oak = new TypeReplace(TypeEnum.DARK_OAK, Material.DARK_OAK_PLANKS);
		dark_oak.addAlias("dark_oak_planks");
		dark_oak.addAlias("darkoak_planks");
		dark_oak.addAlias("darkoakplanks");
		dark_oak.addAlias("dark_oak");
		dark_oak.addAlias("darkoak");
		dark_oak.addAlias("5:5");
		dark_oak.setBlock(BlockTypes.DARK_OAK_PLANKS);
		dark_oak.setStairs(BlockTypes.DARK_OAK_STAIRS);
		dark_oak.setSlab(BlockTypes.DARK_OAK_SLAB);
		dark_oak.setFence(BlockTypes.DARK_OAK_FENCE);
		dark_oak.setFenceGate(BlockTypes.DARK_OAK_FENCE_GATE);
		dark_oak.setTrapdoor(BlockTypes.DARK_OAK_TRAPDOOR);
		dark_oak.setPressurePlate(BlockTypes.DARK_OAK_PRESSURE_PLATE);
		dark_oak.setButton(BlockTypes.DARK_OAK_BUTTON);

		types.add(dark_oak);
		
		// MANGROVE
		if (NMSUtil.isAtLeastVersion(1, 19, 0)) {
			TypeReplace mangrove = new TypeReplace(TypeEnum.MANGROVE, Material.MANGROVE_PLANKS);
			mangrove.addAlias("mangrove_planks");
			mangrove.addAlias("mangroveplanks");
			mangrove.addAlias("mangrove");
			mangrove.addAlias("5:6");
			mangrove.setBlock(BlockTypes.MANGROVE_PLANKS);
			mangrove.setStairs(BlockTypes.MANGROVE_STAIRS);
			mangrove.setSlab(BlockTypes.MANGROVE_SLAB);
			mangrove.setFence(BlockTypes.MANGROVE_FENCE);
			mangrove.setFenceGate(BlockTypes.MANGROVE_FENCE_GATE);
			mangrove.setTrapdoor(BlockTypes.MANGROVE_TRAPDOOR);
			mangrove.setPressurePlate(BlockTypes.MANGROVE_PRESSURE_PLATE);
			mangrove.setButton(BlockTypes.MANGROVE_BUTTON);

			types.add(mangrove);
		}

		// BAMBOO
		if (NMSUtil.isAtLeastVersion(1, 20, 0)) {
			// BAMBOO
			TypeReplace bamboo = new TypeReplace(TypeEnum.BAMBOO, Material.BAMBOO_PLANKS);
			bamboo.addAlias("bamboo_planks");
			bamboo.addAlias("bambooplanks");
			bamboo.addAlias("bamboo");
			bamboo.addAlias("5:8");
			bamboo.setBlock(BlockTypes.BAMBOO_PLANKS);
			bamboo.setStairs(BlockTypes.BAMBOO_STAIRS);
			bamboo.setSlab(BlockTypes.BAMBOO_SLAB);
			bamboo.setFence(BlockTypes.BAMBOO_FENCE);
			bamboo.setFenceGate(BlockTypes.BAMBOO_FENCE_GATE);
			bamboo.setTrapdoor(BlockTypes.BAMBOO_TRAPDOOR);
			bamboo.setPressurePlate(BlockTypes.BAMBOO_PRESSURE_PLATE);
			bamboo.setButton(BlockTypes.BAMBOO_BUTTON);

			types.add(bamboo);

			// BAMBOO MOSAIC
			TypeReplace bambooMosaic = new TypeReplace(TypeEnum.BAMBOO_MOSAIC, Material.BAMBOO_MOSAIC);
			bambooMosaic.addAlias("bamboo_mosaic");
			bambooMosaic.addAlias("bamboomosaic");
			bambooMosaic.addAlias("mosaicbamboo");
			bambooMosaic.addAlias("5:9");
			bambooMosaic.setBlock(BlockTypes.BAMBOO_MOSAIC);
			bambooMosaic.setStairs(BlockTypes.BAMBOO_MOSAIC_STAIRS);
			bambooMosaic.setSlab(BlockTypes.BAMBOO_MOSAIC_SLAB);

			types.add(bambooMosaic);

			// CHERRY
			TypeReplace cherry = new TypeReplace(TypeEnum.CHERRY, Material.CHERRY_PLANKS);
			cherry.addAlias("cherry_planks");
			cherry.addAlias("cherryplanks");
			cherry.addAlias("cherry");
			cherry.addAlias("5:7");
			cherry.setBlock(BlockTypes.CHERRY_PLANKS);
			cherry.setStairs(BlockTypes.CHERRY_STAIRS);
			cherry.setSlab(BlockTypes.CHERRY_SLAB);
			cherry.setFence(BlockTypes.CHERRY_FENCE);
			cherry.setFenceGate(BlockTypes.CHERRY_FENCE_GATE);
			cherry.setTrapdoor(BlockTypes.CHERRY_TRAPDOOR);
			cherry.setPressurePlate(BlockTypes.CHERRY_PRESSURE_PLATE);
			cherry.setButton(BlockTypes.CHERRY_BUTTON);

			types.add(cherry);
		}
		
		// STONE
		TypeReplace stone = new TypeReplace(TypeEnum.STONE, Material.STONE);
		stone.addAlias("stone");
		stone.addAlias("1");
		stone.setBlock(BlockTypes.STONE);
		stone.setSlab(BlockTypes.STONE_SLAB);
		stone.setStairs(BlockTypes.STONE_STAIRS);
		stone.setPressurePlate(BlockTypes.STONE_PRESSURE_PLATE);
		stone.setButton(BlockTypes.STONE_BUTTON);

		types.add(stone);

		// SMOOTH STONE
		TypeReplace smooth = new TypeReplace(TypeEnum.SMOOTH_STONE, Material.SMOOTH_STONE);
		smooth.addAlias("smooth_stone");
		smooth.addAlias("smoothstone");
		smooth.addAlias("43:8");
		smooth.setBlock(BlockTypes.SMOOTH_STONE);
		smooth.setSlab(BlockTypes.SMOOTH_STONE_SLAB);

		types.add(smooth);

		// GRANITE
		TypeReplace granite = new TypeReplace(TypeEnum.GRANITE, Material.GRANITE);
		granite.addAlias("granite");
		granite.addAlias("1:1");
		granite.setBlock(BlockTypes.GRANITE);
		granite.setSlab(BlockTypes.GRANITE_SLAB);
		granite.setStairs(BlockTypes.GRANITE_STAIRS);
		granite.setWall(BlockTypes.GRANITE_WALL);

		types.add(granite);

		// The variable is reused for the polished variant. The plain granite object is already in
		// the list, so reassigning the variable does not change it.
		granite = new TypeReplace(TypeEnum.POLISHED_GRANITE, Material.POLISHED_GRANITE);
		granite.addAlias("polished_granite");
		granite.addAlias("1:2");
		granite.setBlock(BlockTypes.POLISHED_GRANITE);
		granite.setSlab(BlockTypes.POLISHED_GRANITE_SLAB);
		granite.setStairs(BlockTypes.POLISHED_GRANITE_STAIRS);

		types.add(granite);

		// DIORITE
		TypeReplace diorite = new TypeReplace(TypeEnum.DIORITE, Material.DIORITE);
		diorite.addAlias("diorite");
		diorite.addAlias("1:3");
		diorite.setBlock(BlockTypes.DIORITE);
		diorite.setSlab(BlockTypes.DIORITE_SLAB);
		diorite.setStairs(BlockTypes.DIORITE_STAIRS);
		diorite.setWall(BlockTypes.DIORITE_WALL);

		types.add(diorite);

		diorite = new TypeReplace(TypeEnum.POLISHED_DIORITE, Material.POLISHED_DIORITE);
		diorite.addAlias("polished_diorite");
		diorite.addAlias("1:4");
		diorite.setBlock(BlockTypes.POLISHED_DIORITE);
		diorite.setSlab(BlockTypes.POLISHED_DIORITE_SLAB);
		diorite.setStairs(BlockTypes.POLISHED_DIORITE_STAIRS);

		types.add(diorite);

		// ANDESITE
		TypeReplace andesite = new TypeReplace(TypeEnum.ANDESITE, Material.ANDESITE);
		andesite.addAlias("andesite");
		andesite.addAlias("1:5");
		andesite.setBlock(BlockTypes.ANDESITE);
		andesite.setSlab(BlockTypes.ANDESITE_SLAB);
		andesite.setStairs(BlockTypes.ANDESITE_STAIRS);
		andesite.setWall(BlockTypes.ANDESITE_WALL);

		types.add(andesite);

		andesite = new TypeReplace(TypeEnum.POLISHED_ANDESITE, Material.POLISHED_ANDESITE);
		andesite.addAlias("polished_andesite");
		andesite.addAlias("1:6");
		andesite.setBlock(BlockTypes.POLISHED_ANDESITE);
		andesite.setSlab(BlockTypes.POLISHED_ANDESITE_SLAB);
		andesite.setStairs(BlockTypes.POLISHED_ANDESITE_STAIRS);

		types.add(andesite);

		// COBBLESTONE
		TypeReplace cobblestone = new TypeReplace(TypeEnum.COBBLESTONE, Material.COBBLESTONE);
		cobblestone.addAlias("cobblestone");
		cobblestone.addAlias("cobble");
		cobblestone.addAlias("4");
		cobblestone.setBlock(BlockTypes.COBBLESTONE);
		cobblestone.setStairs(BlockTypes.COBBLESTONE_STAIRS);
		cobblestone.setSlab(BlockTypes.COBBLESTONE_SLAB);
		cobblestone.setWall(BlockTypes.COBBLESTONE_WALL);

		types.add(cobblestone);

		// MOSSY COBBLESTONE
		TypeReplace mossycobblestone = new TypeReplace(TypeEnum.MOSSY_COBBLESTONE, Material.MOSSY_COBBLESTONE);
		mossycobblestone.addAlias("mossy_cobblestone");
		mossycobblestone.addAlias("mossy_cobble");
		mossycobblestone.addAlias("mossy");
		mossycobblestone.addAlias("mossycobble");
		mossycobblestone.addAlias("mossycobblestone");
		mossycobblestone.addAlias("48");
		mossycobblestone.setBlock(BlockTypes.MOSSY_COBBLESTONE);
		mossycobblestone.setSlab(BlockTypes.MOSSY_COBBLESTONE_SLAB);
		mossycobblestone.setStairs(BlockTypes.MOSSY_COBBLESTONE_STAIRS);
		mossycobblestone.setWall(BlockTypes.MOSSY_COBBLESTONE_WALL);

		types.add(mossycobblestone);

		// MOSSY STONE BRICK
		TypeReplace mossy = new TypeReplace(TypeEnum.MOSSY_STONEBRICK, Material.MOSSY_STONE_BRICKS);
		mossy.addAlias("mossy_stonebrick");
		mossy.addAlias("mossystonebrick");
		mossy.addAlias("98:1");
		mossy.setBlock(BlockTypes.MOSSY_STONE_BRICKS);
		mossy.setSlab(BlockTypes.MOSSY_STONE_BRICK_SLAB);
		mossy.setStairs(BlockTypes.MOSSY_STONE_BRICK_STAIRS);
		mossy.setWall(BlockTypes.MOSSY_STONE_BRICK_WALL);

		types.add(mossy);

		// SANDSTONE
		TypeReplace sandstone = new TypeReplace(TypeEnum.SANDSTONE, Material.SANDSTONE);
		sandstone.addAlias("sandstone");
		sandstone.addAlias("24");
		sandstone.setBlock(BlockTypes.SANDSTONE);
		sandstone.setStairs(BlockTypes.SANDSTONE_STAIRS);
		sandstone.setSlab(BlockTypes.SANDSTONE_SLAB);
		sandstone.setWall(BlockTypes.SANDSTONE_WALL);
		// Chiseled sandstone is also the chiseled slot of the cut sandstone entry. When a chiseled
		// sandstone block is classified, getType(BaseBlock) returns SANDSTONE, because that entry
		// comes first.
		sandstone.setChiseled(BlockTypes.CHISELED_SANDSTONE);

		types.add(sandstone);

		// CUT SANDSTONE
		TypeReplace cutsandstone = new TypeReplace(TypeEnum.CUT_SANDSTONE, Material.CUT_SANDSTONE);
		cutsandstone.addAlias("cut_sandstone");
		cutsandstone.addAlias("cutsandstone");
		cutsandstone.addAlias("24:2");
		cutsandstone.setBlock(BlockTypes.CUT_SANDSTONE);
		cutsandstone.setSlab(BlockTypes.CUT_SANDSTONE_SLAB);
		cutsandstone.setChiseled(BlockTypes.CHISELED_SANDSTONE);

		types.add(cutsandstone);

		// SMOOTH SANDSTONE
		TypeReplace smoothsandstone = new TypeReplace(TypeEnum.SMOOTH_SANDSTONE, Material.SMOOTH_SANDSTONE);
		smoothsandstone.addAlias("smooth_sandstone");
		smoothsandstone.addAlias("smoothsandstone");
		// This entry has no numeric alias, so it can only be named by its two text aliases.
		smoothsandstone.setBlock(BlockTypes.SMOOTH_SANDSTONE);
		smoothsandstone.setSlab(BlockTypes.SMOOTH_SANDSTONE_SLAB);
		smoothsandstone.setStairs(BlockTypes.SMOOTH_SANDSTONE_STAIRS);

		types.add(smoothsandstone);

		// BRICKS
		TypeReplace brick = new TypeReplace(TypeEnum.BRICK, Material.BRICKS);
		brick.addAlias("brick");
		brick.addAlias("bricks");
		brick.addAlias("45");
		brick.setBlock(BlockTypes.BRICKS);
		brick.setStairs(BlockTypes.BRICK_STAIRS);
		brick.setSlab(BlockTypes.BRICK_SLAB);
		brick.setWall(BlockTypes.BRICK_WALL);

		types.add(brick);

		// RED SANDSTONE
		TypeReplace redsandstone = new TypeReplace(TypeEnum.RED_SANDSTONE, Material.RED_SANDSTONE);
		redsandstone.addAlias("red_sandstone");
		redsandstone.addAlias("redsandstone");
		redsandstone.addAlias("179");
		redsandstone.setBlock(BlockTypes.RED_SANDSTONE);
		redsandstone.setStairs(BlockTypes.RED_SANDSTONE_STAIRS);
		redsandstone.setSlab(BlockTypes.RED_SANDSTONE_SLAB);
		redsandstone.setWall(BlockTypes.RED_SANDSTONE_WALL);
		redsandstone.setChiseled(BlockTypes.CHISELED_RED_SANDSTONE);

		types.add(redsandstone);

		// CUT RED SANDSTONE
		TypeReplace cutredsandstone = new TypeReplace(TypeEnum.CUT_RED_SANDSTONE, Material.CUT_RED_SANDSTONE);
		cutredsandstone.addAlias("cut_red_sandstone");
		cutredsandstone.addAlias("cutredsandstone");
		cutredsandstone.setBlock(BlockTypes.CUT_RED_SANDSTONE);
		cutredsandstone.setSlab(BlockTypes.CUT_RED_SANDSTONE_SLAB);
		cutredsandstone.setChiseled(BlockTypes.CHISELED_RED_SANDSTONE);

		types.add(cutredsandstone);

		// SMOOTH REDSANDSTONE
		TypeReplace smoothredsandstone = new TypeReplace(TypeEnum.SMOOTH_RED_SANDSTONE, Material.SMOOTH_RED_SANDSTONE);
		smoothredsandstone.addAlias("smooth_red_sandstone");
		smoothredsandstone.addAlias("smoothredsandstone");
		smoothredsandstone.setBlock(BlockTypes.SMOOTH_RED_SANDSTONE);
		smoothredsandstone.setSlab(BlockTypes.SMOOTH_RED_SANDSTONE_SLAB);
		smoothredsandstone.setStairs(BlockTypes.SMOOTH_RED_SANDSTONE_STAIRS);

		types.add(smoothredsandstone);

		// STONEBRICK
		TypeReplace stonebrick = new TypeReplace(TypeEnum.STONEBRICK, Material.STONE_BRICKS);
		stonebrick.addAlias("stonebrick");
		stonebrick.addAlias("stonebricks");
		stonebrick.addAlias("98");
		stonebrick.setBlock(BlockTypes.STONE_BRICKS);
		stonebrick.setStairs(BlockTypes.STONE_BRICK_STAIRS);
		stonebrick.setSlab(BlockTypes.STONE_BRICK_SLAB);
		stonebrick.setWall(BlockTypes.STONE_BRICK_WALL);
		stonebrick.setChiseled(BlockTypes.CHISELED_STONE_BRICKS);
		// Stone brick fills both the chiseled and cracked slots. A conversion to another family
		// with those slots, such as deepslate tiles on newer servers, carries decorative variants
		// across.
		stonebrick.setCracked(BlockTypes.CRACKED_STONE_BRICKS);

		types.add(stonebrick);

		// NETHERBRICK
		TypeReplace nether = new TypeReplace(TypeEnum.NETHERBRICK, Material.NETHER_BRICKS);
		nether.addAlias("netherbrick");
		nether.addAlias("nether");
		nether.addAlias("netherbricks");
		nether.addAlias("112");
		nether.setBlock(BlockTypes.NETHER_BRICKS);
		nether.setStairs(BlockTypes.NETHER_BRICK_STAIRS);
		nether.setSlab(BlockTypes.NETHER_BRICK_SLAB);
		nether.setFence(BlockTypes.NETHER_BRICK_FENCE);
		nether.setWall(BlockTypes.NETHER_BRICK_WALL);
		// The chiseled and cracked nether brick slots are set only on 1.16+ servers; on older
		// servers those shapes are skipped for this family.
		if (NMSUtil.isAtLeastVersion(1, 16, 0)) {
			nether.setChiseled(BlockTypes.CHISELED_NETHER_BRICKS);
			nether.setCracked(BlockTypes.CRACKED_NETHER_BRICKS);
		}

		types.add(nether);

		// REDNETHERBRICK
		TypeReplace rednether = new TypeReplace(TypeEnum.RED_NETHERBRICK, Material.RED_NETHER_BRICKS);
		rednether.addAlias("red_netherbrick");
		rednether.addAlias("rednetherbrick");
		rednether.addAlias("rednether");
		rednether.addAlias("red_nether");
		rednether.addAlias("red_netherbricks");
		rednether.addAlias("rednetherbricks");
		rednether.addAlias("215");
		rednether.setBlock(BlockTypes.RED_NETHER_BRICKS);
		rednether.setStairs(BlockTypes.RED_NETHER_BRICK_STAIRS);
		rednether.setSlab(BlockTypes.RED_NETHER_BRICK_SLAB);
		rednether.setWall(BlockTypes.RED_NETHER_BRICK_WALL);

		types.add(rednether);

		// QUARTZ
		TypeReplace quartz = new TypeReplace(TypeEnum.QUARTZ, Material.QUARTZ_BLOCK);
		quartz.addAlias("quartz");
		quartz.addAlias("155");
		quartz.setBlock(BlockTypes.QUARTZ_BLOCK);
		quartz.setStairs(BlockTypes.QUARTZ_STAIRS);
		quartz.setSlab(BlockTypes.QUARTZ_SLAB);
		quartz.setChiseled(BlockTypes.CHISELED_QUARTZ_BLOCK);

		types.add(quartz);

		// SMOOTH QUARTZ
		TypeReplace smoothQuartz = new TypeReplace(TypeEnum.SMOOTH_QUARTZ, Material.SMOOTH_QUARTZ);
		smoothQuartz.addAlias("smooth_quartz");
		smoothQuartz.addAlias("smoothquartz");
		smoothQuartz.setBlock(BlockTypes.SMOOTH_QUARTZ);
		smoothQuartz.setStairs(BlockTypes.SMOOTH_QUARTZ_STAIRS);
		smoothQuartz.setSlab(BlockTypes.SMOOTH_QUARTZ_SLAB);
		smoothQuartz.setChiseled(BlockTypes.CHISELED_QUARTZ_BLOCK);
		types.add(smoothQuartz);

		// PURPUR
		TypeReplace purpur = new TypeReplace(TypeEnum.PURPUR, Material.PURPUR_BLOCK);
		purpur.addAlias("purpur");
		purpur.addAlias("201");
		purpur.setBlock(BlockTypes.PURPUR_BLOCK);
		purpur.setStairs(BlockTypes.PURPUR_STAIRS);
		purpur.setSlab(BlockTypes.PURPUR_SLAB);

		types.add(purpur);

		// PRISMARINE
		TypeReplace prismarine = new TypeReplace(TypeEnum.PRISMARINE, Material.PRISMARINE);
		prismarine.addAlias("prismarine");
		prismarine.addAlias("168");
		prismarine.setBlock(BlockTypes.PRISMARINE);
		prismarine.setWall(BlockTypes.PRISMARINE_WALL);
		prismarine.setStairs(BlockTypes.PRISMARINE_STAIRS);
		prismarine.setSlab(BlockTypes.PRISMARINE_SLAB);
		
		types.add(prismarine);

		prismarine = new TypeReplace(TypeEnum.PRISMARINE_BRICK, Material.PRISMARINE_BRICKS);
		prismarine.addAlias("prismarine_brick");
		prismarine.addAlias("prismarinebrick");
		prismarine.addAlias("prismarine_bricks");
		prismarine.addAlias("prismarinebricks");
		prismarine.addAlias("168:1");
		prismarine.setBlock(BlockTypes.PRISMARINE_BRICKS);
		prismarine.setStairs(BlockTypes.PRISMARINE_BRICK_STAIRS);
		prismarine.setSlab(BlockTypes.PRISMARINE_BRICK_SLAB);

		types.add(prismarine);

		prismarine = new TypeReplace(TypeEnum.DARK_PRISMARINE, Material.DARK_PRISMARINE);
		prismarine.addAlias("dark_prismarine");
		prismarine.addAlias("darkprismarine");
		prismarine.addAlias("168:2");
		prismarine.setBlock(BlockTypes.DARK_PRISMARINE);
		prismarine.setStairs(BlockTypes.DARK_PRISMARINE_STAIRS);
		prismarine.setSlab(BlockTypes.DARK_PRISMARINE_SLAB);

		types.add(prismarine);

		// END STONE BRICK
		TypeReplace endbricks = new TypeReplace(TypeEnum.END_STONE_BRICKS, Material.END_STONE_BRICKS);
		endbricks.addAlias("end_stone_bricks");
		endbricks.addAlias("endbricks");
		endbricks.addAlias("endstonebricks");
		endbricks.addAlias("end_bricks");
		endbricks.setBlock(BlockTypes.END_STONE_BRICKS);
		endbricks.setStairs(BlockTypes.END_STONE_BRICK_STAIRS);
		endbricks.setSlab(BlockTypes.END_STONE_BRICK_SLAB);
		endbricks.setWall(BlockTypes.END_STONE_BRICK_WALL);

		types.add(endbricks);

		// IRON
		TypeReplace iron = new TypeReplace(TypeEnum.IRON, Material.IRON_BLOCK);
		// Iron has no block, stairs or slab slot. Its fence slot holds iron bars and its pressure
		// plate is the heavy weighted plate. Converting oak to iron turns oak fences into iron
		// bars with copied properties, and oak trapdoors into iron trapdoors.
		iron.addAlias("iron");
		iron.addAlias("irontrapdoor");
		iron.addAlias("iron_trapdoor");
		iron.addAlias("167");
		iron.setPressurePlate(BlockTypes.HEAVY_WEIGHTED_PRESSURE_PLATE);
		iron.setFence(BlockTypes.IRON_BARS);
		iron.setTrapdoor(BlockTypes.IRON_TRAPDOOR);
		types.add(iron);

		// BLACKSTONE
		if (NMSUtil.isAtLeastVersion(1, 16, 0)) {
			// BLACKSTONE
			TypeReplace blackstone = new TypeReplace(TypeEnum.BLACKSTONE, XMaterial.BLACKSTONE.parseMaterial());
			// From here on, materials come from XMaterial by name through parseMaterial() rather
			// than from the Material enum constants used above.
			blackstone.addAlias("blackstone");
			blackstone.setBlock(BlockTypes.BLACKSTONE);
			blackstone.setStairs(BlockTypes.BLACKSTONE_STAIRS);
			blackstone.setSlab(BlockTypes.BLACKSTONE_SLAB);
			blackstone.setWall(BlockTypes.BLACKSTONE_WALL);

			types.add(blackstone);

			// BLACKSTONEBRICK
			TypeReplace blackstoneBricks = new TypeReplace(TypeEnum.BLACKSTONE_BRICKS,
					XMaterial.POLISHED_BLACKSTONE_BRICKS.parseMaterial());
			blackstoneBricks.addAlias("blackstone_bricks");
			blackstoneBricks.addAlias("blackstone_brick");
			blackstoneBricks.addAlias("blackstonebrick");
			blackstoneBricks.addAlias("blackstonebricks");
			blackstoneBricks.setBlock(BlockTypes.POLISHED_BLACKSTONE_BRICKS);
			blackstoneBricks.setStairs(BlockTypes.POLISHED_BLACKSTONE_BRICK_STAIRS);
			blackstoneBricks.setSlab(BlockTypes.POLISHED_BLACKSTONE_BRICK_SLAB);
			blackstoneBricks.setWall(BlockTypes.POLISHED_BLACKSTONE_BRICK_WALL);

			// Cracked and chiseled slots let decorative bricks follow a conversion between
			// families that both define them; a target without them leaves such blocks unchanged.
			blackstoneBricks.setCracked(BlockTypes.CRACKED_POLISHED_BLACKSTONE_BRICKS);
			blackstoneBricks.setChiseled(BlockTypes.CHISELED_POLISHED_BLACKSTONE);

			types.add(blackstoneBricks);

			TypeReplace polishedBlackstone = new TypeReplace(TypeEnum.POLISHED_BLACKSTONE,
					XMaterial.POLISHED_BLACKSTONE.parseMaterial());
			polishedBlackstone.addAlias("polished_blackstone");
			polishedBlackstone.addAlias("polishedblackstone");
			polishedBlackstone.setBlock(BlockTypes.POLISHED_BLACKSTONE);
			polishedBlackstone.setStairs(BlockTypes.POLISHED_BLACKSTONE_STAIRS);
			polishedBlackstone.setSlab(BlockTypes.POLISHED_BLACKSTONE_SLAB);
			polishedBlackstone.setWall(BlockTypes.POLISHED_BLACKSTONE_WALL);
			polishedBlackstone.setPressurePlate(BlockTypes.POLISHED_BLACKSTONE_PRESSURE_PLATE);
			polishedBlackstone.setButton(BlockTypes.POLISHED_BLACKSTONE_BUTTON);

			types.add(polishedBlackstone);

			// CRIMSON
			TypeReplace crimson = new TypeReplace(TypeEnum.CRIMSON, XMaterial.CRIMSON_PLANKS.parseMaterial());
			crimson.addAlias("crimson_planks");
			crimson.addAlias("crimsonplanks");
			crimson.addAlias("crimson");
			crimson.setBlock(BlockTypes.CRIMSON_PLANKS);
			crimson.setStairs(BlockTypes.CRIMSON_STAIRS);
			crimson.setSlab(BlockTypes.CRIMSON_SLAB);
			crimson.setFence(BlockTypes.CRIMSON_FENCE);
			crimson.setFenceGate(BlockTypes.CRIMSON_FENCE_GATE);
			crimson.setTrapdoor(BlockTypes.CRIMSON_TRAPDOOR);
			crimson.setPressurePlate(BlockTypes.CRIMSON_PRESSURE_PLATE);
			crimson.setButton(BlockTypes.CRIMSON_BUTTON);

			types.add(crimson);

			// WARPED
			TypeReplace warped = new TypeReplace(TypeEnum.WARPED, XMaterial.WARPED_PLANKS.parseMaterial());
			warped.addAlias("warped_planks");
			warped.addAlias("warpedplanks");
			warped.addAlias("warped");
			warped.setBlock(BlockTypes.WARPED_PLANKS);
			warped.setStairs(BlockTypes.WARPED_STAIRS);
			warped.setSlab(BlockTypes.WARPED_SLAB);
			warped.setFence(BlockTypes.WARPED_FENCE);
			warped.setFenceGate(BlockTypes.WARPED_FENCE_GATE);
			warped.setTrapdoor(BlockTypes.WARPED_TRAPDOOR);
			warped.setPressurePlate(BlockTypes.WARPED_PRESSURE_PLATE);
			warped.setButton(BlockTypes.WARPED_BUTTON);

			types.add(warped);
		}

		// DEEPSLATE
		if (NMSUtil.isAtLeastVersion(1, 17, 0)) {
			// The bare alias "deepslate" points at deepslate bricks; the other deepslate entries
			// need their prefixed names.
			TypeReplace deepslateBricks = new TypeReplace(TypeEnum.DEEPSLATE_BRICKS,
					XMaterial.DEEPSLATE_BRICKS.parseMaterial());
			deepslateBricks.addAlias("deepslate_bricks");
			deepslateBricks.addAlias("deepslate_brick");
			deepslateBricks.addAlias("deepslate");
			deepslateBricks.setBlock(BlockTypes.DEEPSLATE_BRICKS);
			deepslateBricks.setStairs(BlockTypes.DEEPSLATE_BRICK_STAIRS);
			deepslateBricks.setSlab(BlockTypes.DEEPSLATE_BRICK_SLAB);
			deepslateBricks.setWall(BlockTypes.DEEPSLATE_BRICK_WALL);
			deepslateBricks.setCracked(BlockTypes.CRACKED_DEEPSLATE_BRICKS);
			types.add(deepslateBricks);

			TypeReplace deepslateCobble = new TypeReplace(TypeEnum.COBBLED_DEEPSLATE,
					XMaterial.COBBLED_DEEPSLATE.parseMaterial());
			deepslateCobble.addAlias("cobbled_deepslate");
			deepslateCobble.addAlias("cobbleddeepslate");
			deepslateCobble.setBlock(BlockTypes.COBBLED_DEEPSLATE);
			deepslateCobble.setStairs(BlockTypes.COBBLED_DEEPSLATE_STAIRS);
			deepslateCobble.setSlab(BlockTypes.COBBLED_DEEPSLATE_SLAB);
			deepslateCobble.setWall(BlockTypes.COBBLED_DEEPSLATE_WALL);
			types.add(deepslateCobble);

			TypeReplace deepslatePolished = new TypeReplace(TypeEnum.POLISHED_DEEPSLATE,
					XMaterial.POLISHED_DEEPSLATE.parseMaterial());
			deepslatePolished.addAlias("polished_deepslate");
			deepslatePolished.addAlias("polisheddeepslate");
			deepslatePolished.setBlock(BlockTypes.POLISHED_DEEPSLATE);
			deepslatePolished.setStairs(BlockTypes.POLISHED_DEEPSLATE_STAIRS);
			deepslatePolished.setSlab(BlockTypes.POLISHED_DEEPSLATE_SLAB);
			deepslatePolished.setWall(BlockTypes.POLISHED_DEEPSLATE_WALL);
			types.add(deepslatePolished);

			TypeReplace deepslateTile = new TypeReplace(TypeEnum.DEEPSLATE_TILES,
					XMaterial.DEEPSLATE_TILES.parseMaterial());
			deepslateTile.addAlias("deepslate_tiles");
			deepslateTile.addAlias("deepslatetiles");
			deepslateTile.setBlock(BlockTypes.DEEPSLATE_TILES);
			deepslateTile.setStairs(BlockTypes.DEEPSLATE_TILE_STAIRS);
			deepslateTile.setSlab(BlockTypes.DEEPSLATE_TILE_SLAB);
			deepslateTile.setWall(BlockTypes.DEEPSLATE_TILE_WALL);
			deepslateTile.setChiseled(BlockTypes.CHISELED_DEEPSLATE);
			deepslateTile.setCracked(BlockTypes.CRACKED_DEEPSLATE_TILES);
			types.add(deepslateTile);

			// COPPER
			TypeReplace cutCopper = new TypeReplace(TypeEnum.CUT_COPPER, XMaterial.WAXED_CUT_COPPER.parseMaterial());
			// Every copper entry stores the waxed block types in the main slots and the unwaxed
			// ones in the non-waxed slots. Waxed and unwaxed blocks both match as a source, but
			// the command only writes from the main slots. An unwaxed CUT_COPPER block converted
			// to exposed copper therefore becomes WAXED_EXPOSED_CUT_COPPER.
			cutCopper.addAlias("cut_copper");
			cutCopper.addAlias("waxed_cut_copper");
			cutCopper.addAlias("cutcopper");
			// The alias "copper" is also added to the three later copper entries. Because lookup
			// takes the first match, "copper" always resolves to this CUT_COPPER entry.
			cutCopper.addAlias("copper");
			cutCopper.setBlock(BlockTypes.WAXED_CUT_COPPER);
			cutCopper.setStairs(BlockTypes.WAXED_CUT_COPPER_STAIRS);
			cutCopper.setSlab(BlockTypes.WAXED_CUT_COPPER_SLAB);

			cutCopper.setNonWaxedBlock(BlockTypes.CUT_COPPER);
			cutCopper.setNonWaxedStairs(BlockTypes.CUT_COPPER_STAIRS);
			cutCopper.setNonWaxedSlab(BlockTypes.CUT_COPPER_SLAB);
			
			// Copper trapdoors and chiseled copper are added only on 1.21+ servers; below that,
			// both slots stay unset for every copper entry.
			if (NMSUtil.isAtLeastVersion(1, 21, 0)) {
				cutCopper.setTrapdoor(BlockTypes.WAXED_COPPER_TRAPDOOR);
				cutCopper.setNonWaxedTrapdoor(BlockTypes.COPPER_TRAPDOOR);
				cutCopper.setChiseled(BlockTypes.WAXED_CHISELED_COPPER);
				cutCopper.setNonWaxedChiseled(BlockTypes.CHISELED_COPPER);
			}
			types.add(cutCopper);

			// The reassigned variable starts a new entry; the cut copper entry already added keeps
			// its own settings.
			cutCopper = new TypeReplace(TypeEnum.EXPOSED_CUT_COPPER, XMaterial.WAXED_EXPOSED_CUT_COPPER.parseMaterial());
			cutCopper.addAlias("exposed_cut_copper");
			cutCopper.addAlias("waxed_exposed_cut_copper");
			cutCopper.addAlias("exposedcutcopper");
			cutCopper.addAlias("copper");
			cutCopper.addAlias("exposedcopper");
			cutCopper.setBlock(BlockTypes.WAXED_EXPOSED_CUT_COPPER);
			cutCopper.setStairs(BlockTypes.WAXED_EXPOSED_CUT_COPPER_STAIRS);
			cutCopper.setSlab(BlockTypes.WAXED_EXPOSED_CUT_COPPER_SLAB);

			cutCopper.setNonWaxedBlock(BlockTypes.EXPOSED_CUT_COPPER);
			cutCopper.setNonWaxedStairs(BlockTypes.EXPOSED_CUT_COPPER_STAIRS);
			cutCopper.setNonWaxedSlab(BlockTypes.EXPOSED_CUT_COPPER_SLAB);
			
			if (NMSUtil.isAtLeastVersion(1, 21, 0)) {
				cutCopper.setTrapdoor(BlockTypes.WAXED_EXPOSED_COPPER_TRAPDOOR);
				cutCopper.setNonWaxedTrapdoor(BlockTypes.EXPOSED_COPPER_TRAPDOOR);
				cutCopper.setChiseled(BlockTypes.WAXED_EXPOSED_CHISELED_COPPER);
				cutCopper.setNonWaxedChiseled(BlockTypes.EXPOSED_CHISELED_COPPER);
			}
			
			types.add(cutCopper);

			cutCopper = new TypeReplace(TypeEnum.WEATHERED_CUT_COPPER,
					XMaterial.WAXED_WEATHERED_CUT_COPPER.parseMaterial());
			cutCopper.addAlias("weathered_cut_copper");
			cutCopper.addAlias("waxed_weathered_cut_copper");
			cutCopper.addAlias("weatheredcutcopper");
			cutCopper.addAlias("copper");
			cutCopper.addAlias("weatheredcopper");
			cutCopper.setBlock(BlockTypes.WAXED_WEATHERED_CUT_COPPER);
			cutCopper.setStairs(BlockTypes.WAXED_WEATHERED_CUT_COPPER_STAIRS);
			cutCopper.setSlab(BlockTypes.WAXED_WEATHERED_CUT_COPPER_SLAB);

			cutCopper.setNonWaxedBlock(BlockTypes.WEATHERED_CUT_COPPER);
			cutCopper.setNonWaxedStairs(BlockTypes.WEATHERED_CUT_COPPER_STAIRS);
			cutCopper.setNonWaxedSlab(BlockTypes.WEATHERED_CUT_COPPER_SLAB);
			if (NMSUtil.isAtLeastVersion(1, 21, 0)) {
				cutCopper.setTrapdoor(BlockTypes.WAXED_WEATHERED_COPPER_TRAPDOOR);
				cutCopper.setNonWaxedTrapdoor(BlockTypes.WEATHERED_COPPER_TRAPDOOR);
				cutCopper.setChiseled(BlockTypes.WAXED_WEATHERED_CHISELED_COPPER);
				cutCopper.setNonWaxedChiseled(BlockTypes.WEATHERED_CHISELED_COPPER);
			}
			
			
			types.add(cutCopper);

			cutCopper = new TypeReplace(TypeEnum.OXIDIZED_CUT_COPPER,
					XMaterial.WAXED_OXIDIZED_CUT_COPPER.parseMaterial());
			cutCopper.addAlias("oxidized_cut_copper");
			cutCopper.addAlias("waxed_oxidized_cut_copper");
			cutCopper.addAlias("oxidizedcutcopper");
			cutCopper.addAlias("copper");
			cutCopper.addAlias("oxidizedcopper");
			cutCopper.setBlock(BlockTypes.WAXED_OXIDIZED_CUT_COPPER);
			cutCopper.setStairs(BlockTypes.WAXED_OXIDIZED_CUT_COPPER_STAIRS);
			cutCopper.setSlab(BlockTypes.WAXED_OXIDIZED_CUT_COPPER_SLAB);

			cutCopper.setNonWaxedBlock(BlockTypes.OXIDIZED_CUT_COPPER);
			cutCopper.setNonWaxedStairs(BlockTypes.OXIDIZED_CUT_COPPER_STAIRS);
			cutCopper.setNonWaxedSlab(BlockTypes.OXIDIZED_CUT_COPPER_SLAB);
			
			if (NMSUtil.isAtLeastVersion(1, 21, 0)) {
				cutCopper.setTrapdoor(BlockTypes.WAXED_OXIDIZED_COPPER_TRAPDOOR);
				cutCopper.setNonWaxedTrapdoor(BlockTypes.OXIDIZED_COPPER_TRAPDOOR);
				cutCopper.setChiseled(BlockTypes.WAXED_OXIDIZED_CHISELED_COPPER);
				cutCopper.setNonWaxedChiseled(BlockTypes.OXIDIZED_CHISELED_COPPER);
			}
			types.add(cutCopper);
		}

		if (NMSUtil.isAtLeastVersion(1, 19, 0)) {
			TypeReplace mudBricks = new TypeReplace(TypeEnum.MUD_BRICKS,
					XMaterial.matchXMaterial("MUD_BRICKS").get().parseMaterial());
			mudBricks.addAlias("mud_bricks");
			mudBricks.addAlias("mudbricks");
			mudBricks.addAlias("mud");
			mudBricks.setBlock(BlockTypes.MUD_BRICKS);
			mudBricks.setStairs(BlockTypes.MUD_BRICK_STAIRS);
			mudBricks.setSlab(BlockTypes.MUD_BRICK_SLAB);
			mudBricks.setWall(BlockTypes.MUD_BRICK_WALL);

			types.add(mudBricks);
		}

		// TUFF
		if (NMSUtil.isAtLeastVersion(1, 21, 0)) {
			TypeReplace tuff = new TypeReplace(TypeEnum.TUFF, Material.TUFF);
			tuff.addAlias("tuff");
			tuff.setBlock(BlockTypes.TUFF);
			tuff.setStairs(BlockTypes.TUFF_STAIRS);
			tuff.setSlab(BlockTypes.TUFF_SLAB);
			tuff.setWall(BlockTypes.TUFF_WALL);
			tuff.setChiseled(BlockTypes.CHISELED_TUFF);
			types.add(tuff);
			
		
			// Bukkit's Material.matchMaterial looks the name up at runtime and returns null when
			// no constant matches.
			TypeReplace tuffBricks = new TypeReplace(TypeEnum.TUFF_BRICKS, Material.matchMaterial("TUFF_BRICKS"));
			tuffBricks.addAlias("tuff_bricks");
			tuffBricks.addAlias("tuffbricks");
			tuffBricks.setBlock(BlockTypes.TUFF_BRICKS);
			tuffBricks.setStairs(BlockTypes.TUFF_BRICK_STAIRS);
			tuffBricks.setSlab(BlockTypes.TUFF_BRICK_SLAB);
			tuffBricks.setWall(BlockTypes.TUFF_BRICK_WALL);
			tuffBricks.setChiseled(BlockTypes.CHISELED_TUFF_BRICKS);
			types.add(tuffBricks);
			
			TypeReplace polishedTuff = new TypeReplace(TypeEnum.POLISHED_TUFF, Material.matchMaterial("POLISHED_TUFF"));
			polishedTuff.addAlias("polished_tuff");
			polishedTuff.addAlias("polishedtuff");
			polishedTuff.setBlock(BlockTypes.POLISHED_TUFF);
			polishedTuff.setStairs(BlockTypes.POLISHED_TUFF_STAIRS);
			polishedTuff.setSlab(BlockTypes.POLISHED_TUFF_SLAB);
			polishedTuff.setWall(BlockTypes.POLISHED_TUFF_WALL);
			// Polished tuff shares CHISELED_TUFF with plain tuff, so that block is classified as
			// TUFF, which is added first.
			polishedTuff.setChiseled(BlockTypes.CHISELED_TUFF);
			types.add(polishedTuff);
		}
	}

	/**
	 * Despite the -f description, the code below also skips walls under that flag. Stairs,
	 * pressure plates, buttons, trapdoors, chiseled and cracked blocks have no flag and are always
	 * eligible.
	 */
	@Command(name = "replaceType", aliases = { "/typereplace", "/tr", "/typer", "tr" }, desc = "Replace any blocktype to another blocktype.",
			descFooter = "Replace any blocktype to another blocktype.\n -f flag prevents walls, fences and fencegates to be replaced\n -b flag prevents regular blocks to be replaced\n -s flag prevents slabs to be replaced")
	@CommandPermissions("garnetor.tool.typereplace")
	@Logging(Logging.LogMode.REGION)
	@Confirm(Confirm.Processor.REGION)
	public void replaceTypeCommand(Player player, @Selection Region region, EditSession editSession,
			@Arg(desc = "from", def = "invalid") String from, @Arg(desc = "to", def = "invalid") String to,
			@Switch(name = 'f', desc = "The -f flag prevents fences and fencegates to be replaced.") boolean preventFence,
			@Switch(name = 'b', desc = "The  -b flag prevents regular blocks to be replaced.") boolean preventBlock,
			@Switch(name = 's', desc = "The -s flag prevents slabs to be replaced") boolean preventSlab) throws MaxChangedBlocksException {
		// Any selection shape other than a cuboid ends the command silently, with no message and
		// no edits.
		if (!(region instanceof CuboidRegion))
			return;
		// A missing argument defaults to "invalid", which is not an alias, so it lands here as
		// well. With no usable source family, the version-appropriate chooser menu is opened
		// instead of editing. runTask schedules the inventory work for the server's main thread,
		// and the Bukkit player is looked up by the WorldEdit player's name.
		if (from.equals("") || getType(from).equals(TypeEnum.INVALID)) {
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {
				@Override
				public void run() {
					if (NMSUtil.isAtLeastVersion(1, 20, 0))
						Menu.TYPE_REPLACE_1_20.open(Bukkit.getPlayer(player.getName()));
					else if (NMSUtil.isAtLeastVersion(1, 17, 0))
						Menu.TYPE_REPLACE_1_17.open(Bukkit.getPlayer(player.getName()));
					else
						Menu.TYPE_REPLACE_1_16.open(Bukkit.getPlayer(player.getName()));
				}
			});
			return;
		}
		// When the source resolves but the target does not, the resolved source entry is stored
		// under the player's UUID in TypeReplaceProvider.typeReplaceFrom before the menu opens.
		// The menu can then pair it with the target the player picks.
		if (to.equals("") || getType(to).equals(TypeEnum.INVALID)) {
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {
				@Override
				public void run() {
					TypeReplaceProvider.typeReplaceFrom.put(player.getUniqueId(),
							getTypeReplace(getType(from)));
					if (NMSUtil.isAtLeastVersion(1, 20, 0))
						Menu.TYPE_REPLACE_1_20.open(Bukkit.getPlayer(player.getName()));
					else if (NMSUtil.isAtLeastVersion(1, 17, 0))
						Menu.TYPE_REPLACE_1_17.open(Bukkit.getPlayer(player.getName()));
					else
						Menu.TYPE_REPLACE_1_16.open(Bukkit.getPlayer(player.getName()));
				}
			});
			return;
		}

		Main.main.toolUsed();

		// Neither value can be null here. Both names passed the INVALID checks above, so getType
		// returned the enum of a list entry and getTypeReplace finds an entry with that enum.
		TypeReplace trFrom = getTypeReplace(getType(from));
		TypeReplace trTo = getTypeReplace(getType(to));

		// Iterates every point of the bounding box, calling next() exactly size() times.
		SelectionIterator sI = Math3D.getIterator(region.getBoundingBox().getMinimumPoint().toVector3(),
				region.getBoundingBox().getMaximumPoint().toVector3());

		for (int x = 0; x < sI.size(); x++) {
			Vector3 v = sI.next();
			// For a cuboid selection the bounding box is the region itself, so this containment
			// check passes for every visited point.
			if (region.contains(v.toBlockPoint())) {
				// The block is read through the edit session, and the if/else chain below picks
				// the first shape category whose slot matches its type. Each block is therefore
				// changed at most once, even if its type sits in more than one slot.
				BlockState block = editSession.getBlock(v.toBlockPoint());
				// The -b flag only guards this branch. A full block of the source family that the
				// flag skips falls through to the later branches, where it normally matches
				// nothing and stays as it is.
				if (!preventBlock && ((trFrom.getBlock() != null
						&& trFrom.getBlock().equals(block.getBlockType())) || (trFrom.getNonWaxedBlock() != null
								&& trFrom.getNonWaxedBlock().equals(block.getBlockType())))) {
					// Full blocks are placed from the target's type, so no properties are carried
					// over. If the target family has no block slot, the source block is left in
					// place.
					if (trTo.getBlock() != null)
						editSession.setBlock(v.toBlockPoint(), trTo.getBlock());
				} else if ((trFrom.getStairs() != null && trFrom.getStairs().equals(block.getBlockType())) || (trFrom.getNonWaxedStairs() != null
						&& trFrom.getNonWaxedStairs().equals(block.getBlockType()))) {
					if (trTo.getStairs() != null) {
						// The target's default state is rebuilt with each property of the source
						// block. Oak stairs with facing=north and half=top, converted to spruce,
						// come out as spruce stairs facing north with half=top.
						BlockState blockState = trTo.getStairs().getDefaultState();
						for (Property key : block.getStates().keySet()) {
							blockState = blockState.with(key, block.getStates().get(key));
						}

						editSession.setBlock(v.toBlockPoint(), blockState);
					}
				} else if (!preventSlab && ((trFrom.getSlab() != null
						&& trFrom.getSlab().equals(block.getBlockType())) || (trFrom.getNonWaxedSlab() != null
								&& trFrom.getNonWaxedSlab().equals(block.getBlockType())))) {
					if (trTo.getSlab() != null) {
						// Copying the source's properties keeps slab placement (top, bottom or
						// double) on the new slab type.
						BlockState blockState = trTo.getSlab().getDefaultState();
						for (Property key : block.getStates().keySet()) {
							blockState = blockState.with(key, block.getStates().get(key));
						}

						editSession.setBlock(v.toBlockPoint(), blockState);
					}
				} else if (!preventFence && (trFrom.getFence() != null
						&& trFrom.getFence().equals(block.getBlockType()))) {
					if (trTo.getFence() != null) {
						// Connection and other properties are copied from the old fence, so the
						// new one keeps the same links in the edit. Between oak and iron, this
						// turns a fence into iron bars.
						BlockState blockState = trTo.getFence().getDefaultState();
						for (Property key : block.getStates().keySet()) {
							blockState = blockState.with(key, block.getStates().get(key));
						}

						editSession.setBlock(v.toBlockPoint(), blockState);
					}
				} else if (!preventFence && (trFrom.getFenceGate() != null
						&& trFrom.getFenceGate().equals(block.getBlockType()))) {
					if (trTo.getFenceGate() != null) {
						BlockState blockState = trTo.getFenceGate().getDefaultState();
						for (Property key : block.getStates().keySet()) {
							blockState = blockState.with(key, block.getStates().get(key));
						}

						editSession.setBlock(v.toBlockPoint(), blockState);
					}
				} else if (!preventFence && (trFrom.getWall() != null
						&& trFrom.getWall().equals(block.getBlockType()))) {
					if (trTo.getWall() != null) {
						BlockState blockState = trTo.getWall().getDefaultState();
						for (Property key : block.getStates().keySet()) {
							blockState = blockState.with(key, block.getStates().get(key));
						}
						editSession.setBlock(v.toBlockPoint(), blockState);
					}
				} else if (trFrom.getPressurePlate() != null && trFrom.getPressurePlate().equals(block.getBlockType())) {
					if (trTo.getPressurePlate() != null)
						editSession.setBlock(v.toBlockPoint(), trTo.getPressurePlate());
				} else if ((trFrom.getButton() != null && trFrom.getButton().equals(block.getBlockType()))) {
					if (trTo.getButton() != null) {
						// The button's properties are copied onto the target button's default
						// state, just as for stairs.
						BlockState blockState = trTo.getButton().getDefaultState();
						for (Property key : block.getStates().keySet()) {
							blockState = blockState.with(key, block.getStates().get(key));
						}
						editSession.setBlock(v.toBlockPoint(), blockState);
					}
				} else if ((trFrom.getTrapdoor() != null && trFrom.getTrapdoor().equals(block.getBlockType())) || (trFrom.getNonWaxedTrapdoor() != null
						&& trFrom.getNonWaxedTrapdoor().equals(block.getBlockType()))) {
					// Only the main trapdoor slot is written, so for copper families the result is
					// always the waxed trapdoor, even when the source was unwaxed.
					if (trTo.getTrapdoor() != null) {
						BlockState blockState = trTo.getTrapdoor().getDefaultState();
						for (Property key : block.getStates().keySet()) {
							blockState = blockState.with(key, block.getStates().get(key));
						}
						editSession.setBlock(v.toBlockPoint(), blockState);
					}
				} else if ((trFrom.getChiseled() != null && trFrom.getChiseled().equals(block.getBlockType())) || (trFrom.getNonWaxedChiseled() != null
						&& trFrom.getNonWaxedChiseled().equals(block.getBlockType()))) {
					// Chiseled and cracked blocks are placed by type with no property copy. A
					// target family without the matching slot leaves them unchanged.
					if (trTo.getChiseled() != null)
						editSession.setBlock(v.toBlockPoint(), trTo.getChiseled());
				} else if (trFrom.getCracked() != null && trFrom.getCracked().equals(block.getBlockType())) {
					if (trTo.getCracked() != null)
						editSession.setBlock(v.toBlockPoint(), trTo.getCracked());
				}
			}
		}

		// Reports the edit session's total count of changed blocks through the FAWE caption.
		player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
	}

	/**
	 * A linear, case-insensitive scan over entries and then their aliases, returning the first
	 * hit. "OAK" gives OAK, and "copper" gives CUT_COPPER because that entry precedes the other
	 * copper entries. Unknown input, or null (equalsIgnoreCase(null) is false), gives INVALID.
	 */
	public TypeEnum getType(String input) {
		for (TypeReplace tr : types)
			for (String s : tr.getAliases()) {
				if (s.equalsIgnoreCase(input))
					return tr.getTypeEnum();
			}
		return TypeEnum.INVALID;
	}
	
	/**
	 * Classifies an existing block by comparing its type against every slot of each entry, using
	 * reference equality (==) on the BlockType objects. The first entry with any matching slot
	 * wins, so CHISELED_SANDSTONE gives SANDSTONE. A type in no slot, air included, gives INVALID.
	 */
	public TypeEnum getType(BaseBlock baseBlock) {
		for (TypeReplace tr : types) {
			if (tr.getBlock() != null && tr.getBlock() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getNonWaxedBlock() != null && tr.getNonWaxedBlock() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getStairs() != null && tr.getStairs() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getNonWaxedStairs() != null && tr.getNonWaxedStairs() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getFence() != null && tr.getFence() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getFenceGate() != null && tr.getFenceGate() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getSlab() != null && tr.getSlab() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getNonWaxedSlab() != null && tr.getNonWaxedSlab() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getWall() != null && tr.getWall() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getTrapdoor() != null && tr.getTrapdoor() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getNonWaxedTrapdoor() != null && tr.getNonWaxedTrapdoor() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getPressurePlate() != null && tr.getPressurePlate() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getButton() != null && tr.getButton() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getChiseled() != null && tr.getChiseled() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getNonWaxedChiseled() != null && tr.getNonWaxedChiseled() == baseBlock.getBlockType())
				return tr.getTypeEnum();
			if (tr.getCracked() != null && tr.getCracked() == baseBlock.getBlockType())
				return tr.getTypeEnum();
		}
		return TypeEnum.INVALID;
	}
	
	/**
	 * Reports which shape slot a block's type occupies, using the same scan order as
	 * getType(BaseBlock). Air returns INVALID straight away. A non-air type that appears in no
	 * entry falls through to BLOCK, so a dirt block is reported as BLOCK even though no family
	 * owns it.
	 */
	public BlockTypeEnum getBlockType(BaseBlock baseBlock) {
		if (baseBlock.getMaterial().isAir())
			return BlockTypeEnum.INVALID;
		for (TypeReplace tr : types) {
			if (tr.getBlock() != null && tr.getBlock() == baseBlock.getBlockType())
				return BlockTypeEnum.BLOCK;
			if (tr.getNonWaxedBlock() != null && tr.getNonWaxedBlock() == baseBlock.getBlockType())
				return BlockTypeEnum.BLOCK;
			if (tr.getStairs() != null && tr.getStairs() == baseBlock.getBlockType())
				return BlockTypeEnum.STAIRS;
			if (tr.getNonWaxedStairs() != null && tr.getNonWaxedStairs() == baseBlock.getBlockType())
				return BlockTypeEnum.STAIRS;
			if (tr.getFence() != null && tr.getFence() == baseBlock.getBlockType())
				return BlockTypeEnum.FENCE;
			if (tr.getFenceGate() != null && tr.getFenceGate() == baseBlock.getBlockType())
				return BlockTypeEnum.FENCE_GATE;
			if (tr.getSlab() != null && tr.getSlab() == baseBlock.getBlockType())
				return BlockTypeEnum.SLAB;
			if (tr.getNonWaxedSlab() != null && tr.getNonWaxedSlab() == baseBlock.getBlockType())
				return BlockTypeEnum.SLAB;
			if (tr.getWall() != null && tr.getWall() == baseBlock.getBlockType())
				return BlockTypeEnum.WALL;
			if (tr.getTrapdoor() != null && tr.getTrapdoor() == baseBlock.getBlockType())
				return BlockTypeEnum.TRAPDOOR;
			if (tr.getNonWaxedTrapdoor() != null && tr.getNonWaxedTrapdoor() == baseBlock.getBlockType())
				return BlockTypeEnum.TRAPDOOR;
			if (tr.getPressurePlate() != null && tr.getPressurePlate() == baseBlock.getBlockType())
				return BlockTypeEnum.PRESSURE_PLATE;
			if (tr.getButton() != null && tr.getButton() == baseBlock.getBlockType())
				return BlockTypeEnum.BUTTON;
			if (tr.getChiseled() != null && tr.getChiseled() == baseBlock.getBlockType())
				return BlockTypeEnum.CHISELED;
			if (tr.getNonWaxedChiseled() != null && tr.getNonWaxedChiseled() == baseBlock.getBlockType())
				return BlockTypeEnum.CHISELED;
			// Cracked is the last slot checked, so a type in both a chiseled and a cracked slot
			// would be reported as CHISELED.
			if (tr.getCracked() != null && tr.getCracked() == baseBlock.getBlockType())
				return BlockTypeEnum.CRACKED;
		}
		return BlockTypeEnum.BLOCK;
	}

	/**
	 * Returns the first entry whose enum equals the argument, or null when none does. INVALID, for
	 * example, yields null because no entry is built with it.
	 */
	public TypeReplace getTypeReplace(TypeEnum type) {
		for (TypeReplace tr : types) {
			if (tr.getTypeEnum().equals(type))
				return tr;
		}
		return null;
	}

}
