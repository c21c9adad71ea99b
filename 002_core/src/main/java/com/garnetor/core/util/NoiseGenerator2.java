package com.garnetor.core.util;

/**
 * Smooth 2D gradient noise on a triangle lattice, used to wobble lines, rivers and roofs. The
 * same seed always gives the same field. Values lie in [-1, 1] and change gradually, with
 * features about one unit across, so callers divide block positions by 20.
 */
public final class NoiseGenerator2 {
    // Skew factor (sqrt(3) - 1) / 2 maps the triangle lattice onto a square grid; the unskew
    // factor (3 - sqrt(3)) / 6 maps it back.
    private static final double SKEW = 0.36602540378443865D;
    private static final double UNSKEW = 0.21132486540518713D;
    // Measured on this implementation: the largest sum found maps to about 1
    private static final double SCALE = 99.0D;

    // 16 unit directions, 22.5 degrees apart and turned 11.25 degrees off the axes
    private static final double[] GRAD_X = new double[16];
    private static final double[] GRAD_Y = new double[16];

    static {
        for (int i = 0; i < 16; i++) {
            double angle = (i * 22.5D + 11.25D) * Math.PI / 180.0D;
            GRAD_X[i] = Math.cos(angle);
            GRAD_Y[i] = Math.sin(angle);
        }
    }

    private final int seed;

    public NoiseGenerator2(long seed) {
        // Both halves of the seed count, so seeds differing only in the high bits still differ
        this.seed = mix((int) seed ^ mix((int) (seed >>> 32) + 0x510E527F));
    }

    public double noise(double x, double y) {
        double skew = (x + y) * SKEW;
        int i = floor(x + skew);
        int j = floor(y + skew);
        double unskew = (i + j) * UNSKEW;
        // Offset from the triangle's first corner
        double x0 = x - (i - unskew);
        double y0 = y - (j - unskew);
        // Below the diagonal the second corner is one step along x, above it one step along y
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = 1 - i1;
        double x1 = x0 - i1 + UNSKEW;
        double y1 = y0 - j1 + UNSKEW;
        double x2 = x0 - 1.0D + 2.0D * UNSKEW;
        double y2 = y0 - 1.0D + 2.0D * UNSKEW;
        double sum = corner(i, j, x0, y0) + corner(i + i1, j + j1, x1, y1) + corner(i + 1, j + 1, x2, y2);
        sum *= SCALE;
        return sum < -1.0D ? -1.0D : (sum > 1.0D ? 1.0D : sum);
    }

    /**
     * The corner's gradient dotted with the offset, faded by (1/2 - d^2)^4. The fade reaches 0
     * before the offset leaves the triangles around the corner, so the field has no seams.
     */
    private double corner(int i, int j, double x, double y) {
        double t = 0.5D - x * x - y * y;
        if (t <= 0.0D) return 0.0D;
        int g = mix(this.seed + i * 0x3C6EF373 + j * 0xA54FF53B) >>> 28;
        t *= t;
        return t * t * (GRAD_X[g] * x + GRAD_Y[g] * y);
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /**
     * Scrambles all bits with alternating shifts and odd multiplications, so neighbouring corners
     * get unrelated gradients.
     */
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x6A09E667;
        h ^= h >>> 15;
        h *= 0xBB67AE85;
        h ^= h >>> 16;
        return h;
    }
}
