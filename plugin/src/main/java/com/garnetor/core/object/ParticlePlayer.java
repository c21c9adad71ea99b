package com.garnetor.core.object;

import com.garnetor.core.Main;
import com.sk89q.worldedit.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Shows a loft selection to its owner: the sampled curves as a thin line of particles and the
 * points the player placed as small clouds. The particle is the config's selection outline
 * particle, and only the owner sees it, while in the selection's world.
 */
public class ParticlePlayer {
    private final UUID playerId;
    private final List<Vector3> points = new ArrayList<>();
    private final List<Vector3> locations = new ArrayList<>();
    private BukkitTask task;

    public ParticlePlayer(UUID playerId) {
        this.playerId = playerId;
    }

    /**
     * Points come as the loft gives them (block centres, or where the player stood), so the
     * particles go there as they are.
     */
    public void addPoints(List<Vector3> points) {
        this.points.addAll(points);
    }

    public void addLocations(List<Vector3> locations) {
        this.locations.addAll(locations);
    }

    /**
     * Redraws twice a second until stop. An offline owner, or one in another world, sees nothing
     * until they come back.
     */
    public void start(String worldName) {
        this.stop();
        this.task = Bukkit.getScheduler().runTaskTimer(Main.main, () -> {
            Player player = Bukkit.getPlayer(this.playerId);
            if (player == null || !player.getWorld().getName().equals(worldName)) {
                return;
            }
            for (Vector3 location : this.locations) {
                player.spawnParticle(Main.settings.selectionOutlineParticle, location.x(), location.y(), location.z(), 1, 0.0, 0.0, 0.0, 0.0);
            }
            for (Vector3 point : this.points) {
                player.spawnParticle(Main.settings.selectionOutlineParticle, point.x(), point.y(), point.z(), 4, 0.15, 0.15, 0.15, 0.0);
            }
        }, 0L, 10L);
    }

    public void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }
}
