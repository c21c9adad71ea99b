/*
 * Registers the WorldEdit command "replaceColor", with several aliases, and routes each call to
 * ColorChangerHandler.replaceTypeCommand. A caller obtains an instance from builder(), sets the
 * command manager, handler instance and permissions generator through the fluent setters, and
 * calls build() last, because build() reads all three. build() declares two text arguments and two
 * flags, sets cmd$replaceColor as the action, and attaches a permission condition made from the
 * reflected handler method. Each call collects the injected player, selected region and edit
 * session plus the parsed values, calls the handler, and reports to the listeners before the call
 * and after it, or after a throw.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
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

public final class ColorChangerHandlerRegistration
        implements CommandRegistration<ColorChangerHandler>, CommandPermissionsConditionGenerator.Registration {
    /**
     * Both text arguments are declared and read with this key, so no conversion beyond taking the
     * word is done here.
     */
    private static final Key<String> string_Key = Key.of(String.class);

    private static final Key<Player> player_Key = Key.of(Player.class);

    /**
     * The Selection qualifier makes this ask for the player's selected region, not just any
     * injected Region.
     */
    private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);

    private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);

    private CommandManager commandManager;

    private ColorChangerHandler containerInstance;

    private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;

    /**
     * Defaults to an empty list in the constructor, so listeners() is optional.
     */
    private ImmutableList<CommandCallListener> listeners;

    private final CommandArgument fromPart;

    private final CommandArgument toPart;

    private final NoArgCommandFlag preventBannerPart;

    private final NoArgCommandFlag preventGlazedPart;

    private ColorChangerHandlerRegistration() {
        // When from or to is omitted, the literal text "invalid" is passed to the handler; this
        // class does no check on the value.
        this.fromPart = CommandParts.arg(TranslatableComponent.of("from"), TextComponent.of("from"))
                .defaultsTo(ImmutableList.of("invalid"))
                .ofTypes(ImmutableList.of(string_Key))
                .build();
        this.toPart = CommandParts.arg(TranslatableComponent.of("to"), TextComponent.of("to"))
                .defaultsTo(ImmutableList.of("invalid"))
                .ofTypes(ImmutableList.of(string_Key))
                .build();
        // True only when -b is given; -g below works the same way.
        this.preventBannerPart = CommandParts
                .flag('b', TextComponent.of("The -b flag prevents banners from being replaced.")).build();
        this.preventGlazedPart = CommandParts
                .flag('g', TextComponent.of("The -g flag prevents glazed terracotta from being replaced.")).build();
        this.listeners = ImmutableList.of();
    }

    /**
     * The private constructor makes this the only way to get an instance, and each call creates a
     * new one.
     */
    public static ColorChangerHandlerRegistration builder() {
        return new ColorChangerHandlerRegistration();
    }

    @Override
    public ColorChangerHandlerRegistration commandManager(final CommandManager manager) {
        this.commandManager = manager;
        return this;
    }

    @Override
    public ColorChangerHandlerRegistration containerInstance(final ColorChangerHandler instance) {
        this.containerInstance = instance;
        return this;
    }

    @Override
    public ColorChangerHandlerRegistration commandPermissionsConditionGenerator(
            final CommandPermissionsConditionGenerator permsGen
    ) {
        this.commandPermissionsConditionGenerator = permsGen;
        return this;
    }

    @Override
    public ColorChangerHandlerRegistration listeners(final Collection<CommandCallListener> listeners) {
        // Copies the collection, so later changes by the caller do not affect this registration.
        this.listeners = ImmutableList.copyOf(listeners);
        return this;
    }

    /**
     * Must follow the setters, because it dereferences commandManager and
     * commandPermissionsConditionGenerator.
     */
    public void build() {
        commandManager.register("replaceColor", b -> {
            // The primary name has no slash, while the aliases include both slashed and unslashed
            // forms, such as "/cr" and "cr".
            b.aliases(ImmutableList.of("/colorreplace", "/cr", "/colorchanger", "cr"));
            b.description(TextComponent.of("Replace any color to another color."));
            b.footer(TextComponent.of("Replace any color to another color.\n -g flag prevents glazed terracotta\n -b flag prevents banners from being replaced"));
            // from is the first positional word and to the second; the flags can be placed
            // anywhere.
            b.parts(ImmutableList.of(fromPart, toPart, preventBannerPart, preventGlazedPart));
            b.action(this::cmd$replaceColor);
            // The parameter array must match replaceTypeCommand exactly, or the lookup fails and
            // no permission condition can be built.
            java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(ColorChangerHandler.class, "replaceTypeCommand",
                    new java.lang.Class[]{Player.class, Region.class, EditSession.class, String.class, String.class, boolean.class, boolean.class});
            Command.Condition condition = commandPermissionsConditionGenerator
                    .generateCondition(commandMethod);
            b.condition(condition);
        });
    }

    /**
     * Looks the method up again so the listeners receive it, evaluates the arguments left to
     * right, and calls the handler only if every extraction succeeds.
     */
    private int cmd$replaceColor(final CommandParameters parameters) throws MaxChangedBlocksException {
        final java.lang.reflect.Method cmdMethod = RegistrationUtil
                .getCommandMethod(ColorChangerHandler.class, "replaceTypeCommand", new java.lang.Class[]{Player.class, Region.class, EditSession.class, String.class, String.class, boolean.class, boolean.class});
        RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
        try {
            containerInstance.replaceTypeCommand(
                extract$player(parameters),
                extract$region(parameters),
                extract$editSession(parameters),
                extract$from(parameters),
                extract$to(parameters),
                extract$preventBanner(parameters),
                extract$preventGlazed(parameters)
            )
            ;
            // Always 1 on a normal return, whatever the handler did.
            final int result = 1;
            RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
            return result;
        } catch (final Throwable t) {
            // Listeners are told of the failure before the same throwable is rethrown, which keeps
            // the declared MaxChangedBlocksException valid.
            RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
            throw t;
        }
    }

    /**
     * Unwraps the injected Optional and fails with this key and the name "player" when no value
     * was injected.
     */
    private Player extract$player(final CommandParameters parameters) {
        return RegistrationUtil.requireOptional(player_Key, "player", parameters.injectedValue(player_Key));
    }

    private Region extract$region(final CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(region_selection_Key, "region", parameters.injectedValue(region_selection_Key));
    }

    private EditSession extract$editSession(final CommandParameters parameters) {
        return RegistrationUtil
                .requireOptional(editSession_Key, "editSession", parameters.injectedValue(editSession_Key));
    }

    /**
     * Returns the single word typed for from, or "invalid" when none was given.
     */
    private String extract$from(final CommandParameters parameters) {
        return fromPart.value(parameters).asSingle(string_Key);
    }

    private String extract$to(final CommandParameters parameters) {
        return toPart.value(parameters).asSingle(string_Key);
    }

    private boolean extract$preventBanner(final CommandParameters parameters) {
        return preventBannerPart.in(parameters);
    }

    private boolean extract$preventGlazed(final CommandParameters parameters) {
        return preventGlazedPart.in(parameters);
    }
}
