/*
 * Registers the plugin's commands straight into the server's command map at runtime. The
 * constructor reflectively fetches that map and PluginCommand's constructor and keeps both in
 * fields. It must therefore run, with the plugin instance already in Main.main, before
 * registerBukkitCommands. Each command is built, handed to a customizer lambda that sets its
 * description, aliases, permission and executor, and only then registered under the lowercased
 * plugin name as fallback prefix. The nested GarnetorCommand serves /garnetor: it shows version
 * info or reloads the plugin, and it offers tab completions for its first argument.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.HeadItems;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Consumer;
import org.bukkit.util.StringUtil;

public class GarnetorCommandHandler implements Listener {
    /**
     * GarnetorCommand checks this both before a reload and before offering "reload" as a
     * completion.
     */
    public static final String ADMIN_PERMISSION = "garnetor.admin";
    private final String pluginName;
    private final CommandMap commandMap;
    private final Constructor<PluginCommand> commandConstructor;

    public GarnetorCommandHandler() {
        // Lowercased with Locale.ROOT so the prefix does not change with the server's default
        // locale; a plugin named "Garnetor" yields "garnetor", so prefixed forms such as
        // "garnetor:garnetor" also resolve.
        this.pluginName = Main.main.getName().toLowerCase(Locale.ROOT);

        try {
            // Reach the server's command map and PluginCommand's non-public constructor reflectively.
            final Server server = Bukkit.getServer();
            // getDeclaredField only looks at fields declared on the server's concrete class, not
            // on its superclasses.
            final Field commandMapField = server.getClass().getDeclaredField("commandMap");

            commandMapField.setAccessible(true);
            this.commandMap = (CommandMap) commandMapField.get(server);

            this.commandConstructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            this.commandConstructor.setAccessible(true);
        } catch (Throwable throwable) {
            // Any failure, such as a missing field or denied access, propagates unchanged out of
            // the constructor, so no handler object is created.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * "garnetor" is always registered. The other commands are registered only when their settings
     * flag is true, under a name that starts with '/', and their aliases carry the plain names.
     */
    public void registerBukkitCommands() {
        // No permission is set on this command; the reload branch checks the admin permission
        // itself.
        this.registerCommand("garnetor", newCommand -> {
            PluginCommand cmd = (PluginCommand) newCommand;
            cmd.setDescription("Display information about Garnetor.");

            // One instance serves as both executor and tab completer.
            GarnetorCommand command = new GarnetorCommand();
            cmd.setExecutor(command);
            cmd.setTabCompleter(command);
        });

        registerIfEnabled("/coffee", Main.settings.coffeeCommand, newCommand -> {
            PluginCommand cmd = (PluginCommand) newCommand;
            cmd.setAliases(Arrays.asList("coffee-arc","coffee"));
            cmd.setDescription("Gives you a coffee.");
            cmd.setPermission("garnetor.coffee");

            cmd.setExecutor((commandSender, command, label, args) -> {
                // Console and other non-player senders only get a refusal, since the item needs a
                // player inventory.
                if (!(commandSender instanceof Player)) {
                    commandSender.sendMessage("Only players may execute this command.");
                    return true;
                } else {
                    final Player player = (Player) commandSender;
                    player.sendMessage(ChatColor.DARK_AQUA + "You have received a coffee.");
                    // Each call gives one skull item built from HeadItems.skinValue, with a fresh
                    // random UUID every time.
                    player.getInventory().addItem(HeadItems.createSkullItem(HeadItems.skinValue, 1, ChatColor.GOLD + "Coffee", ChatColor.GRAY + "The finest coffee in the Minecraft universe.", UUID.randomUUID()));
                    return true;
                }
            });
        });

        registerIfEnabled("/suggest", Main.settings.suggestCommand, newCommand -> {
            PluginCommand cmd = (PluginCommand) newCommand;
            cmd.setAliases(Arrays.asList("suggest"));
            cmd.setDescription("Shows link to the Garnetor suggestion page.");
            cmd.setPermission("garnetor.suggest");

            cmd.setExecutor((sender, command, label, args) -> {
                sender.sendMessage(ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Garnetor Suggestions: " + ChatColor.GRAY + "(Upvote ideas and create new ones)" + ChatColor.AQUA + ChatColor.UNDERLINE + "\nhttps://chat.example/invite\n");
                return true;
            });
        });

        registerIfEnabled("/wiki", Main.settings.wikiCommand, newCommand -> {
            PluginCommand cmd = (PluginCommand) newCommand;
            cmd.setAliases(Arrays.asList("wiki"));
            cmd.setDescription("Shows links to various helpful wikis.");
            cmd.setPermission("garnetor.wiki");

            cmd.setExecutor((sender, command, label, args) -> {
                sender.sendMessage(ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Garnetor Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://docs.example/wiki/\n");
                sender.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "FAWE Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://intellectualsites.gitbook.io/fastasyncworldedit/basic-commands/main-commands-and-permissions\n");
                sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "WorldEdit Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://worldedit.enginehub.org/\n");
                // getPlugin returns null when no plugin of that name is loaded, so the Axiom link
                // is sent only when that plugin is present; the ezEdits check below works the same
                // way.
                if(Bukkit.getServer().getPluginManager().getPlugin("AxiomPaper") != null) {
                    sender.sendMessage(ChatColor.BLUE + "" + ChatColor.BOLD + "Axiom Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://axiomdocs.moulberry.com/intro.html\n");
                }
                if(Bukkit.getServer().getPluginManager().getPlugin("ezEdits") != null) {
                    sender.sendMessage(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "ezEdits Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://ezedits.gitbook.io/ezedits\n");
                }
                return true;
            });
        });
    }

    /**
     * When the settings flag is false the command is never created or registered, so its name and
     * aliases stay free in the command map.
     */
    private void registerIfEnabled(String name, boolean condition, Consumer<Command> customizer) {
        if (condition) {
            this.registerCommand(name, customizer);
        }
    }

    private void registerCommand(String name, Consumer<Command> customizer) {
        try {
            // Main.main becomes the owning plugin of the new command.
            final PluginCommand command = commandConstructor.newInstance(name, Main.main);
            // The customizer must run before register, because the command map records the name
            // and aliases at registration time.
            customizer.accept(command);
            commandMap.register(pluginName, command);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /** Rethrows the given throwable unchanged, without declaring or wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased at runtime, so it never fails and the original
        // throwable is thrown as is. Declaring RuntimeException as the return type only lets
        // callers write throw sneakyThrow(...), which the compiler treats as ending the branch.
        throw (T) throwable;
    }

    /**
     * Handles /garnetor. Arguments are matched against the alias sets without regard to case, so "VER"
     * shows the info.
     */
    static class GarnetorCommand implements TabExecutor {
        /**
         * HashSet gives no fixed order, which is why completions are sorted before they are
         * returned.
         */
        private final Set<String> infoAliases = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("info", "information", "ver", "version")));
        private final Set<String> reloadAliases = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("reload")));

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // With no arguments the command behaves as "/garnetor info"; any arguments after the
            // first are ignored.
            final String arg = args.length == 0 ? "info" : args[0];
            // Only the lowercased copy is matched; the original text is echoed in the
            // unknown-argument message, e.g. "Foo" prints "Unknown argument: Foo".
            final String alias = arg.toLowerCase(Locale.ROOT);

            if (this.infoAliases.contains(alias)) {
                sender.sendMessage(Main.prefix + "This server is running " + ChatColor.AQUA + ChatColor.BOLD + "Garnetor " + ChatColor.AQUA + "v" + ChatColor.DARK_AQUA + Main.main.getDescription().getVersion());
                sender.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "Garnetor Wiki: " + ChatColor.WHITE + ChatColor.UNDERLINE + "http://legacy-wiki.example");
                sender.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "Patreon: " + ChatColor.WHITE + ChatColor.UNDERLINE + "https://donate.example/project");
            } else if (this.reloadAliases.contains(alias)) {
                // Without garnetor.admin the sender gets a refusal and no reload happens.
                if (!sender.hasPermission(GarnetorCommandHandler.ADMIN_PERMISSION)) {
                    sender.sendMessage(Main.prefix + "You do not have permission to do this.");
                    return true;
                } else {
                    Main.main.getLogger().info("Reloading Garnetor...");
                    // The confirmation is sent only after reload returns; an exception from reload
                    // ends the command without the message.
                    Main.main.reload();
                    sender.sendMessage(Main.prefix + "Garnetor has reloaded.");
                }
            } else {
                sender.sendMessage(Main.prefix + "Unknown argument: " + arg);
            }
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
            final List<String> completions = new ArrayList<>();
            // The last argument is the word being typed; with no arguments it is empty, which
            // prefix-matches every alias.
            final String current = args.length == 0 ? "" : args[args.length - 1];

            // Completions are offered only for the first argument. copyPartialMatches matches
            // prefixes without regard to case, so "V" yields "ver" and "version", and "re" yields
            // "reload" only for admins.
            if (args.length == 1) {
                StringUtil.copyPartialMatches(current, this.infoAliases, completions);
                if (sender.hasPermission(GarnetorCommandHandler.ADMIN_PERMISSION)) {
                    StringUtil.copyPartialMatches(current, this.reloadAliases, completions);
                }
            }
            // Sorting also gives a stable order across calls.
            completions.sort(String.CASE_INSENSITIVE_ORDER);
            return completions;
        }
    }
}
