/*
 * Resolves the online Bukkit Player for a UUID or for a WorldEdit player's UUID, and throws
 * NullPointerException when none is found.
 */
package com.garnetor.core.util;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlayerLookup {
    public static Player requirePlayer(UUID playerId) {
        return Objects.requireNonNull(Bukkit.getPlayer(playerId));
    }

    public static Player requirePlayer(com.sk89q.worldedit.entity.Player player) {
        return requirePlayer(player.getUniqueId());
    }
}
