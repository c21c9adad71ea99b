/*
 * Registers /smoothsnow, alias /ss, with the piston command manager and turns parsed parameters
 * into a call to SnowHandler.snowCommand. It works as a builder: commandManager, containerInstance
 * and commandPermissionsConditionGenerator are set, and listeners optionally, before build().
 * build() registers the command's arguments, -o flag, action and permission condition. At
 * execution, injected values and parsed arguments are pulled out by their keys, and the listeners
 * are told before the call, after it returns, or after it throws.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.mask.Mask;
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

public final class SnowHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<SnowHandler> {
    private static final Key<Integer> smoothnessKey = Key.of(Integer.class);
    private static final Key<Mask> maskKey = Key.of(Mask.class);
    private static final Key<Pattern> patternKey = Key.of(Pattern.class);
    private static final Key<Double> addedHeightKey = Key.of(Double.class);
    private static final Key<Player> playerKey = Key.of(Player.class);
    private static final Key<Region> regionKey = Key.of(Region.class, Selection.class);
    private static final Key<EditSession> editSessionKey = Key.of(EditSession.class);

    private CommandManager commandManager;
    private SnowHandler snowHandler;
    private CommandPermissionsConditionGenerator conditionGenerator;
    private ImmutableList listeners;

    /**
     * Unlike the other arguments, smoothness has an empty default list; the others carry the same
     * defaults as the annotations on snowCommand.
     */
    private final CommandArgument smoothnessArg = CommandParts.arg(TranslatableComponent.of("snowDist"), TextComponent.of("smoothness"))
        .defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(smoothnessKey)).build();
    private final CommandArgument maskArg = CommandParts.arg(TranslatableComponent.of("mask"), TextComponent.of("mask"))
        .defaultsTo(ImmutableList.of("!air")).ofTypes(ImmutableList.of(maskKey)).build();
    private final CommandArgument patternArg = CommandParts.arg(TranslatableComponent.of("pattern"), TextComponent.of("pattern"))
        .defaultsTo(ImmutableList.of("snow")).ofTypes(ImmutableList.of(patternKey)).build();
    private final CommandArgument addedHeightArg = CommandParts.arg(TranslatableComponent.of("addedHeight"), TextComponent.of("addedHeight"))
        .defaultsTo(ImmutableList.of("0.4")).ofTypes(ImmutableList.of(addedHeightKey)).build();
    private final NoArgCommandFlag overlayFlag = CommandParts.flag('o', TextComponent.of("The -o flag only makes it overlay.")).build();

    private SnowHandlerRegistration() {
        // Listeners start empty, so execution still works when listeners() is never called.
        this.listeners = ImmutableList.of();
    }

    public static SnowHandlerRegistration builder() {
        return new SnowHandlerRegistration();
    }

    @Override
    public final SnowHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public final SnowHandlerRegistration containerInstance(SnowHandler snowHandler) {
        this.snowHandler = snowHandler;
        return this;
    }

    @Override
    public final SnowHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator conditionGenerator) {
        this.conditionGenerator = conditionGenerator;
        return this;
    }

    @Override
    public final SnowHandlerRegistration listeners(Collection listeners) {
        // The collection is copied, so later changes to it are not seen here.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    public final void build() {
        // commandManager and the condition generator must be set before this runs, and
        // containerInstance before the command is executed.
        this.commandManager.register("/smoothsnow", (cb) -> {
            cb.aliases(ImmutableList.of("/ss"));
            cb.description(TextComponent.of("Creates smooth snow"));
            // Part order follows the parameter order of snowCommand, with the flag last.
            cb.parts(ImmutableList.of(smoothnessArg,maskArg,patternArg,addedHeightArg,overlayFlag));
            cb.action(this::executeSnowCommand);
            // The Class array must match snowCommand's parameter list exactly, with Integer.TYPE,
            // Double.TYPE and Boolean.TYPE standing for the primitive int, double and boolean, or
            // the reflective lookup finds no method. The permission condition is built from the
            // method it finds.
            Method method = RegistrationUtil.getCommandMethod(SnowHandler.class, "snowCommand", new Class[]{Player.class, Region.class, EditSession.class, Integer.TYPE, Mask.class, Pattern.class, Double.TYPE, Boolean.TYPE});
            cb.condition(this.conditionGenerator.generateCondition(method));
        });
    }

    private int executeSnowCommand(CommandParameters commandParameters) {
        Method method = RegistrationUtil.getCommandMethod(SnowHandler.class, "snowCommand", new Class[]{Player.class, Region.class, EditSession.class, Integer.TYPE, Mask.class, Pattern.class, Double.TYPE,Boolean.TYPE});
        // Listeners receive the same reflected method before the call.
        RegistrationUtil.listenersBeforeCall(this.listeners, method, commandParameters);

        try {
            // Injected player, region and edit session are required; the arguments are converted
            // through their keys in snowCommand's order.
            this.snowHandler.snowCommand((Player)RegistrationUtil.requireOptional(playerKey, "player", commandParameters.injectedValue(playerKey))
                ,(Region)RegistrationUtil.requireOptional(regionKey, "region", commandParameters.injectedValue(regionKey)),
                (EditSession)RegistrationUtil.requireOptional(editSessionKey, "editSession", commandParameters.injectedValue(editSessionKey)),
                smoothnessArg.value(commandParameters).asSingle(smoothnessKey),
                maskArg.value(commandParameters).asSingle(maskKey),
                patternArg.value(commandParameters).asSingle(patternKey),
                addedHeightArg.value(commandParameters).asSingle(addedHeightKey),
                this.overlayFlag.in(commandParameters));
            RegistrationUtil.listenersAfterCall(this.listeners, method, commandParameters);
            // Returns 1 after a normal completion.
            return 1;
        } catch (Throwable throwable) {
            // Listeners are told of any failure, which is then rethrown unchanged.
            RegistrationUtil.listenersAfterThrow(this.listeners, method, commandParameters, throwable);
            throw throwable;
        }
    }
}
