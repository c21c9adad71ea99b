/*
 * Registers a "/smoothsnow" command, aliased "/ss", with a Piston command manager and routes each
 * run to SnowHandler.snowCommand. The setters must all be called before build(), since build()
 * reads the command manager and permission generator, and the registered action later reads the
 * handler instance and listeners. On each run the action looks up snowCommand by reflection,
 * notifies listeners, pulls the injected player, selected region and edit session plus the parsed
 * arguments, calls the handler, and then notifies listeners of success or of the thrown error. The
 * argument and flag parts are fields shared by the registered part list and the extractors that
 * read them.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionOperationException;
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

public final class SnowHandlerRegistration
        implements CommandRegistration<SnowHandler>, CommandPermissionsConditionGenerator.Registration {
    /**
     * Each key names the type a value must be converted or injected as; the extractors below look
     * values up with these same keys.
     */
    private static final Key<Integer> integer_Key = Key.of(Integer.class);

    private static final Key<Mask> mask_Key = Key.of(Mask.class);

    private static final Key<Pattern> pattern_Key = Key.of(Pattern.class);

    private static final Key<Double> double_Key = Key.of(Double.class);

    private static final Key<Player> player_Key = Key.of(Player.class);

    /**
     * The Selection qualifier makes this key ask for the player's selected region rather than any
     * injected Region.
     */
    private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);

    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);

    private CommandManager commandManager;

    private SnowHandler containerInstance;

    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;

    private ImmutableList<CommandCallListener> listeners;

    /**
     * Unlike the three arguments below, this default list holds no text, so an omitted smoothness
     * has no default string to convert.
     */
    private final CommandArgument snowDistPart = CommandParts.arg(TranslatableComponent.of("snowDist"), TextComponent.of("smoothness")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(integer_Key)).build();

    /**
     * When omitted, the mask text "!air" is parsed through the Mask key.
     */
    private final CommandArgument maskPart = CommandParts.arg(TranslatableComponent.of("mask"), TextComponent.of("mask")).defaultsTo(ImmutableList.of("!air")).ofTypes(ImmutableList.of(mask_Key)).build();

    private final CommandArgument patternPart = CommandParts.arg(TranslatableComponent.of("pattern"), TextComponent.of("pattern")).defaultsTo(ImmutableList.of("snow")).ofTypes(ImmutableList.of(pattern_Key)).build();

    /**
     * When omitted, "0.4" is converted to a Double and unboxed by extract$addedHeight.
     */
    private final CommandArgument addedHeightPart = CommandParts.arg(TranslatableComponent.of("addedHeight"), TextComponent.of("addedHeight")).defaultsTo(ImmutableList.of("0.4")).ofTypes(ImmutableList.of(double_Key)).build();

    private final NoArgCommandFlag overlayPart = CommandParts.flag('o', TextComponent.of("The -o flag only makes it overlay.")).build();

    /**
     * Listeners start as an empty list, so the command action can notify them even if listeners()
     * is never called.
     */
    private SnowHandlerRegistration() {
        listeners = ImmutableList.of();
    }

    public static SnowHandlerRegistration builder() {
        return new SnowHandlerRegistration();
    }

    @Override
    public SnowHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public SnowHandlerRegistration containerInstance(SnowHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public SnowHandlerRegistration commandPermissionsConditionGenerator(
            CommandPermissionsConditionGenerator commandPermissionsConditionGenerator
    ) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public SnowHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        // Guava's copyOf takes a snapshot, so later changes to the caller's collection do not
        // reach the command; it rejects a null collection or null elements.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * Depends on commandManager and commandPermissionsConditionGenerator already being set; the
     * lambda runs against those fields.
     */
    public void build() {
        commandManager.register("/smoothsnow", b -> {
            b.aliases(ImmutableList.of("/ss"));
            b.description(TextComponent.of("Creates smooth snow"));
            // This list order sets the positional order users type: smoothness, mask, pattern,
            // addedHeight, with -o allowed as a flag.
            b.parts(ImmutableList.of(snowDistPart, maskPart, patternPart, addedHeightPart, overlayPart));
            b.action(this::cmd$_smoothsnow);
            // The class array must match snowCommand's parameter types exactly for the lookup to
            // find it; the permission condition is then derived from that method.
            Method commandMethod = RegistrationUtil.getCommandMethod(SnowHandler.class, "snowCommand",
                    new Class[]{Player.class, Region.class, EditSession.class, int.class, Mask.class, Pattern.class,
                            double.class, boolean.class});
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
    }

    /**
     * Returns 1 after the handler returns normally; any error propagates after the listeners see
     * it.
     */
    private int cmd$_smoothsnow(CommandParameters parameters)
            throws MaxChangedBlocksException, RegionOperationException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(SnowHandler.class, "snowCommand",
                new Class[]{Player.class, Region.class, EditSession.class, int.class, Mask.class, Pattern.class,
                        double.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Argument order mirrors the parameter types used in the reflective lookup: injected
            // player, region and edit session first, then the four parsed values and the flag.
            containerInstance.snowCommand(extract$player(parameters), extract$region(parameters),
                    extract$editSession(parameters), extract$snowDist(parameters), extract$mask(parameters),
                    extract$pattern(parameters), extract$addedHeight(parameters), extract$overlay(parameters));
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    private Player extract$player(CommandParameters parameters) {
        // injectedValue yields an Optional, which requireOptional unwraps using the key and name
        // for reporting.
        return RegistrationUtil.requireOptional(player_Key, "player", parameters.injectedValue(player_Key));
    }

    private Region extract$region(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(region_selection_Key, "region",
                parameters.injectedValue(region_selection_Key));
    }

    private EditSession extract$editSession(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(editSession_Key, "editSession",
                parameters.injectedValue(editSession_Key));
    }

    private int extract$snowDist(CommandParameters parameters) {
        // asSingle converts the single supplied or default value into an Integer, which is unboxed
        // to int here.
        return snowDistPart.value(parameters).asSingle(integer_Key);
    }

    private Mask extract$mask(CommandParameters parameters) {
        return maskPart.value(parameters).asSingle(mask_Key);
    }

    private Pattern extract$pattern(CommandParameters parameters) {
        return patternPart.value(parameters).asSingle(pattern_Key);
    }

    private double extract$addedHeight(CommandParameters parameters) {
        return addedHeightPart.value(parameters).asSingle(double_Key);
    }

    private boolean extract$overlay(CommandParameters parameters) {
        // True only when -o appears in the command line.
        return overlayPart.in(parameters);
    }
}
