// Stand-in of Bukkit's CommandSender, written from the plug-in's calls: who runs a command and reads its replies.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    Server getServer();
}
