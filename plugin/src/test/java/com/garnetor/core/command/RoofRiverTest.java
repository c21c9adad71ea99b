/*
 * Runs //roof and //river along selection points with the player standing near the test area. The
 * roof tests draw a cross-section into a character picture and compare slab halves at two heights;
 * the river test checks water depth at each end, a bend through the middle point, and the refusal
 * of a cuboid selection.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * //roof and //river along the player's selection points. Works in x 1200..1399.
 */
class RoofRiverTest extends HostTest {

    @BeforeEach
    void asOp() throws Exception {
        // Each test runs as op with the player standing at the same spot.
        perform("op", "stand 1200.5 65 -20.5");
    }

    @Test
    void roofIsAGableOverThePath() throws Exception {
        String out = perform("//sel cuboid", "//pos1 1200,80,30", "//pos2 1220,80,30", "//roof stone 9 4");
        assertTrue(out.contains("blocks changed."), out);
        // cross-section at x 1210: 9 wide (z 26..35) at the base, rising to a ridge 4 up over the path
        StringBuilder section = new StringBuilder();
        // Rows run from y 85 down to y 79 and each row covers z 25..36, with '#' for stone; the
        // expected text is the resulting picture, top row first.
        for (int y = 85; y >= 79; y--) {
            for (int z = 25; z <= 36; z++) {
                section.append(host.block(1210, y, z).equals("minecraft:stone") ? '#' : '.');
            }
            section.append('\n');
        }
        assertEquals("""
                ............
                .....#......
                ....###.....
                ...#####....
                ..#######...
                .##########.
                ............
                """, section.toString());
    }

    @Test
    void slabRoofBelowZeroGetsTheSameHalvesAsAboveIt() throws Exception {
        // The same roof is built at y 80 and at y -20, 100 blocks lower.
        perform("//sel cuboid", "//pos1 1200,80,60", "//pos2 1220,80,60", "//roof stone_slab 9 4",
                "//pos1 1200,-20,60", "//pos2 1220,-20,60", "//roof stone_slab 9 4");
        // Each non-air block of the upper roof must have an identical block 100 below it, so slab
        // type and half depend only on height within the roof and not on whether y is negative.
        for (int y = 0; y <= 4; y++) {
            for (int z = 55; z <= 65; z++) {
                String above = host.block(1210, 80 + y, z);
                if (!above.equals("minecraft:air")) {
                    assertEquals(above, host.block(1210, -20 + y, z), "y " + y + ", z " + z);
                }
            }
        }
    }

    @Test
    void riverCarvesAlongThePointsAndDeepens() throws Exception {
        perform("//sel convex", "//pos1 1200,64,50", "//pos2 1215,64,55", "//pos2 1230,64,50", "//river water 3 5");
        for (int[] p : new int[][] {{1200, 50}, {1215, 55}, {1230, 50}}) {
            assertEquals("minecraft:air", host.block(p[0], 64, p[1]));
            // At each point the surface block is air and the block beneath holds still water.
            assertEquals("minecraft:water[level=0]", host.block(p[0], 63, p[1]));
        }
        // 3 deep at the start, 5 at the end
        assertEquals("minecraft:dirt", host.block(1200, 61, 50));
        // At the end point the water reaches y 61, while at the start that block is still dirt.
        assertEquals("minecraft:water[level=0]", host.block(1230, 61, 50));
        // it bends through the middle point, away from the straight line
        assertTrue(host.block(1215, 64, 50).startsWith("minecraft:grass_block"));

        // Switching to a cuboid selection makes //river reply with its selection error instead of
        // carving.
        String out = perform("//sel cuboid", "//pos1 1200,64,70", "//pos2 1230,64,70", "//river water 3 5");
        assertTrue(out.contains("//river only works with convex polyhedral selections"), out);
    }
}
