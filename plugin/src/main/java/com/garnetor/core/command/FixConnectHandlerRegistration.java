/*
 * Registers a single command that calls FixConnectHandler.fixconnect using only injected values,
 * with no typed arguments. The fluent setters store the command manager, handler,
 * permission-condition generator and listeners. build() registers the command with a permission
 * condition taken from the reflected fixconnect method. runFixConnect notifies listeners, unwraps
 * the player, selection, edit session and injection context, calls the handler, and reports either
 * success or failure to the listeners.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.formatting.text.TextComponent;

import java.lang.reflect.Method;
import java.util.Collection;

import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;

public final class FixConnectHandlerRegistration implements CommandRegistration<FixConnectHandler>, CommandPermissionsConditionGenerator.Registration {
    private static final Key<Player> playerKey = Key.of(Player.class);
    private static final Key<Region> selectionKey = Key.of(Region.class, Selection.class);
    private static final Key<EditSession> editSessionKey = Key.of(EditSession.class);
    private static final Key<InjectedValueAccess> contextKey = Key.of(InjectedValueAccess.class);

    private CommandManager manager;
    private FixConnectHandler fixConnectHandler;
    private CommandPermissionsConditionGenerator condGen;
    /**
     * Starts empty so runFixConnect can notify listeners even when listeners() was never called.
     */
    private ImmutableList listeners = ImmutableList.of();

    private FixConnectHandlerRegistration() {}

    public static FixConnectHandlerRegistration builder() {
        return new FixConnectHandlerRegistration();
    }

    @Override
    public final FixConnectHandlerRegistration commandManager(CommandManager registry) {
        this.manager = registry;
        return this;
    }

    @Override
    public final FixConnectHandlerRegistration containerInstance(FixConnectHandler instance) {
        this.fixConnectHandler = instance;
        return this;
    }

    @Override
    public final FixConnectHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator gen) {
        this.condGen = gen;
        return this;
    }

    @Override
    public final FixConnectHandlerRegistration listeners(Collection listeners) {
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    @Override
    public final void build() {
        // The primary name is originalfixconnect; the four aliases include the short forms /fc and
        // /ofc.
        this.manager.register("originalfixconnect", cmd -> {
            cmd.aliases(ImmutableList.of("/fixconnections", "/originalfixconnect", "/fc", "/ofc"));
            cmd.description(TextComponent.of("Fixes block connections within your selection"));
            cmd.footer(TextComponent.of("Fixes block connections within your selection."));
            // With no parts, the command accepts no typed arguments or flags, so every handler
            // input must come from injection.
            cmd.parts(ImmutableList.of());
            cmd.action(this::runFixConnect);
            // The class array must match fixconnect's parameters exactly, or the lookup fails
            // during build.
            Method method = RegistrationUtil.getCommandMethod(
                FixConnectHandler.class,
                "fixconnect",
                new Class<?>[] { Player.class, Region.class, EditSession.class, InjectedValueAccess.class }
            );
            cmd.condition(this.condGen.generateCondition(method));
        });
    }

    private int runFixConnect(CommandParameters parameters) {
        Method method = RegistrationUtil.getCommandMethod(
            FixConnectHandler.class,
            "fixconnect",
            new Class<?>[] { Player.class, Region.class, EditSession.class, InjectedValueAccess.class }
        );
        // Listeners are notified before the values are unwrapped, so a missing injection still
        // reaches the after-throw branch.
        RegistrationUtil.listenersBeforeCall(this.listeners, method, parameters);

        try {
            // contextKey yields the injection context itself, which is passed to the handler as
            // its fourth argument.
            this.fixConnectHandler.fixconnect(
                (Player) RegistrationUtil.requireOptional(playerKey, "player", parameters.injectedValue(playerKey)),
                (Region) RegistrationUtil.requireOptional(selectionKey, "region", parameters.injectedValue(selectionKey)),
                (EditSession) RegistrationUtil.requireOptional(editSessionKey, "session", parameters.injectedValue(editSessionKey)),
                (InjectedValueAccess) RegistrationUtil.requireOptional(contextKey, "context", parameters.injectedValue(contextKey))
            );
            RegistrationUtil.listenersAfterCall(this.listeners, method, parameters);
            // Returns 1 only after both the handler and the after-call listeners finish without
            // throwing.
            return 1;
        } catch (Throwable throwable) {
            RegistrationUtil.listenersAfterThrow(this.listeners, method, parameters, throwable);
            // Rethrown unchanged once the listeners have seen it.
            throw throwable;
        }
    }
}
