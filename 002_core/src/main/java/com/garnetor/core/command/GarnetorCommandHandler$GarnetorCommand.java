package com.garnetor.core.command;

import com.garnetor.core.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.util.StringUtil;

/**
 * Handles /garnetor. Arguments are matched against the alias sets without regard to case, so "VER"
 * shows the info.
 */
class GarnetorCommandHandler$GarnetorCommand implements TabExecutor {
    private final Set<String> infoAliases = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("info", "information", "ver", "version")));
    private final Set<String> reloadAliases = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("reload")));

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, the command behaves as "info".
        final String arg = args.length == 0 ? "info" : args[0];
        final String alias = arg.toLowerCase(Locale.ROOT);

        if (this.infoAliases.contains(alias)) {
            sender.sendMessage(Main.prefix + "This server is running " + ChatColor.AQUA + ChatColor.BOLD + "Garnetor " + ChatColor.AQUA + "v" + ChatColor.DARK_AQUA + Main.main.getDescription().getVersion());
            sender.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "Garnetor Wiki: " + ChatColor.WHITE + ChatColor.UNDERLINE + "http://legacy-wiki.example");
            sender.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "Patreon: " + ChatColor.WHITE + ChatColor.UNDERLINE + "https://donate.example/project");
        } else if (this.reloadAliases.contains(alias)) {
            // Reload needs the admin permission. Tab completion also leaves "reload" out for
            // senders without it.
            if (!sender.hasPermission(GarnetorCommandHandler.ADMIN_PERMISSION)) {
                sender.sendMessage(Main.prefix + "You do not have permission to do this.");
                return true;
            } else {
                Main.main.getLogger().info("Reloading Garnetor...");
                Main.main.reload();
                sender.sendMessage(Main.prefix + "Garnetor has reloaded.");
            }
        } else {
            // The argument is echoed as typed, in its original case.
            sender.sendMessage(Main.prefix + "Unknown argument: " + arg);
        }
        // Always returns true, so Bukkit never shows usage text, even for an unknown argument.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        final List<String> completions = new ArrayList<>();
        final String current = args.length == 0 ? "" : args[args.length - 1];

        // Only the first argument is completed. Later positions get an empty list.
        if (args.length == 1) {
            StringUtil.copyPartialMatches(current, this.infoAliases, completions);
            if (sender.hasPermission(GarnetorCommandHandler.ADMIN_PERMISSION)) {
                StringUtil.copyPartialMatches(current, this.reloadAliases, completions);
            }
        }
        completions.sort(String.CASE_INSENSITIVE_ORDER);
        return completions;
    }
}
