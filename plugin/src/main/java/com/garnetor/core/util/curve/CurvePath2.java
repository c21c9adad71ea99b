package com.garnetor.core.util.curve;

import java.util.LinkedList;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Straight segments through a list of points, the low-poly counterpart of CurvePath. Point i sits
 * at parameter i and the parameter runs from 0 to n - 1; between two points it moves in a straight
 * line.
 */
public class CurvePath2 {
    protected final double[] xs;
    protected final double[] ys;
    protected final double[] zs;
    // cumulative[i] is the distance from the first point to point i along the segments
    protected final double[] cumulative;
    protected final World world;

    /**
     * Copies the points; needs at least one. The first point's world is used for every returned
     * location.
     */
    public CurvePath2(LinkedList<Location> locations) {
        int n = locations.size();
        if (n == 0) {
            throw new IllegalArgumentException("A path needs at least one point");
        }
        this.xs = new double[n];
        this.ys = new double[n];
        this.zs = new double[n];
        this.cumulative = new double[n];
        int i = 0;
        for (Location location : locations) {
            this.xs[i] = location.getX();
            this.ys[i] = location.getY();
            this.zs[i] = location.getZ();
            if (i > 0) {
                double dx = this.xs[i] - this.xs[i - 1];
                double dy = this.ys[i] - this.ys[i - 1];
                double dz = this.zs[i] - this.zs[i - 1];
                this.cumulative[i] = this.cumulative[i - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            ++i;
        }
        this.world = locations.getFirst().getWorld();
    }

    /**
     * Point at parameter t, clamped to [0, n - 1]. With points (0,0,0), (4,0,0), (4,0,2), t = 1.5
     * gives (4,0,1).
     */
    public Location getPoint(double t) {
        int n = this.xs.length;
        if (n == 1 || Double.isNaN(t) || t <= 0.0D) {
            return this.location(0, 0.0D);
        }
        if (t >= (double) (n - 1)) {
            return this.location(n - 2, 1.0D);
        }
        int segment = (int) Math.floor(t);
        return this.location(segment, t - segment);
    }

    /**
     * Sum of the straight segment lengths, in blocks.
     */
    public double getLength() {
        return this.cumulative[this.cumulative.length - 1];
    }

    /**
     * Largest parameter, n - 1 for n points.
     */
    public double getMaxParameter() {
        return (double) (this.xs.length - 1);
    }

    // Point at fraction f of the straight segment from point i to point i + 1
    protected Location location(int i, double f) {
        if (this.xs.length == 1) {
            return new Location(this.world, this.xs[0], this.ys[0], this.zs[0]);
        }
        return new Location(this.world,
                this.xs[i] + (this.xs[i + 1] - this.xs[i]) * f,
                this.ys[i] + (this.ys[i + 1] - this.ys[i]) * f,
                this.zs[i] + (this.zs[i + 1] - this.zs[i]) * f);
    }
}
