/*
 * Runs //resize, //ico and //wax on small builds and checks the exact blocks they produce. The
 * resize test traces one 2 x 2 x 2 block group into its 4 x 4 x 4 result, the icosphere test
 * measures every changed block's distance from the player, and the wax test checks that each
 * copper kind gets its waxed form with its states intact while other blocks stay as they are.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import org.bukkit.craftbukkit.headless.BlockStore;
import org.bukkit.craftbukkit.headless.View;
import org.junit.jupiter.api.Test;

class ResizeIcosphereWaxTest extends HostTest {

    @Test
    void resizeDoublesTheSelectionAboutItsCentre() throws Exception {
        // 2 x 2 x 2 stone at y 65-66 with a red wool row along its north side at y 65
        perform("op", "//sel cuboid", "//pos1 2500,65,0", "//pos2 2501,66,1", "//set stone",
                "//pos1 2500,65,0", "//pos2 2501,65,0", "//set red_wool", "//pos2 2501,66,1");
        // The 2 x 2 x 2 box at x 2500..2501 grows about its centre to x 2499..2502, and likewise
        // in y and z; each source block becomes a 2 x 2 x 2 group.
        perform("//resize 2");
        for (int x = 2499; x <= 2502; x++) {
            for (int y = 64; y <= 67; y++) {
                for (int z = -1; z <= 2; z++) {
                    // The red row at y 65, z 0 therefore fills y 64..65 and z -1..0, so any
                    // position with y <= 65 and z <= 0 is red wool and every other position is
                    // stone.
                    String expected = y <= 65 && z <= 0 ? "minecraft:red_wool" : "minecraft:stone";
                    assertEquals(expected, host.block(x, y, z), x + " " + y + " " + z);
                }
            }
        }
        // One block past the doubled box is still air, so the result does not spill outside x
        // 2499..2502.
        assertEquals("minecraft:air", host.block(2503, 66, 0));
        perform("//undo");
    }

    @Test
    void icosphereIsAHollowShellAroundThePlayer() throws Exception {
        perform("op", "stand 2550.5 80 0.5");
        View filled = host.run("//ico stone 12");
        // Every changed block has to lie between 4 and 6.5 from the player's block, which together
        // with the empty centre below shows the result is a shell.
        for (BlockStore.Change change : filled.changes()) {
            double distance = Math.sqrt(Math.pow(change.position().x() - 2550, 2) + Math.pow(change.position().y() - 80, 2)
                    + Math.pow(change.position().z(), 2));
            // size 12: vertices 5 * 1.18 = 5.9 from the centre; the flat faces come in to about 4.7
            assertTrue(distance > 4 && distance < 6.5, change.toString());
        }
        assertEquals("minecraft:air", host.block(2550, 80, 0));
        perform("//undo");
        // With "0 -l" fewer than half as many blocks change as for the filled shape, but at least
        // one does.
        View outline = host.run("//ico stone 12 0 -l");
        assertTrue(outline.changes().size() > 0 && outline.changes().size() < filled.changes().size() / 2,
                outline.changes().size() + " of " + filled.changes().size());
        perform("//undo");
    }

    @Test
    void waxWaxesEveryCopperPartKeepingItsStates() throws Exception {
        // Four copper kinds with states and one oak plank, each set as a single block, then the
        // whole row x 2520..2524 is selected.
        perform("op", "//sel cuboid",
                "//pos1 2520,65,0", "//pos2 2520,65,0", "//set cut_copper",
                "//pos1 2521,65,0", "//pos2 2521,65,0", "//set exposed_cut_copper_stairs[facing=east]",
                "//pos1 2522,65,0", "//pos2 2522,65,0", "//set copper_bars[east=true]",
                "//pos1 2523,65,0", "//pos2 2523,65,0", "//set copper_chain[axis=x]",
                "//pos1 2524,65,0", "//pos2 2524,65,0", "//set oak_planks",
                "//pos1 2520,65,0", "//pos2 2524,65,0");
        perform("//wax");
        assertEquals("minecraft:waxed_cut_copper", host.block(2520, 65, 0));
        assertTrue(host.block(2521, 65, 0).startsWith("minecraft:waxed_exposed_cut_copper_stairs[facing=east"), host.block(2521, 65, 0));
        assertTrue(host.block(2522, 65, 0).startsWith("minecraft:waxed_copper_bars[east=true"), host.block(2522, 65, 0));
        // The chain's full state includes waterlogged=false, which the command keeps alongside
        // axis=x.
        assertEquals("minecraft:waxed_copper_chain[axis=x,waterlogged=false]", host.block(2523, 65, 0));
        // Oak planks have no waxed form and are left as they were.
        assertEquals("minecraft:oak_planks", host.block(2524, 65, 0));
    }
}
