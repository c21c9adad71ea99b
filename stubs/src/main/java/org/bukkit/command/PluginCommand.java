// Stand-in of Bukkit's PluginCommand, written from the plug-in's calls: a command owned by a plug-in, run by its
// executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Messages the sender and returns true, unlike Bukkit, which throws a CommandException for
        // a disabled plugin.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": " + owner.getName() + " is disabled.");
            return true;
        }
        if (!testPermission(sender)) {
            return true;
        }
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(getUsage());
            return false;
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // There is no fallback to an executor that is a TabCompleter, unlike Bukkit.
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}
