/*
 * Builds a row of red blocks of four kinds and recolours it with //cr, first through the inventory
 * screen the bare command opens and then with colour arguments and flags. The checks compare full
 * block-state strings, so recolouring must keep properties such as facing, rotation and pane
 * connections.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import org.bukkit.Material;
import org.bukkit.craftbukkit.headless.View;
import org.junit.jupiter.api.Test;

class ColorReplaceTest extends HostTest {

    /** Red wool, a glass pane joined east, a glazed terracotta and a banner in a row at y 65; selects it. */
    private static void buildRed(int x) throws Exception {
        // Each single-block selection with //set places one block; the last pos1/pos2 pair leaves
        // the whole four-block row from x to x+3 selected for //cr.
        perform("op", "//sel cuboid",
                "//pos1 " + x + ",65,0", "//pos2 " + x + ",65,0", "//set red_wool",
                "//pos1 " + (x + 1) + ",65,0", "//pos2 " + (x + 1) + ",65,0", "//set red_stained_glass_pane[east=true]",
                "//pos1 " + (x + 2) + ",65,0", "//pos2 " + (x + 2) + ",65,0", "//set red_glazed_terracotta[facing=east]",
                "//pos1 " + (x + 3) + ",65,0", "//pos2 " + (x + 3) + ",65,0", "//set red_banner[rotation=4]",
                "//pos1 " + x + ",65,0", "//pos2 " + (x + 3) + ",65,0");
    }

    @Test
    void theScreenRecoloursEveryKindKeepingItsStates() throws Exception {
        buildRed(2300);
        perform("//cr");
        // The bare //cr opens an 18-slot screen, with red concrete in slot 14.
        assertEquals(18, host.openInventory().getSize());
        assertEquals(Material.RED_CONCRETE, host.openInventory().getItem(14).getType());
        // Clicking slot 14 and then slot 11 closes the screen and turns each red block in the row
        // blue.
        perform("click 14");
        View run = host.run("click 11");
        assertTrue(run.inventoryClosed(), run.text());
        assertEquals("minecraft:blue_wool", host.block(2300, 65, 0));
        // startsWith is used because the pane may carry further connection states after east=true.
        assertTrue(host.block(2301, 65, 0).startsWith("minecraft:blue_stained_glass_pane[east=true"), host.block(2301, 65, 0));
        assertEquals("minecraft:blue_glazed_terracotta[facing=east]", host.block(2302, 65, 0));
        assertEquals("minecraft:blue_banner[rotation=4]", host.block(2303, 65, 0));
    }

    @Test
    void glazedAndBannerFlagsKeepThoseBlocks() throws Exception {
        buildRed(2310);
        // With -g and -b the glazed terracotta and the banner stay red while the wool becomes
        // lime.
        perform("//cr red lime -g -b");
        assertEquals("minecraft:lime_wool", host.block(2310, 65, 0));
        assertEquals("minecraft:red_glazed_terracotta[facing=east]", host.block(2312, 65, 0));
        assertEquals("minecraft:red_banner[rotation=4]", host.block(2313, 65, 0));
    }
}
