/*
 * Registers seven brush commands (boulder, crop, revolve, erodeblend, cube, vine, spike) with a
 * Piston command manager and sends each run to the matching method on a BrushCommands instance.
 * The setter-style methods commandManager, commandPermissionsConditionGenerator, containerInstance
 * and listeners must run before build and before any command executes, because build reads the
 * manager and condition generator and each action reads the brushes target and listener list.
 * Argument and flag parts are fields, and several commands share them. On each run, an action
 * pulls typed values out of CommandParameters by key, brackets the brush call with listener hooks,
 * and returns 1.
 */
package com.garnetor.core.brush;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.util.formatting.text.TranslatableComponent;

import java.util.Collection;

import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

public final class BrushCommands2
  implements CommandPermissionsConditionGenerator.Registration, CommandRegistration
{
  
  /**
   * Each key names the Java type an argument converts to; an argument's ofTypes key and the key
   * later passed to asSingle must be the same type, or the lookup cannot produce the value.
   */
  private final static Key<Pattern> patternKey = Key.of(Pattern.class);
  
  private final static Key<Vector2> vectorKey = Key.of(Vector2.class);
  
  private final static Key<Integer> intKey = Key.of(Integer.class);
  
  private final static Key<Double> doubleKey = Key.of(Double.class);
  
  private final static Key<String> stringKey = Key.of(String.class);
  
  /**
   * The context and player keys are not parsed from command text; they are read as injected values
   * through injectedContext and injectedPlayer.
   */
  private final static Key<InjectedValueAccess> contextKey = Key.of(InjectedValueAccess.class);
  
  private final static Key<Player> playerKey = Key.of(Player.class);
  
  /**
   * Starts as an empty list in the constructor, so actions can call the listener hooks even if
   * listeners() is never called; listeners() replaces it with an immutable copy.
   */
  private ImmutableList listeners;
  
  /**
   * Receiver of every brush call, set only by containerInstance; until then it is null and any
   * action would fail with a NullPointerException.
   */
  private BrushCommands brushes;
  
  /**
   * Used only in build to turn each reflected brush method into a permission condition; must be
   * set first.
   */
  private CommandPermissionsConditionGenerator conditionGenerator;
  
  /**
   * Target of every register call in build; must be set through commandManager beforehand.
   */
  private CommandManager manager;
  
  /**
   * Private, so instances come from create(); only listeners gets a value here, and the other
   * three fields stay null until their setters run.
   */
  private BrushCommands2()
  {
    this.listeners = ImmutableList.of();
  }
  
  /**
   * Each register call sets the name, aliases, help text and ordered parts, which fix the order in
   * which positional arguments are parsed. It also sets the action handler and a permission
   * condition. The Class array passed to getCommandMethod must match the brush method's parameter
   * list exactly, in order and with primitive types such as Integer.TYPE for int, or the lookup
   * finds nothing.
   */
  public final void build()
  {
    // Boulder takes fill, size, smoothness, height and width in that order, then flags -h, -f and
    // -a; context and player are injected, not typed by the user.
    this.manager.register("boulder", builder -> {
      builder.aliases(ImmutableList.of("gorock", "rock"));
      builder.description(TextComponent.of("Creates smooth or low poly rocks, you can use min,max for each size parameter."));
      builder.parts(ImmutableList.of(this.patternArg, this.sizeArg, this.smoothnessArg, this.heightArg, this.widthArg, this.hollowFlag, this.fallingFlag, this.angledFlag));
      builder.action(this::boulderAction);
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "boulderBrush", new Class[] { InjectedValueAccess.class, Player.class, Pattern.class, Vector2.class, Integer.TYPE, Vector2.class, Vector2.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
      
      // The condition is derived from boulderBrush's method, so the command's permission check
      // follows whatever that method declares.
      builder.condition(this.conditionGenerator.generateCondition(commandMethod));
    });
    
    
    // Crop requires a size, while min and max default to 0 and 7; the range in the description is
    // not enforced in this class.
    this.manager.register("crop", builder -> {
      builder.aliases(ImmutableList.of("crops"));
      builder.description(TextComponent.of("Grows crops to a size between min and max. (between 0 and 8)"));
      builder.parts(ImmutableList.of(this.cropSizeArg, this.minArg, this.maxArg));
      builder.action(this::cropAction);
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "cropBrush", new Class[] { InjectedValueAccess.class, Double.TYPE, Integer.TYPE, Integer.TYPE });
      
      builder.condition(this.conditionGenerator.generateCondition(commandMethod));
    });
    
    
    // Revolve requires an amount; start and end default to 0 and 360 and the height difference to
    // 0.
    this.manager.register("revolve", builder -> {
      builder.aliases(ImmutableList.of("rev"));
      builder.description(TextComponent.of("Revolves selection around location"));
      builder.parts(ImmutableList.of(this.amountArg, this.startArg, this.endArg, this.heightDiffArg, this.polygonFlag, this.connectFlag, this.reverseFlag));
      builder.action(this::revolveAction);
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "revolveBrush", new Class[] { Player.class, InjectedValueAccess.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
      
      builder.condition(this.conditionGenerator.generateCondition(commandMethod));
    });
    // Reuses cropSizeArg, so erodeblend takes the same required double size as crop, followed by
    // an erosion type string.
    this.manager.register("erodeblend", builder -> {
      builder.aliases(ImmutableList.of("eb"));
      builder.description(TextComponent.of("Erodes, then blend balls terrain."));
      builder.parts(ImmutableList.of(this.cropSizeArg, this.erosionTypeArg));
      builder.action(this::erodeBlendAction);
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "erodeblendBrush", new Class[] { InjectedValueAccess.class, Double.TYPE, String.class });
      
      builder.condition(this.conditionGenerator.generateCondition(commandMethod));
    });
    /*
     * Create a cuboid shape
     */
    this.manager.register("cube", builder -> {
      // Shares patternArg and sizeArg with boulder, so fill and size parse the same way and the
      // actions can reuse boulderPattern and boulderSize.
      builder.aliases(ImmutableList.of("cuboid"));
      builder.description(TextComponent.of("Creates cuboid shapes, you can use min,max for each size parameter."));
      builder.parts(ImmutableList.of(this.patternArg, this.sizeArg, this.snapAngleArg, this.cubeHeightArg, this.cubeWidthArg, this.hollowCubeFlag, this.angledCubeFlag, this.centeredFlag));
      builder.action(this::cubeAction);
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "cubeBrush", new Class[] { Player.class, InjectedValueAccess.class, Pattern.class, Vector2.class, Integer.TYPE, Vector2.class, Vector2.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
      
      builder.condition(this.conditionGenerator.generateCondition(commandMethod));
    });
    
    // An empty alias list means the command answers only to "vine".
    this.manager.register("vine", builder -> {
      builder.aliases(ImmutableList.of());
      builder.description(TextComponent.of("Places vines against blocks."));
      builder.parts(ImmutableList.of(this.blockArg, this.vineRadiusArg, this.chanceArg, this.vineSizeArg));
      builder.action(this::vineAction);
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "vineBrush", new Class[] { Player.class, InjectedValueAccess.class, Pattern.class, Double.TYPE, Integer.TYPE, Vector2.class });
      
      builder.condition(this.conditionGenerator.generateCondition(commandMethod));
    });
    
    // Spike shares blockArg with vine; its length and both size arguments have no default, so all
    // must be given.
    this.manager.register("spike", builder -> {
      builder.aliases(ImmutableList.of());
      builder.description(TextComponent.of("Places spikes."));
      builder.parts(ImmutableList.of(this.blockArg, this.lengthArg, this.spikeSizeStartArg, this.spikeSizeEndArg, this.noiseFlag));
      builder.action(this::spikeAction);
      java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "spikeBrush", new Class[] { InjectedValueAccess.class, Pattern.class, Double.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE });
      
      builder.condition(this.conditionGenerator.generateCondition(commandMethod));
    });
  }
  
  /**
   * An empty default list gives the argument no fallback, so the user must supply the fill
   * pattern.
   */
  private final CommandArgument patternArg = 
    CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of("pattern"))
    .defaultsTo(ImmutableList.of())
    .ofTypes(ImmutableList.of(patternKey))
    .build();
  /**
   * The default "8,8" is parsed through the Vector2 key, giving a size of (8, 8) when none is
   * typed.
   */
  private final CommandArgument sizeArg = 
    CommandParts.arg(TranslatableComponent.of("size"), TextComponent.of("brush size"))
    .defaultsTo(ImmutableList.of("8,8"))
    .ofTypes(ImmutableList.of(vectorKey))
    .build();
  /**
   * Smoothness defaults to 3 and is passed to boulderBrush unboxed as an int.
   */
  private final CommandArgument smoothnessArg = 
    CommandParts.arg(TranslatableComponent.of("smoothness"), TextComponent.of("quality"))
    .defaultsTo(ImmutableList.of("3"))
    .ofTypes(ImmutableList.of(intKey))
    .build();
  /**
   * Both height and width default to 10000 for each component, and they are kept as separate
   * fields from the cube versions so the defaults can differ.
   */
  private final CommandArgument heightArg = 
    CommandParts.arg(TranslatableComponent.of("height"), TextComponent.of("height"))
    .defaultsTo(ImmutableList.of("10000,10000"))
    .ofTypes(ImmutableList.of(vectorKey))
    .build();
  private final CommandArgument widthArg = 
    CommandParts.arg(TranslatableComponent.of("width"), TextComponent.of("width"))
    .defaultsTo(ImmutableList.of("10000,10000"))
    .ofTypes(ImmutableList.of(vectorKey))
    .build();
  
  /**
   * Presence-only flags: in(parameters) is true when the flag letter was given and false
   * otherwise.
   */
  private final NoArgCommandFlag hollowFlag = CommandParts.flag('h', TextComponent.of("creates hollow rocks instead.")).build();
  private final NoArgCommandFlag fallingFlag = CommandParts.flag('f', TextComponent.of("creates falling boulders.")).build();
  private final NoArgCommandFlag angledFlag = CommandParts.flag('a', TextComponent.of("makes angled rocks.")).build();
  
  /**
   * Required double shared by crop and erodeblend; the cropSize helper reads it and unboxes it to
   * a primitive double.
   */
  private final CommandArgument cropSizeArg = 
    CommandParts.arg(TranslatableComponent.of("size"), TextComponent.of("brush size"))
    .defaultsTo(ImmutableList.of())
    .ofTypes(ImmutableList.of(doubleKey))
    .build();
  /**
   * With both defaults, a bare "crop 5" sends min 0 and max 7 to cropBrush.
   */
  private final CommandArgument minArg = 
    CommandParts.arg(TranslatableComponent.of("min"), TextComponent.of("minimum growth"))
    .defaultsTo(ImmutableList.of("0"))
    .ofTypes(ImmutableList.of(intKey))
    .build();
  private final CommandArgument maxArg = 
    CommandParts.arg(TranslatableComponent.of("max"), TextComponent.of("maximum growth"))
    .defaultsTo(ImmutableList.of("7"))
    .ofTypes(ImmutableList.of(intKey))
    .build();
  
  /**
   * No default, so the amount must be given; it is the first positional part of revolve.
   */
  private final CommandArgument amountArg = 
    CommandParts.arg(TranslatableComponent.of("amount"), TextComponent.of("amount"))
    .defaultsTo(ImmutableList.of())
    .ofTypes(ImmutableList.of(intKey))
    .build();
  private final CommandArgument startArg = 
    CommandParts.arg(TranslatableComponent.of("start"), TextComponent.of("start"))
    .defaultsTo(ImmutableList.of("0"))
    .ofTypes(ImmutableList.of(intKey))
    .build();
  /**
   * End defaults to 360, so with start at 0 the default span is a full turn of 360.
   */
  private final CommandArgument endArg = 
    CommandParts.arg(TranslatableComponent.of("end"), TextComponent.of("end"))
    .defaultsTo(ImmutableList.of("360"))
    .ofTypes(ImmutableList.of(intKey))
    .build();
  /**
   * The visible argument name is "height" while the description reads heightDiff; the default "0"
   * is parsed as the double 0.0.
   */
  private final CommandArgument heightDiffArg = 
    CommandParts.arg(TranslatableComponent.of("height"), TextComponent.of("heightDiff"))
    .defaultsTo(ImmutableList.of("0"))
    .ofTypes(ImmutableList.of(doubleKey))
    .build();
  /**
   * The letters p, s and r are unique only within revolve's parts; other commands may reuse them.
   */
  private final NoArgCommandFlag polygonFlag = CommandParts.flag('p', TextComponent.of("The -p flag creates regular polygon rotations.")).build();
  private final NoArgCommandFlag connectFlag = CommandParts.flag('s', TextComponent.of("The -s flag connects everything to the start.")).build();
  private final NoArgCommandFlag reverseFlag = CommandParts.flag('r', TextComponent.of("The -r flag reverses rotation.")).build();
  
  /**
   * Parsed as a plain string, default "smooth"; it is passed to erodeblendBrush unchanged, with no
   * check against a fixed set here.
   */
  private final CommandArgument erosionTypeArg = 
    CommandParts.arg(TranslatableComponent.of("type"), TextComponent.of("erosion type"))
    .defaultsTo(ImmutableList.of("smooth"))
    .ofTypes(ImmutableList.of(stringKey))
    .build();
  
  /**
   * Parsed as an int with default 45; the min and max in its description are not applied by this
   * class.
   */
  private final CommandArgument snapAngleArg = 
    CommandParts.arg(TranslatableComponent.of("snapAngle"), TextComponent.of("snapping angle, min=1 max=120"))
    .defaultsTo(ImmutableList.of("45"))
    .ofTypes(ImmutableList.of(intKey))
    .build();
  /**
   * Cube-specific height and width parts, kept apart from boulder's heightArg and widthArg so the
   * two commands have their own defaults.
   */
  private final CommandArgument cubeHeightArg = 
    CommandParts.arg(TranslatableComponent.of("height"), TextComponent.of("height"))
    .defaultsTo(ImmutableList.of("10000"))
    .ofTypes(ImmutableList.of(vectorKey))
    .build();
  private final CommandArgument cubeWidthArg = 
    CommandParts.arg(TranslatableComponent.of("width"), TextComponent.of("width"))
    .defaultsTo(ImmutableList.of("10000"))
    .ofTypes(ImmutableList.of(vectorKey))
    .build();
  /**
   * These reuse the letters h and a from boulder, which is allowed because each command registers
   * its own list of parts.
   */
  private final NoArgCommandFlag hollowCubeFlag = CommandParts.flag('h', TextComponent.of("makes it hollow.")).build();
  private final NoArgCommandFlag angledCubeFlag = CommandParts.flag('a', TextComponent.of("makes it angled")).build();
  private final NoArgCommandFlag centeredFlag = CommandParts.flag('c', TextComponent.of("makes the height centered.")).build();
  
  /**
   * Same Pattern key and "fill" name as patternArg but with a "block" description; vine and spike
   * read it through vinePattern, and it has no default.
   */
  private final CommandArgument blockArg = 
    CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of("block"))
    .defaultsTo(ImmutableList.of())
    .ofTypes(ImmutableList.of(patternKey))
    .build();
  /**
   * Vine radius defaults to 8 and is read as a double.
   */
  private final CommandArgument vineRadiusArg = 
    CommandParts.arg(TranslatableComponent.of("size"), TextComponent.of("size"))
    .defaultsTo(ImmutableList.of("8"))
    .ofTypes(ImmutableList.of(doubleKey))
    .build();
  /**
   * Chance defaults to 25 as an int.
   */
  private final CommandArgument chanceArg = 
    CommandParts.arg(TranslatableComponent.of("chance"), TextComponent.of("chance"))
    .defaultsTo(ImmutableList.of("25"))
    .ofTypes(ImmutableList.of(intKey))
    .build();
  /**
   * Parsed through the Vector2 key, and the description asks for a "min,max" pair.
   */
  private final CommandArgument vineSizeArg = 
    CommandParts.arg(TranslatableComponent.of("vineSize"), TextComponent.of("min,max"))
    .defaultsTo(ImmutableList.of("5"))
    .ofTypes(ImmutableList.of(vectorKey))
    .build();
  
  /**
   * Length, sizeStart and sizeEnd are all required doubles, taken in that order after the fill
   * block.
   */
  private final CommandArgument lengthArg = 
    CommandParts.arg(TranslatableComponent.of("length"), TextComponent.of("length"))
    .defaultsTo(ImmutableList.of())
    .ofTypes(ImmutableList.of(doubleKey))
    .build();
  private final CommandArgument spikeSizeStartArg = 
    CommandParts.arg(TranslatableComponent.of("sizeStart"), TextComponent.of("start"))
    .defaultsTo(ImmutableList.of())
    .ofTypes(ImmutableList.of(doubleKey))
    .build();
  private final CommandArgument spikeSizeEndArg = 
    CommandParts.arg(TranslatableComponent.of("sizeEnd"), TextComponent.of("end"))
    .defaultsTo(ImmutableList.of())
    .ofTypes(ImmutableList.of(doubleKey))
    .build();
  private final NoArgCommandFlag noiseFlag = CommandParts.flag('n', TextComponent.of("adds noise to the spikes shape.")).build();
  
  
  /**
   * Only way to get an instance from outside; callers must then chain the setters before build.
   */
  public static BrushCommands2 create()
  {
    return new BrushCommands2();
  }
  
  /**
   * The handler looks up the reflected method on each run and passes it to every listener hook.
   * The order is: before-call hook, brush call, after-call hook, then return 1; if anything
   * throws, the after-throw hook runs and the same error is rethrown.
   */
  private int boulderAction(CommandParameters parameters) {
    java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "boulderBrush", new Class[] { InjectedValueAccess.class, Player.class, Pattern.class, Vector2.class, Integer.TYPE, Vector2.class, Vector2.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
    
    RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
    try {
      // Values must be passed in boulderBrush's order, context then player first; the Integer
      // values unbox to int, and a missing injected value fails here before any brush work.
      this.brushes.boulderBrush(injectedContext(parameters), injectedPlayer(parameters), boulderPattern(parameters), boulderSize(parameters), (Integer)this.smoothnessArg.value(parameters).asSingle(intKey), (Vector2)this.heightArg.value(parameters).asSingle(vectorKey), 
      
        (Vector2)this.widthArg.value(parameters).asSingle(vectorKey), this.hollowFlag.in(parameters), this.fallingFlag.in(parameters), this.angledFlag.in(parameters));
      RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
      // The 1 is the command's result code for the manager and is returned only when the brush
      // call did not throw.
      return 1;
    } catch (Throwable error) {
      // Rethrowing after notifying listeners lets the failure still reach the command manager.
      RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, error);throw error; }
  }
  
  /**
   * Same hook sequence as boulderAction, but with no player; the size comes through cropSize and
   * the min and max values are unboxed ints.
   */
  private int cropAction(CommandParameters parameters) {
    java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "cropBrush", new Class[] { InjectedValueAccess.class, Double.TYPE, Integer.TYPE, Integer.TYPE });
    
    RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
    try {
      this.brushes.cropBrush(injectedContext(parameters), cropSize(parameters), (Integer)this.minArg.value(parameters).asSingle(intKey), (Integer)this.maxArg.value(parameters).asSingle(intKey));
      
      RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
      return 1;
    } catch (Throwable error) {
      RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, error);throw error; }
  }
  
  /**
   * Unlike boulder, revolveBrush takes the player before the context, so the order of injected
   * values differs here.
   */
  private int revolveAction(CommandParameters parameters) {
    java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "revolveBrush", new Class[] { Player.class, InjectedValueAccess.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Double.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
    
    RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
    try {
      this.brushes.revolveBrush(injectedPlayer(parameters), injectedContext(parameters), (Integer)this.amountArg.value(parameters).asSingle(intKey), 
      
        (Integer)this.startArg.value(parameters).asSingle(intKey), (Integer)this.endArg.value(parameters).asSingle(intKey), (Double)this.heightDiffArg.value(parameters).asSingle(doubleKey), this.polygonFlag.in(parameters), this.connectFlag.in(parameters), this.reverseFlag.in(parameters));
      RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
      return 1;
    } catch (Throwable error) {
      RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, error);throw error; }
  }
  
  /**
   * Sends the shared size and the raw erosion type string to erodeblendBrush.
   */
  private int erodeBlendAction(CommandParameters parameters) {
    java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "erodeblendBrush", new Class[] { InjectedValueAccess.class, Double.TYPE, String.class });
    
    RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
    try {
      this.brushes.erodeblendBrush(injectedContext(parameters), cropSize(parameters), (String)this.erosionTypeArg.value(parameters).asSingle(stringKey));
      
      RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
      return 1;
    } catch (Throwable error) {
      RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, error);throw error; }
  }
  
  /**
   * Reuses boulderPattern and boulderSize because cube shares the same pattern and size parts; the
   * player comes before the context, as in revolveBrush.
   */
  private int cubeAction(CommandParameters parameters) {
    java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "cubeBrush", new Class[] { Player.class, InjectedValueAccess.class, Pattern.class, Vector2.class, Integer.TYPE, Vector2.class, Vector2.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
    
    RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
    try {
      this.brushes.cubeBrush(injectedPlayer(parameters), injectedContext(parameters), boulderPattern(parameters), boulderSize(parameters), (Integer)this.snapAngleArg.value(parameters).asSingle(intKey), 
      
        (Vector2)this.cubeHeightArg.value(parameters).asSingle(vectorKey), (Vector2)this.cubeWidthArg.value(parameters).asSingle(vectorKey), this.hollowCubeFlag.in(parameters), this.angledCubeFlag.in(parameters), this.centeredFlag.in(parameters));
      RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
      return 1;
    } catch (Throwable error) {
      RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, error);throw error; }
  }
  
  /**
   * Reads the fill through vinePattern, which reads blockArg rather than patternArg.
   */
  private int vineAction(CommandParameters parameters) {
    java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "vineBrush", new Class[] { Player.class, InjectedValueAccess.class, Pattern.class, Double.TYPE, Integer.TYPE, Vector2.class });
    
    RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
    try {
      this.brushes.vineBrush(injectedPlayer(parameters), injectedContext(parameters), vinePattern(parameters), (Double)this.vineRadiusArg.value(parameters).asSingle(doubleKey), (Integer)this.chanceArg.value(parameters).asSingle(intKey), 
      
        (Vector2)this.vineSizeArg.value(parameters).asSingle(vectorKey));
      RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
      return 1;
    } catch (Throwable error) {
      RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, error);throw error; }
  }
  
  /**
   * Spike gets only the context, with no player, followed by the block, the three doubles and the
   * noise flag.
   */
  private int spikeAction(CommandParameters parameters) {
    java.lang.reflect.Method commandMethod = RegistrationUtil.getCommandMethod(BrushCommands.class, "spikeBrush", new Class[] { InjectedValueAccess.class, Pattern.class, Double.TYPE, Double.TYPE, Double.TYPE, Boolean.TYPE });
    
    RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);
    try {
      this.brushes.spikeBrush(injectedContext(parameters), vinePattern(parameters), (Double)this.lengthArg.value(parameters).asSingle(doubleKey), 
      
        (Double)this.spikeSizeStartArg.value(parameters).asSingle(doubleKey), (Double)this.spikeSizeEndArg.value(parameters).asSingle(doubleKey), this.noiseFlag.in(parameters));
      RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
      return 1;
    } catch (Throwable error) {
      RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, error);throw error; }
  }
  
  /**
   * requireOptional unwraps the Optional returned by injectedValue and fails, naming "context",
   * when no value was injected.
   */
  private static InjectedValueAccess injectedContext(CommandParameters parameters) {
    return (InjectedValueAccess)RegistrationUtil.requireOptional(contextKey, "context", parameters
      .injectedValue(contextKey));
  }
  
  /**
   * Same unwrapping for the player; commands run without an injected player fail here.
   */
  private static Player injectedPlayer(CommandParameters parameters) {
    return (Player)RegistrationUtil.requireOptional(playerKey, "player", parameters
      .injectedValue(playerKey));
  }
  
  /**
   * Shared by boulder and cube; patternArg has no default, so a value is always parsed from input.
   */
  private Pattern boulderPattern(CommandParameters parameters)
  {
    return (Pattern)this.patternArg.value(parameters).asSingle(patternKey); }
  
  private Vector2 boulderSize(CommandParameters parameters) { return (Vector2)this.sizeArg.value(parameters).asSingle(vectorKey); }
  
  /**
   * Unboxes the Double, so the result is a primitive double for cropBrush and erodeblendBrush.
   */
  private double cropSize(CommandParameters parameters)
  {
    return ((Double)this.cropSizeArg.value(parameters).asSingle(doubleKey)).doubleValue(); }
  
  private Pattern vinePattern(CommandParameters parameters) { return (Pattern)this.blockArg.value(parameters).asSingle(patternKey); }
  
  /**
   * Stores an immutable copy of the collection, so later changes to the caller's collection do not
   * reach the hooks; it returns this for chaining.
   */
  @Override
  public final CommandRegistration listeners(Collection listeners1) {
    this.listeners = ImmutableList.copyOf(listeners1);
    return this; }
  
  /**
   * Casts the instance to BrushCommands, so passing any other type throws ClassCastException at
   * once rather than at command time.
   */
  public final CommandRegistration containerInstance(Object instance) { this.brushes = ((BrushCommands)instance);
    return this;
  }
  
  /**
   * Stores the manager that build registers commands on; it returns this so the setters can be
   * chained.
   */
  @Override
  public final CommandRegistration commandManager(CommandManager manager0)
  {
    this.manager = manager0;
    return this;
  }
  
  /**
   * Stores the generator that build uses to create each command's permission condition.
   */
  @Override
  public final CommandPermissionsConditionGenerator.Registration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator conditionGenerator0) {
    this.conditionGenerator = conditionGenerator0;
    return this;
  }
}
