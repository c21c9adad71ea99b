/*
 * Replaces every block of one material family in a player's selection with the matching part of
 * another family, such as oak stairs with spruce stairs, and offers lookups from names and block
 * types to those families. The constructor fills a static list of TypeReplace entries, and server
 * version checks decide which families exist. Every lookup scans that list in order and returns
 * the first match. The command resolves its two names through the alias lookup and walks the
 * selection's bounding box. For each block it finds which part of the source entry the block is,
 * then writes the same part of the target entry, copying block states for directional parts. When
 * a name does not resolve, it schedules a picker menu on the server thread instead of editing.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.gui.MenuRegistry;
import com.garnetor.core.gui.TypeReplaceMenu;
import com.garnetor.core.enums.BlockTypeEnum;
import com.garnetor.core.enums.TypeEnum;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.ServerVersion;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.object.TypeReplace;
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
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = { CommandPermissionsConditionGenerator.Registration.class })
public class TypeReplaceHandler {

	// This field is static but filled by the constructor, which replaces the whole list. It is
	// null until a handler is constructed, and every lookup in this class reads it.
	private static List typeReplaces;
	private static Map replaceMap = new HashMap();

	// Returns the live list itself, so callers see later changes and their own edits reach every
	// lookup here.
	public static List getTypes() {
		return typeReplaces;
	}

	// Lists one display name per entry, in table order. The names are copied into a fresh
	// ArrayList first, so the returned stream does not follow later changes to the table. It still
	// reads getTypes at call time, so a handler must have been constructed or the iterator call
	// fails on null.
	public static Stream getTypesStream() {
		List typeList = new ArrayList();
		Iterator typeReplaceIterator = getTypes().iterator();

		while (typeReplaceIterator.hasNext()) {
			// The first alias of each entry is the name listed here. Every entry therefore needs
			// at least one alias, and its first addAlias call picks the shown name: "oak_planks"
			// for oak, "pale_oak" for pale oak.
			typeList.add(((TypeReplace)typeReplaceIterator.next()).getAliases().get(0));
		}

		// With the full table on a 1.21.9 server, the stream starts with "oak_planks",
		// "spruce_planks" and "birch_planks", following the add order below. Version-gated entries
		// simply drop out of it on older servers.
		return typeList.stream();
	}

	// Builds the table of entries. Each entry ties a TypeEnum and a menu Material to its aliases
	// and to the block type used for each part kind.
	public TypeReplaceHandler(WorldEdit we) {

		// Each construction replaces the whole static list, so building a second handler discards
		// the earlier entries, including any edits a caller made through getTypes. Entries are
		// then appended below in the same order that every lookup searches.
		typeReplaces = new ArrayList<>();

		// Entry order matters. The alias lookup and every block-type lookup return the first
		// matching entry, so an entry added earlier wins any alias or block type it shares with a
		// later one.
		TypeReplace oak = new TypeReplace(TypeEnum.OAK,Material.OAK_PLANKS);
		oak.addAlias("oak_planks"); oak.addAlias("oakplanks");
		// Alias "5" exists only on oak. Numeric aliases such as "5:0" are plain strings matched
		// like any other alias.
		oak.addAlias("oak"); oak.addAlias("5"); oak.addAlias("5:0");
		// Oak fills the full block and the wood parts but sets no wall, chiseled, cracked or chain
		// part. With oak as the target, any matching source part of those kinds is therefore left
		// in place.
		oak.setBlock(BlockTypes.OAK_PLANKS); oak.setStairs(BlockTypes.OAK_STAIRS); oak.setSlab(BlockTypes.OAK_SLAB);
		oak.setFence(BlockTypes.OAK_FENCE); oak.setFenceGate(BlockTypes.OAK_FENCE_GATE);
		oak.setTrapdoor(BlockTypes.OAK_TRAPDOOR);
		oak.setPressurePlate(BlockTypes.OAK_PRESSURE_PLATE); oak.setButton(BlockTypes.OAK_BUTTON);
		// The shelf is set only on 1.21.9 and newer, and every wood entry below repeats the same
		// check. On older servers the shelf stays unset, so the shelf test in the replace loop
		// cannot match it and no shelf is written.
		if (ServerVersion.isAtLeast(1, 21, 9)) { oak.setShelf(BlockTypes.OAK_SHELF); }
		typeReplaces.add(oak);

		// Spruce is built with chained calls instead of separate statements. Its shelf is still
		// added afterwards, because the shelf sits behind its own version check.
		TypeReplace spruce = new TypeReplace(TypeEnum.SPRUCE, Material.SPRUCE_PLANKS)
				.addAliases("spruce_planks", "spruceplanks", "spruce", "5:1")
				.setBlock(BlockTypes.SPRUCE_PLANKS).setStairs(BlockTypes.SPRUCE_STAIRS).setSlab(BlockTypes.SPRUCE_SLAB)
				.setFence(BlockTypes.SPRUCE_FENCE).setFenceGate(BlockTypes.SPRUCE_FENCE_GATE).setTrapdoor(BlockTypes.SPRUCE_TRAPDOOR)
				.setPressurePlate(BlockTypes.SPRUCE_PRESSURE_PLATE).setButton(BlockTypes.SPRUCE_BUTTON);
		if (ServerVersion.isAtLeast(1, 21, 9)) { spruce.setShelf(BlockTypes.SPRUCE_SHELF); }
		typeReplaces.add(spruce);

		TypeReplace birch = new TypeReplace(TypeEnum.BIRCH,Material.BIRCH_PLANKS);
		birch.addAlias("birch_planks"); birch.addAlias("birchplanks");
		// The numeric aliases "5:0" to "5:5" run through the woods in this order. Mangrove takes
		// "5:6", cherry "5:7", bamboo "5:8" and bamboo mosaic "5:9" further down, even though
		// cherry is added after bamboo.
		birch.addAlias("birch"); birch.addAlias("5:2");
		birch.setBlock(BlockTypes.BIRCH_PLANKS); birch.setStairs(BlockTypes.BIRCH_STAIRS); birch.setSlab(BlockTypes.BIRCH_SLAB);
		birch.setFence(BlockTypes.BIRCH_FENCE); birch.setFenceGate(BlockTypes.BIRCH_FENCE_GATE); birch.setTrapdoor(BlockTypes.BIRCH_TRAPDOOR);
		birch.setPressurePlate(BlockTypes.BIRCH_PRESSURE_PLATE); birch.setButton(BlockTypes.BIRCH_BUTTON);
		if (ServerVersion.isAtLeast(1, 21, 9)) { birch.setShelf(BlockTypes.BIRCH_SHELF); }
		typeReplaces.add(birch);

		TypeReplace jungle = new TypeReplace(TypeEnum.JUNGLE,Material.JUNGLE_PLANKS);
		jungle.addAlias("jungle_planks"); jungle.addAlias("jungleplanks");
		jungle.addAlias("jungle"); jungle.addAlias("5:3");
		jungle.setBlock(BlockTypes.JUNGLE_PLANKS); jungle.setStairs(BlockTypes.JUNGLE_STAIRS); jungle.setSlab(BlockTypes.JUNGLE_SLAB);
		jungle.setFence(BlockTypes.JUNGLE_FENCE); jungle.setFenceGate(BlockTypes.JUNGLE_FENCE_GATE); jungle.setTrapdoor(BlockTypes.JUNGLE_TRAPDOOR);
		jungle.setPressurePlate(BlockTypes.JUNGLE_PRESSURE_PLATE); jungle.setButton(BlockTypes.JUNGLE_BUTTON);
		if (ServerVersion.isAtLeast(1, 21, 9)) { jungle.setShelf(BlockTypes.JUNGLE_SHELF); }
		typeReplaces.add(jungle);

		TypeReplace acacia = new TypeReplace(TypeEnum.ACACIA,Material.ACACIA_PLANKS);
		acacia.addAlias("acacia_planks"); acacia.addAlias("acaciaplanks");
		acacia.addAlias("acacia"); acacia.addAlias("5:4");
		acacia.setBlock(BlockTypes.ACACIA_PLANKS); acacia.setStairs(BlockTypes.ACACIA_STAIRS); acacia.setSlab(BlockTypes.ACACIA_SLAB);
		acacia.setFence(BlockTypes.ACACIA_FENCE); acacia.setFenceGate(BlockTypes.ACACIA_FENCE_GATE); acacia.setTrapdoor(BlockTypes.ACACIA_TRAPDOOR);
		acacia.setPressurePlate(BlockTypes.ACACIA_PRESSURE_PLATE); acacia.setButton(BlockTypes.ACACIA_BUTTON);
		if (ServerVersion.isAtLeast(1, 21, 9)) { acacia.setShelf(BlockTypes.ACACIA_SHELF); }
		typeReplaces.add(acacia);

		TypeReplace darkOak = new TypeReplace(TypeEnum.DARK_OAK,Material.DARK_OAK_PLANKS);
		// Dark oak lists both split and joined spellings, because matching ignores case but not
		// underscores. "DarkOak" matches "darkoak", while "dark-oak" matches nothing and resolves
		// to INVALID.
		darkOak.addAlias("dark_oak_planks"); darkOak.addAlias("darkoak_planks"); darkOak.addAlias("darkoakplanks");
		darkOak.addAlias("dark_oak"); darkOak.addAlias("darkoak"); darkOak.addAlias("5:5");
		darkOak.setBlock(BlockTypes.DARK_OAK_PLANKS); darkOak.setStairs(BlockTypes.DARK_OAK_STAIRS); darkOak.setSlab(BlockTypes.DARK_OAK_SLAB);
		darkOak.setFence(BlockTypes.DARK_OAK_FENCE); darkOak.setFenceGate(BlockTypes.DARK_OAK_FENCE_GATE); darkOak.setTrapdoor(BlockTypes.DARK_OAK_TRAPDOOR);
		darkOak.setPressurePlate(BlockTypes.DARK_OAK_PRESSURE_PLATE); darkOak.setButton(BlockTypes.DARK_OAK_BUTTON);
		if (ServerVersion.isAtLeast(1, 21, 9)) { darkOak.setShelf(BlockTypes.DARK_OAK_SHELF); }
		typeReplaces.add(darkOak);

		// Entries for newer blocks are added only from the given server version up. On an older
		// server their aliases resolve to INVALID, and getTypeReplace returns null for their enum.
		if (ServerVersion.isAtLeast(1, 19, 0)) {
			TypeReplace mangrove = new TypeReplace(TypeEnum.MANGROVE,Material.MANGROVE_PLANKS);
			mangrove.addAlias("mangrove_planks"); mangrove.addAlias("mangroveplanks");
			mangrove.addAlias("mangrove"); mangrove.addAlias("5:6");
			mangrove.setBlock(BlockTypes.MANGROVE_PLANKS); mangrove.setStairs(BlockTypes.MANGROVE_STAIRS); mangrove.setSlab(BlockTypes.MANGROVE_SLAB);
			mangrove.setFence(BlockTypes.MANGROVE_FENCE); mangrove.setFenceGate(BlockTypes.MANGROVE_FENCE_GATE); mangrove.setTrapdoor(BlockTypes.MANGROVE_TRAPDOOR);
			mangrove.setPressurePlate(BlockTypes.MANGROVE_PRESSURE_PLATE); mangrove.setButton(BlockTypes.MANGROVE_BUTTON);
			if (ServerVersion.isAtLeast(1, 21, 9)) { mangrove.setShelf(BlockTypes.MANGROVE_SHELF); }
			typeReplaces.add(mangrove);
		}

		// Bamboo, bamboo mosaic and cherry share one version block. On a 1.19 server all three are
		// absent, so "bamboo" resolves to INVALID and the command opens the picker menu instead of
		// editing.
		if (ServerVersion.isAtLeast(1, 20, 0)) {
			TypeReplace bamboo = new TypeReplace(TypeEnum.BAMBOO,Material.BAMBOO_PLANKS);
			bamboo.addAlias("bamboo_planks"); bamboo.addAlias("bambooplanks");
			bamboo.addAlias("bamboo"); bamboo.addAlias("5:8");
			bamboo.setBlock(BlockTypes.BAMBOO_PLANKS); bamboo.setStairs(BlockTypes.BAMBOO_STAIRS); bamboo.setSlab(BlockTypes.BAMBOO_SLAB);
			bamboo.setFence(BlockTypes.BAMBOO_FENCE); bamboo.setFenceGate(BlockTypes.BAMBOO_FENCE_GATE); bamboo.setTrapdoor(BlockTypes.BAMBOO_TRAPDOOR);
			bamboo.setPressurePlate(BlockTypes.BAMBOO_PRESSURE_PLATE); bamboo.setButton(BlockTypes.BAMBOO_BUTTON);
			if (ServerVersion.isAtLeast(1, 21, 9)) { bamboo.setShelf(BlockTypes.BAMBOO_SHELF); }
			typeReplaces.add(bamboo);

			// Bamboo mosaic sets only block, stairs and slab among the ordinary parts. When mosaic
			// is the target, bamboo fences, gates, plates and buttons find no target part and are
			// left as they are.
			TypeReplace bambooMosaic = new TypeReplace(TypeEnum.BAMBOO_MOSAIC,Material.BAMBOO_MOSAIC);
			bambooMosaic.addAlias("bamboo_mosaic"); bambooMosaic.addAlias("bamboomosaic");
			bambooMosaic.addAlias("mosaicbamboo"); bambooMosaic.addAlias("5:9");
			bambooMosaic.setBlock(BlockTypes.BAMBOO_MOSAIC); bambooMosaic.setStairs(BlockTypes.BAMBOO_MOSAIC_STAIRS);
			bambooMosaic.setSlab(BlockTypes.BAMBOO_MOSAIC_SLAB);
			if (ServerVersion.isAtLeast(1, 21, 9)) { bambooMosaic.setShelf(BlockTypes.BAMBOO_SHELF); }
			typeReplaces.add(bambooMosaic);

			TypeReplace cherry = new TypeReplace(TypeEnum.CHERRY,Material.CHERRY_PLANKS);
			cherry.addAlias("cherry_planks"); cherry.addAlias("cherryplanks");
			cherry.addAlias("cherry"); cherry.addAlias("5:7");
			cherry.setBlock(BlockTypes.CHERRY_PLANKS); cherry.setStairs(BlockTypes.CHERRY_STAIRS); cherry.setSlab(BlockTypes.CHERRY_SLAB);
			cherry.setFence(BlockTypes.CHERRY_FENCE); cherry.setFenceGate(BlockTypes.CHERRY_FENCE_GATE); cherry.setTrapdoor(BlockTypes.CHERRY_TRAPDOOR);
			cherry.setPressurePlate(BlockTypes.CHERRY_PRESSURE_PLATE); cherry.setButton(BlockTypes.CHERRY_BUTTON);
			if (ServerVersion.isAtLeast(1, 21, 9)) { cherry.setShelf(BlockTypes.CHERRY_SHELF); }
			typeReplaces.add(cherry);
		}

		if (ServerVersion.isAtLeast(1, 21, 4)) {
			// Pale oak reads its Material and its block types by name, through
			// Material.matchMaterial and BlockType.REGISTRY.get, instead of the constants used for
			// the older woods. matchMaterial gives null for a name the server does not know.
			TypeReplace paleOak = new TypeReplace(TypeEnum.PALE_OAK,Material.matchMaterial("pale_oak_planks"));
			paleOak.addAlias("pale_oak"); paleOak.addAlias("paleoak");
			paleOak.addAlias("pale_planks"); paleOak.addAlias("paleplanks");
			paleOak.addAlias("pale_oak_planks"); paleOak.addAlias("paleoakplanks");
			paleOak.setBlock(BlockType.REGISTRY.get("pale_oak_planks")); paleOak.setStairs(BlockType.REGISTRY.get("pale_oak_stairs"));
			paleOak.setSlab(BlockType.REGISTRY.get("pale_oak_slab")); paleOak.setFence(BlockType.REGISTRY.get("pale_oak_fence"));
			paleOak.setFenceGate(BlockType.REGISTRY.get("pale_oak_fence_gate")); paleOak.setTrapdoor(BlockType.REGISTRY.get("pale_oak_trapdoor"));
			paleOak.setPressurePlate(BlockType.REGISTRY.get("pale_oak_pressure_plate")); paleOak.setButton(BlockType.REGISTRY.get("pale_oak_button"));
			if (ServerVersion.isAtLeast(1, 21, 9)) { paleOak.setShelf(BlockTypes.PALE_OAK_SHELF); }
			typeReplaces.add(paleOak);
		}

		// Stone carries stairs, slab, plate and button but no wall or fence. Replacing granite
		// with stone therefore leaves granite walls standing, because the target has no wall to
		// write.
		TypeReplace stone = new TypeReplace(TypeEnum.STONE,Material.STONE);
		stone.addAlias("stone"); stone.addAlias("1");
		stone.setBlock(BlockTypes.STONE); stone.setSlab(BlockTypes.STONE_SLAB); stone.setStairs(BlockTypes.STONE_STAIRS);
		stone.setPressurePlate(BlockTypes.STONE_PRESSURE_PLATE); stone.setButton(BlockTypes.STONE_BUTTON);
		typeReplaces.add(stone);

		// Smooth stone has only a block and a slab, so as a target it writes nothing but those two
		// kinds. Source stairs, walls, plates and buttons are left untouched.
		TypeReplace smoothStone = new TypeReplace(TypeEnum.SMOOTH_STONE, Material.SMOOTH_STONE);
		smoothStone.addAlias("smooth_stone"); smoothStone.addAlias("smoothstone"); smoothStone.addAlias("43:8");
		smoothStone.setBlock(BlockTypes.SMOOTH_STONE); smoothStone.setSlab(BlockTypes.SMOOTH_STONE_SLAB);
		typeReplaces.add(smoothStone);

		// Granite, diorite and andesite each set a wall, while their polished forms below do not.
		// Replacing granite with polished granite therefore leaves granite walls in place.
		TypeReplace granite = new TypeReplace(TypeEnum.GRANITE,Material.GRANITE);
		granite.addAlias("granite"); granite.addAlias("1:1");
		granite.setBlock(BlockTypes.GRANITE); granite.setSlab(BlockTypes.GRANITE_SLAB); granite.setStairs(BlockTypes.GRANITE_STAIRS);
		granite.setWall(BlockTypes.GRANITE_WALL);
		typeReplaces.add(granite);

		TypeReplace polishedGranite = new TypeReplace(TypeEnum.POLISHED_GRANITE,Material.POLISHED_GRANITE);
		polishedGranite.addAlias("polished_granite"); polishedGranite.addAlias("1:2");
		polishedGranite.setBlock(BlockTypes.POLISHED_GRANITE); polishedGranite.setSlab(BlockTypes.POLISHED_GRANITE_SLAB);
		polishedGranite.setStairs(BlockTypes.POLISHED_GRANITE_STAIRS);
		typeReplaces.add(polishedGranite);

		TypeReplace diorite = new TypeReplace(TypeEnum.DIORITE,Material.DIORITE);
		diorite.addAlias("diorite"); diorite.addAlias("1:3");
		diorite.setBlock(BlockTypes.DIORITE); diorite.setSlab(BlockTypes.DIORITE_SLAB); diorite.setStairs(BlockTypes.DIORITE_STAIRS);
		diorite.setWall(BlockTypes.DIORITE_WALL);
		typeReplaces.add(diorite);

		TypeReplace polishedDiorite = new TypeReplace(TypeEnum.POLISHED_DIORITE,Material.POLISHED_DIORITE);
		polishedDiorite.addAlias("polished_diorite"); polishedDiorite.addAlias("1:4");
		polishedDiorite.setBlock(BlockTypes.POLISHED_DIORITE); polishedDiorite.setSlab(BlockTypes.POLISHED_DIORITE_SLAB);
		polishedDiorite.setStairs(BlockTypes.POLISHED_DIORITE_STAIRS);
		typeReplaces.add(polishedDiorite);

		TypeReplace andesite = new TypeReplace(TypeEnum.ANDESITE,Material.ANDESITE);
		andesite.addAlias("andesite"); andesite.addAlias("1:5");
		andesite.setBlock(BlockTypes.ANDESITE); andesite.setSlab(BlockTypes.ANDESITE_SLAB); andesite.setStairs(BlockTypes.ANDESITE_STAIRS);
		andesite.setWall(BlockTypes.ANDESITE_WALL);
		typeReplaces.add(andesite);

		TypeReplace polishedAndesite = new TypeReplace(TypeEnum.POLISHED_ANDESITE,Material.POLISHED_ANDESITE);
		polishedAndesite.addAlias("polished_andesite"); polishedAndesite.addAlias("1:6");
		polishedAndesite.setBlock(BlockTypes.POLISHED_ANDESITE); polishedAndesite.setSlab(BlockTypes.POLISHED_ANDESITE_SLAB);
		polishedAndesite.setStairs(BlockTypes.POLISHED_ANDESITE_STAIRS);
		typeReplaces.add(polishedAndesite);

		// Cobblestone is aliased both "cobblestone" and "cobble". The mossy entry below needs its
		// own spellings, since each alias is compared as a whole string and "mossy_cobble" shares
		// nothing with "cobble".
		TypeReplace cobblestone = new TypeReplace(TypeEnum.COBBLESTONE,Material.COBBLESTONE);
		cobblestone.addAlias("cobblestone"); cobblestone.addAlias("cobble"); cobblestone.addAlias("4");
		cobblestone.setBlock(BlockTypes.COBBLESTONE); cobblestone.setStairs(BlockTypes.COBBLESTONE_STAIRS);
		cobblestone.setSlab(BlockTypes.COBBLESTONE_SLAB); cobblestone.setWall(BlockTypes.COBBLESTONE_WALL);
		typeReplaces.add(cobblestone);

		TypeReplace mossyCobblestone = new TypeReplace(TypeEnum.MOSSY_COBBLESTONE,Material.MOSSY_COBBLESTONE);
		mossyCobblestone.addAlias("mossy_cobblestone"); mossyCobblestone.addAlias("mossy_cobble"); mossyCobblestone.addAlias("mossy");
		mossyCobblestone.addAlias("mossycobble"); mossyCobblestone.addAlias("mossycobblestone"); mossyCobblestone.addAlias("48");
		mossyCobblestone.setBlock(BlockTypes.MOSSY_COBBLESTONE); mossyCobblestone.setSlab(BlockTypes.MOSSY_COBBLESTONE_SLAB);
		mossyCobblestone.setStairs(BlockTypes.MOSSY_COBBLESTONE_STAIRS); mossyCobblestone.setWall(BlockTypes.MOSSY_COBBLESTONE_WALL);
		typeReplaces.add(mossyCobblestone);

		TypeReplace mossyStonebrick = new TypeReplace(TypeEnum.MOSSY_STONEBRICK,Material.MOSSY_STONE_BRICKS);
		mossyStonebrick.addAlias("mossy_stonebrick"); mossyStonebrick.addAlias("mossystonebrick"); mossyStonebrick.addAlias("98:1");
		mossyStonebrick.setBlock(BlockTypes.MOSSY_STONE_BRICKS); mossyStonebrick.setSlab(BlockTypes.MOSSY_STONE_BRICK_SLAB);
		mossyStonebrick.setStairs(BlockTypes.MOSSY_STONE_BRICK_STAIRS); mossyStonebrick.setWall(BlockTypes.MOSSY_STONE_BRICK_WALL);
		typeReplaces.add(mossyStonebrick);

		// Sandstone is the first entry given a chiseled part. The alias "sand" also resolves here,
		// so in this command the word means sandstone.
		TypeReplace sandstone = new TypeReplace(TypeEnum.SANDSTONE,Material.SANDSTONE);
		sandstone.addAlias("sandstone"); sandstone.addAlias("sand"); sandstone.addAlias("24");
		sandstone.setBlock(BlockTypes.SANDSTONE); sandstone.setStairs(BlockTypes.SANDSTONE_STAIRS); sandstone.setSlab(BlockTypes.SANDSTONE_SLAB);
		sandstone.setWall(BlockTypes.SANDSTONE_WALL); sandstone.setChiseled(BlockTypes.CHISELED_SANDSTONE);
		typeReplaces.add(sandstone);

		// Cut sandstone sets no stairs. With cut sandstone as the target, sandstone stairs stay as
		// they are while slabs and full blocks change.
		TypeReplace cutSandstone = new TypeReplace(TypeEnum.CUT_SANDSTONE,Material.CUT_SANDSTONE);
		cutSandstone.addAlias("cut_sandstone"); cutSandstone.addAlias("cutsandstone"); cutSandstone.addAlias("24:2");
		cutSandstone.setBlock(BlockTypes.CUT_SANDSTONE); cutSandstone.setSlab(BlockTypes.CUT_SANDSTONE_SLAB);
		// CHISELED_SANDSTONE is also sandstone's chiseled part. Block-type lookups return
		// SANDSTONE for it because sandstone is added first, while as a source it is replaced from
		// either entry.
		cutSandstone.setChiseled(BlockTypes.CHISELED_SANDSTONE);
		typeReplaces.add(cutSandstone);

		TypeReplace smoothSandstone = new TypeReplace(TypeEnum.SMOOTH_SANDSTONE,Material.SMOOTH_SANDSTONE);
		smoothSandstone.addAlias("smooth_sandstone"); smoothSandstone.addAlias("smoothsandstone");
		smoothSandstone.setBlock(BlockTypes.SMOOTH_SANDSTONE); smoothSandstone.setSlab(BlockTypes.SMOOTH_SANDSTONE_SLAB);
		smoothSandstone.setStairs(BlockTypes.SMOOTH_SANDSTONE_STAIRS);
		typeReplaces.add(smoothSandstone);

		TypeReplace brick = new TypeReplace(TypeEnum.BRICK,Material.BRICKS);
		brick.addAlias("brick"); brick.addAlias("bricks"); brick.addAlias("45");
		brick.setBlock(BlockTypes.BRICKS); brick.setStairs(BlockTypes.BRICK_STAIRS);
		brick.setSlab(BlockTypes.BRICK_SLAB); brick.setWall(BlockTypes.BRICK_WALL);
		typeReplaces.add(brick);

		// Red sandstone repeats the sandstone layout. Its cut form below shares its chiseled block
		// in the same way, so CHISELED_RED_SANDSTONE resolves to RED_SANDSTONE in block-type
		// lookups.
		TypeReplace redSandstone = new TypeReplace(TypeEnum.RED_SANDSTONE,Material.RED_SANDSTONE);
		redSandstone.addAlias("red_sandstone"); redSandstone.addAlias("redsandstone");
		redSandstone.addAlias("redsand"); redSandstone.addAlias("rsand"); redSandstone.addAlias("179");
		redSandstone.setBlock(BlockTypes.RED_SANDSTONE); redSandstone.setStairs(BlockTypes.RED_SANDSTONE_STAIRS);
		redSandstone.setSlab(BlockTypes.RED_SANDSTONE_SLAB); redSandstone.setWall(BlockTypes.RED_SANDSTONE_WALL);
		redSandstone.setChiseled(BlockTypes.CHISELED_RED_SANDSTONE);
		typeReplaces.add(redSandstone);

		TypeReplace cutRedSandstone = new TypeReplace(TypeEnum.CUT_RED_SANDSTONE,Material.CUT_RED_SANDSTONE);
		cutRedSandstone.addAlias("cut_red_sandstone"); cutRedSandstone.addAlias("cutredsandstone");
		cutRedSandstone.setBlock(BlockTypes.CUT_RED_SANDSTONE); cutRedSandstone.setSlab(BlockTypes.CUT_RED_SANDSTONE_SLAB);
		cutRedSandstone.setChiseled(BlockTypes.CHISELED_RED_SANDSTONE);
		typeReplaces.add(cutRedSandstone);

		TypeReplace smoothRedSandstone = new TypeReplace(TypeEnum.SMOOTH_RED_SANDSTONE,Material.SMOOTH_RED_SANDSTONE);
		smoothRedSandstone.addAlias("smooth_red_sandstone"); smoothRedSandstone.addAlias("smoothredsandstone");
		smoothRedSandstone.setBlock(BlockTypes.SMOOTH_RED_SANDSTONE); smoothRedSandstone.setSlab(BlockTypes.SMOOTH_RED_SANDSTONE_SLAB);
		smoothRedSandstone.setStairs(BlockTypes.SMOOTH_RED_SANDSTONE_STAIRS);
		typeReplaces.add(smoothRedSandstone);

		// Stone bricks carry both a chiseled and a cracked part. Replacing stonebrick with
		// deepslate bricks turns cracked stone bricks into cracked deepslate bricks. Chiseled
		// stone bricks stay, because the deepslate bricks entry sets no chiseled part.
		TypeReplace stonebrick = new TypeReplace(TypeEnum.STONEBRICK,Material.STONE_BRICKS);
		stonebrick.addAlias("stonebrick"); stonebrick.addAlias("stonebricks"); stonebrick.addAlias("98");
		stonebrick.setBlock(BlockTypes.STONE_BRICKS); stonebrick.setStairs(BlockTypes.STONE_BRICK_STAIRS);
		stonebrick.setSlab(BlockTypes.STONE_BRICK_SLAB); stonebrick.setWall(BlockTypes.STONE_BRICK_WALL);
		stonebrick.setChiseled(BlockTypes.CHISELED_STONE_BRICKS); stonebrick.setCracked(BlockTypes.CRACKED_STONE_BRICKS);
		typeReplaces.add(stonebrick);

		// Nether brick has a fence part, like the woods. Replacing netherbrick with oak therefore
		// turns nether brick fences into oak fences unless -f is given.
		TypeReplace netherbrick = new TypeReplace(TypeEnum.NETHERBRICK,Material.NETHER_BRICKS);
		netherbrick.addAlias("netherbrick"); netherbrick.addAlias("nether"); netherbrick.addAlias("netherbricks");
		netherbrick.addAlias("112");
		netherbrick.setBlock(BlockTypes.NETHER_BRICKS); netherbrick.setStairs(BlockTypes.NETHER_BRICK_STAIRS);
		netherbrick.setSlab(BlockTypes.NETHER_BRICK_SLAB); netherbrick.setFence(BlockTypes.NETHER_BRICK_FENCE);
		netherbrick.setWall(BlockTypes.NETHER_BRICK_WALL);
		// Nether bricks gain chiseled and cracked parts only from 1.16. Below that, those parts
		// are null and never match.
		if (ServerVersion.isAtLeast(1, 16, 0)) { netherbrick.setChiseled(BlockTypes.CHISELED_NETHER_BRICKS); netherbrick.setCracked(BlockTypes.CRACKED_NETHER_BRICKS); }
		typeReplaces.add(netherbrick);

		// Red nether brick sets no fence, so nether brick fences stay when red nether brick is the
		// target.
		TypeReplace redNetherbrick = new TypeReplace(TypeEnum.RED_NETHERBRICK,Material.RED_NETHER_BRICKS);
		redNetherbrick.addAlias("red_netherbrick"); redNetherbrick.addAlias("rednetherbrick"); redNetherbrick.addAlias("rednether");
		redNetherbrick.addAlias("red_nether"); redNetherbrick.addAlias("red_netherbricks"); redNetherbrick.addAlias("rednetherbricks");
		redNetherbrick.addAlias("215");
		redNetherbrick.setBlock(BlockTypes.RED_NETHER_BRICKS); redNetherbrick.setStairs(BlockTypes.RED_NETHER_BRICK_STAIRS);
		redNetherbrick.setSlab(BlockTypes.RED_NETHER_BRICK_SLAB); redNetherbrick.setWall(BlockTypes.RED_NETHER_BRICK_WALL);
		typeReplaces.add(redNetherbrick);

		TypeReplace quartz = new TypeReplace(TypeEnum.QUARTZ,Material.QUARTZ_BLOCK);
		quartz.addAlias("quartz"); quartz.addAlias("155");
		quartz.setBlock(BlockTypes.QUARTZ_BLOCK); quartz.setStairs(BlockTypes.QUARTZ_STAIRS);
		quartz.setSlab(BlockTypes.QUARTZ_SLAB); quartz.setChiseled(BlockTypes.CHISELED_QUARTZ_BLOCK);
		typeReplaces.add(quartz);

		TypeReplace smoothQuartz = new TypeReplace(TypeEnum.SMOOTH_QUARTZ,Material.SMOOTH_QUARTZ);
		smoothQuartz.addAlias("smooth_quartz"); smoothQuartz.addAlias("smoothquartz");
		smoothQuartz.setBlock(BlockTypes.SMOOTH_QUARTZ); smoothQuartz.setStairs(BlockTypes.SMOOTH_QUARTZ_STAIRS);
		// CHISELED_QUARTZ_BLOCK is shared with quartz, so block-type lookups resolve it to QUARTZ,
		// the earlier entry.
		smoothQuartz.setSlab(BlockTypes.SMOOTH_QUARTZ_SLAB); smoothQuartz.setChiseled(BlockTypes.CHISELED_QUARTZ_BLOCK);
		typeReplaces.add(smoothQuartz);

		// Purpur sets only block, stairs and slab, so as a source it never touches walls, plates
		// or buttons of any family.
		TypeReplace purpur = new TypeReplace(TypeEnum.PURPUR,Material.PURPUR_BLOCK);
		purpur.addAlias("purpur"); purpur.addAlias("201");
		purpur.setBlock(BlockTypes.PURPUR_BLOCK); purpur.setStairs(BlockTypes.PURPUR_STAIRS); purpur.setSlab(BlockTypes.PURPUR_SLAB);
		typeReplaces.add(purpur);

		// Prismarine is the only one of the three prismarine entries with a wall. Prismarine walls
		// therefore stay when the brick or dark form is the target.
		TypeReplace prismarine = new TypeReplace(TypeEnum.PRISMARINE,Material.PRISMARINE);
		prismarine.addAlias("prismarine"); prismarine.addAlias("168");
		prismarine.setBlock(BlockTypes.PRISMARINE); prismarine.setWall(BlockTypes.PRISMARINE_WALL);
		prismarine.setStairs(BlockTypes.PRISMARINE_STAIRS); prismarine.setSlab(BlockTypes.PRISMARINE_SLAB);
		typeReplaces.add(prismarine);

		TypeReplace prismarineBrick = new TypeReplace(TypeEnum.PRISMARINE_BRICK,Material.PRISMARINE_BRICKS);
		prismarineBrick.addAlias("prismarine_brick"); prismarineBrick.addAlias("prismarinebrick");
		prismarineBrick.addAlias("prismarine_bricks"); prismarineBrick.addAlias("prismarinebricks"); prismarineBrick.addAlias("168:1");
		prismarineBrick.setBlock(BlockTypes.PRISMARINE_BRICKS); prismarineBrick.setStairs(BlockTypes.PRISMARINE_BRICK_STAIRS);
		prismarineBrick.setSlab(BlockTypes.PRISMARINE_BRICK_SLAB);
		typeReplaces.add(prismarineBrick);

		TypeReplace darkPrismarine = new TypeReplace(TypeEnum.DARK_PRISMARINE,Material.DARK_PRISMARINE);
		darkPrismarine.addAlias("dark_prismarine"); darkPrismarine.addAlias("darkprismarine"); darkPrismarine.addAlias("168:2");
		darkPrismarine.setBlock(BlockTypes.DARK_PRISMARINE); darkPrismarine.setStairs(BlockTypes.DARK_PRISMARINE_STAIRS);
		darkPrismarine.setSlab(BlockTypes.DARK_PRISMARINE_SLAB);
		typeReplaces.add(darkPrismarine);

		TypeReplace endStoneBricks = new TypeReplace(TypeEnum.END_STONE_BRICKS,Material.END_STONE_BRICKS);
		endStoneBricks.addAlias("end_stone_bricks"); endStoneBricks.addAlias("endbricks");
		endStoneBricks.addAlias("endstonebricks"); endStoneBricks.addAlias("end_bricks");
		endStoneBricks.setBlock(BlockTypes.END_STONE_BRICKS); endStoneBricks.setStairs(BlockTypes.END_STONE_BRICK_STAIRS);
		endStoneBricks.setSlab(BlockTypes.END_STONE_BRICK_SLAB); endStoneBricks.setWall(BlockTypes.END_STONE_BRICK_WALL);
		typeReplaces.add(endStoneBricks);

		TypeReplace iron = new TypeReplace(TypeEnum.IRON,Material.IRON_BLOCK);
		iron.addAlias("iron"); iron.addAlias("irontrapdoor"); iron.addAlias("iron_trapdoor"); iron.addAlias("167");
		// The iron entry has no full block. As a source it only replaces the plate, bars, trapdoor
		// and chain, and IRON_BARS sits in the fence slot, so -f skips them.
		iron.setPressurePlate(BlockTypes.HEAVY_WEIGHTED_PRESSURE_PLATE); iron.setFence(BlockTypes.IRON_BARS);
		// Trapdoors go through copyMatchingStates whether iron is the source or the target. Facing
		// and open state therefore carry over between iron and wooden trapdoors.
		iron.setTrapdoor(BlockTypes.IRON_TRAPDOOR);
		// The iron chain part exists only on 1.21.9 and newer. On older servers an iron source
		// leaves chains untouched.
		if (ServerVersion.isAtLeast(1, 21, 9)) { iron.setChain(BlockTypes.CHAIN); }
		typeReplaces.add(iron);

		if (ServerVersion.isAtLeast(1, 16, 0)) {
			TypeReplace blackstone = new TypeReplace(TypeEnum.BLACKSTONE,Material.BLACKSTONE);
			blackstone.addAlias("blackstone");
			blackstone.setBlock(BlockTypes.BLACKSTONE); blackstone.setStairs(BlockTypes.BLACKSTONE_STAIRS);
			blackstone.setSlab(BlockTypes.BLACKSTONE_SLAB); blackstone.setWall(BlockTypes.BLACKSTONE_WALL);
			typeReplaces.add(blackstone);

			// The blackstone bricks entry uses the polished brick blocks and takes chiseled
			// polished blackstone as its chiseled part. Polished blackstone below has a plate and
			// a button but no chiseled part.
			TypeReplace blackstoneBricks = new TypeReplace(TypeEnum.BLACKSTONE_BRICKS,Material.POLISHED_BLACKSTONE_BRICKS);
			blackstoneBricks.addAlias("blackstone_bricks"); blackstoneBricks.addAlias("blackstone_brick");
			blackstoneBricks.addAlias("blackstonebrick"); blackstoneBricks.addAlias("blackstonebricks");
			blackstoneBricks.setBlock(BlockTypes.POLISHED_BLACKSTONE_BRICKS); blackstoneBricks.setStairs(BlockTypes.POLISHED_BLACKSTONE_BRICK_STAIRS);
			blackstoneBricks.setSlab(BlockTypes.POLISHED_BLACKSTONE_BRICK_SLAB); blackstoneBricks.setWall(BlockTypes.POLISHED_BLACKSTONE_BRICK_WALL);
			blackstoneBricks.setCracked(BlockTypes.CRACKED_POLISHED_BLACKSTONE_BRICKS); blackstoneBricks.setChiseled(BlockTypes.CHISELED_POLISHED_BLACKSTONE);
			typeReplaces.add(blackstoneBricks);

			TypeReplace polishedBlackstone = new TypeReplace(TypeEnum.POLISHED_BLACKSTONE,Material.POLISHED_BLACKSTONE);
			polishedBlackstone.addAlias("polished_blackstone"); polishedBlackstone.addAlias("polishedblackstone");
			polishedBlackstone.setBlock(BlockTypes.POLISHED_BLACKSTONE); polishedBlackstone.setStairs(BlockTypes.POLISHED_BLACKSTONE_STAIRS);
			polishedBlackstone.setSlab(BlockTypes.POLISHED_BLACKSTONE_SLAB); polishedBlackstone.setWall(BlockTypes.POLISHED_BLACKSTONE_WALL);
			polishedBlackstone.setPressurePlate(BlockTypes.POLISHED_BLACKSTONE_PRESSURE_PLATE); polishedBlackstone.setButton(BlockTypes.POLISHED_BLACKSTONE_BUTTON);
			typeReplaces.add(polishedBlackstone);

			// Crimson and warped carry the full wood set, including gates and trapdoors, so they
			// swap with any overworld wood part for part.
			TypeReplace crimson = new TypeReplace(TypeEnum.CRIMSON,Material.CRIMSON_PLANKS);
			crimson.addAlias("crimson_planks"); crimson.addAlias("crimsonplanks"); crimson.addAlias("crimson");
			crimson.setBlock(BlockTypes.CRIMSON_PLANKS); crimson.setStairs(BlockTypes.CRIMSON_STAIRS); crimson.setSlab(BlockTypes.CRIMSON_SLAB);
			crimson.setFence(BlockTypes.CRIMSON_FENCE); crimson.setFenceGate(BlockTypes.CRIMSON_FENCE_GATE);
			crimson.setTrapdoor(BlockTypes.CRIMSON_TRAPDOOR); crimson.setPressurePlate(BlockTypes.CRIMSON_PRESSURE_PLATE); crimson.setButton(BlockTypes.CRIMSON_BUTTON);
			if (ServerVersion.isAtLeast(1, 21, 9)) { crimson.setShelf(BlockTypes.CRIMSON_SHELF); }
			typeReplaces.add(crimson);

			TypeReplace warped = new TypeReplace(TypeEnum.WARPED,Material.WARPED_PLANKS);
			warped.addAlias("warped_planks"); warped.addAlias("warpedplanks"); warped.addAlias("warped");
			warped.setBlock(BlockTypes.WARPED_PLANKS); warped.setStairs(BlockTypes.WARPED_STAIRS); warped.setSlab(BlockTypes.WARPED_SLAB);
			warped.setFence(BlockTypes.WARPED_FENCE); warped.setFenceGate(BlockTypes.WARPED_FENCE_GATE);
			warped.setTrapdoor(BlockTypes.WARPED_TRAPDOOR); warped.setPressurePlate(BlockTypes.WARPED_PRESSURE_PLATE); warped.setButton(BlockTypes.WARPED_BUTTON);
			if (ServerVersion.isAtLeast(1, 21, 9)) { warped.setShelf(BlockTypes.WARPED_SHELF); }
			typeReplaces.add(warped);
		}

		if (ServerVersion.isAtLeast(1, 17, 0)) {
			TypeReplace deepslateBricks = new TypeReplace(TypeEnum.DEEPSLATE_BRICKS,Material.DEEPSLATE_BRICKS);
			// The bare alias "deepslate" picks the bricks entry. The cobbled, polished and tiles
			// forms need their own names.
			deepslateBricks.addAlias("deepslate_bricks"); deepslateBricks.addAlias("deepslate_brick"); deepslateBricks.addAlias("deepslate");
			deepslateBricks.setBlock(BlockTypes.DEEPSLATE_BRICKS); deepslateBricks.setStairs(BlockTypes.DEEPSLATE_BRICK_STAIRS);
			deepslateBricks.setSlab(BlockTypes.DEEPSLATE_BRICK_SLAB); deepslateBricks.setWall(BlockTypes.DEEPSLATE_BRICK_WALL);
			deepslateBricks.setCracked(BlockTypes.CRACKED_DEEPSLATE_BRICKS);
			typeReplaces.add(deepslateBricks);

			TypeReplace cobbledDeepslate = new TypeReplace(TypeEnum.COBBLED_DEEPSLATE,Material.COBBLED_DEEPSLATE);
			cobbledDeepslate.addAlias("cobbled_deepslate"); cobbledDeepslate.addAlias("cobbleddeepslate");
			cobbledDeepslate.setBlock(BlockTypes.COBBLED_DEEPSLATE); cobbledDeepslate.setStairs(BlockTypes.COBBLED_DEEPSLATE_STAIRS);
			cobbledDeepslate.setSlab(BlockTypes.COBBLED_DEEPSLATE_SLAB); cobbledDeepslate.setWall(BlockTypes.COBBLED_DEEPSLATE_WALL);
			typeReplaces.add(cobbledDeepslate);

			TypeReplace polishedDeepslate = new TypeReplace(TypeEnum.POLISHED_DEEPSLATE,Material.POLISHED_DEEPSLATE);
			polishedDeepslate.addAlias("polished_deepslate"); polishedDeepslate.addAlias("polisheddeepslate");
			polishedDeepslate.setBlock(BlockTypes.POLISHED_DEEPSLATE); polishedDeepslate.setStairs(BlockTypes.POLISHED_DEEPSLATE_STAIRS);
			polishedDeepslate.setSlab(BlockTypes.POLISHED_DEEPSLATE_SLAB); polishedDeepslate.setWall(BlockTypes.POLISHED_DEEPSLATE_WALL);
			typeReplaces.add(polishedDeepslate);

			// Deepslate tiles hold the chiseled deepslate block, which no other entry sets.
			// Chiseled deepslate is therefore replaced only when deepslate tiles are the source.
			TypeReplace deepslateTiles = new TypeReplace(TypeEnum.DEEPSLATE_TILES,Material.DEEPSLATE_TILES);
			deepslateTiles.addAlias("deepslate_tiles"); deepslateTiles.addAlias("deepslatetiles");
			deepslateTiles.setBlock(BlockTypes.DEEPSLATE_TILES); deepslateTiles.setStairs(BlockTypes.DEEPSLATE_TILE_STAIRS);
			deepslateTiles.setSlab(BlockTypes.DEEPSLATE_TILE_SLAB); deepslateTiles.setWall(BlockTypes.DEEPSLATE_TILE_WALL);
			deepslateTiles.setChiseled(BlockTypes.CHISELED_DEEPSLATE); deepslateTiles.setCracked(BlockTypes.CRACKED_DEEPSLATE_TILES);
			typeReplaces.add(deepslateTiles);

			// Cut copper's menu Material and main parts are the waxed forms. Its aliases include
			// the waxed name, which resolves to the same entry as the plain name.
			TypeReplace cutCopper = new TypeReplace(TypeEnum.CUT_COPPER, Material.WAXED_CUT_COPPER);
			cutCopper.addAlias("cut_copper"); cutCopper.addAlias("waxed_cut_copper");
			cutCopper.addAlias("cutcopper"); cutCopper.addAlias("copper");
			cutCopper.setBlock(BlockTypes.WAXED_CUT_COPPER); cutCopper.setStairs(BlockTypes.WAXED_CUT_COPPER_STAIRS);
			cutCopper.setSlab(BlockTypes.WAXED_CUT_COPPER_SLAB);
			// Copper entries keep the waxed types as their main parts and the plain types as
			// non-waxed parts. Either form matches as a source, but only the waxed form is ever
			// written as a target.
			cutCopper.setNonWaxedBlock(BlockTypes.CUT_COPPER); cutCopper.setNonWaxedStairs(BlockTypes.CUT_COPPER_STAIRS);
			cutCopper.setNonWaxedSlab(BlockTypes.CUT_COPPER_SLAB);
			// Copper trapdoors and chiseled copper are set from 1.21, and bars and chains only
			// from 1.21.9. On older servers those parts stay null and are neither matched nor
			// written.
			if (ServerVersion.isAtLeast(1, 21, 0)) {
				cutCopper.setTrapdoor(BlockTypes.WAXED_COPPER_TRAPDOOR); cutCopper.setNonWaxedTrapdoor(BlockTypes.COPPER_TRAPDOOR);
				cutCopper.setChiseled(BlockTypes.WAXED_CHISELED_COPPER); cutCopper.setNonWaxedChiseled(BlockTypes.CHISELED_COPPER);
			}
			if (ServerVersion.isAtLeast(1, 21, 9)) {
				// Copper bars fill the fence slot, so -f keeps them from being replaced.
				cutCopper.setFence(BlockType.REGISTRY.get("waxed_copper_bars")); cutCopper.setNonWaxedFence(BlockType.REGISTRY.get("copper_bars"));
				cutCopper.setChain(BlockType.REGISTRY.get("waxed_copper_chain")); cutCopper.setNonWaxedChain(BlockType.REGISTRY.get("copper_chain"));
			}
			typeReplaces.add(cutCopper);

			// The exposed, weathered and oxidized entries repeat the cut copper layout for their
			// own stage. For example, "/tr exposedcopper oxidizedcopper" turns exposed cut copper
			// stairs, waxed or not, into waxed oxidized cut copper stairs.
			TypeReplace exposedCutCopper = new TypeReplace(TypeEnum.EXPOSED_CUT_COPPER, Material.WAXED_EXPOSED_CUT_COPPER);
			exposedCutCopper.addAlias("exposed_cut_copper"); exposedCutCopper.addAlias("waxed_exposed_cut_copper");
			exposedCutCopper.addAlias("exposedcutcopper"); exposedCutCopper.addAlias("copper");
			exposedCutCopper.addAlias("exposedcopper");
			exposedCutCopper.setBlock(BlockTypes.WAXED_EXPOSED_CUT_COPPER); exposedCutCopper.setStairs(BlockTypes.WAXED_EXPOSED_CUT_COPPER_STAIRS);
			exposedCutCopper.setSlab(BlockTypes.WAXED_EXPOSED_CUT_COPPER_SLAB);
			exposedCutCopper.setNonWaxedBlock(BlockTypes.EXPOSED_CUT_COPPER); exposedCutCopper.setNonWaxedStairs(BlockTypes.EXPOSED_CUT_COPPER_STAIRS);
			exposedCutCopper.setNonWaxedSlab(BlockTypes.EXPOSED_CUT_COPPER_SLAB);
			if (ServerVersion.isAtLeast(1, 21, 0)) {
				exposedCutCopper.setTrapdoor(BlockTypes.WAXED_EXPOSED_COPPER_TRAPDOOR); exposedCutCopper.setNonWaxedTrapdoor(BlockTypes.EXPOSED_COPPER_TRAPDOOR);
				exposedCutCopper.setChiseled(BlockTypes.WAXED_EXPOSED_CHISELED_COPPER); exposedCutCopper.setNonWaxedChiseled(BlockTypes.EXPOSED_CHISELED_COPPER);
			}
			if (ServerVersion.isAtLeast(1, 21, 9)) {
				exposedCutCopper.setFence(BlockType.REGISTRY.get("waxed_exposed_copper_bars")); exposedCutCopper.setNonWaxedFence(BlockType.REGISTRY.get("exposed_copper_bars"));
				exposedCutCopper.setChain(BlockType.REGISTRY.get("waxed_exposed_copper_chain")); exposedCutCopper.setNonWaxedChain(BlockType.REGISTRY.get("exposed_copper_chain"));
			}
			typeReplaces.add(exposedCutCopper);

			TypeReplace weatheredCutCopper = new TypeReplace(TypeEnum.WEATHERED_CUT_COPPER, Material.WAXED_WEATHERED_CUT_COPPER);
			weatheredCutCopper.addAlias("weathered_cut_copper"); weatheredCutCopper.addAlias("waxed_weathered_cut_copper");
			weatheredCutCopper.addAlias("weatheredcutcopper"); weatheredCutCopper.addAlias("copper");
			weatheredCutCopper.addAlias("weatheredcopper");
			weatheredCutCopper.setBlock(BlockTypes.WAXED_WEATHERED_CUT_COPPER); weatheredCutCopper.setStairs(BlockTypes.WAXED_WEATHERED_CUT_COPPER_STAIRS);
			weatheredCutCopper.setSlab(BlockTypes.WAXED_WEATHERED_CUT_COPPER_SLAB);
			weatheredCutCopper.setNonWaxedBlock(BlockTypes.WEATHERED_CUT_COPPER); weatheredCutCopper.setNonWaxedStairs(BlockTypes.WEATHERED_CUT_COPPER_STAIRS);
			weatheredCutCopper.setNonWaxedSlab(BlockTypes.WEATHERED_CUT_COPPER_SLAB);
			if (ServerVersion.isAtLeast(1, 21, 0)) {
				weatheredCutCopper.setTrapdoor(BlockTypes.WAXED_WEATHERED_COPPER_TRAPDOOR); weatheredCutCopper.setNonWaxedTrapdoor(BlockTypes.WEATHERED_COPPER_TRAPDOOR);
				weatheredCutCopper.setChiseled(BlockTypes.WAXED_WEATHERED_CHISELED_COPPER); weatheredCutCopper.setNonWaxedChiseled(BlockTypes.WEATHERED_CHISELED_COPPER);
			}
			if (ServerVersion.isAtLeast(1, 21, 9)) {
				weatheredCutCopper.setFence(BlockType.REGISTRY.get("waxed_weathered_copper_bars")); weatheredCutCopper.setNonWaxedFence(BlockType.REGISTRY.get("weathered_copper_bars"));
				weatheredCutCopper.setChain(BlockType.REGISTRY.get("waxed_weathered_copper_chain")); weatheredCutCopper.setNonWaxedChain(BlockType.REGISTRY.get("weathered_copper_chain"));
			}
			typeReplaces.add(weatheredCutCopper);

			// Oxidized is the last copper stage. All four stages share the same version gates for
			// trapdoors, chiseled copper, bars and chains.
			TypeReplace oxidizedCutCopper = new TypeReplace(TypeEnum.OXIDIZED_CUT_COPPER, Material.WAXED_OXIDIZED_CUT_COPPER);
			oxidizedCutCopper.addAlias("oxidized_cut_copper"); oxidizedCutCopper.addAlias("waxed_oxidized_cut_copper");
			oxidizedCutCopper.addAlias("oxidizedcutcopper"); oxidizedCutCopper.addAlias("copper");
			oxidizedCutCopper.addAlias("oxidizedcopper");
			oxidizedCutCopper.setBlock(BlockTypes.WAXED_OXIDIZED_CUT_COPPER); oxidizedCutCopper.setStairs(BlockTypes.WAXED_OXIDIZED_CUT_COPPER_STAIRS);
			oxidizedCutCopper.setSlab(BlockTypes.WAXED_OXIDIZED_CUT_COPPER_SLAB);
			oxidizedCutCopper.setNonWaxedBlock(BlockTypes.OXIDIZED_CUT_COPPER); oxidizedCutCopper.setNonWaxedStairs(BlockTypes.OXIDIZED_CUT_COPPER_STAIRS);
			oxidizedCutCopper.setNonWaxedSlab(BlockTypes.OXIDIZED_CUT_COPPER_SLAB);
			if (ServerVersion.isAtLeast(1, 21, 0)) {
				oxidizedCutCopper.setTrapdoor(BlockTypes.WAXED_OXIDIZED_COPPER_TRAPDOOR); oxidizedCutCopper.setNonWaxedTrapdoor(BlockTypes.OXIDIZED_COPPER_TRAPDOOR);
				oxidizedCutCopper.setChiseled(BlockTypes.WAXED_OXIDIZED_CHISELED_COPPER); oxidizedCutCopper.setNonWaxedChiseled(BlockTypes.OXIDIZED_CHISELED_COPPER);
			}
			if (ServerVersion.isAtLeast(1, 21, 9)) {
				oxidizedCutCopper.setFence(BlockType.REGISTRY.get("waxed_oxidized_copper_bars")); oxidizedCutCopper.setNonWaxedFence(BlockType.REGISTRY.get("oxidized_copper_bars"));
				oxidizedCutCopper.setChain(BlockType.REGISTRY.get("waxed_oxidized_copper_chain")); oxidizedCutCopper.setNonWaxedChain(BlockType.REGISTRY.get("oxidized_copper_chain"));
			}
			typeReplaces.add(oxidizedCutCopper);
		}

		// Mud bricks are gated to 1.19 like mangrove but added here, after the copper entries.
		// Their place in list order, and in getTypesStream, therefore comes later than mangrove's.
		if (ServerVersion.isAtLeast(1, 19, 0)) {
			TypeReplace mudBricks = new TypeReplace(TypeEnum.MUD_BRICKS,Material.MUD_BRICKS);
			mudBricks.addAlias("mud_bricks"); mudBricks.addAlias("mudbricks"); mudBricks.addAlias("mud");
			mudBricks.setBlock(BlockTypes.MUD_BRICKS); mudBricks.setStairs(BlockTypes.MUD_BRICK_STAIRS);
			mudBricks.setSlab(BlockTypes.MUD_BRICK_SLAB); mudBricks.setWall(BlockTypes.MUD_BRICK_WALL);
			typeReplaces.add(mudBricks);
		}

		// Resin bricks, like pale oak, resolve their block types by name through the registry, and
		// exist only from 1.21.4.
		if (ServerVersion.isAtLeast(1, 21, 4)) {
			TypeReplace resinBricks = new TypeReplace(TypeEnum.RESIN_BRICKS,Material.RESIN_BRICKS);
			resinBricks.addAlias("resin"); resinBricks.addAlias("resinbrick"); resinBricks.addAlias("resinbricks");
			resinBricks.addAlias("resin_bricks"); resinBricks.addAlias("resin_brick");
			resinBricks.setBlock(BlockType.REGISTRY.get("resin_bricks"));
			resinBricks.setStairs(BlockType.REGISTRY.get("resin_brick_stairs"));
			resinBricks.setSlab(BlockType.REGISTRY.get("resin_brick_slab"));
			resinBricks.setWall(BlockType.REGISTRY.get("resin_brick_wall"));
			typeReplaces.add(resinBricks);
		}

		// The three tuff entries appear only from 1.21. Below that, "tuff" and its variants
		// resolve to INVALID.
		if (ServerVersion.isAtLeast(1, 21, 0)) {
			TypeReplace tuff = new TypeReplace(TypeEnum.TUFF,Material.TUFF);
			tuff.addAlias("tuff");
			tuff.setBlock(BlockTypes.TUFF); tuff.setStairs(BlockTypes.TUFF_STAIRS);
			tuff.setSlab(BlockTypes.TUFF_SLAB); tuff.setWall(BlockTypes.TUFF_WALL);
			tuff.setChiseled(BlockTypes.CHISELED_TUFF);
			typeReplaces.add(tuff);

			// Tuff bricks own CHISELED_TUFF_BRICKS, which no other entry sets.
			TypeReplace tuffBricks = new TypeReplace(TypeEnum.TUFF_BRICKS,Material.TUFF_BRICKS);
			tuffBricks.addAlias("tuff_bricks"); tuffBricks.addAlias("tuffbricks");
			tuffBricks.setBlock(BlockTypes.TUFF_BRICKS); tuffBricks.setStairs(BlockTypes.TUFF_BRICK_STAIRS);
			tuffBricks.setSlab(BlockTypes.TUFF_BRICK_SLAB); tuffBricks.setWall(BlockTypes.TUFF_BRICK_WALL);
			tuffBricks.setChiseled(BlockTypes.CHISELED_TUFF_BRICKS);
			typeReplaces.add(tuffBricks);

			TypeReplace polishedTuff = new TypeReplace(TypeEnum.POLISHED_TUFF,Material.POLISHED_TUFF);
			polishedTuff.addAlias("polished_tuff"); polishedTuff.addAlias("polishedtuff");
			polishedTuff.setBlock(BlockTypes.POLISHED_TUFF); polishedTuff.setStairs(BlockTypes.POLISHED_TUFF_STAIRS);
			polishedTuff.setSlab(BlockTypes.POLISHED_TUFF_SLAB); polishedTuff.setWall(BlockTypes.POLISHED_TUFF_WALL);
			// CHISELED_TUFF is shared with tuff, so block-type lookups resolve it to TUFF.
			polishedTuff.setChiseled(BlockTypes.CHISELED_TUFF);
			typeReplaces.add(polishedTuff);
		}

	}

	// -f covers fences, fence gates and walls, -b covers full blocks and -s covers slabs. Stairs,
	// pressure plates, buttons, trapdoors, chains, chiseled, cracked blocks and shelves are
	// replaced whatever flags are set.
	@Command(
			name = "replaceType",
			aliases = {"/typereplace", "/tr", "/typer", "tr"},
			desc = "Replace any blocktype to another blocktype.",
			descFooter = "Replace any blocktype to another blocktype.\n -f flag prevents walls, fences and fencegates to be replaced\n -b flag prevents regular blocks to be replaced\n -s flag prevents slabs to be replaced"
	)
	@CommandPermissions({"garnetor.tool.typereplace"})
	@Logging(Logging.LogMode.REGION)
	@Confirm(Confirm.Processor.REGION)
	public void replaceTypeCommand(final Player player, @Selection final Region region, final EditSession editSession, @Arg(desc = "from", def = "invalid") final String from, @Arg(desc = "to", def = "invalid") final String to, @Switch(name = 'f',desc = "The -f flag prevents fences and fencegates to be replaced.") final boolean noFences, @Switch(name = 'b',desc = "The  -b flag prevents regular blocks to be replaced.") final boolean noBlocks, @Switch(name = 's',desc = "The -s flag prevents slabs to be replaced") final boolean noSlabs) {
		// Both arguments default to "invalid", and no entry lists that as an alias. So running the
		// command with no arguments opens the picker menu and edits nothing.
		if (from.equals("") || this.getType(from).equals(TypeEnum.INVALID)) {
			// runTask runs the body on the server main thread on the next tick, not inside the
			// command call. Bukkit.getPlayer maps the WorldEdit player back by name and gives null
			// if that player is no longer online by then.
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {
				public void run() {
					// The menu is picked by server version: paged from 1.20, fixed from 1.17, and
					// the basic menu below that. The same ladder appears again in the last branch,
					// and the two must be kept in step.
					if (ServerVersion.isAtLeast(1, 20, 0)) {
						// Only the menu opens on this path. No selection is stored first, so the
						// picker starts with nothing chosen, unlike the last branch of this
						// method.
						MenuRegistry.typeReplacePagedMenu.open(Bukkit.getPlayer(player.getName()));
					} else if (ServerVersion.isAtLeast(1, 17, 0)) {
						MenuRegistry.typeReplaceFixedMenu.open(Bukkit.getPlayer(player.getName()));
					} else {
						MenuRegistry.typeReplaceMenu.open(Bukkit.getPlayer(player.getName()));
					}

				}
			});
		} else if (!to.equals("") && !this.getType(to).equals(TypeEnum.INVALID)) {
			// Reached only when both names resolve. toolUsed runs once per command, before any
			// block is read, whether or not anything is later changed.
			Main.main.toolUsed();

			// Neither lookup gives null here, because both enums were just taken from entries in
			// the list.
			TypeReplace fromRep = this.getTypeReplace(this.getType(from));
			// When from and to resolve to the same entry, the loop still runs. With "/tr copper
			// copper" both sides are CUT_COPPER, so plain cut copper blocks, stairs and slabs are
			// rewritten as their waxed forms, and waxed ones are set to what they already are.
			TypeReplace toBlock = this.getTypeReplace(this.getType(to));
			// Walks every point of the region's bounding box, and the contains check drops points
			// outside non-cuboid selections. The loop runs size() times, with one next() call per
			// pass.
			SelectionIterator itr = Geometry.selectionIterator(region.getBoundingBox().getMinimumPoint().toVector3(), region.getBoundingBox().getMaximumPoint().toVector3());
			// ve and bs are reused across passes. Each pass reads one position and writes at most
			// that same position.
			Vector3 ve;
			BlockState bs;
			for (int i = 0; i < itr.size(); i++) {
				ve = itr.next();
				if (region.contains(ve.toBlockPoint())) {
					// Each pass writes, if at all, only to the point it has just read, never to a
					// neighbouring point.
					bs = editSession.getBlock(ve.toBlockPoint());
					// Air is skipped before any table test. No entry holds air, so it would only
					// have fallen through every branch.
					if (!bs.isAir()) {
						// Both the waxed and the non-waxed block of the source match here. The
						// output is always the target's main part, because no non-waxed getter of
						// toBlock is ever read, so plain cut copper becomes the waxed form of the
						// target. -b only skips full blocks; with -b set, a matching full block
						// falls through the later tests and stays.
						if (!noBlocks && (fromRep.getBlock() != null && fromRep.getBlock().equals(bs.getBlockType()) || fromRep.getNonWaxedBlock() != null && fromRep.getNonWaxedBlock().equals(bs.getBlockType()))) {
							// A null part on the target leaves matching source blocks unchanged.
							// For example, replacing into "iron" never touches full blocks, since
							// the iron entry sets no block.
							if (toBlock.getBlock() != null) {
								// Full blocks, pressure plates, chiseled and cracked blocks are
								// written as the bare target type. Nothing of the source block's
								// properties is copied in these branches.
								editSession.setBlock(ve.toBlockPoint(), toBlock.getBlock());
							}
						} else if (fromRep.getStairs() != null && fromRep.getStairs().equals(bs.getBlockType()) || fromRep.getNonWaxedStairs() != null && fromRep.getNonWaxedStairs().equals(bs.getBlockType())) {
							// A target without stairs, such as smooth stone or cut sandstone,
							// leaves source stairs unchanged.
							if (toBlock.getStairs() != null) {
								// Every property of the source stairs is copied onto the target
								// unfiltered. This relies on source and target being the same kind
								// of part with the same properties. copyMatchingStates is the
								// filtered form and is used only for trapdoors and shelves.
								BlockState newState = toBlock.getStairs().getDefaultState();
								// Properties come from the source state's own map, so the facing,
								// half, shape and waterlogged state of the stairs carry over. The
								// target's defaults survive only for properties the source lacks.
								Iterator propertyIterator = bs.getStates().keySet().iterator();

								while(propertyIterator.hasNext()) {
									Property property = (Property)propertyIterator.next();
									newState = newState.with(property, bs.getStates().get(property));
								}

								editSession.setBlock(ve.toBlockPoint(), newState);
							}
						} else if (!noSlabs && (fromRep.getSlab() != null && fromRep.getSlab().equals(bs.getBlockType()) || fromRep.getNonWaxedSlab() != null && fromRep.getNonWaxedSlab().equals(bs.getBlockType()))) {
							// A target without a slab, such as iron, leaves source slabs in place
							// even when -s is off.
							if (toBlock.getSlab() != null) {
								BlockState newState = toBlock.getSlab().getDefaultState();
								// Slab properties are copied the same way, so a double slab stays
								// double and a top slab stays on top after the swap.
								Iterator propertyIterator = bs.getStates().keySet().iterator();

								while(propertyIterator.hasNext()) {
									Property property = (Property)propertyIterator.next();
									newState = newState.with(property, bs.getStates().get(property));
								}

								editSession.setBlock(ve.toBlockPoint(), newState);
							}
						} else if (noFences || ((fromRep.getFence() == null || !fromRep.getFence().equals(bs.getBlockType())) && (fromRep.getNonWaxedFence() == null || !fromRep.getNonWaxedFence().equals(bs.getBlockType())))) {
							// Gates and walls are only tested when -f is off. With -f set they
							// fall through to the later tests, which hold none of their types, so
							// they stay unchanged.
							if (!noFences && fromRep.getFenceGate() != null && fromRep.getFenceGate().equals(bs.getBlockType())) {
								// Gates are compared against the main part only, because no entry
								// in the table sets a non-waxed gate.
								if (toBlock.getFenceGate() != null) {
									// Facing, open and powered state are copied from the source
									// gate, so an open gate stays open after the swap.
									BlockState newState = toBlock.getFenceGate().getDefaultState();
									Iterator propertyIterator = bs.getStates().keySet().iterator();

									while(propertyIterator.hasNext()) {
										Property property = (Property)propertyIterator.next();
										newState = newState.with(property, bs.getStates().get(property));
									}

									editSession.setBlock(ve.toBlockPoint(), newState);
								}
							} else if (!noFences && fromRep.getWall() != null && fromRep.getWall().equals(bs.getBlockType())) {
								if (toBlock.getWall() != null) {
									// The wall's connection and post states are copied from the
									// source, so the new wall keeps the old wall's shape.
									BlockState newState = toBlock.getWall().getDefaultState();
									Iterator propertyIterator = bs.getStates().keySet().iterator();

									while(propertyIterator.hasNext()) {
										Property property = (Property)propertyIterator.next();
										newState = newState.with(property, bs.getStates().get(property));
									}

									editSession.setBlock(ve.toBlockPoint(), newState);
								}
							} else if (fromRep.getPressurePlate() != null && fromRep.getPressurePlate().equals(bs.getBlockType())) {
								if (toBlock.getPressurePlate() != null) {
									// For example, "/tr stone iron" turns stone pressure plates
									// into heavy weighted plates. Stone blocks, stairs and slabs
									// stay, because iron has none of those parts.
									editSession.setBlock(ve.toBlockPoint(), toBlock.getPressurePlate());
								}
							} else if (fromRep.getButton() != null && fromRep.getButton().equals(bs.getBlockType())) {
								// Buttons are matched on the main part only. Only the wood
								// entries, stone and polished blackstone set one.
								if (toBlock.getButton() != null) {
									// Face, facing and powered state are copied, so a button on a
									// wall or ceiling keeps its mounting.
									BlockState newState = toBlock.getButton().getDefaultState();
									Iterator propertyIterator = bs.getStates().keySet().iterator();

									while(propertyIterator.hasNext()) {
										Property property = (Property)propertyIterator.next();
										newState = newState.with(property, bs.getStates().get(property));
									}

									editSession.setBlock(ve.toBlockPoint(), newState);
								}
							} else if ((fromRep.getChain() == null || !fromRep.getChain().equals(bs.getBlockType())) && (fromRep.getNonWaxedChain() == null || !fromRep.getNonWaxedChain().equals(bs.getBlockType()))) {
								// The chain, trapdoor and chiseled tests are written as negations
								// nested inside each other. A block that is none of the three
								// reaches the cracked and shelf tests innermost, while a match on
								// any of them falls to the else that follows its own test.
								if ((fromRep.getTrapdoor() == null || !fromRep.getTrapdoor().equals(bs.getBlockType())) && (fromRep.getNonWaxedTrapdoor() == null || !fromRep.getNonWaxedTrapdoor().equals(bs.getBlockType()))) {
									if ((fromRep.getChiseled() == null || !fromRep.getChiseled().equals(bs.getBlockType())) && (fromRep.getNonWaxedChiseled() == null || !fromRep.getNonWaxedChiseled().equals(bs.getBlockType()))) {
										// Cracked parts exist only on stone bricks, nether bricks,
										// blackstone bricks and the two deepslate brick and tile
										// entries. They are compared on the main slot only.
										if (fromRep.getCracked() != null && fromRep.getCracked().equals(bs.getBlockType())) {
											if (toBlock.getCracked() != null) {
												editSession.setBlock(ve.toBlockPoint(), toBlock.getCracked());
											}
										} else if (bs.getBlockType().equals(fromRep.getShelf())) {
											// Unlike the other tests, the shelf test calls equals
											// on the block's type with the source shelf as
											// argument, so an unset source shelf simply fails the
											// comparison.
											if (toBlock.getShelf() != null) {
												// Shelves and trapdoors go through
												// copyMatchingStates, so a source property the
												// target type lacks is dropped instead of being set.
												BlockState newState = copyMatchingStates(bs, toBlock.getShelf().getDefaultState());
												editSession.setBlock(ve.toBlockPoint(), newState);
											}
										}
									} else if (toBlock.getChiseled() != null) {
										// This branch runs when the block matched the main or
										// non-waxed chiseled part. Replacing sandstone with red
										// sandstone turns chiseled sandstone into chiseled red
										// sandstone.
										editSession.setBlock(ve.toBlockPoint(), toBlock.getChiseled());
									}
								} else if (toBlock.getTrapdoor() != null) {
									// Trapdoors, waxed or not, reach this branch, and the target
									// is always the main trapdoor. A plain copper trapdoor
									// therefore comes out waxed, just like the full copper blocks.
									BlockState newState = copyMatchingStates(bs, toBlock.getTrapdoor().getDefaultState());
									editSession.setBlock(ve.toBlockPoint(), newState);
								}
							} else if (toBlock.getChain() != null) {
								// Chains match the main or non-waxed chain. On 1.21.9 and newer,
								// "/tr iron copper" turns iron chains into waxed copper chains.
								BlockState newState = toBlock.getChain().getDefaultState();
								// Chains copy every source property unfiltered, the same way
								// stairs do.
								for (Property property : bs.getStates().keySet()) {
									newState = newState.with(property, bs.getStates().get(property));
								}
								editSession.setBlock(ve.toBlockPoint(), newState);
							}
						} else if (toBlock.getFence() != null) {
							// A source fence is reached only with -f off. All of its properties
							// are copied onto the target fence.
							BlockState newState = toBlock.getFence().getDefaultState();
							// Iron bars and copper bars also come through this branch, because
							// they fill the fence slot. On 1.21.9 and newer, "/tr iron copper"
							// therefore turns iron bars into waxed copper bars.
							for (Property property : bs.getStates().keySet()) {
								newState = newState.with(property, bs.getStates().get(property));
							}
							editSession.setBlock(ve.toBlockPoint(), newState);
						}
					}
				}
			}

			// Reports how many blocks the edit session changed during this run.
			player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", new Object[]{editSession.getBlockChangeCount()}));
		} else {
			// Here from has resolved, so the lookup below returns an entry. That lookup happens
			// only when the task runs, against the table as it is at that moment.
			Bukkit.getScheduler().runTask(Main.main, new Runnable() {
				public void run() {
					// Stores the source entry under the player's UUID before the menu opens, so
					// the menu starts with "from" already chosen. This branch runs when "from"
					// resolves but "to" is empty, unknown or left at its default "invalid".
					TypeReplaceMenu.selections.put(player.getUniqueId(), TypeReplaceHandler.this.getTypeReplace(TypeReplaceHandler.this.getType(from)));
					if (ServerVersion.isAtLeast(1, 20, 0)) {
						MenuRegistry.typeReplacePagedMenu.open(Bukkit.getPlayer(player.getName()));
					} else if (ServerVersion.isAtLeast(1, 17, 0)) {
						MenuRegistry.typeReplaceFixedMenu.open(Bukkit.getPlayer(player.getName()));
					} else {
						MenuRegistry.typeReplaceMenu.open(Bukkit.getPlayer(player.getName()));
					}
				}
			});
		}

	}

	// Copies only the properties that the target block type supports.
	private static BlockState copyMatchingStates(BlockState src, BlockState dst) {
		// with returns a new state, so dst is reassigned on each pass and src is never changed.
		for (Property property : src.getStates().keySet()) {
			// The check uses the target type's property list, so a property is copied only when
			// the target type declares it. Between two trapdoors every property exists on both
			// sides, so the result equals a full copy.
			if (dst.getBlockType().getProperties().contains(property)) {
				dst = dst.with(property, src.getStates().get(property));
			}
		}

		return dst;
	}

	// Resolves a typed name to its entry's enum. Each call scans every alias of every entry in
	// order. "OAK" and "5:0" both give OAK, and a null name gives INVALID because equalsIgnoreCase
	// returns false for null.
	public TypeEnum getType(String mat) {
		Iterator typeIterator = typeReplaces.iterator();

		while(typeIterator.hasNext()) {
			TypeReplace rep = (TypeReplace)typeIterator.next();
			Iterator aliasIterator = rep.getAliases().iterator();

			while(aliasIterator.hasNext()) {
				String alias = (String)aliasIterator.next();
				// Aliases match case-insensitively, and the first entry in list order wins.
				// "copper" is an alias of all four cut copper entries, so it always resolves to
				// CUT_COPPER.
				if (alias.equalsIgnoreCase(mat)) {
					return rep.getTypeEnum();
				}
			}
		}

		// INVALID is the answer for any name no entry lists, including the names of entries
		// skipped on this server version.
		return TypeEnum.INVALID;
	}

	// Compares by identity on the BlockType and returns the entry that first holds the type in any
	// slot. Slot order inside one entry does not change the result, since every slot gives the
	// same enum. Types not in the table give INVALID.
	public TypeEnum getType(BlockType type) {
		Iterator typeIterator = typeReplaces.iterator();

		while(typeIterator.hasNext()) {
			TypeReplace rep = (TypeReplace)typeIterator.next();
			// A null type gives INVALID. Every test first requires the part to be set, and a set
			// part can never be identical to null.
			if (rep.getBlock() != null && rep.getBlock() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedBlock() != null && rep.getNonWaxedBlock() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getStairs() != null && rep.getStairs() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedStairs() != null && rep.getNonWaxedStairs() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getFence() != null && rep.getFence() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedFence() != null && rep.getNonWaxedFence() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getFenceGate() != null && rep.getFenceGate() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getSlab() != null && rep.getSlab() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedSlab() != null && rep.getNonWaxedSlab() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getWall() != null && rep.getWall() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getTrapdoor() != null && rep.getTrapdoor() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedTrapdoor() != null && rep.getNonWaxedTrapdoor() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getPressurePlate() != null && rep.getPressurePlate() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getButton() != null && rep.getButton() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getChiseled() != null && rep.getChiseled() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedChiseled() != null && rep.getNonWaxedChiseled() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getCracked() != null && rep.getCracked() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getChain() != null && rep.getChain() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedChain() != null && rep.getNonWaxedChain() == type) {
				return rep.getTypeEnum();
			}

			if (rep.getShelf() != null && rep.getShelf() == type) {
				return rep.getTypeEnum();
			}
		}

		return TypeEnum.INVALID;
	}

	// Resolves by the block's type alone and ignores its states. Otherwise it behaves the same as
	// the BlockType overload.
	public TypeEnum getType(BaseBlock bb) {
		Iterator typeIterator = typeReplaces.iterator();

		while(typeIterator.hasNext()) {
			TypeReplace rep = (TypeReplace)typeIterator.next();
			// bb must not be null, because its getBlockType is called in the very first test,
			// against oak's full block.
			if (rep.getBlock() != null && rep.getBlock() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedBlock() != null && rep.getNonWaxedBlock() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getStairs() != null && rep.getStairs() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedStairs() != null && rep.getNonWaxedStairs() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getFence() != null && rep.getFence() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedFence() != null && rep.getNonWaxedFence() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getFenceGate() != null && rep.getFenceGate() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getSlab() != null && rep.getSlab() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedSlab() != null && rep.getNonWaxedSlab() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getWall() != null && rep.getWall() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getTrapdoor() != null && rep.getTrapdoor() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedTrapdoor() != null && rep.getNonWaxedTrapdoor() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getPressurePlate() != null && rep.getPressurePlate() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getButton() != null && rep.getButton() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getChiseled() != null && rep.getChiseled() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedChiseled() != null && rep.getNonWaxedChiseled() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getChain() != null && rep.getChain() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getNonWaxedChain() != null && rep.getNonWaxedChain() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getCracked() != null && rep.getCracked() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}

			if (rep.getShelf() != null && rep.getShelf() == bb.getBlockType()) {
				return rep.getTypeEnum();
			}
		}

		return TypeEnum.INVALID;
	}

	// Returns the part kind of a block. Air gives INVALID, and BLOCK is returned both for real
	// full blocks and for any non-air type not in the table, so BLOCK does not prove the type is
	// known. Entries are searched in order and, inside one entry, kinds in the order written.
	public BlockTypeEnum getBlockType(BaseBlock bb) {
		// Air is checked through the block's material before the table is searched, so air never
		// falls through to the BLOCK default at the end.
		if (bb.getMaterial().isAir()) {
			return BlockTypeEnum.INVALID;
		} else {
			// The type is read once and passed to matchesAny for every slot test below.
			BlockType block = bb.getBlockType();

			Iterator typeIterator = typeReplaces.iterator();
			TypeReplace rep;
			while (typeIterator.hasNext()) {
				rep = (TypeReplace)typeIterator.next();
				// Two-candidate tests cover a main part and its non-waxed twin, so
				// WAXED_CUT_COPPER and CUT_COPPER both give BLOCK.
				if (matchesAny(block, rep.getBlock(), rep.getNonWaxedBlock())) {
					return BlockTypeEnum.BLOCK;
				}

				if (matchesAny(block, rep.getStairs(), rep.getNonWaxedStairs())) {
					return BlockTypeEnum.STAIRS;
				}

				// The fence slot also holds iron bars and copper bars, so IRON_BARS comes back as
				// FENCE, found in the iron entry.
				if (matchesAny(block, rep.getFence(), rep.getNonWaxedFence())) {
					return BlockTypeEnum.FENCE;
				}

				// Gates, walls, plates, buttons, cracked blocks and shelves are tested with a
				// single candidate, since these calls read no non-waxed slot for them.
				if (matchesAny(block, rep.getFenceGate())) {
					return BlockTypeEnum.FENCE_GATE;
				}

				if (matchesAny(block, rep.getSlab(), rep.getNonWaxedSlab())) {
					return BlockTypeEnum.SLAB;
				}

				if (matchesAny(block, rep.getWall())) {
					return BlockTypeEnum.WALL;
				}

				if (matchesAny(block, rep.getTrapdoor(), rep.getNonWaxedTrapdoor())) {
					return BlockTypeEnum.TRAPDOOR;
				}

				if (matchesAny(block, rep.getPressurePlate())) {
					return BlockTypeEnum.PRESSURE_PLATE;
				}

				if (matchesAny(block, rep.getButton())) {
					return BlockTypeEnum.BUTTON;
				}

				// Every type shared between two entries sits in the same kind of slot in both, as
				// chiseled sandstone and chiseled quartz do. Sharing therefore never changes this
				// method's answer, whichever entry is found first.
				if (matchesAny(block, rep.getChiseled(), rep.getNonWaxedChiseled())) {
					return BlockTypeEnum.CHISELED;
				}

				if (matchesAny(block, rep.getChain(), rep.getNonWaxedChain())) {
					return BlockTypeEnum.CHAIN;
				}

				if (matchesAny(block, rep.getCracked())) {
					return BlockTypeEnum.CRACKED;
				}

				if (matchesAny(block, rep.getShelf())) {
					return BlockTypeEnum.SHELF;
				}
			}

			return BlockTypeEnum.BLOCK;
		}
	}

	// Compares by identity, and null candidates are skipped, so unset parts never match. An empty
	// candidate list gives false.
	private static boolean matchesAny(Object target, Object... candidates) {
		Object[] candidateArray = candidates;
		int count = candidates.length;

		// Candidates are tested left to right, and the first identical one ends the loop. The
		// two-argument calls above pass the main part first, though either order gives the same
		// answer.
		for(int i = 0; i < count; ++i) {
			Object candidate = candidateArray[i];
			if (candidate != null && candidate == target) {
				return true;
			}
		}

		return false;
	}

	// Returns null when no entry carries the enum, as for INVALID or for an entry not added on
	// this server version.
	public TypeReplace getTypeReplace(TypeEnum sello) {
		Iterator typeIterator = typeReplaces.iterator();

		while(typeIterator.hasNext()) {
			TypeReplace replace = (TypeReplace)typeIterator.next();
			// A null argument matches nothing here, so getTypeReplace(null) also gives null.
			if (replace.getTypeEnum().equals(sello)) {
				return replace;
			}
		}

		return null;
	}
}
