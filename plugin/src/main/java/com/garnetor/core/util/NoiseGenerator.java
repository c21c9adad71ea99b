package com.garnetor.core.util;

/**
 * Coherent noise behind the noise masks, the noise patterns and the terrain command. Positions are
 * multiplied by the frequency and sampled with the chosen NoiseType; the result lies in [-1, 1].
 * A generator only reads its settings, so equal settings and seed give equal values.
 */
public final class NoiseGenerator {
    // Odd multipliers that spread the seed and the lattice coordinates over all 32 bits before
    // mixing.
    private static final int SEED_MUL = 0x9B05688D;
    private static final int PRIME_X = 0x3C6EF373;
    private static final int PRIME_Y = 0xA54FF53B;
    private static final int PRIME_Z = 0x510E527F;

    // Skew and unskew factors of the triangle (2D) and tetrahedron (3D) lattices used by simplex
    // noise: (sqrt(3) - 1) / 2, (3 - sqrt(3)) / 6, 1/3 and 1/6.
    private static final double SKEW_2D = 0.36602540378443865D;
    private static final double UNSKEW_2D = 0.21132486540518713D;
    private static final double SKEW_3D = 1.0D / 3.0D;
    private static final double UNSKEW_3D = 1.0D / 6.0D;

    // Factors that bring each base noise to about [-1, 1]. They were measured on this
    // implementation: the largest value found over millions of samples maps to about 1, and the
    // rare value beyond is clamped. 2D Perlin peaks at sqrt(1/2) in a cell's centre.
    private static final double PERLIN_2D_SCALE = 1.4142135623730951D;
    private static final double PERLIN_3D_SCALE = 0.965D;
    private static final double SIMPLEX_2D_SCALE = 99.0D;
    private static final double SIMPLEX_3D_SCALE = 76.0D;
    private static final double CUBIC_2D_SCALE = 0.77D;
    private static final double CUBIC_3D_SCALE = 0.75D;

    // Manhattan distances run longer than Euclidean ones; for a random direction they average
    // 4/pi times as long in 2D and 3/2 times as long in 3D. Dividing by these keeps the three
    // distance functions on one scale.
    private static final double MANHATTAN_2D = 4.0D / Math.PI;
    private static final double MANHATTAN_3D = 1.5D;

    // Multipliers for Distance, Distance2, Distance2Add, Distance2Sub and Distance2Mul, measured
    // so that at the default jitter all but about 1 in 1000 samples of each measure fall in
    // [-1, 1] once 1 is subtracted. The rest is clamped to 1.
    private static final double[] DISTANCE_2D_SCALE = {2.4D, 1.95D, 1.2D, 2.2D, 2.8D};
    private static final double[] DISTANCE_3D_SCALE = {2.25D, 2.0D, 1.1D, 2.6D, 2.4D};

    // 12 unit directions, 30 degrees apart and turned 15 degrees off the axes
    private static final double[] GRAD_2D_X = new double[12];
    private static final double[] GRAD_2D_Y = new double[12];
    // The 12 directions from a cube's centre to the middles of its edges
    private static final double[] GRAD_3D_X = {1, -1, 1, -1, 1, -1, 1, -1, 0, 0, 0, 0};
    private static final double[] GRAD_3D_Y = {1, 1, -1, -1, 0, 0, 0, 0, 1, -1, 1, -1};
    private static final double[] GRAD_3D_Z = {0, 0, 0, 0, 1, 1, -1, -1, 1, 1, -1, -1};

    static {
        for (int i = 0; i < 12; i++) {
            double angle = (i * 30.0D + 15.0D) * Math.PI / 180.0D;
            GRAD_2D_X[i] = Math.cos(angle);
            GRAD_2D_Y[i] = Math.sin(angle);
        }
    }

    // Base algorithms shared by the plain and fractal noise types
    private static final int BASE_VALUE = 0;
    private static final int BASE_PERLIN = 1;
    private static final int BASE_SIMPLEX = 2;
    private static final int BASE_CUBIC = 3;

    private int seed;
    private float frequency = 0.01F;
    private NoiseType noiseType = NoiseType.Simplex;
    private InterpolationType interpolation = InterpolationType.Quintic;
    private FractalType fractalType = FractalType.FBM;
    private int octaves = 3;
    private float gain = 0.5F;
    private float lacunarity = 2.0F;
    private DistanceFunction distanceFunction = DistanceFunction.Euclidean;
    private CellularReturnType cellularReturnType = CellularReturnType.CellValue;
    private NoiseGenerator cellularNoiseLookup = null;
    private float jitter = 0.45F;

    public NoiseGenerator() {
        this(1337);
    }

    public NoiseGenerator(int seed) {
        this.seed = seed;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    /**
     * Positions are multiplied by this before sampling, so 0.01 gives features about 100 blocks
     * across.
     */
    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    public void setNoiseType(NoiseType noiseType) {
        this.noiseType = noiseType;
    }

    /**
     * The blend curve between lattice points. Only Value and Perlin noise (and their fractal
     * forms) use it.
     */
    public void setInterpolation(InterpolationType interpolation) {
        this.interpolation = interpolation;
    }

    public void setFractalType(FractalType fractalType) {
        this.fractalType = fractalType;
    }

    /**
     * Number of layers summed by the fractal types; values below 1 count as 1.
     */
    public void setFractalOctaves(int octaves) {
        this.octaves = octaves;
    }

    /**
     * Amplitude factor from one octave to the next. Above 1 the finest octave dominates, so a
     * gain of 100 yields rough, turbulent noise.
     */
    public void setFractalGain(float gain) {
        this.gain = gain;
    }

    /**
     * Frequency factor from one octave to the next.
     */
    public void setLacunarity(float lacunarity) {
        this.lacunarity = lacunarity;
    }

    public void setDistanceFunction(DistanceFunction distanceFunction) {
        this.distanceFunction = distanceFunction;
    }

    public void setCellularReturnType(CellularReturnType cellularReturnType) {
        this.cellularReturnType = cellularReturnType;
    }

    /**
     * The generator sampled at each cell's point when the return type is NoiseLookup. It is
     * given block positions and applies its own frequency.
     */
    public void setCellularNoiseLookup(NoiseGenerator cellularNoiseLookup) {
        this.cellularNoiseLookup = cellularNoiseLookup;
    }

    /**
     * How far each cell's point may stray from the cell centre, in percent: 0 gives a regular
     * grid, 100 lets the point lie anywhere in its cell. Only Cellular noise uses it. 50 gives a
     * jitter of 0.5; the default is 0.45.
     */
    public void setJitter(int jitter) {
        this.jitter = jitter / 100.0F;
    }

    public float getNoise(double x, double y) {
        x *= this.frequency;
        y *= this.frequency;
        switch (this.noiseType) {
            case Value:
                return (float) single2(BASE_VALUE, this.seed, x, y);
            case ValueFractal:
                return (float) fractal2(BASE_VALUE, x, y);
            case Perlin:
                return (float) single2(BASE_PERLIN, this.seed, x, y);
            case PerlinFractal:
                return (float) fractal2(BASE_PERLIN, x, y);
            case Simplex:
                return (float) single2(BASE_SIMPLEX, this.seed, x, y);
            case SimplexFractal:
                return (float) fractal2(BASE_SIMPLEX, x, y);
            case Cellular:
                return (float) cellular2(x, y);
            case WhiteNoise:
                return (float) toSigned(hash(this.seed, bits(x), bits(y)));
            case Cubic:
                return (float) single2(BASE_CUBIC, this.seed, x, y);
            case CubicFractal:
                return (float) fractal2(BASE_CUBIC, x, y);
            default:
                return 0.0F;
        }
    }

    public float getNoise(double x, double y, double z) {
        x *= this.frequency;
        y *= this.frequency;
        z *= this.frequency;
        switch (this.noiseType) {
            case Value:
                return (float) single3(BASE_VALUE, this.seed, x, y, z);
            case ValueFractal:
                return (float) fractal3(BASE_VALUE, x, y, z);
            case Perlin:
                return (float) single3(BASE_PERLIN, this.seed, x, y, z);
            case PerlinFractal:
                return (float) fractal3(BASE_PERLIN, x, y, z);
            case Simplex:
                return (float) single3(BASE_SIMPLEX, this.seed, x, y, z);
            case SimplexFractal:
                return (float) fractal3(BASE_SIMPLEX, x, y, z);
            case Cellular:
                return (float) cellular3(x, y, z);
            case WhiteNoise:
                return (float) toSigned(hash(this.seed, bits(x), bits(y), bits(z)));
            case Cubic:
                return (float) single3(BASE_CUBIC, this.seed, x, y, z);
            case CubicFractal:
                return (float) fractal3(BASE_CUBIC, x, y, z);
            default:
                return 0.0F;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Fractal sums

    private double single2(int base, int seed, double x, double y) {
        // Each seed samples its own shifted stretch of the lattice. Gradient noise is 0 on every
        // lattice point, and with lacunarity 2 each octave's lattice holds the coarser ones, so
        // unshifted octaves and seeds would share a grid of fixed points.
        x += shift(seed, PRIME_X);
        y += shift(seed, PRIME_Y);
        switch (base) {
            case BASE_VALUE:
                return value2(seed, x, y);
            case BASE_PERLIN:
                return perlin2(seed, x, y);
            case BASE_SIMPLEX:
                return simplex2(seed, x, y);
            default:
                return cubic2(seed, x, y);
        }
    }

    private double single3(int base, int seed, double x, double y, double z) {
        x += shift(seed, PRIME_X);
        y += shift(seed, PRIME_Y);
        z += shift(seed, PRIME_Z);
        switch (base) {
            case BASE_VALUE:
                return value3(seed, x, y, z);
            case BASE_PERLIN:
                return perlin3(seed, x, y, z);
            case BASE_SIMPLEX:
                return simplex3(seed, x, y, z);
            default:
                return cubic3(seed, x, y, z);
        }
    }

    /**
     * Sums the octaves, each with its own seed, at lacunarity times the previous frequency and
     * gain times the previous amplitude, then divides by the summed amplitudes so the result
     * stays in [-1, 1].
     */
    private double fractal2(int base, double x, double y) {
        int count = Math.max(1, this.octaves);
        int octaveSeed = this.seed;
        double amplitude = 1.0D;
        double sum = 0.0D;
        double total = 0.0D;
        for (int i = 0; i < count; i++) {
            sum += shapeOctave(single2(base, octaveSeed++, x, y)) * amplitude;
            total += Math.abs(amplitude);
            amplitude *= this.gain;
            x *= this.lacunarity;
            y *= this.lacunarity;
        }
        return total > 0.0D ? sum / total : 0.0D;
    }

    private double fractal3(int base, double x, double y, double z) {
        int count = Math.max(1, this.octaves);
        int octaveSeed = this.seed;
        double amplitude = 1.0D;
        double sum = 0.0D;
        double total = 0.0D;
        for (int i = 0; i < count; i++) {
            sum += shapeOctave(single3(base, octaveSeed++, x, y, z)) * amplitude;
            total += Math.abs(amplitude);
            amplitude *= this.gain;
            x *= this.lacunarity;
            y *= this.lacunarity;
            z *= this.lacunarity;
        }
        return total > 0.0D ? sum / total : 0.0D;
    }

    /**
     * FBM keeps the octave as it is. Billow folds it at zero into rounded lumps, and RigidMulti
     * turns it over into sharp ridges where the octave crosses zero. Both stay in [-1, 1].
     */
    private double shapeOctave(double n) {
        switch (this.fractalType) {
            case Billow:
                return Math.abs(n) * 2.0D - 1.0D;
            case RigidMulti:
                double ridge = 1.0D - Math.abs(n);
                return ridge * ridge * 2.0D - 1.0D;
            default:
                return n;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Value noise: a random value at each lattice point, blended with the interpolation curve

    private double value2(int seed, double x, double y) {
        int x0 = floor(x);
        int y0 = floor(y);
        double tx = blend(x - x0);
        double ty = blend(y - y0);
        double a = lerp(toSigned(hash(seed, x0, y0)), toSigned(hash(seed, x0 + 1, y0)), tx);
        double b = lerp(toSigned(hash(seed, x0, y0 + 1)), toSigned(hash(seed, x0 + 1, y0 + 1)), tx);
        return lerp(a, b, ty);
    }

    private double value3(int seed, double x, double y, double z) {
        int x0 = floor(x);
        int y0 = floor(y);
        int z0 = floor(z);
        double tx = blend(x - x0);
        double ty = blend(y - y0);
        double tz = blend(z - z0);
        double a = lerp(toSigned(hash(seed, x0, y0, z0)), toSigned(hash(seed, x0 + 1, y0, z0)), tx);
        double b = lerp(toSigned(hash(seed, x0, y0 + 1, z0)), toSigned(hash(seed, x0 + 1, y0 + 1, z0)), tx);
        double c = lerp(toSigned(hash(seed, x0, y0, z0 + 1)), toSigned(hash(seed, x0 + 1, y0, z0 + 1)), tx);
        double d = lerp(toSigned(hash(seed, x0, y0 + 1, z0 + 1)), toSigned(hash(seed, x0 + 1, y0 + 1, z0 + 1)), tx);
        return lerp(lerp(a, b, ty), lerp(c, d, ty), tz);
    }

    // ------------------------------------------------------------------------------------------
    // Perlin (gradient) noise: a random direction at each lattice point; the value is the blend
    // of each corner's direction dotted with the offset from that corner

    private double perlin2(int seed, double x, double y) {
        int x0 = floor(x);
        int y0 = floor(y);
        double fx = x - x0;
        double fy = y - y0;
        double tx = blend(fx);
        double ty = blend(fy);
        double a = lerp(grad2(hash(seed, x0, y0), fx, fy), grad2(hash(seed, x0 + 1, y0), fx - 1, fy), tx);
        double b = lerp(grad2(hash(seed, x0, y0 + 1), fx, fy - 1), grad2(hash(seed, x0 + 1, y0 + 1), fx - 1, fy - 1), tx);
        return clamp(lerp(a, b, ty) * PERLIN_2D_SCALE);
    }

    private double perlin3(int seed, double x, double y, double z) {
        int x0 = floor(x);
        int y0 = floor(y);
        int z0 = floor(z);
        double fx = x - x0;
        double fy = y - y0;
        double fz = z - z0;
        double tx = blend(fx);
        double ty = blend(fy);
        double tz = blend(fz);
        double a = lerp(grad3(hash(seed, x0, y0, z0), fx, fy, fz), grad3(hash(seed, x0 + 1, y0, z0), fx - 1, fy, fz), tx);
        double b = lerp(grad3(hash(seed, x0, y0 + 1, z0), fx, fy - 1, fz), grad3(hash(seed, x0 + 1, y0 + 1, z0), fx - 1, fy - 1, fz), tx);
        double c = lerp(grad3(hash(seed, x0, y0, z0 + 1), fx, fy, fz - 1), grad3(hash(seed, x0 + 1, y0, z0 + 1), fx - 1, fy, fz - 1), tx);
        double d = lerp(grad3(hash(seed, x0, y0 + 1, z0 + 1), fx, fy - 1, fz - 1), grad3(hash(seed, x0 + 1, y0 + 1, z0 + 1), fx - 1, fy - 1, fz - 1), tx);
        return clamp(lerp(lerp(a, b, ty), lerp(c, d, ty), tz) * PERLIN_3D_SCALE);
    }

    // ------------------------------------------------------------------------------------------
    // Simplex noise: the plane (space) is cut into triangles (tetrahedra). Each corner of the one
    // holding the point adds its gradient's dot product, faded out by (r^2 - d^2)^4 so that the
    // corner's share reaches zero before the neighbouring shapes begin.

    private double simplex2(int seed, double x, double y) {
        double skew = (x + y) * SKEW_2D;
        int i = floor(x + skew);
        int j = floor(y + skew);
        double unskew = (i + j) * UNSKEW_2D;
        double x0 = x - (i - unskew);
        double y0 = y - (j - unskew);
        // The lower triangle of the skewed square steps along x first, the upper along y
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = 1 - i1;
        double x1 = x0 - i1 + UNSKEW_2D;
        double y1 = y0 - j1 + UNSKEW_2D;
        double x2 = x0 - 1.0D + 2.0D * UNSKEW_2D;
        double y2 = y0 - 1.0D + 2.0D * UNSKEW_2D;
        double sum = corner2(hash(seed, i, j), x0, y0)
                + corner2(hash(seed, i + i1, j + j1), x1, y1)
                + corner2(hash(seed, i + 1, j + 1), x2, y2);
        return clamp(sum * SIMPLEX_2D_SCALE);
    }

    private static double corner2(int hash, double x, double y) {
        double t = 0.5D - x * x - y * y;
        if (t <= 0.0D) return 0.0D;
        t *= t;
        return t * t * grad2(hash, x, y);
    }

    private double simplex3(int seed, double x, double y, double z) {
        double skew = (x + y + z) * SKEW_3D;
        int i = floor(x + skew);
        int j = floor(y + skew);
        int k = floor(z + skew);
        double unskew = (i + j + k) * UNSKEW_3D;
        double x0 = x - (i - unskew);
        double y0 = y - (j - unskew);
        double z0 = z - (k - unskew);
        // The skewed cube holds six tetrahedra; the order of the offsets from largest to smallest
        // picks the one holding the point. The second corner steps along the largest axis, the
        // third along the two largest.
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) {
                i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0;
            } else if (x0 >= z0) {
                i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1;
            } else {
                i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1;
            }
        } else {
            if (y0 < z0) {
                i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1;
            } else if (x0 < z0) {
                i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1;
            } else {
                i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0;
            }
        }
        double x1 = x0 - i1 + UNSKEW_3D;
        double y1 = y0 - j1 + UNSKEW_3D;
        double z1 = z0 - k1 + UNSKEW_3D;
        double x2 = x0 - i2 + 2.0D * UNSKEW_3D;
        double y2 = y0 - j2 + 2.0D * UNSKEW_3D;
        double z2 = z0 - k2 + 2.0D * UNSKEW_3D;
        double x3 = x0 - 1.0D + 3.0D * UNSKEW_3D;
        double y3 = y0 - 1.0D + 3.0D * UNSKEW_3D;
        double z3 = z0 - 1.0D + 3.0D * UNSKEW_3D;
        double sum = corner3(hash(seed, i, j, k), x0, y0, z0)
                + corner3(hash(seed, i + i1, j + j1, k + k1), x1, y1, z1)
                + corner3(hash(seed, i + i2, j + j2, k + k2), x2, y2, z2)
                + corner3(hash(seed, i + 1, j + 1, k + 1), x3, y3, z3);
        return clamp(sum * SIMPLEX_3D_SCALE);
    }

    private static double corner3(int hash, double x, double y, double z) {
        double t = 0.5D - x * x - y * y - z * z;
        if (t <= 0.0D) return 0.0D;
        t *= t;
        return t * t * grad3(hash, x, y, z);
    }

    // ------------------------------------------------------------------------------------------
    // Cubic noise: lattice values like value noise, but passed through a cubic spline over four
    // points per axis, which gives smoother, rounder shapes

    private double cubic2(int seed, double x, double y) {
        int x1 = floor(x);
        int y1 = floor(y);
        double tx = x - x1;
        double ty = y - y1;
        double[] rows = new double[4];
        for (int r = 0; r < 4; r++) {
            int yy = y1 - 1 + r;
            rows[r] = spline(toSigned(hash(seed, x1 - 1, yy)), toSigned(hash(seed, x1, yy)),
                    toSigned(hash(seed, x1 + 1, yy)), toSigned(hash(seed, x1 + 2, yy)), tx);
        }
        return clamp(spline(rows[0], rows[1], rows[2], rows[3], ty) * CUBIC_2D_SCALE);
    }

    private double cubic3(int seed, double x, double y, double z) {
        int x1 = floor(x);
        int y1 = floor(y);
        int z1 = floor(z);
        double tx = x - x1;
        double ty = y - y1;
        double tz = z - z1;
        double[] layers = new double[4];
        double[] rows = new double[4];
        for (int l = 0; l < 4; l++) {
            int zz = z1 - 1 + l;
            for (int r = 0; r < 4; r++) {
                int yy = y1 - 1 + r;
                rows[r] = spline(toSigned(hash(seed, x1 - 1, yy, zz)), toSigned(hash(seed, x1, yy, zz)),
                        toSigned(hash(seed, x1 + 1, yy, zz)), toSigned(hash(seed, x1 + 2, yy, zz)), tx);
            }
            layers[l] = spline(rows[0], rows[1], rows[2], rows[3], ty);
        }
        return clamp(spline(layers[0], layers[1], layers[2], layers[3], tz) * CUBIC_3D_SCALE);
    }

    /**
     * Cubic through b (t = 0) and c (t = 1) whose slopes there are (c - a) / 2 and (d - b) / 2.
     */
    private static double spline(double a, double b, double c, double d, double t) {
        double slopeB = (c - a) * 0.5D;
        double slopeC = (d - b) * 0.5D;
        double t2 = t * t;
        double t3 = t2 * t;
        return (2.0D * t3 - 3.0D * t2 + 1.0D) * b + (t3 - 2.0D * t2 + t) * slopeB
                + (-2.0D * t3 + 3.0D * t2) * c + (t3 - t2) * slopeC;
    }

    // ------------------------------------------------------------------------------------------
    // Cellular noise: each lattice cell holds one point, moved off the cell centre by up to half
    // the jitter per axis. The nearest point (distance F1) and the second nearest (F2) decide the
    // result.

    private double cellular2(double x, double y) {
        int cx = floor(x);
        int cy = floor(y);
        // With a jitter of 1 or less every point stays in its own cell, so the 3x3 block around the
        // point is enough; a larger jitter widens the search.
        int reach = Math.abs(this.jitter) <= 1.0F ? 1 : 2;
        double f1 = Double.MAX_VALUE;
        double f2 = Double.MAX_VALUE;
        int nearestHash = 0;
        double nearestX = 0.0D;
        double nearestY = 0.0D;
        for (int gx = cx - reach; gx <= cx + reach; gx++) {
            for (int gy = cy - reach; gy <= cy + reach; gy++) {
                int h = hash(this.seed, gx, gy);
                double px = gx + 0.5D + (toUnit(h) - 0.5D) * this.jitter;
                double py = gy + 0.5D + (toUnit(mix(h + 0x6A09E667)) - 0.5D) * this.jitter;
                double dx = px - x;
                double dy = py - y;
                double d;
                switch (this.distanceFunction) {
                    case Manhattan:
                        d = (Math.abs(dx) + Math.abs(dy)) / MANHATTAN_2D;
                        break;
                    case Natural:
                        d = (Math.sqrt(dx * dx + dy * dy) + (Math.abs(dx) + Math.abs(dy)) / MANHATTAN_2D) * 0.5D;
                        break;
                    default:
                        d = Math.sqrt(dx * dx + dy * dy);
                }
                if (d < f1) {
                    f2 = f1;
                    f1 = d;
                    nearestHash = h;
                    nearestX = px;
                    nearestY = py;
                } else if (d < f2) {
                    f2 = d;
                }
            }
        }
        if (this.cellularReturnType == CellularReturnType.NoiseLookup && this.cellularNoiseLookup != null
                && this.cellularNoiseLookup != this) {
            // Back to block units, so the lookup generator applies its own frequency
            double unscale = this.frequency != 0.0F ? 1.0D / this.frequency : 1.0D;
            return this.cellularNoiseLookup.getNoise(nearestX * unscale, nearestY * unscale);
        }
        return cellularResult(nearestHash, f1, f2, DISTANCE_2D_SCALE);
    }

    private double cellular3(double x, double y, double z) {
        int cx = floor(x);
        int cy = floor(y);
        int cz = floor(z);
        int reach = Math.abs(this.jitter) <= 1.0F ? 1 : 2;
        double f1 = Double.MAX_VALUE;
        double f2 = Double.MAX_VALUE;
        int nearestHash = 0;
        double nearestX = 0.0D;
        double nearestY = 0.0D;
        double nearestZ = 0.0D;
        for (int gx = cx - reach; gx <= cx + reach; gx++) {
            for (int gy = cy - reach; gy <= cy + reach; gy++) {
                for (int gz = cz - reach; gz <= cz + reach; gz++) {
                    int h = hash(this.seed, gx, gy, gz);
                    double px = gx + 0.5D + (toUnit(h) - 0.5D) * this.jitter;
                    double py = gy + 0.5D + (toUnit(mix(h + 0x6A09E667)) - 0.5D) * this.jitter;
                    double pz = gz + 0.5D + (toUnit(mix(h + 0xBB67AE85)) - 0.5D) * this.jitter;
                    double dx = px - x;
                    double dy = py - y;
                    double dz = pz - z;
                    double d;
                    switch (this.distanceFunction) {
                        case Manhattan:
                            d = (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) / MANHATTAN_3D;
                            break;
                        case Natural:
                            d = (Math.sqrt(dx * dx + dy * dy + dz * dz)
                                    + (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) / MANHATTAN_3D) * 0.5D;
                            break;
                        default:
                            d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    }
                    if (d < f1) {
                        f2 = f1;
                        f1 = d;
                        nearestHash = h;
                        nearestX = px;
                        nearestY = py;
                        nearestZ = pz;
                    } else if (d < f2) {
                        f2 = d;
                    }
                }
            }
        }
        if (this.cellularReturnType == CellularReturnType.NoiseLookup && this.cellularNoiseLookup != null
                && this.cellularNoiseLookup != this) {
            double unscale = this.frequency != 0.0F ? 1.0D / this.frequency : 1.0D;
            return this.cellularNoiseLookup.getNoise(nearestX * unscale, nearestY * unscale, nearestZ * unscale);
        }
        return cellularResult(nearestHash, f1, f2, DISTANCE_3D_SCALE);
    }

    /**
     * CellValue (and NoiseLookup without a lookup generator) gives the nearest cell's own random
     * value. Distance2Div gives (F1 / F2)^2 - 1, which lies in [-1, 0] and reaches 0 on the
     * borders between cells; squaring keeps the band near 0 narrow, so a threshold of -0.1 marks
     * thin cracks. The other distance types scale their measure and subtract 1, so they run from
     * -1 at a cell's point upwards.
     */
    private double cellularResult(int nearestHash, double f1, double f2, double[] scale) {
        switch (this.cellularReturnType) {
            case Distance:
                return clamp(f1 * scale[0] - 1.0D);
            case Distance2:
                return clamp(f2 * scale[1] - 1.0D);
            case Distance2Add:
                return clamp((f1 + f2) * scale[2] - 1.0D);
            case Distance2Sub:
                return clamp((f2 - f1) * scale[3] - 1.0D);
            case Distance2Mul:
                return clamp(f1 * f2 * scale[4] - 1.0D);
            case Distance2Div:
                if (f2 <= 0.0D) return 0.0D;
                double ratio = f1 / f2;
                return ratio * ratio - 1.0D;
            default:
                return toSigned(mix(nearestHash + 0x3C6EF372));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private double blend(double t) {
        switch (this.interpolation) {
            case Linear:
                return t;
            case Hermite:
                return t * t * (3.0D - 2.0D * t);
            default:
                return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
        }
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double v) {
        return v < -1.0D ? -1.0D : (v > 1.0D ? 1.0D : v);
    }

    /**
     * A lattice offset in [0, 1024) drawn from the seed.
     */
    private static double shift(int seed, int salt) {
        return toUnit(mix(seed * SEED_MUL ^ salt)) * 1024.0D;
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /**
     * Folds a coordinate's exact bits into an int for white noise, so every distinct position gets
     * its own value. Adding 0.0 turns -0.0 into 0.0.
     */
    private static int bits(double v) {
        long b = Double.doubleToLongBits(v + 0.0D);
        return (int) (b ^ (b >>> 32));
    }

    private static double grad2(int hash, double x, double y) {
        int g = Integer.remainderUnsigned(hash, 12);
        return GRAD_2D_X[g] * x + GRAD_2D_Y[g] * y;
    }

    private static double grad3(int hash, double x, double y, double z) {
        int g = Integer.remainderUnsigned(hash, 12);
        return GRAD_3D_X[g] * x + GRAD_3D_Y[g] * y + GRAD_3D_Z[g] * z;
    }

    private static int hash(int seed, int x, int y) {
        return mix(seed * SEED_MUL + x * PRIME_X + y * PRIME_Y);
    }

    private static int hash(int seed, int x, int y, int z) {
        return mix(seed * SEED_MUL + x * PRIME_X + y * PRIME_Y + z * PRIME_Z);
    }

    /**
     * Scrambles all bits, so nearby inputs give unrelated outputs: alternating shifts fold the
     * high bits down and odd multiplications carry the low bits up.
     */
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x6A09E667;
        h ^= h >>> 15;
        h *= 0xBB67AE85;
        h ^= h >>> 16;
        return h;
    }

    /**
     * The top 24 bits as a value in [-1, 1].
     */
    private static double toSigned(int h) {
        return (h >>> 8) * (2.0D / 16777215.0D) - 1.0D;
    }

    /**
     * The top 24 bits as a value in [0, 1).
     */
    private static double toUnit(int h) {
        return (h >>> 8) / 16777216.0D;
    }
}
