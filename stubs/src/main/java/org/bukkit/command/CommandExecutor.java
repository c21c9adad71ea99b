// Stand-in of Bukkit's CommandExecutor, written from the plug-in's calls: runs a command.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
