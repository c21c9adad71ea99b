// Stand-in of Bukkit's Player, written from the plug-in's calls; the host's player is craftbukkit.HeadlessPlayer.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Particle;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity {
    boolean isOnline();

    void updateInventory();

    /** Runs a command line (without its leading slash) as this player; false when no command has that name. */
    boolean performCommand(String command);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    Spigot spigot();

    /** Messages made of chat components. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported");
        }
    }
}
