/*
 * Wires three text-tool chat commands, fonts, font and text, into a piston CommandManager and
 * forwards each use to a TextHandler. An instance comes from builder(), then the fluent setters
 * supply the manager, handler, permission-condition generator and optional listeners before
 * build() is called. build() dereferences manager and conditionGenerator, so those must be set
 * first, and handler must be set before any command runs. Each action looks up the matching
 * TextHandler method, notifies listeners before the call and after success or a throw, passes the
 * injected player and edit session plus the parsed arguments, and returns 1.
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

public final class TextHandlerRegistration implements
    CommandPermissionsConditionGenerator.Registration, CommandRegistration<TextHandler> {

    /**
     * A Key names the type of an argument or injected value; the same Key that declares an
     * argument's type is later passed to asSingle to read the value back.
     */
    private static final Key stringKey = Key.of(String.class);

    private static final Key patternKey = Key.of(Pattern.class);

    private static final Key integerKey = Key.of(Integer.class);

    private static final Key playerKey = Key.of(Player.class);

    private static final Key editSessionKey = Key.of(EditSession.class);

    private CommandManager manager;
    private TextHandler handler;
    private CommandPermissionsConditionGenerator conditionGenerator;
    /**
     * Starts empty so the listener notifications in the actions have a list to walk even when
     * listeners() is never called.
     */
    private ImmutableList listeners = ImmutableList.of();

    /**
     * Each argument declares one accepted type and an empty default list; the action reads it back
     * with the matching Key and casts it to that type.
     */
    private final CommandArgument fontArgument = CommandParts.arg(TranslatableComponent.of("font"), TextComponent.of("font"))
        .defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(stringKey)).build();
    private final CommandArgument fillArgument = CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of("block"))
        .defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(patternKey)).build();
    private final CommandArgument sizeArgument = CommandParts.arg(TranslatableComponent.of("size"), TextComponent.of("size"))
        .defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(integerKey)).build();
    private final CommandArgument textArgument = CommandParts.arg(TranslatableComponent.of("text"), TextComponent.of("text"))
        .defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(stringKey)).build();
    /**
     * A presence-only flag: textAction reads it with in(), which gives true only when -c was
     * typed.
     */
    private final NoArgCommandFlag cycleFlag = CommandParts.flag('c', TextComponent.of("The -c flag cycles the font after each use."))
        .build();

    /**
     * Private so instances come only from builder().
     */
    private TextHandlerRegistration() {}

    public static TextHandlerRegistration builder() {
        return new TextHandlerRegistration();
    }

    @Override
    public final TextHandlerRegistration commandManager(CommandManager manager) {
        this.manager = manager;
        return this;
    }

    @Override
    public final TextHandlerRegistration containerInstance(TextHandler  textHandler) {
        this.handler = textHandler;
        return this;
    }

    @Override
    public final TextHandlerRegistration commandPermissionsConditionGenerator(
            CommandPermissionsConditionGenerator commandPermissionsConditionGenerator
      ) {
        this.conditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public final TextHandlerRegistration listeners(Collection collection) {
        // Guava copies the collection into an immutable list, so later changes to the caller's
        // collection do not affect dispatch; a null element makes copyOf throw.
        this.listeners = ImmutableList.copyOf(collection);
        return this;
    }

    public final void build() {
        manager.register("fonts", cmd -> {
            cmd.aliases(ImmutableList.of("/fonts"));
            cmd.description(TextComponent.of("Select a font for text tool."));
            // fonts takes no arguments, so its parts list is empty.
            cmd.parts(ImmutableList.of());
            cmd.action(this::fontsAction);
            // Looked up with the exact parameter types of fontsCommand, so the permission
            // condition is generated from that handler method's annotations.
            Method method = RegistrationUtil.getCommandMethod(
                    TextHandler.class,
                "fontsCommand",
                    new Class[] {Player.class, EditSession.class}
            );

            // The command is usable only when this condition, built from the handler method,
            // passes.
            cmd.condition(conditionGenerator.generateCondition(method));
        });
        manager.register("font", cmd -> {
            cmd.aliases(ImmutableList.of("/font"));
            cmd.description(TextComponent.of("Select a font for text tool."));
            cmd.parts(ImmutableList.of(
                    fontArgument
            ));
            cmd.action(this::fontAction);
            Method method = RegistrationUtil.getCommandMethod(
                    TextHandler.class,
                "fontCommand",
                    new Class[] {Player.class, EditSession.class, String.class}
            );

            cmd.condition(conditionGenerator.generateCondition(method));
        });
        manager.register("text", cmd -> {
            cmd.aliases(ImmutableList.of("/text"));
            cmd.description(TextComponent.of("Write out text, use //font to choose a font."));
            cmd.footer(TextComponent.of("Write out text, use //font to choose a font.\nThe -c flag cycles fonts after usage."));
            // Positional arguments are declared in the order fill, size, text, followed by the -c
            // flag, matching the order textAction passes them to textCommand.
            cmd.parts(ImmutableList.of(
                fillArgument,
                sizeArgument,
                textArgument,
                cycleFlag
            ));
            cmd.action(this::textAction);
            // The primitive int.class and boolean.class must match textCommand's declared
            // parameters, or the lookup would not find the method.
            Method method = RegistrationUtil.getCommandMethod(
                    TextHandler.class,
                "textCommand",
                    new Class[] {
                            Player.class,
                            EditSession.class,
                            Pattern.class,
                            int.class,
                            String.class,
                            boolean.class
                    }
            );

            cmd.condition(conditionGenerator.generateCondition(method));
        });

    }

    /**
     * Repeats the lookup done in build() so listeners receive the same Method object the condition
     * was built from.
     */
    private int fontsAction(CommandParameters parameters) {
        Method method = RegistrationUtil.getCommandMethod(
                TextHandler.class,
            "fontsCommand",
                new Class[] {Player.class, EditSession.class}
        );
        // Listeners are told before the handler runs, then exactly one of the after-call or
        // after-throw notifications follows.
        RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
        try {
            handler.fontsCommand(
                injectedPlayer(parameters), injectedSession(parameters)
            );
            RegistrationUtil.listenersAfterCall(listeners, method, parameters);
        } catch (Throwable throwable) {
            RegistrationUtil.listenersAfterThrow(listeners, method, parameters, throwable);
            // Rethrown after the listeners have seen it, so the failure still reaches the command
            // manager instead of being swallowed.
            throw throwable;
        }
        // Returns 1 whenever the handler returns normally; failures leave through the rethrow
        // instead.
        return 1;
    }
    private int fontAction(CommandParameters parameters) {
        Method method = RegistrationUtil.getCommandMethod(
                TextHandler.class,
            "fontCommand",
                new Class[] {Player.class, EditSession.class, String.class}
        );
        RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
        try {
            handler.fontCommand(
                injectedPlayer(parameters), injectedSession(parameters), (String) fontArgument.value(parameters).asSingle(stringKey)
            );
            RegistrationUtil.listenersAfterCall(listeners, method, parameters);
        } catch (Throwable throwable) {
            RegistrationUtil.listenersAfterThrow(listeners, method, parameters, throwable);
            throw throwable;
        }
        return 1;
    }

    private int textAction(CommandParameters parameters) {
        Method method = RegistrationUtil.getCommandMethod(
                TextHandler.class,
            "textCommand",
                new Class[] {
                        Player.class,
                        EditSession.class,
                        Pattern.class,
                        int.class,
                        String.class,
                        boolean.class
                }
        );
        RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
        try {
            // The size value is read as an Integer and unboxed into textCommand's int parameter;
            // the -c flag becomes the final boolean.
            handler.textCommand(
                injectedPlayer(parameters), injectedSession(parameters), (Pattern) fillArgument.value(parameters).asSingle(patternKey), (Integer) sizeArgument.value(parameters).asSingle(integerKey), (String) textArgument.value(parameters).asSingle(stringKey), cycleFlag.in(parameters)
            );
            RegistrationUtil.listenersAfterCall(listeners, method, parameters);
        } catch (Throwable throwable) {
            RegistrationUtil.listenersAfterThrow(listeners, method, parameters, throwable);
            throw throwable;
        }
        return 1;
    }

    /**
     * Unwraps the injected Optional for the player through requireOptional, labelled "player".
     */
    private static Player injectedPlayer(CommandParameters parameters) {
        return (Player) RegistrationUtil.requireOptional(
                playerKey,
            "player",
                parameters.injectedValue(playerKey)
        );
    }

    /**
     * Same unwrapping for the edit session, labelled "editSession".
     */
    private static EditSession injectedSession(CommandParameters parameters) {
        return (EditSession) RegistrationUtil.requireOptional(
                editSessionKey,
            "editSession",
                parameters.injectedValue(editSessionKey)
        );
    }
}
