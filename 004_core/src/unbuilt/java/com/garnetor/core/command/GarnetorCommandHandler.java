/*
 * Registers the plugin's chat commands at runtime without declaring them in the plugin descriptor.
 * The constructor reflectively fetches the server's command map and PluginCommand's two-argument
 * constructor; both must be in place before registerBukkitCommands runs. Each command is then
 * created, configured by a lambda (description, aliases, permission, executor) and registered with
 * the plugin's lowercased name as its fallback prefix. Three commands depend on boolean settings,
 * while the main command is always registered and dispatches its first argument through a nested
 * TabExecutor.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.HeadUtil;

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
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Consumer;
import org.bukkit.util.StringUtil;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GarnetorCommandHandler {

    /**
     * Required for the reload branch and for "reload" to show up in tab completion; the rest of
     * the main command needs no permission.
     */
    public static final String ADMIN_PERMISSION = "garnetor.admin";

    /**
     * Namespace passed to the command map, so each command also answers to "prefix:name". For
     * example, a plugin named "Garnetor" gives "garnetor:garnetor".
     */
    private final String fallback;
    private final CommandMap commandMap;
    /**
     * Made accessible once here so that setup can call newInstance for every command.
     */
    private final Constructor<PluginCommand> pluginCommandConstructor;

    public GarnetorCommandHandler() throws ReflectiveOperationException {
        fallback = Main.main.getName().toLowerCase(Locale.ROOT);

        // The server's command map is not exposed by the API, so it is read reflectively
        Server server = Bukkit.getServer();
        // getDeclaredField only looks at fields declared on the runtime server class itself. If
        // that class has no such field, NoSuchFieldException escapes the constructor and no
        // handler is built.
        Field commandMapField = server.getClass().getDeclaredField("commandMap");
        commandMapField.setAccessible(true);
        this.commandMap = (CommandMap) commandMapField.get(server);

        pluginCommandConstructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        pluginCommandConstructor.setAccessible(true);
    }

    /**
     * Each command is registered as soon as its setup call finishes. If a reflective call fails
     * partway through, the commands already set up stay registered.
     */
    public void registerBukkitCommands() throws ReflectiveOperationException {
        setup("garnetor", cmd -> {
            cmd.setDescription("Display information about Garnetor.");
            GarnetorCommand garnetor = new GarnetorCommand();
            cmd.setExecutor(garnetor);
            cmd.setTabCompleter(garnetor);
        });
        // The primary name carries a leading slash, so players type "//coffee", and the aliases
        // provide "/coffee" and "/coffee-arc". If the setting is false, none of these is
        // registered.
        setup("/coffee", Main.settings.coffeeCommand, cmd -> {
            cmd.setAliases(Arrays.asList("coffee-arc", "coffee"));
            cmd.setDescription("Gives you a coffee.");
            cmd.setPermission("garnetor.coffee");
            // Only players are accepted, because the reward goes into an inventory; other senders
            // get a message and still return true.
            cmd.setExecutor((sender, c, label, args) -> {
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players may execute this command.");
                    return true;
                }

                Player player = (Player) sender;
                player.sendMessage(ChatColor.DARK_AQUA + "You have received a coffee.");
                // A fresh random UUID is passed on every use, so each call builds its head item
                // with a new id.
                player.getInventory().addItem(
                        HeadUtil.create(HeadUtil.coffeeBase64, 1, ChatColor.GOLD + "Coffee",
                                ChatColor.GRAY + "The finest coffee in the Minecraft universe.", UUID.randomUUID())
                );
                return true;
            });
        });
        setup("/suggest", Main.settings.suggestCommand, cmd -> {
            cmd.setAliases(Arrays.asList("suggest"));
            cmd.setDescription("Shows link to the Garnetor suggestion page.");
            cmd.setPermission("garnetor.suggest");
            cmd.setExecutor((sender, c, label, args) -> {
                sender.sendMessage(ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Garnetor Suggestions: " + ChatColor.GRAY + "(Upvote ideas and create new ones)" + ChatColor.AQUA + "" + ChatColor.UNDERLINE + "\nhttps://chat.example/suggestions\n");
                return true;
            });
        });
        setup("/wiki", Main.settings.wikiCommand, cmd -> {
            cmd.setAliases(Arrays.asList("wiki"));
            cmd.setDescription("Shows links to various helpful wikis.");
            cmd.setPermission("garnetor.wiki");
            cmd.setExecutor((sender, c, label, args) -> {
                sender.sendMessage(ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Garnetor Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "http://wiki.builder-docs.example\n");
                sender.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "FAWE Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://intellectualsites.gitbook.io/fastasyncworldedit/basic-commands/main-commands-and-permissions\n");
                sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "WorldEdit Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://worldedit.enginehub.org/\n");
                // getPlugin returns null when no plugin with that name is loaded, so these extra
                // links only appear on servers that have those plugins.
                if (Bukkit.getServer().getPluginManager().getPlugin("AxiomPaper") != null) {
                    sender.sendMessage(ChatColor.BLUE + "" + ChatColor.BOLD + "Axiom Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://axiomdocs.moulberry.com/intro.html\n");
                }
                if (Bukkit.getServer().getPluginManager().getPlugin("ezEdits") != null) {
                    sender.sendMessage(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "ezEdits Wiki:\n" + ChatColor.AQUA + ChatColor.UNDERLINE + "https://ezedits.gitbook.io/ezedits\n");
                }
                return true;
            });
        });
    }

    /**
     * Disabled commands are skipped entirely rather than registered and blocked, so they are
     * absent from the command map and from completion.
     */
    private void setup(String name, boolean isEnabled, Consumer<PluginCommand> consumer) throws ReflectiveOperationException {
        if (isEnabled) setup(name, consumer);
    }

    /**
     * The consumer must run before register, because the command map reads the name and aliases
     * when the command is registered; aliases set afterwards would not be picked up.
     */
    private void setup(String name, Consumer<PluginCommand> consumer) throws ReflectiveOperationException {
        PluginCommand cmd = pluginCommandConstructor.newInstance(name, Main.main);
        consumer.accept(cmd);
        commandMap.register(fallback, cmd);
    }

    /**
     * Executor and tab completer for the main command, keyed on its first argument.
     */
    private static class GarnetorCommand implements TabExecutor {

        private final Set<String> versionArgs;
        private final Set<String> reloadArgs;

        public GarnetorCommand() {
            // Unmodifiable sets are used both as dispatch lookups and as completion sources, so
            // whatever is listed here is exactly what can be executed and suggested.
            this.versionArgs = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("info", "information", "ver", "version")));
            this.reloadArgs = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("reload")));
        }

        @Override
        public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command, @NonNull String label, @NonNull String[] args) {
            // With no arguments, "/garnetor" behaves like "/garnetor info".
            String first = args.length == 0 ? "info" : args[0];
            // Matching is case-insensitive, so "VERSION" and "version" both show the info. The
            // unknown-argument reply echoes the original casing in first.
            String arg = first.toLowerCase(Locale.ROOT);
            if (versionArgs.contains(arg)) {
                sendVersionInfo(sender);
            } else if (reloadArgs.contains(arg)) {
                reload(sender);
            } else {
                sender.sendMessage(Main.prefix + "Unknown argument: " + first);
            }
            // Always returning true keeps Bukkit from printing the command's usage text, even for
            // unknown arguments.
            return true;
        }

        private void sendVersionInfo(CommandSender sender) {
            sender.sendMessage(Main.prefix + "This server is running " + ChatColor.AQUA + ChatColor.BOLD + "Garnetor " + ChatColor.AQUA + "v" + ChatColor.DARK_AQUA + Main.main.getDescription().getVersion());
            sender.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "Garnetor Wiki: " + ChatColor.WHITE + ChatColor.UNDERLINE + "http://wiki.builder-docs.example");
            sender.sendMessage(Main.prefix + ChatColor.DARK_AQUA + "Patreon: " + ChatColor.WHITE + ChatColor.UNDERLINE + "https://donate.example/supporter");
        }

        private void reload(CommandSender sender) {
            // "/garnetor" itself has no permission, so everyone can see the version info. Only the
            // reload branch is restricted, and it is checked here.
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sender.sendMessage(Main.prefix + "You do not have permission to do this.");
                return;
            }
            Main.main.getLogger().info("Reloading Garnetor...");
            // The log line comes before the reload and the sender's confirmation after it, so the
            // confirmation is only sent once Main.main.reload() returns without throwing.
            Main.main.reload();
            sender.sendMessage(Main.prefix + "Garnetor has reloaded.");
        }

        @Override
        public List<String> onTabComplete(@NonNull CommandSender sender, @NonNull Command command, @NonNull String label, @NonNull String[] args) {
            List<String> suggestions = new ArrayList<>();
            // Suggestions are made only for the first argument. For example, args {"re"} yields
            // "reload" for admins and nothing for others, and any later argument yields an empty
            // list.
            String last = args.length == 0 ? "" : args[args.length - 1];
            if (args.length == 1) {
                StringUtil.copyPartialMatches(last, versionArgs, suggestions);
                if (sender.hasPermission(ADMIN_PERMISSION)) {
                    StringUtil.copyPartialMatches(last, reloadArgs, suggestions);
                }
            }
            // Both sources are HashSets with no defined iteration order, so the sort gives a
            // stable alphabetical list regardless of case.
            suggestions.sort(String.CASE_INSENSITIVE_ORDER);
            return suggestions;
        }
    }
}
