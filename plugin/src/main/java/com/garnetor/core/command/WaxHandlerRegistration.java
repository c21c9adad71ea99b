/*
 * Registers the wax command with a Piston command manager and forwards each run of it to
 * WaxHandler.smear. A caller takes an instance from builder() and sets the manager, the handler,
 * the permissions generator and, if needed, listeners before calling build(), which uses the
 * manager and the generator. The command takes no arguments or flags. Its permission condition
 * comes from the reflected smear method. At run time runWax reads the injected player, selection
 * and edit session, calls smear, and notifies the listeners before the call, after it, or on a
 * throw.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.formatting.text.TextComponent;

import java.lang.reflect.Method;
import java.util.Collection;

import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;

public final class WaxHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<WaxHandler> {

    private static final Key playerKey;

    private static final Key selectionKey;

    private static final Key sessionKey;

    private CommandManager manager;

    private WaxHandler handler;

    private CommandPermissionsConditionGenerator permissionsGenerator;

    /**
     * Raw list of listeners called around each run. The constructor sets it to empty, and
     * listeners() replaces it.
     */
    private ImmutableList listeners;

    /**
     * The constructor is private, so instances come only from builder().
     */
    private WaxHandlerRegistration() {
        this.listeners = ImmutableList.of();
    }

    public static WaxHandlerRegistration builder() {
        return new WaxHandlerRegistration();
    }

    @Override
    public final WaxHandlerRegistration commandManager(final CommandManager manager) {
        this.manager = manager;
        return this;
    }

    @Override
    public final WaxHandlerRegistration containerInstance(final WaxHandler instance) {
        this.handler = instance;
        return this;
    }

    @Override
    public final WaxHandlerRegistration commandPermissionsConditionGenerator(
            final CommandPermissionsConditionGenerator value) {
        this.permissionsGenerator = value;
        return this;
    }

    @Override
    public final WaxHandlerRegistration listeners(final Collection value) {
        // Guava's copyOf takes a snapshot, so later changes to the passed collection do not reach
        // this object.
        this.listeners = ImmutableList.copyOf(value);
        return this;
    }

    public final void build() {
        // The command is registered as wax, although the handler method it calls is named smear.
        this.manager.register(
                "wax",
                builder -> {
                    // An empty parts list means Piston parses no arguments. Everything smear needs
                    // arrives by injection.
                    builder.aliases(ImmutableList.of("/wax"))
                            .description(TextComponent.of("Waxes all the copper in your selection"))
                            .parts(ImmutableList.of())
                            .action(this::runWax);
                    // Finds smear(Player, Region, EditSession) by reflection. The name and class
                    // array must match the handler's signature.
                    final Method method = RegistrationUtil.getCommandMethod(
                            WaxHandler.class,
                            "smear",
                            new Class[]{
                                    Player.class,
                                    Region.class,
                                    EditSession.class
                            }
                    );

                    // The permission condition comes from the annotations on smear, here the
                    // garnetor.tool.wax permission.
                    builder.condition(this.permissionsGenerator.generateCondition(method));
                }
        );
    }

    /**
     * Called by Piston on each use of the command. It returns 1 when smear completes, and rethrows
     * any throwable once the listeners have been told.
     */
    private int runWax(final CommandParameters parameters) {
        // Repeats the lookup from build(), so the listeners get the same Method that the condition
        // was built from.
        final Method method = RegistrationUtil.getCommandMethod(
                WaxHandler.class,
                "smear",
                new Class[]{
                        Player.class,
                        Region.class,
                        EditSession.class
                }
        );

        RegistrationUtil.listenersBeforeCall(this.listeners, method, parameters);
        try {
            // Each requireOptional call names the parameter it fills; "WEplayer" matches smear's
            // own parameter name.
            this.handler
                    .smear(
                            (Player) RegistrationUtil.requireOptional(playerKey, "WEplayer", parameters.injectedValue(playerKey)),
                            (Region) RegistrationUtil.requireOptional(
                                    selectionKey,
                                    "region",
                                    parameters.injectedValue(selectionKey)
                            ),
                            (EditSession) RegistrationUtil.requireOptional(
                                    sessionKey,
                                    "session",
                                    parameters.injectedValue(sessionKey)
                            )
                    );
            // Runs only if smear returns without throwing.
            RegistrationUtil.listenersAfterCall(this.listeners, method, parameters);
            return 1;
        } catch (final Throwable t) {
            // Listeners see the failure first. The rethrow keeps the error visible to the command
            // manager.
            RegistrationUtil.listenersAfterThrow(this.listeners, method, parameters, t);
            throw t;
        }
    }

    static {
        // The static block runs at class initialization, so the keys are set before any runWax
        // call uses them.
        playerKey = Key.of(Player.class);
        selectionKey = Key.of(Region.class, Selection.class);
        sessionKey = Key.of(EditSession.class);
    }
}
