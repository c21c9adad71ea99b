/*
 * Wires ShadowHandler.shadow into a Piston CommandManager as the shadow command. Callers get an
 * instance from builder() and supply the command manager, handler, permission condition generator
 * and optional listeners through the chained setters. They then call build(), which registers the
 * name, alias, description, pattern argument, action and permission condition. At run time
 * runShadow pulls the player, selection and edit session from the injected values, parses the
 * pattern, and calls the handler, notifying listeners before the call and after it returns or
 * throws.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.util.formatting.text.TranslatableComponent;

import java.lang.reflect.Method;
import java.util.Collection;

import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;

public final class ShadowHandlerRegistration implements
        CommandPermissionsConditionGenerator.Registration, CommandRegistration<ShadowHandler> {

    /**
     * Private so that instances come only from builder().
     */
    private ShadowHandlerRegistration() {
    }

    public static ShadowHandlerRegistration builder() {
        return new ShadowHandlerRegistration();
    }

    private CommandManager commandManager;
    private ShadowHandler handler;
    private CommandPermissionsConditionGenerator conditionGenerator;
    /**
     * Empty until listeners() is called, so runShadow can notify the list without a null check.
     */
    private ImmutableList listenerList = ImmutableList.of();

    @Override
    public ShadowHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public ShadowHandlerRegistration containerInstance(ShadowHandler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public ShadowHandlerRegistration commandPermissionsConditionGenerator(
            CommandPermissionsConditionGenerator conditionGenerator) {
        this.conditionGenerator = conditionGenerator;
        return this;
    }

    @Override
    public ShadowHandlerRegistration listeners(Collection listeners) {
        // Copies the given collection, so later changes to it do not reach this registration.
        this.listenerList = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * The single pattern argument, which has no default values. It refers to the static patternKey
     * below; this works because static fields are initialized when the class loads, before any
     * instance field initializer runs.
     */
    private final CommandArgument blockArg = CommandParts.arg(
            TranslatableComponent.of("fill"),
            TextComponent.of("block")

    ).defaultsTo(
            ImmutableList.of()
    ).ofTypes(
            ImmutableList.of(
                    patternKey
            )
    ).build();
    private static final Key<com.sk89q.worldedit.function.pattern.Pattern>
            patternKey = Key.of(com.sk89q.worldedit.function.pattern.Pattern.class);

    /**
     * commandManager and conditionGenerator must be set before this call, since both are
     * dereferenced here. The handler is only needed once the command runs.
     */
    @Override
    public final void build() {
        this.commandManager.register("shadow", cmd -> {
            cmd.aliases(ImmutableList.of(
                    "/shadow"
            ));
            cmd.description(TextComponent.of("Replaces all blocks which are not visible to you, works well with #darken."));
            cmd.parts(ImmutableList.of(
                    blockArg
            ));
            cmd.action(this::runShadow);
            // Looks up shadow by its exact parameter types so the condition generator can read its
            // permission annotations. Changing the signature of shadow requires changing this
            // array and the matching one in runShadow.
            final Method commandMethod =
                    RegistrationUtil.getCommandMethod(ShadowHandler.class, "shadow", new Class[]{com.sk89q.worldedit.entity.Player.class, com.sk89q.worldedit.regions.Region.class, com.sk89q.worldedit.EditSession.class, com.sk89q.worldedit.function.pattern.Pattern.class});
            cmd.condition(this.conditionGenerator.generateCondition(commandMethod));
        });
    }

    private static final Key<com.sk89q.worldedit.entity.Player>
            playerKey = Key.of(com.sk89q.worldedit.entity.Player.class);
    private static final Key<com.sk89q.worldedit.regions.Region>
            selectionKey = Key.of(com.sk89q.worldedit.regions.Region.class, com.sk89q.worldedit.internal.annotation.Selection.class);
    private static final Key<com.sk89q.worldedit.EditSession>
            sessionKey = Key.of(com.sk89q.worldedit.EditSession.class);

    /**
     * Returns 1 after a normal call. Any Throwable is reported to the listeners through
     * listenersAfterThrow and then rethrown unchanged.
     */
    private int runShadow(CommandParameters parameters) {
        final Method commandMethod =
                RegistrationUtil.getCommandMethod(ShadowHandler.class, "shadow", new Class[]{com.sk89q.worldedit.entity.Player.class, com.sk89q.worldedit.regions.Region.class, com.sk89q.worldedit.EditSession.class, com.sk89q.worldedit.function.pattern.Pattern.class});
        RegistrationUtil.listenersBeforeCall(this.listenerList, commandMethod, parameters);
        try {
            // requireOptional unwraps each injected value by its key; the parameter name is passed
            // along for the case where the value is absent.
            final com.sk89q.worldedit.entity.Player WEplayer = RegistrationUtil.requireOptional(
                    playerKey, "WEplayer",
                    parameters.injectedValue(playerKey)
            );
            final com.sk89q.worldedit.regions.Region region = RegistrationUtil.requireOptional(
                    selectionKey, "region",
                    parameters.injectedValue(selectionKey)
            );
            final com.sk89q.worldedit.EditSession session = RegistrationUtil.requireOptional(
                    sessionKey, "session",
                    parameters.injectedValue(sessionKey)
            );
            // The pattern is converted from the raw argument only here, after the injected values
            // have been resolved.
            this.handler.shadow(
                    WEplayer
                    , region
                    , session
                    , this.blockArg.value(parameters).asSingle(patternKey)

            );
            RegistrationUtil.listenersAfterCall(this.listenerList, commandMethod, parameters);
            return 1;
        } catch (Throwable e) {
            RegistrationUtil.listenersAfterThrow(this.listenerList, commandMethod, parameters, e);
            throw e;
        }
    }
}
