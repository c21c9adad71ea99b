package com.garnetor.core;

import java.nio.file.Path;

import org.bukkit.craftbukkit.headless.Host;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the host with the plug-in once for every test class (WorldEdit cannot start twice in one
 * JVM). The world, the player and the plug-in's state carry over between tests, so each test class
 * works in its own part of the flat world (ground at y 64) and sets what it needs.
 */
public abstract class HostTest {
    protected static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(Path.of("target", "host-run"));
    }

    /** Acts out each line for the player, in order; returns everything the player was shown. */
    protected static String perform(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host.perform(line));
        }
        return out.toString();
    }

    /** As op, selects the cuboid between the two corners. */
    protected static void select(int x1, int y1, int z1, int x2, int y2, int z2) throws Exception {
        perform("op", "//pos1 " + x1 + "," + y1 + "," + z1, "//pos2 " + x2 + "," + y2 + "," + z2);
    }
}
