/*
 * Registers five building commands (rope, /spike, dashes, road, arch) with a Piston command
 * manager and turns each parsed invocation into a call on a CurveHandler. The fluent setters
 * collect the manager, handler, permission-condition generator and listeners. build() then
 * declares each command's name, aliases, argument and flag parts and action, plus a permission
 * condition derived from the matching handler method found by reflection. At run time each
 * run*Command method looks up that same method and notifies listeners before the call. It then
 * converts every part to its typed value, invokes the handler, and reports either success or the
 * thrown failure to the listeners.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.util.formatting.text.TranslatableComponent;

import java.util.Collection;

import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

public final class CurveHandlerRegistration implements CommandRegistration<CurveHandler>, CommandPermissionsConditionGenerator.Registration {
   /**
    * Injection keys serve both to declare each argument's type and to read the converted value
    * back, so each key's type must match the cast applied where its value is read.
    */
   private static final Key<Pattern > patternKey = Key.of(Pattern.class);
   private static final Key<Double > doubleKey = Key.of(Double.class);
   private static final Key<Integer > integerKey = Key.of(Integer.class);
   private static final Key<Player > playerKey = Key.of(Player.class);
   /**
    * Qualified by the Selection annotation, so this key asks for the Region injected under that
    * qualifier; a bare Region key would not match it.
    */
   private static final Key<Region > selectionKey = Key.of(Region.class, Selection.class);
   private static final Key<EditSession > editSessionKey = Key.of(EditSession.class);
   
   private CommandManager commandManager;
   private CurveHandler curveHandler;
   private CommandPermissionsConditionGenerator conditionGenerator;
   /**
    * Raw list of invocation listeners, set to an empty list in the constructor so the run methods
    * can notify listeners even when listeners() is never called.
    */
   private ImmutableList listeners;
   
   /**
    * An empty default list means the argument has no default, so a pattern must be supplied; this
    * one part is shared by rope, spike, dashes and road.
    */
   private final CommandArgument fillArgument = CommandParts.arg(TranslatableComponent.of("fill"),TextComponent.of("block"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(patternKey))
         .build(); 
   /**
    * Defaults are strings run through the Double converter at parse time, so omitting this
    * argument yields 5.0.
    */
   private final CommandArgument extraLengthArgument = CommandParts.arg(TranslatableComponent.of("extraLength"),TextComponent.of("extra length %"))
         .defaultsTo(ImmutableList.of("5"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build(); 
   /**
    * Several width arguments share the display name width; that works because each command's part
    * list contains only one of them.
    */
   private final CommandArgument ropeWidthArgument = CommandParts.arg(TranslatableComponent.of("width"),TextComponent.of("width"))
         .defaultsTo(ImmutableList.of("1"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   /**
    * size1 and size2 have no default and are required, while size3 below falls back to 0.
    */
   private final CommandArgument size1Argument = CommandParts.arg(TranslatableComponent.of("size1"),TextComponent.of("size1"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(doubleKey))
         .build(); 
   private final CommandArgument size2Argument = CommandParts.arg(TranslatableComponent.of("size2"),TextComponent.of("size2"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(doubleKey))
         .build(); 
   private final CommandArgument size3Argument = CommandParts.arg(TranslatableComponent.of("size3"),TextComponent.of("size3"))
         .defaultsTo(ImmutableList.of("0"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   /**
    * Flags read true only when their letter is present. Letters are unique within each command's
    * part list but reused across commands, e.g. d means stacking for road and arch but dots for
    * dashes.
    */
   private final NoArgCommandFlag noiseFlag = CommandParts.flag('n', TextComponent.of("adds noise to the spikes shape.")).build();
   /**
    * Used only by spike; the other commands take straighterFlag, which uses the same letter p.
    */
   private final NoArgCommandFlag straightFlag = CommandParts.flag('p',TextComponent.of("straight lines instead of curved")).build();
   private final CommandArgument dashLengthArgument = CommandParts.arg(TranslatableComponent.of("dash"),TextComponent.of("DashLength"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(doubleKey))
         .build(); 
   private final CommandArgument gapLengthArgument = CommandParts.arg(TranslatableComponent.of("gap"),TextComponent.of("gapLength"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   /**
    * Unlike the rope width, which defaults to 1, the dash width defaults to 0.
    */
   private final CommandArgument dashWidthArgument = CommandParts.arg(TranslatableComponent.of("width"),TextComponent.of("width"))
         .defaultsTo(ImmutableList.of("0"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   private final NoArgCommandFlag dotsFlag = CommandParts.flag('d', TextComponent.of("adds dots in between the dashes.")).build();
   private final NoArgCommandFlag splitFlag = CommandParts.flag('s', TextComponent.of("splits the dashed line into two.")).build();
   private final NoArgCommandFlag straighterFlag = CommandParts.flag('p', TextComponent.of("uses straighter lines instead")).build();
   private final CommandArgument roadWidthArgument = CommandParts.arg(TranslatableComponent.of("width"),TextComponent.of("width"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(doubleKey))
         .build(); 
   private final CommandArgument roadHeightArgument = CommandParts.arg(TranslatableComponent.of("height"),TextComponent.of("height"))
         .defaultsTo(ImmutableList.of("3"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   private final NoArgCommandFlag roadNoiseFlag = CommandParts.flag('n',TextComponent.of("adds noise to the road shape.")).build();
   private final NoArgCommandFlag roadStackFlag = CommandParts.flag('d', TextComponent.of("stacks down the road shape.")).build();
   /**
    * Same shape as fillArgument but a separate part, used only by arch and read directly in
    * runArchCommand rather than through getFillPattern.
    */
   private final CommandArgument archFillArgument = CommandParts.arg(TranslatableComponent.of("fill"),TextComponent.of("Block"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(patternKey))
         .build(); 
   private final CommandArgument archWidthArgument = CommandParts.arg(TranslatableComponent.of("width"),TextComponent.of("Width"))
         .defaultsTo(ImmutableList.of())
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   private final CommandArgument archHeightArgument = CommandParts.arg(TranslatableComponent.of("height"),TextComponent.of("Height"))
         .defaultsTo(ImmutableList.of("20"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   private final CommandArgument pillarSizeArgument = CommandParts.arg(TranslatableComponent.of("pillarSize"),TextComponent.of("PillarSize"))
         .defaultsTo(ImmutableList.of("5"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build(); 
   /**
    * The only Integer-typed part; its value is cast to Integer and unboxed into the handler's int
    * parameter.
    */
   private final CommandArgument amountArgument = CommandParts.arg(TranslatableComponent.of("amount"),TextComponent.of("Amount"))
         .defaultsTo(ImmutableList.of("1"))
         .ofTypes(ImmutableList.of(integerKey))
         .build();
   /**
    * Distinct from the height argument above: this archHeight defaults to 75, while that height
    * defaults to 20.
    */
   private final CommandArgument archCurveHeightArgument = CommandParts.arg(TranslatableComponent.of("archHeight"),TextComponent.of("ArchHeight"))
         .defaultsTo(ImmutableList.of("75"))
         .ofTypes(ImmutableList.of(doubleKey))
         .build();
   private final NoArgCommandFlag levelFlag = CommandParts.flag('l', TextComponent.of("levels the height of the arches.")).build();
   private final NoArgCommandFlag archStackFlag = CommandParts.flag('d', TextComponent.of("stacks down the arches.")).build();
   
   private CurveHandlerRegistration() {
      this.listeners = ImmutableList.of();
   }
   
   /**
    * Static factory for the fluent setup; the private constructor forces all creation through
    * here.
    */
   public static CurveHandlerRegistration builder() {
      return new CurveHandlerRegistration();
   }
   
   @Override
   public final CurveHandlerRegistration commandManager(CommandManager commandManager) {
      this.commandManager = commandManager;
      return this;
   }
   
   @Override
   public final CurveHandlerRegistration containerInstance(CurveHandler curveHandler) {
      this.curveHandler = curveHandler;
      return this;
   }
   
   @Override
   public final CurveHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator conditionGenerator) {
      this.conditionGenerator = conditionGenerator;
      return this;
   }
   
   /**
    * Copies the given collection into an immutable list, so later changes to the caller's
    * collection are not seen here.
    */
   @Override
   public final CurveHandlerRegistration listeners(Collection listeners) {
      this.listeners = ImmutableList.copyOf(listeners);
      return this;
   }
   
   /**
    * Call order matters: commandManager and the condition generator must be set before this runs,
    * because both are dereferenced here. The handler is read only later, when a command executes.
    */
   @Override
   public final void build() {
      // Each register call takes a consumer that fills in the command builder; rope is also
      // reachable as /rope and /bridge.
      this.commandManager.register("rope", (builder) -> {
         builder.aliases(ImmutableList.of("/rope", "/bridge"));
         builder.description(TextComponent.of("Creates ropes and bridges."));
         builder.parts(ImmutableList.of(this.fillArgument, this.extraLengthArgument, this.ropeWidthArgument));
         builder.action(this::runRopeCommand);
         // The class array must equal ropeCommand's parameter types in order, using Double.TYPE
         // for primitive double; the generator reads the permission requirement from that
         // reflected method.
         java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "ropeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
      // Unlike the others, spike is registered under the name /spike and gets no extra aliases.
      this.commandManager.register("/spike", (builder) -> {
         builder.aliases(ImmutableList.of());
         builder.description(TextComponent.of("Creates spikes based on convex selection."));
         // Positional arguments follow this list's order: pattern, then size1, size2 and size3,
         // with the n and p flags alongside.
         builder.parts(ImmutableList.of(this.fillArgument, this.size1Argument,this.size2Argument,this.size3Argument,this.noiseFlag,this.straightFlag));
         builder.action(this::runSpikeCommand);
         java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "spikeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
      this.commandManager.register("dashes", (builder) -> {
         builder.aliases(ImmutableList.of("/dashes"));
         builder.description(TextComponent.of("Creates dashes based on cuboid or convex selection."));
         // Dashes takes pattern, dash length and gap length (both required), then an optional
         // width, plus the d, s and p flags.
         builder.parts(ImmutableList.of(this.fillArgument,this.dashLengthArgument,this.gapLengthArgument,this.dashWidthArgument,this.dotsFlag,this.splitFlag,this.straighterFlag));
         builder.action(this::runDashesCommand);
         java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "dashesCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
      this.commandManager.register("road", (builder) -> {
         builder.aliases(ImmutableList.of("/road"));
         builder.description(TextComponent.of("Creates roads based on convex selection."));
         // Road takes pattern, a required width and an optional height, plus the n, d and p flags.
         builder.parts(ImmutableList.of(this.fillArgument, this.roadWidthArgument, this.roadHeightArgument, this.roadNoiseFlag,this.roadStackFlag,this.straighterFlag));
         builder.action(this::runRoadCommand);
         java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "roadCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
      this.commandManager.register("arch", (builder) -> {
         builder.aliases(ImmutableList.of("/arch"));
         builder.description(TextComponent.of("Creates arches based on a convex selection."));
         // Arch takes archFillArgument instead of fillArgument, followed by five positional
         // numbers: width, height, pillar size, amount and arch height.
         builder.parts(ImmutableList.of(this.archFillArgument, this.archWidthArgument, this.archHeightArgument,this.pillarSizeArgument,this.amountArgument,this.archCurveHeightArgument,this.levelFlag,this.archStackFlag,this.straighterFlag));
         builder.action(this::runArchCommand);
         // Integer.TYPE marks the int amount parameter; a mismatch anywhere in this array makes
         // the lookup fail as soon as build runs.
         java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "archCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE, Double.TYPE, Integer.TYPE, Double.TYPE, Boolean.TYPE,Boolean.TYPE, Boolean.TYPE});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
   }
   
   /**
    * The method lookup repeats the one done in build, so listeners receive the same reflected
    * Method that carried the permission condition.
    */
   private int runRopeCommand(CommandParameters parameters) {
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "ropeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE});
      // Listeners are told before any argument is converted, so they are notified even when a
      // conversion later fails and lands in the catch.
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
      
      try {
         // Injected values come first, then typed arguments. If no extra length or width is typed,
         // the string defaults become 5.0 and 1.0, and the Double casts unbox into the handler's
         // primitive doubles.
         this.curveHandler.ropeCommand(requirePlayer(parameters), requireRegion(parameters), this.getFillPattern(parameters), requireSession(parameters), (Double)this.extraLengthArgument.value(parameters).asSingle(doubleKey), (Double)this.ropeWidthArgument.value(parameters).asSingle(doubleKey));
         // Because this runs inside the try, an exception thrown by an after-call listener also
         // reaches the catch below.
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         return 1;
      } catch (Throwable e) {
         RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, e);
         // Java's precise rethrow lets a caught Throwable be rethrown here without a throws
         // clause, as long as the try body throws no checked exception.
         throw e;
      }
   }
   
   private int runSpikeCommand(CommandParameters parameters) {
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "spikeCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE});
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
      
      try {
         // size3 becomes 0.0 when omitted; noise and straightness come from the n and p flags.
         this.curveHandler.spikeCommand(requirePlayer(parameters), requireRegion(parameters), this.getFillPattern(parameters), requireSession(parameters), (Double)this.size1Argument.value(parameters).asSingle(doubleKey), (Double)this.size2Argument.value(parameters).asSingle(doubleKey), (Double)this.size3Argument.value(parameters).asSingle(doubleKey), this.noiseFlag.in(parameters), this.straightFlag.in(parameters));
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         return 1;
      } catch (Throwable e) {
         RegistrationUtil.listenersAfterThrow(this.listeners,commandMethod, parameters, e);
         throw e;
      }
   }
   
   private int runDashesCommand(CommandParameters parameters) {
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "dashesCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
      
      try {
         // Straightness comes from the shared p flag via isStraighter; the width becomes 0.0 when
         // omitted.
         this.curveHandler.dashesCommand(requirePlayer(parameters), requireRegion(parameters), this.getFillPattern(parameters), requireSession(parameters), (Double)this.dashLengthArgument.value(parameters).asSingle(doubleKey), (Double)this.gapLengthArgument.value(parameters).asSingle(doubleKey), (Double)this.dashWidthArgument.value(parameters).asSingle(doubleKey), this.dotsFlag.in(parameters), this.splitFlag.in(parameters), this.isStraighter(parameters));
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         return 1;
      } catch (Throwable e) {
         RegistrationUtil.listenersAfterThrow(this.listeners,commandMethod, parameters, e);
         throw e;
      }
   }
   
   private int runRoadCommand(CommandParameters parameters) {
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "roadCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
      
      try {
         // Height becomes 3.0 when omitted; n adds noise and d stacks the road downward.
         this.curveHandler.roadCommand(requirePlayer(parameters), requireRegion(parameters), this.getFillPattern(parameters), requireSession(parameters), (Double)this.roadWidthArgument.value(parameters).asSingle(doubleKey), (Double)this.roadHeightArgument.value(parameters).asSingle(doubleKey), this.roadNoiseFlag.in(parameters), this.roadStackFlag.in(parameters), this.isStraighter(parameters));
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         return 1;
      } catch (Throwable e) {
         RegistrationUtil.listenersAfterThrow(this.listeners,commandMethod, parameters, e);
         throw e;
      }
   }
   private int runArchCommand(CommandParameters parameters) {
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(CurveHandler.class, "archCommand", new Class<?>[]{Player.class, Region.class, Pattern.class, EditSession.class, Double.TYPE, Double.TYPE,Double.TYPE,Integer.TYPE,Double.TYPE,Boolean.TYPE, Boolean.TYPE, Boolean.TYPE});
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
      
      try {
         // Reads archFillArgument directly. When height, pillar size, amount and arch height are
         // all omitted, the handler receives 20.0, 5.0, 1 and 75.0.
         this.curveHandler.archCommand(requirePlayer(parameters), requireRegion(parameters), (Pattern)this.archFillArgument.value(parameters).asSingle(patternKey), requireSession(parameters), (Double)this.archWidthArgument.value(parameters).asSingle(doubleKey), (Double)this.archHeightArgument.value(parameters).asSingle(doubleKey), (Double)this.pillarSizeArgument.value(parameters).asSingle(doubleKey), (Integer)this.amountArgument.value(parameters).asSingle(integerKey), (Double)this.archCurveHeightArgument.value(parameters).asSingle(doubleKey), this.levelFlag.in(parameters),this.archStackFlag.in(parameters), this.isStraighter(parameters));
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         return 1;
      } catch (Throwable e) {
         RegistrationUtil.listenersAfterThrow(this.listeners,commandMethod, parameters, e);
         throw e;
      }
   }
   
   /**
    * Injected rather than parsed: requireOptional unwraps the value supplied for the key and
    * fails, naming player, when the context supplies none.
    */
   private static Player requirePlayer(CommandParameters parameters) {
      return (Player)RegistrationUtil.requireOptional(playerKey, "player", parameters.injectedValue(playerKey));
   }
   
   /**
    * Same unwrapping for the selection-qualified region, so every command fails here if nothing is
    * injected under selectionKey.
    */
   private static Region requireRegion(CommandParameters parameters) {
      return (Region)RegistrationUtil.requireOptional(selectionKey, "region", parameters.injectedValue(selectionKey));
   }
   
   /**
    * Shared by rope, spike, dashes and road; arch reads its own fill argument instead.
    */
   private Pattern getFillPattern(CommandParameters parameters) {
      return (Pattern)this.fillArgument.value(parameters).asSingle(patternKey);
   }
   
   private static EditSession requireSession(CommandParameters parameters) {
      return (EditSession)RegistrationUtil.requireOptional(editSessionKey, "editSession", parameters.injectedValue(editSessionKey));
   }
   
   /**
    * Reads the p flag for dashes, road and arch; spike reads straightFlag instead.
    */
   private boolean isStraighter(CommandParameters parameters) {
      return this.straighterFlag.in(parameters);
   }
}
