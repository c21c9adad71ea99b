/*
 * Registers a command named "fixconnect" with a Piston CommandManager and routes each call to
 * FixConnectHandler.fixconnect. The caller configures the registration with the fluent setters and
 * then calls build. build reads the command manager and the permission generator, and the action
 * it installs later reads the handler instance and the listener list. For each call,
 * cmd$fixconnect finds the handler method by reflection and tells the listeners before the call.
 * It then runs the handler with the player, the selected region, the edit session and the
 * injected-value access taken from the parameters, and tells the listeners about success or about
 * the throw.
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

public final class FixConnectHandlerRegistration implements CommandRegistration<FixConnectHandler>,
        CommandPermissionsConditionGenerator.Registration {

    private CommandManager commandManager;
    private FixConnectHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    /**
     * Starts empty, so calls still work and notify nobody if listeners() is never called.
     */
    private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

    /**
     * Instances are created only through builder().
     */
    private FixConnectHandlerRegistration() {
    }

    public static FixConnectHandlerRegistration builder() {
        return new FixConnectHandlerRegistration();
    }

    @Override
    public FixConnectHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public FixConnectHandlerRegistration containerInstance(FixConnectHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public FixConnectHandlerRegistration commandPermissionsConditionGenerator(
            CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public FixConnectHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        // Guava's copyOf takes a snapshot, so later changes to the caller's collection do not
        // reach the registered listeners; a null element makes it throw.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    public void build() {
        final String commandName = "fixconnect";
        // commandManager must be set before build is called, and the permission generator must be
        // set before this lambda runs, or the call on the null field throws a
        // NullPointerException.
        commandManager.register(commandName, b -> {
            b.aliases(ImmutableList.of(
                    "/fixconnections",
                    "/fixconnect",
                    "/fc"
            ));
            b.description(TextComponent.of(
                    "Fixes block connections within your selection"
            ));
            b.footer(TextComponent.of(
                    "Fixes block connections within your selection."
            ));
            // The command declares no arguments or flags, because all four handler inputs come
            // from injected values rather than from typed text.
            b.parts(ImmutableList.of());
            b.action(this::cmd$fixconnect);
            // The type array must match the handler's fixconnect parameters exactly or the lookup
            // fails; the permission generator inspects the Method it returns to build the
            // condition that gates this command.
            Method commandMethod = RegistrationUtil.getCommandMethod(FixConnectHandler.class, "fixconnect",
                    new Class[]{Player.class, Region.class, EditSession.class, InjectedValueAccess.class}
            );
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
    }

    private static final Key<Player> player_Key = Key.of(Player.class);
    /**
     * The Selection qualifier makes this key ask for the player's current selection rather than
     * any injected Region.
     */
    private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);
    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);
    private static final Key<InjectedValueAccess> injectedValueAccess_Key = Key.of(InjectedValueAccess.class);

    /**
     * Returns 1 when the handler finishes without throwing.
     */
    private int cmd$fixconnect(final CommandParameters parameters) throws WorldEditException {
        // The method is looked up again on every call so the listeners receive the same Method
        // that the permission check used.
        Method cmdMethod = RegistrationUtil.getCommandMethod(FixConnectHandler.class, "fixconnect",
                new Class[]{Player.class, Region.class, EditSession.class, InjectedValueAccess.class}
        );
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.fixconnect(extract$player(parameters), extract$region(parameters),
                    extract$session(parameters), extract$context(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    private Player extract$player(final CommandParameters parameters) {
        // The key and the label "player" are passed with the Optional lookup, so a missing
        // injection is reported under that label; the other three extractors follow the same
        // pattern.
        return RegistrationUtil.requireOptional(
                FixConnectHandlerRegistration.player_Key, "player", parameters.injectedValue(player_Key)
        );
    }

    private Region extract$region(final CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                FixConnectHandlerRegistration.region_selection_Key, "region", parameters.injectedValue(region_selection_Key)
        );
    }

    private EditSession extract$session(final CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                FixConnectHandlerRegistration.editSession_Key, "session", parameters.injectedValue(editSession_Key)
        );
    }

    private InjectedValueAccess extract$context(final CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                FixConnectHandlerRegistration.injectedValueAccess_Key, "context", parameters.injectedValue(injectedValueAccess_Key)
        );
    }

}
