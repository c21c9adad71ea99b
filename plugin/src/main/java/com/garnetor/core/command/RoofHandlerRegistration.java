/*
 * Registers the roof command with the Piston command manager and adapts parsed input to
 * RoofHandler.roofCommand. It is configured through chained setters that must supply the command
 * manager, the RoofHandler instance and the permissions generator before build runs. build
 * registers the name, alias, description and parts, makes invokeCommand the action and attaches a
 * permission condition derived from the roofCommand method. invokeCommand then reads injected
 * values, arguments and flags and calls roofCommand between the listener hooks.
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

public final class RoofHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<RoofHandler> {
    private static final Key patternKey = Key.of(Pattern.class);
    private static final Key doubleKey = Key.of(Double.class);
    private static final Key playerKey = Key.of(Player.class);
    private static final Key selectionKey = Key.of(Region.class, Selection.class);
    private static final Key editSessionKey = Key.of(EditSession.class);
    private CommandManager commandManager;
    private RoofHandler roofHandler;
    private CommandPermissionsConditionGenerator permissionsGenerator;
    /**
     * Hooks notified around every call; empty until listeners is called.
     */
    private ImmutableList listeners;
    /**
     * Parts mirror roofCommand's parameters: pattern and width have no default values, while
     * height defaults to "3", matching the def on roofCommand's height argument.
     */
    private final CommandArgument patternArg = CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of("block"))
            .defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(RoofHandlerRegistration.patternKey)).build();
    private final CommandArgument widthArg = CommandParts.arg(TranslatableComponent.of("width"), TextComponent.of("width"))
            .defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(RoofHandlerRegistration.doubleKey)).build();
    private final CommandArgument heightArg = CommandParts.arg(TranslatableComponent.of("height"), TextComponent.of("height"))
            .defaultsTo(ImmutableList.of("3")).ofTypes(ImmutableList.of(RoofHandlerRegistration.doubleKey)).build();
    /**
     * Each flag is a single-letter switch taking no value; its presence reads as true.
     */
    private final NoArgCommandFlag noiseFlag = CommandParts.flag('n', TextComponent.of("adds noise to the roof shape.")).build();
    private final NoArgCommandFlag downFlag = CommandParts.flag('d', TextComponent.of("stacks down the roof shape.")).build();
    private final NoArgCommandFlag bevelFlag = CommandParts.flag('b', TextComponent.of("adds bevel to the roof shape.")).build();
    private final NoArgCommandFlag hollowFlag = CommandParts.flag('h', TextComponent.of("keeps roof hollow.")).build();
    private final NoArgCommandFlag straightFlag = CommandParts.flag('p', TextComponent.of("uses straighter lines instead")).build();

    private RoofHandlerRegistration() {
        listeners = ImmutableList.of();
    }

    /**
     * Returns a fresh, unconfigured instance; nothing is registered until build.
     */
    public static RoofHandlerRegistration builder() {
        return new RoofHandlerRegistration();
    }

    @Override
    public final RoofHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public final RoofHandlerRegistration containerInstance(RoofHandler roofHandler) {
        this.roofHandler = roofHandler;
        return this;
    }

    @Override
    public final RoofHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator permissionsGenerator) {
        this.permissionsGenerator = permissionsGenerator;
        return this;
    }

    @Override
    public final RoofHandlerRegistration listeners(Collection collection) {
        // copyOf takes a snapshot, so later changes to the passed collection do not reach the
        // hooks.
        listeners = ImmutableList.copyOf(collection);
        return this;
    }

    /**
     * Needs commandManager and permissionsGenerator already set. The order of parts fixes the
     * order positional input is read: pattern, then width, then height.
     */
    public final void build() {
        commandManager.register("roof", builder -> {
            builder.aliases(ImmutableList.of("/roof"));
            builder.description(TextComponent.of("Creates roofs based on your selection.\nCan only be used with convex polyhedral and cuboid selections."));
            builder.parts(ImmutableList.of(patternArg, widthArg, heightArg, noiseFlag, downFlag, bevelFlag, hollowFlag, straightFlag));
            builder.action(this::invokeCommand);
            // The class array must list roofCommand's parameter types in declaration order; the
            // same lookup is repeated in invokeCommand, so a signature change needs both arrays
            // updated.
            Method commandMethod = RegistrationUtil.getCommandMethod(RoofHandler.class, "roofCommand",
                    new Class[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class,
                    double.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class});
            builder.condition(permissionsGenerator.generateCondition(commandMethod));
        });
    }

    /**
     * Returns 1 on success. Listeners hear before the call, then either after it or after a throw;
     * the error is rethrown unchanged so the command manager still sees the failure.
     */
    private int invokeCommand(CommandParameters parameters) {
        Method commandMethod = RegistrationUtil.getCommandMethod(RoofHandler.class, "roofCommand",
                new Class[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class,
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, commandMethod, parameters);
        try {
            RoofHandler roofHandler = this.roofHandler;
            // Player, selection and edit session come from injected values rather than from the
            // typed input.
            Player player = (Player) RegistrationUtil.requireOptional(playerKey, "player", parameters.injectedValue(playerKey));
            Region region = (Region) RegistrationUtil.requireOptional(selectionKey, "region", parameters.injectedValue(selectionKey));
            CommandParameters patternParameters = parameters;
            RoofHandlerRegistration patternRegistration = this;
            // Each argument is read through its part object; asSingle converts it by the key's
            // type, giving Double for width and height, which are then unboxed.
            Pattern pattern = (Pattern) patternArg.value(patternParameters).asSingle(patternKey);
            EditSession session = (EditSession) RegistrationUtil.requireOptional(RoofHandlerRegistration.editSessionKey,
                    "editSession", parameters.injectedValue(RoofHandlerRegistration.editSessionKey));
            CommandParameters widthParameters = parameters;
            RoofHandlerRegistration widthRegistration = this;
            double width = (Double) widthArg.value(widthParameters).asSingle(doubleKey);
            CommandParameters heightParameters = parameters;
            RoofHandlerRegistration heightRegistration = this;
            double height = (Double) heightArg.value(heightParameters).asSingle(doubleKey);
            CommandParameters noiseParameters = parameters;
            RoofHandlerRegistration noiseRegistration = this;
            boolean noise = noiseFlag.in(noiseParameters);
            CommandParameters downParameters = parameters;
            RoofHandlerRegistration downRegistration = this;
            boolean down = downFlag.in(downParameters);
            CommandParameters bevelParameters = parameters;
            RoofHandlerRegistration bevelRegistration = this;
            boolean bevel = bevelFlag.in(bevelParameters);
            CommandParameters hollowParameters = parameters;
            RoofHandlerRegistration hollowRegistration = this;
            boolean hollow = hollowFlag.in(hollowParameters);
            CommandParameters straightParameters = parameters;
            RoofHandlerRegistration straightRegistration = this;
            // Flag values must be passed in roofCommand's order: noise, down, bevel, hollow,
            // straight, matching the -n, -d, -b, -h and -p switches.
            roofHandler.roofCommand(player, region, pattern, session, width, height, noise, down, bevel, hollow,
                    straightFlag.in(straightParameters));
            RegistrationUtil.listenersAfterCall(listeners, commandMethod, parameters);
            return 1;
        } catch (Throwable error) {
            RegistrationUtil.listenersAfterThrow(listeners, commandMethod, parameters, error);
            throw error;
        }
    }
}
