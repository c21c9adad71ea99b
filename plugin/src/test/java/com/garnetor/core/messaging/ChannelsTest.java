/*
 * Tests the plug-in messages that the plugin exchanges with a client. A login sends a set of
 * version messages and the permission messages for what the player holds, but only once 20 ticks
 * have passed. A permission request gets an answer only for a permission the player holds.
 * host.run records each plugin message as "channel hex bytes", and the constants are the exact
 * permission payloads expected.
 */
package com.garnetor.core.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import java.util.List;

import org.bukkit.event.player.PlayerLoginEvent;
import org.junit.jupiter.api.Test;

class ChannelsTest extends HostTest {

    /**
     * Expected garnetor:perms payloads, written as hex bytes in the form the host records them.
     */
    private static final String OP = "garnetor:perms 02 4f 50";
    private static final String AXIOM = "garnetor:perms 10 67 61 72 6e 65 74 6f 72 2e 61 78 69 6f 6d 2e 2a";
    private static final String LOFT = "garnetor:perms 12 67 61 72 6e 65 74 6f 72 2e 74 6f 6f 6c 2e 6c 6f 66 74";

    @Test
    void loginSendsVersionAndPermissionsAfterTwentyTicks() throws Exception {
        perform("op", "wait 21"); // lets the start-up login's messages go by
        host.call(() -> {
            // A second login fires by hand so its delayed messages can be timed from this point.
            host.server().getPluginManager().callEvent(new PlayerLoginEvent(host.player()));
            return null;
        });
        // Nothing may arrive in the first 19 ticks, and the next 2 ticks pass the twentieth.
        assertTrue(host.run("wait 19").pluginMessages().isEmpty());
        List<String> sent = host.run("wait 2").pluginMessages();
        assertTrue(sent.contains(OP) && sent.contains(AXIOM), sent.toString());
        List<String> version = sent.stream().filter(m -> m.startsWith("garnetor:version ")).toList();
        // Eight version messages are expected, and the fifth and eighth are checked by position.
        assertEquals(8, version.size(), sent.toString());
        assertEquals("garnetor:version 00 00 00 a5", version.get(4));
        assertEquals("garnetor:version 00 00 00 01", version.get(7));
    }

    @Test
    void permissionRequestIsAnsweredOnlyForHeldPermissions() throws Exception {
        // The finally block unsets the permission and restores op even when an assertion fails, so
        // later tests keep an operator player.
        try {
            // Without op, only the explicitly granted permission counts.
            perform("deop", "perm garnetor.tool.loft true");
            // A held permission gets exactly one perms reply, and eight version messages come with
            // it.
            List<String> held = host.run("message garnetor:perms_request str:garnetor.tool.loft").pluginMessages();
            assertEquals(List.of(LOFT), held.stream().filter(m -> m.startsWith("garnetor:perms ")).toList());
            assertEquals(8, held.stream().filter(m -> m.startsWith("garnetor:version ")).count(), held.toString());

            // The rope permission was never granted, so no perms reply may come.
            List<String> notHeld = host.run("message garnetor:perms_request str:garnetor.tool.rope").pluginMessages();
            assertTrue(notHeld.stream().noneMatch(m -> m.startsWith("garnetor:perms ")), notHeld.toString());
        } finally {
            perform("perm garnetor.tool.loft unset", "op");
        }
    }
}
