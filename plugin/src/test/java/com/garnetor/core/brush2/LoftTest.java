/*
 * Drives the loft tool through the paper tool and the //loft commands. Frames of points are
 * gathered and shown with particles, then built with //loft set. Without the bypass permission
 * there are at most 20 frames, and at most 20 points in each frame. Frames and the permission
 * persist on the shared host, so each test starts with //loft clear, and the after-each hook
 * clears again and unsets the permission.
 */
package com.garnetor.core.brush2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import org.bukkit.craftbukkit.headless.View;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The loft tool: frames and points from the paper tool or the commands, shown with particles, built by //loft set. x 4100..4199. */
class LoftTest extends HostTest {

    @AfterEach
    void clear() throws Exception {
        perform("//loft clear", "perm garnetor.bypass.loft unset");
    }

    @Test
    void paperToolFramesAreShownAndLofted() throws Exception {
        // With the paper tool, a left click starts a new frame at the aimed block and a right
        // click adds a point to it. This gives frame 1 from 4118 to 4122 at z 0, and frame 2
        // begins at 4118 z 4.
        perform("//loft clear", "slot 0", "hold air", "//loft tool", "stand 4120.5 65 2.5",
                "look 4118 64 0", "left", "look 4122 64 0", "right", "look 4118 64 4", "left", "look 4122 64 4");
        // run gives the View of this one action, so its chat and particles can be read apart.
        View last = host.run("right");
        // Positions are reported at block centres, 0.5 past the block coordinates.
        assertTrue(last.chat().contains("Loft> Added pos #2 to frame #2 at 4122.5 64.5 4.5"), last.text());
        assertTrue(last.particles().getOrDefault("FLAME", 0) > 0, last.text());
        perform("//loft set stone");
        // Lofting the two edges fills both rows and the point midway between them, 4120 2.
        for (int[] p : new int[][] {{4118, 0}, {4122, 0}, {4120, 2}, {4118, 4}, {4122, 4}}) {
            assertEquals("minecraft:stone", host.block(p[0], 64, p[1]));
        }
        perform("//loft clear");
        // After clearing, 20 ticks pass with no particles, so the display has stopped.
        assertTrue(host.run("wait 20").particles().isEmpty());
    }

    @Test
    void framesAndPointsAreCappedWithoutBypass() throws Exception {
        perform("//loft clear", "perm garnetor.bypass.loft false", "stand 4130.5 70 0.5");
        for (int i = 0; i < 20; i++) {
            perform("//loft frame");
        }
        assertTrue(perform("//loft frame").contains("Current selection is full (20 frames max)."));
        perform("perm garnetor.bypass.loft unset");
        // With the permission unset, the player's default lets a 21st frame start.
        assertTrue(perform("//loft frame").contains("Started frame #21"));
        perform("//loft clear", "perm garnetor.bypass.loft false");
        for (int i = 0; i < 20; i++) {
            // Each point stands one block further along x; the 21st, at 4160, is refused.
            perform("stand " + (4130.5 + i) + " 70 10.5", "//loft point");
        }
        assertTrue(perform("stand 4160.5 70 10.5", "//loft point").contains("Current frame is full (20 positions max)."));
    }

    @Test
    void outlineAndStackDownFlags() throws Exception {
        // Builds two frames of two points each, from 4170 to 4174 at z 0 and at z 4.
        perform("//loft clear", "stand 4170.5 70 0.5", "//loft frame", "stand 4174.5 70 0.5", "//loft point",
                "stand 4170.5 70 4.5", "//loft frame", "stand 4174.5 70 4.5", "//loft point", "//loft set stone -o");
        // -o builds only the outline, so the edge at 4170 is stone and the inside at 4172 stays
        // air.
        assertEquals("minecraft:stone", host.block(4170, 70, 2));
        assertEquals("minecraft:air", host.block(4172, 70, 2));
        // The undo restores air first, so the -d build is checked against an empty area.
        perform("//undo", "//loft set stone -d");
        assertEquals("minecraft:stone", host.block(4172, 70, 2));
        // -d also fills the blocks below, down past y 65.
        assertEquals("minecraft:stone", host.block(4172, 65, 2));
        perform("//undo");
    }
}
