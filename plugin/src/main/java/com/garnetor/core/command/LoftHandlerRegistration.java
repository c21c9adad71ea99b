/*
 * Registers six loft subcommands (set, frame, point, tool, clear, remove) with a Piston
 * CommandManager and routes each one to a LoftHandler method. A caller fills the builder through
 * commandManager, containerInstance, commandPermissionsConditionGenerator and listeners, then
 * calls build, which needs the manager and the permissions generator to be set already. Each
 * registered action pulls the injected Player and EditSession plus any parsed arguments and flags
 * out of CommandParameters, then calls the handler. It reports the call to the listeners before
 * the call, after it returns, or when it throws.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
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

public final class LoftHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<LoftHandler> {
  /**
   * Keys under which Piston holds parsed or injected values; the same key object declares a part's
   * type and later reads its value back, so the two uses must share one key.
   */
  private static final Key<Pattern> patternKey = Key.of(Pattern.class);

  private static final Key<java.lang.Integer> integerKey = Key.of(Integer.class);

  private static final Key<Player> playerKey = Key.of(Player.class);

  private static final Key<EditSession> editSessionKey = Key.of(EditSession.class);

  /**
   * Set only through the builder methods below and null until then, so build and the invoke
   * methods depend on those setters having been called first.
   */
  private CommandManager commandManager;

  private LoftHandler handler;

  private CommandPermissionsConditionGenerator permissionsGenerator;

  /**
   * Starts empty, so the before, after and throw hooks run over no listeners unless listeners(...)
   * is called.
   */
  private ImmutableList listeners = ImmutableList.of();

  /**
   * First positional argument of set, read as a Pattern through patternKey; its default list is
   * empty.
   */
  private final CommandArgument patternArgument = CommandParts
      .arg(TranslatableComponent.of("fill"), TextComponent.of("pattern"))
      .defaultsTo(ImmutableList.of())
      .ofTypes(ImmutableList.of(patternKey))
      .build();

  /**
   * Second positional argument of set; when omitted it takes the text -1, parsed through
   * integerKey, so setCommand then receives -1.
   */
  private final CommandArgument countArgument = CommandParts
      .arg(TranslatableComponent.of("count"), TextComponent.of("count"))
      .defaultsTo(ImmutableList.of("-1"))
      .ofTypes(ImmutableList.of(integerKey))
      .build();

  /**
   * Presence-only switches of set; in(parameters) is true when the letter was typed, and the four
   * are passed to setCommand in the order p, o, c, d.
   */
  private final NoArgCommandFlag lowPolyFlag = CommandParts
      .flag('p', TextComponent.of("creates low poly lofts."))
      .build();

  private final NoArgCommandFlag outlineFlag = CommandParts
      .flag('o', TextComponent.of("only creates the outline."))
      .build();

  private final NoArgCommandFlag connectFlag = CommandParts
      .flag('c', TextComponent.of("connects the start and end."))
      .build();

  private final NoArgCommandFlag stackDownFlag = CommandParts
      .flag('d', TextComponent.of("stacks down the loft."))
      .build();

  /**
   * Used only by remove, where -c selects the closest point rather than the last one, per its
   * description.
   */
  private final NoArgCommandFlag closestFlag = CommandParts
      .flag('c', TextComponent.of("removes closest point"))
      .build();

  /**
   * Private so that instances come only from builder().
   */
  private LoftHandlerRegistration() {
  }

  /**
   * Returns a fresh, unconfigured instance on which the setters chain before build is called.
   */
  public static LoftHandlerRegistration builder() {
    return new LoftHandlerRegistration();
  }

  @Override
  public final LoftHandlerRegistration commandManager(CommandManager commandManager) {
    this.commandManager = commandManager;
    return this;
  }

  @Override
  public final LoftHandlerRegistration containerInstance(LoftHandler container) {
    this.handler = container;
    return this;
  }

  @Override
  public final LoftHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator generator) {
    this.permissionsGenerator = generator;
    return this;
  }

  @Override
  public final LoftHandlerRegistration listeners(Collection listeners) {
    // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collection do not
    // reach the hooks.
    this.listeners = ImmutableList.copyOf(listeners);
    return this;
  }

  /**
   * Registers each command under its primary name with aliases, description and parts. The order
   * of parts fixes the order of positional arguments, so pattern comes before count. Each
   * permission condition is built from the reflected handler Method, so the name and parameter
   * types given to getCommandMethod must match the handler's signature.
   */
  public final void build() {
    commandManager.register("set", builder -> {
      builder.aliases(ImmutableList.of("s"));
      builder.description(TextComponent.of("Sets blocks into loft selection."));
      builder.parts(ImmutableList.of(patternArgument, countArgument, lowPolyFlag, outlineFlag, connectFlag, stackDownFlag));
      builder.action(this::invokeSet);
      // This Method only feeds the permission condition; the action itself runs through the
      // invokeSet reference.
      final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "setCommand", Player.class, EditSession.class, Pattern.class, int.class, boolean.class, boolean.class, boolean.class, boolean.class);
      builder.condition(permissionsGenerator.generateCondition(method));
    });
    commandManager.register("frame", builder -> {
      builder.aliases(ImmutableList.of("f"));
      builder.description(TextComponent.of("Adds frame."));
      builder.parts(ImmutableList.of());
      builder.action(this::invokeFrame);
      final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "addFrameCommand", Player.class, EditSession.class);
      builder.condition(permissionsGenerator.generateCondition(method));
    });
    commandManager.register("point", builder -> {
      builder.aliases(ImmutableList.of("pos", "p"));
      builder.description(TextComponent.of("Adds position."));
      builder.parts(ImmutableList.of());
      builder.action(this::invokePoint);
      final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "addPointCommand", Player.class, EditSession.class);
      builder.condition(permissionsGenerator.generateCondition(method));
    });
    commandManager.register("tool", builder -> {
      builder.aliases(ImmutableList.of("t"));
      builder.description(TextComponent.of("Gives loft tool."));
      builder.parts(ImmutableList.of());
      builder.action(this::invokeTool);
      final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "toolCommand", Player.class, EditSession.class);
      builder.condition(permissionsGenerator.generateCondition(method));
    });
    commandManager.register("clear", builder -> {
      builder.aliases(ImmutableList.of("c"));
      builder.description(TextComponent.of("Clears loft selection."));
      builder.parts(ImmutableList.of());
      builder.action(this::invokeClear);
      final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "clearCommand", Player.class, EditSession.class);
      builder.condition(permissionsGenerator.generateCondition(method));
    });
    commandManager.register("remove", builder -> {
      builder.aliases(ImmutableList.of("r"));
      builder.description(TextComponent.of("Removes last point (-c for closest)."));
      // closestFlag is the only part of remove, so remove takes no positional arguments.
      builder.parts(ImmutableList.of(closestFlag));
      builder.action(this::invokeRemove);
      final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "removePointCommand", Player.class, EditSession.class, boolean.class);
      builder.condition(permissionsGenerator.generateCondition(method));
    });
  }

  /**
   * Looks up the Method again on every call so the listeners receive the handler method being run.
   * Hooks run in this order: before, then the handler, then after on success. On failure the
   * after-throw hook gets the exception, which is then rethrown unchanged. On success the action
   * returns 1.
   */
  private int invokeSet(CommandParameters parameters) {
    final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "setCommand", Player.class, EditSession.class, Pattern.class, int.class, boolean.class, boolean.class, boolean.class, boolean.class);
    RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
    try {
      // Arguments map by position: the injected player and session, the pattern, the count (or
      // -1), then the four flags p, o, c, d.
      handler.setCommand(requirePlayer(parameters), requireSession(parameters), patternArgument.value(parameters).asSingle(patternKey), countArgument.value(parameters).asSingle(integerKey), lowPolyFlag.in(parameters), outlineFlag.in(parameters), connectFlag.in(parameters), stackDownFlag.in(parameters));
      RegistrationUtil.listenersAfterCall(listeners, method, parameters);
      return 1;
    } catch (Throwable e) {
      RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
      throw e;
    }
  }

  /**
   * Same before, after and after-throw wrapping as invokeSet, for addFrameCommand, which takes
   * only the injected player and session.
   */
  private int invokeFrame(CommandParameters parameters) {
    final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "addFrameCommand", Player.class, EditSession.class);
    RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
    try {
      handler.addFrameCommand(requirePlayer(parameters), requireSession(parameters));
      RegistrationUtil.listenersAfterCall(listeners, method, parameters);
      return 1;
    } catch (Throwable e) {
      RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
      throw e;
    }
  }

  /**
   * Same wrapping, for addPointCommand with the injected player and session.
   */
  private int invokePoint(CommandParameters parameters) {
    final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "addPointCommand", Player.class, EditSession.class);
    RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
    try {
      handler.addPointCommand(requirePlayer(parameters), requireSession(parameters));
      RegistrationUtil.listenersAfterCall(listeners, method, parameters);
      return 1;
    } catch (Throwable e) {
      RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
      throw e;
    }
  }

  /**
   * Same wrapping, for toolCommand with the injected player and session.
   */
  private int invokeTool(CommandParameters parameters) {
    final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "toolCommand", Player.class, EditSession.class);
    RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
    try {
      handler.toolCommand(requirePlayer(parameters), requireSession(parameters));
      RegistrationUtil.listenersAfterCall(listeners, method, parameters);
      return 1;
    } catch (Throwable e) {
      RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
      throw e;
    }
  }

  /**
   * Same wrapping, for clearCommand with the injected player and session.
   */
  private int invokeClear(CommandParameters parameters) {
    final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "clearCommand", Player.class, EditSession.class);
    RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
    try {
      handler.clearCommand(requirePlayer(parameters), requireSession(parameters));
      RegistrationUtil.listenersAfterCall(listeners, method, parameters);
      return 1;
    } catch (Throwable e) {
      RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
      throw e;
    }
  }

  /**
   * Same wrapping, but it also passes whether -c was typed.
   */
  private int invokeRemove(CommandParameters parameters) {
    final Method method = RegistrationUtil.getCommandMethod(LoftHandler.class, "removePointCommand", Player.class, EditSession.class, boolean.class);
    RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
    try {
      handler.removePointCommand(requirePlayer(parameters), requireSession(parameters), closestFlag.in(parameters));
      RegistrationUtil.listenersAfterCall(listeners, method, parameters);
      return 1;
    } catch (Throwable e) {
      RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
      throw e;
    }
  }

  /**
   * Unwraps the injected Player through requireOptional, labelled WEplayer for the case where it
   * is absent.
   */
  private static Player requirePlayer(CommandParameters parameters) {
    return RegistrationUtil.requireOptional(playerKey, "WEplayer", parameters.injectedValue(playerKey));
  }

  /**
   * Unwraps the injected EditSession the same way, labelled editSession.
   */
  private static EditSession requireSession(CommandParameters parameters) {
    return RegistrationUtil.requireOptional(editSessionKey, "editSession", parameters.injectedValue(editSessionKey));
  }
}
