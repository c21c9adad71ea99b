/*
 * Registers the wfc command with a Piston command manager and sends each run of it to
 * WFCHandler.wfc. A caller gets an instance from builder() and sets the manager, the handler, the
 * permissions generator and, if needed, listeners through the chained setters. Only then may it
 * call build(), because build() uses the manager and the permissions generator. build() declares
 * the aliases, three integer arguments and the -s flag, and attaches a permission condition taken
 * from the reflected wfc method. At run time runWfc reads the injected player, selection and edit
 * session plus the parsed arguments, calls the handler, and notifies the listeners before the
 * call, after it, or on a throw.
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

/**
 * Implements Piston's registration contract for WFCHandler and also WorldEdit's
 * permission-condition hook, so the same builder object accepts the
 * CommandPermissionsConditionGenerator.
 */
public final class WFCHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<WFCHandler> {

    /**
     * Parses size, symmetry and sample as Integer values. The static block at the end assigns it
     * when the class initializes, which is before any instance field initializer below reads it.
     */
    private static final Key integerKey;

    private static final Key playerKey;

    private static final Key regionKey;

    private static final Key sessionKey;

    private CommandManager manager;

    private WFCHandler handler;

    private CommandPermissionsConditionGenerator permissionsGenerator;

    /**
     * Raw list of listeners notified around each command call. The constructor makes it empty, and
     * listeners() replaces it as a whole.
     */
    private ImmutableList listeners;

    /**
     * Size is given an empty default list, unlike symmetry and sample, which both have a default
     * value.
     */
    private final CommandArgument sizeArgument =
            CommandParts.arg(TranslatableComponent.of("size"), TextComponent.of("size")).
                    defaultsTo(ImmutableList.of()).
                    ofTypes(ImmutableList.of(integerKey)).
                    build();

    /**
     * When omitted, symmetry falls back to the text "6", which is converted to an Integer through
     * integerKey.
     */
    private final CommandArgument symmetryArgument =
            CommandParts.arg(TranslatableComponent.of("symmetry"), TextComponent.of("symmetry")).
                    defaultsTo(ImmutableList.of("6")).
                    ofTypes(ImmutableList.of(integerKey)).
                    build();

    /**
     * Sample defaults to 0, the value that WFCOptions.validationError accepts as automatic sizing.
     */
    private final CommandArgument sampleArgument =
            CommandParts.arg(TranslatableComponent.of("sample"), TextComponent.of("sample")).
                    defaultsTo(ImmutableList.of("0")).
                    ofTypes(ImmutableList.of(integerKey)).
                    build();

    /**
     * Boolean switch that runWfc reads with in(); it is true only when -s appears on the command
     * line.
     */
    private final NoArgCommandFlag seamlessFlag =
            CommandParts.flag('s',
                            TextComponent.of("The -s flag makes it assume your selection is seamless.")).
                    build();

    /**
     * The constructor is private, so instances come only from builder(), and they start with an
     * empty listener list.
     */
    private WFCHandlerRegistration() {
        this.listeners = ImmutableList.of();
    }

    public static WFCHandlerRegistration builder() {
        return new WFCHandlerRegistration();
    }

    @Override
    public final WFCHandlerRegistration commandManager(final CommandManager manager) {
        this.manager = manager;
        return this;
    }

    @Override
    public final WFCHandlerRegistration containerInstance(final WFCHandler instance) {
        this.handler = instance;
        return this;
    }

    @Override
    public final WFCHandlerRegistration commandPermissionsConditionGenerator(
            final CommandPermissionsConditionGenerator value) {
        this.permissionsGenerator = value;
        return this;
    }

    /**
     * Guava's copyOf takes a snapshot, so later changes to the caller's collection do not reach
     * this registration.
     */
    @Override
    public final WFCHandlerRegistration listeners(final Collection value) {
        this.listeners = ImmutableList.copyOf(value);
        return this;
    }

    public final void build() {
        // The primary name is wfc. The alias list below adds /wavefc and /wfc.
        this.manager.register(
                "wfc",
                builder -> {
                    // The part order here is the order in which Piston matches size, symmetry and
                    // sample positionally.
                    builder.aliases(ImmutableList.of("/wavefc", "/wfc"))
                            .description(TextComponent.of("Creates a Wave Function Collapse with your selection"))
                            .parts(
                                    ImmutableList.of(
                                            this.sizeArgument,
                                            this.symmetryArgument,
                                            this.sampleArgument,
                                            this.seamlessFlag
                                    )
                            )
                            .action(this::runWfc);
                    // Reflectively finds wfc(Player, Region, EditSession, int, int, int, boolean)
                    // so that the permission condition is built from that method's annotations.
                    // This class array must stay in step with the handler's signature.
                    final Method method = RegistrationUtil.getCommandMethod(
                            WFCHandler.class,
                            "wfc",
                            new Class[]{
                                    Player.class,
                                    Region.class,
                                    EditSession.class,
                                    int.class,
                                    int.class,
                                    int.class,
                                    boolean.class
                            }
                    );

                    builder.condition(this.permissionsGenerator.generateCondition(method));
                }
        );
    }

    /**
     * Runs each time the command fires. It returns 1 when the handler completes, and rethrows
     * whatever the handler throws once the listeners have seen it.
     */
    private int runWfc(final CommandParameters parameters) {
        // Repeats the lookup made in build(), so the listeners receive the Method of the handler
        // that is actually invoked.
        final Method method = RegistrationUtil.getCommandMethod(
                WFCHandler.class,
                "wfc",
                new Class[]{
                        Player.class,
                        Region.class,
                        EditSession.class,
                        int.class,
                        int.class,
                        int.class,
                        boolean.class
                }
        );

        // Listeners are told before any argument is unwrapped.
        RegistrationUtil.listenersBeforeCall(this.listeners, method, parameters);
        try {
            // Values are passed as player, region, session, size, symmetry, sample and seamless.
            // requireOptional unwraps each injected value and labels it with the given parameter
            // name.
            this.handler.wfc(
                    (Player) RegistrationUtil.requireOptional(playerKey, "player", parameters.injectedValue(playerKey)),
                    (Region) RegistrationUtil.requireOptional(regionKey, "region", parameters.injectedValue(regionKey)),
                    (EditSession) RegistrationUtil.requireOptional(sessionKey, "session", parameters.injectedValue(sessionKey)),
                    (Integer) this.sizeArgument.value(parameters).asSingle(integerKey),
                    (Integer) this.symmetryArgument.value(parameters).asSingle(integerKey),
                    (Integer) this.sampleArgument.value(parameters).asSingle(integerKey),
                    this.seamlessFlag.in(parameters)
            );
            // Reached only when the handler returns normally.
            RegistrationUtil.listenersAfterCall(this.listeners, method, parameters);
            return 1;
        } catch (final Throwable t) {
            // Listeners see the failure first. The rethrow then lets the command manager see it
            // too.
            RegistrationUtil.listenersAfterThrow(this.listeners, method, parameters, t);
            throw t;
        }
    }

    static {
        // Integer parsing key shared by the three numeric arguments. Player, region and session
        // come from injection, not from parsing.
        integerKey = Key.of(Integer.class);
        playerKey = Key.of(Player.class);
        regionKey = Key.of(Region.class, Selection.class);
        sessionKey = Key.of(EditSession.class);
    }
}
