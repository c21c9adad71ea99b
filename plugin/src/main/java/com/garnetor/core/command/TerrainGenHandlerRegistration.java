/*
 * Registers two terrain commands, tgseed and terragen, with a Piston command manager and forwards
 * each call to a TerrainGenHandler. A caller gets an instance from builder() and supplies the
 * command manager, handler, permission condition generator and optional listeners through the
 * chained setters. It then calls build() to register both commands. When a command runs, Piston
 * calls runTgseed or runTerragen. These pull injected values and parsed arguments out of
 * CommandParameters and pass them by position to the handler, notifying listeners before the call
 * and after it succeeds or throws.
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

public final class TerrainGenHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<TerrainGenHandler> {
  private static final Key INTEGER_KEY = Key.of(Integer.class);
  private static final Key STRING_KEY = Key.of(String.class);
  private static final Key PATTERN_KEY = Key.of(Pattern.class);
  private static final Key DOUBLE_KEY = Key.of(Double.class);
  private static final Key PLAYER_KEY = Key.of(Player.class);
  /**
   * Pairs Region with the Selection qualifier, so values injected under this key are kept apart
   * from those under a bare Region key.
   */
  private static final Key REGION_KEY = Key.of(Region.class, Selection.class);
  private static final Key EDIT_SESSION_KEY = Key.of(EditSession.class);

  /**
   * Returns an unconfigured instance: commandManager and the condition generator must be set
   * before build(), and containerInstance before any command runs, or the dereference throws
   * NullPointerException.
   */
  public static TerrainGenHandlerRegistration builder() {
    return new TerrainGenHandlerRegistration();
  }

  private CommandManager commandManager;
  private TerrainGenHandler containerInstance;
  private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
  /**
   * Starts as an empty list so the listener hooks in the runners still work when listeners() is
   * never called.
   */
  private ImmutableList listeners = ImmutableList.of();

  /**
   * When no seed is typed, the text 2147483647, the largest int, is parsed by the converter bound
   * to Integer.
   */
  private final CommandArgument seedArgument = CommandParts.arg(
          TranslatableComponent.of("seed"),
          TextComponent.of("seed")
      )
      .defaultsTo(ImmutableList.of("2147483647"))
      .ofTypes(ImmutableList.of(INTEGER_KEY))
      .build();
  /**
   * Defaults to the string "none"; what that value means is left entirely to terraCommand.
   */
  private final CommandArgument noiseTypeArgument = CommandParts.arg(
          TranslatableComponent.of("noiseType"),
          TextComponent.of("noiseType")
      )
      .defaultsTo(ImmutableList.of("none"))
      .ofTypes(ImmutableList.of(STRING_KEY))
      .build();
  /**
   * The default "stone" is text that goes through the Pattern converter like any typed pattern.
   */
  private final CommandArgument patternArgument = CommandParts.arg(
          TranslatableComponent.of("pattern"),
          TextComponent.of("pattern")
      )
      .defaultsTo(ImmutableList.of("stone"))
      .ofTypes(ImmutableList.of(PATTERN_KEY))
      .build();
  private final CommandArgument heightArgument = CommandParts.arg(
          TranslatableComponent.of("height"),
          TextComponent.of("height")
      )
      .defaultsTo(ImmutableList.of("20"))
      .ofTypes(ImmutableList.of(INTEGER_KEY))
      .build();
  /**
   * Written as decimal text because zoom and wave are parsed as Double.
   */
  private final CommandArgument zoomArgument = CommandParts.arg(
          TranslatableComponent.of("zoom"),
          TextComponent.of("zoom")
      )
      .defaultsTo(ImmutableList.of("1.0"))
      .ofTypes(ImmutableList.of(DOUBLE_KEY))
      .build();
  private final CommandArgument waveArgument = CommandParts.arg(
          TranslatableComponent.of("wave"),
          TextComponent.of("wave")
      )
      .defaultsTo(ImmutableList.of("0.0"))
      .ofTypes(ImmutableList.of(DOUBLE_KEY))
      .build();
  /**
   * Flags take no value; in() reports true only when the flag was given.
   */
  private final NoArgCommandFlag randomFlag = CommandParts.flag(
          'r',
          TextComponent.of("The -r flag randomizes the cellular noises.> Usable on Euclidean, Manhattan and Natural.")
      )
      .build();
  private final NoArgCommandFlag layerFlag = CommandParts.flag(
          'e',
          TextComponent.of("The -e flag layers it on top of existing terrain.")
      )
      .build();
  private final NoArgCommandFlag noiseFlag = CommandParts.flag(
          'n',
          TextComponent.of("The -n flag adds more noise.> Usable on Fractal, Billowy and Ridged.")
      )
      .build();
  private final NoArgCommandFlag seedFlag = CommandParts.flag(
          's',
          TextComponent.of("The -s flag is to keep the same seed as before.")
      )
      .build();
  private final NoArgCommandFlag vignetteFlag = CommandParts.flag(
          'v',
          TextComponent.of("The -v flag adds a vignette effect")
      )
      .build();

  private TerrainGenHandlerRegistration() {
  }

  @Override
  public final TerrainGenHandlerRegistration commandManager(CommandManager commandManager) {
    this.commandManager = commandManager;
    return this;
  }

  @Override
  public final TerrainGenHandlerRegistration containerInstance(TerrainGenHandler containerInstance) {
    this.containerInstance = containerInstance;
    return this;
  }

  @Override
  public final TerrainGenHandlerRegistration commandPermissionsConditionGenerator(
      CommandPermissionsConditionGenerator conditionGen) {
    this.commandPermissionsConditionGenerator = conditionGen;
    return this;
  }

  @Override
  public final TerrainGenHandlerRegistration listeners(Collection listeners) {
    // copyOf takes a snapshot, so later changes to the caller's collection do not change who is
    // notified; a null collection throws NullPointerException.
    this.listeners = ImmutableList.copyOf(listeners);
    return this;
  }

  public final void build() {
    // tgseed has a single positional part, the seed; the player, region and edit session come from
    // injection, not from what the player types.
    commandManager.register("tgseed", commandBuilder -> {
      commandBuilder.aliases(ImmutableList.of("/tgs", "/tgseed"));
      commandBuilder.description(TextComponent.of("Sets your seed for Terragen when using -s"));
      commandBuilder.parts(ImmutableList.of(
          seedArgument
      ));
      commandBuilder.action(this::runTgseed);
      // Finds the handler method by name and exact parameter types so the condition generator can
      // read its permission annotations; if the handler's signature changes, this Class array must
      // change with it.
      Method annotatedMethod = RegistrationUtil.getCommandMethod(TerrainGenHandler.class, "tgseed", new Class<?>[]{Player.class,Region.class,EditSession.class,int.class});
      commandBuilder.condition(commandPermissionsConditionGenerator.generateCondition(annotatedMethod));
    });
    commandManager.register("terragen", commandBuilder -> {
      commandBuilder.aliases(ImmutableList.of("/terragen", "/tg", "/terragenerator", "/tgen", "/terra", "tg"));
      commandBuilder.description(TextComponent.of("Creates a terrain based on noise type."));
      // Positional arguments are read in this order, so "/tg ridged grass 30" sets noise type,
      // pattern and height while zoom stays 1.0 and wave 0.0.
      commandBuilder.parts(ImmutableList.of(
          noiseTypeArgument,
          patternArgument,
          heightArgument,
          zoomArgument,
          waveArgument,
          randomFlag,
          layerFlag,
          noiseFlag,
          seedFlag,
          vignetteFlag
      ));
      commandBuilder.action(this::runTerragen);
      // Uses primitive types because terraCommand is looked up with int, double and boolean
      // parameters; runTerragen passes boxed values that are unboxed at the call.
      Method annotatedMethod = RegistrationUtil.getCommandMethod(TerrainGenHandler.class, "terraCommand", new Class<?>[]{Player.class,Region.class,EditSession.class,String.class,Pattern.class,int.class,double.class,double.class,boolean.class,boolean.class,boolean.class,boolean.class,boolean.class});
      commandBuilder.condition(commandPermissionsConditionGenerator.generateCondition(annotatedMethod));
    });
  }

  /**
   * Returns 1 when the handler finishes normally; any exception reaches Piston after listeners
   * have seen it.
   */
  private int runTgseed(CommandParameters parameters) {
    // Repeats the same reflective lookup as build() on every invocation, so listeners receive the
    // Method that matches the permission check.
    Method currentMethod = RegistrationUtil.getCommandMethod(TerrainGenHandler.class, "tgseed", new Class<?>[]{Player.class,Region.class,EditSession.class,int.class});
    // Listeners are told before any argument is converted, so they can observe the call even if
    // resolving the injected values fails.
    RegistrationUtil.listenersBeforeCall(listeners, currentMethod, parameters);
    try {
      this.containerInstance.tgseed(
          (Player) RegistrationUtil.requireOptional(PLAYER_KEY, "WEplayer", parameters.injectedValue(PLAYER_KEY)),
          selectRegion(parameters),
          (EditSession) RegistrationUtil.requireOptional(EDIT_SESSION_KEY, "session", parameters.injectedValue(EDIT_SESSION_KEY)),
          (Integer) seedArgument.value(parameters).asSingle(INTEGER_KEY)
      );
      RegistrationUtil.listenersAfterCall(listeners, currentMethod, parameters);
      return 1;
    } catch (Throwable throwable) {
      // Listeners see the failure first; the same throwable is then rethrown unchanged, so the
      // caller's error reporting still runs.
      RegistrationUtil.listenersAfterThrow(listeners, currentMethod, parameters, throwable);
      throw throwable;
    }
  }

  private int runTerragen(CommandParameters parameters) {
    Method currentMethod = RegistrationUtil.getCommandMethod(TerrainGenHandler.class, "terraCommand", new Class<?>[]{Player.class,Region.class,EditSession.class,String.class,Pattern.class,int.class,double.class,double.class,boolean.class,boolean.class,boolean.class,boolean.class,boolean.class});
    RegistrationUtil.listenersBeforeCall(listeners, currentMethod, parameters);
    try {
      // Arguments go in by position, and their order must match both terraCommand's parameters and
      // the Class array in the lookup above, or the wrong values reach the wrong parameters.
      this.containerInstance.terraCommand(
          (Player) RegistrationUtil.requireOptional(PLAYER_KEY, "player", parameters.injectedValue(PLAYER_KEY)),
          selectRegion(parameters),
          (EditSession) RegistrationUtil.requireOptional(EDIT_SESSION_KEY, "editSession", parameters.injectedValue(EDIT_SESSION_KEY)),
          (String) noiseTypeArgument.value(parameters).asSingle(STRING_KEY),
          (Pattern) patternArgument.value(parameters).asSingle(PATTERN_KEY),
          (Integer) heightArgument.value(parameters).asSingle(INTEGER_KEY),
          (Double) zoomArgument.value(parameters).asSingle(DOUBLE_KEY),
          (Double) waveArgument.value(parameters).asSingle(DOUBLE_KEY),
          randomFlag.in(parameters),
          layerFlag.in(parameters),
          noiseFlag.in(parameters),
          seedFlag.in(parameters),
          vignetteFlag.in(parameters)
      );
      RegistrationUtil.listenersAfterCall(listeners, currentMethod, parameters);
      return 1;
    } catch (Throwable throwable) {
      RegistrationUtil.listenersAfterThrow(listeners, currentMethod, parameters, throwable);
      throw throwable;
    }
  }

  /**
   * Shared by both runners; reads the selection region under the qualified key and names it
   * "region" for requireOptional.
   */
  private static Region selectRegion(CommandParameters parameters) {
    return (Region) RegistrationUtil.requireOptional(REGION_KEY, "region", parameters.injectedValue(REGION_KEY));
  }
}
