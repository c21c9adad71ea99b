/*
 * Each test builds a small block arrangement, selects a region and runs //replace with a mask and
 * glass. The set of changed positions then has to equal, or contain, what the mask should match.
 * replaced captures one run's changes as sorted "x y z" strings. share counts matches on a fixed
 * 32 by 32 air layer, for masks whose exact result is noisy. rejection reads a bad mask's error
 * through //gmask and then clears the global mask. Replaces are undone so later checks see the
 * built blocks, not glass.
 */
package com.garnetor.core.mask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.garnetor.core.HostTest;

import org.junit.jupiter.api.Test;

/** The plug-in's masks, as a player uses them in //replace (x 3000-3131). */
class MasksTest extends HostTest {

    private static void set(int x, int y, int z, String block) throws Exception {
        // A one-block selection, so the //set touches only this block.
        select(x, y, z, x, y, z);
        perform("//set " + block);
    }

    /** Replaces what the mask matches in the selection with glass; the changed positions as "x y z". */
    private static Set<String> replaced(String mask) throws Exception {
        Set<String> at = new TreeSet<>();
        // Only blocks that actually change are listed, so the air or ground turned to glass stands
        // for what the mask matched.
        host.run("//replace " + mask + " glass").changes()
                .forEach(c -> at.add(c.position().x() + " " + c.position().y() + " " + c.position().z()));
        return at;
    }

    /** How many blocks of a 32x32 layer of air the mask matches (undone after). */
    private static int share(String mask) throws Exception {
        // 32 by 32 = 1024 blocks at y 100, so the count is the mask's share of 1024.
        select(3100, 100, 0, 3131, 100, 31);
        int n = replaced(mask).size();
        perform("//undo");
        return n;
    }

    /** The message a mask that does not parse gives (//gmask shows it; cleared after). */
    private static String rejection(String mask) throws Exception {
        // The failing //gmask's chat is joined, then a bare //gmask clears the mask and its reply
        // is appended, so no global mask is left for later tests.
        return String.join("\n", host.run("//gmask " + mask).chat()) + perform("//gmask");
    }

    @Test
    void above() throws Exception {
        set(3002, 70, 0, "gold_block");
        // The column runs from y 60 to 80, around the gold at y 70.
        select(3002, 60, 0, 3002, 80, 0);
        // Distance 5 gives y 71 to 75.
        assertEquals(Set.of("3002 71 0", "3002 72 0", "3002 73 0", "3002 74 0", "3002 75 0"), replaced("#above[gold_block][5]"));
        perform("//undo");
        // The default 20 would reach y 90, but the selection ends at y 80, so y 71 to 80 remain.
        assertEquals(10, replaced("#above[gold_block]").size(), "default distance 20, up to the selection's top");
        perform("//undo");
    }

    @Test
    void below() throws Exception {
        set(3002, 70, 0, "gold_block");
        select(3002, 60, 0, 3002, 80, 0);
        // Distance 3 below y 70 gives y 67 to 69.
        assertEquals(Set.of("3002 67 0", "3002 68 0", "3002 69 0"), replaced("#below[gold_block][3]"));
        perform("//undo");
    }

    @Test
    void ambient() throws Exception {
        // a wall on grass: only the floor blocks in the corner have an air face with two solid neighbours
        select(3025, 65, -1, 3025, 65, 3);
        perform("//set stone");
        // The selection stops at x 3024, right beside the one-block-high wall at x 3025. It spans
        // the ground and the air above it.
        select(3021, 63, 0, 3024, 65, 2);
        assertEquals(Set.of("3024 64 0", "3024 64 1", "3024 64 2"), replaced("#ambient[2]"));
        perform("//undo");
    }

    @Test
    void arcangle() throws Exception {
        // a staircase up to a plateau; the step tops slope, the ground before it is flat
        for (int k = 1; k <= 10; k++) {
            // Column k rises to 64 + min(k, 6): k = 1 ends at y 65 and k = 6 onward at y 70, so x
            // 3051 to 3055 are steps and x 3056 to 3060 are plateau.
            select(3050 + k, 65, -2, 3050 + k, 64 + Math.min(k, 6), 4);
            perform("//set stone");
        }
        // A one-block-thick slice at z 1 across the ground before the stair, the steps and the
        // plateau.
        select(3046, 64, 1, 3062, 72, 1);
        Set<String> slopes = replaced("#arcangle[20][70]");
        perform("//undo");
        // Each of the five step tops must fall between 20 and 70 degrees.
        assertTrue(slopes.containsAll(List.of("3051 65 1", "3052 66 1", "3053 67 1", "3054 68 1", "3055 69 1")), slopes.toString());
        // Ground at y 64 is level, so none of it may count as a slope.
        assertTrue(slopes.stream().noneMatch(p -> p.endsWith(" 64 1")), slopes.toString());
        Set<String> flat = replaced("#arcangle[0][10]");
        perform("//undo");
        // 0 to 10 degrees picks up the ground before the stair and the plateau top, and none of
        // what matched as a slope.
        assertTrue(flat.containsAll(List.of("3046 64 1", "3047 64 1", "3056 70 1")), flat.toString());
        assertTrue(flat.stream().noneMatch(slopes::contains), flat.toString());
        // A third argument of 3 is outside the allowed sizes.
        assertTrue(rejection("#arcangle[10][20][3]").contains("size must be 1 or 2"));
    }

    @Test
    void arcangleOnAThinWall() throws Exception {
        // a wall one block thick: air on both sides evens out, and its faces stand at 90 degrees
        select(3035, 65, 0, 3035, 69, 4);
        perform("//set stone");
        assertTrue(replaced("#arcangle[80][90]").contains("3035 67 2"));
        perform("//undo");
    }

    @Test
    void colorChanger() throws Exception {
        // Placed left to right from x 3070.
        String[] row = {"white_wool", "red_wool", "red_concrete", "stone"};
        for (int i = 0; i < row.length; i++) {
            set(3070 + i, 65, 0, row[i]);
        }
        select(3070, 65, 0, 3073, 65, 0);
        // The red mask matches red in both wool and concrete, and the long name with white matches
        // only the white wool.
        assertEquals(Set.of("3071 65 0", "3072 65 0"), replaced("#cc[red]"));
        perform("//undo");
        assertEquals(Set.of("3070 65 0"), replaced("#colorchanger[white]"));
        perform("//undo");
    }

    @Test
    void type() throws Exception {
        String[] row = {"oak_planks", "oak_stairs[facing=east]", "stone", "oak_slab"};
        for (int i = 0; i < row.length; i++) {
            set(3080 + i, 65, 0, row[i]);
        }
        select(3080, 65, 0, 3083, 65, 0);
        // The oak mask matches planks, stairs and slab alike, but not the stone.
        assertEquals(Set.of("3080 65 0", "3081 65 0", "3083 65 0"), replaced("#type[oak_planks]"));
        perform("//undo");
        assertEquals(Set.of("3082 65 0"), replaced("#tr[stone]"));
        perform("//undo");
        // An unknown block type gets the usage text.
        assertTrue(rejection("#type[nothing]").contains("#type[block type]"));
    }

    @Test
    void proximity() throws Exception {
        set(3013, 75, 0, "gold_block");
        // A 7 by 3 by 7 box centred on the gold at 3013 75 0.
        select(3010, 74, -3, 3016, 76, 3);
        Set<String> near = replaced("#proximity[gold_block][2]");
        perform("//undo");
        // All 12 matches lie at the gold's own height, none above or below it.
        assertEquals(12, near.size(), near.toString());
        assertTrue(near.stream().allMatch(p -> p.contains(" 75 ")), "a disc at the block's own height: " + near);
    }

    @Test
    void proximity3D() throws Exception {
        set(3013, 75, 0, "gold_block");
        select(3012, 74, -1, 3014, 76, 1);
        // Radius 1 in 3D matches only the six face neighbours, not the edges or corners of the 3
        // by 3 by 3 box.
        assertEquals(Set.of("3012 75 0", "3014 75 0", "3013 74 0", "3013 76 0", "3013 75 -1", "3013 75 1"),
                replaced("#proximity3D[gold_block][1]"));
        perform("//undo");
    }

    @Test
    void yGradient() throws Exception {
        // y 56 to 74 over a 10 by 10 area, sampled at y 58, 65 and 72.
        select(3090, 56, 0, 3099, 74, 9);
        perform("//replace #ygradient[60][70] glass");
        int[] glass = new int[3];
        int[] ys = {58, 65, 72};
        for (int i = 0; i < ys.length; i++) {
            for (int x = 3090; x <= 3099; x++) {
                for (int z = 0; z <= 9; z++) {
                    glass[i] += host.block(x, ys[i], z).equals("minecraft:glass") ? 1 : 0;
                }
            }
        }
        perform("//undo");
        // Below 60 all 100 blocks match, above 70 none do, and at 65 the share is only bounded.
        assertEquals(100, glass[0]);
        assertTrue(glass[1] > 20 && glass[1] < 80, "half way up, about half: " + glass[1]);
        assertEquals(0, glass[2]);
    }

    @Test
    void y() throws Exception {
        select(3090, 60, 0, 3090, 66, 0);
        // Both ends of the range count.
        assertEquals(Set.of("3090 62 0", "3090 63 0"), replaced("#y[62][63]"));
        perform("//undo");
        // -100 lies below the world.
        assertTrue(rejection("#y[-100][70]").contains("#y["), "out of the world's height");
    }

    @Test
    void noiseMasksMatchPartOfALayer() throws Exception {
        // Each noise mask at 4 must match some of the layer but not most, between 200 and 824 of
        // 1024, which is 200 either side of the ends.
        for (String mask : new String[] {"#cell[4]", "#electric[4]", "#fractal[4]", "#turbulence[4]", "#voronoi[4]"}) {
            int n = share(mask);
            assertTrue(n > 200 && n < 824, mask + " matched " + n + " of 1024");
        }
        // Cracks match a thin network, so the upper bound is lower.
        int cracks = share("#crack[4]");
        assertTrue(cracks > 0 && cracks < 300, "#crack matched " + cracks + " of 1024");
    }

    @Test
    void noise() throws Exception {
        // Each entry follows the #noise[7] prefix, with its type first and, as the coverage check
        // below shows, the number after it as coverage.
        for (String type : new String[] {"[simplex][100][8]", "[simplexfractal][100][fbm][8]", "[cellular][100][distance][manhattan][8]",
                "[cubic][100][8]", "[cubicfractal][100][billow][8]", "[value][100][8]", "[valuefractal][100][rigidmulti][8]",
                "[whitenoise][100]", "[perlin][100][hermite][8]", "[perlinfractal][100][fbm][quintic][8]"}) {
            int n = share("#noise[7]" + type);
            assertTrue(n > 0 && n < 1024, type + " matched " + n);
            // Running the same mask again must match the same number of blocks.
            assertEquals(n, share("#noise[7]" + type), "the same seed, the same blocks");
        }
        // Coverage 0 must match fewer blocks than coverage 50.
        assertTrue(share("#noise[7][simplex][0][8]") < share("#noise[7][simplex][50][8]"), "coverage");
        assertTrue(rejection("#noise[7][marble]").contains("Unknown noise type: marble"));
        // Completion after an open bracket lists the noise types, and after the perlin coverage it
        // lists the next option, such as hermite.
        assertTrue(perform("complete //replace #noise[7][").contains("#noise[7][cellular"), "the types are offered");
        assertTrue(perform("complete //replace #noise[7][perlin][50][").contains("#noise[7][perlin][50][hermite"));
    }
}
