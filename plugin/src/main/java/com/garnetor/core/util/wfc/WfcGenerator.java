package com.garnetor.core.util.wfc;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Overlapping-model Wave Function Collapse on blocks. The sample is the bottom layer (minimum y)
 * of the region, read once in the constructor: first index x, second index z. Every N x N square
 * of it, and its rotations and reflections up to the symmetry setting, becomes a pattern. The
 * output grid is filled so that every N x N square of it is one of those patterns.
 *
 * Each output cell holds the set of patterns that may still start there. The cell with the lowest
 * entropy is fixed to one pattern, picked at random by how often the pattern occurs in the
 * sample, and the choice is propagated: a pattern stays possible in a cell only while each of the
 * four neighbours still allows a pattern that overlaps it consistently. A cell left with no
 * pattern is a contradiction and the attempt fails.
 */
public class WfcGenerator {
    // Direction steps in (first index, second index): +x, +z, -x, -z. Opposite of d is (d + 2) % 4.
    private static final int[] DX = {1, 0, -1, 0};
    private static final int[] DY = {0, 1, 0, -1};

    private final int n;
    private final int width;
    private final int height;
    private final boolean periodicOutput;
    private final int ground;

    // Distinct block states of the sample; patterns store indices into this
    private final BlockState[] palette;
    // patterns[t][i + j * n] is the color at (i, j) of pattern t
    private final int[][] patterns;
    // How often each pattern occurs in the sample, counting the symmetry variants
    private final double[] weights;
    private final double[] weightLogWeights;
    private double sumOfWeights;
    private double sumOfWeightLogWeights;
    // propagator[d][t]: the patterns that may start at the neighbour in direction d of a cell
    // holding t, i.e. those whose overlap with t agrees
    private final int[][][] propagator;

    // Wave state of the current attempt. Cells are numbered x + y * waveWidth.
    private int waveWidth;
    private int waveHeight;
    private boolean[][] wave;
    // compatible[(cell * T + t) * 4 + d]: patterns at the neighbour opposite to d that still
    // support t in this cell; t is banned when any of the four reaches 0
    private int[] compatible;
    private int[] sumsOfOnes;
    private double[] sumsOfWeights;
    private double[] sumsOfWeightLogWeights;
    private double[] entropies;
    private int[] stack;
    private int stackSize;
    private boolean contradiction;

    private BlockState[][] result;

    /**
     * Reads the sample and builds the patterns. N is the pattern side; width and height the output
     * size (result[x][z]). periodicInput lets patterns wrap around the sample's edges;
     * periodicOutput makes the output tile seamlessly. symmetry 1 to 8 is how many of a pattern's
     * eight rotations and reflections are added: 1 the pattern only, 2 with its mirror image, 4
     * also the quarter turn and its mirror image, 8 all of them. ground, when not 0, picks the
     * pattern (ground mod T, patterns numbered in the order the sample scan first meets them,
     * z outer, x inner, so -1 is the last new pattern of the bottom rows) that must fill the last
     * row of the output (largest z) and may appear nowhere else.
     */
    public WfcGenerator(EditSession session, CuboidRegion region, int N, int width, int height, boolean periodicInput, boolean periodicOutput, int symmetry, int ground) {
        this.n = Math.max(1, N);
        this.width = width;
        this.height = height;
        this.periodicOutput = periodicOutput;
        this.ground = ground;
        int symmetryCount = Math.max(1, Math.min(8, symmetry));

        // Sample: bottom layer of the region
        BlockVector3 min = region.getMinimumPoint();
        int sampleWidth = region.getWidth();
        int sampleHeight = region.getLength();
        int[][] sample = new int[sampleWidth][sampleHeight];
        Map<BlockState, Integer> colors = new HashMap<>();
        List<BlockState> paletteList = new ArrayList<>();
        for (int x = 0; x < sampleWidth; ++x) {
            for (int z = 0; z < sampleHeight; ++z) {
                BlockState state = session.getBlock(min.x() + x, min.y(), min.z() + z);
                Integer index = colors.get(state);
                if (index == null) {
                    index = paletteList.size();
                    colors.put(state, index);
                    paletteList.add(state);
                }
                sample[x][z] = index;
            }
        }
        this.palette = paletteList.toArray(new BlockState[0]);

        // Patterns with their counts, numbered in order of first appearance
        Map<PatternKey, Integer> indices = new HashMap<>();
        List<int[]> patternList = new ArrayList<>();
        List<Double> weightList = new ArrayList<>();
        int lastX = periodicInput ? sampleWidth : sampleWidth - this.n + 1;
        int lastY = periodicInput ? sampleHeight : sampleHeight - this.n + 1;
        for (int y = 0; y < lastY; ++y) {
            for (int x = 0; x < lastX; ++x) {
                int[][] variants = new int[8][];
                variants[0] = this.cut(sample, sampleWidth, sampleHeight, x, y);
                variants[1] = this.reflect(variants[0]);
                variants[2] = this.rotate(variants[0]);
                variants[3] = this.reflect(variants[2]);
                variants[4] = this.rotate(variants[2]);
                variants[5] = this.reflect(variants[4]);
                variants[6] = this.rotate(variants[4]);
                variants[7] = this.reflect(variants[6]);
                for (int k = 0; k < symmetryCount; ++k) {
                    PatternKey key = new PatternKey(variants[k]);
                    Integer index = indices.get(key);
                    if (index == null) {
                        indices.put(key, patternList.size());
                        patternList.add(variants[k]);
                        weightList.add(1.0D);
                    } else {
                        weightList.set(index, weightList.get(index) + 1.0D);
                    }
                }
            }
        }
        int count = patternList.size();
        this.patterns = patternList.toArray(new int[0][]);
        this.weights = new double[count];
        this.weightLogWeights = new double[count];
        for (int t = 0; t < count; ++t) {
            this.weights[t] = weightList.get(t);
            this.weightLogWeights[t] = this.weights[t] * Math.log(this.weights[t]);
            this.sumOfWeights += this.weights[t];
            this.sumOfWeightLogWeights += this.weightLogWeights[t];
        }
        this.propagator = this.buildPropagator();
    }

    /**
     * One attempt with the given seed. limit caps the number of observations (0 = no cap). Returns
     * true when every output cell got a pattern; false on a contradiction, when the sample gave no
     * pattern or the output is smaller than a pattern without periodic output, or when the limit
     * ran out first. The result of a successful attempt is kept for getResult().
     */
    public boolean tryCollapse(int seed, int limit) {
        this.result = null;
        int count = this.patterns.length;
        this.waveWidth = this.periodicOutput ? this.width : this.width - this.n + 1;
        this.waveHeight = this.periodicOutput ? this.height : this.height - this.n + 1;
        if (count == 0 || this.waveWidth <= 0 || this.waveHeight <= 0) {
            return false;
        }
        Random random = new Random(seed);
        this.clear();
        if (this.contradiction) {
            return false;
        }
        for (int step = 0; limit <= 0 || step < limit; ++step) {
            int cell = this.nextUnobservedNode(random);
            if (cell == -2) {
                return false;
            }
            if (cell == -1) {
                this.buildResult();
                return true;
            }
            this.observe(cell, random);
            this.propagate();
            if (this.contradiction) {
                return false;
            }
        }
        // The limit ran out; the wave may still be complete
        if (this.nextUnobservedNode(random) == -1) {
            this.buildResult();
            return true;
        }
        return false;
    }

    /**
     * The last successful attempt's output, [x][z] with width x height entries, or null when the
     * last attempt failed.
     */
    public BlockState[][] getResult() {
        return this.result;
    }

    // Resets the wave to every pattern everywhere, then applies the fixed bans: patterns that
    // cannot have some existing neighbour at all, and the ground pattern.
    private void clear() {
        int cells = this.waveWidth * this.waveHeight;
        int count = this.patterns.length;
        this.wave = new boolean[cells][count];
        this.compatible = new int[cells * count * 4];
        this.sumsOfOnes = new int[cells];
        this.sumsOfWeights = new double[cells];
        this.sumsOfWeightLogWeights = new double[cells];
        this.entropies = new double[cells];
        this.stack = new int[cells * count];
        this.stackSize = 0;
        this.contradiction = false;
        double startingEntropy = Math.log(this.sumOfWeights) - this.sumOfWeightLogWeights / this.sumOfWeights;
        for (int cell = 0; cell < cells; ++cell) {
            Arrays.fill(this.wave[cell], true);
            for (int t = 0; t < count; ++t) {
                for (int d = 0; d < 4; ++d) {
                    this.compatible[(cell * count + t) * 4 + d] = this.propagator[(d + 2) % 4][t].length;
                }
            }
            this.sumsOfOnes[cell] = count;
            this.sumsOfWeights[cell] = this.sumOfWeights;
            this.sumsOfWeightLogWeights[cell] = this.sumOfWeightLogWeights;
            this.entropies[cell] = startingEntropy;
        }

        for (int cell = 0; cell < cells; ++cell) {
            for (int d = 0; d < 4; ++d) {
                // The supporting neighbour lies opposite to d
                if (this.neighbour(cell, (d + 2) % 4) < 0) {
                    continue;
                }
                for (int t = 0; t < count; ++t) {
                    if (this.wave[cell][t] && this.compatible[(cell * count + t) * 4 + d] == 0) {
                        this.ban(cell, t);
                    }
                }
            }
        }

        if (this.ground != 0) {
            int groundPattern = ((this.ground % count) + count) % count;
            int lastRow = this.waveHeight - 1;
            for (int x = 0; x < this.waveWidth; ++x) {
                for (int t = 0; t < count; ++t) {
                    if (t != groundPattern && this.wave[x + lastRow * this.waveWidth][t]) {
                        this.ban(x + lastRow * this.waveWidth, t);
                    }
                }
                for (int y = 0; y < lastRow; ++y) {
                    if (this.wave[x + y * this.waveWidth][groundPattern]) {
                        this.ban(x + y * this.waveWidth, groundPattern);
                    }
                }
            }
        }
        this.propagate();
    }

    // Undecided cell with the lowest entropy, ties broken by a little noise. -1 when every cell is
    // decided, -2 when some cell has no pattern left.
    private int nextUnobservedNode(Random random) {
        double lowest = Double.MAX_VALUE;
        int chosen = -1;
        for (int cell = 0; cell < this.sumsOfOnes.length; ++cell) {
            int remaining = this.sumsOfOnes[cell];
            if (remaining == 0) {
                return -2;
            }
            if (remaining > 1) {
                double entropy = this.entropies[cell] + 1.0E-6D * random.nextDouble();
                if (entropy < lowest) {
                    lowest = entropy;
                    chosen = cell;
                }
            }
        }
        return chosen;
    }

    // Fixes the cell to one of its remaining patterns, chosen by weight, and bans the others.
    private void observe(int cell, Random random) {
        boolean[] allowed = this.wave[cell];
        double roll = random.nextDouble() * this.sumsOfWeights[cell];
        int chosen = -1;
        for (int t = 0; t < allowed.length; ++t) {
            if (allowed[t]) {
                chosen = t;
                roll -= this.weights[t];
                if (roll < 0.0D) {
                    break;
                }
            }
        }
        for (int t = 0; t < allowed.length; ++t) {
            if (allowed[t] && t != chosen) {
                this.ban(cell, t);
            }
        }
    }

    // Works off the banned (cell, pattern) pairs: each ban takes one supporter away from the
    // compatible patterns of the four neighbours, and a pattern left without supporters from
    // some side is banned in turn.
    private void propagate() {
        int count = this.patterns.length;
        while (this.stackSize > 0) {
            int entry = this.stack[--this.stackSize];
            int cell = entry / count;
            int t = entry % count;
            for (int d = 0; d < 4; ++d) {
                int other = this.neighbour(cell, d);
                if (other < 0) {
                    continue;
                }
                for (int t2 : this.propagator[d][t]) {
                    int index = (other * count + t2) * 4 + d;
                    if (--this.compatible[index] == 0) {
                        this.ban(other, t2);
                    }
                }
            }
        }
    }

    private void ban(int cell, int t) {
        int count = this.patterns.length;
        this.wave[cell][t] = false;
        int base = (cell * count + t) * 4;
        for (int d = 0; d < 4; ++d) {
            this.compatible[base + d] = 0;
        }
        this.stack[this.stackSize++] = cell * count + t;
        this.sumsOfOnes[cell] -= 1;
        this.sumsOfWeights[cell] -= this.weights[t];
        this.sumsOfWeightLogWeights[cell] -= this.weightLogWeights[t];
        double sum = this.sumsOfWeights[cell];
        this.entropies[cell] = sum > 0.0D ? Math.log(sum) - this.sumsOfWeightLogWeights[cell] / sum : 0.0D;
        if (this.sumsOfOnes[cell] == 0) {
            this.contradiction = true;
        }
    }

    // Cell next to the given one in direction d, wrapping with periodic output; -1 past the edge.
    private int neighbour(int cell, int d) {
        int x = cell % this.waveWidth + DX[d];
        int y = cell / this.waveWidth + DY[d];
        if (this.periodicOutput) {
            x = Math.floorMod(x, this.waveWidth);
            y = Math.floorMod(y, this.waveHeight);
        } else if (x < 0 || y < 0 || x >= this.waveWidth || y >= this.waveHeight) {
            return -1;
        }
        return x + y * this.waveWidth;
    }

    // Each output block is the top-left block of its cell's pattern. Without periodic output the
    // last N - 1 columns and rows have no cell of their own and are read further into the
    // pattern of the last cell before them.
    private void buildResult() {
        BlockState[][] out = new BlockState[this.width][this.height];
        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                int cellX = Math.min(x, this.waveWidth - 1);
                int cellY = Math.min(y, this.waveHeight - 1);
                int[] pattern = this.patterns[this.decided(cellX + cellY * this.waveWidth)];
                out[x][y] = this.palette[pattern[(x - cellX) + (y - cellY) * this.n]];
            }
        }
        this.result = out;
    }

    private int decided(int cell) {
        boolean[] allowed = this.wave[cell];
        for (int t = 0; t < allowed.length; ++t) {
            if (allowed[t]) {
                return t;
            }
        }
        return 0;
    }

    /**
     * Two patterns fit side by side when their overlap agrees. For a step of one in x, the
     * columns 1..N-1 of the first must equal the columns 0..N-2 of the second, and likewise for
     * rows. The patterns are grouped by those column and row strips, so each list is a lookup.
     */
    private int[][][] buildPropagator() {
        int count = this.patterns.length;
        // Strip keys: 0 columns 0..N-2, 1 rows 0..N-2, 2 columns 1..N-1, 3 rows 1..N-1
        PatternKey[][] strips = new PatternKey[4][count];
        List<Map<PatternKey, List<Integer>>> groups = new ArrayList<>();
        for (int s = 0; s < 4; ++s) {
            groups.add(new HashMap<>());
        }
        for (int t = 0; t < count; ++t) {
            strips[0][t] = this.strip(this.patterns[t], 0, 0, this.n - 1, this.n);
            strips[1][t] = this.strip(this.patterns[t], 0, 0, this.n, this.n - 1);
            strips[2][t] = this.strip(this.patterns[t], 1, 0, this.n - 1, this.n);
            strips[3][t] = this.strip(this.patterns[t], 0, 1, this.n, this.n - 1);
            for (int s = 0; s < 4; ++s) {
                groups.get(s).computeIfAbsent(strips[s][t], key -> new ArrayList<>()).add(t);
            }
        }
        int[][][] result = new int[4][count][];
        for (int d = 0; d < 4; ++d) {
            // Direction d matches this pattern's far strip (d + 2) with the neighbour's near strip d
            Map<PatternKey, List<Integer>> near = groups.get(d);
            for (int t = 0; t < count; ++t) {
                List<Integer> fitting = near.get(strips[(d + 2) % 4][t]);
                if (fitting == null) {
                    result[d][t] = new int[0];
                } else {
                    result[d][t] = fitting.stream().mapToInt(Integer::intValue).toArray();
                }
            }
        }
        return result;
    }

    // The w x h block of the pattern starting at (x0, y0), as a key
    private PatternKey strip(int[] pattern, int x0, int y0, int w, int h) {
        int[] cells = new int[w * h];
        for (int j = 0; j < h; ++j) {
            for (int i = 0; i < w; ++i) {
                cells[i + j * w] = pattern[(x0 + i) + (y0 + j) * this.n];
            }
        }
        return new PatternKey(cells);
    }

    // N x N square of the sample at (x, y), wrapping around the sample's edges
    private int[] cut(int[][] sample, int sampleWidth, int sampleHeight, int x, int y) {
        int[] pattern = new int[this.n * this.n];
        for (int j = 0; j < this.n; ++j) {
            for (int i = 0; i < this.n; ++i) {
                pattern[i + j * this.n] = sample[(x + i) % sampleWidth][(y + j) % sampleHeight];
            }
        }
        return pattern;
    }

    // Quarter turn
    private int[] rotate(int[] pattern) {
        int[] out = new int[this.n * this.n];
        for (int j = 0; j < this.n; ++j) {
            for (int i = 0; i < this.n; ++i) {
                out[i + j * this.n] = pattern[(this.n - 1 - j) + i * this.n];
            }
        }
        return out;
    }

    // Mirror image across the vertical axis
    private int[] reflect(int[] pattern) {
        int[] out = new int[this.n * this.n];
        for (int j = 0; j < this.n; ++j) {
            for (int i = 0; i < this.n; ++i) {
                out[i + j * this.n] = pattern[(this.n - 1 - i) + j * this.n];
            }
        }
        return out;
    }

    // Array with value equality, for hashing patterns and strips
    private static final class PatternKey {
        private final int[] cells;
        private final int hash;

        PatternKey(int[] cells) {
            this.cells = cells;
            this.hash = Arrays.hashCode(cells);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PatternKey && Arrays.equals(this.cells, ((PatternKey) other).cells);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
