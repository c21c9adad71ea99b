/*
 * Wires SmearHandler.smear into a Piston CommandManager as the smear command, with aliases /smear
 * and /sm. Instances come from builder() and are filled through chained setters for the command
 * manager, handler, permission condition generator and optional listeners. build() finishes them
 * by registering the argument parts, the action and the permission condition. At run time runSmear
 * resolves the injected player, selection and session, converts the amount, flag and direction
 * parts, and calls the handler, informing listeners before the call and after it returns or
 * throws.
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

public final class SmearHandlerRegistration implements
        CommandPermissionsConditionGenerator.Registration, CommandRegistration<SmearHandler> {

    /**
     * Private so that instances come only from builder().
     */
    private SmearHandlerRegistration() {
    }

    public static SmearHandlerRegistration builder() {
        return new SmearHandlerRegistration();
    }

    private CommandManager commandManager;
    private SmearHandler handler;
    private CommandPermissionsConditionGenerator conditionGenerator;
    /**
     * Empty until listeners() is called, so runSmear can notify the list without a null check.
     */
    private ImmutableList listenerList = ImmutableList.of();

    @Override
    public SmearHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public SmearHandlerRegistration containerInstance(SmearHandler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public SmearHandlerRegistration commandPermissionsConditionGenerator(
            CommandPermissionsConditionGenerator conditionGenerator) {
        this.conditionGenerator = conditionGenerator;
        return this;
    }

    @Override
    public SmearHandlerRegistration listeners(Collection listeners) {
        // Copies the given collection, so later changes to it do not reach this registration.
        this.listenerList = ImmutableList.copyOf(listeners);
        return this;
    }

    private static final Key<Integer>
            integerKey = Key.of(Integer.class);
    private static final Key<String>
            stringKey = Key.of(String.class);

    /**
     * Parsed through integerKey, and defaults to 1 when omitted, matching the def value on smear's
     * amount parameter.
     */
    private final CommandArgument amountArg = CommandParts.arg(
            TranslatableComponent.of("amount"),
            TextComponent.of("amount")

    ).defaultsTo(
            ImmutableList.of("1")
    ).ofTypes(
            ImmutableList.of(
                    integerKey
            )
    ).build();
    /**
     * A flag with no value; its presence in the parameters becomes smear's boolean r.
     */
    private final NoArgCommandFlag rFlag = CommandParts.flag(
            'r',
            TextComponent.of("The -r flag makes it drag into other non-air blocks.")

    ).build();
    /**
     * Defaults to the literal facing, which smear treats as the player's cardinal direction.
     */
    private final CommandArgument directionArg = CommandParts.arg(
            TranslatableComponent.of("direction"),
            TextComponent.of("direction")

    ).defaultsTo(
            ImmutableList.of("facing")
    ).ofTypes(
            ImmutableList.of(
                    stringKey
            )
    ).build();

    /**
     * commandManager and conditionGenerator must be set before this call, since both are
     * dereferenced here. The handler is only needed once the command runs.
     */
    @Override
    public final void build() {
        this.commandManager.register("smear", cmd -> {
            cmd.aliases(ImmutableList.of(
                    "/smear",
                    "/sm"
            ));
            cmd.description(TextComponent.of("Drags along a shape in a certain direction"));
            // Lists the parts in the same order as smear's user-supplied parameters: amount, the
            // -r flag, then direction.
            cmd.parts(ImmutableList.of(
                    this.amountArg,
                    this.rFlag,
                    this.directionArg
            ));
            cmd.action(this::runSmear);
            // Looks up smear by its exact parameter types so the condition generator can read its
            // permission annotations. Changing the signature of smear requires changing this array
            // and the matching one in runSmear.
            final Method commandMethod =
                    RegistrationUtil.getCommandMethod(SmearHandler.class, "smear", new Class[]{Player.class, Region.class, EditSession.class, int.class, boolean.class, String.class});
            cmd.condition(this.conditionGenerator.generateCondition(commandMethod));
        });
    }

    private static final Key<Player>
            playerKey = Key.of(Player.class);
    private static final Key<Region>
            regionKey = Key.of(Region.class, Selection.class);
    private static final Key<EditSession>
            sessionKey = Key.of(EditSession.class);

    /**
     * Returns 1 after a normal call. Any Throwable is reported to the listeners through
     * listenersAfterThrow and then rethrown unchanged.
     */
    private int runSmear(CommandParameters parameters) {
        final Method commandMethod =
                RegistrationUtil.getCommandMethod(SmearHandler.class, "smear", new Class[]{Player.class, Region.class, EditSession.class, int.class, boolean.class, String.class});
        RegistrationUtil.listenersBeforeCall(this.listenerList, commandMethod, parameters);
        try {
            // requireOptional unwraps each injected value by its key; the parameter name is passed
            // along for the case where the value is absent.
            final Player WEplayer = RegistrationUtil.requireOptional(
                    playerKey, "WEplayer",
                    parameters.injectedValue(playerKey)
            );
            final Region region = RegistrationUtil.requireOptional(
                    regionKey, "region",
                    parameters.injectedValue(regionKey)
            );
            final EditSession session = RegistrationUtil.requireOptional(
                    sessionKey, "session",
                    parameters.injectedValue(sessionKey)
            );
            // The typed values are converted from the raw parts here. asSingle with integerKey
            // turns the amount text into an Integer, which is unboxed into smear's int parameter.
            this.handler.smear(
                    WEplayer
                    , region
                    , session
                    , this.amountArg.value(parameters).asSingle(integerKey)
                    , this.rFlag.in(parameters)
                    , this.directionArg.value(parameters).asSingle(stringKey)

            );
            RegistrationUtil.listenersAfterCall(this.listenerList, commandMethod, parameters);
            return 1;
        } catch (Throwable e) {
            RegistrationUtil.listenersAfterThrow(this.listenerList, commandMethod, parameters, e);
            throw e;
        }
    }
}
