/*
 * Copies the non-air blocks of a cuboid WorldEdit selection around an axis that runs through the
 * player's block center toward the block they look at. It places a set number of evenly turned
 * copies at a given radius, optionally climbing along the axis and optionally joined by straight
 * lines. The command method checks the selection, derives the center and axis from the player, and
 * hands everything to the static axisRevolve. That method samples each source block and its like
 * neighbours, then calls rotate for both the radius vector and each sample offset at every step.
 * One set of written positions is shared by all source blocks and steps of a call, so an exact
 * point written once is not written again.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.object.SelectionIterator;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.MathUtils;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;
import java.util.HashSet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class AxisRevolveHandler {

	private final WorldEdit we;

	public AxisRevolveHandler(WorldEdit we) {
		this.we = we;
	}

	/**
	 * Writes straight into editSession and returns nothing. Each step i1 from 0 to amount - 1
	 * turns by i1 * theta degrees and climbs (height / amount) * i1 blocks along the unit axis, so
	 * with height 8 and amount 4 the copies sit 0, 2, 4 and 6 blocks up. pos1 and pos2 bound both
	 * the blocks read and the neighbours checked.
	 */
	public static void axisRevolve(EditSession editSession, int amount, double radius, int start, int endDeg,
			double height, double angleSnap, boolean isPolygon, boolean counterClockwise, boolean snapToAngle,
			Vector3 pos1, Vector3 pos2, Vector3 center, Vector3 dir) {

		// The direction's yaw and pitch are each rounded to the nearest multiple of angleSnap
		// degrees. With angleSnap 45, (7, 2, -30) becomes yaw -90, pitch 0: (0, 0, -1).
		if (snapToAngle) {
			double yaw = Math.round(Math.toDegrees(Math.atan2(dir.z(), dir.x())) / angleSnap) * angleSnap;
			double pitch = Math.round(Math.toDegrees(Math.atan2(dir.y(), Math.hypot(dir.x(), dir.z()))) / angleSnap) * angleSnap;
			dir = Vector3.at(MathUtils.dCos(pitch) * MathUtils.dCos(yaw), MathUtils.dSin(pitch),
					MathUtils.dCos(pitch) * MathUtils.dSin(yaw));
		}

		// rotate treats dir as a unit axis, and the climb multiplies it by a block count, so its
		// length must be one here. After snapping it already is, but the trace direction from the
		// command is not.
		dir = dir.normalize();

		// (dz, dz, -dx - dy) has a zero dot product with dir, so it is a radius direction
		// perpendicular to the axis, and the last term in rotate drops out. It is zero only when
		// dz is 0 and dx equals -dy.
		Vector3 arbitraryVector = Vector3.at(dir.z(), dir.z(), -dir.x() - dir.y());
		if (Double.compare(arbitraryVector.length(), 0) == 0) {
			// Also perpendicular: for dir (0.707, -0.707, 0) the first choice is (0, 0, 0), and
			// this gives (0.707, 0.707, 0.707), whose dot product with dir is 0.
			arbitraryVector = Vector3.at(-dir.y() - dir.z(), dir.x(), dir.x());
		}

		// Degrees per step, taken from the span alone; start shifts nothing else, so the first
		// copy always lies along arbitraryVector. A span of 360 with amount 8 gives 45. With
		// amount 0 the division yields an infinite or NaN value, but the step loop then runs no
		// times.
		double theta = (endDeg - start) / (double) amount;
		// The -r switch only flips the sign, turning the same angles the other way about dir.
		if (counterClockwise)
			theta = -theta;

		// Keyed by exact unrounded coordinates: it skips a repeat of the identical point, while
		// two distinct points inside the same block are both written and the later one stays.
		HashSet<Vector3> dontReplace = new HashSet<>();
		SelectionIterator it = Geometry.selectionIterator(pos1, pos2);

		// it.size() is read on each pass and next() is called once per pass, including for air
		// blocks that then continue.
		for (int i = 0; i < it.size(); i++) {
			// Do the calculation for each block position.
			Vector3 pos = it.next();
			// Offsets are measured against this point, taken from Geometry.midpoint of the two
			// corners, so it is the same for every block.
			Vector3 midpos = Geometry.midpoint(pos1, pos2);
			// Maps sample offset to state for one source block. Every entry holds this block's own
			// state bs, even the points added for its neighbours.
			HashMap<Vector3, BlockState> blocks = new HashMap<>();

			BlockState bs;
			// Air blocks add nothing and skip the steps below through the else branch.
			if ((bs = editSession.getBlock(pos.toBlockPoint())).getBlockType() != BlockTypes.AIR) {
				// Generate block and its offsets.
				blocks.put(
						Vector3.at(midpos.x() - (pos.x() + 0.5), midpos.y() - (pos.y() + 0.5),
								midpos.z() - (pos.z() + 0.5)),
						bs);

				Vector3 next;
				// Each of the 24 checks below covers one neighbour across three layers, leaving
				// out only the blocks straight above and below. A neighbour outside pos1..pos2 is
				// never read. A neighbour of the same type, whatever its state properties, adds a
				// sample 0.15 from the block center toward it, so rotated copies get points along
				// the seam between like blocks. For the +x neighbour the sample uses pos.x + 0.65
				// instead of + 0.5.
				if (Geometry.isWithin(next = pos.add(-1, 0, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(-1, 0, 0), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.5)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(-1, 0, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(0, 0, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.5), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(0, 0, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.5), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, 0, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, 0, 0), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.5)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, 0, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.5),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				// Layer above: samples use pos.y + 0.65.
				if (Geometry.isWithin(next = pos.add(-1, 1, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(-1, 1, 0), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.5)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(-1, 1, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(0, 1, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.5), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(0, 1, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.5), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, 1, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, 1, 0), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.5)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, 1, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.65),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				// Layer below: samples use pos.y + 0.35.
				if (Geometry.isWithin(next = pos.add(-1, -1, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(-1, -1, 0), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.5)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(-1, -1, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.35), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(0, -1, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.5), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(0, -1, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.5), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, -1, -1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.35)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, -1, 0), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.5)),
								bs);
					}
				}

				if (Geometry.isWithin(next = pos.add(1, -1, 1), pos1, pos2)) {
					if (editSession.getBlock(next.toBlockPoint()).getBlockType() == bs.getBlockType()) {
						blocks.put(
								Vector3.at(midpos.x() - (pos.x() + 0.65), midpos.y() - (pos.y() + 0.35),
										midpos.z() - (pos.z() + 0.65)),
								bs);
					}
				}
			} else {
				continue;
			}

			for (int i1 = 0; i1 < amount; i1++) {
				// Radius vector rotated to this step's angle around the axis.
				Vector3 R = rotate(Vector3.ZERO, arbitraryVector, dir, i1 * theta, radius);

				// Ring mode places each sample once per step; -p instead draws edges between
				// steps.
				if (!isPolygon) {
					for (Vector3 offset : blocks.keySet()) {
						// Rotate the block offset around the axis as well.
						Vector3 rotOffset = rotate(dir, offset, dir, i1 * theta, offset.length());

						// rotate was given dir as v, so rotOffset is the turned offset plus one
						// unit along the axis, and a zero offset comes back as dir itself. The
						// point is center plus climb plus R plus rotOffset; with height 0 every
						// step stays in one plane.
						Vector3 inew = center.add(
								dir.multiply((height / amount) * i1)
										.add(R.add(rotOffset)));

						if (!dontReplace.contains(inew)) {
							dontReplace.add(inew);
							BlockState block = blocks.get(offset);
							editSession.setBlock(inew.toBlockPoint(), block);
						}
					}
				} else {
					// Polygon mode joins step i1 to step i1 + 1. On the last step i1 + 1 equals
					// amount, so the angle is the full span and the climb is the full height. With
					// span 360 and amount 4 the edges run 0 to 90, 90 to 180, 180 to 270 and 270
					// back to 360, closing the shape.
					for (Vector3 offset : blocks.keySet()) {
						// Compute this step and the next one, then fill the line between them.
						Vector3 R2 = rotate(Vector3.ZERO, arbitraryVector, dir, (i1 + 1) * theta, radius);

						// Same dir-shifted rotation as ring mode, taken at the two ends of the
						// edge.
						Vector3 offset1 = rotate(dir, offset, dir, i1 * theta, offset.length());
						Vector3 offset2 = rotate(dir, offset, dir, (i1 + 1) * theta, offset.length());

						// v1 equals ring mode's point for this step; v2 is the next step's point.
						Vector3 v1 = center.add(
								dir.multiply((height / amount) * i1))
										.add(R.add(offset1));
						Vector3 v2 = center.add(
								dir.multiply((height / amount) * (i1 + 1)))
										.add(R2.add(offset2));

						BlockState block = blocks.get(offset);

						// Geometry.lineSamples gives the points written for the edge, and each is
						// checked against the shared set in the same way as ring points.
						for (Vector3 next : Geometry.lineSamples(v1, v2)) {
							next = Vector3.at(next.x(), next.y(), next.z());
							if (!dontReplace.contains(next)) {
								dontReplace.add(next);
								editSession.setBlock(next.toBlockPoint(), block);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rodrigues rotation of arbitraryVector by theta degrees around the unit axis dir, then
	 * normalized, scaled to radius and added to v. Only the direction of the rotated vector
	 * survives, so the input length never matters. When arbitraryVector is perpendicular to dir,
	 * the last term is zero. A zero arbitraryVector has no direction, so v is returned unchanged.
	 */
	public static Vector3 rotate(Vector3 v, Vector3 arbitraryVector, Vector3 dir, double theta, double radius) {
		if (arbitraryVector.length() == 0) return v;
		return v.add(
				arbitraryVector.multiply(MathUtils.dCos(theta))
						.add(dir.cross(arbitraryVector).multiply(MathUtils.dSin(theta)))
						.add(dir.multiply(dir.dot(arbitraryVector) * (1d - MathUtils.dCos(theta))))
						.normalize().multiply(radius));
	}

	/**
	 * Arguments map in order onto the static axisRevolve. start and end default to a full 0 to 360
	 * turn, heightDiff to no climb, and angleSnap to 45, which matters only with -s.
	 */
	@Command(name = "/axisrevolve", aliases = { "/arev" }, desc = "Revolves selection around your current location relative to the direction you are looking.")
	@CommandPermissions("garnetor.tool.axisrevolve")
	@Logging(Logging.LogMode.REGION)
	@Confirm(Confirm.Processor.REGION)
	public void axisRevolve(Player player, @Selection Region region, EditSession editSession,
			@Arg(desc = "amount") int amount, @Arg(desc = "radius") double radius,
			@Arg(desc = "start", def = "0") int start, @Arg(desc = "end", def = "360") int endDeg,
			@Arg(desc = "heightDiff", def = "0") double heightDiff,
			@Arg(desc = "angleSnap", def = "45") double angleSnap,
			@Switch(name = 'p', desc = "The -p flag creates regular polygon rotations.") boolean isPolygon,
			@Switch(name = 'r', desc = "The -r flag reverses rotation.") boolean counterClockwise,
			@Switch(name = 's', desc = "The -s flag snaps rotations to multiples of the entered angleSnap in degrees.") boolean snapToAngle) {

		// The Bukkit player with the same UUID supplies the chat messages and the standing
		// location.
		org.bukkit.entity.Player p = Bukkit.getPlayer(player.getUniqueId());

		// Other selection shapes get a message and no edit.
		if (!(region instanceof CuboidRegion)) {
			p.sendMessage(Main.prefix + "//revolve only works with cuboid selections");
			return;
		}

		// Min and max corners, so pos1 is not above pos2 on any axis; the offsets and bounds
		// checks use these two points.
		Vector3 pos1 = region.getMinimumPoint().toVector3();
		Vector3 pos2 = region.getMaximumPoint().toVector3();

		Location ploc = p.getLocation();
		// Center of the player's block: standing at (10.7, 64.2, -3.4) gives block (10, 64, -4)
		// and center (10.5, 64.5, -3.5).
		Vector3 center = Vector3.at(ploc.getBlockX() + 0.5, ploc.getBlockY() + 0.5, ploc.getBlockZ() + 0.5);
		// Runs from that center to the center of the block the trace reaches within 64 blocks.
		// Only its direction is used, since axisRevolve normalizes it.
		Vector3 dir = player.getBlockTrace(64, true).add(0.5, 0.5, 0.5).subtract(center);

		Main.main.toolUsed();

		axisRevolve(editSession, amount, radius, start, endDeg, heightDiff, angleSnap, isPolygon, counterClockwise,
				snapToAngle, pos1, pos2, center, dir);

	}
}
