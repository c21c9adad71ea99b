package com.garnetor.core.util.curve;

import com.sk89q.worldedit.math.Vector3;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Smooth curve through a list of points (centripetal Catmull-Rom, evaluated as cubic Hermite
 * segments). The curve passes through every point: point i sits at parameter i, so the parameter
 * runs from 0 to n - 1. Arc length is measured on a sampled table, which also maps a distance
 * along the curve back to a parameter.
 */
public final class CurvePath {
    // Knots closer than this are treated as coincident points
    private static final double EPSILON = 1.0E-9D;
    // Table samples per segment: at least 16, plus 4 per block of chord length, at most 4096
    private static final int MIN_SAMPLES = 16;
    private static final int SAMPLES_PER_BLOCK = 4;
    private static final int MAX_SAMPLES = 4096;

    // Last curve built by the static helpers. Callers sample one point list thousands of times in
    // a row, so the curve is kept until a different list or world comes in.
    private static volatile Cached lastCurve;

    private final List<Location> locations;
    private World world;
    private double[] xs;
    private double[] ys;
    private double[] zs;
    // Table of (parameter, distance from the start) pairs, both increasing
    private double[] tableParameters;
    private double[] tableDistances;
    private double length;

    /**
     * Keeps the given list itself; update() reads it again after the points have changed. Needs
     * at least one point, and the first point's world is used for every returned location.
     */
    public CurvePath(LinkedList<Location> locations) {
        this.locations = locations;
        this.update();
    }

    /**
     * Re-reads the control points from the list given to the constructor and rebuilds the length
     * table.
     */
    public void update() {
        int n = this.locations.size();
        if (n == 0) {
            throw new IllegalArgumentException("A curve needs at least one point");
        }
        this.xs = new double[n];
        this.ys = new double[n];
        this.zs = new double[n];
        int i = 0;
        for (Location location : this.locations) {
            this.xs[i] = location.getX();
            this.ys[i] = location.getY();
            this.zs[i] = location.getZ();
            ++i;
        }
        this.world = this.locations.get(0).getWorld();
        this.buildTable();
    }

    /**
     * Point at parameter t, clamped to [0, n - 1]. Whole numbers give the control points
     * themselves; 1.5 lies halfway (by parameter, not by distance) between points 1 and 2.
     */
    public Location getPoint(double t) {
        double[] p = this.evaluate(t);
        return new Location(this.world, p[0], p[1], p[2]);
    }

    /**
     * Point at the given arc-length distance from the first point, clamped to [0, getLength()].
     * For a curve of length 8, distance 4 is halfway along it, wherever the control points are.
     */
    public Location pointAt(double distance) {
        return this.getPoint(this.parameterAt(distance));
    }

    /**
     * Arc length in blocks, from the sampled table.
     */
    public double getLength() {
        return this.length;
    }

    /**
     * Largest parameter, n - 1 for n points.
     */
    public double getMaxParameter() {
        return (double) (this.xs.length - 1);
    }

    /**
     * Length in blocks of the curve through the given points, built in the given world.
     */
    public static double estimateLength(List<Vector3> points, World world) {
        return curveFor(points, world).getLength();
    }

    /**
     * Point at fraction u of the curve's length, u in [0, 1]: 0 is the first point, 1 the last,
     * and 0.5 the point halfway along the curve. Equal steps in u give evenly spaced points.
     */
    public static Vector3 pointAlong(double u, List<Vector3> points, World world) {
        CurvePath curve = curveFor(points, world);
        double[] p = curve.evaluate(curve.parameterAt(u * curve.getLength()));
        return Vector3.at(p[0], p[1], p[2]);
    }

    /**
     * Length of the curve through the given points in whole blocks, rounded down. Callers use it
     * as a step count, so a 7.9 block curve gives 7.
     */
    public static int segmentCount(List<Vector3> points, World world) {
        return (int) Math.floor(curveFor(points, world).getLength());
    }

    // Reuses the last curve when the points and world match; compares the points by value.
    private static CurvePath curveFor(List<Vector3> points, World world) {
        Cached cached = lastCurve;
        if (cached != null && cached.world == world && cached.points.equals(points)) {
            return cached.curve;
        }
        LinkedList<Location> locations = new LinkedList<>();
        for (Vector3 v : points) {
            locations.add(new Location(world, v.x(), v.y(), v.z()));
        }
        CurvePath curve = new CurvePath(locations);
        lastCurve = new Cached(new ArrayList<>(points), world, curve);
        return curve;
    }

    private void buildTable() {
        int segments = this.xs.length - 1;
        List<double[]> rows = new ArrayList<>();
        rows.add(new double[]{0.0D, 0.0D});
        double total = 0.0D;
        double[] previous = this.evaluate(0.0D);
        for (int s = 0; s < segments; ++s) {
            double chord = distance(this.xs[s], this.ys[s], this.zs[s], this.xs[s + 1], this.ys[s + 1], this.zs[s + 1]);
            int samples = (int) Math.min(MAX_SAMPLES, MIN_SAMPLES + Math.ceil(chord * SAMPLES_PER_BLOCK));
            for (int k = 1; k <= samples; ++k) {
                double t = s + (double) k / (double) samples;
                double[] current = this.evaluate(t);
                total += distance(previous[0], previous[1], previous[2], current[0], current[1], current[2]);
                rows.add(new double[]{t, total});
                previous = current;
            }
        }
        this.tableParameters = new double[rows.size()];
        this.tableDistances = new double[rows.size()];
        for (int i = 0; i < rows.size(); ++i) {
            this.tableParameters[i] = rows.get(i)[0];
            this.tableDistances[i] = rows.get(i)[1];
        }
        this.length = total;
    }

    // Parameter whose table distance matches; linear between the two nearest table rows.
    private double parameterAt(double distance) {
        if (distance <= 0.0D || this.length <= 0.0D) {
            return 0.0D;
        }
        if (distance >= this.length) {
            return this.getMaxParameter();
        }
        // First row at or past the distance
        int low = 0;
        int high = this.tableDistances.length - 1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (this.tableDistances[mid] < distance) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        if (low == 0) {
            return 0.0D;
        }
        double d0 = this.tableDistances[low - 1];
        double d1 = this.tableDistances[low];
        double t0 = this.tableParameters[low - 1];
        double t1 = this.tableParameters[low];
        if (d1 - d0 <= EPSILON) {
            return t1;
        }
        return t0 + (t1 - t0) * (distance - d0) / (d1 - d0);
    }

    /**
     * Segment i runs from point i to point i + 1 and is a cubic Hermite curve. Its end tangents
     * come from the centripetal Catmull-Rom knots (square root of the chord lengths), which keeps
     * the curve from looping or overshooting at sharp bends. The missing neighbours of the two
     * end points are mirrored, so the curve leaves the ends heading at the next point.
     */
    private double[] evaluate(double t) {
        int n = this.xs.length;
        if (n == 1) {
            return new double[]{this.xs[0], this.ys[0], this.zs[0]};
        }
        double max = (double) (n - 1);
        if (Double.isNaN(t) || t <= 0.0D) {
            t = 0.0D;
        } else if (t > max) {
            t = max;
        }
        int segment = (int) Math.floor(t);
        if (segment >= n - 1) {
            segment = n - 2;
        }
        double s = t - segment;

        double[] p1 = this.control(segment);
        double[] p2 = this.control(segment + 1);
        double[] p0 = segment > 0 ? this.control(segment - 1) : mirror(p1, p2);
        double[] p3 = segment + 2 < n ? this.control(segment + 2) : mirror(p2, p1);

        double d1 = knot(p1, p2);
        if (d1 < EPSILON) {
            // The segment's two ends coincide
            return p1;
        }
        double d0 = knot(p0, p1);
        double d2 = knot(p2, p3);
        if (d0 < EPSILON) {
            d0 = d1;
        }
        if (d2 < EPSILON) {
            d2 = d1;
        }

        double[] result = new double[3];
        double s2 = s * s;
        double s3 = s2 * s;
        // Hermite basis functions
        double h10 = s3 - 2.0D * s2 + s;
        double h01 = -2.0D * s3 + 3.0D * s2;
        double h11 = s3 - s2;
        for (int axis = 0; axis < 3; ++axis) {
            // Tangents at the segment's ends for the knot spacing d0, d1, d2, scaled to s in [0, 1]
            double m1 = ((p1[axis] - p0[axis]) / d0 - (p2[axis] - p0[axis]) / (d0 + d1) + (p2[axis] - p1[axis]) / d1) * d1;
            double m2 = ((p2[axis] - p1[axis]) / d1 - (p3[axis] - p1[axis]) / (d1 + d2) + (p3[axis] - p2[axis]) / d2) * d1;
            // Written as p1 + h01 * (p2 - p1) (h00 = 1 - h01), so an axis on which both ends and
            // tangents agree keeps its value exactly: 90 stays 90, never 89.99999999999999
            result[axis] = p1[axis] + h01 * (p2[axis] - p1[axis]) + h10 * m1 + h11 * m2;
        }
        return result;
    }

    private double[] control(int i) {
        return new double[]{this.xs[i], this.ys[i], this.zs[i]};
    }

    // Reflection of other through point: 2 * point - other
    private static double[] mirror(double[] point, double[] other) {
        return new double[]{2.0D * point[0] - other[0], 2.0D * point[1] - other[1], 2.0D * point[2] - other[2]};
    }

    // Centripetal knot spacing: square root of the distance
    private static double knot(double[] a, double[] b) {
        return Math.sqrt(distance(a[0], a[1], a[2], b[0], b[1], b[2]));
    }

    private static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static final class Cached {
        final List<Vector3> points;
        final World world;
        final CurvePath curve;

        Cached(List<Vector3> points, World world, CurvePath curve) {
            this.points = points;
            this.world = world;
            this.curve = curve;
        }
    }
}
