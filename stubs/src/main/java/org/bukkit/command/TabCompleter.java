// Stand-in of Bukkit's TabCompleter, written from the plug-in's calls: completes a command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
