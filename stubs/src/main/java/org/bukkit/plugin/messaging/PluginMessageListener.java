// Stand-in of Bukkit's PluginMessageListener, written from the plug-in's calls: receives messages on a channel.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
