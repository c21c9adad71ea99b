/*
 * Wires seven brush commands (boulder, crop, revolve, erodeblend, cube, vine, spike) into a Piston
 * CommandManager and sends each call to the matching method on a BrushHandler. A caller gets an
 * instance from builder() and supplies the command manager, handler instance, permission condition
 * generator and optional call listeners through the chained setters. It then calls build() to
 * register everything. Each registration pairs a list of argument and flag parts with a private
 * action method. When a command runs, that action reads every value from the CommandParameters
 * through the extract$ helpers, invokes the handler, and tells the listeners before the call,
 * after it, or after a throw.
 */
package com.garnetor.core.brush;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.util.formatting.text.TranslatableComponent;

import java.lang.reflect.Method;
import java.util.Collection;

import org.enginehub.piston.Command;
import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandCallListener;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

/**
 * The Class arrays passed to the method lookups are raw Class[] literals, hence the suppressed raw
 * and unchecked warnings.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class BrushHandlerRegistration implements CommandRegistration<BrushHandler>,
        CommandPermissionsConditionGenerator.Registration {

    // Each part is declared with one of these keys in ofTypes and read back with the same key in
    // asSingle, so a part and its extract$ helper must keep using the same key.
    private static final Key<Pattern> patternKey = Key.of(Pattern.class);
    private static final Key<Vector2> vector2Key = Key.of(Vector2.class);
    private static final Key<Integer> integerKey = Key.of(Integer.class);
    private static final Key<Double> doubleKey = Key.of(Double.class);
    private static final Key<String> stringKey = Key.of(String.class);
    // These two keys fetch injected values rather than typed input: the context and the player
    // come from the parameters' injected values, not from the command line.
    private static final Key<InjectedValueAccess> injectedValueAccessKey = Key.of(InjectedValueAccess.class);
    private static final Key<Player> playerKey = Key.of(Player.class);

    // Set by the chained setter; build() dereferences this and
    // commandPermissionsConditionGenerator, so calling build() while either is still null throws
    // NullPointerException.
    private CommandManager commandManager;
    // Receives every command call, but it is read only when an action runs, so it must be set
    // before any registered command executes.
    private BrushHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    // Starts as an empty list so the actions hand a non-null list to the listener hooks even when
    // listeners(...) is never called.
    private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

    // Pattern argument whose default list is empty, so no fallback text is supplied; boulder and
    // cube share it, so a change here affects both commands.
    private final CommandArgument fillPart = CommandParts.arg(
            TranslatableComponent.of("fill"),
            TextComponent.of("pattern")
    ).defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(patternKey))
            .build();
    // When the user omits it, the default text "8,8" goes through the Vector2 conversion like
    // typed input; boulder and cube share this part.
    private final CommandArgument sizePart = CommandParts.arg(
            TranslatableComponent.of("size"),
            TextComponent.of("brush size")
    ).defaultsTo(ImmutableList.of("8,8"))
            .ofTypes(ImmutableList.of(vector2Key))
            .build();
    // Integer smoothness for boulder; the default "3" is converted with the integer key, so the
    // handler receives 3.
    private final CommandArgument smoothnessPart = CommandParts.arg(
            TranslatableComponent.of("smoothness"),
            TextComponent.of("quality")
    ).defaultsTo(ImmutableList.of("3"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    // Two-component height for boulder, whose help text says min,max may be given for each size
    // parameter; the default puts the same large number in both components.
    private final CommandArgument heightPart = CommandParts.arg(
            TranslatableComponent.of("height"),
            TextComponent.of("height")
    ).defaultsTo(ImmutableList.of("10000,10000"))
            .ofTypes(ImmutableList.of(vector2Key))
            .build();
    // Boulder's width, built the same way as heightPart with the same two-number default.
    private final CommandArgument widthPart = CommandParts.arg(
            TranslatableComponent.of("width"),
            TextComponent.of("width")
    ).defaultsTo(ImmutableList.of("10000,10000"))
            .ofTypes(ImmutableList.of(vector2Key))
            .build();
    // A flag reads as true only when its letter appears; h, f and a belong to boulder, and cube
    // declares its own h and a further down as separate objects.
    private final NoArgCommandFlag hollowPart = CommandParts.flag('h',
            TextComponent.of("creates hollow rocks instead.")).build();
    private final NoArgCommandFlag fallingPart = CommandParts.flag('f',
            TextComponent.of("creates falling boulders.")).build();
    private final NoArgCommandFlag angledPart = CommandParts.flag('a',
            TextComponent.of("makes angled rocks.")).build();
    // Size as a double with no default text; crop and erodeblend both list this part, so they
    // share one definition.
    private final CommandArgument doubleSizePart = CommandParts.arg(
            TranslatableComponent.of("size"),
            TextComponent.of("brush size")
    ).defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(doubleKey))
            .build();
    // Crop growth bounds default to 0 and 7, and cropBrush receives them unchanged as min then
    // max.
    private final CommandArgument minPart = CommandParts.arg(
            TranslatableComponent.of("min"),
            TextComponent.of("minimum growth")
    ).defaultsTo(ImmutableList.of("0"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    private final CommandArgument maxPart = CommandParts.arg(
            TranslatableComponent.of("max"),
            TextComponent.of("maximum growth")
    ).defaultsTo(ImmutableList.of("7"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    // Revolve count as an integer with no default text.
    private final CommandArgument amountPart = CommandParts.arg(
            TranslatableComponent.of("amount"),
            TextComponent.of("amount")
    ).defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    // Start and end default to 0 and 360 and are handed unchanged to revolveBrush as integers.
    private final CommandArgument startPart = CommandParts.arg(
            TranslatableComponent.of("start"),
            TextComponent.of("start")
    ).defaultsTo(ImmutableList.of("0"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    private final CommandArgument endPart = CommandParts.arg(
            TranslatableComponent.of("end"),
            TextComponent.of("end")
    ).defaultsTo(ImmutableList.of("360"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    // Carries the same translated name "height" as heightPart, but it is a separate double-typed
    // part that only revolve uses.
    private final CommandArgument revolveHeightPart = CommandParts.arg(
            TranslatableComponent.of("height"),
            TextComponent.of("heightDiff")
    ).defaultsTo(ImmutableList.of("0"))
            .ofTypes(ImmutableList.of(doubleKey))
            .build();
    // Revolve flags p, s and r, listed in the same order as the three boolean parameters of
    // revolveBrush.
    private final NoArgCommandFlag polyPart = CommandParts.flag('p',
            TextComponent.of("The -p flag creates regular polygon rotations.")).build();
    private final NoArgCommandFlag startFlagPart = CommandParts.flag('s',
            TextComponent.of("The -s flag connects everything to the start.")).build();
    private final NoArgCommandFlag reversePart = CommandParts.flag('r',
            TextComponent.of("The -r flag reverses rotation.")).build();
    // Erosion type as a string, passed to erodeblendBrush as typed, or "smooth" when omitted.
    private final CommandArgument typePart = CommandParts.arg(
            TranslatableComponent.of("type"),
            TextComponent.of("erosion type")
    ).defaultsTo(ImmutableList.of("smooth"))
            .ofTypes(ImmutableList.of(stringKey))
            .build();
    // Cube snap angle as an integer with default 45; the 1 to 120 range appears only in the help
    // text, and this class performs no range check.
    private final CommandArgument snapAnglePart = CommandParts.arg(
            TranslatableComponent.of("snapAngle"),
            TextComponent.of("snapping angle, min=1 max=120")
    ).defaultsTo(ImmutableList.of("45"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    // Cube height and width have single-number defaults but are still read with the Vector2 key,
    // so the default text goes through the same Vector2 conversion as boulder's two-number
    // defaults.
    private final CommandArgument cubeHeightPart = CommandParts.arg(
            TranslatableComponent.of("height"),
            TextComponent.of("height")
    ).defaultsTo(ImmutableList.of("10000"))
            .ofTypes(ImmutableList.of(vector2Key))
            .build();
    private final CommandArgument cubeWidthPart = CommandParts.arg(
            TranslatableComponent.of("width"),
            TextComponent.of("width")
    ).defaultsTo(ImmutableList.of("10000"))
            .ofTypes(ImmutableList.of(vector2Key))
            .build();
    // Cube's own h, a and c flags reuse boulder's letters as distinct part objects, so either
    // command's flags can change without touching the other's.
    private final NoArgCommandFlag cubeHollowPart = CommandParts.flag('h',
            TextComponent.of("makes it hollow.")).build();
    private final NoArgCommandFlag cubeAngledPart = CommandParts.flag('a',
            TextComponent.of("makes it angled")).build();
    private final NoArgCommandFlag centeredPart = CommandParts.flag('c',
            TextComponent.of("makes the height centered.")).build();
    // Pattern with no default text that vine and spike share; it carries the same "fill" name as
    // fillPart but a different description.
    private final CommandArgument blockFillPart = CommandParts.arg(
            TranslatableComponent.of("fill"),
            TextComponent.of("block")
    ).defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(patternKey))
            .build();
    // Vine size as a double defaulting to 8, registered under the same "size" name as the other
    // size parts.
    private final CommandArgument vineSizeValuePart = CommandParts.arg(
            TranslatableComponent.of("size"),
            TextComponent.of("size")
    ).defaultsTo(ImmutableList.of("8"))
            .ofTypes(ImmutableList.of(doubleKey))
            .build();
    // Integer chance for vine, defaulting to 25.
    private final CommandArgument chancePart = CommandParts.arg(
            TranslatableComponent.of("chance"),
            TextComponent.of("chance")
    ).defaultsTo(ImmutableList.of("25"))
            .ofTypes(ImmutableList.of(integerKey))
            .build();
    // Two-component vine length read with the Vector2 key; its default text is a single number.
    private final CommandArgument vineSizePart = CommandParts.arg(
            TranslatableComponent.of("vineSize"),
            TextComponent.of("min,max")
    ).defaultsTo(ImmutableList.of("5"))
            .ofTypes(ImmutableList.of(vector2Key))
            .build();
    // Spike length and the two spike sizes below are doubles with no default text.
    private final CommandArgument lengthPart = CommandParts.arg(
            TranslatableComponent.of("length"),
            TextComponent.of("length")
    ).defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(doubleKey))
            .build();
    private final CommandArgument sizeStartPart = CommandParts.arg(
            TranslatableComponent.of("sizeStart"),
            TextComponent.of("start")
    ).defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(doubleKey))
            .build();
    private final CommandArgument sizeEndPart = CommandParts.arg(
            TranslatableComponent.of("sizeEnd"),
            TextComponent.of("end")
    ).defaultsTo(ImmutableList.of())
            .ofTypes(ImmutableList.of(doubleKey))
            .build();
    // Spike's n flag, false unless present.
    private final NoArgCommandFlag noisePart = CommandParts.flag('n',
            TextComponent.of("adds noise to the spikes shape.")).build();

    // Private, so instances come only from builder().
    private BrushHandlerRegistration() {
    }

    // Returns a fresh, unconfigured instance; each setter returns this, so configuration reads as
    // one chain that ends in build().
    public static BrushHandlerRegistration builder() {
        return new BrushHandlerRegistration();
    }

    // Each setter stores its argument and returns this; none of them checks the argument.
    @Override
    public BrushHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public BrushHandlerRegistration containerInstance(BrushHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public BrushHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
        this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
        return this;
    }

    @Override
    public BrushHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
        // Copies into an immutable list, so later changes to the caller's collection never reach
        // the actions; Guava's copyOf rejects null elements with NullPointerException.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    // Registers all seven names in one pass on the stored manager, so both commandManager and
    // commandPermissionsConditionGenerator must be set beforehand.
    public void build() {
        // Each register call takes the primary name and a lambda that fills in the builder b;
        // gorock and rock become extra names for boulder.
        commandManager.register("boulder", b -> {
            b.aliases(ImmutableList.of(
                    "gorock", "rock"
            ));
            b.description(TextComponent.of("Creates smooth or low poly rocks, you can use min,max for each size parameter."));
            // The parts are declared to the command in this list's order, with positional
            // arguments first and flags last.
            b.parts(ImmutableList.of(
                    fillPart,
                    sizePart,
                    smoothnessPart,
                    heightPart,
                    widthPart,
                    hollowPart,
                    fallingPart,
                    angledPart
            ));
            // The action is a reference to the private cmd$boulder, so the manager calls back into
            // this instance whenever the command runs.
            b.action(this::cmd$boulder);

            // The method is found by name plus parameter types, so this array must match
            // boulderBrush's declared parameters exactly and in order; cmd$boulder repeats the
            // same array, and the two must change together.
            Method commandMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "boulderBrush", new Class[]{
                    InjectedValueAccess.class,
                    Player.class,
                    Pattern.class,
                    Vector2.class,
                    int.class,
                    Vector2.class,
                    Vector2.class,
                    boolean.class,
                    boolean.class,
                    boolean.class
            });
            // The permission condition is derived from the looked-up handler method, so whatever
            // the generator reads from boulderBrush decides who may run the command.
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        // crop takes size, min and max in that order; its handler signature starts with the
        // injected context, followed by the three values.
        commandManager.register("crop", b -> {
            b.aliases(ImmutableList.of("crops"));
            b.description(TextComponent.of("Grows crops to a size between min and max. (between 0 and 8)"));
            b.parts(ImmutableList.of(
                    doubleSizePart,
                    minPart,
                    maxPart
            ));
            b.action(this::cmd$crop);

            Method commandMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "cropBrush", new Class[]{
                    InjectedValueAccess.class,
                    double.class,
                    int.class,
                    int.class
            });
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        // revolveBrush takes the player before the context, the reverse of boulderBrush, so both
        // this lookup and the call in cmd$revolve start with Player.
        commandManager.register("revolve", b -> {
            b.aliases(ImmutableList.of("rev"));
            b.description(TextComponent.of("Revolves selection around location"));
            b.parts(ImmutableList.of(
                    amountPart,
                    startPart,
                    endPart,
                    revolveHeightPart,
                    polyPart,
                    startFlagPart,
                    reversePart
            ));
            b.action(this::cmd$revolve);

            Method commandMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "revolveBrush", new Class[]{
                    Player.class,
                    InjectedValueAccess.class,
                    int.class,
                    int.class,
                    int.class,
                    double.class,
                    boolean.class,
                    boolean.class,
                    boolean.class
            });
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        // erodeblend reuses doubleSizePart from crop, so a change to that part alters the size
        // argument of both commands.
        commandManager.register("erodeblend", b -> {
            b.aliases(ImmutableList.of("eb"));
            b.description(TextComponent.of("Erodes, then blend balls terrain."));
            b.parts(ImmutableList.of(
                    doubleSizePart,
                    typePart
            ));
            b.action(this::cmd$erodeblend);

            Method commandMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "erodeblendBrush", new Class[]{
                    InjectedValueAccess.class,
                    double.class,
                    String.class
            });
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        // cube shares fillPart and sizePart with boulder, but it takes a snap angle in place of
        // smoothness and uses its own height, width and flag parts.
        commandManager.register("cube", b -> {
            b.aliases(ImmutableList.of("cuboid"));
            b.description(TextComponent.of("Creates cuboid shapes, you can use min,max for each size parameter."));
            b.parts(ImmutableList.of(
                    fillPart,
                    sizePart,
                    snapAnglePart,
                    cubeHeightPart,
                    cubeWidthPart,
                    cubeHollowPart,
                    cubeAngledPart,
                    centeredPart
            ));
            b.action(this::cmd$cube);

            Method commandMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "cubeBrush", new Class[]{
                    Player.class,
                    InjectedValueAccess.class,
                    Pattern.class,
                    Vector2.class,
                    int.class,
                    Vector2.class,
                    Vector2.class,
                    boolean.class,
                    boolean.class,
                    boolean.class
            });
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        // An empty alias list gives vine no alternate name; spike below is registered the same
        // way.
        commandManager.register("vine", b -> {
            b.aliases(ImmutableList.of());
            b.description(TextComponent.of("Places vines against blocks."));
            b.parts(ImmutableList.of(
                    blockFillPart,
                    vineSizeValuePart,
                    chancePart,
                    vineSizePart
            ));
            b.action(this::cmd$vine);

            Method commandMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "vineBrush", new Class[]{
                    Player.class,
                    InjectedValueAccess.class,
                    Pattern.class,
                    double.class,
                    int.class,
                    Vector2.class
            });
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
        // spike reuses vine's blockFillPart and adds three double arguments and the n flag.
        commandManager.register("spike", b -> {
            b.aliases(ImmutableList.of());
            b.description(TextComponent.of("Places spikes."));
            b.parts(ImmutableList.of(
                    blockFillPart,
                    lengthPart,
                    sizeStartPart,
                    sizeEndPart,
                    noisePart
            ));
            b.action(this::cmd$spike);

            Method commandMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "spikeBrush", new Class[]{
                    InjectedValueAccess.class,
                    Pattern.class,
                    double.class,
                    double.class,
                    double.class,
                    boolean.class
            });
            Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
            b.condition(condition);
        });
    }

    // Every action runs the same sequence: look up the handler method, notify listeners before the
    // call, call the handler with values extracted in signature order, then notify listeners after
    // success or after a throw.
    private int cmd$boulder(CommandParameters parameters) throws WorldEditException {
        // Looked up again on each invocation, with the same name and types that build() used for
        // the permission condition.
        Method cmdMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "boulderBrush", new Class[]{
                InjectedValueAccess.class,
                Player.class,
                Pattern.class,
                Vector2.class,
                int.class,
                Vector2.class,
                Vector2.class,
                boolean.class,
                boolean.class,
                boolean.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // The values are extracted inside the try, so an exception raised while reading any of
            // them also reaches listenersAfterThrow.
            containerInstance.boulderBrush(
                    extract$context(parameters),
                    extract$player(parameters),
                    extract$fill(parameters),
                    extract$size(parameters),
                    extract$smoothness(parameters),
                    extract$height(parameters),
                    extract$width(parameters),
                    extract$hollow(parameters),
                    extract$falling(parameters),
                    extract$angled(parameters)
            );
            // The action reports 1 for every handler call that returns normally.
            int result = 1;
            // After-call listeners run only when the handler returned without throwing.
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            // Catching Throwable means errors and runtime exceptions are reported to listeners
            // too; the same object is then rethrown, which Java's precise rethrow allows under the
            // narrower throws clause because t is never reassigned.
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    // Same sequence as cmd$boulder, for cropBrush with context, size, min and max.
    private int cmd$crop(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "cropBrush", new Class[]{
                InjectedValueAccess.class,
                double.class,
                int.class,
                int.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Example: with only a size of 5 typed, min and max fall back to their defaults, so
            // cropBrush receives the context, 5.0, 0 and 7.
            containerInstance.cropBrush(
                    extract$context(parameters),
                    extract$doubleSize(parameters),
                    extract$min(parameters),
                    extract$max(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    // Same sequence, for revolveBrush with player first, then context, three integers, a double
    // and three flags.
    private int cmd$revolve(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "revolveBrush", new Class[]{
                Player.class,
                InjectedValueAccess.class,
                int.class,
                int.class,
                int.class,
                double.class,
                boolean.class,
                boolean.class,
                boolean.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Example: with amount 4 and nothing else typed, revolveBrush receives 4, 0, 360, 0.0
            // and three false flags.
            containerInstance.revolveBrush(
                    extract$player(parameters),
                    extract$context(parameters),
                    extract$amount(parameters),
                    extract$start(parameters),
                    extract$end(parameters),
                    extract$revolveHeight(parameters),
                    extract$poly(parameters),
                    extract$startFlag(parameters),
                    extract$reverse(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    // Same sequence, for erodeblendBrush with context, the shared double size and the type string.
    private int cmd$erodeblend(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "erodeblendBrush", new Class[]{
                InjectedValueAccess.class,
                double.class,
                String.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // If type is omitted, erodeblendBrush receives the string "smooth".
            containerInstance.erodeblendBrush(
                    extract$context(parameters),
                    extract$doubleSize(parameters),
                    extract$type(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    // Same sequence, for cubeBrush.
    private int cmd$cube(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "cubeBrush", new Class[]{
                Player.class,
                InjectedValueAccess.class,
                Pattern.class,
                Vector2.class,
                int.class,
                Vector2.class,
                Vector2.class,
                boolean.class,
                boolean.class,
                boolean.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // The player comes first here to match cubeBrush's signature, while boulderBrush takes
            // the context first.
            containerInstance.cubeBrush(
                    extract$player(parameters),
                    extract$context(parameters),
                    extract$fill(parameters),
                    extract$size(parameters),
                    extract$snapAngle(parameters),
                    extract$cubeHeight(parameters),
                    extract$cubeWidth(parameters),
                    extract$cubeHollow(parameters),
                    extract$cubeAngled(parameters),
                    extract$centered(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    // Same sequence, for vineBrush with player, context, pattern, size, chance and the
    // two-component length.
    private int cmd$vine(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "vineBrush", new Class[]{
                Player.class,
                InjectedValueAccess.class,
                Pattern.class,
                double.class,
                int.class,
                Vector2.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // With only a pattern typed, vineBrush receives 8.0 and 25, plus the Vector2 converted
            // from "5".
            containerInstance.vineBrush(
                    extract$player(parameters),
                    extract$context(parameters),
                    extract$blockFill(parameters),
                    extract$vineSizeValue(parameters),
                    extract$chance(parameters),
                    extract$vineSize(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    // Same sequence, for spikeBrush, which takes no player.
    private int cmd$spike(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(BrushHandler.class, "spikeBrush", new Class[]{
                InjectedValueAccess.class,
                Pattern.class,
                double.class,
                double.class,
                double.class,
                boolean.class
        });
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Length and both sizes have no default text; noise is false unless n is present.
            containerInstance.spikeBrush(
                    extract$context(parameters),
                    extract$blockFill(parameters),
                    extract$length(parameters),
                    extract$sizeStart(parameters),
                    extract$sizeEnd(parameters),
                    extract$noise(parameters)
            );
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    // Unwraps the Optional injected value stored under the InjectedValueAccess key, labelled
    // "context" for RegistrationUtil.requireOptional.
    private InjectedValueAccess extract$context(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                injectedValueAccessKey,
                "context",
                parameters.injectedValue(injectedValueAccessKey)
        );
    }

    // Unwraps the injected Player the same way, labelled "player"; the revolve, cube and vine
    // handlers, as well as boulder, take this value.
    private Player extract$player(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(
                playerKey,
                "player",
                parameters.injectedValue(playerKey)
        );
    }

    // Each value helper reads its part from the parameters and converts it with the key given to
    // ofTypes; cube reuses this helper with boulder.
    private Pattern extract$fill(CommandParameters parameters) {
        return fillPart.value(parameters)
                .asSingle(patternKey);
    }

    // Converted with the Vector2 key; when the argument is omitted, this yields the value parsed
    // from "8,8".
    private Vector2 extract$size(CommandParameters parameters) {
        return sizePart.value(parameters)
                .asSingle(vector2Key);
    }

    // asSingle yields an Integer that is auto-unboxed to int here, so a null value would throw
    // NullPointerException; the other int and double helpers unbox the same way.
    private int extract$smoothness(CommandParameters parameters) {
        return smoothnessPart.value(parameters)
                .asSingle(integerKey);
    }

    // Shared by no other command; cube reads its own height through extract$cubeHeight.
    private Vector2 extract$height(CommandParameters parameters) {
        return heightPart.value(parameters)
                .asSingle(vector2Key);
    }

    private Vector2 extract$width(CommandParameters parameters) {
        return widthPart.value(parameters)
                .asSingle(vector2Key);
    }

    // Flag helpers return whether the letter appeared; there is no value to convert.
    private boolean extract$hollow(CommandParameters parameters) {
        return hollowPart.in(parameters);
    }

    private boolean extract$falling(CommandParameters parameters) {
        return fallingPart.in(parameters);
    }

    private boolean extract$angled(CommandParameters parameters) {
        return angledPart.in(parameters);
    }

    // Called by both cmd$crop and cmd$erodeblend.
    private double extract$doubleSize(CommandParameters parameters) {
        return doubleSizePart.value(parameters)
                .asSingle(doubleKey);
    }

    // Example: when min and max are omitted, this returns 0 and extract$max returns 7.
    private int extract$min(CommandParameters parameters) {
        return minPart.value(parameters)
                .asSingle(integerKey);
    }

    private int extract$max(CommandParameters parameters) {
        return maxPart.value(parameters)
                .asSingle(integerKey);
    }

    // The amount has no default text, so the user is expected to type it.
    private int extract$amount(CommandParameters parameters) {
        return amountPart.value(parameters)
                .asSingle(integerKey);
    }

    private int extract$start(CommandParameters parameters) {
        return startPart.value(parameters)
                .asSingle(integerKey);
    }

    private int extract$end(CommandParameters parameters) {
        return endPart.value(parameters)
                .asSingle(integerKey);
    }

    // The default "0" is converted with the double key, so revolveBrush receives 0.0.
    private double extract$revolveHeight(CommandParameters parameters) {
        return revolveHeightPart.value(parameters)
                .asSingle(doubleKey);
    }

    private boolean extract$poly(CommandParameters parameters) {
        return polyPart.in(parameters);
    }

    private boolean extract$startFlag(CommandParameters parameters) {
        return startFlagPart.in(parameters);
    }

    private boolean extract$reverse(CommandParameters parameters) {
        return reversePart.in(parameters);
    }

    // Returns the string as typed; this class has no list of accepted values.
    private String extract$type(CommandParameters parameters) {
        return typePart.value(parameters)
                .asSingle(stringKey);
    }

    // Returns the parsed integer as it stands, 45 when omitted.
    private int extract$snapAngle(CommandParameters parameters) {
        return snapAnglePart.value(parameters)
                .asSingle(integerKey);
    }

    // Cube height and width are read with the Vector2 key, like boulder's two-number parts.
    private Vector2 extract$cubeHeight(CommandParameters parameters) {
        return cubeHeightPart.value(parameters)
                .asSingle(vector2Key);
    }

    private Vector2 extract$cubeWidth(CommandParameters parameters) {
        return cubeWidthPart.value(parameters)
                .asSingle(vector2Key);
    }

    // Cube's flag helpers read cube's own part objects, not boulder's.
    private boolean extract$cubeHollow(CommandParameters parameters) {
        return cubeHollowPart.in(parameters);
    }

    private boolean extract$cubeAngled(CommandParameters parameters) {
        return cubeAngledPart.in(parameters);
    }

    private boolean extract$centered(CommandParameters parameters) {
        return centeredPart.in(parameters);
    }

    // Shared by the vine and spike actions.
    private Pattern extract$blockFill(CommandParameters parameters) {
        return blockFillPart.value(parameters)
                .asSingle(patternKey);
    }

    // Returns 8.0 when omitted.
    private double extract$vineSizeValue(CommandParameters parameters) {
        return vineSizeValuePart.value(parameters)
                .asSingle(doubleKey);
    }

    private int extract$chance(CommandParameters parameters) {
        return chancePart.value(parameters)
                .asSingle(integerKey);
    }

    // Returns the Vector2 converted from "5" when omitted.
    private Vector2 extract$vineSize(CommandParameters parameters) {
        return vineSizePart.value(parameters)
                .asSingle(vector2Key);
    }

    // The three spike doubles have no default text.
    private double extract$length(CommandParameters parameters) {
        return lengthPart.value(parameters)
                .asSingle(doubleKey);
    }

    private double extract$sizeStart(CommandParameters parameters) {
        return sizeStartPart.value(parameters)
                .asSingle(doubleKey);
    }

    private double extract$sizeEnd(CommandParameters parameters) {
        return sizeEndPart.value(parameters)
                .asSingle(doubleKey);
    }

    // True only when n appears on the spike command.
    private boolean extract$noise(CommandParameters parameters) {
        return noisePart.in(parameters);
    }

}
