package com.garnetor.core.util.curve;

import java.util.LinkedList;

import org.bukkit.Location;

/**
 * Straight segments through a list of points, walked by distance: the same path as CurvePath2,
 * with points looked up by how far along it they lie.
 */
public final class LinearPath extends CurvePath2 {

    public LinearPath(LinkedList<Location> locations) {
        super(locations);
    }

    /**
     * Point at the given distance from the first point along the segments, clamped to
     * [0, getLength()]. With points (0,0,0), (4,0,0), (4,0,4), distance 6 gives (4,0,2).
     */
    public Location pointAt(double distance) {
        int n = this.xs.length;
        if (n == 1 || Double.isNaN(distance) || distance <= 0.0D) {
            return this.location(0, 0.0D);
        }
        if (distance >= this.getLength()) {
            return this.location(n - 2, 1.0D);
        }
        // Last point at or before the distance
        int low = 0;
        int high = n - 1;
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (this.cumulative[mid] <= distance) {
                low = mid;
            } else {
                high = mid;
            }
        }
        double segmentLength = this.cumulative[low + 1] - this.cumulative[low];
        double f = segmentLength > 0.0D ? (distance - this.cumulative[low]) / segmentLength : 0.0D;
        return this.location(low, f);
    }
}
