/*
 * Registers the river command with the command manager and binds its parsed arguments and injected
 * values to RiverHandler.riverCommand. The commandManager, containerInstance and
 * permission-generator setters must be called before build, which reads all three. At run time
 * invokeRiverCommand pulls the player, selection and edit session from injection, reads the four
 * arguments and two flags, and calls the handler. Listeners are notified before the call, after
 * success, or after a throw; any throwable is rethrown and success returns 1.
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

import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

public final class RiverHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<RiverHandler> {

    private static final Key<Pattern> patternKey = Key.of(Pattern.class);

    private static final Key<Integer> integerKey = Key.of(Integer.class);

    private static final Key<Double> doubleKey = Key.of(Double.class);

    private static final Key<Player> playerKey = Key.of(Player.class);

    private static final Key<Region> selectionKey = Key.of(Region.class, Selection.class);

    private static final Key<EditSession> editSessionKey = Key.of(EditSession.class);

    private CommandManager commandManager;

    private RiverHandler riverHandler;

    private CommandPermissionsConditionGenerator conditionGenerator;

    /**
     * Starts empty, so the listener hooks do nothing unless listeners is called.
     */
    private ImmutableList listeners = ImmutableList.of();

    /**
     * An empty default makes fill, start and end required arguments.
     */
    private final CommandArgument fillArg = CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of("block")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(patternKey)).build();

    private final CommandArgument startArg = CommandParts.arg(TranslatableComponent.of("start"), TextComponent.of("start")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(integerKey)).build();

    private final CommandArgument endArg = CommandParts.arg(TranslatableComponent.of("end"), TextComponent.of("end")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(integerKey)).build();

    /**
     * The default "1" matches the def value declared on riverCommand's decline parameter.
     */
    private final CommandArgument declineArg = CommandParts.arg(TranslatableComponent.of("decline"), TextComponent.of("river decline rate")).defaultsTo(ImmutableList.of("1")).ofTypes(ImmutableList.of(doubleKey)).build();

    private final NoArgCommandFlag noiseFlag = CommandParts.flag('n', TextComponent.of("The -n flag adds noise to the river shape.")).build();

    private final NoArgCommandFlag smoothFlag = CommandParts.flag('s', TextComponent.of("The -s flag smooths out the liquid.")).build();

    private RiverHandlerRegistration() {
    }

    /**
     * Each call returns a fresh, unconfigured instance; the setters below fill it in and return it
     * for chaining.
     */
    public static RiverHandlerRegistration builder() {
        return new RiverHandlerRegistration();
    }

    @Override
    public final RiverHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public final RiverHandlerRegistration containerInstance(RiverHandler riverHandler) {
        this.riverHandler = riverHandler;
        return this;
    }

    @Override
    public final RiverHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator conditionGenerator) {
        this.conditionGenerator = conditionGenerator;
        return this;
    }

    @Override
    public final RiverHandlerRegistration listeners(Collection listeners) {
        // Takes a copy, so later changes to the caller's collection do not affect registered
        // callbacks.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    public final void build() {
        commandManager.register("river", commandBuilder -> {
            commandBuilder.aliases(ImmutableList.of("/river"));
            commandBuilder.description(TextComponent.of("Creates rivers based on convex selection.\nCan only be used with convex polyhedral selections."));
            // Argument order here sets command-line order: fill, start, end, optional decline,
            // then the -n and -s flags.
            commandBuilder.parts(ImmutableList.of(fillArg, startArg, endArg, declineArg, noiseFlag, smoothFlag));
            commandBuilder.action(this::invokeRiverCommand);
            // The parameter types must match riverCommand's signature exactly, or the lookup
            // fails; its permission annotation supplies the condition.
            Method method = RegistrationUtil.getCommandMethod(RiverHandler.class, "riverCommand", new Class<?>[] {Player.class, Region.class, Pattern.class, EditSession.class, int.class, int.class, double.class, boolean.class, boolean.class});
            commandBuilder.condition(conditionGenerator.generateCondition(method));
        });
    }

    private int invokeRiverCommand(CommandParameters commandParameters) {
        Method method = RegistrationUtil.getCommandMethod(RiverHandler.class, "riverCommand", new Class<?>[] {Player.class, Region.class, Pattern.class, EditSession.class, int.class, int.class, double.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, method, commandParameters);
        try {
            // Injected values go through requireOptional, which fails if the player, selection or
            // edit session is absent; the argument values are passed in riverCommand's parameter
            // order.
            riverHandler.riverCommand(RegistrationUtil.requireOptional(playerKey, "WEplayer", commandParameters.injectedValue(playerKey)), RegistrationUtil.requireOptional(selectionKey, "region", commandParameters.injectedValue(selectionKey)), fillArg.value(commandParameters).asSingle(patternKey), RegistrationUtil.requireOptional(editSessionKey, "editSession", commandParameters.injectedValue(editSessionKey)), startArg.value(commandParameters).asSingle(integerKey), endArg.value(commandParameters).asSingle(integerKey), declineArg.value(commandParameters).asSingle(doubleKey), noiseFlag.in(commandParameters), smoothFlag.in(commandParameters));
            RegistrationUtil.listenersAfterCall(listeners, method, commandParameters);
            return 1;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, method, commandParameters, t);
            throw t;
        }
    }
}
