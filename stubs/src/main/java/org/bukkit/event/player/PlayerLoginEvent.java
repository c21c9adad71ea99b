// Stand-in of Bukkit's PlayerLoginEvent, written from the plug-in's calls: a player is logging in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public PlayerLoginEvent(Player player) {
        super(player);
    }
}
