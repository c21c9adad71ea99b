/*
 * Stateless geometry helpers over WorldEdit vectors and regions. They enumerate block positions in
 * boxes, regions and spheres, sample points along lines and splines, and compute an edge-falloff
 * factor for regions. They also rotate cardinal directions, 16-step rotations and x/z axes by a
 * number of degrees. Spline resampling converts the vectors to Bukkit Locations in the server's
 * first world so BezierSpline and LowPolySpline can evaluate them, then converts the results back.
 * Terrain-height helpers ask an Extent for the highest terrain block between y 0 and 255.
 */
package com.garnetor.core.util;

import com.garnetor.core.enums.PlayerDirection;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.curve.BezierSpline;
import com.garnetor.core.util.curve.LowPolySpline;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.CylinderRegion;
import com.sk89q.worldedit.regions.EllipsoidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.Direction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Math3D {

	/**
	 * Component-wise average; for example (0,0,0) and (4,2,6) give (2,1,3).
	 */
	public static Vector3 getCenter(Vector3 v1, Vector3 v2) {
		return Vector3.at((v1.getX() + v2.getX()) / 2, (v1.getY() + v2.getY()) / 2, (v1.getZ() + v2.getZ()) / 2);
	}

	public static SelectionIterator getIterator(Vector3 loc1, Vector3 loc2) {
		return new SelectionIterator(loc1, loc2);
	}
	
	

	/**
	 * Resamples a point list to newAmount points along a smooth or straight-segment spline. The
	 * input list itself is returned when the count already matches, when newAmount is 0, or when
	 * the list is empty.
	 */
	public static List<Vector3> calcPoints(List<Vector3> vectors, int newAmount, boolean smooth) {
		if(newAmount == vectors.size()) {
			return vectors;
		}
		
		if(newAmount == 0) {
			return vectors;
		}
		
		// A single point is padded by appending copies to the caller's list, so that list must be
		// mutable and is changed in place.
		if(vectors.size() == 1) {
			for(int x = 0; x < newAmount - 1; x++) {
				vectors.add(vectors.get(0));
			}
			return vectors;
		}else if(vectors.size() >= 2){
			if(smooth) {
				BezierSpline bs = getBezier(new LinkedList<>(vectors));
				LinkedList<Vector3> list = new LinkedList<Vector3>();
				for(int x = 0; x <= newAmount - 1; x++) {
					// Parameters are spread evenly from 0 to the segment count. For example, 3
					// segments and newAmount 4 sample at 0, 1, 2 and 3. Math.max keeps newAmount 1
					// from dividing by zero and yields the single point at 0.
					list.add(toVector(bs.getPoint((double) bs.getSegmentsCount()*x/Math.max(newAmount - 1, 1))));
				}
				return list;	
			}else{
				LowPolySpline bs = getLowPoly(new LinkedList<>(vectors));
				LinkedList<Vector3> list = new LinkedList<Vector3>();
				for(int x = 0; x <= newAmount - 1; x++) {
					list.add(toVector(bs.getLocation(bs.getSegmentCount()*x/Math.max(newAmount - 1, 1))));
				}
				return list;					
			}
		}else{
			return vectors;
		}
	}
	
	/**
	 * Inclusive box of block coordinates with y varying fastest, then z, then x. For example,
	 * corners (0,0,0) and (1,1,1) give 8 positions.
	 */
	public static List<Vector3> blocksBetweenTwoPoints(Vector3 loc1, Vector3 loc2){
		List<Vector3> locations = new ArrayList<Vector3>();
		int topBlockX = (int) (Math.max(loc1.getBlockX(), loc2.getBlockX()));
		int bottomBlockX = (int) (Math.min(loc1.getBlockX(), loc2.getBlockX()));
		int topBlockY = (int) (Math.max(loc1.getBlockY(), loc2.getBlockY()));
		int bottomBlockY = (int) (Math.min(loc1.getBlockY(), loc2.getBlockY()));
		int topBlockZ = (int) (Math.max(loc1.getBlockZ(), loc2.getBlockZ()));
		int bottomBlockZ = (int) (Math.min(loc1.getBlockZ(), loc2.getBlockZ()));
		for (int x = bottomBlockX; x <= topBlockX; x++) {
			for (int z = bottomBlockZ; z <= topBlockZ; z++) {
				for (int y = bottomBlockY; y <= topBlockY; y++) {
					locations.add(Vector3.at(x, y, z));
				}
			}
		}
		return locations;
	}
	
	/**
	 * Walks the whole bounding box and keeps the positions the region contains, so the cost grows
	 * with the box volume, not the region volume.
	 */
	public static List<Vector3> getFlatVectors(Region region) {
		List<Vector3> locations = new ArrayList<Vector3>();
		
		Vector3 l1 = region.getBoundingBox().getMinimumPoint().toVector3();
		Vector3 l2 = region.getBoundingBox().getMaximumPoint().toVector3();

		
		for(Vector3 v : blocksBetweenTwoPoints(l1, l2)) {
			if(region.contains(v.toBlockPoint())) {
				locations.add(v);
			}
		}

		return locations;
	}
	
	/**
	 * Returns a falloff factor of 1 deep inside the region, dropping toward 0 near the horizontal
	 * edge. The band width amount is the smaller of width and length divided by 5, using integer
	 * division. If that side is under 5, amount is 0, no loop runs, and cuboid, cylinder and
	 * ellipsoid regions get 0. Other region types always get 1.
	 */
	public static double getVignette(Vector3 vector, Region region) {
		int minimum = region.getWidth();
		
		if(region.getLength() < minimum) {
			minimum = region.getLength();
		}
		
		int amount = minimum / 5;
		
		if(region instanceof CuboidRegion){
			CuboidRegion cuboidRegion = (CuboidRegion) region;
			Vector3 min = cuboidRegion.getMinimumPoint().toVector3();
			Vector3 max = cuboidRegion.getMaximumPoint().toVector3();
			// Insets are tried from the deepest, amount, outward, so the first match is the
			// innermost band containing the point. With amount 4, a point inside the 4-block inset
			// gives 1, inside the 3-block inset gives 1-(1/4)^2 = 0.9375, and inside only the
			// 1-block inset gives 0.4375.
			for(int x = amount; x > 0; x--) {
				if(checkInside(vector, min.add(x, 0, x), max.add(-x, 0, -x))){
					return (-Math.pow(((double) (amount - x) / amount), 2) + 1);
				}
			}
			
			return 0;
			
		}else if(region instanceof CylinderRegion) {
			CylinderRegion cylRegion = (CylinderRegion) region;
			
			// Works on a clone so the radius changes below leave the caller's region untouched.
			final CylinderRegion _cylRegion = cylRegion.clone();
			
			// Starts shrunk by amount and grows by one block per iteration, matching the cuboid
			// insets.
			_cylRegion.setRadius(Vector2.at(_cylRegion.getRadius().getX() - amount, _cylRegion.getRadius().getZ() - amount));

			
			for(int x = amount; x > 0; x--) {
				if(_cylRegion.contains(vector.toBlockPoint())){
					return (-Math.pow((((double) (amount - x)) / amount), 2) + 1);
				}
				
				_cylRegion.setRadius(Vector2.at(_cylRegion.getRadius().getX() + 1, _cylRegion.getRadius().getZ() + 1));
			}
			
			return 0;
		}else if(region instanceof EllipsoidRegion) {
			EllipsoidRegion elliRegion = (EllipsoidRegion) region;
			
			final EllipsoidRegion _elliRegion = elliRegion.clone();
			
			// The y radius is never changed, so the falloff applies only horizontally.
			_elliRegion.setRadius(Vector3.at(_elliRegion.getRadius().getX() - amount, _elliRegion.getRadius().getY(), _elliRegion.getRadius().getZ() - amount));

			
			for(int x = amount; x > 0; x--) {
				if(_elliRegion.contains(vector.toBlockPoint())){
					return (-Math.pow((((double) (amount - x)) / amount), 2) + 1);
				}
				
				_elliRegion.setRadius(Vector3.at(_elliRegion.getRadius().getX() + 1, _elliRegion.getRadius().getY(), _elliRegion.getRadius().getZ() + 1));
			}

			return 0;
		}else{
			return 1;
		}
	}
	
	public static PlayerDirection getCardinalDirection(Player player) {
		// Java's % keeps the sign of the dividend, so negative results are lifted into 0..360. For
		// example, yaw 0 becomes -90, then 270, which is SOUTH, and yaw 90 becomes 0, which is
		// WEST.
		double rotation = (player.getLocation().getYaw() - 90.0F) % 360.0F;
		if (rotation < 0.0D) {
		  rotation += 360.0D;
		}
		//     0 <= rotation < 45 ||     315 <= rotation < 360
		if ((0.0D <= rotation) && (rotation < 45.0D)) {
		    return PlayerDirection.WEST;
		}
		//     45 <= rotation < 135
		if ((45.0D <= rotation) && (rotation < 135.0D)) {
		    return PlayerDirection.NORTH;
		}
		//     135 <= rotation < 225
		if ((135.0D <= rotation) && (rotation < 225.0D)) {
		    return PlayerDirection.EAST;
		}
		//     225 <= rotation < 315
		if ((225.0D <= rotation) && (rotation < 315.0D)) {
		    return PlayerDirection.SOUTH;
		}
		//     315 <= rotation < 360
		if ((315.0D <= rotation) && (rotation < 360.0D)) {
		    return PlayerDirection.WEST;
		}
		
		// Reached only when no range matches, for example when the yaw is NaN and every comparison
		// is false.
		return null;
	}
	
	/**
	 * Samples 5 points per block of distance, excluding the end inside the loop and appending it
	 * once. A distance of 2 gives 10 steps plus the end, 11 points. Under 0.2 blocks, count is 0
	 * and only the end is returned.
	 */
	public static List<Vector3> line(Vector3 start, Vector3 end){
		List<Vector3> locs = new ArrayList<Vector3>();
		double xD = end.getX() - start.getX();
		double yD = end.getY() - start.getY();
		double zD = end.getZ() - start.getZ();
		int count = (int) (start.distance(end) * 5);
		for(int x = 0; x < count; x++) {
			locs.add(start.add((x*(xD/count)), (x*(yD/count)), (x*(zD/count))));
		}
		locs.add(end);
		return locs;
	}
	
	/**
	 * Returns amount points including both ends. For example, amount 3 gives the start, the
	 * midpoint and the end. With amount 1 the loop is skipped and only the end is returned.
	 */
	public static List<Vector3> line(Vector3 start, Vector3 end, int amount){
		amount--;
		List<Vector3> locs = new ArrayList<Vector3>();
		double xD = end.getX() - start.getX();
		double yD = end.getY() - start.getY();
		double zD = end.getZ() - start.getZ();
		for(int x = 0; x < amount; x++) {
			locs.add(start.add((x*(xD/amount)), (x*(yD/amount)), (x*(zD/amount))));
		}
		locs.add(end);
		return locs;
	}
	
	/**
	 * Inclusive on every axis; if any min component exceeds its max, no vector matches.
	 */
	public static boolean checkInside(Vector3 v, Vector3 min, Vector3 max) {
		return v.getX() <= max.getX() && 
				v.getX() >= min.getX()
				&& 
				v.getY() <= max.getY() && 
				v.getY() >= min.getY()
				&& 
				v.getZ() <= max.getZ() && 
				v.getZ() >= min.getZ();
		
	}
	
	public static double getRadian(double degrees) {
		return (degrees / 360) * (2 * Math.PI);
	}
	
	/**
	 * Rotates a cardinal direction by degrees rounded to the nearest quarter turn, with indices
	 * N=0, E=1, S=2, W=3. For example, EAST plus 100 rounds to one step and gives SOUTH, and NORTH
	 * minus 90 gives floorMod(-1, 4) = 3, WEST. Non-cardinal directions come back unchanged.
	 */
	public static Direction getAddedDirection(Direction dir, double degreesAdded) {
		double degrees = degreesAdded % 360;
		
		int start = 0;
		
		switch(dir) {		
		case EAST:
			start = 1;
			break;
		case SOUTH:
			start = 2;
			break;
		case WEST:
			start = 3;
			break;
		case NORTH:
			start = 0;
			break;
		default:
			start = -1;
			break;
		}
		
		if(start == -1) {
			return dir;
		}
		
		int newDir = (int) Math.floorMod(start + Math.round(degrees / 90), 4L);
		
		switch(newDir) {
		
		case 0:
			return Direction.NORTH;
		case 1:
			return Direction.EAST;
		case 2:
			return Direction.SOUTH;
		default:
			return Direction.WEST;
		}

	}
	
	/**
	 * Steps of 22.5 degrees over 16 positions. For example, rotation 15 plus 45 degrees gives
	 * floorMod(17, 16) = 1.
	 */
	public static int getAddedRotation(int dir, double degreesAdded) {
		double degrees = degreesAdded % 360;
		
		int addedRot = (int) Math.round(degrees / 22.5);
		
		int rot = Math.floorMod(dir + addedRot, 16);

		return rot;
	}
	
	/**
	 * "y" never changes. An odd number of rounded quarter turns swaps "x" and "z", and any other
	 * string becomes "z". For example, "x" with 270 degrees gives 3 turns and returns "z".
	 */
	public static String getAddedAxis(String axis, double degreesAdded) {
		if(axis.equals("y")) {
			return "y";
		}
		
		double degrees = degreesAdded % 360;
		
		int newDir = (int) Math.floorMod(Math.round(degrees / 90), 2L);
		
		if(newDir == 1) {
			if(axis.equals("z")) {
				return "x";
			}else{
				return "z";
			}
		}else{
			return axis;
		}
	}
	
	/**
	 * d is a diameter. The grid starts at middle minus d/2 in steps of 1, so points are
	 * block-aligned only when that start is. It keeps points strictly closer than d/2.
	 */
	public static List<Vector3> getBlocksInRadius(Vector3 middlePoint, double d) {
		List<Vector3> blocks = new ArrayList<Vector3>();
		
		Vector3 loc1 = middlePoint.add(-d/2, -d/2, -d/2);
		
		Vector3 loc2 = middlePoint.add(d/2, d/2, d/2);
		
		for(double x = loc1.getX(); x <= loc2.getX(); x++) {
			for(double y = loc1.getY(); y <= loc2.getY(); y++) {
				for(double z = loc1.getZ(); z <= loc2.getZ(); z++) {
					Vector3 loc = Vector3.at(x, y, z);
					
					if(loc.distance(middlePoint) < (d/2)) {
						blocks.add(loc);
					}
				}
			}
		}
		
		return blocks;
	}
	
	/**
	 * Each term is the absolute neighbour height minus height, so the differences keep their sign.
	 * The sum over 8 neighbours at offset dis is averaged and then divided by dis to give the mean
	 * change per block. A dis of 0 yields infinity or NaN rather than an exception, because the
	 * arithmetic is double.
	 */
	public static double getAverageHeightDiffFracture(Extent extent, Vector3 v, int height, int dis) {
		double totalHeight = 0;
		totalHeight += Math.abs(getHeight(extent, (v.add(dis, 0, -dis)))) - height;
		totalHeight += Math.abs(getHeight(extent, (v.add(dis, 0, dis)))) - height;
		totalHeight += Math.abs(getHeight(extent, (v.add(-dis, 0, dis)))) - height;
		totalHeight += Math.abs(getHeight(extent, (v.add(-dis, 0, -dis)))) - height;
		
		totalHeight += Math.abs(getHeight(extent, (v.add(0, 0, -dis)))) - height;
		totalHeight += Math.abs(getHeight(extent, (v.add(0, 0, dis)))) - height;
		totalHeight += Math.abs(getHeight(extent, (v.add(-dis, 0, 0)))) - height;
		totalHeight += Math.abs(getHeight(extent, (v.add(dis, 0, 0)))) - height;		
		
		return (totalHeight / 8) / dis;
	}
	
	public static int getHeight(Extent e, Vector3 v) {
		// The terrain search is limited to y 0 through 255.
		return e.getHighestTerrainBlock(v.getBlockX(), v.getBlockZ(), 0, 255);
	}
	
	private static Vector3 toVector(Location l){
		return Vector3.at(l.getX(), l.getY(), l.getZ());
	}
	
	/**
	 * Returns null for fewer than two points; calcPoints calls this only with two or more. The
	 * first loaded world only carries the coordinates.
	 */
	private static BezierSpline getBezier(List<Vector3> vectors) {
		if(vectors.size() < 2) {
			return null;
		}

		LinkedList<Location> newCurve = new LinkedList<Location>();
		for(Vector3 v : vectors) {
			newCurve.add(new Location((World) Bukkit.getWorlds().get(0), v.getX(), v.getY(), v.getZ()));
		}
		
		return new BezierSpline(newCurve);
	}
	
	private static LowPolySpline getLowPoly(List<Vector3> vectors) {
		if(vectors.size() < 2) {
			return null;
		}

		LinkedList<Location> newCurve = new LinkedList<Location>();
		for(Vector3 v : vectors) {
			newCurve.add(new Location((World) Bukkit.getWorlds().get(0), v.getX(), v.getY(), v.getZ()));
		}
		
		return new LowPolySpline(newCurve);
	}
	
	/**
	 * A set, so the 5-samples-per-block stepping collapses to distinct blocks. A line shorter than
	 * 0.2 blocks still yields its start and end blocks.
	 */
	public static Set<BlockVector3> lineBlocks(Vector3 start, Vector3 end){
		Set<BlockVector3> locs = new HashSet<BlockVector3>();
		double xD = end.getX() - start.getX();
		double yD = end.getY() - start.getY();
		double zD = end.getZ() - start.getZ();
		int count = (int) (start.distance(end) * 5);

		if(count == 0) {
			locs.add(start.toBlockPoint());
		}
		
		for(int x = 0; x < count; x++) {
			locs.add(start.add((x*(xD/count)), (x*(yD/count)), (x*(zD/count))).toBlockPoint());
		}
		locs.add(end.toBlockPoint());
		return locs;
	}
}
