/*
 * Tests the plugin's patterns through //set on a headless world. row paints a line of blocks at y
 * 65, one selection each, and leaves the whole line selected for the //set under test. layer sets
 * a 32 by 32 air layer at y 100, counts the placed block states and undoes the change. assertMixed
 * then requires all 1024 placed blocks to be stone or dirt, with both present. The other tests
 * read single blocks back as full state strings, or check error replies and tab completion.
 */
package com.garnetor.core.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fastasyncworldedit.core.nbt.FaweCompoundTag;
import com.garnetor.core.HostTest;

import org.enginehub.linbus.tree.LinCompoundTag;
import org.junit.jupiter.api.Test;

/** The plug-in's patterns, as a player uses them in //set (x 3200-3282). */
class PatternsTest extends HostTest {

    private static void row(int x, String... blocks) throws Exception {
        for (int i = 0; i < blocks.length; i++) {
            // Each block gets its own one-block selection before its //set.
            select(x + i, 65, 0, x + i, 65, 0);
            perform("//set " + blocks[i]);
        }
        // The final selection spans the whole row, x to x + length - 1.
        select(x, 65, 0, x + blocks.length - 1, 65, 0);
    }

    /** Sets a 32x32 layer of air to the pattern; how many blocks of each kind it placed (undone after). */
    private static Map<String, Integer> layer(String pattern) throws Exception {
        select(3210, 100, 0, 3241, 100, 31);
        Map<String, Integer> placed = new TreeMap<>();
        // merge with Integer::sum counts how many times each state string was placed.
        host.run("//set " + pattern).changes().forEach(c -> placed.merge(c.to().getAsString(), 1, Integer::sum));
        perform("//undo");
        return placed;
    }

    /** The layer is all stone and dirt, with some of each. */
    private static void assertMixed(String pattern) throws Exception {
        Map<String, Integer> placed = layer(pattern);
        // 1024 is 32 by 32, so every block of the layer must have been set.
        assertEquals(1024, placed.values().stream().mapToInt(Integer::intValue).sum(), pattern + ": " + placed);
        // Equal key sets need both stone and dirt to occur, which the electric test does not
        // require.
        assertEquals(Set.of("minecraft:stone", "minecraft:dirt"), placed.keySet(), pattern);
    }

    @Test
    void blend() throws Exception {
        // Only the red wool, which the mask lets through, is recoloured.
        row(3200, "red_wool", "red_wool", "white_wool", "white_wool");
        // Both red wools sit at x 3200 and 3201, and the white wool at 3202 must stay.
        perform("//set #blend[red_wool]");
        assertNotEquals("minecraft:red_wool", host.block(3201, 65, 0));
        assertEquals("minecraft:white_wool", host.block(3202, 65, 0));
        // Unmasked, the white wool beside the red is recoloured too.
        perform("//set #blend");
        assertNotEquals("minecraft:white_wool", host.block(3202, 65, 0));
        // An unknown block inside the mask is refused as an invalid pattern.
        assertTrue(perform("//set #blend[no_such_block]").contains("Invalid value for <pattern>"));
    }

    @Test
    void cell() throws Exception {
        assertMixed("#cell[4][stone,dirt]");
        // A single block is not a random pattern, and 150 is outside the 0 to 100 jitter range.
        assertTrue(perform("//set #cell[4][stone]").contains("Please use a random pattern such as [stone,dirt]."));
        assertTrue(perform("//set #cell[4][stone,dirt][150]").contains("jitter must be between 0 and 100"));
    }

    @Test
    void electric() throws Exception {
        Map<String, Integer> placed = layer("#electric[4][stone,dirt]");
        assertEquals(1024, placed.values().stream().mapToInt(Integer::intValue).sum(), placed.toString());
        // Unlike assertMixed, the layer may come out as just one of the two blocks.
        assertTrue(placed.keySet().stream().allMatch(b -> b.equals("minecraft:stone") || b.equals("minecraft:dirt")), placed.toString());
    }

    @Test
    void fractal() throws Exception {
        assertMixed("#fractal[4][stone,dirt]");
    }

    @Test
    void fractalCompletion() throws Exception {
        // Completion offers "2," inside the first bracket, and block names that end in a comma
        // inside the second.
        assertTrue(perform("complete //set #fractal[").contains("#fractal[2,"));
        assertTrue(perform("complete //set #fractal[2][st").contains("#fractal[2][stone,"));
    }

    @Test
    void turbulence() throws Exception {
        assertMixed("#turbulence[4][stone,dirt]");
    }

    @Test
    void arcVoronoi() throws Exception {
        assertMixed("#arcvoronoi[4][stone,dirt]");
        // The short name, with an extra argument of 100.
        assertMixed("#vor[4][stone,dirt][100]");
    }

    @Test
    void colorChanger() throws Exception {
        row(3250, "white_wool", "blue_concrete", "stone", "orange_terracotta");
        // Each coloured block turns red in its own material, and stone has no colour, so it stays.
        perform("//set #cc[red]");
        assertEquals("minecraft:red_wool", host.block(3250, 65, 0));
        assertEquals("minecraft:red_concrete", host.block(3251, 65, 0));
        assertEquals("minecraft:stone", host.block(3252, 65, 0));
        assertEquals("minecraft:red_terracotta", host.block(3253, 65, 0));
        // An unknown colour gets the usage text, and the check after it shows the blocks stay as
        // they were.
        assertTrue(perform("//set #cc[nocolour]").contains("#cc[color]"));
        assertEquals("minecraft:red_wool", host.block(3250, 65, 0));
        // Completion offers colour names in upper case.
        assertTrue(perform("complete //set #cc[").contains("#cc[LIGHT_BLUE"));
    }

    @Test
    void colorChangerKeepsTileData() throws Exception {
        // A chest has no colour, so it stays as it is, its contents too.
        row(3256, "chest");
        // A tile entity with a CustomName is written straight into the world's store at the chest.
        host.call(() -> host.world().getStore().tile(3256, 65, 0, FaweCompoundTag.of(LinCompoundTag.builder().putString("CustomName", "\"Loot\"").build())));
        perform("//set #cc[red]");
        // The chest must still carry an NBT reference after the colour pattern has run.
        assertNotNull(host.call(() -> host.world().getStore().getFullBlock(3256, 65, 0).getNbtReference()));
    }

    @Test
    void doublePlant() throws Exception {
        select(3260, 65, 0, 3262, 65, 0);
        // In the middle block, x 3261, the lower half goes in the selected block and the upper
        // half above it at y 66.
        perform("//set #doubleplant[sunflower]");
        assertEquals("minecraft:sunflower[half=lower]", host.block(3261, 65, 0));
        assertEquals("minecraft:sunflower[half=upper]", host.block(3261, 66, 0));
        perform("//undo");
        // A single block at y 90 has nothing under it.
        select(3260, 90, 0, 3260, 90, 0);
        perform("//set #doubleplant[sunflower]");
        assertEquals("minecraft:air", host.block(3260, 90, 0), "nothing in mid-air");
    }

    @Test
    void type() throws Exception {
        row(3270, "oak_planks", "oak_stairs[facing=east,half=top]", "oak_slab[type=top]");
        perform("//set #type[stone]");
        assertEquals("minecraft:stone", host.block(3270, 65, 0));
        // The stairs and slab become stone but keep their facing, half and type states.
        assertEquals("minecraft:stone_stairs[facing=east,half=top,shape=straight,waterlogged=false]", host.block(3271, 65, 0));
        assertEquals("minecraft:stone_slab[type=top,waterlogged=false]", host.block(3272, 65, 0));
        assertTrue(perform("//set #type[nothing]").contains("#type[block type]"));
    }

    @Test
    void offset() throws Exception {
        // FAWE's #offset reads at the selected block and writes its pattern at the offset.
        row(3275, "oak_stairs[facing=east]");
        // The stairs are read at y 65 and written one block up at y 66. They keep facing east, and
        // half is bottom because the row set them without one.
        perform("//set #offset[#type[stone]][0][1][0]");
        assertEquals("minecraft:stone_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", host.block(3275, 66, 0));
        // A z offset of 1 puts the lower half at 3275 65 1 and its upper half at y 66 above it.
        perform("//set #offset[#doubleplant[sunflower]][0][0][1]");
        assertEquals("minecraft:sunflower[half=lower]", host.block(3275, 65, 1));
        assertEquals("minecraft:sunflower[half=upper]", host.block(3275, 66, 1));
    }

    @Test
    void invert() throws Exception {
        row(3280, "oak_stairs[facing=east,shape=inner_left]", "white_banner[rotation=3]", "observer[facing=up]");
        // East turns to west, inner_left to outer_left, banner rotation 3 to 3 + 8 = 11 of 16, and
        // up to down.
        perform("//set #invert");
        assertEquals("minecraft:oak_stairs[facing=west,half=bottom,shape=outer_left,waterlogged=false]", host.block(3280, 65, 0));
        assertEquals("minecraft:white_banner[rotation=11]", host.block(3281, 65, 0));
        assertEquals("minecraft:observer[facing=down,powered=false]", host.block(3282, 65, 0));
    }
}
