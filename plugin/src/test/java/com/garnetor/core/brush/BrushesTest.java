/*
 * Binds each //ab brush to a held stick, stands over a spot in its own 10-block strip of x, and
 * right clicks. Then it reads back single blocks the brush should have changed or left alone. The
 * brush binding and the selection mode carry over between tests on the shared host. So every test
 * is followed by unbinding and a return to cuboid selection.
 */
package com.garnetor.core.brush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The //ab brushes, bound to a stick and used with a right click looking straight down. x 4000..4099. */
class BrushesTest extends HostTest {

    @AfterEach
    void unbind() throws Exception {
        // /none unbinds the stick; //sel cuboid undoes the sphere selection set in the revolve
        // test.
        perform("/none", "//sel cuboid");
    }

    @Test
    void eachBrushBuildsWhereItIsUsed() throws Exception {
        // A trailing "0 90" looks straight down. The crop brush gets farmland with wheat on it,
        // and the revolve and erodeblend brushes get small stone columns. The vine brush is used
        // from 3 blocks east of a stone wall at x 4070, facing west (yaw 90) and aimed at the
        // wall.
        perform("hold stick",
                "stand 4010.5 72 0.5 0 90", "//ab boulder stone 4,4", "right",
                "stand 4020.5 72 0.5 0 90", "//ab cube stone 4,4 90", "right",
                "stand 4030.5 72 0.5 0 90", "//ab spike stone 5 3 3", "right",
                "//pos1 4040,64,-1", "//pos2 4042,64,1", "//set farmland",
                "//pos1 4040,65,-1", "//pos2 4042,65,1", "//set wheat",
                "stand 4041.5 68 0.5 0 90", "//ab crop 3 7 7", "right",
                "//pos1 4053,65,0", "//pos2 4053,66,0", "//set stone",
                "stand 4050.5 67 0.5 0 90", "//ab revolve 4", "right",
                "//pos1 4060,65,0", "//pos2 4060,67,0", "//set stone",
                "stand 4061.5 67 0.5 0 90", "//ab erodeblend 4", "right",
                "//pos1 4070,65,-2", "//pos2 4070,70,2", "//set stone",
                "stand 4073.5 68 0.5 90 0", "//ab vine vine 4 100 3", "look 4070 68 0", "right");
        assertEquals("minecraft:stone", host.block(4010, 65, 0));
        assertEquals("minecraft:stone", host.block(4019, 65, -1));
        assertEquals("minecraft:stone", host.block(4022, 68, 2));
        assertEquals("minecraft:air", host.block(4020, 69, 0));
        assertEquals("minecraft:stone", host.block(4030, 70, 0));
        // The crop brush left the wheat at age 7.
        assertEquals("minecraft:wheat[age=7]", host.block(4041, 65, 0));
        // The column stood 3 blocks east of the centre (4053 - 4050). Revolved, it reaches x 4050
        // - 3 = 4047 and z 0 + 3 = 3.
        assertEquals("minecraft:stone", host.block(4047, 66, 0));
        assertEquals("minecraft:stone", host.block(4050, 65, 3));
        // Erodeblend removed the middle of the three-block column at 4060 (y 65 to 67).
        assertEquals("minecraft:air", host.block(4060, 66, 0));
        // The vine hangs west of the wall, so it is attached on its east side.
        assertTrue(host.block(4069, 66, 0).startsWith("minecraft:vine[east=true"), host.block(4069, 66, 0));
    }

    @Test
    void erodeBlendFillsAHoleBesideTheTarget() throws Exception {
        // Digs a one-block hole at 4062 64 22, then aims at 4061 64 21 beside it.
        perform("//pos1 4062,64,22", "//pos2 4062,64,22", "//set air",
                "hold stick", "//ab eb 3", "stand 4060.5 65 20.5", "look 4061 64 21", "right");
        // Centre 4061 21 with radius 3 gives x 4058..4064 and z 18..24. Every block there must be
        // grass, so the hole was filled and nothing else changed.
        for (int x = 4058; x <= 4064; x++) {
            for (int z = 18; z <= 24; z++) {
                assertTrue(host.block(x, 64, z).startsWith("minecraft:grass_block"), x + " 64 " + z);
            }
        }
    }

    @Test
    void erodeBlendRefusesASizeOverTheMaximumBrushRadius() throws Exception {
        // Only the refusal message is checked; no block is read.
        String out = perform("hold stick", "//ab eb 1000");
        assertTrue(out.contains("Maximum brush radius"), out);
    }

    @Test
    void revolveNeedsACuboidAndVineFallsBackToVines() throws Exception {
        // A sphere selection gives the first revolve refusal.
        String out = perform("hold stick", "//sel sphere", "//pos1 4080,64,0", "//pos2 4082,64,0",
                "stand 4080.5 67 0.5 0 90", "//ab revolve 3", "right");
        assertTrue(out.contains("revolve brush only works with cuboid selections"), out);
        // //sel with no argument clears the selection, which gives the second, different message.
        out = perform("//sel", "right");
        assertTrue(out.contains("revolve brush requires a cuboid selection"), out);
        // A two-block pattern is refused with a message, yet a vine is still placed.
        out = perform("//sel cuboid", "//pos1 4090,65,-2", "//pos2 4090,70,2", "//set stone",
                "stand 4093.5 68 0.5 90 0", "//ab vine stone,dirt 4 100 3", "look 4090 68 0", "right");
        assertTrue(out.contains("Vine brush only supports singular block patterns!"), out);
        // At 4091 the vine is east of the wall at 4090, so it is attached on its west side and
        // east is false.
        assertTrue(host.block(4091, 66, 0).startsWith("minecraft:vine[east=false"), host.block(4091, 66, 0));
    }
}
