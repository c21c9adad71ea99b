/*
 * Registers the "icosphere" command and routes each call to IcosphereHandler.icosphere. The
 * command has three positional arguments (fill pattern, size, and subdivide, which defaults to
 * "0") and a -l flag. The caller configures the registration with the fluent setters and then
 * calls build, which reads the command manager and the permission generator. For each call,
 * cmd$icosphere tells the listeners before the call and takes the injected player and edit session
 * along with the converted parts. It then runs the handler and reports success or the throw to the
 * listeners, returning 1 on success.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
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

public final class IcosphereHandlerRegistration implements CommandRegistration<IcosphereHandler>, CommandPermissionsConditionGenerator.Registration {
    private CommandManager commandManager;
    private IcosphereHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    /**
     * Starts empty, so calls still work if listeners() is never called.
     */
    private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

    private IcosphereHandlerRegistration() {
    }

    public static IcosphereHandlerRegistration builder() {
        return new IcosphereHandlerRegistration();
    }

    @Override
    public IcosphereHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public IcosphereHandlerRegistration containerInstance(IcosphereHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public IcosphereHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public IcosphereHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        // Guava's copyOf takes a snapshot, so later changes to the caller's collection are not
        // seen; a null element makes it throw.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * commandManager and commandPermissionsConditionGenerator must be set first, or a
     * NullPointerException follows.
     */
    public void build() {
        final String commandName = "icosphere";
        commandManager.register(commandName, b -> {
            b.aliases(ImmutableList.of(
                    "/icosphere",
                    "/ico"
            ));
            b.description(TextComponent.of(
                    "Create a Icosphere at your location."
            ));
            // This list sets the order in which the player types the positional arguments: fill,
            // size, subdivide.
            b.parts(ImmutableList.of(
                    fillPart,sizePart,subdividePart,outlinePart
            ));
            b.action(this::cmd$icosphere);
            // Double.TYPE, Integer.TYPE and Boolean.TYPE are the primitive classes matching the
            // handler's double, int and boolean parameters; the boxed classes would not match in a
            // reflective lookup.
            Method commandMethod = RegistrationUtil.getCommandMethod(IcosphereHandler.class, "icosphere",
                    new Class[]{Player.class, EditSession.class, Pattern.class, Double.TYPE, Integer.TYPE, Boolean.TYPE}
            );
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
    }

    /**
     * Each key serves twice: it declares a part's type, and it reads the converted value back with
     * asSingle, so the two uses must agree.
     */
    private static final Key<Pattern> pattern_Key = Key.of(Pattern.class);
    private static final Key<Double> double_Key = Key.of(Double.class);
    private static final Key<Integer> integer_Key = Key.of(Integer.class);
    private static final Key<Player> player_Key = Key.of(Player.class);
    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);
    /**
     * An empty default list gives fill and size no default value, while subdividePart defaults to
     * the text "0". The static keys these instance fields use are initialised before any instance
     * exists.
     */
    private final CommandArgument fillPart = CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of(
            "block"
    )).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(pattern_Key)).build();
    private final CommandArgument sizePart = CommandParts.arg(TranslatableComponent.of("size"), TextComponent.of(
            "size"
    )).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(double_Key)).build();
    private final CommandArgument subdividePart = CommandParts.arg(TranslatableComponent.of("subdivide"), TextComponent.of(
            "subdivide"
    )).defaultsTo(ImmutableList.of("0")).ofTypes(ImmutableList.of(integer_Key)).build();
    /**
     * The flag takes no value; its presence alone turns outline mode on.
     */
    private final NoArgCommandFlag outlinePart = CommandParts.flag('l', TextComponent.of(
            "The -l flag creates only outlines."
    )).build();

    private int cmd$icosphere(final CommandParameters parameters) throws WorldEditException {
        // The method is looked up again for each call so that the listeners receive the handler
        // method.
        Method cmdMethod = RegistrationUtil.getCommandMethod(IcosphereHandler.class, "icosphere",
                new Class[]{Player.class, EditSession.class, Pattern.class, Double.TYPE, Integer.TYPE, Boolean.TYPE}
        );
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.icosphere(extract$WEplayer(parameters), extract$editSession(parameters), extract$fill(
                    parameters), extract$size(parameters), extract$subdivide(parameters), extract$outline(parameters));
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    private Player extract$WEplayer(final CommandParameters parameters) {
        // "WEplayer" is the label used when the injected player is missing.
        return RegistrationUtil.requireOptional(player_Key, "WEplayer", parameters.injectedValue(player_Key));
    }

    private EditSession extract$editSession(final CommandParameters parameters) {
        return RegistrationUtil.requireOptional(editSession_Key, "editSession", parameters.injectedValue(editSession_Key)
        );
    }

    private Pattern extract$fill(final CommandParameters parameters) {
        // asSingle returns the argument's one converted value as the type named by the key.
        return fillPart.value(parameters).asSingle(pattern_Key);
    }

    private double extract$size(final CommandParameters parameters) {
        // The converted Double is unboxed to match the handler's primitive parameter, and the same
        // happens for subdivide below.
        return sizePart.value(parameters).asSingle(double_Key);
    }

    private int extract$subdivide(final CommandParameters parameters) {
        return subdividePart.value(parameters).asSingle(integer_Key);
    }

    private boolean extract$outline(final CommandParameters parameters) {
        // Returns true only when -l was given.
        return outlinePart.in(parameters);
    }

}
