/*
 * Connects five curve-building commands (rope, spike, dashes, road and arch) to a Piston command
 * manager and forwards each call to a CurveHandler instance. The caller gets an instance from
 * builder(), sets the command manager, the handler instance, the permission condition generator
 * and optionally the listeners, then calls build(), which registers each command with its argument
 * and flag parts. At run time each cmd$ method reads the typed values back out of the
 * CommandParameters through the extract$ helpers, calls the matching handler method and notifies
 * the listeners before the call and after success or failure. All of this state is set once
 * through the builder and then only read.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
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

/**
 * Registers the rope, spike, dashes, road and arch commands of {@link CurveHandler}
 * with a Piston command manager.
 */
public final class CurveHandlerRegistration implements CommandRegistration<CurveHandler>, CommandPermissionsConditionGenerator.Registration {
    private final static Key<Pattern> pattern_Key = Key.of(Pattern.class);
    private final static Key<Double> double_Key = Key.of(Double.class);
    private final static Key<Integer> integer_Key = Key.of(Integer.class);
    private final static Key<Player> player_Key = Key.of(Player.class);
    /**
     * The Selection qualifier makes this key match only a Region injected under that annotation,
     * not any Region value in the parameters.
     */
    private final static Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);
    private final static Key<EditSession> editSession_Key = Key.of(EditSession.class);

    /**
     * Set through commandManager() and needed before build(), which registers every command on it.
     */
    private CommandManager commandManager;

    /**
     * Receives every command call; the cmd$ methods dereference it, so it must be set before any
     * registered command runs.
     */
    private CurveHandler containerInstance;

    /**
     * Turns each handler method into a Command.Condition inside build(), so it must also be set
     * before build().
     */
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;

    /**
     * Starts empty, so the before, after and throw notifications do nothing unless listeners() was
     * called.
     */
    private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

    /**
     * Shared by rope, spike, dashes and road as their first positional argument; its default list
     * is empty and it is parsed as a Pattern through pattern_Key.
     */
    private final CommandArgument fillPart = CommandParts.arg(
             TranslatableComponent.of("fill"),
             TextComponent.of("block"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(pattern_Key))
            .build();
    /**
     * When the rope command omits this argument, the string "5" is used and parsed as a Double.
     */
    private final CommandArgument extraLengthPart = CommandParts.arg(
             TranslatableComponent.of("extraLength"),
             TextComponent.of("extra length %"))
            .defaultsTo(ImmutableList.of("5"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    private final CommandArgument widthPart = CommandParts.arg(
             TranslatableComponent.of("width"),
             TextComponent.of("width"))
            .defaultsTo(ImmutableList.of("1"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * size1 and size2 have empty default lists, while size3 below falls back to "0".
     */
    private final CommandArgument size1Part = CommandParts.arg(
             TranslatableComponent.of("size1"),
             TextComponent.of("size1"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    private final CommandArgument size2Part = CommandParts.arg(
             TranslatableComponent.of("size2"),
             TextComponent.of("size2"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    private final CommandArgument size3Part = CommandParts.arg(
             TranslatableComponent.of("size3"),
             TextComponent.of("size3"))
            .defaultsTo(ImmutableList.of("0"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * Spike's -n flag; it takes no value, so extract$noise only checks whether it was given.
     */
    private final NoArgCommandFlag noisePart = CommandParts.flag(
            'n',
             TextComponent.of("adds noise to the spikes shape."))
            .build();
    private final NoArgCommandFlag polyPart = CommandParts.flag(
            'p',
             TextComponent.of("straight lines instead of curved"))
            .build();
    /**
     * Dash length and gap length for dashes both have empty default lists.
     */
    private final CommandArgument dashPart = CommandParts.arg(
             TranslatableComponent.of("dash"),
             TextComponent.of("DashLength"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    private final CommandArgument gapPart = CommandParts.arg(
             TranslatableComponent.of("gap"),
             TextComponent.of("gapLength"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * Dashes width falls back to "0", unlike widthPart ("1") for rope and widthPart3 (empty) for
     * road.
     */
    private final CommandArgument widthPart2 = CommandParts.arg(
             TranslatableComponent.of("width"),
             TextComponent.of("width"))
            .defaultsTo(ImmutableList.of("0"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * Dashes uses -d for dots and -s for splitting; the same letter d is reused by road and arch,
     * which is possible because each command gets its own part list.
     */
    private final NoArgCommandFlag dottedPart = CommandParts.flag(
            'd',
             TextComponent.of("adds dots in between the dashes."))
            .build();
    private final NoArgCommandFlag splitPart = CommandParts.flag(
            's',
             TextComponent.of("splits the dashed line into two."))
            .build();
    /**
     * Shared -p flag for dashes, road and arch; spike uses its own polyPart with different help
     * text.
     */
    private final NoArgCommandFlag polyPart2 = CommandParts.flag(
            'p',
             TextComponent.of("uses straighter lines instead"))
            .build();
    /**
     * Road width, with an empty default list.
     */
    private final CommandArgument widthPart3 = CommandParts.arg(
             TranslatableComponent.of("width"),
             TextComponent.of("width"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    private final CommandArgument heightPart = CommandParts.arg(
             TranslatableComponent.of("height"),
             TextComponent.of("height"))
            .defaultsTo(ImmutableList.of("3"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * Road's own -n and -d flags, separate objects from spike's noisePart and arch's stackDownPart
     * so each can carry its own help text.
     */
    private final NoArgCommandFlag noisePart2 = CommandParts.flag(
            'n',
             TextComponent.of("adds noise to the road shape."))
            .build();
    private final NoArgCommandFlag stackdownPart = CommandParts.flag(
            'd',
             TextComponent.of("stacks down the road shape."))
            .build();
    /**
     * A second fill argument used only by arch; it differs from fillPart only in the capitalised
     * help text.
     */
    private final CommandArgument fillPart2 = CommandParts.arg(
             TranslatableComponent.of("fill"),
             TextComponent.of("Block"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(pattern_Key))
            .build();
    private final CommandArgument widthPart4 = CommandParts.arg(
             TranslatableComponent.of("width"),
             TextComponent.of("Width"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * Arch height defaults to "20", pillar size to "5", amount to "1" and arch height to "75".
     */
    private final CommandArgument heightPart2 = CommandParts.arg(
             TranslatableComponent.of("height"),
             TextComponent.of("Height"))
            .defaultsTo(ImmutableList.of("20"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    private final CommandArgument pillarSizePart = CommandParts.arg(
             TranslatableComponent.of("pillarSize"),
             TextComponent.of("PillarSize"))
            .defaultsTo(ImmutableList.of("5"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * The only argument parsed through integer_Key, matching the int parameter in archCommand's
     * signature.
     */
    private final CommandArgument amountPart = CommandParts.arg(
             TranslatableComponent.of("amount"),
             TextComponent.of("Amount"))
            .defaultsTo(ImmutableList.of("1"))
            .ofTypes(ImmutableList.of(integer_Key))
            .build();
    private final CommandArgument archHeightPart = CommandParts.arg(
             TranslatableComponent.of("archHeight"),
             TextComponent.of("ArchHeight"))
            .defaultsTo(ImmutableList.of("75"))
            .ofTypes(ImmutableList.of(double_Key))
            .build();
    /**
     * Arch's -l flag; stackDownPart below is arch's -d.
     */
    private final NoArgCommandFlag levelPart = CommandParts.flag(
            'l',
             TextComponent.of("levels the height of the arches."))
            .build();
    private final NoArgCommandFlag stackDownPart = CommandParts.flag(
            'd',
             TextComponent.of("stacks down the arches."))
            .build();

    /**
     * Private so that builder() is the only way to create an instance.
     */
    private CurveHandlerRegistration() {
    }

    /**
     * Returns a fresh, unconfigured instance; each setter below returns this so the calls can be
     * chained before build().
     */
    public static CurveHandlerRegistration builder() {
        return new CurveHandlerRegistration();
    }

    @Override
    public CurveHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public CurveHandlerRegistration containerInstance(CurveHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public CurveHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    /**
     * Stores an immutable copy, so later changes to the caller's collection do not change which
     * listeners are notified.
     */
    @Override
    public CurveHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * Registers the five commands on commandManager; for each it looks up the handler method by
     * name and exact parameter types and asks the generator for a permission condition from that
     * method.
     */
    @Override
    public void build() {
        // Primary name "rope", reachable also as "/rope" and "/bridge".
        commandManager.register("rope", b -> {
            b.aliases(ImmutableList.of("/rope", "/bridge"));
            b.description(TextComponent.of("Creates ropes and bridges."));
            // The order of this list sets the positional order of the typed arguments: fill, then
            // extra length, then width.
            b.parts(ImmutableList.of(fillPart, extraLengthPart, widthPart));
            b.action(this::cmd$rope);
            // The Class array lists ropeCommand's full parameter list in order, including the
            // injected Player, Region and EditSession that are not parts; if the handler's
            // signature changes, this array and the one in cmd$rope must change with it.
            Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "ropeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class});
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        // Registered under "/spike" itself with no aliases, and its action is cmd$_spike.
        commandManager.register("/spike", b -> {
            b.aliases(ImmutableList.of());
            b.description(TextComponent.of("Creates spikes based on convex selection."));
            // Spike takes fill and three sizes positionally, then the -n and -p flags.
            b.parts(ImmutableList.of(fillPart, size1Part, size2Part, size3Part, noisePart, polyPart));
            b.action(this::cmd$_spike);
            Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "spikeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, double.class, boolean.class, boolean.class});
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        commandManager.register("dashes", b -> {
            b.aliases(ImmutableList.of("/dashes"));
            b.description(TextComponent.of("Creates dashes based on cuboid or convex selection."));
            // Dashes takes fill, dash, gap and width, then the -d, -s and -p flags; the matching
            // handler signature ends in three booleans in that order.
            b.parts(ImmutableList.of(fillPart, dashPart, gapPart, widthPart2, dottedPart, splitPart, polyPart2));
            b.action(this::cmd$dashes);
            Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "dashesCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, double.class, boolean.class, boolean.class, boolean.class});
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        commandManager.register("road", b -> {
            b.aliases(ImmutableList.of("/road"));
            b.description(TextComponent.of("Creates roads based on convex selection."));
            // Road's flags are noise, stack down and poly, matching the three trailing booleans of
            // roadCommand.
            b.parts(ImmutableList.of(fillPart, widthPart3, heightPart, noisePart2, stackdownPart, polyPart2));
            b.action(this::cmd$road);
            Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "roadCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, boolean.class, boolean.class, boolean.class});
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        commandManager.register("arch", b -> {
            b.aliases(ImmutableList.of("/arch"));
            b.description(TextComponent.of("Creates arches based on a convex selection."));
            // Arch uses fillPart2 rather than fillPart, and its parts line up with archCommand's
            // parameters after the EditSession: width, height, pillar size, amount (int), arch
            // height, then three booleans.
            b.parts(ImmutableList.of(fillPart2, widthPart4, heightPart2, pillarSizePart, amountPart, archHeightPart, levelPart, stackDownPart, polyPart2));
            b.action(this::cmd$arch);
            Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "archCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, double.class, int.class, double.class, boolean.class, boolean.class, boolean.class});
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
    }

    /**
     * Looks up ropeCommand again with the same types used in build(), notifies listeners, calls
     * the handler with the extracted values and returns 1.
     */
    private int cmd$rope(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "ropeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.ropeCommand(
                    extract$player(parameters),
                    extract$region(parameters),
                    extract$fill(parameters),
                    extract$editSession(parameters),
                    extract$extraLength(parameters),
                    extract$width(parameters)
            );
            // The result is always 1 once the handler returns; nothing the handler produces is
            // used.
            int result = 1;
            // listenersAfterCall sits inside the try, so an exception thrown by a listener here
            // also reaches listenersAfterThrow.
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Declares no checked exception; the rethrow of Throwable below compiles only while nothing in
     * the try block throws a checked exception.
     */
    private int cmd$_spike(CommandParameters parameters) {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "spikeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, double.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Arguments are passed in the same order as the Class array above; three sizes then
            // the noise and poly flags.
            containerInstance.spikeCommand(
                    extract$player(parameters),
                    extract$region(parameters),
                    extract$fill(parameters),
                    extract$editSession(parameters),
                    extract$size1(parameters),
                    extract$size2(parameters),
                    extract$size3(parameters),
                    extract$noise(parameters),
                    extract$poly(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Same before, call, after or throw sequence as cmd$rope, for dashesCommand.
     */
    private int cmd$dashes(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "dashesCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, double.class, boolean.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // The three booleans come from the dotted, split and shared poly flags, in that order.
            containerInstance.dashesCommand(
                    extract$player(parameters),
                    extract$region(parameters),
                    extract$fill(parameters),
                    extract$editSession(parameters),
                    extract$dash(parameters),
                    extract$gap(parameters),
                    extract$width2(parameters),
                    extract$dotted(parameters),
                    extract$split(parameters),
                    extract$poly2(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Same sequence for roadCommand; the poly value comes from polyPart2, shared with dashes and
     * arch.
     */
    private int cmd$road(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "roadCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, boolean.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.roadCommand(
                    extract$player(parameters),
                    extract$region(parameters),
                    extract$fill(parameters),
                    extract$editSession(parameters),
                    extract$width3(parameters),
                    extract$height(parameters),
                    extract$noise2(parameters),
                    extract$stackdown(parameters),
                    extract$poly2(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Same sequence for archCommand; fill comes from fillPart2, and amount is the only int
     * argument.
     */
    private int cmd$arch(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "archCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, double.class, int.class, double.class, boolean.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.archCommand(
                    extract$player(parameters),
                    extract$region(parameters),
                    extract$fill2(parameters),
                    extract$editSession(parameters),
                    extract$width4(parameters),
                    extract$height2(parameters),
                    extract$pillarSize(parameters),
                    extract$amount(parameters),
                    extract$archHeight(parameters),
                    extract$level(parameters),
                    extract$stackDown(parameters),
                    extract$poly2(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Player, region and edit session are injected values rather than parsed text, which is why
     * they do not appear in any part list.
     */
    private Player extract$player(CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(player_Key,"player", parameters.injectedValue(player_Key));
    }

    /**
     * Looks up the value under the Selection-qualified key, so a Region injected without that
     * qualifier is not found here.
     */
    private Region extract$region(CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(region_selection_Key,"region", parameters.injectedValue(region_selection_Key));
    }

    /**
     * Reads the fill argument and converts it to a single Pattern; used by rope, spike, dashes and
     * road.
     */
    private Pattern extract$fill(CommandParameters parameters) {
        return fillPart.value(parameters)
                .asSingle(pattern_Key);
    }

    private EditSession extract$editSession(CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(editSession_Key,"editSession", parameters.injectedValue(editSession_Key));
    }

    /**
     * asSingle returns a Double that is unboxed to double; with no argument given, the default "5"
     * yields 5.0.
     */
    private double extract$extraLength(CommandParameters parameters) {
        return extraLengthPart.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * Rope width; with no argument the default "1" yields 1.0.
     */
    private double extract$width(CommandParameters parameters) {
        return widthPart.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * The three spike sizes; size3 yields 0.0 when omitted because of its "0" default.
     */
    private double extract$size1(CommandParameters parameters) {
        return size1Part.value(parameters)
                .asSingle(double_Key);
    }

    private double extract$size2(CommandParameters parameters) {
        return size2Part.value(parameters)
                .asSingle(double_Key);
    }

    private double extract$size3(CommandParameters parameters) {
        return size3Part.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * Flags carry no value: true when -n was given, false otherwise.
     */
    private boolean extract$noise(CommandParameters parameters) {
        return noisePart.in(parameters);
    }

    private boolean extract$poly(CommandParameters parameters) {
        return polyPart.in(parameters);
    }

    /**
     * Dash and gap lengths for the dashes command, read as doubles.
     */
    private double extract$dash(CommandParameters parameters) {
        return dashPart.value(parameters)
                .asSingle(double_Key);
    }

    private double extract$gap(CommandParameters parameters) {
        return gapPart.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * Dashes width; an omitted width yields 0.0 from the "0" default.
     */
    private double extract$width2(CommandParameters parameters) {
        return widthPart2.value(parameters)
                .asSingle(double_Key);
    }

    private boolean extract$dotted(CommandParameters parameters) {
        return dottedPart.in(parameters);
    }

    private boolean extract$split(CommandParameters parameters) {
        return splitPart.in(parameters);
    }

    /**
     * Read by dashes, road and arch alike, since all three register polyPart2.
     */
    private boolean extract$poly2(CommandParameters parameters) {
        return polyPart2.in(parameters);
    }

    /**
     * Road width and height; height falls back to 3.0 from its "3" default.
     */
    private double extract$width3(CommandParameters parameters) {
        return widthPart3.value(parameters)
                .asSingle(double_Key);
    }

    private double extract$height(CommandParameters parameters) {
        return heightPart.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * Road's noise and stack-down flags, each true only when present.
     */
    private boolean extract$noise2(CommandParameters parameters) {
        return noisePart2.in(parameters);
    }

    private boolean extract$stackdown(CommandParameters parameters) {
        return stackdownPart.in(parameters);
    }

    /**
     * Arch's fill, read from fillPart2 so it matches the part list arch registered.
     */
    private Pattern extract$fill2(CommandParameters parameters) {
        return fillPart2.value(parameters)
                .asSingle(pattern_Key);
    }

    /**
     * Arch width and height; height yields 20.0 when omitted.
     */
    private double extract$width4(CommandParameters parameters) {
        return widthPart4.value(parameters)
                .asSingle(double_Key);
    }

    private double extract$height2(CommandParameters parameters) {
        return heightPart2.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * Pillar size yields 5.0 when omitted.
     */
    private double extract$pillarSize(CommandParameters parameters) {
        return pillarSizePart.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * Read as an Integer through integer_Key and unboxed to int; the "1" default gives 1.
     */
    private int extract$amount(CommandParameters parameters) {
        return amountPart.value(parameters)
                .asSingle(integer_Key);
    }

    /**
     * Arch height yields 75.0 when omitted.
     */
    private double extract$archHeight(CommandParameters parameters) {
        return archHeightPart.value(parameters)
                .asSingle(double_Key);
    }

    /**
     * Arch's level and stack-down flags, each true only when -l or -d was given.
     */
    private boolean extract$level(CommandParameters parameters) {
        return levelPart.in(parameters);
    }

    private boolean extract$stackDown(CommandParameters parameters) {
        return stackDownPart.in(parameters);
    }
}
