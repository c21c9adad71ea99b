/*
 * Wires three AssetHandler methods to Piston commands named save, load and remove, with the
 * aliases s, l and r. Get an instance from builder(), set the command manager, the handler
 * instance and the permission generator, optionally set listeners, and then call build to
 * register. At registration each command gets a condition made from the handler Method found by
 * reflection. At call time its action finds that same Method again, notifies listeners around the
 * handler call, and fills the handler arguments from injected values and parsed parts.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.util.formatting.text.TranslatableComponent;

import java.lang.reflect.Method;
import java.util.Collection;

import org.enginehub.piston.Command;
import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandCallListener;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

/**
 * Registers the save, load and remove asset commands with a Piston command manager. Each command
 * extracts its arguments and injected values, then calls the matching AssetHandler method.
 */
public final class AssetHandlerRegistration implements CommandRegistration<AssetHandler>, CommandPermissionsConditionGenerator.Registration {
    /**
     * The same key declares the value type of all three name parts and is used again by asSingle
     * and asMultiple when the names are read back.
     */
    private static final Key<String> string_Key = Key.of(String.class);
    /**
     * These keys name values injected into each command call, not parsed from text. The extract
     * helpers pass each key with the matching injected value to requireOptional.
     */
    private static final Key<Player> player_Key = Key.of(Player.class);
    /**
     * The Selection qualifier makes this key resolve to the player's current selection, not just
     * any Region value.
     */
    private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);
    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);
    private static final Key<InjectedValueAccess> injectedValueAccess_Key = Key.of(InjectedValueAccess.class);

    /**
     * Builder state. Each setter overwrites its field and returns this, so calling a setter again
     * replaces the earlier value.
     */
    private CommandManager commandManager;
    private AssetHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    /**
     * Starts empty so that build works even when listeners() is never called.
     */
    private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

    /**
     * Unlike the load and remove names, this one defaults to an empty list rather than to one
     * empty string, so an omitted save name yields no value at all.
     */
    private final CommandArgument saveNamePart = CommandParts.arg(
                TranslatableComponent.of("name"),
                TextComponent.of("asset file name")
            )
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(string_Key))
            .build();
    /**
     * The -c and -f flags take no value. Only their presence is read, through in(parameters).
     */
    private final NoArgCommandFlag centerPart = CommandParts.flag(
                'c',
                TextComponent.of("The -c flag centers the origin to the center of structure")
            )
            .build();
    private final NoArgCommandFlag floorPart = CommandParts.flag(
                'f',
                TextComponent.of("The -f flag places the origin to the bottom of structure")
            )
            .build();
    /**
     * When the name is omitted, the load handler receives an empty string rather than null.
     */
    private final CommandArgument loadNamePart = CommandParts.arg(
                TranslatableComponent.of("name"),
                TextComponent.of("asset name")
            )
            .defaultsTo(ImmutableList.of(""))
            .ofTypes(ImmutableList.of(string_Key))
            .build();
    /**
     * variable(true) lets the name take several words. extract$removeName joins them into one
     * string, and when the name is omitted the result is the default empty string.
     */
    private final CommandArgument removeNamePart = CommandParts.arg(
                TranslatableComponent.of("name"),
                TextComponent.of("name")
            )
            .defaultsTo(ImmutableList.of(""))
            .ofTypes(ImmutableList.of(string_Key))
            .variable(true)
            .build();

    /**
     * Create instances through builder(). commandManager, containerInstance and
     * commandPermissionsConditionGenerator must all be set before build(), because build
     * dereferences each of them.
     */
    private AssetHandlerRegistration() {
    }

    /**
     * Each call returns a separate, unconfigured instance with no shared state.
     */
    public static AssetHandlerRegistration builder() {
        return new AssetHandlerRegistration();
    }

    @Override
    public AssetHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public AssetHandlerRegistration containerInstance(AssetHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public AssetHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public AssetHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        // copyOf takes a snapshot, so later changes to the caller's collection do not reach the
        // commands. Guava's copyOf also throws on a null element.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * Every field must already be set. The permission generator is used here, while
     * containerInstance and listeners are used later, when a command runs.
     */
    public void build() {
        commandManager.register("save",
                b -> {
                    b.aliases(ImmutableList.of("s"));
                    b.description(TextComponent.of("Save assets."));
                    b.parts(ImmutableList.of(
                            saveNamePart,
                            centerPart,
                            floorPart
                    ));
                    // The method reference is bound to this, so the action reads containerInstance
                    // and listeners each time it runs. A later listeners() call therefore changes
                    // what existing commands notify.
                    b.action(this::cmd$save);
                    // The method name and parameter list must match AssetHandler.assetSaveCommand
                    // exactly. The permission condition below is generated from the Method found
                    // here, so a mismatch means the permission is not applied.
                    Method commandMethod = RegistrationUtil.getCommandMethod(
                            AssetHandler.class,
                            "assetSaveCommand", new Class[] {
                                    com.sk89q.worldedit.entity.Player.class,
                                    com.sk89q.worldedit.regions.Region.class,
                                    com.sk89q.worldedit.EditSession.class,
                                    String.class,
                                    boolean.class,
                                    boolean.class,
                                    org.enginehub.piston.inject.InjectedValueAccess.class
                            });
                    // The condition is built once during registration, from the Method looked up
                    // just above.
                    Command.Condition condition = this.commandPermissionsConditionGenerator.generateCondition(commandMethod);
                    b.condition(condition);
                }
        );
        commandManager.register("load",
                b -> {
                    b.aliases(ImmutableList.of("l"));
                    b.description(TextComponent.of("Load assets."));
                    b.parts(ImmutableList.of(
                            loadNamePart
                    ));
                    b.action(this::cmd$load);
                    // Load and remove use the same parameter list, (Player, EditSession, String),
                    // and differ only in the method name. Each lookup must stay in step with its
                    // cmd$ method.
                    Method commandMethod = RegistrationUtil.getCommandMethod(
                            AssetHandler.class,
                            "assetLoadCommand", new Class[] {
                                    com.sk89q.worldedit.entity.Player.class,
                                    com.sk89q.worldedit.EditSession.class,
                                    String.class
                            });
                    Command.Condition condition = this.commandPermissionsConditionGenerator.generateCondition(commandMethod);
                    b.condition(condition);
                }
        );
        commandManager.register("remove",
                b -> {
                    b.aliases(ImmutableList.of("r"));
                    b.description(TextComponent.of("Remove assets."));
                    b.parts(ImmutableList.of(
                            removeNamePart
                    ));
                    b.action(this::cmd$remove);
                    Method commandMethod = RegistrationUtil.getCommandMethod(
                            AssetHandler.class,
                            "assetRemoveCommand", new Class[] {
                                    com.sk89q.worldedit.entity.Player.class,
                                    com.sk89q.worldedit.EditSession.class,
                                    String.class
                            });
                    Command.Condition condition = this.commandPermissionsConditionGenerator.generateCondition(commandMethod);
                    b.condition(condition);
                }
        );
    }
    /**
     * Listeners receive a before-call event. After that, they receive exactly one of after-call or
     * after-throw. A successful run returns 1.
     */
    private int cmd$save(CommandParameters parameters) throws WorldEditException {
        // This lookup must use the same signature as the one in build, so that listeners see the
        // same Method the condition was generated from.
        final Method cmdMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetSaveCommand", new Class[] {
                com.sk89q.worldedit.entity.Player.class,
                com.sk89q.worldedit.regions.Region.class,
                com.sk89q.worldedit.EditSession.class,
                String.class,
                boolean.class,
                boolean.class,
                org.enginehub.piston.inject.InjectedValueAccess.class
        });
        // Arguments are extracted inside the try below, so a missing injected value is also
        // reported to listeners through listenersAfterThrow.
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.assetSaveCommand(
                    extract$player(parameters),
                    extract$region(parameters),
                    extract$editSession(parameters),
                    extract$name(parameters),
                    extract$center(parameters),
                    extract$floor(parameters),
                    extract$context(parameters)
            );
            // Success is fixed at 1. The handler call has no effect on the returned count.
            int result = 1;
            // This notification is inside the try, so if a listener throws here, the catch also
            // sends an after-throw event for the same call.
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            // Rethrowing a Throwable compiles here because the try body can only throw unchecked
            // exceptions or WorldEditException, which the method declares.
            throw t;
        }
    }

    /**
     * Unlike cmd$save, this declares no checked exception. The rethrow of Throwable below compiles
     * only because nothing in the try body throws a checked exception.
     */
    private int cmd$load(CommandParameters parameters) {
        // The Method is looked up on every call, not cached, with the same signature that build
        // used for the condition.
        final Method cmdMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetLoadCommand", new Class[] {
                com.sk89q.worldedit.entity.Player.class,
                com.sk89q.worldedit.EditSession.class,
                String.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.assetLoadCommand(
                    extract$player(parameters),
                    extract$editSession(parameters),
                    extract$loadName(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Same listener protocol as cmd$load. The handler receives the space-joined remove name.
     */
    private int cmd$remove(CommandParameters parameters) {
        final Method cmdMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetRemoveCommand", new Class[] {
                com.sk89q.worldedit.entity.Player.class,
                com.sk89q.worldedit.EditSession.class,
                String.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.assetRemoveCommand(
                    extract$player(parameters),
                    extract$editSession(parameters),
                    extract$removeName(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    private com.sk89q.worldedit.entity.Player extract$player(CommandParameters parameters) {
        // Fails when no player was injected, for example when the command comes from a non-player
        // actor.
        return RegistrationUtil.requireOptional(player_Key, "player", parameters.injectedValue(player_Key));
    }

    private com.sk89q.worldedit.regions.Region extract$region(CommandParameters parameters) {
        // Reads the selection through the Selection-qualified key. It fails in the same way as the
        // player lookup when no such value is injected.
        return RegistrationUtil.requireOptional(region_selection_Key, "region", parameters.injectedValue(region_selection_Key));
    }

    private com.sk89q.worldedit.EditSession extract$editSession(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(editSession_Key, "editSession", parameters.injectedValue(editSession_Key));
    }

    /**
     * Returns the single save name. When it is omitted, the part's default is an empty list.
     */
    private String extract$name(CommandParameters parameters) {
        return this.saveNamePart.value(parameters)
                .asSingle(string_Key);
    }

    private boolean extract$center(CommandParameters parameters) {
        // This is true only when -c was given. -f is read the same way, and both may be present
        // together.
        return this.centerPart.in(parameters);
    }

    private boolean extract$floor(CommandParameters parameters) {
        return this.floorPart.in(parameters);
    }

    /**
     * Hands the whole injected-value store to the save handler, so the handler can look up more
     * values by key itself.
     */
    private org.enginehub.piston.inject.InjectedValueAccess extract$context(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(injectedValueAccess_Key, "context", parameters.injectedValue(injectedValueAccess_Key));
    }

    /**
     * Returns an empty string when no load name was given, because of the part's default.
     */
    private String extract$loadName(CommandParameters parameters) {
        return this.loadNamePart.value(parameters)
                .asSingle(string_Key);
    }

    private String extract$removeName(CommandParameters parameters) {
        // Words are joined with single spaces. Input "old stone tower" gives "old stone tower" as
        // one string, and the default list [""] gives "".
        return String.join(" ", this.removeNamePart.value(parameters)
                .asMultiple(string_Key));
    }

}
