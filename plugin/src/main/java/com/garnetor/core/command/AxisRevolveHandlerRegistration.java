/*
 * Registers the "/axisrevolve" command (alias "/arev") with a Piston CommandManager and routes
 * each run to AxisRevolveHandler.axisRevolve. The builder methods store the manager, the handler,
 * the permission-condition generator and optional listeners, and build() then registers the
 * command's parts, action and permission condition. When the command runs, invokeAxisRevolve pulls
 * the player, selection and edit session from the injected values and parses the six positional
 * arguments and three flags. It passes them to the handler and tells the listeners before the
 * call, after it, or after a throw.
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

public final class AxisRevolveHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<AxisRevolveHandler> {
    /**
     * Keys used both to declare argument types and to read parsed or injected values; regionKey is
     * qualified with Selection, so it reads the Region bound under that annotation rather than a
     * plain Region.
     */
    private static final Key integerKey = Key.of(Integer.class);
    private static final Key doubleKey = Key.of(Double.class);
    private static final Key playerKey = Key.of(Player.class);
    private static final Key regionKey = Key.of(Region.class, Selection.class);
    private static final Key editSessionKey = Key.of(EditSession.class);

    /**
     * Builder state, filled by the fluent setters below; build() reads commandManager and
     * conditionGenerator, and each command run reads handler and listeners.
     */
    private CommandManager commandManager;
    private AxisRevolveHandler handler;
    private CommandPermissionsConditionGenerator conditionGenerator;
    private ImmutableList listeners;

    /**
     * Listeners start as an empty list, so setting them is optional and the RegistrationUtil
     * listener calls still get a non-null collection.
     */
    private AxisRevolveHandlerRegistration() {
        listeners = ImmutableList.of();
    }

    public static AxisRevolveHandlerRegistration builder() {
        return new AxisRevolveHandlerRegistration();
    }

    @Override
    public final AxisRevolveHandlerRegistration commandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
        return this;
    }

    @Override
    public final AxisRevolveHandlerRegistration containerInstance(AxisRevolveHandler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public final AxisRevolveHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator componentValue) {
        this.conditionGenerator = componentValue;
        return this;
    }

    @Override
    public final AxisRevolveHandlerRegistration listeners(Collection componentValue) {
        // copyOf takes a snapshot, so later changes to the caller's collection do not reach this
        // registration.
        this.listeners = ImmutableList.copyOf(componentValue);
        return this;
    }

    /**
     * commandManager must be set before this is called, and conditionGenerator must be set before
     * the registration callback runs; otherwise these dereferences throw NullPointerException.
     */
    public final void build() {
        commandManager.register("/axisrevolve", (b) -> {
           b.aliases(ImmutableList.of("/arev"));
           b.description(TextComponent.of("Revolves selection around your current location relative to the direction you are looking."));
           // The list order fixes the positional order: "/arev 4 10" gives amount 4, radius 10.0,
           // and the defaults start 0, end 360, height 0.0, angleSnap 45.0, with -p, -r and -s
           // off.
           b.parts(ImmutableList.of(amountArgument, radiusArgument, startArgument, endArgument, heightArgument, angleSnapArgument, polygonFlag, reverseFlag, snapFlag));
           b.action(this::invokeAxisRevolve);

           // The class array must match axisRevolve's parameter types in order; the method found
           // here is what the permission condition is generated from.
           Method commandMethod = RegistrationUtil.getCommandMethod(AxisRevolveHandler.class, "axisRevolve", new Class[]{Player.class, Region.class, EditSession.class, Integer.TYPE, Double.TYPE, Integer.TYPE, Integer.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
           b.condition(this.conditionGenerator.generateCondition(commandMethod));
        });
    }

    private int invokeAxisRevolve(CommandParameters originalParametersx) {
        Method commandMethod = RegistrationUtil.getCommandMethod(AxisRevolveHandler.class, "axisRevolve", new Class[]{Player.class, Region.class, EditSession.class, Integer.TYPE, Double.TYPE, Integer.TYPE, Integer.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
        // Listeners are notified before any value is resolved, so they also see runs that later
        // fail while parameters are read.
        RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, originalParametersx);

        try {
            AxisRevolveHandler containerInstance = this.handler;
            // Each injected value is unwrapped by key; the string is the name used for that value
            // when it is reported.
            Player playerValue = (Player)RegistrationUtil.requireOptional(AxisRevolveHandlerRegistration.playerKey, "WEplayer", originalParametersx.injectedValue(AxisRevolveHandlerRegistration.playerKey));
            Region regionValue = (Region)RegistrationUtil.requireOptional(AxisRevolveHandlerRegistration.regionKey, "region", originalParametersx.injectedValue(AxisRevolveHandlerRegistration.regionKey));
            EditSession sessionValue = (EditSession)RegistrationUtil.requireOptional(AxisRevolveHandlerRegistration.editSessionKey, "session", originalParametersx.injectedValue(AxisRevolveHandlerRegistration.editSessionKey));
            CommandParameters originalParameters = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance = this;
            // Each argument is read as a single value of its declared key type and unboxed into
            // the primitive the handler expects.
            int amountValue = (Integer)this.amountArgument.value(originalParameters).asSingle(AxisRevolveHandlerRegistration.integerKey);
            CommandParameters originalParameters1 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance1 = this;
            double radiusValue = (Double)this.radiusArgument.value(originalParameters1).asSingle(AxisRevolveHandlerRegistration.doubleKey);
            CommandParameters originalParameters2 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance2 = this;
            int startValue = (Integer)this.startArgument.value(originalParameters2).asSingle(AxisRevolveHandlerRegistration.integerKey);
            CommandParameters originalParameters3 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance3 = this;
            int endValue = (Integer)this.endArgument.value(originalParameters3).asSingle(AxisRevolveHandlerRegistration.integerKey);
            CommandParameters originalParameters4 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance4 = this;
            double heightValue = (Double)this.heightArgument.value(originalParameters4).asSingle(AxisRevolveHandlerRegistration.doubleKey);
            CommandParameters originalParameters5 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance5 = this;
            double angleSnapValue = (Double)this.angleSnapArgument.value(originalParameters5).asSingle(AxisRevolveHandlerRegistration.doubleKey);
            CommandParameters originalParameters6 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance6 = this;
            // A flag is true only when it was given on the command line.
            boolean polygonValue = this.polygonFlag.in(originalParameters6);
            CommandParameters originalParameters7 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance7 = this;
            boolean reverseValue = this.reverseFlag.in(originalParameters7);
            CommandParameters originalParameters8 = originalParametersx;
            AxisRevolveHandlerRegistration factoryInstance8 = this;
            boolean snapValue = this.snapFlag.in(originalParameters8);
            containerInstance.axisRevolve(playerValue, regionValue, sessionValue, amountValue, radiusValue, startValue, endValue, heightValue, angleSnapValue, polygonValue, reverseValue, snapValue);
            RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, originalParametersx);
        } catch (Throwable throwable) {
            // Any failure, from parameter resolution or from the handler, is reported to the
            // listeners and then rethrown unchanged.
            RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, originalParametersx, throwable);
            throw throwable;
        }

        return 1;
    }

    /**
     * These finals are assigned in the instance initializer below, which runs before the
     * constructor body, so they exist before build() or invokeAxisRevolve use them.
     */
    private final CommandArgument amountArgument;
    private final CommandArgument radiusArgument;
    private final CommandArgument startArgument;
    private final CommandArgument endArgument;
    private final CommandArgument heightArgument;
    private final CommandArgument angleSnapArgument;
    private final NoArgCommandFlag polygonFlag;
    private final NoArgCommandFlag reverseFlag;
    private final NoArgCommandFlag snapFlag;

    {amountArgument = CommandParts.arg(TranslatableComponent.of("amount"), TextComponent.of("amount")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(AxisRevolveHandlerRegistration.integerKey)).build();
    // amount and radius default to an empty list, so they get no fallback value, unlike start,
    // end, height and angleSnap.
    radiusArgument = CommandParts.arg(TranslatableComponent.of("radius"), TextComponent.of("radius")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(AxisRevolveHandlerRegistration.doubleKey)).build();
    startArgument = CommandParts.arg(TranslatableComponent.of("start"), TextComponent.of("start")).defaultsTo(ImmutableList.of("0")).ofTypes(ImmutableList.of(AxisRevolveHandlerRegistration.integerKey)).build();
    endArgument = CommandParts.arg(TranslatableComponent.of("end"), TextComponent.of("end")).defaultsTo(ImmutableList.of("360")).ofTypes(ImmutableList.of(AxisRevolveHandlerRegistration.integerKey)).build();
    heightArgument = CommandParts.arg(TranslatableComponent.of("height"), TextComponent.of("heightDiff")).defaultsTo(ImmutableList.of("0")).ofTypes(ImmutableList.of(AxisRevolveHandlerRegistration.doubleKey)).build();
    angleSnapArgument = CommandParts.arg(TranslatableComponent.of("angleSnap"), TextComponent.of("angleSnap")).defaultsTo(ImmutableList.of("45")).ofTypes(ImmutableList.of(AxisRevolveHandlerRegistration.doubleKey)).build();
    polygonFlag = CommandParts.flag('p', TextComponent.of("The -p flag creates regular polygon rotations.")).build();
    reverseFlag = CommandParts.flag('r', TextComponent.of("The -r flag reverses rotation.")).build();
    snapFlag = CommandParts.flag('s', TextComponent.of("The -s flag snaps rotations to multiples of the entered angleSnap in degrees.")).build(); }
}
