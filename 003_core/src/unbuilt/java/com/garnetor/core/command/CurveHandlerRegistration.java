/*
 * Registers five world-editing commands (rope, /spike, dashes, road and arch) with a piston
 * CommandManager and routes each call to the matching method on a CurveHandler instance. Setup
 * runs through a fluent builder: builder(), then the commandManager, containerInstance and
 * commandPermissionsConditionGenerator setters, optionally listeners(), and finally build().
 * build() dereferences the manager and the generator, so both must be set before it is called.
 * Each command declares a name, aliases, a description, ordered argument and flag parts, an action
 * and a permission condition. At call time the cmd$ methods notify the listeners and pull each
 * handler argument either from injected values (player, region, edit session) or from the parsed
 * parts.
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

public final class CurveHandlerRegistration implements CommandRegistration<CurveHandler>, CommandPermissionsConditionGenerator.Registration {
    /**
     * Type keys shared by the parts and extractors; a part declares which key converts its text,
     * and asSingle must be given the same key to read the result back.
     */
    private static final Key<Pattern> pattern_Key = Key.of(
        Pattern.class
    );
    /**
     * Used by every numeric part except amount, so those values convert to Double and unbox to
     * double in the extractors.
     */
    private static final Key<Double> double_Key = Key.of(
        Double.class
    );
    private static final Key<Integer> integer_Key = Key.of(
        Integer.class
    );
    private static final Key<Player> player_Key = Key.of(
        Player.class
   );
    private static final Key<Region> region_selection_Key = Key.of(
        Region.class,
        Selection.class
    );
    private static final Key<EditSession> editSession_Key = Key.of(
        EditSession.class
    );
    /**
     * Null until commandManager() is called; build() registers every command through it.
     */
    private CommandManager commandManager;
    /**
     * Receiver of every handler call; each cmd$ method dereferences it when a command runs, so it
     * must be set before any command is used.
     */
    private CurveHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    /**
     * Starts as an empty list so the listener notifications have nothing to iterate when
     * listeners() is never called.
     */
    @SuppressWarnings("UnstableApiUsage")
    private ImmutableList<CommandCallListener> listeners;

    /**
     * Private, so instances come only from builder(); the field initializers for the parts run
     * before this body.
     */
    private CurveHandlerRegistration() {
        this.listeners = ImmutableList.of();
    }

    /**
     * Returns a fresh, unconfigured instance; the setters below fill it in and return the same
     * object for chaining.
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

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public CurveHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        // Takes a snapshot, so later changes to the passed collection do not reach the registered
        // commands; Guava's copyOf rejects null elements.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * Registers all five commands in one pass; run it once, after the manager, generator and
     * container instance are set.
     */
    public void build() {
        commandManager.register(
                "rope",
                b -> {
                    // Bare name plus slash-prefixed aliases, so "rope", "/rope" and "/bridge" all
                    // reach the same action.
                    b.aliases(ImmutableList.of(
                            "/rope",
                            "/bridge"));
                    b.description(TextComponent.of(
                            "Creates ropes and bridges."));
                    // List order is the positional order on the command line: fill, then
                    // extraLength, then width. "rope stone" leaves extraLength at its default 5
                    // and width at 1.
                    b.parts(
                            ImmutableList.of(
                                fillPart,
                                extraLengthPart,
                                widthPart));
                    // The int the cmd$ method returns becomes the command's result.
                    b.action(this::cmd$rope);
                    // The class array must match ropeCommand's parameter list exactly, with
                    // Double.TYPE standing for primitive double; if it does not match, the lookup
                    // finds no method and no condition can be built.
                    Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
                        "ropeCommand",
                        new Class<?>[] {
                            Player.class,
                            Region.class,
                            Pattern.class,
                            EditSession.class,
                            Double.TYPE,
                            Double.TYPE
                        });
                    // The permission check is derived from the handler method itself, so it
                    // follows whatever that method declares rather than anything set here.
                    Command.Condition condition = commandPermissionsConditionGenerator
                        .generateCondition(commandMethod);
                    b.condition(condition);
                });
        // Unlike the other commands, the slash form is the primary name and there are no aliases,
        // so plain "spike" is not registered here.
        commandManager.register(
                "/spike",
                b -> {
                    b.aliases(ImmutableList.of());
                    b.description(TextComponent.of(
                            "Creates spikes based on convex selection."));
                    // size1 and size2 have no default and must be typed; size3 falls back to 0 and
                    // -n toggles noise. "/spike stone 4 8" yields size1 4.0, size2 8.0 and size3
                    // 0.0.
                    b.parts(
                            ImmutableList.of(
                                fillPart,
                                size1Part,
                                size2Part,
                                size3Part,
                                noisePart));
                    b.action(this::cmd$_spike);
                    Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
                        "spikeCommand",
                        new Class<?>[] {
                            Player.class,
                            Region.class,
                            Pattern.class,
                            EditSession.class,
                            Double.TYPE,
                            Double.TYPE,
                            Double.TYPE,
                            Boolean.TYPE
                        });
                    Command.Condition condition = commandPermissionsConditionGenerator
                        .generateCondition(commandMethod);
                    b.condition(condition);
                });
        commandManager.register(
                "dashes",
                b -> {
                    b.aliases(ImmutableList.of(
                            "/dashes"));
                    b.description(TextComponent.of(
                        "Creates dashes based on cuboid or convex selection."));
                    // dash and gap are required, width defaults to 0, and -d and -s are
                    // independent flags. "dashes stone 3 2 -d" gives dash 3.0, gap 2.0, width 0.0,
                    // dotted true and split false.
                    b.parts(
                            ImmutableList.of(
                                fillPart,
                                dashPart,
                                gapPart,
                                dashWidthPart,
                                dottedPart,
                                splitPart));
                    b.action(this::cmd$dashes);
                    Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
                        "dashesCommand",
                        new Class<?>[] {
                            Player.class,
                            Region.class,
                            Pattern.class,
                            EditSession.class,
                            Double.TYPE,
                            Double.TYPE,
                            Double.TYPE,
                            Boolean.TYPE,
                            Boolean.TYPE
                        });
                    Command.Condition condition = commandPermissionsConditionGenerator
                        .generateCondition(commandMethod);
                    b.condition(condition);
                });
        commandManager.register(
                "road",
                b -> {
                    b.aliases(ImmutableList.of(
                            "/road")
                    );
                    b.description(TextComponent.of(
                        "Creates roads based on convex selection."));
                    // The width is required and the height defaults to 3. The -n and -d letters
                    // come from this command's own flag objects, separate from those of spike and
                    // dashes.
                    b.parts(
                            ImmutableList.of(
                                fillPart,
                                roadWidthPart,
                                heightPart,
                                roadNoisePart,
                                roadStackdownPart));
                    b.action(this::cmd$road);
                    // Two doubles then two booleans, matching the order in which cmd$road passes
                    // roadWidth, height, roadNoise and roadStackdown.
                    Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
                        "roadCommand",
                        new Class<?>[] {
                            Player.class,
                            Region.class,
                            Pattern.class,
                            EditSession.class,
                            Double.TYPE,
                            Double.TYPE,
                            Boolean.TYPE,
                            Boolean.TYPE
                        });
                    Command.Condition condition = commandPermissionsConditionGenerator
                        .generateCondition(commandMethod);
                    b.condition(condition);
                });
        commandManager.register(
                "arch",
                b -> {
                    b.aliases(ImmutableList.of(
                            "/arch")
                    );
                    b.description(TextComponent.of(
                        "Creates arches based on a convex selection."));
                    // Only fill and width are required. "arch stone 6" runs with height 20,
                    // pillarSize 5, amount 1 and archHeight 75, with both flags false.
                    b.parts(
                            ImmutableList.of(
                                archFillPart,
                                archWidthPart,
                                archSpanHeightPart,
                                pillarSizePart,
                                amountPart,
                                archHeightPart,
                                levelPart,
                                archStackDownPart));
                    b.action(this::cmd$arch);
                    // The Integer.TYPE in eighth place corresponds to amount, the only int
                    // argument among these commands.
                    Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
                        "archCommand",
                        new Class<?>[] {
                            Player.class,
                            Region.class,
                            Pattern.class,
                            EditSession.class,
                            Double.TYPE,
                            Double.TYPE,
                            Double.TYPE,
                            Integer.TYPE,
                            Double.TYPE,
                            Boolean.TYPE,
                            Boolean.TYPE
                        });
                    Command.Condition condition = commandPermissionsConditionGenerator
                        .generateCondition(commandMethod);
                    b.condition(condition);
                });
    }

    /**
     * Looks the handler method up again on each call because the listeners need it; the call then
     * runs between the before and after notifications.
     */
    private int cmd$rope(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
            "ropeCommand",
            new Class<?>[] {
                Player.class,
                Region.class,
                Pattern.class,
                EditSession.class,
                Double.TYPE,
                Double.TYPE
            });
        // Runs before any argument is extracted; since the extractors sit inside the try, a
        // missing or unconvertible argument is reported through listenersAfterThrow too.
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Arguments are passed in the exact order of the class array above; the injected
            // values come first, then the parsed parts in declaration order.
            containerInstance.ropeCommand(
                extract$player(parameters),
                extract$region(parameters),
                extract$fill(parameters),
                extract$editSession(parameters),
                extract$extraLength(parameters),
                extract$width(parameters));
            // Always 1 once the handler returns normally; the handler's own outcome is not
            // reflected in this value.
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            // Listeners see the failure before it propagates, and then no after-call notification
            // is sent.
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            // Rethrows the same throwable unchanged so the command manager still receives the
            // original failure.
            throw t;
        }
    }

    /**
     * Same flow as cmd$rope, with five parsed values after the injected ones: three sizes and the
     * noise flag.
     */
    private int cmd$_spike(CommandParameters parameters) {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
            "spikeCommand",
            new Class<?>[] {
                Player.class,
                Region.class,
                Pattern.class,
                EditSession.class,
                Double.TYPE,
                Double.TYPE,
                Double.TYPE,
                Boolean.TYPE
            });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.spikeCommand(
                extract$player(parameters),
                extract$region(parameters),
                extract$fill(parameters),
                extract$editSession(parameters),
                extract$size1(parameters),
                extract$size2(parameters),
                extract$size3(parameters),
                extract$noise(parameters));
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Same flow as cmd$rope; dotted and split come from flags, so they are false whenever their
     * letters are absent.
     */
    private int cmd$dashes(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
            "dashesCommand",
            new Class<?>[] {
                Player.class,
                Region.class,
                Pattern.class,
                EditSession.class,
                Double.TYPE,
                Double.TYPE,
                Double.TYPE,
                Boolean.TYPE,
                Boolean.TYPE
            });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.dashesCommand(
                extract$player(parameters),
                extract$region(parameters),
                extract$fill(parameters),
                extract$editSession(parameters),
                extract$dash(parameters),
                extract$gap(parameters),
                extract$dashWidth(parameters),
                extract$dotted(parameters),
                extract$split(parameters));
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Same flow as cmd$rope, compressed onto fewer lines; the class array must stay in step with
     * roadCommand's parameters and with the registration in build().
     */
    private int cmd$road(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "roadCommand",
            new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE,
                Boolean.TYPE, Boolean.TYPE});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance
                .roadCommand(extract$player(parameters), extract$region(parameters), extract$fill(parameters),
                    extract$editSession(parameters), extract$roadWidth(parameters), extract$height(parameters),
                    extract$roadNoise(parameters), extract$roadStackdown(parameters));
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Same flow as cmd$rope, but the fill comes from archFillPart rather than the shared fillPart,
     * and amount is unboxed to int.
     */
    private int cmd$arch(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(CurveHandler.class,
                "archCommand",
                new Class<?>[] {
                        Player.class,
                        Region.class,
                        Pattern.class,
                        EditSession.class,
                        Double.TYPE,
                        Double.TYPE,
                        Double.TYPE,
                        Integer.TYPE,
                        Double.TYPE,
                        Boolean.TYPE,
                        Boolean.TYPE
                });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.archCommand(
                    extract$player(parameters),
                    extract$region(parameters),
                    extract$archFill(parameters),
                    extract$editSession(parameters),
                    extract$archWidth(parameters),
                    extract$archSpanHeight(parameters),
                    extract$pillarSize(parameters),
                    extract$amount(parameters),
                    extract$archHeight(parameters),
                    extract$level(parameters),
                    extract$archStackDown(parameters));
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Reads the player from injected values instead of the command line; the key and the name are
     * passed along with the optional so that a missing value can be reported.
     */
    private Player extract$player(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
            player_Key,
            "player",
            parameters.injectedValue(player_Key));
    }

    /**
     * Uses the selection-qualified key, so this is the caller's current selection, not any Region
     * that was injected.
     */
    private Region extract$region(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
            region_selection_Key,
            "region",
            parameters.injectedValue(region_selection_Key));
    }

    /**
     * Shared by rope, spike, dashes and road; asSingle converts the single text value into a
     * Pattern through pattern_Key.
     */
    private Pattern extract$fill(CommandParameters parameters) {
        return fillPart.value(parameters).asSingle(pattern_Key);
    }

    /**
     * Injected like the player; the handler performs its block changes through this session.
     */
    private EditSession extract$editSession(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
            editSession_Key,
            "editSession",
            parameters.injectedValue(editSession_Key));
    }

    /**
     * With no text given, the default "5" is converted, giving 5.0.
     */
    private double extract$extraLength(CommandParameters parameters) {
        return extraLengthPart.value(parameters).asSingle(double_Key);
    }

    private double extract$width(CommandParameters parameters) {
        return widthPart.value(parameters).asSingle(double_Key);
    }

    private double extract$size1(CommandParameters parameters) {
        return size1Part.value(parameters).asSingle(double_Key);
    }

    private double extract$size2(CommandParameters parameters) {
        return size2Part.value(parameters).asSingle(double_Key);
    }

    private double extract$size3(CommandParameters parameters) {
        return size3Part.value(parameters).asSingle(double_Key);
    }

    /**
     * True only when -n appears in this spike call; road reads its own -n through roadNoisePart.
     */
    private boolean extract$noise(CommandParameters parameters) {
        return noisePart.in(parameters);
    }

    private double extract$dash(CommandParameters parameters) {
        return dashPart.value(parameters).asSingle(double_Key);
    }

    private double extract$gap(CommandParameters parameters) {
        return gapPart.value(parameters).asSingle(double_Key);
    }

    private double extract$dashWidth(CommandParameters parameters) {
        return dashWidthPart.value(parameters).asSingle(double_Key);
    }

    private boolean extract$dotted(CommandParameters parameters) {
        return dottedPart.in(parameters);
    }

    private boolean extract$split(CommandParameters parameters) {
        return splitPart.in(parameters);
    }

    private double extract$roadWidth(CommandParameters parameters)
    {
        return roadWidthPart.value(parameters).asSingle(double_Key);
    }

    private double extract$height(CommandParameters parameters)
    {
        return heightPart.value(parameters).asSingle(double_Key);
    }

    private boolean extract$roadNoise(CommandParameters parameters)
    {
        return roadNoisePart.in(parameters);
    }

    private boolean extract$roadStackdown(CommandParameters parameters)
    {
        return roadStackdownPart.in(parameters);
    }

    private Pattern extract$archFill(CommandParameters parameters) {
        return archFillPart.value(parameters).asSingle(pattern_Key);
    }

    private double extract$archWidth(CommandParameters parameters) {
        return archWidthPart.value(parameters).asSingle(double_Key);
    }

    private double extract$archSpanHeight(CommandParameters parameters) {
        return archSpanHeightPart.value(parameters).asSingle(double_Key);
    }

    private double extract$pillarSize(CommandParameters parameters) {
        return pillarSizePart.value(parameters).asSingle(double_Key);
    }

    /**
     * The only extractor using integer_Key; text such as "2.5" fails conversion instead of being
     * rounded.
     */
    private int extract$amount(CommandParameters parameters) {
        return amountPart.value(parameters).asSingle(integer_Key);
    }

    private double extract$archHeight(CommandParameters parameters) {
        return archHeightPart.value(parameters).asSingle(double_Key);
    }

    private boolean extract$level(CommandParameters parameters) {
        return levelPart.in(parameters);
    }

    private boolean extract$archStackDown(CommandParameters parameters) {
        return archStackDownPart.in(parameters);
    }

    /**
     * The empty default makes the fill argument required, since nothing can be converted when it
     * is omitted. This object is reused by four commands.
     */
    private final CommandArgument fillPart = CommandParts.arg(
        TranslatableComponent.of("fill"),
        TextComponent.of("block"))
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(
            pattern_Key
        ))
        .build();
    /**
     * The description marks the value as a percentage; without input, "5" is parsed as 5.0.
     */
    private final CommandArgument extraLengthPart = CommandParts.arg(
        TranslatableComponent.of("extraLength"),
        TextComponent.of("extra length %"))
        .defaultsTo(ImmutableList.of(
            "5"
        ))
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * Defaults to "1", so rope draws with width 1.0 unless the user overrides it.
     */
    private final CommandArgument widthPart = CommandParts.arg(
        TranslatableComponent.of("width"),
        TextComponent.of("width"))
        .defaultsTo(ImmutableList.of(
            "1"
        ))
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * No default, so every spike call must supply size1; the same holds for size2.
     */
    private final CommandArgument size1Part = CommandParts.arg(
        TranslatableComponent.of("size1"),
        TextComponent.of("size1"))
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    private final CommandArgument size2Part = CommandParts.arg(
        TranslatableComponent.of("size2"),
        TextComponent.of("size2"))
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * Defaults to "0", the only optional size, which lets spike be called with two numbers.
     */
    private final CommandArgument size3Part = CommandParts.arg(
        TranslatableComponent.of("size3"),
        TextComponent.of("size3"))
        .defaultsTo(ImmutableList.of(
            "0"
        ))
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * A presence-only flag: in() is true when -n is typed and false otherwise; it takes no value.
     */
    private final NoArgCommandFlag noisePart = CommandParts.flag(
        'n',
        TextComponent.of("adds noise to the spikes shape."))
        .build();
    /**
     * Required dash length; together with gapPart, one dash plus one gap makes up each repeat of
     * the pattern.
     */
    private final CommandArgument dashPart = CommandParts.arg(
        TranslatableComponent.of("dash"),
        TextComponent.of("DashLength"))
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    private final CommandArgument gapPart = CommandParts.arg(
        TranslatableComponent.of("gap"),
        TextComponent.of("gapLength"))
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * Also named "width" like widthPart, but it is a separate object with default "0"; names only
     * need to be unique within one command's part list.
     */
    private final CommandArgument dashWidthPart = CommandParts.arg(
        TranslatableComponent.of("width"),
        TextComponent.of("width"))
        .defaultsTo(ImmutableList.of(
            "0"
        ))
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * Flag -d on dashes; road and arch use the same letter through their own flag objects.
     */
    private final NoArgCommandFlag dottedPart = CommandParts.flag(
        'd',
        TextComponent.of("adds dots in between the dashes."))
        .build();
    /**
     * Flag -s; when present, extract$split returns true.
     */
    private final NoArgCommandFlag splitPart = CommandParts.flag(
        's',
        TextComponent.of("splits the dashed line into two."))
        .build();

    /**
     * A third "width" argument, required here because its default list is empty.
     */
    private final CommandArgument roadWidthPart = CommandParts.arg(
        TranslatableComponent.of("width"),
        TextComponent.of("width"))
        .defaultsTo(ImmutableList.of())
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * Defaults to "3", giving a road height of 3.0 when omitted.
     */
    private final CommandArgument heightPart = CommandParts.arg(
        TranslatableComponent.of("height"),
        TextComponent.of("height"))
        .defaultsTo(ImmutableList.of(
            "3"
        ))
        .ofTypes(ImmutableList.of(
            double_Key
        ))
        .build();
    /**
     * Same letter as the spike noise flag, but a separate object bound only to road.
     */
    private final NoArgCommandFlag roadNoisePart = CommandParts.flag(
        'n',
        TextComponent.of("adds noise to the road shape."))
        .build();
    /**
     * -d on road maps to the stack-down boolean, not to dotted.
     */
    private final NoArgCommandFlag roadStackdownPart = CommandParts.flag(
        'd',
        TextComponent.of("stacks down the road shape."))
        .build();
    /**
     * Separate from fillPart, with the label "Block"; the conversion is the same because it also
     * uses pattern_Key.
     */
    private final CommandArgument archFillPart = CommandParts.arg(
            TranslatableComponent.of("fill"),
            TextComponent.of("Block"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(
                    pattern_Key
            ))
            .build();
    /**
     * Required; an arch call with only a fill fails when this value is extracted.
     */
    private final CommandArgument archWidthPart = CommandParts.arg(
            TranslatableComponent.of("width"),
            TextComponent.of("Width"))
            .defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(
                    double_Key
            ))
            .build();
    /**
     * Named "height" but read by extract$archSpanHeight; without input it is 20.0.
     */
    private final CommandArgument archSpanHeightPart = CommandParts.arg(
            TranslatableComponent.of("height"),
            TextComponent.of("Height"))
            .defaultsTo(ImmutableList.of(
                    "20"
            ))
            .ofTypes(ImmutableList.of(
                    double_Key
            ))
            .build();
    /**
     * Defaults to "5", converted to 5.0 for the pillar size.
     */
    private final CommandArgument pillarSizePart = CommandParts.arg(
            TranslatableComponent.of("pillarSize"),
            TextComponent.of("PillarSize"))
            .defaultsTo(ImmutableList.of(
                    "5"
            ))
            .ofTypes(ImmutableList.of(
                    double_Key
            ))
            .build();
    /**
     * Default "1" converts to Integer 1, so a single arch is built unless a count is given.
     */
    private final CommandArgument amountPart = CommandParts.arg(
            TranslatableComponent.of("amount"),
            TextComponent.of("Amount"))
            .defaultsTo(ImmutableList.of(
                    "1"
            ))
            .ofTypes(ImmutableList.of(
                    integer_Key
            ))
            .build();
    /**
     * Defaults to "75", converted to 75.0; this is a separate value from the span height.
     */
    private final CommandArgument archHeightPart = CommandParts.arg(
            TranslatableComponent.of("archHeight"),
            TextComponent.of("ArchHeight"))
            .defaultsTo(ImmutableList.of(
                    "75"
            ))
            .ofTypes(ImmutableList.of(
                    double_Key
            ))
            .build();
    /**
     * Flag -l; when present, extract$level passes true to archCommand.
     */
    private final NoArgCommandFlag levelPart = CommandParts.flag(
            'l',
            TextComponent.of("levels the height of the arches."))
            .build();
    /**
     * The third flag using -d, here feeding archCommand's final boolean.
     */
    private final NoArgCommandFlag archStackDownPart = CommandParts.flag(
            'd',
            TextComponent.of("stacks down the arches."))
            .build();
}
