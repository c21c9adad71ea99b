/*
 * Handles "garnetor:perms_request" messages: it reads a VarInt-length-prefixed UTF-8 permission
 * name from the payload and replies through PermissionMessenger. It sends the permission answers
 * first, then the version ints. Messages on any other channel are ignored.
 */
package com.garnetor.core.messaging;

import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

public final class PermissionRequestListener implements PluginMessageListener {
    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, @NotNull byte[] message) {
        if (!channel.equals("garnetor:perms_request")) return;
        int pos = 0;
        int length = 0;
        int shift = 0;
        byte b;
        // VarInt length prefix of the requested permission string
        do {
            // Each byte adds its low seven bits at the next shift, and a clear high bit ends the
            // prefix. Bytes 0xAC 0x02 decode to 300, and pos is left at the first string byte.
            b = message[pos++];
            length |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        String perms = new String(message, pos, length, StandardCharsets.UTF_8);
        PermissionMessenger.grantPermissions(player, perms);
        // Version info is queued on every request, whether or not any permission check passed.
        PermissionMessenger.sendVersionInfo(player);
    }
}
