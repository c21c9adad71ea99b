/*
 * Registers a WorldEdit command that swaps one building-material family for another inside a
 * cuboid selection, while keeping the shape of each block. The constructor fills the shared types
 * list with one TypeReplace per family. Each entry holds name aliases and optional block, stairs,
 * slab, fence, gate, wall, trapdoor, pressure plate and button types, and some families are added
 * only on newer server versions. replaceTypeCommand resolves both names through getType(String)
 * and getTypeReplace. If either name is missing or unknown, it opens a chooser menu on the main
 * server thread. Otherwise it walks every position of the selection, matches the old block against
 * the source family's slots and writes the target family's matching slot.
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
import com.garnetor.utils.XMaterial;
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

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class TypeReplaceHandler {

    /**
     * Registry of material families in insertion order. Each lookup scans it front to back and
     * stops at the first hit, so an alias or block type listed in two entries resolves to
     * whichever entry was added first.
     */
    private List<TypeReplace> types = new ArrayList<>();

    /**
     * Returns the list itself rather than a copy, so anything a caller adds or removes changes
     * what the command and the lookup methods see.
     */
    public List<TypeReplace> getTypes() {
        return types;
    }

    /**
     * Fills types once, in a fixed order: the wood families, then the stone, brick and mineral
     * families, then iron, then the families gated on server version. An entry's aliases are what
     * players type as from and to; its slots are the block types the command compares against and
     * writes.
     */
    public TypeReplaceHandler(WorldEdit worldEdit) {
    	
    	/**
    	 * Wood
    	 */
    	TypeReplace oak = new TypeReplace(TypeEnum.OAK, Material.OAK_PLANKS);
		// Aliases are compared case-insensitively by getType(String), so one lowercase spelling
		// covers any capitalisation. Numeric strings such as "5:0" are stored and matched as plain
		// text; nothing parses the digits.
		oak.addAlias("oak_planks");
		oak.addAlias("oakplanks");
		oak.addAlias("oak");
		oak.addAlias("5");
		oak.addAlias("5:0");
		// Each setter fills one shape slot; oak sets eight, everything except wall and the three
		// non-waxed slots. The command skips any source slot that is null, and it leaves a matched
		// block unchanged when the target's matching slot is null.
		oak.setBlock(BlockTypes.OAK_PLANKS);
		oak.setStairs(BlockTypes.OAK_STAIRS);
		oak.setSlab(BlockTypes.OAK_SLAB);
		oak.setFence(BlockTypes.OAK_FENCE);
		oak.setFenceGate(BlockTypes.OAK_FENCE_GATE);
		oak.setTrapdoor(BlockTypes.OAK_TRAPDOOR);
		oak.setPressurePlate(BlockTypes.OAK_PRESSURE_PLATE);
		oak.setButton(BlockTypes.OAK_BUTTON);
		types.add(oak);
		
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
		
		// Dark oak accepts underscore and run-together spellings, including the mixed form
		// "darkoak_planks", since matching is exact apart from case.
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
		
		// Mangrove is built only when the server reports at least 1.19. On older servers its
		// aliases match no entry, so getType(String) returns INVALID for them and the command
		// opens the menu instead.
		if (Main.nmsManager.isAtLeastVersion(1, 19, 0)) {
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
		
		// Version 1.20 gates three entries: bamboo, bamboo mosaic and cherry, appended in that
		// order.
		if (Main.nmsManager.isAtLeastVersion(1, 20, 0)) {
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
			
			// Bamboo mosaic fills only block, stairs and slab. As a target it leaves the source's
			// fences, gates, trapdoors, plates and buttons unchanged; as a source those shapes
			// never match.
			TypeReplace bambooMosaic = new TypeReplace(TypeEnum.BAMBOO_MOSAIC, Material.BAMBOO_MOSAIC);
			bambooMosaic.addAlias("bamboo_mosaic");
			bambooMosaic.addAlias("bamboomosaic");
			bambooMosaic.addAlias("mosaicbamboo");
			bambooMosaic.addAlias("5:9");
			bambooMosaic.setBlock(BlockTypes.BAMBOO_MOSAIC);
			bambooMosaic.setStairs(BlockTypes.BAMBOO_MOSAIC_STAIRS);
			bambooMosaic.setSlab(BlockTypes.BAMBOO_MOSAIC_SLAB);
			types.add(bambooMosaic);
			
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
		
		// Stone has no wall, fence, gate or trapdoor slot. Example: replacing oak with stone turns
		// oak planks, stairs, slabs, plates and buttons into their stone forms. Oak fences, gates
		// and trapdoors stay oak, because the target side of each of those branches is null.
		TypeReplace stone = new TypeReplace(TypeEnum.STONE, Material.STONE);
		stone.addAlias("stone");
		stone.addAlias("1");
		stone.setBlock(BlockTypes.STONE);
		stone.setSlab(BlockTypes.STONE_SLAB);
		stone.setStairs(BlockTypes.STONE_STAIRS);
		stone.setPressurePlate(BlockTypes.STONE_PRESSURE_PLATE);
		stone.setButton(BlockTypes.STONE_BUTTON);
		types.add(stone);
		
		TypeReplace smooth = new TypeReplace(TypeEnum.SMOOTH_STONE, Material.SMOOTH_STONE);
		smooth.addAlias("smooth_stone");
		smooth.addAlias("smoothstone");
		smooth.addAlias("43:8");
		smooth.setBlock(BlockTypes.SMOOTH_STONE);
		smooth.setSlab(BlockTypes.SMOOTH_STONE_SLAB);
		types.add(smooth);
		
		TypeReplace granite = new TypeReplace(TypeEnum.GRANITE, Material.GRANITE);
		granite.addAlias("granite");
		granite.addAlias("1:1");
		granite.setBlock(BlockTypes.GRANITE);
		granite.setSlab(BlockTypes.GRANITE_SLAB);
		granite.setStairs(BlockTypes.GRANITE_STAIRS);
		granite.setWall(BlockTypes.GRANITE_WALL);
		types.add(granite);
		
		// Reassigning the local after types.add leaves the granite entry in the list untouched;
		// this builds a separate polished granite object.
		granite = new TypeReplace(TypeEnum.POLISHED_GRANITE, Material.POLISHED_GRANITE);
		granite.addAlias("polished_granite");
		granite.addAlias("1:2");
		granite.setBlock(BlockTypes.POLISHED_GRANITE);
		granite.setSlab(BlockTypes.POLISHED_GRANITE_SLAB);
		granite.setStairs(BlockTypes.POLISHED_GRANITE_STAIRS);
		types.add(granite);
		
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
		
		TypeReplace cobblestone = new TypeReplace(TypeEnum.COBBLESTONE, Material.COBBLESTONE);
		cobblestone.addAlias("cobblestone");
		cobblestone.addAlias("cobble");
		cobblestone.addAlias("4");
		cobblestone.setBlock(BlockTypes.COBBLESTONE);
		cobblestone.setStairs(BlockTypes.COBBLESTONE_STAIRS);
		cobblestone.setSlab(BlockTypes.COBBLESTONE_SLAB);
		cobblestone.setWall(BlockTypes.COBBLESTONE_WALL);
		types.add(cobblestone);
		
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
		
		// Mossy stone brick is a separate entry from mossy cobblestone, and the bare alias "mossy"
		// belongs only to the cobblestone one added above.
		TypeReplace mossy = new TypeReplace(TypeEnum.MOSSY_STONEBRICK, Material.MOSSY_STONE_BRICKS);
		mossy.addAlias("mossy_stonebrick");
		mossy.addAlias("mossystonebrick");
		mossy.addAlias("98:1");
		mossy.setBlock(BlockTypes.MOSSY_STONE_BRICKS);
		mossy.setSlab(BlockTypes.MOSSY_STONE_BRICK_SLAB);
		mossy.setStairs(BlockTypes.MOSSY_STONE_BRICK_STAIRS);
		mossy.setWall(BlockTypes.MOSSY_STONE_BRICK_WALL);
		types.add(mossy);
		
		TypeReplace sandstone = new TypeReplace(TypeEnum.SANDSTONE, Material.SANDSTONE);
		sandstone.addAlias("sandstone");
		sandstone.addAlias("24");
		sandstone.setBlock(BlockTypes.SANDSTONE);
		sandstone.setStairs(BlockTypes.SANDSTONE_STAIRS);
		sandstone.setSlab(BlockTypes.SANDSTONE_SLAB);
		sandstone.setWall(BlockTypes.SANDSTONE_WALL);
		types.add(sandstone);
		
		TypeReplace cutsandstone = new TypeReplace(TypeEnum.CUT_SANDSTONE, Material.CUT_SANDSTONE);
		cutsandstone.addAlias("cut_sandstone");
		cutsandstone.addAlias("cutsandstone");
		cutsandstone.addAlias("24:2");
		cutsandstone.setBlock(BlockTypes.CUT_SANDSTONE);
		cutsandstone.setSlab(BlockTypes.CUT_SANDSTONE_SLAB);
		types.add(cutsandstone);
		
		TypeReplace smoothsandstone = new TypeReplace(TypeEnum.SMOOTH_SANDSTONE, Material.SMOOTH_SANDSTONE);
		smoothsandstone.addAlias("smooth_sandstone");
		smoothsandstone.addAlias("smoothsandstone");
		smoothsandstone.setBlock(BlockTypes.SMOOTH_SANDSTONE);
		smoothsandstone.setSlab(BlockTypes.SMOOTH_SANDSTONE_SLAB);
		smoothsandstone.setStairs(BlockTypes.SMOOTH_SANDSTONE_STAIRS);
		types.add(smoothsandstone);
		
		TypeReplace brick = new TypeReplace(TypeEnum.BRICK, Material.BRICKS);
		brick.addAlias("brick");
		brick.addAlias("bricks");
		brick.addAlias("45");
		brick.setBlock(BlockTypes.BRICKS);
		brick.setStairs(BlockTypes.BRICK_STAIRS);
		brick.setSlab(BlockTypes.BRICK_SLAB);
		brick.setWall(BlockTypes.BRICK_WALL);
		types.add(brick);
		
		TypeReplace redsandstone = new TypeReplace(TypeEnum.RED_SANDSTONE, Material.RED_SANDSTONE);
		redsandstone.addAlias("red_sandstone");
		redsandstone.addAlias("redsandstone");
		redsandstone.addAlias("179");
		redsandstone.setBlock(BlockTypes.RED_SANDSTONE);
		redsandstone.setStairs(BlockTypes.RED_SANDSTONE_STAIRS);
		redsandstone.setSlab(BlockTypes.RED_SANDSTONE_SLAB);
		redsandstone.setWall(BlockTypes.RED_SANDSTONE_WALL);
		types.add(redsandstone);
		
		TypeReplace cutredsandstone = new TypeReplace(TypeEnum.CUT_RED_SANDSTONE, Material.CUT_RED_SANDSTONE);
		cutredsandstone.addAlias("cut_red_sandstone");
		cutredsandstone.addAlias("cutredsandstone");
		cutredsandstone.setBlock(BlockTypes.CUT_RED_SANDSTONE);
		cutredsandstone.setSlab(BlockTypes.CUT_RED_SANDSTONE_SLAB);
		types.add(cutredsandstone);
		
		TypeReplace smoothredsandstone = new TypeReplace(TypeEnum.SMOOTH_RED_SANDSTONE, Material.SMOOTH_RED_SANDSTONE);
		smoothredsandstone.addAlias("smooth_red_sandstone");
		smoothredsandstone.addAlias("smoothredsandstone");
		smoothredsandstone.setBlock(BlockTypes.SMOOTH_RED_SANDSTONE);
		smoothredsandstone.setSlab(BlockTypes.SMOOTH_RED_SANDSTONE_SLAB);
		smoothredsandstone.setStairs(BlockTypes.SMOOTH_RED_SANDSTONE_STAIRS);
		types.add(smoothredsandstone);
		
		TypeReplace stonebrick = new TypeReplace(TypeEnum.STONEBRICK, Material.STONE_BRICKS);
		stonebrick.addAlias("stonebrick");
		stonebrick.addAlias("stonebricks");
		stonebrick.addAlias("98");
		stonebrick.setBlock(BlockTypes.STONE_BRICKS);
		stonebrick.setStairs(BlockTypes.STONE_BRICK_STAIRS);
		stonebrick.setSlab(BlockTypes.STONE_BRICK_SLAB);
		stonebrick.setWall(BlockTypes.STONE_BRICK_WALL);
		types.add(stonebrick);
		
		// Nether brick is the only family here that fills both a fence and a wall slot; with -f
		// both shapes are skipped together.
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
		types.add(nether);
		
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
		
		// Quartz, like smooth quartz below, has no wall, fence or trapdoor slot, so those shapes
		// of the source family stay as they were when quartz is the target.
		TypeReplace quartz = new TypeReplace(TypeEnum.QUARTZ, Material.QUARTZ_BLOCK);
		quartz.addAlias("quartz");
		quartz.addAlias("155");
		quartz.setBlock(BlockTypes.QUARTZ_BLOCK);
		quartz.setStairs(BlockTypes.QUARTZ_STAIRS);
		quartz.setSlab(BlockTypes.QUARTZ_SLAB);
		types.add(quartz);
		
		TypeReplace smoothQuartz = new TypeReplace(TypeEnum.SMOOTH_QUARTZ, Material.SMOOTH_QUARTZ);
		smoothQuartz.addAlias("smooth_quartz");
		smoothQuartz.addAlias("smoothquartz");
		smoothQuartz.setBlock(BlockTypes.SMOOTH_QUARTZ);
		smoothQuartz.setStairs(BlockTypes.SMOOTH_QUARTZ_STAIRS);
		smoothQuartz.setSlab(BlockTypes.SMOOTH_QUARTZ_SLAB);
		types.add(smoothQuartz);
		
		TypeReplace purpur = new TypeReplace(TypeEnum.PURPUR, Material.PURPUR_BLOCK);
		purpur.addAlias("purpur");
		purpur.addAlias("201");
		purpur.setBlock(BlockTypes.PURPUR_BLOCK);
		purpur.setStairs(BlockTypes.PURPUR_STAIRS);
		purpur.setSlab(BlockTypes.PURPUR_SLAB);
		types.add(purpur);
		
		// Only plain prismarine has a wall slot; the brick and dark prismarine entries below stop
		// at stairs and slab.
		TypeReplace prismarine = new TypeReplace(TypeEnum.PRISMARINE, Material.PRISMARINE);
		prismarine.addAlias("prismarine");
		prismarine.addAlias("168");
		prismarine.setBlock(BlockTypes.PRISMARINE);
		prismarine.setWall(BlockTypes.PRISMARINE_WALL);
		prismarine.setStairs(BlockTypes.PRISMARINE_STAIRS);
		prismarine.setSlab(BlockTypes.PRISMARINE_SLAB);
		types.add(prismarine);
		
		TypeReplace prismarineBrick = new TypeReplace(TypeEnum.PRISMARINE_BRICK, Material.PRISMARINE_BRICKS);
		prismarineBrick.addAlias("prismarine_brick");
		prismarineBrick.addAlias("prismarinebrick");
		prismarineBrick.addAlias("prismarine_bricks");
		prismarineBrick.addAlias("prismarinebricks");
		prismarineBrick.addAlias("168:1");
		prismarineBrick.setBlock(BlockTypes.PRISMARINE_BRICKS);
		prismarineBrick.setStairs(BlockTypes.PRISMARINE_BRICK_STAIRS);
		prismarineBrick.setSlab(BlockTypes.PRISMARINE_BRICK_SLAB);
		types.add(prismarineBrick);
		
		TypeReplace prismarineDark = new TypeReplace(TypeEnum.DARK_PRISMARINE, Material.DARK_PRISMARINE);
		prismarineDark.addAlias("dark_prismarine");
		prismarineDark.addAlias("darkprismarine");
		prismarineDark.addAlias("168:2");
		prismarineDark.setBlock(BlockTypes.DARK_PRISMARINE);
		prismarineDark.setStairs(BlockTypes.DARK_PRISMARINE_STAIRS);
		prismarineDark.setSlab(BlockTypes.DARK_PRISMARINE_SLAB);
		types.add(prismarineDark);
		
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
		
		// Iron fills no block, stairs or slab slot. Its fence slot holds iron bars and its plate
		// slot the heavy weighted plate. As a target, iron turns fences into bars, plates into
		// heavy plates and trapdoors into iron trapdoors, but leaves full blocks, stairs and slabs
		// as they were.
		TypeReplace iron = new TypeReplace(TypeEnum.IRON, Material.IRON_BLOCK);
		iron.addAlias("iron");
		iron.addAlias("irontrapdoor");
		iron.addAlias("iron_trapdoor");
		iron.addAlias("167");
		iron.setPressurePlate(BlockTypes.HEAVY_WEIGHTED_PRESSURE_PLATE);
		iron.setFence(BlockTypes.IRON_BARS);
		iron.setTrapdoor(BlockTypes.IRON_TRAPDOOR);
		types.add(iron);
		
		// Version 1.16 gates blackstone and the nether woods. Their Bukkit materials come from
		// XMaterial.parseMaterial rather than Material constants, so this code names no Material
		// constant for those blocks.
		if (Main.nmsManager.isAtLeastVersion(1, 16, 0)) {
			
			TypeReplace blackstone = new TypeReplace(TypeEnum.BLACKSTONE, XMaterial.BLACKSTONE.parseMaterial());
			blackstone.addAlias("blackstone");
			blackstone.setBlock(BlockTypes.BLACKSTONE);
			blackstone.setStairs(BlockTypes.BLACKSTONE_STAIRS);
			blackstone.setSlab(BlockTypes.BLACKSTONE_SLAB);
			blackstone.setWall(BlockTypes.BLACKSTONE_WALL);
			types.add(blackstone);
			
			TypeReplace blackstoneBricks = new TypeReplace(TypeEnum.BLACKSTONE_BRICKS, XMaterial.POLISHED_BLACKSTONE_BRICKS.parseMaterial());
			blackstoneBricks.addAlias("blackstone_bricks");
			blackstoneBricks.addAlias("blackstone_brick");
			blackstoneBricks.addAlias("blackstonebrick");
			blackstoneBricks.addAlias("blackstonebricks");
			blackstoneBricks.setBlock(BlockTypes.POLISHED_BLACKSTONE_BRICKS);
			blackstoneBricks.setStairs(BlockTypes.POLISHED_BLACKSTONE_BRICK_STAIRS);
			blackstoneBricks.setSlab(BlockTypes.POLISHED_BLACKSTONE_BRICK_SLAB);
			blackstoneBricks.setWall(BlockTypes.POLISHED_BLACKSTONE_BRICK_WALL);
			types.add(blackstoneBricks);
			
			TypeReplace polishedBlackstone = new TypeReplace(TypeEnum.POLISHED_BLACKSTONE, XMaterial.POLISHED_BLACKSTONE.parseMaterial());
			polishedBlackstone.addAlias("polished_blackstone");
			polishedBlackstone.addAlias("polishedblackstone");
			polishedBlackstone.setBlock(BlockTypes.POLISHED_BLACKSTONE);
			polishedBlackstone.setStairs(BlockTypes.POLISHED_BLACKSTONE_STAIRS);
			polishedBlackstone.setSlab(BlockTypes.POLISHED_BLACKSTONE_SLAB);
			polishedBlackstone.setWall(BlockTypes.POLISHED_BLACKSTONE_WALL);
			polishedBlackstone.setPressurePlate(BlockTypes.POLISHED_BLACKSTONE_PRESSURE_PLATE);
			polishedBlackstone.setButton(BlockTypes.POLISHED_BLACKSTONE_BUTTON);
			types.add(polishedBlackstone);
			
			// Nether woods fill the same eight slots as the overworld woods, so a wood-to-wood
			// swap between any of these families converts every shape.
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
		
		// Version 1.17 gates the deepslate families and the four cut copper stages.
		if (Main.nmsManager.isAtLeastVersion(1, 17, 0)) {
			
			// The bare alias "deepslate" points at deepslate bricks, not at the cobbled, polished
			// or tiled entries that follow.
			TypeReplace deepslateBricks = new TypeReplace(TypeEnum.DEEPSLATE_BRICKS, XMaterial.DEEPSLATE_BRICKS.parseMaterial());
			deepslateBricks.addAlias("deepslate_bricks");
			deepslateBricks.addAlias("deepslate_brick");
			deepslateBricks.addAlias("deepslate");
			deepslateBricks.setBlock(BlockTypes.DEEPSLATE_BRICKS);
			deepslateBricks.setStairs(BlockTypes.DEEPSLATE_BRICK_STAIRS);
			deepslateBricks.setSlab(BlockTypes.DEEPSLATE_BRICK_SLAB);
			deepslateBricks.setWall(BlockTypes.DEEPSLATE_BRICK_WALL);
			types.add(deepslateBricks);
			
			TypeReplace deepslateCobble = new TypeReplace(TypeEnum.COBBLED_DEEPSLATE, XMaterial.COBBLED_DEEPSLATE.parseMaterial());
			deepslateCobble.addAlias("cobbled_deepslate");
			deepslateCobble.addAlias("cobbleddeepslate");
			deepslateCobble.setBlock(BlockTypes.COBBLED_DEEPSLATE);
			deepslateCobble.setStairs(BlockTypes.COBBLED_DEEPSLATE_STAIRS);
			deepslateCobble.setSlab(BlockTypes.COBBLED_DEEPSLATE_SLAB);
			deepslateCobble.setWall(BlockTypes.COBBLED_DEEPSLATE_WALL);
			types.add(deepslateCobble);
			
			TypeReplace deepslatePolished = new TypeReplace(TypeEnum.POLISHED_DEEPSLATE, XMaterial.POLISHED_DEEPSLATE.parseMaterial());
			deepslatePolished.addAlias("polished_deepslate");
			deepslatePolished.addAlias("polisheddeepslate");
			deepslatePolished.setBlock(BlockTypes.POLISHED_DEEPSLATE);
			deepslatePolished.setStairs(BlockTypes.POLISHED_DEEPSLATE_STAIRS);
			deepslatePolished.setSlab(BlockTypes.POLISHED_DEEPSLATE_SLAB);
			deepslatePolished.setWall(BlockTypes.POLISHED_DEEPSLATE_WALL);
			types.add(deepslatePolished);
			
			TypeReplace deepslateTiles = new TypeReplace(TypeEnum.DEEPSLATE_TILES, XMaterial.DEEPSLATE_TILES.parseMaterial());
			deepslateTiles.addAlias("deepslate_tiles");
			deepslateTiles.addAlias("deepslatetiles");
			deepslateTiles.setBlock(BlockTypes.DEEPSLATE_TILES);
			deepslateTiles.setStairs(BlockTypes.DEEPSLATE_TILE_STAIRS);
			deepslateTiles.setSlab(BlockTypes.DEEPSLATE_TILE_SLAB);
			deepslateTiles.setWall(BlockTypes.DEEPSLATE_TILE_WALL);
			types.add(deepslateTiles);
			
			// Copper entries are the only ones that fill the non-waxed slots. As a source, an
			// entry matches both the waxed and the plain form. As a target, it always writes the
			// waxed form, because the command reads only getBlock, getStairs and getSlab on the
			// target side. Example: exposed to oxidized turns a plain EXPOSED_CUT_COPPER block
			// into WAXED_OXIDIZED_CUT_COPPER.
			TypeReplace cutCopper = new TypeReplace(TypeEnum.CUT_COPPER, XMaterial.WAXED_CUT_COPPER.parseMaterial());
			cutCopper.addAlias("cut_copper");
			cutCopper.addAlias("waxed_cut_copper");
			cutCopper.addAlias("cutcopper");
			cutCopper.addAlias("copper");
			cutCopper.setBlock(BlockTypes.WAXED_CUT_COPPER);
			cutCopper.setStairs(BlockTypes.WAXED_CUT_COPPER_STAIRS);
			cutCopper.setSlab(BlockTypes.WAXED_CUT_COPPER_SLAB);
			cutCopper.setNonWaxedBlock(BlockTypes.CUT_COPPER);
			cutCopper.setNonWaxedStairs(BlockTypes.CUT_COPPER_STAIRS);
			cutCopper.setNonWaxedSlab(BlockTypes.CUT_COPPER_SLAB);
			types.add(cutCopper);
			
			cutCopper = new TypeReplace(TypeEnum.EXPOSED_CUT_COPPER, XMaterial.WAXED_EXPOSED_CUT_COPPER.parseMaterial());
			cutCopper.addAlias("exposed_cut_copper");
			cutCopper.addAlias("waxed_exposed_cut_copper");
			cutCopper.addAlias("exposedcutcopper");
			// The alias "copper" is repeated in all four copper entries, but getType(String) stops
			// at the first hit. Typing "copper" therefore resolves to CUT_COPPER, added just
			// above, and the other stages are reachable only by their own names.
			cutCopper.addAlias("copper");
			cutCopper.addAlias("exposedcopper");
			cutCopper.setBlock(BlockTypes.WAXED_EXPOSED_CUT_COPPER);
			cutCopper.setStairs(BlockTypes.WAXED_EXPOSED_CUT_COPPER_STAIRS);
			cutCopper.setSlab(BlockTypes.WAXED_EXPOSED_CUT_COPPER_SLAB);
			cutCopper.setNonWaxedBlock(BlockTypes.EXPOSED_CUT_COPPER);
			cutCopper.setNonWaxedStairs(BlockTypes.EXPOSED_CUT_COPPER_STAIRS);
			cutCopper.setNonWaxedSlab(BlockTypes.EXPOSED_CUT_COPPER_SLAB);
			types.add(cutCopper);
			
			cutCopper = new TypeReplace(TypeEnum.WEATHERED_CUT_COPPER, XMaterial.WAXED_WEATHERED_CUT_COPPER.parseMaterial());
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
			types.add(cutCopper);
			
			cutCopper = new TypeReplace(TypeEnum.OXIDIZED_CUT_COPPER, XMaterial.WAXED_OXIDIZED_CUT_COPPER.parseMaterial());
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
			types.add(cutCopper);
		}
		
		if (Main.nmsManager.isAtLeastVersion(1, 19, 0)) {
			
			// Mud bricks look up their material by name; the Optional from matchXMaterial is
			// unwrapped with get, which throws NoSuchElementException if the name does not
			// resolve, and construction stops there.
			TypeReplace mudBricks = new TypeReplace(TypeEnum.MUD_BRICKS, XMaterial.matchXMaterial("MUD_BRICKS").get().parseMaterial());
			mudBricks.addAlias("mud_bricks");
			mudBricks.addAlias("mudbricks");
			mudBricks.addAlias("mud");
			mudBricks.setBlock(BlockTypes.MUD_BRICKS);
			mudBricks.setStairs(BlockTypes.MUD_BRICK_STAIRS);
			mudBricks.setSlab(BlockTypes.MUD_BRICK_SLAB);
			mudBricks.setWall(BlockTypes.MUD_BRICK_WALL);
			types.add(mudBricks);
		}
    }

    /**
     * Entry point for the command and its aliases. from and to default to "invalid", which is no
     * entry's alias, so leaving either out leads into the menu branches below. The -f switch
     * covers walls as well as fences and gates. Stairs, plates, buttons and trapdoors have no
     * switch and are always eligible.
     */
    @Command(name = "replaceType", aliases = { "/typereplace", "/tr", "/typer", "tr" }, desc = "Replace any blocktype to another blocktype.", descFooter = "Replace any blocktype to another blocktype.\n" +
            " -f flag prevents walls, fences and fencegates to be replaced\n" +
            " -b flag prevents regular blocks to be replaced\n" +
            " -s flag prevents slabs to be replaced")
    @CommandPermissions("garnetor.tool.typereplace")
    @Logging(Logging.LogMode.REGION)
    public void replaceTypeCommand(Player player, @Selection Region region, EditSession editSession, @Arg(desc = "from", def = "invalid") String from, @Arg(desc = "to", def = "invalid") String to,
                                   @Switch(name = 'f', desc = "The -f flag prevents fences and fencegates to be replaced.") boolean preventFence,
                                   @Switch(name = 'b', desc = "The  -b flag prevents regular blocks to be replaced.") boolean preventBlock,
                                   @Switch(name = 's', desc = "The -s flag prevents slabs to be replaced") boolean preventSlab) throws MaxChangedBlocksException {
    	

        // Only cuboid selections are handled; any other region shape returns with no message and
        // no change.
        if (!(region instanceof CuboidRegion)) return;
        
        // A missing or unknown source name hands the choice to a menu. The menu is opened through
        // the Bukkit scheduler so it runs on the main server thread, and the Bukkit player is
        // looked up again by the WorldEdit player's name.
        if (from.equals("") || getType(from).equals(TypeEnum.INVALID)) {
        	
        	Bukkit.getScheduler().runTask(Main.main, new Runnable() {
                @Override
				public void run() {
					
					// The 1.17 menu is used from 1.17 upward and the 1.16 menu below that; the
					// threshold matches the gate that adds the deepslate and copper entries.
					if (Main.nmsManager.isAtLeastVersion(1, 17, 0)) {
						
						Menu.TYPE_REPLACE_1_17.open(Bukkit.getPlayer(player.getName()));
						
					} else {
						
						Menu.TYPE_REPLACE_1_16.open(Bukkit.getPlayer(player.getName()));
					}
				}
        	});
        	
        	return;
        }
        
        // Here the source name is valid but the target is not, so the source entry is stored under
        // the player's UUID in TypeReplaceProvider.typeReplaceFrom before the same menu is opened,
        // where the menu side can read it.
        if (to.equals("") || getType(to).equals(TypeEnum.INVALID)) {
        	
        	Bukkit.getScheduler().runTask(Main.main, new Runnable() {
                @Override
				public void run() {
					
			        // getType(from) was checked above to be a known alias, so getTypeReplace
			        // returns a real entry here rather than null.
			        TypeReplaceProvider.typeReplaceFrom.put(player.getUniqueId(), getTypeReplace(getType(from)));

					if (Main.nmsManager.isAtLeastVersion(1, 17, 0)) {
						
						Menu.TYPE_REPLACE_1_17.open(Bukkit.getPlayer(player.getName()));
						
					} else {
						
						Menu.TYPE_REPLACE_1_16.open(Bukkit.getPlayer(player.getName()));
					}
				}
        	});
        	
        	return;
        }

        // Called only after both names resolve; each menu path above returns before reaching this.
        Main.main.toolUsed();

        CuboidRegion selection = (CuboidRegion) region;

        // Both lookups go from alias to TypeEnum to entry, and both names passed the INVALID
        // checks, so neither entry is null. Source and target may be the same family; matched
        // blocks are then rewritten with their own type.
        TypeReplace trFrom = getTypeReplace(getType(from));
        TypeReplace trTo = getTypeReplace(getType(to));

        // The iterator is built from the two corners of the selection. The loop below calls next
        // exactly size() times, so it relies on size() giving the number of positions next() can
        // return.
        SelectionIterator sI = Math3D.getIterator(selection.getPos1().toVector3(), selection.getPos2().toVector3());

        for (int x = 0; x < sI.size(); x++) {

            Vector3 v = sI.next();
            // Only the block type is compared in the branches below; the full state is kept so its
            // properties can be copied into the replacement.
            BlockState block = editSession.getBlock(v.toBlockPoint());

            // The else-if chain picks at most one shape per position, tested in this order: block,
            // stairs, slab, fence, gate, wall, plate, button, trapdoor. A set switch makes its
            // branch false, so the block falls through to the later tests; with -b, a plank
            // matches none of them and is left alone. The parentheses make the switch guard both
            // the waxed and the non-waxed test.
            if (!preventBlock && (trFrom.getBlock() != null && trFrom.getBlock().equals(block.getBlockType()) || trFrom.getNonWaxedBlock() != null && trFrom.getNonWaxedBlock().equals(block.getBlockType()))) {

            	// Full blocks are set to the target block type directly, so no properties of the
            	// old block carry over. If the target has no block slot, as with iron, the
            	// position is left as it was.
            	if (trTo.getBlock() != null) {
            		
            		editSession.setBlock(v.toBlockPoint(), trTo.getBlock());
            	}

            } else if ((trFrom.getStairs() != null && trFrom.getStairs().equals(block.getBlockType())) || (trFrom.getNonWaxedStairs() != null && trFrom.getNonWaxedStairs().equals(block.getBlockType()))) {

    			// Stairs have no switch, so they are replaced even when -b or -s is given.
    			if (trTo.getStairs() != null) {
    				
        			// The replacement starts from the target stairs' default state and then takes
        			// every property of the old block in turn, so facing, half and shape carry
        			// over. Example: an oak stair facing east and upside down becomes a stone
        			// stair facing east and upside down.
        			BlockState blockState = trTo.getStairs().getDefaultState();
        			for (Property key : block.getStates().keySet()) {
        				blockState = blockState.with(key, block.getStates().get(key));
        			}
        			
            		editSession.setBlock(v.toBlockPoint(), blockState);
    			}

            } else if (!preventSlab && (trFrom.getSlab() != null && trFrom.getSlab().equals(block.getBlockType()) || trFrom.getNonWaxedSlab() != null && trFrom.getNonWaxedSlab().equals(block.getBlockType()))) {
              
            	// Slab properties are copied the same way, so the slab type (top, bottom or
            	// double) is kept; a double oak slab stays a double slab of the new family.
            	if (trTo.getSlab() != null) {
            		
        			BlockState blockState = trTo.getSlab().getDefaultState();
        			for (Property key : block.getStates().keySet()) {
        				blockState = blockState.with(key, block.getStates().get(key));
        			}
        			
            		editSession.setBlock(v.toBlockPoint(), blockState);
            	}

            } else if (!preventFence && trFrom.getFence() != null && trFrom.getFence().equals(block.getBlockType())) {
            	
            	// Fence connection properties are copied from the old block rather than recomputed
            	// from the neighbouring blocks.
            	if (trTo.getFence() != null) {
            		
        			BlockState blockState = trTo.getFence().getDefaultState();
        			for (Property key : block.getStates().keySet()) {
        				blockState = blockState.with(key, block.getStates().get(key));
        			}

            		editSession.setBlock(v.toBlockPoint(), blockState);
            	}

            } else if (!preventFence && trFrom.getFenceGate() != null && trFrom.getFenceGate().equals(block.getBlockType())) {

            	// Gate properties go through the same copy loop, so an open gate facing north
            	// stays open and facing north.
            	if (trTo.getFenceGate() != null) {
            		
        			BlockState blockState = trTo.getFenceGate().getDefaultState();
        			for (Property key : block.getStates().keySet()) {
        				blockState = blockState.with(key, block.getStates().get(key));
        			}
        			
            		editSession.setBlock(v.toBlockPoint(), blockState);
            	}

            } else if (!preventFence && trFrom.getWall() != null && trFrom.getWall().equals(block.getBlockType())) {

            	// Wall connection properties are copied with the same loop, and this branch is
            	// skipped under -f just like fences and gates.
            	if (trTo.getWall() != null) {
            		
        			BlockState blockState = trTo.getWall().getDefaultState();
        			for (Property key : block.getStates().keySet()) {
        				blockState = blockState.with(key, block.getStates().get(key));
        			}
        			
            		editSession.setBlock(v.toBlockPoint(), blockState);
            	}
            } else if (trFrom.getPressurePlate() != null && trFrom.getPressurePlate().equals(block.getBlockType())) {

            	if (trTo.getPressurePlate() != null) {
            		
            		// Pressure plates get the target type directly, like full blocks, so no
            		// properties of the old plate are copied.
            		editSession.setBlock(v.toBlockPoint(), trTo.getPressurePlate());
            	}

            } else if (trFrom.getButton() != null && trFrom.getButton().equals(block.getBlockType())) {

            	// Buttons copy their properties, so face and facing keep the button on the same
            	// surface in the same direction.
            	if (trTo.getButton() != null) {
            		
        			BlockState blockState = trTo.getButton().getDefaultState();
        			for (Property key : block.getStates().keySet()) {
        				blockState = blockState.with(key, block.getStates().get(key));
        			}
        			
            		editSession.setBlock(v.toBlockPoint(), blockState);
            	}

            } else if (trFrom.getTrapdoor() != null && trFrom.getTrapdoor().equals(block.getBlockType()) && trTo.getTrapdoor() != null) {
                
                // For trapdoors, the target-slot check sits in the branch condition rather than
                // inside it. The effect is the same: a trapdoor stays unchanged when the target
                // family has none.
                BlockState blockState = trTo.getTrapdoor().getDefaultState();
                for (Property key : block.getStates().keySet()) {
                    blockState = blockState.with(key, block.getStates().get(key));
                }

                editSession.setBlock(v.toBlockPoint(), blockState);
            }
        }
        
        // Reports the edit session's count of changed blocks to the player through a FAWE caption.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
    }

    /**
     * Maps typed text to a family by scanning entries in list order, and each entry's aliases in
     * order, ignoring case. Example: "Copper" matches the first copper entry and returns
     * CUT_COPPER. Text that matches no alias, and null input, return INVALID.
     */
    public TypeEnum getType(String input) {
    	
        for (TypeReplace tr : types) {
        	for (String s : tr.getAliases()) {
        		if (s.equalsIgnoreCase(input)) {
        			return tr.getTypeEnum();
        		}
        	}
        }
        
        return TypeEnum.INVALID;
    }

    /**
     * Maps a placed block to the family owning its type by comparing BlockType references with ==.
     * Within one entry, the slots are tried as block, non-waxed block, stairs, non-waxed stairs,
     * fence, gate, slab, non-waxed slab, wall, trapdoor, plate, button, and the first entry with
     * any match wins. Example: iron bars match iron's fence slot and return IRON.
     */
    public TypeEnum getType(BaseBlock baseBlock) {

        for (TypeReplace tr : types) {
        	if (tr.getBlock() != null && tr.getBlock() == baseBlock.getBlockType()) {
        		return tr.getTypeEnum();
        	} else if (tr.getNonWaxedBlock() != null && tr.getNonWaxedBlock() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getStairs() != null && tr.getStairs() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getNonWaxedStairs() != null && tr.getNonWaxedStairs() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getFence() != null && tr.getFence() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getFenceGate() != null && tr.getFenceGate() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getSlab() != null && tr.getSlab() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getNonWaxedSlab() != null && tr.getNonWaxedSlab() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getWall() != null && tr.getWall() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getTrapdoor() != null && tr.getTrapdoor() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getPressurePlate() != null && tr.getPressurePlate() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            } else if (tr.getButton() != null && tr.getButton() == baseBlock.getBlockType()) {
            	return tr.getTypeEnum();
            }
        }
    	
        // Blocks that sit in no slot of any entry, air included, return INVALID.
        return TypeEnum.INVALID;
    }
    
    /**
     * Classifies a block by shape rather than by family, scanning the same slots in the same order
     * as getType(BaseBlock) but returning which kind of slot matched. Non-waxed copper forms count
     * as the same shape as their waxed ones.
     */
    public BlockTypeEnum getBlockType(BaseBlock baseBlock) {

    	// Air is rejected first, and no other path returns INVALID, so only air yields it.
    	if (baseBlock.getMaterial().isAir()) return BlockTypeEnum.INVALID;
    	
        for (TypeReplace tr : types) {
        	if (tr.getBlock() != null && tr.getBlock() == baseBlock.getBlockType()) {
        		return BlockTypeEnum.BLOCK;
        	} else if (tr.getNonWaxedBlock() != null && tr.getNonWaxedBlock() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.BLOCK;
            } else if (tr.getStairs() != null && tr.getStairs() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.STAIRS;
            } else if (tr.getNonWaxedStairs() != null && tr.getNonWaxedStairs() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.STAIRS;
            } else if (tr.getFence() != null && tr.getFence() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.FENCE;
            } else if (tr.getFenceGate() != null && tr.getFenceGate() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.FENCE_GATE;
            } else if (tr.getSlab() != null && tr.getSlab() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.SLAB;
            } else if (tr.getNonWaxedSlab() != null && tr.getNonWaxedSlab() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.SLAB;
            } else if (tr.getWall() != null && tr.getWall() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.WALL;
            } else if (tr.getTrapdoor() != null && tr.getTrapdoor() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.TRAPDOOR;
            } else if (tr.getPressurePlate() != null && tr.getPressurePlate() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.PRESSURE_PLATE;
            } else if (tr.getButton() != null && tr.getButton() == baseBlock.getBlockType()) {
            	return BlockTypeEnum.BUTTON;
            }
        }
    	
        // Any non-air block that no entry knows falls back to BLOCK. Example: a dirt block matches
        // no slot and is reported as BLOCK, just like oak planks.
        return BlockTypeEnum.BLOCK;
    }
    
    /**
     * Linear search by family. It returns null when no entry carries the given TypeEnum, which is
     * the case for INVALID and for any family whose version gate kept it out of the list.
     */
    public TypeReplace getTypeReplace(TypeEnum type) {

        for (TypeReplace tr: types) {
        	if (tr.getTypeEnum().equals(type)) return tr;
        }
        
		return null; 
    }
}
