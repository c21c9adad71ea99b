/*
 * Checks the terrain-generation command on a headless server by turning each run's block changes
 * into the highest stone per column. The tops helper is shared by both tests and fails on any
 * change that places something other than stone. Each run that places blocks is undone, so the
 * next one starts from the same empty region. The second test also drives the seed command, and
 * checks the usage reply that an unknown noise name gets.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.craftbukkit.headless.BlockStore;
import org.bukkit.craftbukkit.headless.View;
import org.junit.jupiter.api.Test;

class TerrainGenTest extends HostTest {

    /** Top y of the stone placed in each column (x * 1000 + z) by one command. */
    private static Map<Integer, Integer> tops(View view) {
        // A TreeMap keeps the columns sorted, so failure messages list them in a stable order.
        Map<Integer, Integer> tops = new TreeMap<>();
        for (BlockStore.Change change : view.changes()) {
            assertEquals("minecraft:stone", change.to().getAsString());
            // The key is x * 1000 + z, which stays distinct here because z never reaches 1000: x
            // 2003, z 7 gives 2003007. Math::max keeps the highest y seen for the column, whatever
            // order the changes arrive in.
            tops.merge(change.position().x() * 1000 + change.position().z(), change.position().y(), Math::max);
        }
        return tops;
    }

    @Test
    void everyNoiseTypeRaisesUnevenTerrainFromTheSelectionFloor() throws Exception {
        perform("op", "//sel cuboid", "//pos1 2000,64,0", "//pos2 2015,64,15");
        for (String type : new String[] {"simplex", "fractal", "billowy", "ridged", "turbulence", "electric",
                "euclidean", "manhattan", "natural", "poly"}) {
            View view = host.run("//terragen " + type + " stone 20");
            Map<Integer, Integer> tops = tops(view);
            // x 2000 to 2015 and z 0 to 15 make a 16 by 16 footprint, so every one of the 256
            // columns must get at least one block.
            assertEquals(256, tops.size(), type);
            // height 20: the top is the floor plus 10 * (noise + 1), so 64 to 84, and it varies
            assertTrue(tops.values().stream().allMatch(y -> y >= 64 && y <= 84), type + " " + tops.values());
            // More than one distinct top rules out a noise type that gives a constant height.
            assertTrue(tops.values().stream().distinct().count() > 1, type + " is flat");
            // Undoing restores the air, so the next noise type is measured from the same floor.
            perform("//undo");
        }
    }

    @Test
    void theStoredSeedRepeatsTheTerrainWithS() throws Exception {
        perform("op", "//sel cuboid", "//pos1 2030,64,0", "//pos2 2039,64,9");
        // /tgseed stores the seed that the -s flag then reads. The two runs with 42 must match
        // column for column, and the run with 7 must differ.
        assertTrue(perform("/tgseed 42").contains("New Terragen seed: 42"));
        Map<Integer, Integer> first = tops(host.run("//terragen fractal stone 20 -s"));
        perform("//undo", "/tgseed 7");
        assertNotEquals(first, tops(host.run("//terragen fractal stone 20 -s")));
        perform("//undo", "/tgseed 42");
        assertEquals(first, tops(host.run("//terragen fractal stone 20 -s")));
        perform("//undo");

        // An unknown noise type must answer with the usage line and place nothing.
        View unknown = host.run("//terragen lumpy");
        assertTrue(unknown.chat().get(0).contains("//terragen <noiseType>"), unknown.text());
        assertTrue(unknown.changes().isEmpty());
    }
}
