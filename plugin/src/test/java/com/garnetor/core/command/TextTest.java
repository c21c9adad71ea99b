/*
 * Tests the text command, which writes a string in stone on an upright wall in front of the
 * player, and the commands that list and choose fonts. The letters helper turns one run's changes
 * into "x y" points and fails on any block off z = -2 or not stone, so the assertions compare only
 * the drawn shape. The same text is drawn once per font and undone each time.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.craftbukkit.headless.BlockStore;
import org.bukkit.craftbukkit.headless.View;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class TextTest extends HostTest {

    /** Where one text command put stone, as "x y" on the z = -2 wall it must stand on. */
    private static Set<String> letters(View view) {
        Set<String> placed = new TreeSet<>();
        for (BlockStore.Change change : view.changes()) {
            assertEquals(-2, change.position().z(), view.text());
            assertEquals("minecraft:stone", change.to().getAsString());
            placed.add(change.position().x() + " " + change.position().y());
        }
        return placed;
    }

    @Test
    void writesTheTextInTheChosenFontAheadOfThePlayer() throws Exception {
        // The fonts live in a folder inside the plug-in's data folder, and exactly 11 entries are
        // expected there.
        File fonts = new File(((JavaPlugin) host.plugin("Garnetor")).getDataFolder(), "fonts");
        assertEquals(11, fonts.list().length);
        String list = perform("op", "/fonts");
        assertTrue(list.contains("georgia") && list.contains("minecraft"), list);

        // facing north (yaw 180): the text stands on z = -2, running east from the player's x
        perform("stand 2100.5 64 0.5 180 0");
        assertTrue(perform("/font minecraft").contains("You selected font: minecraft"));
        // The same text, size and position are used under two fonts, so any difference in the
        // points comes from the font choice.
        Set<String> pixel = letters(host.run("//text stone 10 Ab"));
        perform("//undo", "/font georgia");
        Set<String> serif = letters(host.run("//text stone 10 Ab"));
        perform("//undo");
        // Requiring more than 20 points each stops a near-empty render from passing the comparison
        // below.
        assertTrue(pixel.size() > 20 && serif.size() > 20, pixel + " " + serif);
        // The x part of each "x y" key is parsed, and none may lie west of the player's block x
        // 2100.
        assertTrue(pixel.stream().allMatch(p -> Integer.parseInt(p.split(" ")[0]) >= 2100), pixel.toString());
        assertNotEquals(pixel, serif);
    }

    @Test
    void refusesABadSizeOrADiagonalFacing() throws Exception {
        perform("op", "stand 2120.5 64 0.5 180 0");
        // A size of 0 must be refused before anything is placed.
        View zero = host.run("//text stone 0 A");
        assertTrue(zero.chat().toString().contains("Invalid size!"), zero.text());
        // Yaw 135 lies between two compass directions, so the command has no single wall direction
        // to use.
        perform("stand 2120.5 64 0.5 135 0");
        View diagonal = host.run("//text stone 5 A");
        assertTrue(diagonal.chat().toString().contains("Not facing a correct direction"), diagonal.text());
        // Both refusals must leave the world untouched.
        assertTrue(zero.changes().isEmpty() && diagonal.changes().isEmpty());
    }
}
