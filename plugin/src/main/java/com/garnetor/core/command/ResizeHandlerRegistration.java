/*
 * Registers the Resize command, with alias /resize, on a Piston CommandManager and binds it to
 * ResizeHandler.resize. The builder setters must supply the manager and permissions generator
 * before build, and the handler before the command runs. At run time invokeResize takes the
 * injected player, selection region and edit session, plus the parsed scale and -a flag, out of
 * CommandParameters. It wraps the handler call in before, after and after-throw listener hooks.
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

public final class ResizeHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<ResizeHandler> {
  private static final Key<java.lang.Double> doubleKey = Key.of(Double.class);

  private static final Key<Player> playerKey = Key.of(Player.class);

  /**
   * Region is keyed together with the Selection annotation, so the lookup reads the value bound to
   * that qualifier rather than any plain Region.
   */
  private static final Key<Region> regionKey = Key.of(Region.class, Selection.class);

  private static final Key<EditSession> sessionKey = Key.of(EditSession.class);

  private CommandManager commandManager;

  private ResizeHandler handler;

  private CommandPermissionsConditionGenerator permissionsGenerator;

  /**
   * Empty until listeners(...) is called; the copy made in that setter keeps later changes to the
   * caller's collection out.
   */
  private ImmutableList listeners = ImmutableList.of();

  /**
   * The only positional argument; its default list is empty, and its text is parsed as a Double
   * through doubleKey.
   */
  private final CommandArgument scaleArgument = CommandParts
      .arg(TranslatableComponent.of("scale"), TextComponent.of("scale"))
      .defaultsTo(ImmutableList.of())
      .ofTypes(ImmutableList.of(doubleKey))
      .build();

  /**
   * Presence-only switch; in(parameters) is true when -a was typed.
   */
  private final NoArgCommandFlag airFlag = CommandParts
      .flag('a', TextComponent.of("The -a flag makes it also resize air."))
      .build();

  private ResizeHandlerRegistration() {
  }

  /**
   * Returns a fresh instance whose setters chain before build; the constructor is private, so this
   * is the only way to get one.
   */
  public static ResizeHandlerRegistration builder() {
    return new ResizeHandlerRegistration();
  }

  @Override
  public final ResizeHandlerRegistration commandManager(CommandManager commandManager) {
    this.commandManager = commandManager;
    return this;
  }

  @Override
  public final ResizeHandlerRegistration containerInstance(ResizeHandler container) {
    this.handler = container;
    return this;
  }

  @Override
  public final ResizeHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator generator) {
    this.permissionsGenerator = generator;
    return this;
  }

  @Override
  public final ResizeHandlerRegistration listeners(Collection listeners) {
    this.listeners = ImmutableList.copyOf(listeners);
    return this;
  }

  /**
   * The condition comes from the reflected resize Method, whose parameter types here must match
   * ResizeHandler.resize exactly for it to be found.
   */
  public final void build() {
    commandManager.register("Resize", builder -> {
      builder.aliases(ImmutableList.of("/resize"));
      builder.description(TextComponent.of("Resizes all the blocks in a selection"));
      builder.parts(ImmutableList.of(scaleArgument, airFlag));
      builder.action(this::invokeResize);
      final Method method = RegistrationUtil.getCommandMethod(ResizeHandler.class, "resize", Player.class, Region.class, EditSession.class, Double.class, boolean.class);
      builder.condition(permissionsGenerator.generateCondition(method));
    });
  }

  /**
   * Looks up the Method on each call for the listeners. On success the after hook runs and 1 is
   * returned; on any throwable the after-throw hook runs and the same throwable is rethrown.
   */
  private int invokeResize(CommandParameters parameters) {
    final Method method = RegistrationUtil.getCommandMethod(ResizeHandler.class, "resize", Player.class, Region.class, EditSession.class, Double.class, boolean.class);
    RegistrationUtil.listenersBeforeCall(listeners, method, parameters);
    try {
      // Argument order follows resize: player, region, session, scale, then whether -a was typed.
      handler.resize(RegistrationUtil.requireOptional(playerKey, "WEplayer", parameters.injectedValue(playerKey)), RegistrationUtil.requireOptional(regionKey, "region", parameters.injectedValue(regionKey)), RegistrationUtil.requireOptional(sessionKey, "session", parameters.injectedValue(sessionKey)), scaleArgument.value(parameters).asSingle(doubleKey), airFlag.in(parameters));
      RegistrationUtil.listenersAfterCall(listeners, method, parameters);
      return 1;
    } catch (Throwable e) {
      RegistrationUtil.listenersAfterThrow(listeners, method, parameters, e);
      throw e;
    }
  }
}
