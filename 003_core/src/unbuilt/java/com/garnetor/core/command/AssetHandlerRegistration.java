/*
 * Registers three asset commands, save, load and remove, with a Piston CommandManager, and runs
 * each one by calling the matching method on an AssetHandler. Callers first supply the manager,
 * the handler, the permission-condition generator and, if they want, call listeners through the
 * chained setters. They then call build, which gives each command an alias, a description, one
 * name argument, an action and a condition taken from the handler method. At run time each action
 * finds the handler method by reflection and tells listeners before the call. It then reads
 * injected values and the name argument, calls the handler, and tells listeners after success or
 * after a throw.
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

public final class AssetHandlerRegistration implements CommandRegistration<AssetHandler>,
        CommandPermissionsConditionGenerator.Registration {
    /**
     * Key for the name argument's value type, shared by all three argument parts and their extract
     * methods.
     */
    private static final Key<String> stringKey = Key.of(String.class);

    private static final Key<Player> playerKey = Key.of(Player.class);

    /**
     * The Selection qualifier makes this key look up the region injected as the player's
     * selection, not any Region injected without that qualifier.
     */
    private static final Key<Region> regionSelectionKey = Key.of(Region.class, Selection.class);

    private static final Key<EditSession> editSessionKey = Key.of(EditSession.class);

    private static final Key<InjectedValueAccess> injectedValueAccessKey = Key.of(InjectedValueAccess.class);

    /**
     * These four fields are set by the chained setters and read by build and the command actions,
     * so build needs the manager and generator set first or it throws a NullPointerException.
     */
    private CommandManager commandManager;
    private AssetHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    /**
     * Starts empty so the actions can notify listeners even when the listeners setter is never
     * called.
     */
    private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

    /**
     * One string argument whose default is an empty value list; extractSaveName reads it as a
     * single string.
     */
    private final CommandArgument saveNamePart = CommandParts.arg(
                                                 TranslatableComponent.of("name"),
                                                 TextComponent.of("asset file name")
                                                 )
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(stringKey))
        .build();

    private final CommandArgument loadNamePart = CommandParts.arg(
                                                 TranslatableComponent.of("name"),
                                                 TextComponent.of("asset name")
                                                 )
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(stringKey))
        .build();

    /**
     * Unlike the save and load parts, this argument is marked variable, but extractRemoveName
     * still reads it with asSingle.
     */
    private final CommandArgument removeNamePart = CommandParts.arg(
                                                   TranslatableComponent.of("name"),
                                                   TextComponent.of("name")
                                                   )
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(stringKey))
        .variable(true)
        .build();

    /**
     * Private so that instances only come from builder.
     */
    private AssetHandlerRegistration() {}

    /**
     * Returns a fresh, empty instance each time; nothing is registered until build runs.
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
        // Copies the collection, so later changes to the caller's collection do not reach the
        // actions; Guava's copyOf throws on null elements.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    public void build() {
        // Each register call gives the command a primary name and a lambda that sets up its
        // builder; build registers all three commands on every call.
        commandManager.register(
            "save",
            b -> {
                b.aliases(ImmutableList.of("s"));
                b.description(TextComponent.of("Save assets."));
                b.parts(ImmutableList.of(saveNamePart));
                b.action(this::cmdSave);
                // The name and the parameter type array must match the handler method's
                // declaration exactly and in order, or the lookup fails and the condition cannot
                // be made.
                Method commandMethod = RegistrationUtil.getCommandMethod(
                    AssetHandler.class,
                    "assetSaveCommand",
                    new Class[]{
                        Player.class,
                        Region.class,
                        EditSession.class,
                        String.class,
                        InjectedValueAccess.class
                    }
                );
                // The condition comes from the handler method, so permission rules stay with that
                // method and not here.
                Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
                b.condition(condition);
            }
        );
        commandManager.register(
            "load",
            b -> {
                b.aliases(ImmutableList.of("l"));
                b.description(TextComponent.of("Load assets."));
                b.parts(ImmutableList.of(loadNamePart));
                b.action(this::cmdLoad);
                // Load uses only player, edit session and name, so its signature array has three
                // entries and no region or context.
                Method commandMethod = RegistrationUtil.getCommandMethod(
                    AssetHandler.class,
                    "assetLoadCommand",
                    new Class[]{
                        Player.class,
                        EditSession.class,
                        String.class
                    }
                );
                Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
                b.condition(condition);
            }
        );
        commandManager.register(
            "remove",
            b -> {
                b.aliases(ImmutableList.of("r"));
                b.description(TextComponent.of("Remove assets."));
                b.parts(ImmutableList.of(removeNamePart));
                b.action(this::cmdRemove);
                Method commandMethod = RegistrationUtil.getCommandMethod(
                    AssetHandler.class,
                    "assetRemoveCommand",
                    new Class[]{
                        Player.class,
                        EditSession.class,
                        String.class
                    }
                );
                Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
                b.condition(condition);
            }
        );
    }

    /**
     * The reflective lookup is repeated on every call so that the listeners get the same Method
     * object that build used for the condition.
     */
    private int cmdSave(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetSaveCommand", new Class[]{
            Player.class,
            Region.class,
            EditSession.class,
            String.class,
            InjectedValueAccess.class
        });
        // Listeners are told before the injected values are read, so a missing value fails inside
        // the try below and still reaches listenersAfterThrow.
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Java evaluates the arguments left to right, so if both the player and the region are
            // missing, the player lookup runs first.
            containerInstance.assetSaveCommand(
                extractPlayer(parameters),
                extractRegion(parameters),
                extractEditSession(parameters),
                extractSaveName(parameters),
                extractContext(parameters)
            );
            // The handler's return value is not used, so a call that completes always reports 1.
            int result = 1;

            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * This method declares no checked exceptions, so the precise rethrow below compiles only while
     * the assetLoadCommand call throws none.
     */
    private int cmdLoad(CommandParameters parameters) {
        Method cmdMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetLoadCommand", new Class[]{
            Player.class,
            EditSession.class,
            String.class
        });
        // The before, after-success and after-throw listener steps follow the same order as in
        // cmdSave.
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.assetLoadCommand(
                extractPlayer(parameters),
                extractEditSession(parameters),
                extractLoadName(parameters)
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
     * Same flow as cmdLoad, but it calls assetRemoveCommand and reads the name through
     * removeNamePart.
     */
    private int cmdRemove(CommandParameters parameters) {
        Method cmdMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetRemoveCommand", new Class[]{
            Player.class,
            EditSession.class,
            String.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.assetRemoveCommand(
                extractPlayer(parameters),
                extractEditSession(parameters),
                extractRemoveName(parameters)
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
     * Passes the key and the label "player" to requireOptional together with the Optional from
     * injectedValue, and returns the Player that requireOptional gives back.
     */
    private Player extractPlayer(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(playerKey, "player", parameters.injectedValue(playerKey));
    }

    /**
     * Uses the Selection-qualified key, so an injected Region without that qualifier is not picked
     * up here.
     */
    private Region extractRegion(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(regionSelectionKey, "region", parameters.injectedValue(regionSelectionKey));
    }

    private EditSession extractEditSession(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(editSessionKey, "editSession", parameters.injectedValue(editSessionKey));
    }

    /**
     * Reads this command's own argument part, so the save, load and remove names never come from
     * each other's parts even though each part is named "name".
     */
    private String extractSaveName(CommandParameters parameters) {
        return saveNamePart.value(parameters).asSingle(stringKey);
    }

    /**
     * Reads the InjectedValueAccess as an injected value under its own key and passes it to the
     * save handler.
     */
    private InjectedValueAccess extractContext(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(injectedValueAccessKey, "context", parameters.injectedValue(injectedValueAccessKey));
    }

    private String extractLoadName(CommandParameters parameters) {
        return loadNamePart.value(parameters).asSingle(stringKey);
    }

    private String extractRemoveName(CommandParameters parameters) {
        return removeNamePart.value(parameters).asSingle(stringKey);
    }
}
