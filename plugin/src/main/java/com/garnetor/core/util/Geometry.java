/*
 * Static helpers for geometry on WorldEdit vectors: block boxes, region filtering, spheres,
 * straight-line sampling, path resampling, and horizontal facing and rotation. blockPointsIn
 * builds on boxBlocks. resample turns vectors into Bukkit Locations in the first loaded world so
 * that CurvePath and LinearPath can measure and sample them, then converts the samples back with
 * toVector. The line samplers take five steps per block of distance and always append the exact
 * end point. No state is kept between calls.
 */
package com.garnetor.core.util;

import com.garnetor.core.enums.PlayerDirection;
import com.garnetor.core.util.curve.CurvePath;
import com.garnetor.core.util.curve.LinearPath;
import com.garnetor.core.object.SelectionIterator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.Direction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public final class Geometry {
    /**
     * Averages each component, e.g. (0,0,0) and (3,4,5) give (1.5,2,2.5).
     */
    public static Vector3 midpoint(Vector3 one, Vector3 two) {
        return Vector3.at((one.x() + two.x()) / 2,
                (one.y() + two.y()) / 2,
                (one.z() + two.z()) / 2);
    }

    public static SelectionIterator selectionIterator(Vector3 a, Vector3 b) {
        return new SelectionIterator(a, b);
    }

    /**
     * Returns the caller's own list when count equals its size, when count is 0, or when the list
     * is empty. A single-point list is padded in place with count-1 copies (count 3 leaves three
     * equal entries), so that list must be mutable.
     */
    public static List<Vector3> resample(List<Vector3> list, int count, boolean toCurve) {
        if (count == list.size()) {
            return list;
        } else if (count == 0) {
            return list;
        } else if (list.size() == 1) {
            for (int i = 0; i < count - 1; i++) {
                list.add(list.get(0));
            }
            return list;
        } else if (list.size() >= 2) {
            if (toCurve) {
                // Paths work on locations in the first loaded world
                LinkedList<Location> locations = new LinkedList<>();
                for (Vector3 vector : list) {
                    // Requires at least one loaded world; the world only anchors the Locations for
                    // the path classes.
                    locations.add(new Location(Bukkit.getWorlds().get(0), vector.x(), vector.y(), vector.z()));
                }
                CurvePath curve = new CurvePath(locations);
                List<Vector3> sampled = new LinkedList<>();
                for (int i = 0; i <= count - 1; i++) {
                    // Spaces samples evenly by distance from 0 to the full length, both ends
                    // included: count 5 on a length of 8 samples at 0, 2, 4, 6 and 8. Math.max
                    // keeps count 1 from dividing by zero, giving only the start point.
                    sampled.add(toVector(curve.pointAt((double) i * curve.getLength() / (double) Math.max(count - 1, 1))));
                }
                return sampled;
            } else {
                LinkedList<Location> locations = new LinkedList<>();
                for (Vector3 vector : list) {
                    locations.add(new Location(Bukkit.getWorlds().get(0), vector.x(), vector.y(), vector.z()));
                }
                LinearPath linearPath = new LinearPath(locations);
                List<Vector3> sampled = new LinkedList<>();
                for (int i = 0; i <= count - 1; i++) {
                    // Same spacing as the curve branch, measured along the straight segments
                    // between the input points.
                    sampled.add(toVector(linearPath.pointAt(i * linearPath.getLength() / Math.max(count - 1, 1))));
                }
                return sampled;
            }
        }
        return list;
    }

    @SuppressWarnings("ConstantConditions")
    public static List<Vector3> boxBlocks(Vector3 pos1, Vector3 pos2) {
        List<Vector3> list = new ArrayList<>();
        BlockVector3 pos1b = pos1.toBlockPoint();
        BlockVector3 pos2b = pos2.toBlockPoint();
        int maxX = Math.max(pos1b.x(), pos2b.x());
        int minX = Math.min(pos1b.x(), pos2b.x());
        int maxY = Math.max(pos1b.y(), pos2b.y());
        int minY = Math.min(pos1b.y(), pos2b.y());
        int maxZ = Math.max(pos1b.z(), pos2b.z());
        int minZ = Math.min(pos1b.z(), pos2b.z());
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    list.add(Vector3.at(x, y, z));
                }
            }
        }
        return list;
    }

    /**
     * Scans the whole bounding box and keeps the points the region contains, so non-box regions
     * are filtered, but the cost grows with the box volume.
     */
    public static List<Vector3> blockPointsIn(Region region) {
        List<Vector3> out = new ArrayList<>();
        List<Vector3> box = boxBlocks(region.getBoundingBox().getMinimumPoint().toVector3(), region.getBoundingBox().getMaximumPoint().toVector3());
        for (Vector3 v : box) {
            if (region.contains(v.toBlockPoint())) {
                out.add(v);
            }
        }
        return out;
    }

    public static PlayerDirection facingOf(Player player) {
        // Get the player's yaw angle and normalize to [0, 360) range
        double yaw = (player.getLocation().getYaw() - 90) % 360;
        if (yaw < 0) {
            yaw += 360;
        }

        // Determine the direction based on the yaw angle
        PlayerDirection direction;
        if (0 <= yaw && yaw < 45) {
            direction = PlayerDirection.WEST;
        } else if (45 <= yaw && yaw < 135) {
            direction = PlayerDirection.NORTH;
        } else if (135 <= yaw && yaw < 225) {
            direction = PlayerDirection.EAST;
        } else if (225 <= yaw && yaw < 315) {
            direction = PlayerDirection.SOUTH;
        } else if (315 <= yaw && yaw < 360) {
            direction = PlayerDirection.WEST;
        } else {
            direction = null; // Invalid yaw value
        }
        return direction;
    }

    /**
     * Uses n = floor(distance*5) evenly spaced points from start, then end: a distance of 1 gives
     * n=5, a spacing of 0.2 and six points. A distance under 0.2 gives n=0 and the list holds only
     * end.
     */
    public static List<Vector3> lineSamples(Vector3 start, Vector3 end) {
        List<Vector3> points = new ArrayList<>();
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double dz = end.z() - start.z();
        int n = (int) (start.distance(end) * 5);
        for (int i = 0; i < n; i++) {
            points.add(start.add(i * (dx / n), i * (dy / n), i * (dz / n)));
        }
        points.add(end);
        return points;
    }

    public static List<Vector3> linearPoints(Vector3 start, Vector3 end, int points) {
        // Turns the point count into an interval count, so 3 points from 0 to 10 yield 0, 5 and
        // 10; a count of 1 yields only end.
        points--;
        List<Vector3> list = new ArrayList<>();
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double dz = end.z() - start.z();
        for (int i = 0; i < points; i++) {
            list.add(start.add(i * (dx / points), i * (dy / points), i * (dz / points)));
        }
        list.add(end);
        return list;
    }

    /**
     * Inclusive on every face; pos1 must be the minimum corner and pos2 the maximum, since the
     * corners are not reordered.
     */
    public static boolean isWithin(Vector3 pos, Vector3 pos1, Vector3 pos2) {
        if (pos.x() <= pos2.x()
                && pos.x() >= pos1.x()
                && pos.y() <= pos2.y()
                && pos.y() >= pos1.y()
                && pos.z() <= pos2.z()
                && pos.z() >= pos1.z()) {
            return true;
        }
        return false;
    }

    public static double toRadians(double degrees) {
        // 180 degrees gives π.
        return (degrees / 360) * 2 * Math.PI;
    }

    /**
     * Only the four horizontal directions rotate; others come back unchanged. The angle is reduced
     * mod 360 and rounded to the nearest quarter turn, with positive values turning N→E→S→W: EAST
     * by 100 gives round(1.11)=1, so SOUTH. EAST by -90 gives floorMod(0,4), so NORTH.
     */
    public static Direction rotate(Direction direction, double degrees) {
        degrees %= 360;
        int dirNum = -1;
        switch (direction) {
            case NORTH:
                dirNum = 0; // North
                break;
            case EAST:
                dirNum = 1; // East
                break;
            case SOUTH:
                dirNum = 2; // South
                break;
            case WEST:
                dirNum = 3; // West
                break;
        }
        if (dirNum == -1) {
            return direction; // If the input direction is not a standard direction
        }

        int quarterTurns = (int) Math.round(degrees / 90);
        // floorMod keeps negative turn sums in 0..3.
        int newDirNum = Math.floorMod(dirNum + quarterTurns, 4);

        switch (newDirNum) {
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
     * Treats minor as a diameter and steps in whole units from the cube's minimum corner without
     * snapping to blocks, keeping points strictly closer than minor/2; with center (0,0,0) and
     * minor 4 the coordinates run from -2 to 2 and only points nearer than 2 survive.
     */
    public static List<Vector3> sphereBlocks(Vector3 center, double minor) {
        List<Vector3> list = new ArrayList<>();
        Vector3 min = center.add(-(minor) / 2, -(minor) / 2, -(minor) / 2);
        Vector3 max = center.add((minor) / 2, (minor) / 2, (minor) / 2);
        for (double x = min.x(); x <= max.x(); x++) {
            for (double y = min.y(); y <= max.y(); y++) {
                for (double z = min.z(); z <= max.z(); z++) {
                    Vector3 vec = Vector3.at(x, y, z);
                    if (vec.distance(center) < (minor / 2)) {
                        list.add(vec);
                    }
                }
            }
        }
        return list;
    }

    private static Vector3 toVector(Location location) {
        return Vector3.at(location.getX(), location.getY(), location.getZ());
    }

    /**
     * Uses the same sampling as lineSamples, snapped to blocks in a set so that repeated blocks
     * collapse.
     */
    public static Set<BlockVector3> lineBlocks(Vector3 start, Vector3 end) {
        Set<BlockVector3> list = new HashSet<>();
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double dz = end.z() - start.z();
        int n = (int) (start.distance(end) * 5);
        if (n == 0) {
            // With n=0 the loop adds nothing, so start's block is added here.
            list.add(start.toBlockPoint());
        }
        for (int i = 0; i < n; i++) {
            list.add(start.add(i * (dx / n), i * (dy / n), i * (dz / n)).toBlockPoint());
        }
        list.add(end.toBlockPoint());
        return list;
    }

}
