/*
 * Lets players save a selected build as a schematic "asset", get it back as a named item, and
 * place it by clicking with that item, using FastAsyncWorldEdit for clipboards and paste. The save
 * command trims the selection, writes a Sponge schematic named after the asset, the player's
 * facing and the held item, then puts a marked item in the main hand. The click listener finds the
 * item's file through a name-to-file map, loads it into the player's WorldEdit clipboard, rewrites
 * directional block states, and pastes it rotated and flipped next to the block the player looks
 * at. Each player's rotation and flip come from a four-digit code held by the asset preview
 * manager. The maps come from either one folder per player or one shared folder, and the static
 * methods need the constructor to have set the WorldEdit instance first.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.gui.MenuRegistry;
import com.garnetor.core.gui.mode.FlipMode;
import com.garnetor.core.gui.mode.PlacementMode;
import com.garnetor.core.enums.PlayerDirection;
import com.garnetor.core.util.ItemBuilder;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.ServerVersion;
import com.fastasyncworldedit.core.configuration.Settings;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.BukkitPlayer;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.transform.BlockTransformExtent;
import com.sk89q.worldedit.function.mask.ExistingBlockMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;
import org.enginehub.piston.inject.InjectedValueAccess;

/**
 * Command methods below are registered through the WorldEdit command framework, while the event
 * handlers run as a Bukkit listener on the same instance.
 */
@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class AssetHandler implements Listener {

	/**
	 * Static so the static cache methods can reach the schematics folder; it stays null until an
	 * instance has been constructed.
	 */
	public static WorldEdit worldEdit = null;

	public AssetHandler(WorldEdit worldEdit) {
		Preconditions.checkNotNull(worldEdit);
		AssetHandler.worldEdit = worldEdit;
	}

	/**
	 * Swapping hands with an asset item toggles what a left click does instead of moving the item.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onOffhandSwitchListener(PlayerSwapHandItemsEvent event) {
		if (!event.getPlayer().hasPermission("garnetor.tool.assetplacer.place")) return;
		// The off-hand item of this event is the item that would end up in the off hand, which is
		// the one currently held in the main hand.
		if (event.getOffHandItem() == null) return;
		ItemStack heldItem = event.getOffHandItem();

		if (heldItem.hasItemMeta() && heldItem.getItemMeta().hasDisplayName() && heldItem.getItemMeta().getDisplayName().startsWith(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA)) {
			if (Main.assetPreviewManager.togglePunchBreaking(event.getPlayer())) {
				event.getPlayer().spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.RED + "Punching now breaks blocks"));
			} else {
				event.getPlayer().spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.GREEN + "Punching now opens settings"));
			}
			// Cancelling keeps the asset item in the main hand, where the click listener looks for
			// it.
			event.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onClickListener(PlayerInteractEvent event) {
		// Pressure plates and other physical triggers never count as clicks with the tool.
		if (event.getAction().equals(Action.PHYSICAL)) return;

		if (!event.getPlayer().hasPermission("garnetor.tool.assetplacer.place")) return;

		// Interact events can fire once per hand; skipping the off-hand one keeps a single click
		// from placing or toggling twice.
		if (event.getHand() != null && event.getHand().equals(EquipmentSlot.OFF_HAND)) {
			return;
		}

		ItemStack heldItem = event.getPlayer().getInventory().getItemInMainHand();

		// An asset item is recognised only by this coloured display-name prefix, the same one the
		// save and load commands write.
		if (heldItem.hasItemMeta() && heldItem.getItemMeta().hasDisplayName() && heldItem.getItemMeta().getDisplayName().startsWith(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA)) {

			// Strips the prefix and turns spaces back into underscores so the name matches the
			// cache key, for example "Asset: small tree" becomes "small_tree".
			String name = heldItem.getItemMeta().getDisplayName().replace(ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA, "").replace(" ", "_");
			File asset;

			if (heldItem.hasItemMeta() && heldItem.getItemMeta().hasLore()) {
				// The first lore line carries the owner's UUID when per-player folders are used; a
				// blank or non-UUID line makes fromString throw and the lookup falls back to the
				// clicking player.
				String uuidLine = heldItem.getItemMeta().getLore().get(0);
				if (uuidLine != null) {
					uuidLine = ChatColor.stripColor(uuidLine).trim();
					try {
						UUID owner = UUID.fromString(uuidLine);
						asset = getFile(owner, name);
					} catch (IllegalArgumentException ex) {
						// fallback på nuvarande spelare
						asset = getFile(event.getPlayer().getUniqueId(), name);
					}
				} else {
					asset = getFile(event.getPlayer().getUniqueId(), name);
				}
			} else {
				asset = getFile(event.getPlayer().getUniqueId(), name);
			}

			// A null file means the name was not in the map for that owner, for instance after the
			// asset was removed.
			if (asset == null) {

				event.getPlayer().sendMessage(Main.prefix + ChatColor.translateAlternateColorCodes('&', "&cCould not find this asset!"));
				event.setCancelled(true);
				return;
			}

			// In punch-breaking mode a left click returns before cancelling, so the block breaks
			// as usual; a right click is cancelled and goes on to place.
			if (Main.assetPreviewManager.isPunchBreaking(event.getPlayer())) {
				if (event.getAction().equals(Action.LEFT_CLICK_AIR) || event.getAction().equals(Action.LEFT_CLICK_BLOCK)) return;

				event.setCancelled(true);
				event.setUseItemInHand(Event.Result.DENY);
				event.setUseInteractedBlock(Event.Result.DENY);
			} else {
				// In settings mode every click is cancelled; a left click opens the settings menu
				// and only a right click goes on to place.
				event.setCancelled(true);
				event.setUseItemInHand(Event.Result.DENY);
				event.setUseInteractedBlock(Event.Result.DENY);

				// open asset settings screen
				if (event.getAction().equals(Action.LEFT_CLICK_AIR) || event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
					MenuRegistry.assetSettingsMenu.open(event.getPlayer());
					return;
				}
			}

			// Defaults to PLAYER; the loop below keeps the last placement mode whose label appears
			// in any lore line.
			PlacementMode mode = PlacementMode.PLAYER;

			ItemMeta meta = heldItem.getItemMeta();
			if (meta.hasLore()) {
				for (String lore : meta.getLore()) {
					for (PlacementMode m : PlacementMode.values()) {
						if (lore.contains(m.getLabel())) {
							mode = m;
						}
					}
				}
			}

			// Nothing is placed when no block is hit within the configured range.
			RayTraceResult rtr = event.getPlayer().rayTraceBlocks(Main.settings.assetPlacerRange);
			if (rtr == null || rtr.getHitBlock() == null) return;

			// The paste point is the block touching the face that was hit, so the asset sits
			// against that face instead of replacing the block.
			Location hit = rtr.getHitBlock().getRelative(rtr.getHitBlockFace()).getLocation();
			Vector3 target = Vector3.at(hit.getX(), hit.getY(), hit.getZ());
			LocalSession session = worldEdit.getSessionManager().get(BukkitAdapter.adapt(event.getPlayer()));

			// hold loads the file into the player's WorldEdit clipboard, which is read back from
			// the session right after, so the load must come first.
			ClipboardFormat format = ClipboardFormats.findByFile(asset);
			try (FileInputStream in = new FileInputStream(asset)) {
				if (format == null) throw new IOException("Unknown clipboard format: " + asset.getName());
				format.hold(BukkitAdapter.adapt(event.getPlayer()), asset.toURI(), in);
			} catch (IOException e) {
				e.printStackTrace();
				event.getPlayer().sendMessage(Main.prefix + ChatColor.translateAlternateColorCodes('&', "&cCould not load this asset!"));
				return;
			}
			Main.main.assetPlaced();
			Clipboard clipboard = session.getClipboard().getClipboard();

			int rotY = 0;

			// The code packs four settings into decimal digits: thousands for quarter turns,
			// hundreds for an X flip, tens for a Y flip, units for a Z flip; 0 means no change.
			int transformation = Main.assetPreviewManager.transformations.getOrDefault(event.getPlayer().getUniqueId(), 0);

			if (mode.equals(PlacementMode.PLAYER)) {
				// The second dot-separated part of the file name is the facing stored at save
				// time, as in "small_tree.east.oak_log,0"; a saved east facing adds 90 degrees.
				if (asset.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
					rotY += 90;
				} else if (asset.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
					rotY += 180;
				} else if (asset.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
					rotY -= 90;
				}
				// The player's facing then turns the other way, so an asset saved facing east and
				// placed by a player facing east ends at rotY 0.
				PlayerDirection dir = Geometry.facingOf(BukkitAdapter.adapt(event.getPlayer()));
				if (dir.equals(PlayerDirection.EAST)) {
					rotY -= 90;
				} else if (dir.equals(PlayerDirection.SOUTH)) {
					rotY += 180;
				} else if (dir.equals(PlayerDirection.WEST)) {
					rotY += 90;
				}
			} else if (mode.equals(PlacementMode.RANDOM)) {
				// RANDOM mode uses the same facing correction from the file name, but the turn
				// comes from the thousands digit rather than the player's view.
				if (asset.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("east")) {
					rotY += 90;
				} else if (asset.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("south")) {
					rotY += 180;
				} else if (asset.getName().replace(".", ";").split(";")[1].equalsIgnoreCase("west")) {
					rotY -= 90;
				}
				// Thousands digit 1 adds 90, 2 adds 180, 3 or more subtracts 90; for 1110 rotY
				// gains 90.
				if (transformation >= 3000) {
					rotY -= 90;
				} else if (transformation >= 2000) {
					rotY += 180;
				} else if (transformation >= 1000) {
					rotY += 90;
				}
			}


			// flip

			double x = 1;
			double y = 1;
			double z = 1;

			// For 1110, 1110 % 1000 is 110, so X flips; 1110 % 100 is 10, so Y flips; 1110 % 10 is
			// 0, so Z stays.
			if (transformation % 1000 >= 100) {
				x = -1; // Flip along X-axis (EAST <-> WEST)
			}
			if ((transformation % 100) >= 10) {
				y = -1; // Flip along Y-axis (upside down)
			}
			if ((transformation % 10) > 0) {
				z = -1; // Flip along Z-axis (NORTH <-> SOUTH)
			}

			// Block states are rewritten in the clipboard before pasting; only totals of 180 or
			// -180, -90 or 270, and 90 are handled here, and any other total, 0 included, leaves
			// the states as they are.
			if (rotY == 180 || rotY == -180) {
				// Walks every position in the clipboard's bounding box and touches only those the
				// clipboard contains.
				for (Vector3 v : Geometry.boxBlocks(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
					if (clipboard.contains(v.toBlockPoint())) {
						BaseBlock b = clipboard.getBlock(v.toBlockPoint()).toBaseBlock();
						for (Property<?> p : b.getStates().keySet()) {
							PropertyKey k = p.getKey();
							if (k == PropertyKey.FACING) {
								Direction p1 = b.getState(PropertyKey.FACING);
								if (p1 == Direction.SOUTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
								} else if (p1 == Direction.NORTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
								} else if (p1 == Direction.EAST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.WEST));
								} else if (p1 == Direction.WEST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.EAST));
								}
							} else if (k == PropertyKey.ROTATION) { // standing signs
								Integer p1 = b.getState(PropertyKey.ROTATION);
								Direction p2 = Direction.fromRotationIndex(p1).get();
								// Standing rotation runs from 0 to 15 in sixteenths of a turn, so
								// adding 8 is a half turn: 3 becomes 11 and 12 becomes 4.
								int c = ((p2.toRotationIndex().getAsInt() + 8) % 16);
								clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.ROTATION, c));
							} else if (k == PropertyKey.NORTH) { // fences, walls
								// Connection sides of fences and walls swap with the opposite side
								// for a half turn.
								clipboard.setBlock(v.toBlockPoint(), b.toBlockState()
										.with(PropertyKey.NORTH, b.getState(PropertyKey.SOUTH))
										.with(PropertyKey.EAST, b.getState(PropertyKey.WEST))
										.with(PropertyKey.SOUTH, b.getState(PropertyKey.NORTH))
										.with(PropertyKey.WEST, b.getState(PropertyKey.EAST)));
							}
						}
					}
				}
			} else if (rotY == -90 || rotY == 270) {
				for (Vector3 v : Geometry.boxBlocks(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
					if (clipboard.contains(v.toBlockPoint())) {
						BaseBlock b = clipboard.getBlock(v.toBlockPoint()).toBaseBlock();
						for (Property<?> p : b.getStates().keySet()) {
							PropertyKey k = p.getKey();
							if (k == PropertyKey.FACING) {
								Direction p1 = b.getState(PropertyKey.FACING);
								if (p1 == Direction.SOUTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.WEST));
								} else if (p1 == Direction.NORTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.EAST));
								} else if (p1 == Direction.EAST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
								} else if (p1 == Direction.WEST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
								}
							} else if (k == PropertyKey.ROTATION) { // standing signs
								Integer p1 = b.getState(PropertyKey.ROTATION);
								Direction p2 = Direction.fromRotationIndex(p1).get();
								// Adding 4 sixteenths is a quarter turn: 14 becomes 2.
								int c = ((p2.toRotationIndex().getAsInt() + 4) % 16);
								clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.ROTATION, c));
							} else if (k == PropertyKey.AXIS) {
								// Log-like blocks swap between the x and z axes on any quarter
								// turn; y stays.
								String s = b.getState(PropertyKey.AXIS);
								if (s.equals("x")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.AXIS, "z"));
								} else if (s.equals("z")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.AXIS, "x"));
								}
							} else if (k == PropertyKey.NORTH) { // fences, walls
								clipboard.setBlock(v.toBlockPoint(), b.toBlockState()
										.with(PropertyKey.NORTH, b.getState(PropertyKey.WEST))
										.with(PropertyKey.EAST, b.getState(PropertyKey.NORTH))
										.with(PropertyKey.SOUTH, b.getState(PropertyKey.EAST))
										.with(PropertyKey.WEST, b.getState(PropertyKey.SOUTH)));
							}
						}
					}
				}
			} else if (rotY == 90) {
				for (Vector3 v : Geometry.boxBlocks(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
					if (clipboard.contains(v.toBlockPoint())) {
						BaseBlock b = clipboard.getBlock(v.toBlockPoint()).toBaseBlock();
						for (Property<?> p : b.getStates().keySet()) {
							PropertyKey k = p.getKey();
							if (k == PropertyKey.FACING) {
								Direction p1 = b.getState(PropertyKey.FACING);
								if (p1 == Direction.SOUTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.EAST));
								} else if (p1 == Direction.NORTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.WEST));
								} else if (p1 == Direction.EAST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
								} else if (p1 == Direction.WEST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
								}
							} else if (k == PropertyKey.ROTATION) { // standing signs
								Integer p1 = b.getState(PropertyKey.ROTATION);
								Direction p2 = Direction.fromRotationIndex(p1).get();
								// Adding 12 sixteenths is three quarters of a turn: 5 becomes 1.
								int c = ((p2.toRotationIndex().getAsInt() + 12) % 16);
								clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.ROTATION, c));
							} else if (k == PropertyKey.AXIS) {
								String s = b.getState(PropertyKey.AXIS);
								if (s.equals("x")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.AXIS, "z"));
								} else if (s.equals("z")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.AXIS, "x"));
								}
							} else if (k == PropertyKey.NORTH) { // fences, walls
								clipboard.setBlock(v.toBlockPoint(), b.toBlockState()
										.with(PropertyKey.NORTH, b.getState(PropertyKey.EAST))
										.with(PropertyKey.EAST, b.getState(PropertyKey.SOUTH))
										.with(PropertyKey.SOUTH, b.getState(PropertyKey.WEST))
										.with(PropertyKey.WEST, b.getState(PropertyKey.NORTH)));
							}
						}
					}
				}
			}

			// Mirroring across X swaps east and west facings and then swaps stair corner shapes.
			if (x == -1) {
				for (Vector3 v : Geometry.boxBlocks(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
					if (clipboard.contains(v.toBlockPoint())) {
						BaseBlock b = clipboard.getBlock(v.toBlockPoint()).toBaseBlock();

						// Holds the facing the block has after the swap, or its unchanged facing,
						// so the shape update below does not undo the facing change.
						Direction direction = null;

						for (Property<?> p : b.getStates().keySet()) {
							PropertyKey k = p.getKey();
							if (k == PropertyKey.FACING) {
								Direction p1 = b.getState(PropertyKey.FACING);
								if (p1 == Direction.WEST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.EAST));
									direction = Direction.EAST;
								} else if (p1 == Direction.EAST) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.WEST));
									direction = Direction.WEST;
								}
								if (direction == null) direction = p1;
							}
						}

						// Blocks without a facing fall back to north, which is only used if the
						// block also has a shape.
						if (direction == null) direction = Direction.NORTH;


						// invert stairs
						if (z != -1) {
							for (Property<?> p : b.getStates().keySet()) {
								PropertyKey k = p.getKey();
								if (k == PropertyKey.SHAPE) {
									String s = b.getState(PropertyKey.SHAPE);
									if (s.toLowerCase().contains("inner_left")) {
										// The new state is built from the state read before the
										// facing swap, so the facing has to be set again here or
										// this write would lose it.
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "inner_right").with(PropertyKey.FACING, direction));
									} else if (s.toLowerCase().contains("inner_right")) {
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "inner_left").with(PropertyKey.FACING, direction));
									} else if (s.toLowerCase().contains("outer_left")) {
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "outer_right").with(PropertyKey.FACING, direction));
									} else if (s.toLowerCase().contains("outer_right")) {
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "outer_left").with(PropertyKey.FACING, direction));
									}
								}
							}
						}
					}
				}
			}
			// Turning upside down swaps top and bottom on HALF, used by stairs and similar blocks,
			// and on TYPE, used by slabs.
			if (y == -1) {
				// upside down

				for (Vector3 v : Geometry.boxBlocks(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
					if (clipboard.contains(v.toBlockPoint())) {
						BaseBlock b = clipboard.getBlock(v.toBlockPoint()).toBaseBlock();

						for (Property<?> p : b.getStates().keySet()) {
							PropertyKey k = p.getKey();
							if (k == PropertyKey.HALF) {
								String s = b.getState(PropertyKey.HALF);
								if (s.equalsIgnoreCase("top")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.HALF, "bottom"));
								} else if (s.equalsIgnoreCase("bottom")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.HALF, "top"));
								}
							} else if (k == PropertyKey.TYPE) {
								String s = b.getState(PropertyKey.TYPE);
								if (s.equalsIgnoreCase("top")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.TYPE, "bottom"));
								} else if (s.equalsIgnoreCase("bottom")) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.TYPE, "top"));
								}
							}
						}
					}
				}
			}
			// Mirroring across Z swaps north and south facings, with the same stair-corner logic
			// as the X pass.
			if (z == -1) {
				// switches N<->S

				for (Vector3 v : Geometry.boxBlocks(clipboard.getMinimumPoint().toVector3(), clipboard.getRegion().getMaximumPoint().toVector3())) {
					if (clipboard.contains(v.toBlockPoint())) {
						BaseBlock b = clipboard.getBlock(v.toBlockPoint()).toBaseBlock();

						Direction direction = null;

						for (Property<?> p : b.getStates().keySet()) {
							PropertyKey k = p.getKey();
							if (k == PropertyKey.FACING) {
								Direction p1 = b.getState(PropertyKey.FACING);
								if (p1 == Direction.NORTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.SOUTH));
									direction = Direction.SOUTH;
								} else if (p1 == Direction.SOUTH) {
									clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.FACING, Direction.NORTH));
									direction = Direction.NORTH;
								}
								if (direction == null) direction = p1;
							}
						}

						if (direction == null) direction = Direction.NORTH;


						if (x != -1) {
							// invert stairs
							for (Property<?> p : b.getStates().keySet()) {
								PropertyKey k = p.getKey();
								if (k == PropertyKey.SHAPE) {
									String s = b.getState(PropertyKey.SHAPE);
									if (s.toLowerCase().contains("inner_left")) {
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "inner_right").with(PropertyKey.FACING, direction));
									} else if (s.toLowerCase().contains("inner_right")) {
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "inner_left").with(PropertyKey.FACING, direction));
									} else if (s.toLowerCase().contains("outer_left")) {
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "outer_right").with(PropertyKey.FACING, direction));
									} else if (s.toLowerCase().contains("outer_right")) {
										clipboard.setBlock(v.toBlockPoint(), b.toBlockState().with(PropertyKey.SHAPE, "outer_left").with(PropertyKey.FACING, direction));
									}
								}
							}
						}
					}
				}
			}

			// A new edit session from the player's WorldEdit session holds the paste so it can be
			// undone afterwards.
			BukkitPlayer actor = BukkitAdapter.adapt(event.getPlayer());
			LocalSession sesh = WorldEdit.getInstance().getSessionManager().get(actor);
			EditSession e = sesh.createEditSession(actor);
			AffineTransform t1 = new AffineTransform();
			AffineTransform rotation = t1.rotateY(rotY);
			AffineTransform t2 = new AffineTransform();
			// Scaling by -1 on an axis mirrors along it; x, y and z are each either 1 or -1.
			AffineTransform flip = t2.scale(Vector3.at(x, y, z));
			e.addTransform(new BlockTransformExtent(clipboard, rotation));
			e.addTransform(new BlockTransformExtent(clipboard, flip));
			// Pastes at the target with rotation and mirror combined, so block positions move as
			// well as the states rewritten above.
			clipboard.paste(e, target.toBlockPoint(), false, rotation.combine(flip));
			// Flushing writes the queued changes, and remember stores the edit in the player's
			// history for undo.
			e.flushQueue();
			sesh.remember(e);
			clipboard.close();
		}
	}

	@Command(name = "save", aliases = {"s"}, desc = "Save assets.")
	@CommandPermissions("garnetor.tool.assets")
	@Logging(Logging.LogMode.REGION)
	@Confirm(Confirm.Processor.REGION)
	public void assetSaveCommand(Player player,
								 @Selection Region region,
								 EditSession session,
								 @Arg(desc = "asset file name") String filename,
								 @Switch(name = 'c', desc = "The -c flag centers the origin to the center of structure") boolean center,
								 @Switch(name = 'f', desc = "The -f flag places the origin to the bottom of structure") boolean flat,
								 @Switch(name = 't', desc = "The -t flag stops trimming from happening in your selection") boolean disableTrim,
								 @Switch(name = 'e', desc = "The -e flag saves entities with the asset") boolean saveEntities,
								 InjectedValueAccess context) {
		// Only cuboid selections are accepted, since the trimming below works on axis-aligned
		// bounds.
		if (!(region instanceof CuboidRegion)) {
			player.print(Main.prefix + "&c//assetplacer save only works with cuboid selections");
			return;
		}

		// The limit is inclusive of rejection: a selection whose area equals the configured
		// maximum is refused.
		if (region.getArea() >= Main.settings.assetPlacerMaxBlocks) {
			player.print(Main.prefix + "&c//assetplacer only supports selections up to " + (Main.settings.assetPlacerMaxBlocks / 1000.0) + "k blocks");
			return;
		}

		// Letters, digits, spaces, hyphens and slashes only, which keeps out the dots and commas
		// the file-name format uses as separators.
		if (!filename.matches("[a-zA-Z0-9\\- /]+")) {
			player.print(Main.prefix + "&c//assetplacer names do not support these characters!");
			player.print(Main.prefix + "&cYou can only use letters, numbers, spaces, hyphens & slashes");
			return;
		}

		final org.bukkit.entity.Player p = Bukkit.getPlayer(player.getName());
		ItemStack inHand;
		// Servers older than 1.9 have no main-hand API, so the single held item is used there.
		if (ServerVersion.isAtLeast(1, 9, 0)) {
			inHand = p.getInventory().getItemInMainHand();
		} else {
			inHand = p.getItemInHand();
		}
		// The held item's material becomes the asset item's material and is written into the file
		// name.
		Material mat = inHand.getType();
		if (mat.equals(Material.AIR)) {
			player.print(Main.prefix + "&cSaving an asset requires you to hold an item or block");
			return;
		}

		// Per-player mode saves under the player's UUID folder; either way assets live in an
		// "assets" subfolder.
		File dir = worldEdit.getSchematicsFolderPath().toFile();
		dir = Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? new File(dir, player.getUniqueId().toString()) : dir;
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(dir, "assets");
		if (!dir.exists()) {
			dir.mkdir();
		}

		// The player's facing at save time is stored in the file name and later reverses the
		// placement rotation.
		PlayerDirection f = Geometry.facingOf(player);

		Map cache = getCache(player.getUniqueId());

		// Cache keys are lower case with underscores, so names that differ only in case or in
		// spaces versus underscores count as duplicates.
		if (cache.containsKey(filename.replace(" ", "_").toLowerCase())) {
			player.print(Main.prefix + "&cfile name already exists!");
			return;
		}

		// File name is name, facing, material and a comma with durability, for example "small
		// tree" saved facing north holding oak logs gives "small_tree.north.oak_log,0".
		File outputFile = new File(dir, filename.replace(" ", "_") + "." + f.name().toLowerCase() + "." + mat.toString().toLowerCase() + "," + p.getInventory().getItemInMainHand().getDurability());
		Main.main.assetCreated();

		BlockVector3 min = region.getMinimumPoint();
		BlockVector3 max = region.getMaximumPoint();
		// Any non-air block counts as content for the trimming scans.
		Mask mask = new ExistingBlockMask(session.extent);

		int minY = Integer.MAX_VALUE;
		boolean foundAny = false;
		// Scans upward layer by layer and stops at the first layer holding any block; if the
		// selection is empty the command ends.
		for (int y = min.y(); y <= max.y(); y++) {

			boolean stopSearch = false;
			for (int x = min.x(); x <= max.x() && !stopSearch; x++) {
				for (int z = min.z(); z <= max.z(); z++) {

					if (mask.test(BlockVector3.at(x, y, z))) {
						minY = y;
						foundAny = true;
						stopSearch = true;
						break;
					}
				}
			}

			if (foundAny) {
				break;
			}
		}

		if (!foundAny) {
			player.print(Main.prefix + "&cno blocks found!");
			return;
		}

		CuboidRegion region2;
		// Unless -t is given, the box shrinks to the blocks it holds: for a selection spanning y
		// 60 to 80 with blocks only from 64 to 70, the new box spans 64 to 70.
		if (!disableTrim) {
			int maxY = minY;
			// Scans down from the top and stops above minY; if no higher layer has blocks, maxY
			// stays at minY.
			for (int y = max.y(); y > minY; y--) {


				boolean stopSearch = false;
				for (int x = min.x(); x <= max.x() && !stopSearch; x++) {
					for (int z = min.z(); z <= max.z(); z++) {

						if (mask.test(BlockVector3.at(x, y, z))) {
							maxY = y;
							stopSearch = true;
							break;
						}
					}
				}


				if (stopSearch) {
					break;
				}
			}


			int minX = 0;
			boolean stopSearch = false;

			// X bounds are searched only within the Y range already found, and Z bounds within
			// both, so each pass narrows the next.
			for (int x = min.x(); x <= max.x() && !stopSearch; x++) {
				for (int z = min.z(); z <= max.z(); z++) {
					for (int y = minY; y <= maxY; y++) {


						if (mask.test(BlockVector3.at(x, y, z))) {
							minX = x;
							stopSearch = true;
							break;
						}
					}

					if (stopSearch) break;
				}
			}

			int maxX = minX;
			stopSearch = false;

			for (int x = max.x(); x > minX && !stopSearch; x--) {
				for (int z = min.z(); z <= max.z(); z++) {
					for (int y = minY; y <= maxY; y++) {


						if (mask.test(BlockVector3.at(x, y, z))) {
							maxX = x;
							stopSearch = true;
							break;
						}
					}

					if (stopSearch) break;
				}
			}


			int minZ = 0;
			stopSearch = false;

			for (int z = min.z(); z <= max.z() && !stopSearch; z++) {
				for (int x = minX; x <= maxX; x++) {
					for (int y = minY; y <= maxY; y++) {


						if (mask.test(BlockVector3.at(x, y, z))) {
							minZ = z;
							stopSearch = true;
							break;
						}
					}

					if (stopSearch) break;
				}
			}

			int maxZ = minZ;
			stopSearch = false;

			for (int z = max.z(); z > minZ && !stopSearch; z--) {
				for (int x = minX; x <= maxX; x++) {
					for (int y = minY; y <= maxY; y++) {


						if (mask.test(BlockVector3.at(x, y, z))) {
							maxZ = z;
							stopSearch = true;
							break;
						}
					}

					if (stopSearch) break;
				}
			}

			// The trimmed box is built from the bounds found by the scans above.
			region2 = new CuboidRegion(region.getWorld(),
					BlockVector3.at(minX, minY, minZ),
					BlockVector3.at(maxX, maxY, maxZ));
		} else {
			region2 = new CuboidRegion(region.getWorld(), min, max);
		}


		try (Clipboard clipboard = new BlockArrayClipboard(region2);) {
			// The targeted block within 79 blocks sets the origin unless -c centres it instead.
			RayTraceResult rtr = p.rayTraceBlocks(79);
			if (!center && (rtr == null || rtr.getHitBlock() == null)) {
				player.print(Main.prefix + "&cLooking at a block center outside of region");
				clipboard.close();
				return;
			}
			// the targeted block is optional when centering
			Vector3 hitV3 = null;
			if (rtr != null && rtr.getHitBlock() != null) {
				Location hit = rtr.getHitBlock().getLocation();
				hitV3 = Vector3.at(hit.getBlockX(), hit.getBlockY(), hit.getBlockZ());
			}

			// Without -c, the targeted block must lie inside the original selection, not just the
			// trimmed box.
			if (!center && (hitV3 == null || !Geometry.isWithin(hitV3, region.getMinimumPoint().toVector3(), region.getMaximumPoint().toVector3()))) {
				player.print(Main.prefix + "&cLooking at a block center outside of region");
				clipboard.close();
				return;
			}
			// Origin choice: no flag uses the targeted block, -f uses the targeted x and z at the
			// lowest filled layer, -c uses the trimmed box's centre and adding -f drops that
			// centre to the lowest layer.
			if (!center && !flat) {
				clipboard.setOrigin(hitV3.toBlockPoint());
			} else if (flat && !center && hitV3 != null) {
				BlockVector3 originV3 = hitV3.toBlockPoint();

				clipboard.setOrigin(BlockVector3.at(originV3.x(), minY, originV3.z()));
			} else if (center) {
				BlockVector3 originV3 = region2.getCenter().toBlockPoint();

				if (flat) {
					clipboard.setOrigin(BlockVector3.at(originV3.x(), minY, originV3.z()));
				} else {
					clipboard.setOrigin(originV3);
				}
			}
			try {
				// Copies the trimmed box from the world into the clipboard at the same
				// coordinates, so the origin set above keeps its world position.
				ForwardExtentCopy copy = new ForwardExtentCopy(
						session,
						region2,
						clipboard,
						region2.getMinimumPoint()
				);
				copy.setCopyingEntities(saveEntities);
				Operations.complete(copy);
				// Always saved in the Sponge schematic format, whatever extension the name
				// implies.
				clipboard.save(outputFile, BuiltInClipboardFormat.SPONGE_SCHEMATIC);
				player.print(Main.prefix + "&aYou saved asset: &2" + filename + "&a!");

				// Lore lines are the owner UUID (blank without per-player folders), the placement
				// mode label and the flip mode label, joined with "%n".
				String lore = Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? ChatColor.DARK_GRAY + p.getUniqueId().toString() : ChatColor.DARK_GRAY + "";
				lore = lore + "%n" + ChatColor.GRAY + PlacementMode.PLAYER.getLabel();
				lore = lore + "%n" + ChatColor.GRAY + FlipMode.NONE.getLabel();

				// Reloading makes the new file findable by the click listener and blocks a second
				// save under the same name.
				reloadCache(player.getUniqueId());

				ItemStack item = ItemBuilder.createItem(mat, 1, ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA + filename, lore);
				ItemMeta meta = item.getItemMeta();
				// A hidden enchantment gives the item a glint while HIDE_ENCHANTS keeps its name
				// off the tooltip.
				meta.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, true);
				meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
				meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
				item.setItemMeta(meta);
				org.bukkit.entity.Player u = Bukkit.getPlayer(player.getName());
				// The asset item replaces whatever is in the main hand, which was the item whose
				// material was used.
				u.getInventory().setItemInMainHand(item);
			} catch (IOException e) {
				e.printStackTrace();
				player.print(Main.prefix + "&cCould not save asset &4" + filename + "&c!");
			}
		}
	}

	@Command(name = "load", aliases = {"l"}, desc = "Load assets.")
	@CommandPermissions("garnetor.tool.assets")
	public void assetLoadCommand(Player player,
								 EditSession session,
								 @Arg(desc = "asset name", def = "") String filename) {
		// The argument defaults to an empty string, so any name missing from the map opens the
		// asset list.
		if (filename != null) {
			File asset = getFile(player.getUniqueId(), filename);

			if (asset == null) {
				openAssetList(player);
				return;
			} else if (asset.getName().replace(".", ";").matches(".*;.*;.*,[0-9]*")) {
				String name = asset.getName().replace(".", ";").split(";")[0].replace("_", " ");
				String lore = Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? ChatColor.DARK_GRAY + player.getUniqueId().toString() : ChatColor.DARK_GRAY + "";
				lore = lore + "%n" + ChatColor.GRAY + PlacementMode.PLAYER.getLabel();
				lore = lore + "%n" + ChatColor.GRAY + FlipMode.NONE.getLabel();

				// The material is read from the third part of the file name before the comma;
				// names not matching a material fall back to stone.
				Material mat = Material.matchMaterial(asset.getName().replace(".", ";").split(";")[2].split(",")[0].toUpperCase());
				if (mat == null) mat = Material.STONE;
				// The display name is built from the typed name, lower-cased with underscores as
				// spaces, so it matches what the click listener expects.
				ItemStack item = ItemBuilder.createItem(mat, 1, ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA + filename.toLowerCase().replace("_", " "), lore);
				ItemMeta meta = item.getItemMeta();
				meta.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, true);
				meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
				meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
				item.setItemMeta(meta);
				org.bukkit.entity.Player bp = BukkitAdapter.adapt(player);
				// addItem returns the items that did not fit, so a non-empty result means a full
				// inventory.
				if (!bp.getInventory().addItem(item).keySet().isEmpty()) {
					player.print(Main.prefix + "&cNot enough space in your inventory!");
				}
			} else {
				openAssetList(player);
			}
		} else {
			openAssetList(player);
		}
	}

	private void openAssetList(Player player) {
		// Opening is handed to the scheduler so the menu task runs on the main server thread on a
		// following tick.
		Bukkit.getScheduler().runTask(Main.main, new AssetMenuCheckTask(this, player));
	}

	@Command(name = "remove", aliases = {"r"}, desc = "Remove assets.")
	@CommandPermissions("garnetor.tool.assets")
	public void assetRemoveCommand(Player player, EditSession session, @Arg(desc = "name", def = "", variable = true) String filename) {
		if (filename != null) {
			// Spaces are turned into underscores to match stored names; an unknown name deletes
			// nothing but still refreshes the menu.
			File asset = getFile(player.getUniqueId(), filename.replace(" ", "_"));

			if (asset != null) {
				String name = asset.getName().replace(".", ";").split(";")[0].replace("_", " ");
				player.print(Main.prefix + "&cRemoved Asset: &4" + name);
				asset.delete();
				reloadCache(player.getUniqueId());
			}
			refreshAssetList(player);
		} else {
			refreshAssetList(player);
		}
	}

	private void refreshAssetList(Player player) {
		Bukkit.getScheduler().runTask(Main.main, new AssetMenuTask(this, player));
	}

	//Cache of <filename, File>
	static Map<UUID, Map<String, File>> playerCaches = new HashMap<>();

	/**
	 * Chooses the map by the FastAsyncWorldEdit per-player setting, so callers need not know which
	 * folder layout is active.
	 */
	public static Map<String, File> getCache(UUID uuid) {
		if (Settings.settings().PATHS.PER_PLAYER_SCHEMATICS) return getPlayerCache(uuid);
		return getGlobalCache();
	}

	/**
	 * Returns the entry in playerCaches when one exists; otherwise it scans the player's assets
	 * folder and returns a newly built map.
	 */
	public static Map<String, File> getPlayerCache(UUID uuid) {
		if (!playerCaches.containsKey(uuid)) {
			UUID player = uuid;
			Map<String, File> assets = new HashMap<>();
			File dir = worldEdit.getSchematicsFolderPath().toFile();

			dir = Settings.settings().PATHS.PER_PLAYER_SCHEMATICS ? new File(dir, player.toString()) : dir;
			File assetsDir = new File(dir, "assets");


			for (File f : listFilesRecursively(assetsDir)) {
				Path basePath = assetsDir.toPath();
				Path filePath = f.toPath();
				// The key is the path below the assets folder, so files in subfolders get keys
				// like "trees/oak".
				String relativePath = basePath.relativize(filePath).toString();

				// Normalize path separators to '/'
				String name = relativePath
						.replace("\\", "/")   // normalisera separatorer
						.toLowerCase()
						.replace(".", ";")
						.split(";")[0];       // filnamnet utan filändelse

				assets.put(name, f);
			}
			Bukkit.getLogger().info("Loaded " + assets.size() + " assets for " + player);
			return assets;
		} else {
			return playerCaches.get(uuid);
		}
	}

	/**
	 * Shared map for servers without per-player folders, filled lazily and refilled after saves
	 * and removals.
	 */
	private static final Map<String, File> globalCache = new HashMap<>();

	public static Map<String, File> getGlobalCache() {
		// An empty map is taken to mean not loaded, so an empty assets folder is scanned again on
		// every call.
		if (globalCache.isEmpty()) {
			loadGlobalCache();
		}
		return globalCache;
	}

	public static void reloadGlobalCache() {
		globalCache.clear();
		loadGlobalCache();
	}

	public static void loadGlobalCache() {
		globalCache.clear();

		File dir = worldEdit.getSchematicsFolderPath().toFile();
		File assetsDir = new File(dir, "assets");

		for (File f : listFilesRecursively(assetsDir)) {
			Path basePath = assetsDir.toPath();
			Path filePath = f.toPath();
			String relativePath = basePath.relativize(filePath).toString();

			String name = relativePath
					.replace("\\", "/")     // Windows-path support
					.toLowerCase()
					.replace(".", ";")
					.split(";")[0];         // filnamnet utan filändelse

			globalCache.put(name, f);
		}

		Bukkit.getLogger().info("Loaded GLOBAL assets: " + globalCache.size());
	}

	/**
	 * Lookups are lower-cased to match the keys built during the scan; a null name gives null.
	 */
	public static File getFile(UUID uuid, String filename) {
		if (filename == null) return null;
		return getCache(uuid).get(filename.toLowerCase());
	}

	/**
	 * Shared mode reloads the whole global map at once; per-player mode drops the player's entry
	 * so the next lookup scans the folder.
	 */
	public static void reloadCache(UUID uuid) {
		if (!Settings.settings().PATHS.PER_PLAYER_SCHEMATICS) {
			reloadGlobalCache();
			return;
		}
		playerCaches.remove(uuid);
	}


	/**
	 * Flattens a folder tree into a list of plain files; a null, missing or unreadable folder
	 * yields an empty list instead of an error.
	 */
	private static List<File> listFilesRecursively(File folder) {
		List<File> all = new ArrayList<>();
		if (folder == null || !folder.exists()) return all;

		File[] entries = folder.listFiles();
		if (entries == null) return all;

		for (File f : entries) {
			if (f.isDirectory()) all.addAll(listFilesRecursively(f));
			else all.add(f);
		}
		return all;
	}

}
