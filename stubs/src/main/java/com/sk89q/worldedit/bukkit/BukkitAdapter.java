// Stand-in of FAWE's BukkitAdapter, written from the plug-in's (and the host's) calls: turns the host's Bukkit
// objects into WorldEdit's and back.
package com.sk89q.worldedit.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.World;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.HeadlessWorld;
import org.bukkit.entity.Player;

public final class BukkitAdapter {
    private static final Map<Player, BukkitPlayer> PLAYERS = new ConcurrentHashMap<>();

    private BukkitAdapter() {
    }

    /** The WorldEdit actor of a Bukkit player (one per player). */
    public static BukkitPlayer adapt(Player player) {
        return PLAYERS.computeIfAbsent(player, BukkitPlayer::new);
    }

    /** The Bukkit player of a WorldEdit player. */
    public static Player adapt(com.sk89q.worldedit.entity.Player player) {
        return player instanceof BukkitPlayer bp ? bp.getPlayer() : Bukkit.getPlayer(player.getUniqueId());
    }

    public static World adapt(org.bukkit.World world) {
        return ((HeadlessWorld) world).getWorldEditWorld();
    }

    public static org.bukkit.World adapt(World world) {
        org.bukkit.World bukkit = Bukkit.getWorld(world.getName());
        if (bukkit == null) {
            throw new IllegalArgumentException("No Bukkit world named " + world.getName());
        }
        return bukkit;
    }

    public static com.sk89q.worldedit.util.Location adapt(Location location) {
        return new com.sk89q.worldedit.util.Location(adapt(location.getWorld()),
                Vector3.at(location.getX(), location.getY(), location.getZ()), location.getYaw(), location.getPitch());
    }

    public static Location adapt(com.sk89q.worldedit.util.Location location) {
        Vector3 p = location.toVector();
        return new Location(adapt((World) location.getExtent()), p.x(), p.y(), p.z(), location.getYaw(),
                location.getPitch());
    }

    /** The direction a block face points to; null for none. */
    public static Direction adapt(BlockFace face) {
        if (face == null) {
            return null;
        }
        return switch (face) {
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case EAST -> Direction.EAST;
            case WEST -> Direction.WEST;
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            case SELF -> null;
        };
    }
}
