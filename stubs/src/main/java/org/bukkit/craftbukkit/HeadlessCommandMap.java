// The host's CommandMap (stand-in, written from the plug-in's calls): commands by label, alias and
// "prefix:label"; a command line runs the command its first word names.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

public final class HeadlessCommandMap implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();
    private final Logger logger;

    public HeadlessCommandMap(Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + label, command);
        boolean registered = known.putIfAbsent(label, command) == null;
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            known.putIfAbsent(a, command);
            known.putIfAbsent(prefix + ":" + a, command);
        }
        return registered;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        // Runtime exceptions are logged and reported to the sender, unlike Bukkit, which wraps
        // them in a thrown CommandException.
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while running this command.");
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            // Offers every matching label, prefixed ones too, unlike Bukkit, which skips commands
            // the sender lacks permission for.
            StringUtil.copyPartialMatches(commandLine, known.keySet(), labels);
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        Command command = getCommand(commandLine.substring(0, space));
        if (command == null) {
            return List.of();
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, commandLine.substring(0, space), args);
    }
}
