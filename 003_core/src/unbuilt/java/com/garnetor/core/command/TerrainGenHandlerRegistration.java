/*
 * Exposes the handler's terrain generation methods as two WorldEdit commands by registering them
 * with a Piston command manager and adapting each call. The builder-style setters fill in the
 * manager, handler, permission generator and listeners. build() must come after them because it
 * uses the manager and the permission generator at once. When a command runs, its action finds the
 * matching handler method by reflection and notifies the listeners. It then turns the parsed
 * parameters into typed values through the extract methods, invokes the handler, and reports
 * success or the thrown error to the listeners.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEditException;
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
 * Keeps the command parts as instance fields, so the registered actions and the extract methods
 * read values through the same part objects that were given to the manager.
 */
public final class TerrainGenHandlerRegistration implements CommandRegistration<TerrainGenHandler>, CommandPermissionsConditionGenerator.Registration {

    private CommandManager commandManager;
    private TerrainGenHandler containerInstance;
    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
    /**
     * Starts as an empty list in the constructor, so build() and the actions still work if
     * listeners(...) is never called.
     */
    private ImmutableList<CommandCallListener> listeners;

    /**
     * These keys choose both the converter that parses an argument and the injected value to
     * fetch, so a part and its extract method must use the same key.
     */
    private static final Key<Integer> integer_Key = Key.of(Integer.class);
    private static final Key<String> string_Key = Key.of(String.class);
    private static final Key<Pattern> pattern_Key = Key.of(Pattern.class);
    private static final Key<Double> double_Key = Key.of(Double.class);
    private static final Key<Player> player_Key = Key.of(Player.class);
    /**
     * Pairs the Region type with the Selection annotation, so only a region injected under that
     * annotation matches.
     */
    private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);
    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);

    /**
     * When no seed is typed, the default 2147483647 is parsed as an Integer; it is the largest int
     * value, so the conversion still succeeds.
     */
    private final CommandArgument seedPart = CommandParts.arg(
        TranslatableComponent.of("seed"),
        TextComponent.of("seed")
    ).defaultsTo(ImmutableList.of("2147483647"))
    .ofTypes(ImmutableList.of(integer_Key))
    .build();
    /**
     * The default "none" reaches the handler unchanged; this class does not check noise type
     * names.
     */
    private final CommandArgument noiseTypePart = CommandParts.arg(
        TranslatableComponent.of("noiseType"),
        TextComponent.of("noiseType")
    ).defaultsTo(ImmutableList.of("none"))
    .ofTypes(ImmutableList.of(string_Key))
    .build();
    private final CommandArgument patternPart = CommandParts.arg(
        TranslatableComponent.of("pattern"),
        TextComponent.of("pattern")
    ).defaultsTo(ImmutableList.of("stone"))
    .ofTypes(ImmutableList.of(pattern_Key))
    .build();
    /**
     * The height, zoom and wave defaults are strings that are converted at run time, so height
     * falls back to 20, zoom to 1.0 and wave to 0.0.
     */
    private final CommandArgument heightPart = CommandParts.arg(
        TranslatableComponent.of("height"),
        TextComponent.of("height")
    ).defaultsTo(ImmutableList.of("20"))
    .ofTypes(ImmutableList.of(integer_Key))
    .build();
    private final CommandArgument zoomPart = CommandParts.arg(
        TranslatableComponent.of("zoom"),
        TextComponent.of("zoom")
    ).defaultsTo(ImmutableList.of("1.0"))
    .ofTypes(ImmutableList.of(double_Key))
    .build();
    private final CommandArgument wavePart = CommandParts.arg(
        TranslatableComponent.of("wave"),
        TextComponent.of("wave")
    ).defaultsTo(ImmutableList.of("0.0"))
    .ofTypes(ImmutableList.of(double_Key))
    .build();
    /**
     * These flags take no value; their presence alone turns them on, and they are read later
     * through in(parameters).
     */
    private final NoArgCommandFlag ranPart = CommandParts.flag(
        'r',
        TextComponent.of("The -r flag randomizes the cellular noises.> Usable on Euclidean, Manhattan and Natural.")
    ).build();
    private final NoArgCommandFlag existingPart = CommandParts.flag(
        'e',
        TextComponent.of("The -e flag layers it on top of existing terrain.")
    ).build();
    private final NoArgCommandFlag noisePart = CommandParts.flag(
        'n',
        TextComponent.of("The -n flag adds more noise.> Usable on Fractal, Billowy and Ridged.")
    ).build();
    private final NoArgCommandFlag seedSavePart = CommandParts.flag(
        's',
        TextComponent.of("The -s flag is to keep the same seed as before.")
    ).build();
    private final NoArgCommandFlag vignettePart = CommandParts.flag(
        'v',
        TextComponent.of("The -v flag adds a vignette effect")
    ).build();
    private TerrainGenHandlerRegistration() {
        this.listeners = ImmutableList.of();
    }

    /**
     * Creates a builder.
     */
    public static TerrainGenHandlerRegistration builder() {
        // Returns an empty registration whose fields are still unset; the setters must be called
        // before build(), which dereferences them.
        return new TerrainGenHandlerRegistration();
    }

    @Override
    public TerrainGenHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public TerrainGenHandlerRegistration containerInstance(TerrainGenHandler containerInstance) {
        this.containerInstance = containerInstance;
        return this;
    }

    @Override
    public TerrainGenHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator value) {
        this.commandPermissionsConditionGenerator = value;
        return this;
    }

    @Override
    public TerrainGenHandlerRegistration listeners(Collection<CommandCallListener> value) {
        // Copies the collection, so later changes to the caller's collection do not reach the
        // stored listeners; Guava's copyOf rejects null elements.
        this.listeners = ImmutableList.copyOf(value);
        return this;
    }

    public void build() {
        commandManager.register("tgseed", b -> {
            b.aliases(ImmutableList.<String>of("/tgs", "/tgseed"));
            b.description(TextComponent.of("Sets your seed for Terragen when using -s"));
            // The seed is the only typed part; the player, region and edit session come from
            // injection in the extract methods.
            b.parts(ImmutableList.of(
                seedPart
            ));
            b.action(this::cmd$tgseed);
            // The name and parameter types must match the handler's tgseed signature exactly,
            // including the primitive int, for the permission condition to be built from it.
            Method commandMethod = RegistrationUtil.getCommandMethod(
                TerrainGenHandler.class,
                "tgseed",
                new Class[]{Player.class, Region.class, EditSession.class, int.class}
            );
            b.condition(commandPermissionsConditionGenerator.generateCondition(commandMethod));
        });
        commandManager.register("terragen", b -> {
            b.aliases(ImmutableList.<String>of("/terragen", "/tg", "/terragenerator", "/tgen", "/terra", "tg"));
            b.description(TextComponent.of("Creates a terrain based on noise type."));
            // Positional arguments are matched in this order, so the noise type is read first and
            // the wave last.
            b.parts(ImmutableList.of(
                noiseTypePart,
                patternPart,
                heightPart,
                zoomPart,
                wavePart,
                ranPart,
                existingPart,
                noisePart,
                seedSavePart,
                vignettePart
            ));
            b.action(this::cmd$terragen);
            // The command is named terragen, but the reflected method is terraCommand; its
            // thirteen types must follow that method's parameter order, with primitives for the
            // int, double and boolean values.
            Method commandMethod = RegistrationUtil.getCommandMethod(
                TerrainGenHandler.class,
                "terraCommand",
                new Class[]{Player.class, Region.class, EditSession.class, String.class, Pattern.class, int.class, double.class, double.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class}
            );
            b.condition(commandPermissionsConditionGenerator.generateCondition(commandMethod));
        });
    }

    /**
     * Runs when tgseed is invoked: it looks the handler method up again for the listeners, calls
     * tgseed with three injected values and the parsed seed, and returns 1.
     */
    private int cmd$tgseed(CommandParameters parameters) throws WorldEditException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(
            TerrainGenHandler.class,
            "tgseed",
            new Class[]{Player.class, Region.class, EditSession.class, int.class}
        );
        // Listeners are told before any value is extracted, so they see the call even when
        // extraction then fails inside the try.
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.tgseed(
                extract$WEplayer(parameters),
                extract$region(parameters),
                extract$session(parameters),
                extract$seed(parameters)
            );
            // The result is 1 whenever the handler returns normally; failures leave through the
            // catch instead.
            int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (Throwable t) {
            // Catching Throwable lets listeners see any failure, including conversion errors.
            // Java's precise rethrow allows t to be rethrown while the method declares only the
            // checked exceptions the try body can raise.
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Follows the same flow as cmd$tgseed, with five parsed arguments and five flags after the
     * three injected values.
     */
    private int cmd$terragen(CommandParameters parameters) throws MaxChangedBlocksException {
        Method cmdMethod = RegistrationUtil.getCommandMethod(
            TerrainGenHandler.class,
            "terraCommand",
            new Class[]{Player.class, Region.class, EditSession.class, String.class, Pattern.class, int.class, double.class, double.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class}
        );
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            // Arguments follow the handler's declared order: player, region and edit session, then
            // noise type, pattern, height, zoom and wave, then the r, e, n, s and v flags.
            containerInstance.terraCommand(
                extract$player(parameters),
                extract$region(parameters),
                extract$editSession(parameters),
                extract$noiseType(parameters),
                extract$pattern(parameters),
                extract$height(parameters),
                extract$zoom(parameters),
                extract$wave(parameters),
                extract$ran(parameters),
                extract$existing(parameters),
                extract$noise(parameters),
                extract$seedSave(parameters),
                extract$vignette(parameters)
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
     * Each injected value is fetched by its key as an Optional and unwrapped through
     * requireOptional. The name string is only the label passed along, which is why the two
     * commands use different labels for the same key.
     */
    private Player extract$WEplayer(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(player_Key, "WEplayer", parameters.injectedValue(player_Key));
    }

    /**
     * Both commands share this method, and the region comes only from the Selection-annotated key.
     */
    private Region extract$region(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(region_selection_Key, "region", parameters.injectedValue(region_selection_Key));
    }

    private EditSession extract$session(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(editSession_Key, "session", parameters.injectedValue(editSession_Key));
    }

    /**
     * The converted Integer is unboxed to the int that tgseed takes.
     */
    private int extract$seed(CommandParameters parameters) {
        return seedPart.value(parameters).asSingle(integer_Key);
    }

    private Player extract$player(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(player_Key, "player", parameters.injectedValue(player_Key));
    }

    private EditSession extract$editSession(CommandParameters parameters) {
        return RegistrationUtil.requireOptional(editSession_Key, "editSession", parameters.injectedValue(editSession_Key));
    }

    /**
     * Returns the text as typed, or "none" when it is omitted.
     */
    private String extract$noiseType(CommandParameters parameters) {
        return noiseTypePart.value(parameters).asSingle(string_Key);
    }

    /**
     * Converts the typed text, or the default "stone", with the Pattern converter.
     */
    private Pattern extract$pattern(CommandParameters parameters) {
        return patternPart.value(parameters).asSingle(pattern_Key);
    }

    /**
     * Height, zoom and wave each convert one value by their key and unbox it, so the defaults "20"
     * and "1.0" give 20 and 1.0.
     */
    private int extract$height(CommandParameters parameters) {
        return heightPart.value(parameters).asSingle(integer_Key);
    }

    private double extract$zoom(CommandParameters parameters) {
        return zoomPart.value(parameters).asSingle(double_Key);
    }

    private double extract$wave(CommandParameters parameters) {
        return wavePart.value(parameters).asSingle(double_Key);
    }

    /**
     * Each flag method returns true only when its letter is present; input with -r -e makes ran
     * and existing true and the other three false.
     */
    private boolean extract$ran(CommandParameters parameters) {
        return ranPart.in(parameters);
    }

    private boolean extract$existing(CommandParameters parameters) {
        return existingPart.in(parameters);
    }

    private boolean extract$noise(CommandParameters parameters) {
        return noisePart.in(parameters);
    }

    private boolean extract$seedSave(CommandParameters parameters) {
        return seedSavePart.in(parameters);
    }

    /**
     * This is the last flag read; its value becomes the final handler argument.
     */
    private boolean extract$vignette(CommandParameters parameters) {
        return vignettePart.in(parameters);
    }
}
