// Stand-in of Bukkit's CommandMap, written from the plug-in's calls; the host's map is craftbukkit.HeadlessCommandMap.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    /** Registers the command under its name, its aliases and "fallbackPrefix:name"; false if the name was taken. */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    /** Runs a command line (no leading slash); false when no command has that name. */
    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String commandLine);
}
