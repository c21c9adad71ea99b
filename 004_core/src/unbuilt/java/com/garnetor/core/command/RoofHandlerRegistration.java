/*
 * Connects RoofHandler.roofCommand to a piston CommandManager. The builder setters store the
 * manager, the RoofHandler instance, the permission condition generator and the call listeners.
 * build() then registers "roof" with its argument and flag parts, an action and a permission
 * condition, so the manager and the generator must be set before it is called, and the container
 * before any command runs. On each call, cmd$roof pulls every argument out of CommandParameters,
 * calls roofCommand, and tells the listeners before the call and after it returns or throws.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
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

public final class RoofHandlerRegistration
  implements CommandRegistration<RoofHandler>, CommandPermissionsConditionGenerator.Registration {
  /**
   * Pattern and Double keys read the converted arguments; the Player, Region and EditSession keys
   * read injected values.
   */
  private static final Key<Pattern> pattern_Key = Key.of(Pattern.class);

  private static final Key<Double> double_Key = Key.of(Double.class);

  private static final Key<Player> player_Key = Key.of(Player.class);

  private static final Key<Region> region_selection_Key = Key.of(Region.class, Selection.class);

  private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);

  private CommandManager commandManager;

  private RoofHandler containerInstance;

  private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;

  /**
   * Empty by default, so calls run with no listeners until listeners() is used; that setter stores
   * a copy, so later changes to the caller's collection have no effect.
   */
  private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

  private RoofHandlerRegistration() {

  }

  /**
   * The constructor is private, so this is the only way to get an instance.
   */
  public static RoofHandlerRegistration builder() {
    return new RoofHandlerRegistration();
  }

  public RoofHandlerRegistration commandManager(CommandManager commandManager) {
    this.commandManager = commandManager;
    return this;
  }

  public RoofHandlerRegistration containerInstance(RoofHandler containerInstance) {
    this.containerInstance = containerInstance;
    return this;
  }

  public RoofHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
    this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
    return this;
  }

  public RoofHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
    this.listeners = ImmutableList.copyOf(listeners);
    return this;
  }

  /**
   * fill and width have empty default lists and so must be given; height defaults to the text "3",
   * which the Double conversion turns into 3.0.
   */
  private final CommandArgument fillPart = CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of("block")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(pattern_Key)).build();
  private final CommandArgument widthPart = CommandParts.arg(TranslatableComponent.of("width"), TextComponent.of("width")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(double_Key)).build();
  private final CommandArgument heightPart = CommandParts.arg(TranslatableComponent.of("height"), TextComponent.of("height")).defaultsTo(ImmutableList.of("3")).ofTypes(ImmutableList.of(double_Key)).build();
  /**
   * These flags take no value; each reads true only when its letter is present.
   */
  private final NoArgCommandFlag noisePart = CommandParts.flag('n', TextComponent.of("adds noise to the roof shape.")).build();
  private final NoArgCommandFlag stackdownPart = CommandParts.flag('d', TextComponent.of("stacks down the roof shape.")).build();
  private final NoArgCommandFlag bevelPart = CommandParts.flag('b', TextComponent.of("adds bevel to the roof shape.")).build();
  private final NoArgCommandFlag hollowPart = CommandParts.flag('h', TextComponent.of("keeps roof hollow.")).build();
  private final NoArgCommandFlag polyPart = CommandParts.flag('p', TextComponent.of("uses straighter lines instead")).build();

  public void build() {
    this.commandManager.register("roof", (b) -> {
      b.aliases(ImmutableList.of("/roof"));
      b.description(TextComponent.of("Creates roofs based on your selection.\nCan only be used with convex polyhedral and cuboid selections."));
      // This order sets the positional order of arguments: fill, width, then height, followed by
      // the flags.
      b.parts(ImmutableList.of(this.fillPart, this.widthPart, this.heightPart, this.noisePart, this.stackdownPart, this.bevelPart, this.hollowPart, this.polyPart));
      b.action(this::cmd$roof);
      // Reflection lookup by exact parameter types, which must match roofCommand's signature in
      // order; the condition generator builds the permission check from that method.
      Method commandMethod = RegistrationUtil.getCommandMethod(RoofHandler.class, "roofCommand", Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
      Command.Condition condition = this.commandPermissionsConditionGenerator.generateCondition(commandMethod);
      b.condition(condition);
    });
  }

  /**
   * Returns 1 after roofCommand completes. Any throwable is first passed to the listeners and then
   * rethrown unchanged, so failures still reach the command manager.
   */
  private int cmd$roof(CommandParameters parameters) throws MaxChangedBlocksException {
    Method cmdMethod = RegistrationUtil.getCommandMethod(RoofHandler.class, "roofCommand", Player.class, Region.class, Pattern.class, EditSession.class, double.class, double.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
    RegistrationUtil.listenersBeforeCall(this.listeners, cmdMethod, parameters);
    try {
      this.containerInstance.roofCommand(extract$player(parameters), extract$region(parameters), extract$fill(parameters), extract$editSession(parameters), extract$width(parameters), extract$height(parameters), extract$noise(parameters), extract$stackdown(parameters), extract$bevel(parameters), extract$hollow(parameters), extract$poly(parameters));
      int result = 1;
      RegistrationUtil.listenersAfterCall(this.listeners, cmdMethod, parameters);
      return result;
    }
    catch (Throwable t) {
      RegistrationUtil.listenersAfterThrow(this.listeners, cmdMethod, parameters, t);
      throw t;
    }
  }

  /**
   * Injected values are unwrapped by requireOptional, which is given the key and the parameter
   * name for that value.
   */
  private Player extract$player(CommandParameters parameters) {
    return RegistrationUtil.requireOptional(player_Key, "player", parameters.injectedValue(player_Key));
  }

  private Region extract$region(CommandParameters parameters) {
    return RegistrationUtil.requireOptional(region_selection_Key, "region", parameters.injectedValue(region_selection_Key));
  }

  /**
   * Converted arguments are read through their part as a single value of the key's type.
   */
  private Pattern extract$fill(CommandParameters parameters) {
    return fillPart.value(parameters).asSingle(pattern_Key);
  }

  private EditSession extract$editSession(CommandParameters parameters) {
    return RegistrationUtil.requireOptional(editSession_Key, "editSession", parameters.injectedValue(editSession_Key));
  }

  private double extract$width(CommandParameters parameters) {
    return widthPart.value(parameters).asSingle(double_Key);
  }

  private double extract$height(CommandParameters parameters) {
    return heightPart.value(parameters).asSingle(double_Key);
  }

  /**
   * Flag values come from whether the flag's part appears in the parameters.
   */
  private boolean extract$noise(CommandParameters parameters) {
    return noisePart.in(parameters);
  }

  private boolean extract$stackdown(CommandParameters parameters) {
    return stackdownPart.in(parameters);
  }

  private boolean extract$bevel(CommandParameters parameters) {
    return bevelPart.in(parameters);
  }

  private boolean extract$hollow(CommandParameters parameters) {
    return hollowPart.in(parameters);
  }

  private boolean extract$poly(CommandParameters parameters) {
    return polyPart.in(parameters);
  }
}
