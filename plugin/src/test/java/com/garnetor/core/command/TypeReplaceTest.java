/*
 * Covers the type-replace command, which swaps one wood family for another in the selection while
 * keeping each block's shape and states. buildOak lays the same four-block test bed at a given x
 * and leaves both rows selected. The command runs either with words (source and target families
 * plus keep flags) or bare. Run bare, it opens a paged screen: one click picks the source and a
 * second the target, and then the screen closes and the replace runs. The last test builds a 3 by
 * 3 menu grid directly and renders it into a dispenser.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;
import com.garnetor.core.Main;
import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.MenuBuilder;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.inventory.renderer.NonChestRenderer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.craftbukkit.headless.View;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TypeReplaceTest extends HostTest {

    /** An oak planks floor at y 65 and, on it, oak stairs, slab and fence; selects both rows. */
    private static void buildOak(int x) throws Exception {
        // Each //set needs its own one-block selection, so pos1 and pos2 move before every block.
        // The final pair spans x to x + 2 over y 65 to 66, so a replace sees all four blocks.
        perform("op", "//sel cuboid",
                "//pos1 " + x + ",65,0", "//pos2 " + (x + 2) + ",65,0", "//set oak_planks",
                "//pos1 " + x + ",66,0", "//pos2 " + x + ",66,0", "//set oak_stairs[facing=east,half=top]",
                "//pos1 " + (x + 1) + ",66,0", "//pos2 " + (x + 1) + ",66,0", "//set oak_slab[type=top]",
                "//pos1 " + (x + 2) + ",66,0", "//pos2 " + (x + 2) + ",66,0", "//set oak_fence",
                "//pos1 " + x + ",65,0", "//pos2 " + (x + 2) + ",66,0");
    }

    @Test
    void swapsTheWoodKeepingEachShapeAndItsStates() throws Exception {
        buildOak(2200);
        perform("//tr oak spruce");
        assertEquals("minecraft:spruce_planks", host.block(2201, 65, 0));
        // The expected string lists every state: facing and half survive the swap, while shape and
        // waterlogged show their default values.
        assertEquals("minecraft:spruce_stairs[facing=east,half=top,shape=straight,waterlogged=false]", host.block(2200, 66, 0));
        assertEquals("minecraft:spruce_slab[type=top,waterlogged=false]", host.block(2201, 66, 0));
        // Fence states depend on the neighbours, so only the prefix is checked.
        assertTrue(host.block(2202, 66, 0).startsWith("minecraft:spruce_fence["), host.block(2202, 66, 0));

        // -b keeps full blocks, -s slabs, -f fences
        perform("//tr spruce birch -b -s -f");
        // With those three kept, only the stairs change: the planks, slab and fence stay spruce.
        assertEquals("minecraft:spruce_planks", host.block(2201, 65, 0));
        assertTrue(host.block(2200, 66, 0).startsWith("minecraft:birch_stairs[facing=east,half=top"), host.block(2200, 66, 0));
        assertTrue(host.block(2201, 66, 0).startsWith("minecraft:spruce_slab"), host.block(2201, 66, 0));
        assertTrue(host.block(2202, 66, 0).startsWith("minecraft:spruce_fence"), host.block(2202, 66, 0));
    }

    @Test
    void theScreenRunsTheReplaceWithTwoClicksAcrossPages() throws Exception {
        buildOak(2210);
        perform("//tr");
        // 54 slots is a six-row chest screen.
        assertEquals(54, host.openInventory().getSize());
        assertEquals(Material.OAK_PLANKS, host.openInventory().getItem(0).getType());
        // The first click, on slot 0, picks oak as the source, and that item's lore then reads
        // Selected.
        perform("click 0");
        assertTrue(host.openInventory().getItem(0).getItemMeta().getLore().toString().contains("Selected"));

        perform("click 51"); // next page
        // On the second page, slot 7 holds crimson planks.
        assertEquals(Material.CRIMSON_PLANKS, host.openInventory().getItem(7).getType());
        // The second click picks the target, so the screen must close and both rows must already
        // be replaced.
        View run = host.run("click 7");
        assertTrue(run.inventoryClosed(), run.text());
        assertNull(host.openInventory());
        assertEquals("minecraft:crimson_planks", host.block(2210, 65, 0));
        assertTrue(host.block(2210, 66, 0).startsWith("minecraft:crimson_stairs[facing=east,half=top"));
    }

    @Test
    void aGridOfThreeColumnsFillsADispenserRowByRow() throws Exception {
        // host.call runs the lambda through the host and returns its value.
        Inventory dispenser = host.call(() -> {
            // A size of 3 by 3 gives a grid three columns wide, the same layout as a dispenser.
            MenuBuilder menu = MenuBuilder.builder().inventoryManager(Main.main.inventoryManager).size(3, 3);
            SlotGridImpl grid = new SlotGridImpl(menu, host.player());
            // Cell (2, 2) is the last of nine, and filling row by row in three columns puts it at
            // slot 2 * 3 + 2 = 8.
            grid.setItem(2, 2, ClickableItem.of(new ItemStack(Material.STONE)));
            Inventory inventory = Bukkit.createInventory(null, InventoryType.DISPENSER, "");
            new NonChestRenderer().fillInventory(inventory, grid);
            return inventory;
        });
        assertEquals(Material.STONE, dispenser.getItem(8).getType());
    }
}
