package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The curve commands (rope, /spike, dashes, road, arch) on the player's selection points. Works in x 1000..1199.
 */
class CurveCommandsTest extends HostTest {

    @BeforeEach
    void asOp() throws Exception {
        perform("op", "stand 1000.5 65 -20.5");
    }

    @Test
    void ropeHangsBetweenTheCorners() throws Exception {
        String out = perform("//sel cuboid", "//pos1 1000,80,0", "//pos2 1020,80,0", "//rope stone 20");
        assertTrue(out.contains("31 blocks changed."), out);
        assertEquals("minecraft:stone", host.block(1000, 80, 0));
        assertEquals("minecraft:stone", host.block(1020, 80, 0));
        // sags to y 75 midway
        assertEquals("minecraft:air", host.block(1010, 80, 0));
        assertEquals("minecraft:stone", host.block(1010, 75, 0));
        assertEquals("minecraft:air", host.block(1010, 74, 0));

        out = perform("//sel convex", "//pos1 1000,80,10", "//pos2 1020,80,20", "//pos2 1010,85,30", "//rope stone");
        assertTrue(out.contains("//rope only works with cuboid selections"), out);
    }

    @Test
    void ropeWithAWidthHangsBetweenStackedEnds() throws Exception {
        String out = perform("//sel cuboid", "//pos1 1000,70,40", "//pos2 1000,80,40", "//rope stone 5 3");
        // a band 3 wide across the vertical rope
        assertTrue(out.contains("33 blocks changed."), out);
        assertEquals("minecraft:stone", host.block(1000, 75, 39));
        assertEquals("minecraft:stone", host.block(1000, 75, 41));
    }

    @Test
    void spikeTapersFromSize1ToSize2() throws Exception {
        perform("//sel cuboid", "//pos1 1030,80,0", "//pos2 1050,80,0", "//spike stone 4 1");
        // 3 blocks thick at the start, 1 near the end
        assertEquals("minecraft:stone", host.block(1030, 81, 1));
        assertEquals("minecraft:stone", host.block(1030, 79, -1));
        assertEquals("minecraft:stone", host.block(1048, 80, 0));
        assertEquals("minecraft:air", host.block(1048, 81, 0));
    }

    @Test
    void dashesAlternateDashAndGap() throws Exception {
        perform("//sel cuboid", "//pos1 1060,80,0", "//pos2 1090,80,0", "//dashes white_wool 3 2");
        StringBuilder line = new StringBuilder();
        for (int x = 1060; x <= 1090; x++) {
            line.append(host.block(x, 80, 0).equals("minecraft:white_wool") ? '#' : '.');
        }
        assertEquals("###..###..###..###..###..###...", line.toString());
    }

    @Test
    void roadFollowsThePoints() throws Exception {
        perform("//sel convex", "//pos1 1100,80,0", "//pos2 1115,80,10", "//pos2 1130,80,0", "//road stone 5");
        // the road runs through every point, height 3 down from it, and bends away from the chord
        for (int[] p : new int[][] {{1100, 0}, {1115, 10}, {1130, 0}}) {
            assertEquals("minecraft:stone", host.block(p[0], 80, p[1]));
            assertEquals("minecraft:stone", host.block(p[0], 78, p[1]));
            assertEquals("minecraft:air", host.block(p[0], 81, p[1]));
        }
        assertEquals("minecraft:air", host.block(1115, 80, 0));

        // -d: from the surface down to the ground
        perform("//sel cuboid", "//pos1 1100,68,20", "//pos2 1108,68,20", "//road stone 1 3 -d");
        assertEquals("minecraft:stone", host.block(1104, 68, 20));
        assertEquals("minecraft:stone", host.block(1104, 65, 20));
    }

    @Test
    void archHasPillarsAndOpenSpans() throws Exception {
        perform("//sel cuboid", "//pos1 1140,90,0", "//pos2 1180,90,0", "//arch stone_bricks 1 10 3 2");
        // two arches: pillars at both ends and in the middle reach 10 down, the spans stay open below
        for (int x : new int[] {1140, 1160, 1180}) {
            assertEquals("minecraft:stone_bricks", host.block(x, 80, 0), "pillar at " + x);
        }
        assertEquals("minecraft:stone_bricks", host.block(1150, 87, 0));
        assertEquals("minecraft:air", host.block(1150, 86, 0));
        assertEquals("minecraft:air", host.block(1170, 80, 0));

        // -d: the pillars stack down onto the ground, the ground itself is left as it was
        perform("//pos1 1140,90,10", "//pos2 1180,90,10", "//arch stone_bricks 1 10 3 2 75 -d");
        assertEquals("minecraft:stone_bricks", host.block(1160, 65, 10));
        assertEquals("minecraft:air", host.block(1150, 75, 10));
        for (int x = 1140; x <= 1181; x++) {
            assertTrue(host.block(x, 64, 10).startsWith("minecraft:grass_block"), "ground at " + x);
        }
    }
}
