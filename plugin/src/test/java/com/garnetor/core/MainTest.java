/*
 * Checks that the plug-in, started once by the shared host, is enabled and has registered
 * everything it adds. That means its WorldEdit commands, its own server commands, and its mask and
 * pattern parsers. Then it runs the version command and reads the reply.
 */
package com.garnetor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.mask.HeightRangeMask;
import com.garnetor.core.pattern.FlipPattern;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.ParserContext;

import org.enginehub.piston.CommandManager;
import org.junit.jupiter.api.Test;

class MainTest extends HostTest {

    @Test
    void enablesWithItsCommandsAndParsers() throws Exception {
        assertTrue(host.plugin("Garnetor").isEnabled());
        // A leading slash is part of the registered name, so "/spike" is the command typed as
        // //spike, apart from any plain "spike".
        CommandManager commands = WorldEdit.getInstance().getPlatformManager().getPlatformCommandManager().getCommandManager();
        for (String name : new String[] {"rope", "/spike", "dashes", "road", "arch", "roof", "originalfixconnect", "/revolve",
                "/axisrevolve", "river", "shadow", "smear", "/smoothsnow", "tgseed", "terragen", "fonts", "font", "text",
                "replaceType", "replaceColor", "wfc", "Resize", "icosphere", "wax", "loft", "ab", "ap"}) {
            assertTrue(commands.containsCommand(name), name);
        }
        // These are plain server commands, so they are looked up in the Bukkit command map rather
        // than in WorldEdit's manager.
        for (String name : new String[] {"garnetor", "coffee", "suggest", "wiki"}) {
            assertNotNull(host.server().getCommandMap().getCommand(name), name);
        }
        // The factories parse with a context; here it carries the host's player and world, adapted
        // to WorldEdit types.
        ParserContext context = new ParserContext();
        context.setActor(com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(host.player()));
        context.setExtent(com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(host.world()));
        // The exact class is compared, so a wrapper around the mask or pattern would fail the
        // check.
        assertEquals(HeightRangeMask.class, WorldEdit.getInstance().getMaskFactory().parseFromInput("#y[60][62]", context).getClass());
        assertEquals(FlipPattern.class, WorldEdit.getInstance().getPatternFactory().parseFromInput("#invert", context).getClass());
    }

    @Test
    void versionCommandAnswers() throws Exception {
        String out = perform("/garnetor version");
        assertTrue(out.contains("This server is running Garnetor v1.0.0"), out);
    }
}
