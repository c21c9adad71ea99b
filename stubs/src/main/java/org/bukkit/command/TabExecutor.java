// Stand-in of Bukkit's TabExecutor, written from the plug-in's calls: executor and completer in one.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
