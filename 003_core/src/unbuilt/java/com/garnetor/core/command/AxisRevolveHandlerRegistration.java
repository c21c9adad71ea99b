/*
 * Registers the WorldEdit command "/axisrevolve" (alias "/arev") and routes each call to
 * AxisRevolveHandler.axisRevolve. A caller obtains an instance from builder(), then sets the
 * command manager, handler instance and permissions generator through the fluent setters, and
 * calls build() last, because build() reads all three. build() declares the arguments and flags,
 * sets cmd$_axisrevolve as the action, and attaches a permission condition made from the reflected
 * handler method. On each call the action collects the injected player, selected region and edit
 * session plus the parsed arguments, calls the handler, and notifies the listeners before the call
 * and after it, or after a throw.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.util.formatting.text.TranslatableComponent;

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

public final class AxisRevolveHandlerRegistration
        implements CommandRegistration<AxisRevolveHandler>, CommandPermissionsConditionGenerator.Registration {
    /**
     * Shared by the amount, start and end parts and their extractors; each extractor must convert
     * with the same key its part lists in ofTypes.
     */
    private static final Key<Integer> integer_Key = Key.of(Integer.class);

    private static final Key<Double> double_Key = Key.of(Double.class);

    private static final Key<Player> player_Key = Key.of(Player.class);

    /**
     * Qualified by the Selection annotation, so it asks for a different injected value than a
     * plain Region key would.
     */
    private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);

    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);

    /**
     * Null until commandManager() is called; build() dereferences it.
     */
    private CommandManager commandManager;

    /**
     * The handler that receives every call; it must be set before the command runs.
     */
    private AxisRevolveHandler containerInstance;

    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;

    /**
     * Starts as an empty list in the constructor, so calls still work when listeners() is never
     * called.
     */
    private ImmutableList<CommandCallListener> listeners;

    /**
     * The argument and flag parts are built once here and reused by build() for declaration and by
     * the extractors for reading values.
     */
    private final CommandArgument amountPart;

    private final CommandArgument radiusPart;

    private final CommandArgument startPart;

    private final CommandArgument endPart;

    private final CommandArgument heightPart;

    private final CommandArgument angleSnapPart;

    private final NoArgCommandFlag polyPart;

    private final NoArgCommandFlag reversePart;

    private final NoArgCommandFlag snapPart;

    private AxisRevolveHandlerRegistration() {
        // An empty default list gives no fallback value, unlike start, end, height and angleSnap
        // below.
        this.amountPart = CommandParts.arg(TranslatableComponent.of("amount"), TextComponent.of("amount"))
                .defaultsTo(ImmutableList.of())
                .ofTypes(ImmutableList.of(integer_Key))
                .build();
        this.radiusPart = CommandParts.arg(TranslatableComponent.of("radius"), TextComponent.of("radius"))
                .defaultsTo(ImmutableList.of())
                .ofTypes(ImmutableList.of(double_Key))
                .build();
        // Defaults are stored as text and converted only when read; for "/arev 4 10", amount is 4,
        // radius 10.0, start 0, end 360, height 0.0 and angleSnap 45.0.
        this.startPart = CommandParts.arg(TranslatableComponent.of("start"), TextComponent.of("start"))
                .defaultsTo(ImmutableList.of("0"))
                .ofTypes(ImmutableList.of(integer_Key))
                .build();
        this.endPart = CommandParts.arg(TranslatableComponent.of("end"), TextComponent.of("end"))
                .defaultsTo(ImmutableList.of("360"))
                .ofTypes(ImmutableList.of(integer_Key))
                .build();
        this.heightPart = CommandParts.arg(TranslatableComponent.of("height"), TextComponent.of("heightDiff"))
                .defaultsTo(ImmutableList.of("0"))
                .ofTypes(ImmutableList.of(double_Key))
                .build();
        this.angleSnapPart = CommandParts.arg(TranslatableComponent.of("angleSnap"), TextComponent.of("angleSnap"))
                .defaultsTo(ImmutableList.of("45"))
                .ofTypes(ImmutableList.of(double_Key))
                .build();
        // No-argument flags: each one is true only when its letter appears on the command line.
        this.polyPart = CommandParts
                .flag('p', TextComponent.of("The -p flag creates regular polygon rotations.")).build();
        this.reversePart = CommandParts
                .flag('r', TextComponent.of("The -r flag reverses rotation.")).build();
        this.snapPart = CommandParts
                .flag('s', TextComponent.of("The -s flag snaps rotations to multiples of the entered angleSnap in degrees.")).build();
        this.listeners = ImmutableList.of();
    }

    /**
     * The constructor is private, so this is the only way to get an instance, and each call
     * returns a new one.
     */
    public static AxisRevolveHandlerRegistration builder() {
        return new AxisRevolveHandlerRegistration();
    }

    @Override
    public AxisRevolveHandlerRegistration commandManager(final CommandManager manager) {
        this.commandManager = manager;
        return this;
    }

    @Override
    public AxisRevolveHandlerRegistration containerInstance(final AxisRevolveHandler instance) {
        this.containerInstance = instance;
        return this;
    }

    @Override
    public AxisRevolveHandlerRegistration commandPermissionsConditionGenerator(
            final CommandPermissionsConditionGenerator permsGen
    ) {
        this.commandPermissionsConditionGenerator = permsGen;
        return this;
    }

    @Override
    public AxisRevolveHandlerRegistration listeners(final Collection<CommandCallListener> listeners) {
        // copyOf takes a snapshot, so later changes to the caller's collection do not reach the
        // listeners used by the command.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * Must run after the setters, since it uses commandManager and
     * commandPermissionsConditionGenerator.
     */
    public void build() {
        commandManager.register("/axisrevolve", b -> {
            b.aliases(ImmutableList.of("/arev"));
            b.description(TextComponent.of("Revolves selection around your current location relative to the direction you are looking."));
            // The positional arguments are read in this order, so the first two words become
            // amount and radius; the flags can appear anywhere.
            b.parts(ImmutableList.of(amountPart, radiusPart, startPart, endPart, heightPart, angleSnapPart, polyPart,
                    reversePart, snapPart));
            b.action(this::cmd$_axisrevolve);
            // The lookup uses the exact parameter types of axisRevolve; if the handler's signature
            // changes without this array, the lookup fails and no condition can be made.
            java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(AxisRevolveHandler.class, "axisRevolve",
                    new java.lang.Class[]{Player.class, Region.class, EditSession.class, int.class, double.class, int.class, int.class, double.class, double.class, boolean.class, boolean.class, boolean.class});
            Command.Condition condition = commandPermissionsConditionGenerator
                    .generateCondition(commandMethod);
            b.condition(condition);
        });
    }

    /**
     * The method is looked up again on each call so the listeners receive it. The arguments are
     * evaluated left to right before the handler runs, so a missing injected value or a bad number
     * fails without calling it.
     */
    private int cmd$_axisrevolve(final CommandParameters parameters) throws WorldEditException {
        final java.lang.reflect.Method cmdMethod = RegistrationUtil
                .getCommandMethod(AxisRevolveHandler.class, "axisRevolve", new java.lang.Class[]{Player.class, Region.class, EditSession.class, int.class, double.class, int.class, int.class, double.class, double.class, boolean.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.axisRevolve(
                extract$WEplayer(parameters),
                extract$region(parameters),
                extract$session(parameters),
                extract$amount(parameters),
                extract$radius(parameters),
                extract$start(parameters),
                extract$end(parameters),
                extract$height(parameters),
                extract$angleSnap(parameters),
                extract$poly(parameters),
                extract$reverse(parameters),
                extract$snap(parameters)
            )
            ;
            // The return value is always 1 once the handler returns, whatever the handler did.
            final int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (final Throwable t) {
            // Listeners see the failure first, and the original throwable is then rethrown
            // unchanged; the declared WorldEditException still fits because the try body throws
            // only that or unchecked types.
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Unwraps the injected Optional and fails, naming this key and "WEplayer", when nothing was
     * injected.
     */
    private Player extract$WEplayer(final CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(player_Key, "WEplayer", parameters.injectedValue(player_Key));
    }

    private Region extract$region(final CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(region_selection_Key, "region", parameters.injectedValue(region_selection_Key));
    }

    private EditSession extract$session(final CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(editSession_Key, "session", parameters.injectedValue(editSession_Key));
    }

    /**
     * asSingle converts the typed text with integer_Key, so a non-integer value fails here before
     * the handler is called.
     */
    private int extract$amount(final CommandParameters parameters) {
        return amountPart.value(parameters).asSingle(integer_Key);
    }

    /**
     * Accepts decimals such as "2.5", since it converts with double_Key.
     */
    private double extract$radius(final CommandParameters parameters) {
        return radiusPart.value(parameters).asSingle(double_Key);
    }

    private int extract$start(final CommandParameters parameters) {
        return startPart.value(parameters).asSingle(integer_Key);
    }

    private int extract$end(final CommandParameters parameters) {
        return endPart.value(parameters).asSingle(integer_Key);
    }

    private double extract$height(final CommandParameters parameters) {
        return heightPart.value(parameters).asSingle(double_Key);
    }

    private double extract$angleSnap(final CommandParameters parameters) {
        return angleSnapPart.value(parameters).asSingle(double_Key);
    }

    /**
     * Each flag extractor returns a plain presence check and never fails.
     */
    private boolean extract$poly(final CommandParameters parameters) {
        return polyPart.in(parameters);
    }

    private boolean extract$reverse(final CommandParameters parameters) {
        return reversePart.in(parameters);
    }

    private boolean extract$snap(final CommandParameters parameters) {
        return snapPart.in(parameters);
    }
}
