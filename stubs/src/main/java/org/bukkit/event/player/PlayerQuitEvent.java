// Stand-in of Bukkit's PlayerQuitEvent, written from the plug-in's calls: a player has left.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
