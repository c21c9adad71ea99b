/*
 * Registers the "river" command (alias "/river") with a command manager and turns each call into
 * one riverCommand call on the RiverHandler instance it holds. A caller gets an instance from
 * builder(), sets the manager, the handler, the permission condition generator and optionally the
 * call listeners, then calls build(). build() declares the arguments and flags and attaches a
 * permission condition made from riverCommand. On each use, cmd$river notifies the listeners,
 * pulls every parameter out of the parsed CommandParameters in riverCommand's parameter order,
 * calls the handler and reports success or the thrown error back to the listeners.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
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
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

public final class RiverHandlerRegistration implements CommandRegistration<RiverHandler>,
        CommandPermissionsConditionGenerator.Registration {
    /**
     * Each key names a value type the framework can parse from an argument or inject; the same key
     * object must be used when declaring a part and when reading its value.
     */
    private static final Key<Pattern> pattern_Key = Key.of(Pattern.class);

    private static final Key<Integer> integer_Key = Key.of(Integer.class);

    private static final Key<Double> double_Key = Key.of(Double.class);

    private static final Key<Player> player_Key = Key.of(Player.class);

    /**
     * Pairs Region with the Selection annotation, so the region is looked up under that qualified
     * key and not under a plain Region key.
     */
    private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);

    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);

    /**
     * Set through the chained setters; commandManager, containerInstance and
     * commandPermissionsConditionGenerator must be set before build() or a call, since none of
     * them has a default.
     */
    private CommandManager commandManager;

    private RiverHandler containerInstance;

    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;

    private ImmutableList<CommandCallListener> listeners;

    /**
     * An empty default list gives this argument no default text, unlike declinePart.
     */
    private final CommandArgument fillPart = CommandParts.arg(
            TranslatableComponent.of("fill"),
            TextComponent.of("block")
    ).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(pattern_Key)).build();

    private final CommandArgument startPart = CommandParts.arg(
            TranslatableComponent.of("start"),
            TextComponent.of("start")
    ).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(integer_Key)).build();

    private final CommandArgument endPart = CommandParts.arg(
            TranslatableComponent.of("end"),
            TextComponent.of("end")
    ).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(integer_Key)).build();

    /**
     * If the user omits the decline rate, the default text "1" is parsed through double_Key, so
     * the handler receives 1.0.
     */
    private final CommandArgument declinePart = CommandParts.arg(
            TranslatableComponent.of("decline"),
            TextComponent.of("river decline rate")
    ).defaultsTo(ImmutableList.of("1")).ofTypes(ImmutableList.of(double_Key)).build();

    /**
     * No-argument flags: the handler's boolean is true only when the flag letter appears on the
     * command line.
     */
    private final NoArgCommandFlag noisePart = CommandParts.flag('n', TextComponent.of(
            "The -n flag adds noise to the river shape."
    )).build();

    private final NoArgCommandFlag smoothPart = CommandParts.flag('s', TextComponent.of(
            "The -s flag smooths out the liquid."
    )).build();

    private RiverHandlerRegistration() {
        // Starts with no listeners, so registration and calls still work when listeners() is never
        // called.
        this.listeners = ImmutableList.of();
    }

    /**
     * Returns a fresh, unconfigured instance; every setter returns this so the calls can be
     * chained.
     */
    public static RiverHandlerRegistration builder() {
        return new RiverHandlerRegistration();
    }

    @Override
    public RiverHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public RiverHandlerRegistration containerInstance(RiverHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public RiverHandlerRegistration commandPermissionsConditionGenerator(
            CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public RiverHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        // copyOf takes a snapshot, so later changes to the caller's collection do not reach the
        // listeners used by cmd$river.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * Registration reads commandManager and commandPermissionsConditionGenerator, so both setters
     * must run before this.
     */
    public void build() {
        commandManager.register(
                "river",
                b -> {
                    b.aliases(ImmutableList.of("/river"));
                    b.description(TextComponent.of(
                            "Creates rivers based on convex selection.\nCan only be used with convex polyhedral selections."
                    ));
                    // Lists the parts in usage order: fill, start, end and decline are positional,
                    // followed by the -n and -s flags.
                    b.parts(ImmutableList.of(fillPart, startPart, endPart, declinePart, noisePart, smoothPart));
                    b.action(this::cmd$river);
                    // The class array must list riverCommand's parameter types in declaration
                    // order, so the lookup finds that method and the condition generator works
                    // from it.
                    final Method commandMethod = RegistrationUtil.getCommandMethod(RiverHandler.class,
                            "riverCommand", new Class[]{Player.class, Region.class, Pattern.class, EditSession.class, int.class, int.class, double.class, boolean.class, boolean.class});
                    final Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(
                            commandMethod);
                    b.condition(condition);
                }
        );
    }

    /**
     * Runs once per command use: before-call listeners, then the handler, then either after-call
     * listeners or after-throw listeners.
     */
    private int cmd$river(CommandParameters parameters) {
        // Uses the same method lookup as build(), so the listeners receive the riverCommand Method
        // on every call.
        final Method cmdMethod = RegistrationUtil.getCommandMethod(RiverHandler.class, "riverCommand",
                new Class[]{Player.class, Region.class, Pattern.class, EditSession.class, int.class, int.class, double.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(
                listeners,
                cmdMethod
                ,
                parameters
        );
        try {
            // The extract calls are listed in riverCommand's parameter order; reordering them
            // would pass values into the wrong parameters.
            containerInstance.riverCommand(
                    extract$WEplayer(parameters)
                    , extract$region(parameters)
                    , extract$fill(parameters)
                    , extract$editSession(parameters)
                    , extract$start(parameters)
                    , extract$end(parameters)
                    , extract$decline(parameters)
                    , extract$noise(parameters)
                    , extract$smooth(parameters)
            );
            // A normal return always reports 1, whatever riverCommand did.
            int result = 1;
            RegistrationUtil.listenersAfterCall(
                    listeners,
                    cmdMethod
                    ,
                    parameters
            );
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(
                    listeners,
                    cmdMethod
                    ,
                    parameters
                    , t
            );
            throw t;
        }
    }

    /**
     * Injected values arrive as Optionals; requireOptional unwraps them and passes the key and
     * parameter name along for the case where a value is absent.
     */
    private Player extract$WEplayer(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                player_Key, "WEplayer", parameters.injectedValue(player_Key));
    }

    private Region extract$region(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                region_selection_Key, "region",
                parameters.injectedValue(region_selection_Key)
        );
    }

    /**
     * Argument values are read through the part they were declared with and converted to the
     * single value of the given key.
     */
    private Pattern extract$fill(CommandParameters parameters) {
        return fillPart.value(parameters).asSingle(pattern_Key);
    }

    private EditSession extract$editSession(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                editSession_Key, "editSession", parameters.injectedValue(editSession_Key));
    }

    private int extract$start(CommandParameters parameters) {
        return startPart.value(parameters).asSingle(integer_Key);
    }

    private int extract$end(CommandParameters parameters) {
        return endPart.value(parameters).asSingle(integer_Key);
    }

    private double extract$decline(CommandParameters parameters) {
        return declinePart.value(parameters).asSingle(double_Key);
    }

    /**
     * Reports whether -n appeared; -s is read the same way below.
     */
    private boolean extract$noise(CommandParameters parameters) {
        return noisePart.in(parameters);
    }

    private boolean extract$smooth(CommandParameters parameters) {
        return smoothPart.in(parameters);
    }
}
