/*
 * Recomputes connection-dependent block states for every block in a cuboid selection, reading
 * neighbours through the EditSession and writing the updated state back at the same position. Two
 * passes run over the same iterator bounds. The first sets pointed dripstone thickness and stair
 * shape. The second sets the side flags of panes, iron bars, fences, walls and chorus plants, and
 * its stair checks read the SHAPE property the first pass writes. Private helpers each inspect one
 * neighbour and answer whether a side connects, and for walls also how tall it is and whether a
 * centre post is needed.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.WallState;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BlockCategories;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.inject.InjectedValueAccess;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class FixConnectHandler {

	private final WorldEdit worldEdit;

	public FixConnectHandler(WorldEdit worldEdit) {
		this.worldEdit = worldEdit;
	}

	/**
	 * Entry point for //fixconnect: it needs a cuboid selection, because the loops walk the
	 * axis-aligned box between the region's minimum and maximum points.
	 */
	@Command(
			name = "fixconnect",
			aliases = {"/fixconnections", "/fixconnect", "/fc"},
			desc = "Fixes block connections within your selection",
			descFooter = "Fixes block connections within your selection."
			)
			@CommandPermissions("garnetor.tool.fixconnect")
			public void fixconnect(final Player player, @Selection Region region, EditSession session, InjectedValueAccess context) throws WorldEditException {

		if (!(region instanceof CuboidRegion)) {
			// The feedback goes through the Bukkit player looked up by the WorldEdit player's
			// UUID, and the command ends without touching any block.
			Bukkit.getPlayer(player.getUniqueId()).sendMessage(Main.prefix + "//fixconnect only works with cuboid selections");
			return;
		}

		Vector3 minPoint = region.getMinimumPoint().toVector3();
		Vector3 maxPoint = region.getMaximumPoint().toVector3();
		SelectionIterator iterator = Math3D.getIterator(minPoint, maxPoint);

		// The counter only bounds the loop to size() steps; each position comes from next(), so
		// the iterator must yield exactly size() positions.
		for (int x = 0; x < iterator.size(); x++) {
			Vector3 v = iterator.next();
			BlockState block = session.getBlock(v.toBlockPoint());

			// Thickness for a DOWN-pointing dripstone, from the column below and above it.
			// Example: three down-pointing stones A, B, C hanging from a stone ceiling with air
			// under C. C has no dripstone below, so it gets tip. B has C below (not UP) and air
			// two below, so it gets frustum. A has C two below pointing DOWN but no dripstone
			// above, so it gets base.
			if (block.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
				Direction dir = (Direction) block.getState(PropertyKey.VERTICAL_DIRECTION);
				// An up-pointing stone directly below means two tips meet, giving tip_merge.
				if (dir.equals(Direction.DOWN)) {
					BlockState downBlock = session.getBlock(v.add(0, -1, 0).toBlockPoint());
					if (downBlock.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
						Direction dirDown = (Direction) downBlock.getState(PropertyKey.VERTICAL_DIRECTION);
						if (dirDown.equals(Direction.UP)) {
							session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "tip_merge"));
						}  else {
							// From here dirDown describes the block two below, and the
							// middle-or-base choice further down depends on that block's
							// direction.
							downBlock = session.getBlock(v.add(0, -2, 0).toBlockPoint());
							if (downBlock.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
								dirDown = (Direction) downBlock.getState(PropertyKey.VERTICAL_DIRECTION);
								if (dirDown.equals(Direction.UP)) {
									session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "frustum"));
								} else {
									BlockState upBlock = session.getBlock(v.add(0, 1, 0).toBlockPoint());
									if (upBlock.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
										// Middle needs dripstone above and a down-pointing
										// dripstone two below; otherwise the block stays base.
										if (dirDown.equals(Direction.DOWN)) {
											session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "middle"));
										} else {
											session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "base"));
										}
									} else {
										session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "base"));
									}
								}
							} else {
								session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "frustum"));
							}
						}

					} else {
						session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "tip"));
					}
				} else {
					BlockState downBlock = session.getBlock(v.add(0, 1, 0).toBlockPoint());
					if (downBlock.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
						Direction dirDown = (Direction) downBlock.getState(PropertyKey.VERTICAL_DIRECTION);
						if (dirDown.equals(Direction.DOWN)) {
							session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "tip_merge"));
						} else {
							downBlock = session.getBlock(v.add(0, 2, 0).toBlockPoint());
							if (downBlock.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
								dirDown = (Direction) downBlock.getState(PropertyKey.VERTICAL_DIRECTION);
								if (dirDown.equals(Direction.DOWN)) {
									session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "frustum"));
								} else {
									BlockState upBlock = session.getBlock(v.add(0, -1, 0).toBlockPoint());
									if (upBlock.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
										if (dirDown.equals(Direction.UP)) {
											session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "middle"));
										} else {
											session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "base"));
										}
									} else {
										session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "base"));
									}
								}
							} else {
								session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "frustum"));
							}
						}

					} else {
						session.setBlock(v.toBlockPoint(), block.with(PropertyKey.THICKNESS, "tip"));
					}
				}
			}

			// Stair shape starts as straight and is changed only when a stair of the same half
			// sits directly in front of or behind this one and faces one of its sides.
			if (BlockCategories.STAIRS.contains(block.toBaseBlock().getBlockType())) {
				String shape = "straight";
				Direction facing = (Direction) block.getState(PropertyKey.FACING);
				String half = (String) block.getState(PropertyKey.HALF);
				BlockVector3 forward = facing.toBlockVector();
				Direction left = facing.getLeft();
				Direction right = facing.getRight();

				// forward is the unit vector of the stair's facing, so this reads the block the
				// stair faces toward.
				BlockState forwardBlock = session.getBlock(v.add(forward.toVector3()).toBlockPoint());
				BlockType forwardType = forwardBlock.getBlockType();
				if (BlockCategories.STAIRS.contains(forwardType) && forwardBlock.getState(PropertyKey.HALF) == half) {
					Direction forwardFacing = (Direction) forwardBlock.getState(PropertyKey.FACING);
					if (forwardFacing == left) {
						BlockState rightBlock = session.getBlock(v.add(right.toVector()).toBlockPoint());
						BlockType rightType = rightBlock.getBlockType();
						// The outer shape is kept only if the opposite side is not a stair (having
						// a SHAPE property is used as the stair test) with the same facing and
						// half; otherwise the stair stays straight.
						if (!rightType.hasProperty(PropertyKey.SHAPE) || rightBlock.getState(PropertyKey.FACING) != facing || rightBlock.getState(PropertyKey.HALF) != half) {
							shape = "outer_left";
						}
					} else if (forwardFacing == right) {
						BlockState leftBlock = session.getBlock(v.add(left.toVector()).toBlockPoint());
						BlockType leftType = leftBlock.getBlockType();
						if (!leftType.hasProperty(PropertyKey.SHAPE) || leftBlock.getState(PropertyKey.FACING) != facing || leftBlock.getState(PropertyKey.HALF) != half) {
							shape = "outer_right";
						}
					}
				}

				// The backward neighbour is checked after the forward one, so when both match, the
				// inner shape overwrites the outer one.
				BlockState backwardsBlock = session.getBlock(v.subtract(forward.toVector3()).toBlockPoint());

				BlockType backwardsType = backwardsBlock.getBlockType();
				if (BlockCategories.STAIRS.contains(backwardsType) && backwardsBlock.getState(PropertyKey.HALF) == half) {
					Direction backwardsFacing = (Direction) backwardsBlock.getState(PropertyKey.FACING);
					if (backwardsFacing == right) {
						BlockState rightBlock = session.getBlock(v.add(right.toVector()).toBlockPoint());
						BlockType rightType = rightBlock.getBlockType();
						if (!rightType.hasProperty(PropertyKey.SHAPE) || rightBlock.getState(PropertyKey.FACING) != facing || rightBlock.getState(PropertyKey.HALF) != half) {
							shape = "inner_right";
						}
					} else if (backwardsFacing == left) {
						BlockState leftBlock = session.getBlock(v.add(left.toVector()).toBlockPoint());
						BlockType leftType = leftBlock.getBlockType();
						if (!leftType.hasProperty(PropertyKey.SHAPE) || leftBlock.getState(PropertyKey.FACING) != facing || leftBlock.getState(PropertyKey.HALF) != half) {
							shape = "inner_left";
						}
					}
				}

				// The shape is written for every stair, so stairs without a qualifying neighbour
				// are reset to straight.
				session.setBlock(v.toBlockPoint(), block.with(PropertyKey.SHAPE, shape));


			}
		}


		// A new iterator over the same bounds is needed because the first pass consumed the
		// previous one.
		iterator = Math3D.getIterator(minPoint, maxPoint);
		for (int x = 0; x < iterator.size(); x++) {
			Vector3 v = iterator.next();
			BlockState block = session.getBlock(v.toBlockPoint());

			// Panes are matched by "pane" in the type name; iron bars are included explicitly and
			// use the same neighbour rules.
			if (block.getBlockType().toString().toLowerCase().contains("pane") || block.getBlockType().equals(BlockTypes.IRON_BARS)) {
				boolean north = canConnectPane(session, v, Direction.NORTH);
				boolean east = canConnectPane(session, v, Direction.EAST);
				boolean south = canConnectPane(session, v, Direction.SOUTH);
				boolean west = canConnectPane(session, v, Direction.WEST);
				session.setBlock(v.toBlockPoint(), block
						.with(PropertyKey.NORTH, north)
						.with(PropertyKey.EAST, east)
						.with(PropertyKey.SOUTH, south)
						.with(PropertyKey.WEST, west)
						);

			} else if (block.getBlockType().equals(BlockTypes.NETHER_BRICK_FENCE)) {
				// Nether brick fences are tested before the generic name match because their name
				// also contains "fence"; the true flag limits them to joining other nether brick
				// fences.
				boolean north = canConnectFence(session, v, Direction.NORTH, true);
				boolean east = canConnectFence(session, v, Direction.EAST, true);
				boolean south = canConnectFence(session, v, Direction.SOUTH, true);
				boolean west = canConnectFence(session, v, Direction.WEST, true);

				session.setBlock(v.toBlockPoint(), block
						.with(PropertyKey.NORTH, north)
						.with(PropertyKey.EAST, east)
						.with(PropertyKey.SOUTH, south)
						.with(PropertyKey.WEST, west)
						);

			} else if (block.getBlockType().toString().toLowerCase().contains("fence") && !block.getBlockType().toString().toLowerCase().contains("gate")) {
				// Name matching excludes gates so fence gates keep their own state; the false flag
				// keeps these fences from joining nether brick fences.
				boolean north = canConnectFence(session, v, Direction.NORTH, false);
				boolean east = canConnectFence(session, v, Direction.EAST, false);
				boolean south = canConnectFence(session, v, Direction.SOUTH, false);
				boolean west = canConnectFence(session, v, Direction.WEST, false);
				session.setBlock(v.toBlockPoint(), block
						.with(PropertyKey.NORTH, north)
						.with(PropertyKey.EAST, east)
						.with(PropertyKey.SOUTH, south)
						.with(PropertyKey.WEST, west)
						);

			} else if (BlockCategories.WALLS.contains(block.toBaseBlock().getBlockType())) {

				// On server versions 1.16.0 and later, wall sides take none, low or tall plus an
				// up flag for the centre post. Older versions use plain booleans per side.
				if (Main.nmsManager.isAtLeastVersion(1, 16, 0)) {
					WallState north = canConnectWallHeight(session, v, Direction.NORTH);
					WallState east = canConnectWallHeight(session, v, Direction.EAST);
					WallState south = canConnectWallHeight(session, v, Direction.SOUTH);
					WallState west = canConnectWallHeight(session, v, Direction.WEST);
					// The post decision is based on the four side states just computed, so it must
					// run after them.
					boolean up = needPillar(session, v, north, east, south, west);
					session.setBlock(v.toBlockPoint(), block
							.with(PropertyKey.NORTH, north.toString())
							.with(PropertyKey.EAST, east.toString())
							.with(PropertyKey.SOUTH, south.toString())
							.with(PropertyKey.WEST, west.toString())
							.with(PropertyKey.UP, up)
							);

				} else {
					boolean north = canConnectWall(session, v, Direction.NORTH);
					boolean east = canConnectWall(session, v, Direction.EAST);
					boolean south = canConnectWall(session, v, Direction.SOUTH);
					boolean west = canConnectWall(session, v, Direction.WEST);
					session.setBlock(v.toBlockPoint(), block
							.with(PropertyKey.NORTH, north)
							.with(PropertyKey.EAST, east)
							.with(PropertyKey.SOUTH, south)
							.with(PropertyKey.WEST, west)
							);
				}

			} else if (block.toBaseBlock().getBlockType().equals(BlockTypes.CHORUS_PLANT)) {
				// Chorus plants connect on all six faces, including up and down.
				boolean down = canConnectChorus(session, v, Direction.DOWN);
				boolean up = canConnectChorus(session, v, Direction.UP);
				boolean north = canConnectChorus(session, v, Direction.NORTH);
				boolean east = canConnectChorus(session, v, Direction.EAST);
				boolean south = canConnectChorus(session, v, Direction.SOUTH);
				boolean west = canConnectChorus(session, v, Direction.WEST);
				session.setBlock(v.toBlockPoint(), block
						.with(PropertyKey.NORTH, north)
						.with(PropertyKey.EAST, east)
						.with(PropertyKey.SOUTH, south)
						.with(PropertyKey.WEST, west)
						.with(PropertyKey.UP, up)
						.with(PropertyKey.DOWN, down)
						);

			}
		}
	}

	/**
	 * Whether a pane or iron bars should connect toward direction. Panes, glass, iron bars and
	 * walls always connect. For a stair, outer shapes never connect. A straight stair connects
	 * only when direction equals its facing turned left twice. An inner_right stair also connects
	 * on its facing's left, and an inner_left stair only on its facing's right. Any other block
	 * connects if its default state is a full, opaque cube.
	 */
	private boolean canConnectPane(EditSession session, Vector3 start, Direction direction) {
		BlockState state = session.getBlock(start.add(direction.toVector()).toBlockPoint());
		BlockType blockType = state.getBlockType();

		if (blockType.toString().toLowerCase().contains("pane")) {
			return true;
		}

		if (blockType.toString().toLowerCase().contains("glass")) {
			return true;
		}

		if (blockType.equals(BlockTypes.IRON_BARS)) {
			return true;
		}

		if (BlockCategories.WALLS.contains(blockType)) {
			return true;
		}

		if (BlockCategories.STAIRS.contains(blockType)) {
			// Reading FACING and SHAPE assumes every stair in the category carries both
			// properties.
			Direction facing = (Direction) state.getState(PropertyKey.FACING);

			String shape = (String) state.getState(PropertyKey.SHAPE);
			if (shape.contains("outer")) {
				return false;
			}
			if (facing.getLeft().getLeft().equals(direction)) {
				return true;
			} else if (shape.equalsIgnoreCase("inner_right") && facing.getLeft().equals(direction)) {
				return true;
			} else if (shape.equalsIgnoreCase("inner_left")) {
				return facing.getRight().equals(direction);
			}
			return false;
		}

		// The fallback tests the type's default state, not the placed state, so per-state
		// differences in shape are ignored.
		return blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque();

	}

	/**
	 * End stone connects only from below; chorus plants and flowers connect in any of the six
	 * directions; everything else does not connect.
	 */
	private boolean canConnectChorus(EditSession session, Vector3 start, Direction direction) {

		BlockState state = session.getBlock(start.add(direction.toVector()).toBlockPoint());
		BlockType blockType = state.getBlockType();

		if (direction.equals(Direction.DOWN) && blockType.equals(BlockTypes.END_STONE)) {
			return true;

		}

		if (blockType.equals(BlockTypes.CHORUS_PLANT) || blockType.equals(BlockTypes.CHORUS_FLOWER)) {
			return true;
		}
		return false;
	}

	/**
	 * Like canConnectPane, but fences join each other only when both are nether brick or neither
	 * is, as set by the nether flag. A fence gate connects only when direction is to the left or
	 * right of its facing. The gate test must come before the generic "fence" test because a
	 * gate's name also contains "fence".
	 */
	private boolean canConnectFence(EditSession session, Vector3 start, Direction direction, boolean nether) {
		BlockState state = session.getBlock(start.add(direction.toVector()).toBlockPoint());
		BlockType blockType = state.getBlockType();

		if (blockType.equals(BlockTypes.NETHER_BRICK_FENCE)) {
			return nether;
		}

		if (blockType.toString().toLowerCase().contains("fence_gate")) {
			Direction facing = (Direction) state.getState(PropertyKey.FACING);
			return facing.getRight() == direction || facing.getLeft() == direction;
		}

		if (blockType.toString().toLowerCase().contains("fence")) {
			return !nether;
		}

		if (BlockCategories.STAIRS.contains(blockType)) {
			Direction facing = (Direction) state.getState(PropertyKey.FACING);

			String shape = (String) state.getState(PropertyKey.SHAPE);
			if (shape.contains("outer")) {
				return false;
			}
			if (facing.getLeft().getLeft().equals(direction)) {
				return true;
			} else if (shape.equalsIgnoreCase("inner_right") && facing.getLeft().equals(direction)) {
				return true;
			} else if (shape.equalsIgnoreCase("inner_left")) {
				return facing.getRight().equals(direction);
			}
			return false;
		}

		return blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque();
	}

	/**
	 * Pre-1.16 wall rule. Gates connect sideways and panes connect. Any type whose name contains
	 * "wall" connects. Stairs follow the same back-side and inner-shape rule as panes, and
	 * anything else connects if its default state is a full opaque cube.
	 */
	private boolean canConnectWall(EditSession session, Vector3 start, Direction direction) {
		BlockState state = session.getBlock(start.add(direction.toVector()).toBlockPoint());
		BlockType blockType = state.getBlockType();


		if (blockType.toString().toLowerCase().contains("fence_gate")) {
			Direction facing = (Direction) state.getState(PropertyKey.FACING);
			return facing.getRight() == direction || facing.getLeft() == direction;
		}

		if (blockType.toString().toLowerCase().contains("pane")) {
			return true;
		}

		if (blockType.toString().toLowerCase().contains("wall")) {
			return true;
		}

		if (BlockCategories.STAIRS.contains(blockType)) {
			Direction facing = (Direction) state.getState(PropertyKey.FACING);
			String shape = (String) state.getState(PropertyKey.SHAPE);
			if (shape.contains("outer")) {
				return false;
			}
			if (facing.getLeft().getLeft().equals(direction)) {
				return true;
			} else if (shape.equalsIgnoreCase("inner_right") && facing.getLeft().equals(direction)) {
				return true;
			} else if (shape.equalsIgnoreCase("inner_left")) {
				return facing.getRight().equals(direction);
			}
			return false;
		}


		return blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque();

	}

	/**
	 * Same neighbour rules as canConnectWall, except walls are matched by block category, and a
	 * connecting side returns its height from getHeight instead of true. A side that does not
	 * connect is none.
	 */
	private WallState canConnectWallHeight(EditSession session, Vector3 start, Direction direction) {
		BlockState state = session.getBlock(start.add(direction.toVector()).toBlockPoint());
		BlockType blockType = state.getBlockType();

		// This reads the block above the wall itself, not above the neighbour, and is shared by
		// every branch's height check.
		BlockType aboveBlockType = session.getBlock(start.add(Direction.UP.toVector()).toBlockPoint()).getBlockType();

		if (blockType.toString().toLowerCase().contains("fence_gate")) {
			Direction facing = (Direction) state.getState(PropertyKey.FACING);
			if (facing.getRight() == direction || facing.getLeft() == direction) {
				return getHeight(session, aboveBlockType, direction, start);
			} else {
				return WallState.none;
			}

		}

		if (blockType.toString().toLowerCase().contains("pane")) {
			return getHeight(session, aboveBlockType, direction, start);

		}

		if (BlockCategories.WALLS.contains(blockType)) {
			return getHeight(session, aboveBlockType, direction, start);

		}

		if (BlockCategories.STAIRS.contains(blockType)) {
			Direction facing = (Direction) state.getState(PropertyKey.FACING);
			String shape = (String) state.getState(PropertyKey.SHAPE);
			if (shape.contains("outer")) {
				return WallState.none;
			}
			if (facing.getLeft().getLeft().equals(direction)) {
				return getHeight(session, aboveBlockType, direction, start);

			} else if (shape.equalsIgnoreCase("inner_right") && facing.getLeft().equals(direction)) {
				return getHeight(session, aboveBlockType, direction, start);

			} else if (shape.equalsIgnoreCase("inner_left")) {
				if (facing.getRight().equals(direction)) {
					return getHeight(session, aboveBlockType, direction, start);
				}
				return WallState.none;
			}
			return WallState.none;
		}

		if (blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque()) {
			return getHeight(session, aboveBlockType, direction, start);

		}

		return WallState.none;

	}

	/**
	 * Height of one connected side. A full cube above the wall makes it tall. A wall or pane above
	 * makes it tall only if the block diagonally above in the same direction is a wall, pane or
	 * full cube; otherwise it is low. Example: a wall with another wall on top and stone above the
	 * east neighbour gives east tall.
	 */
	private WallState getHeight(EditSession session, BlockType above, Direction direction, Vector3 start) {
		if (above.getMaterial().isFullCube()) {
			return WallState.tall;
		}

		if (BlockCategories.WALLS.contains(above) || above.toString().toLowerCase().contains("pane")) {
			BlockType type = session.getBlock(start.add(Direction.UP.toVector().add(direction.toVector())).toBlockPoint()).getBlockType();
			if (BlockCategories.WALLS.contains(type) || type.getMaterial().isFullCube() || type.toString().toLowerCase().contains("pane")) {
				return WallState.tall;
			} else {
				return WallState.low;
			}
		} else {
			return WallState.low;
		}
	}

	/**
	 * Centre post rule, where each side counts 1 unless it is none. A total of 0, 1 or 3 always
	 * needs a post. A total of 2 that is a corner also needs one. A straight run of two, or all
	 * four sides, shows no post unless a wall directly above needs one. Example: only north and
	 * south low gives a total of 2 with north plus south equal to 2, so the post depends on the
	 * wall above.
	 */
	private boolean needPillar(EditSession session, Vector3 vector, WallState north, WallState east, WallState south, WallState west) {
		int northInteger = toInteger(north);
		int eastInteger = toInteger(east);
		int southInteger = toInteger(south);
		int westInteger = toInteger(west);
		int total = northInteger + eastInteger + southInteger + westInteger;

		if (total == 0 || total == 1 || total == 3) {
			return true;
		} else if (total == 2) {
			if (northInteger + southInteger == 2 || eastInteger + westInteger == 2) {
				// The max-Y check keeps the lookup above from leaving the world's height limit.
				if (vector.getBlockY() < session.getWorld().getMaxY()) {
					BlockType blockType = session.getBlock(vector.add(Direction.UP.toVector()).toBlockPoint()).getBlockType();
					if (BlockCategories.WALLS.contains(blockType)) {
						return needPillar(session, vector.add(Direction.UP.toVector()));
					}
				}
				return false;
			}
			return true;
		} else {
			if (vector.getBlockY() < session.getWorld().getMaxY()) {
				BlockType blockType = session.getBlock(vector.add(Direction.UP.toVector()).toBlockPoint()).getBlockType();
				if (BlockCategories.WALLS.contains(blockType)) {
					return needPillar(session, vector.add(Direction.UP.toVector()));
				}
			}
			return false;
		}
	}

	/**
	 * One-level check for the wall above. It computes that wall's own side states and applies the
	 * same counts, but 4 or a straight run of two returns false here without looking further up.
	 */
	private boolean needPillar(EditSession session, Vector3 vector) {
		WallState north = canConnectWallHeight(session, vector, Direction.NORTH);
		WallState east = canConnectWallHeight(session, vector, Direction.EAST);
		WallState south = canConnectWallHeight(session, vector, Direction.SOUTH);
		WallState west = canConnectWallHeight(session, vector, Direction.WEST);
		int northInteger = toInteger(north);
		int eastInteger = toInteger(east);
		int southInteger = toInteger(south);
		int westInteger = toInteger(west);
		int total = northInteger + eastInteger + southInteger + westInteger;

		if (total == 0 || total == 1 || total == 3) {
			return true;
		} else if (total == 2) {
			return northInteger + southInteger != 2 && eastInteger + westInteger != 2;
		}
		return false;
	}

	/**
	 * Maps a side state to a connection count: tall and low count as 1 and none as 0.
	 */
	private int toInteger(WallState state) {
		if (state.equals(WallState.tall) || state.equals(WallState.low)) {
			return 1;
		}
		return 0;
	}
}
