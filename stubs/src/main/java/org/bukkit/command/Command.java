// Stand-in of Bukkit's Command, written from the plug-in's calls: a named command with aliases and a permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description = "";
    private String usage;
    private String permission;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Always empty, unlike Bukkit, whose default offers matching online player names.
        return List.of();
    }

    public String getName() {
        return name;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** True when the sender may run this command; tells the sender otherwise. */
    public boolean testPermission(CommandSender sender) {
        // The permission is checked as one node, unlike Bukkit, which accepts any of
        // semicolon-separated nodes.
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage("\u00A7cYou do not have permission to use this command.");
        return false;
    }
}
