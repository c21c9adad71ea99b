/*
 * Wires the icosphere command into a Piston CommandManager by hand. It declares its arguments and
 * flag, registers them with a permission condition, and routes each call to
 * IcosphereHandler.icosphere. Callers obtain an instance from builder(). They then set the command
 * manager, container, permissions generator and optionally listeners, and finally call build().
 * invoke() resolves injected and parsed values and brackets the call with listener notifications.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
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
import org.enginehub.piston.part.NoArgCommandFlag;

public final class IcosphereHandlerRegistration
        implements CommandPermissionsConditionGenerator.Registration,
        CommandRegistration<IcosphereHandler> {

    /**
     * These keys select both injected values and argument conversions; the Double and Integer keys
     * match the handler's double and int parameters through unboxing.
     */
    private static final Key<Pattern> patternKey = Key.of(Pattern.class);
    private static final Key<Double> doubleKey = Key.of(Double.class);
    private static final Key<Integer> integerKey = Key.of(Integer.class);
    private static final Key<Player> playerKey = Key.of(Player.class);
    private static final Key<EditSession> editSessionKey = Key.of(EditSession.class);

    /**
     * Create a new builder.
     */
    public static IcosphereHandlerRegistration builder() {
        return new IcosphereHandlerRegistration();
    }

    /**
     * Listeners start as an empty list, so invoke() works even if listeners(...) is never called.
     */
    private IcosphereHandlerRegistration() {
        this.listeners = ImmutableList.of();
    }

    private CommandManager commandManager;
    @Override
    public final IcosphereHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    private IcosphereHandler container;
    @Override
    public final IcosphereHandlerRegistration containerInstance(IcosphereHandler container) {
        this.container = container;
        return this;
    }

    private CommandPermissionsConditionGenerator permissionsGenerator;
    @Override
    public final IcosphereHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator generator) {
        this.permissionsGenerator = generator;
        return this;
    }

    /**
     * listeners(...) keeps a copy of the given collection, so later changes to the caller's
     * collection are not seen here.
     */
    private ImmutableList listeners;
    @Override
    public final IcosphereHandlerRegistration listeners(Collection listeners) {
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * An empty default list makes the block argument required; its display name key is "fill"
     * while its description reads "block".
     */
    private final CommandArgument blockArg = CommandParts.arg(
            TranslatableComponent.of("fill"),
            TextComponent.of("block")
    )
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(patternKey))
            .build();

    private final CommandArgument sizeArg = CommandParts.arg(
            TranslatableComponent.of("size"),
            TextComponent.of("size")
    )
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(doubleKey))
            .build();

    private final CommandArgument subdivideArg = CommandParts.arg(
            TranslatableComponent.of("subdivide"),
            TextComponent.of("subdivide")
    )
            .defaultsTo(ImmutableList.of("0"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    /**
     * Presence of -l alone sets the handler's outlineOnly to true; the flag takes no value.
     */
    private final NoArgCommandFlag outlineFlag = CommandParts.flag(
                    'l',
                    TextComponent.of("The -l flag creates only outlines."))
            .build();


    /**
     * build() uses commandManager and permissionsGenerator, so both must be set before it is
     * called.
     */
    public final void build() {
        commandManager.register(
                "icosphere",
                command -> {
                    command.aliases(ImmutableList.of("/icosphere", "/ico"));
                    command.description(TextComponent.of("Create a Icosphere at your location."));
                    command.parts(ImmutableList.of(blockArg, sizeArg, subdivideArg, outlineFlag));
                    command.action(this::invoke);
                    // The method is looked up with the exact parameter types of
                    // IcosphereHandler.icosphere so the permission condition is read from its
                    // @CommandPermissions annotation.
                    Method method = RegistrationUtil.getCommandMethod(IcosphereHandler.class, "icosphere", new Class[]{com.sk89q.worldedit.entity.Player.class, com.sk89q.worldedit.EditSession.class, com.sk89q.worldedit.function.pattern.Pattern.class, double.class, int.class, boolean.class});
                    command.condition(permissionsGenerator.generateCondition(method));
                }
        );
    }

    /**
     * Performs the same reflective lookup on every call, so that listeners receive the target
     * Method.
     */
    private int invoke(CommandParameters parameters) {
        Method m = RegistrationUtil.getCommandMethod(IcosphereHandler.class, "icosphere", new Class[]{com.sk89q.worldedit.entity.Player.class, com.sk89q.worldedit.EditSession.class, com.sk89q.worldedit.function.pattern.Pattern.class, double.class, int.class, boolean.class});
        // Listeners are told before the call; after a normal return they get listenersAfterCall,
        // and on any Throwable they get listenersAfterThrow.
        RegistrationUtil.listenersBeforeCall(listeners, m, parameters);
        try {
            // The player and edit session are injected values; requireOptional fails when an
            // injected value is absent. The rest come from the parsed parts, in the same order the
            // parts were registered.
            container.icosphere(
                    (Player) RegistrationUtil.requireOptional(playerKey, "WEplayer", parameters.injectedValue(playerKey)),
                    (EditSession) RegistrationUtil.requireOptional(editSessionKey, "editSession", parameters.injectedValue(editSessionKey)),
                    this.blockArg.value(parameters).asSingle(patternKey),
                    this.sizeArg.value(parameters).asSingle(doubleKey),
                    this.subdivideArg.value(parameters).asSingle(integerKey),
                    this.outlineFlag.in(parameters)
            );
            RegistrationUtil.listenersAfterCall(listeners, m, parameters);
            // Returns 1 for every call that does not throw.
            return 1;
        } catch (Throwable t) {
            // The throwable is rethrown unchanged after the listeners are notified, so the command
            // manager still sees the failure.
            RegistrationUtil.listenersAfterThrow(listeners, m, parameters, t);
            throw t;
        }
    }

}
