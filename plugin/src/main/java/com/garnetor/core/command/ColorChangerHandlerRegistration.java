/*
 * Registers the "replaceColor" command and its aliases with a Piston CommandManager, and routes
 * each run to ColorChangerHandler.replaceTypeCommand. The fluent setters collect the manager,
 * handler, permission-condition generator and listeners, and build() then registers the parts,
 * action and condition. On each run invokeReplaceColor unwraps the injected player, selection and
 * edit session and reads the two string arguments and two flags. It then calls the handler and
 * reports the outcome to the listeners.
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

public final class ColorChangerHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<ColorChangerHandler> {
    /**
     * Keys for declaring the argument type and for reading injected values; regionKey reads the
     * Region bound under the Selection annotation.
     */
    private static final Key stringKey = Key.of(String.class);
    private static final Key playerKey = Key.of(Player.class);
    private static final Key regionKey = Key.of(Region.class, Selection.class);
    private static final Key editSessionKey = Key.of(EditSession.class);

    private CommandManager commandManager;
    private ColorChangerHandler handler;
    private CommandPermissionsConditionGenerator conditionGenerator;
    private ImmutableList listeners;

    /**
     * An empty default lets listeners() be skipped while the listener calls still receive a list.
     */
    private ColorChangerHandlerRegistration() {
        this.listeners = ImmutableList.of();
    }

    public static ColorChangerHandlerRegistration builder() {
        return new ColorChangerHandlerRegistration();
    }

    @Override
    public final ColorChangerHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public final ColorChangerHandlerRegistration containerInstance(ColorChangerHandler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public final ColorChangerHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator componentValue) {
        this.conditionGenerator = componentValue;
        return this;
    }

    @Override
    public final ColorChangerHandlerRegistration listeners(Collection componentValue) {
        this.listeners = ImmutableList.copyOf(componentValue);
        return this;
    }

    /**
     * commandManager must be set before this runs, and conditionGenerator before the registration
     * callback runs, or these calls throw NullPointerException.
     */
    public final void build() {
        this.commandManager.register("replaceColor", (b) -> {
            b.aliases(ImmutableList.of("/colorreplace", "/cr", "/colorchanger", "cr"));
            b.description(TextComponent.of("Replace any color to another color."));
            b.footer(TextComponent.of("Replace any color to another color.\n -g flag prevents glazed terracotta\n -b flag prevents banners from being replaced"));
            // The order sets the positional order: "/cr red blue -g" gives from "red", to "blue",
            // banner false and glazed true.
            b.parts(ImmutableList.of(this.fromArgument, this.toArgument, this.bannerFlag, this.glazedFlag));
            b.action(this::invokeReplaceColor);
            // The class array must match replaceTypeCommand's parameter types in order; the
            // condition is generated from the method found here.
            Method commandMethod = RegistrationUtil.getCommandMethod(ColorChangerHandler.class, "replaceTypeCommand", new Class[]{Player.class, Region.class, EditSession.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE});
            b.condition(this.conditionGenerator.generateCondition(commandMethod));
        });
    }

    private int invokeReplaceColor(CommandParameters originalParametersx) {
        Method commandMethod = RegistrationUtil.getCommandMethod(ColorChangerHandler.class, "replaceTypeCommand", new Class[]{Player.class, Region.class, EditSession.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE});
        // The before-call notification comes first, so listeners also see runs that fail while
        // parameters are resolved.
        RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, originalParametersx);

        try {
            ColorChangerHandler containerInstance = this.handler;
            Player playerValue = (Player) RegistrationUtil.requireOptional(ColorChangerHandlerRegistration.playerKey, "player", originalParametersx.injectedValue(ColorChangerHandlerRegistration.playerKey));
            Region regionValue = (Region)RegistrationUtil.requireOptional(ColorChangerHandlerRegistration.regionKey, "region", originalParametersx.injectedValue(ColorChangerHandlerRegistration.regionKey));
            EditSession editSession = (EditSession)RegistrationUtil.requireOptional(ColorChangerHandlerRegistration.editSessionKey, "editSession", originalParametersx.injectedValue(ColorChangerHandlerRegistration.editSessionKey));
            CommandParameters originalParameters = originalParametersx;
            ColorChangerHandlerRegistration factoryInstance = this;
            String fromValue = (String)this.fromArgument.value(originalParameters).asSingle(ColorChangerHandlerRegistration.stringKey);
            CommandParameters originalParameters1 = originalParametersx;
            ColorChangerHandlerRegistration factoryInstance1 = this;
            String toValue = (String)this.toArgument.value(originalParameters1).asSingle(ColorChangerHandlerRegistration.stringKey);
            CommandParameters originalParameters2 = originalParametersx;
            ColorChangerHandlerRegistration factoryInstance2 = this;
            boolean bannerValue = this.bannerFlag.in(originalParameters2);
            CommandParameters originalParameters3 = originalParametersx;
            ColorChangerHandlerRegistration factoryInstance3 = this;
            boolean glazedValue = this.glazedFlag.in(originalParameters3);
            // Only reached when every value resolved, so after-call listeners mean the handler
            // returned normally.
            containerInstance.replaceTypeCommand(playerValue, regionValue, editSession, fromValue, toValue, bannerValue, glazedValue);
            RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, originalParametersx);
        } catch (Throwable throwable) {
            // Resolution or handler failures reach the listeners and are then rethrown unchanged;
            // 1 is returned only on normal completion.
            RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, originalParametersx, throwable);
            throw throwable;
        }

         return 1;
    }

    /**
     * An omitted from or to argument falls back to the literal string "invalid", so the handler
     * always receives a non-empty string for these.
     */
    private final CommandArgument fromArgument = CommandParts.arg(TranslatableComponent.of("from"), TextComponent.of("from")).defaultsTo(ImmutableList.of("invalid")).ofTypes(ImmutableList.of(ColorChangerHandlerRegistration.stringKey)).build();
    private final CommandArgument toArgument = CommandParts.arg(TranslatableComponent.of("to"), TextComponent.of("to")).defaultsTo(ImmutableList.of("invalid")).ofTypes(ImmutableList.of(ColorChangerHandlerRegistration.stringKey)).build();
    private final NoArgCommandFlag bannerFlag = CommandParts.flag('b', TextComponent.of("The -b flag prevents banners from being replaced.")).build();
    private final NoArgCommandFlag glazedFlag = CommandParts.flag('g', TextComponent.of("The -g flag prevents glazed terracotta from being replaced.")).build();
}
