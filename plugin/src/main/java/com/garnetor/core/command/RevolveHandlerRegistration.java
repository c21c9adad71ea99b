/*
 * Builds and registers the /revolve command with the Piston command manager on behalf of
 * RevolveHandler. Chained setters record the command manager, the handler instance, the permission
 * condition generator and call listeners; build() then registers the command with its alias,
 * description, argument and flag parts, an action and a permission condition. The action,
 * executeRevolve, takes the injected player, selection and edit session, reads each argument and
 * flag, and calls the handler's instance revolve between listener notifications.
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
import org.enginehub.piston.gen.CommandCallListener;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

/**
 * Registers commands via callback functions, for use in {@link RevolveHandler}.
 */
public final class RevolveHandlerRegistration
    implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<RevolveHandler> {

    /**
     * These keys declare each argument's type and also convert the parsed value when the command
     * runs.
     */
    private static final Key<Integer> integerKey = Key.of(Integer.class);
    private static final Key<Double> doubleKey = Key.of(Double.class);
    private static final Key<Player> playerKey = Key.of(Player.class);
    private static final Key<Region> regionKey =
        Key.of(Region.class, Selection.class);
    private static final Key<EditSession> sessionKey = Key.of(EditSession.class);

    private CommandManager commandManager;
    private RevolveHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    /**
     * Starts empty so build and execution work even if listeners() is never called.
     */
    private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

    /**
     * Instances come only from builder().
     */
    private RevolveHandlerRegistration() {
    }

    public static RevolveHandlerRegistration builder() {
        return new RevolveHandlerRegistration();
    }

    @Override
    public final RevolveHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public final RevolveHandlerRegistration containerInstance(RevolveHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public final RevolveHandlerRegistration commandPermissionsConditionGenerator(
        CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public final RevolveHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * commandManager and the condition generator must be set before this call, and
     * containerInstance before the command first runs.
     */
    public final void build() {
        commandManager.register("/revolve", cmd -> {
            cmd.aliases(ImmutableList.of("/rev"));
            cmd.description(TextComponent.of("Revolves selection around location"));
            // Positional order is amount, start, end, heightDiff, followed by the three flags.
            cmd.parts(ImmutableList.of(
                amountArg, startArg, endArg, heightArg, pFlag, sFlag, rFlag
            ));

            cmd.action(this::executeRevolve);

            // This parameter list must match the instance revolve exactly; the static
            // twelve-parameter revolve has a different signature and is not chosen, and the
            // permission condition is read from the method found.
            Method method = RegistrationUtil.getCommandMethod(
                RevolveHandler.class, "revolve", new Class<?>[]{
                    Player.class,
                    Region.class,
                    EditSession.class,
                    int.class,
                    int.class,
                    int.class,
                    double.class,
                    boolean.class,
                    boolean.class,
                    boolean.class
                });
            cmd.condition(commandPermissionsConditionGenerator.generateCondition(method));
        });
    }

    private int executeRevolve(final CommandParameters parameters) {
        // The same lookup repeats on each call because listeners receive the method.
        Method method = RegistrationUtil.getCommandMethod(
            RevolveHandler.class, "revolve", new Class<?>[]{
                Player.class,
                Region.class,
                EditSession.class,
                int.class,
                int.class,
                int.class,
                double.class,
                boolean.class,
                boolean.class,
                boolean.class
            });
        RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
        try {
            RevolveHandler instance = containerInstance;
            // Values are passed by position: pFlag fills r (polygon mode), sFlag fills aTSt, rFlag
            // fills reversed; the names given to requireOptional label a missing injected value.
            instance.revolve(RegistrationUtil.requireOptional(playerKey, "WEplayer",
                parameters.injectedValue(playerKey)),
                RegistrationUtil.requireOptional(regionKey, "region",
                    parameters.injectedValue(regionKey)),
                RegistrationUtil.requireOptional(sessionKey, "session",
                    parameters.injectedValue(sessionKey)), amountArg.value(parameters).asSingle(integerKey),
                startArg.value(parameters).asSingle(integerKey),
                endArg.value(parameters).asSingle(integerKey),
                heightArg.value(parameters).asSingle(doubleKey),
                pFlag.in(parameters),
                sFlag.in(parameters),
                rFlag.in(parameters)
            );
            RegistrationUtil.listenersAfterCall(listeners, method, parameters);
            // Returns 1 after a successful run.
            return 1;
        } catch (Throwable e) {
            // Listeners hear of the failure, then the same throwable is rethrown so the command
            // manager still sees it.
            RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
            throw e;
        }
    }

    /**
     * Field initialisers run at construction, so these parts exist before build() reads them;
     * amount has no default, unlike the others.
     */
    private final CommandArgument amountArg = CommandParts.arg(
            TranslatableComponent.of("amount"),
            TextComponent.of("amount")
        )
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(integerKey))
        .build();

    private final CommandArgument startArg = CommandParts.arg(
            TranslatableComponent.of("start"),
            TextComponent.of("start")
        )
        .defaultsTo(ImmutableList.of(
            "0"
        ))
        .ofTypes(ImmutableList.of(integerKey))
        .build();

    /**
     * Defaults start 0 and end 360 make a full turn.
     */
    private final CommandArgument endArg = CommandParts.arg(
            TranslatableComponent.of("end"),
            TextComponent.of("end")
        )
        .defaultsTo(ImmutableList.of(
            "360"
        ))
        .ofTypes(ImmutableList.of(integerKey))
        .build();

    /**
     * Shown as heightDiff and parsed as a double, unlike the integer arguments.
     */
    private final CommandArgument heightArg = CommandParts.arg(
            TranslatableComponent.of("height"),
            TextComponent.of("heightDiff")
        )
        .defaultsTo(ImmutableList.of(
            "0"
        ))
        .ofTypes(ImmutableList.of(doubleKey))
        .build();

    /**
     * Flags take no value; only whether each appears is read.
     */
    private final NoArgCommandFlag pFlag = CommandParts.flag('p',
        TextComponent.of("The -p flag creates regular polygon rotations.")
    ).build();

    private final NoArgCommandFlag sFlag = CommandParts.flag('s',
        TextComponent.of("The -s flag connects all points to the start")
    ).build();

    private final NoArgCommandFlag rFlag = CommandParts.flag('r',
        TextComponent.of("The -r flag reverses rotation.")
    ).build();

}
