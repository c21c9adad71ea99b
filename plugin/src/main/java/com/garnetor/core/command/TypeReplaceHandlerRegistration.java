/*
 * Registers one command, replaceType with the aliases /typereplace, /tr, /typer and tr, and
 * forwards each use to TypeReplaceHandler.replaceTypeCommand. The builder is used in the same
 * order as for the other command registrations: builder(), then the manager, handler, condition
 * generator and optional listeners, then build(). The action resolves the handler method, notifies
 * listeners around the call, and passes the injected player, selection and edit session, two
 * strings and three flags. It returns 1 when the handler returns normally.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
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

public final class TypeReplaceHandlerRegistration implements
    CommandPermissionsConditionGenerator.Registration, CommandRegistration<TypeReplaceHandler> {

    private static final Key stringKey = Key.of(String.class);

    private static final Key playerKey = Key.of(Player.class);

    /**
     * Qualified with the Selection annotation, so the lookup yields the Region injected as the
     * player's selection rather than any other injected Region.
     */
    private static final Key regionKey = Key.of(Region.class, Selection.class);

    private static final Key editSessionKey = Key.of(EditSession.class);

    private CommandManager manager;
    private TypeReplaceHandler handler;
    private CommandPermissionsConditionGenerator conditionGenerator;
    private ImmutableList listeners = ImmutableList.of();

    /**
     * When from or to is omitted, the handler receives the literal string "invalid" instead of an
     * empty value.
     */
    private final CommandArgument fromArgument = CommandParts.arg(TranslatableComponent.of("from"), TextComponent.of("from"))
        .defaultsTo(ImmutableList.of("invalid")).ofTypes(ImmutableList.of(stringKey))
        .build();
    private final CommandArgument toArgument = CommandParts.arg(TranslatableComponent.of("to"), TextComponent.of("to"))
        .defaultsTo(ImmutableList.of("invalid")).ofTypes(ImmutableList.of(stringKey)).build();
    /**
     * Three independent presence-only flags, each read with in() and passed as a separate boolean.
     */
    private final NoArgCommandFlag fencesFlag = CommandParts.flag('f', TextComponent.of("The -f flag prevents fences and fencegates to be replaced.")).build();
    private final NoArgCommandFlag blocksFlag = CommandParts.flag('b', TextComponent.of("The  -b flag prevents regular blocks to be replaced.")).build();
    private final NoArgCommandFlag slabsFlag = CommandParts.flag('s', TextComponent.of("The -s flag prevents slabs to be replaced")).build();

    private TypeReplaceHandlerRegistration() {}

    public static TypeReplaceHandlerRegistration builder() {
        return new TypeReplaceHandlerRegistration();
    }

    @Override
    public final TypeReplaceHandlerRegistration commandManager(CommandManager manager) {
        this.manager = manager;
        return this;
    }

    @Override
    public final TypeReplaceHandlerRegistration containerInstance(
            TypeReplaceHandler typeReplaceHandler) {
        this.handler = typeReplaceHandler;
        return this;
    }

    @Override
    public final TypeReplaceHandlerRegistration commandPermissionsConditionGenerator(
            CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.conditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public final TypeReplaceHandlerRegistration listeners(Collection collection) {
        // Copied into an immutable list, so later changes to the caller's collection do not change
        // who is notified.
        this.listeners = ImmutableList.copyOf(collection);
        return this;
    }

    public final void build() {
        manager.register("replaceType", cmd -> {
            cmd.aliases(ImmutableList.of("/typereplace", "/tr", "/typer", "tr"));
            cmd.description(TextComponent.of("Replace any blocktype to another blocktype."));
            cmd.footer(TextComponent.of("Replace any blocktype to another blocktype.\n -f flag prevents walls, fences and fencegates to be replaced\n -b flag prevents regular blocks to be replaced\n -s flag prevents slabs to be replaced"));
            // Declares from and to as positional arguments in that order, followed by the -f, -b
            // and -s flags.
            cmd.parts(ImmutableList.of(
                fromArgument,
                toArgument,
                fencesFlag,
                blocksFlag,
                slabsFlag
            ));
            cmd.action(this::replaceTypeAction);
            // The eight parameter types must match replaceTypeCommand exactly, including three
            // primitive booleans, or the method lookup fails.
            Method method = RegistrationUtil.getCommandMethod(
                    TypeReplaceHandler.class,
                "replaceTypeCommand",
                    new Class[] {
                            Player.class,
                            Region.class,
                            EditSession.class,
                            String.class,
                            String.class,
                            boolean.class,
                            boolean.class,
                            boolean.class
                    }
            );

            // Gates the command on a condition generated from the handler method's permission
            // annotations.
            cmd.condition(conditionGenerator.generateCondition(method));
        });

    }

    private int replaceTypeAction(CommandParameters parameters) {
        Method method = RegistrationUtil.getCommandMethod(
                TypeReplaceHandler.class,
            "replaceTypeCommand",
                new Class[] {
                        Player.class,
                        Region.class,
                        EditSession.class,
                        String.class,
                        String.class,
                        boolean.class,
                        boolean.class,
                        boolean.class
                }
        );
        // Notifies listeners before the call; after it, either the success or the throw
        // notification runs.
        RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
        try {
            // Argument order must follow the handler signature: player, region, session, from, to,
            // then the f, b and s flags. The three flags share a type, so swapping two of them
            // would still compile but silently exchange their meanings.
            handler.replaceTypeCommand(
                (Player) RegistrationUtil.requireOptional(playerKey, "player", parameters.injectedValue(playerKey)), (Region) RegistrationUtil.requireOptional(regionKey, "region", parameters.injectedValue(regionKey)), (EditSession) RegistrationUtil.requireOptional(editSessionKey, "editSession", parameters.injectedValue(editSessionKey)), (String) fromArgument.value(parameters).asSingle(stringKey), (String) toArgument.value(parameters).asSingle(stringKey), fencesFlag.in(parameters), blocksFlag.in(parameters), slabsFlag.in(parameters)
            );
            RegistrationUtil.listenersAfterCall(listeners, method, parameters);
        } catch (Throwable throwable) {
            RegistrationUtil.listenersAfterThrow(listeners, method, parameters, throwable);
            // Rethrown after listeners are notified, so the command manager still sees the
            // failure.
            throw throwable;
        }
        return 1;
    }

}
