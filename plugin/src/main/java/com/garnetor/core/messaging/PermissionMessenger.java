/*
 * Answers a client's permission and version queries by writing plugin messages back to the player.
 * grantPermissions runs three independent checks and hands each passing string to
 * sendPermissionMessage, which frames it as a VarInt byte length followed by the UTF-8 bytes.
 * sendVersionInfo parses the server's version string into three ints and combines them with one
 * random value that it reuses across the calls. It then queues eight ints through the scheduler.
 * Every send goes through Main.main as the plugin handle.
 */
package com.garnetor.core.messaging;

import com.garnetor.core.Main;
import com.garnetor.core.util.ServerVersion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends the client one "garnetor:perms" message for each check below that passes. Nothing is granted
 * here. An op who also holds the wildcard gets two or three separate messages.
 */
public final class PermissionMessenger {
    /**
     * The checks do not exclude each other, so if the requested permission is itself
     * "garnetor.axiom.*", a player holding it receives that same string twice.
     */
    public static void grantPermissions(Player player, String permission){
        if(player.isOp())
            sendPermissionMessage(player, "OP");
        if(player.hasPermission("garnetor.axiom.*"))
            sendPermissionMessage(player, "garnetor.axiom.*");
        if(player.hasPermission(permission))
            sendPermissionMessage(player, permission);
    }
    
    private static void sendPermissionMessage(Player player, String permission) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // ByteArrayOutputStream does not throw on write, so the empty catch only satisfies the
        // checked signature of DataOutputStream.
        try (DataOutputStream stream = new DataOutputStream(buffer)) {
            // The prefix counts UTF-8 bytes, not chars: a one-char string such as "é" encodes to
            // two bytes and gets prefix 2.
            byte[] bytes = permission.getBytes(StandardCharsets.UTF_8);
            writeVarInt(stream, bytes.length);
            stream.write(bytes);
        } catch (IOException ignored) {}
        player.sendPluginMessage(Main.main, "garnetor:perms", buffer.toByteArray());
    }
    
    /**
     * Writes seven bits per byte, lowest group first, with the high bit set on every byte except
     * the last. Example: 300 writes 0xAC (44 | 0x80), then shifts to 2 and writes 0x02.
     */
    private static void writeVarInt(DataOutputStream stream, int value) throws IOException {
        while ((value & 0xFFFFFF80) != 0L) {
            stream.writeByte(value & 0x7F | 0x80);
            // The unsigned shift lets negative values terminate: -1 takes five bytes, the last
            // holding the remaining four bits.
            value >>>= 7;
        }
        stream.writeByte(value & 0x7F);
    }
    
    public static void sendVersionInfo(Player player){
        String fallbackVersion = ServerVersion.getFallbackVersion();
        // Expects at least three underscore-separated parts. For a string like "v1_20_R3" the
        // parse gives major 1, minor 20, patch 3. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
        String[] parts = fallbackVersion.split("_");
        int major = Integer.parseInt(parts[0].toLowerCase().replace("v", ""));
        int minor = Integer.parseInt(parts[1]);
        int patch = Integer.parseInt(parts[2].toLowerCase().replace("r", ""));
        
        Random random = new Random();
        // One value in 0..15 is drawn per call. It is subtracted in the first int and added in the
        // third, so the two sums differ on every request.
        int randomInt = random.nextInt(16);
        
        // All eight ints use delay 0, so each is scheduled for the next tick rather than sent
        // immediately.
        sendDelayedInt(player, minor * patch + major - randomInt, 0);
        sendDelayedInt(player, minor - patch, 0);
        sendDelayedInt(player, patch + randomInt - major, 0);
        sendDelayedInt(player, minor + patch + 77, 0);
        sendDelayedInt(player, 165, 0);
        sendDelayedInt(player, patch + 97, 0);
        sendDelayedInt(player, major - 34, 0);
        sendDelayedInt(player, 1, 0);
    }
    
    /**
     * Each value goes out as a 4-byte big-endian int on "garnetor:version". A delay of 0 schedules
     * the send for the next tick.
     */
    private static void sendDelayedInt(Player player, int value, int delay) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(value);
        } catch (IOException ignored) {}
        // The lambda captures the buffer and reads its bytes only when the task runs, after
        // writeInt has already filled it.
        Bukkit.getScheduler().runTaskLater(Main.main, () -> player.sendPluginMessage(Main.main, "garnetor:version", buffer.toByteArray()), delay);
    }
}
