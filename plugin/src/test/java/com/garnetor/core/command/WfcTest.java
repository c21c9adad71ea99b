/*
 * Tests a command that fills a new area using only 3 by 3 squares taken from a sample selection.
 * The test paints a 10 by 10 sample with stone, wool rows and wool columns, and records every 3 by
 * 3 window of it. It then runs the command and slides the same window over the output, and every
 * output window must appear in the recorded set. key packs (x, z) into one long so the sample and
 * the output use the same lookup, and window turns nine blocks into one comparable string. The
 * second test checks the option and size refusals.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.craftbukkit.headless.BlockStore;
import org.bukkit.craftbukkit.headless.View;
import org.junit.jupiter.api.Test;

class WfcTest extends HostTest {

    /** The 3 x 3 square of blocks at (x, z), row by row. */
    private static String window(Map<Long, String> blocks, int x, int z) {
        StringBuilder out = new StringBuilder();
        for (int dz = 0; dz < 3; dz++) {
            for (int dx = 0; dx < 3; dx++) {
                // A position missing from the map reads as null, so a window that runs off the
                // mapped area yields a string that matches no sample window.
                out.append(blocks.get(key(x + dx, z + dz))).append(dx == 2 ? "\n" : " ");
            }
        }
        return out.toString();
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits, and z is masked to its unsigned 32 bits so a negative z does
        // not spread its sign over x. For x 1, z -1 the key is 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    @Test
    void theOutputIsMadeOnlyOfSquaresFoundInTheSample() throws Exception {
        // sample: red columns at every third x, blue rows at every fourth z between them, stone
        // elsewhere; no 3 x 3 square of it is all one block
        perform("op", "//sel cuboid", "//pos1 2400,65,0", "//pos2 2409,65,9", "//set stone");
        // Blue rows at z 0, 4 and 8.
        for (int z = 0; z <= 8; z += 4) {
            perform("//pos1 2400,65," + z, "//pos2 2409,65," + z, "//set blue_wool");
        }
        // Red columns at x 2400, 2403, 2406 and 2409, painted after the rows so red takes the
        // crossings.
        for (int x = 2400; x <= 2409; x += 3) {
            perform("//pos1 " + x + ",65,0", "//pos2 " + x + ",65,9", "//set red_wool");
        }
        // The loops left the selection on one column, so it is reset to the whole sample before
        // the player is placed at its centre.
        perform("//pos1 2400,65,0", "//pos2 2409,65,9", "stand 2404.5 66 4.5 -90 0");
        Map<Long, String> sample = new HashMap<>();
        for (int x = 2400; x <= 2409; x++) {
            for (int z = 0; z <= 9; z++) {
                sample.put(key(x, z), host.block(x, 65, z));
            }
        }
        Set<String> sampleWindows = new HashSet<>();
        // Window corners stop at x 2407 and z 7 so each 3 by 3 window stays inside the 10 by 10
        // sample, which gives 64 windows.
        for (int x = 2400; x <= 2407; x++) {
            for (int z = 0; z <= 7; z++) {
                sampleWindows.add(window(sample, x, z));
            }
        }

        // size 12, symmetry 1 (no turned or mirrored squares), 3 x 3 squares; facing east
        View view = host.run("//wfc 12 1 3");
        Map<Long, String> output = new HashMap<>();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        for (BlockStore.Change change : view.changes()) {
            // Every output block must lie on the sample's own layer, y 65.
            assertEquals(65, change.position().y());
            output.put(key(change.position().x(), change.position().z()), change.to().getAsString());
            minX = Math.min(minX, change.position().x());
            minZ = Math.min(minZ, change.position().z());
        }
        // Size 12 means 12 by 12 = 144 blocks.
        assertEquals(144, output.size(), view.text());
        assertEquals(2412, minX); // beyond the sample's east side
        // Corners run from the minimum to the minimum + 9, so each window stays inside the 12 by
        // 12 output.
        for (int x = minX; x <= minX + 9; x++) {
            for (int z = minZ; z <= minZ + 9; z++) {
                String square = window(output, x, z);
                assertTrue(sampleWindows.contains(square), "not in the sample at " + x + "," + z + ":\n" + square);
            }
        }
        perform("//undo");
    }

    @Test
    void refusesBadOptionsAndSizes() throws Exception {
        perform("op", "//sel cuboid", "//pos1 2430,65,0", "//pos2 2439,65,9", "stand 2434.5 66 4.5 -90 0");
        // 9 is one past the allowed range of 1 to 8.
        assertTrue(perform("//wfc 10 9").contains("Symmetry must be between 1 and 8."));
        // A 20-block square is larger than the 10 by 10 selection.
        assertTrue(perform("//wfc 10 6 20").contains("Sample cannot be larger than the selection unless -s is used."));
        // Moving pos2 to 2433,65,3 leaves a 4 by 4 selection, below the 5 by 5 minimum.
        perform("//pos2 2433,65,3");
        assertTrue(perform("//wfc 10").contains("Region is too small! (5x5 minimum)"));
    }
}
