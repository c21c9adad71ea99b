/*
 * Binds TextHandler's three command methods to a piston CommandManager. It is configured
 * builder-style: after builder(), the command manager, container instance and permission condition
 * generator must be set before build(), because build and every handler dereference them;
 * listeners are optional. build registers "fonts", "font" and "text" with their aliases, argument
 * parts and a permission condition derived from each reflected method. At call time each cmd$
 * method notifies the listeners, pulls the injected player and edit session plus parsed arguments
 * through the extract$ helpers, invokes the container, and notifies the listeners again on success
 * or on a throw, which it rethrows.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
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

public final class TextHandlerRegistration implements CommandRegistration<TextHandler>, CommandPermissionsConditionGenerator.Registration {
  /**
   * Keys name the types piston converts or injects; string_Key serves both the font and text
   * arguments.
   */
  private static final Key<String> string_Key = Key.of(String.class);
  private static final Key<Pattern> pattern_Key = Key.of(Pattern.class);
  private static final Key<Integer> integer_Key = Key.of(Integer.class);
  private static final Key<Player> player_Key = Key.of(Player.class);
  private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);

  private CommandManager commandManager;
  private TextHandler containerInstance;
  private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
  /**
   * Starts as an empty list in the constructor, so the listener hooks still work when listeners()
   * is never called.
   */
  private ImmutableList<CommandCallListener> listeners;

  /**
   * Each argument part gives a name, a description and one accepted type, and has an empty default
   * list.
   */
  private final CommandArgument fontPart = CommandParts.arg(TranslatableComponent.of("font"), TextComponent.of("font")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(string_Key)).build();
  private final CommandArgument fillPart = CommandParts.arg(TranslatableComponent.of("fill"), TextComponent.of("block")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(pattern_Key)).build();
  private final CommandArgument sizePart = CommandParts.arg(TranslatableComponent.of("size"), TextComponent.of("size")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(integer_Key)).build();
  private final CommandArgument textPart = CommandParts.arg(TranslatableComponent.of("text"), TextComponent.of("text")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(string_Key)).build();
  /**
   * Takes no value; its presence alone makes extract$cycle return true.
   */
  private final NoArgCommandFlag cyclePart = CommandParts.flag('c', TextComponent.of("The -c flag cycles the font after each use.")).build();

  private TextHandlerRegistration() {
    this.listeners = ImmutableList.of();
  }

  public static TextHandlerRegistration builder() {
    return new TextHandlerRegistration();
  }

  @Override
  public TextHandlerRegistration commandManager(CommandManager commandManager) {
    this.commandManager = commandManager;
    return this;
  }

  @Override
  public TextHandlerRegistration containerInstance(TextHandler containerInstance) {
    this.containerInstance = containerInstance;
    return this;
  }

  @Override
  public TextHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
    this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
    return this;
  }

  @Override
  public TextHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
    // copyOf takes a snapshot, so later changes to the caller's collection do not reach this
    // registration.
    this.listeners = ImmutableList.copyOf(listeners);
    return this;
  }


  @Override
  public void build() {
    commandManager.register("fonts", builder -> {
      builder.aliases(ImmutableList.of("/fonts"));
      builder.description(TextComponent.of("Select a font for text tool."));
      builder.parts(ImmutableList.of());
      builder.action(this::cmd$fonts);
      // The type array must match fontsCommand's signature exactly, or the reflective lookup
      // fails; the condition generator builds the permission check from that method.
      Method commandMethod = RegistrationUtil.getCommandMethod(TextHandler.class, "fontsCommand", new Class<?>[]{ Player.class, EditSession.class });
      Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
      builder.condition(condition);
    });
    commandManager.register("font", builder -> {
      builder.aliases(ImmutableList.of("/font"));
      builder.description(TextComponent.of("Select a font for text tool."));
      builder.parts(ImmutableList.of(
          fontPart
      ));
      builder.action(this::cmd$font);
      Method commandMethod = RegistrationUtil.getCommandMethod(TextHandler.class, "fontCommand", new Class<?>[]{ Player.class, EditSession.class, String.class });
      Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
      builder.condition(condition);
    });
    commandManager.register("text", builder -> {
      builder.aliases(ImmutableList.of("/text"));
      builder.description(TextComponent.of("Write out text, use //font to choose a font."));
      builder.footer(TextComponent.of("Write out text, use //font to choose a font.\nThe -c flag cycles fonts after usage."));
      // The order of this list sets the argument order: block pattern, size, text, then the -c
      // flag.
      builder.parts(ImmutableList.of(
          fillPart,
          sizePart,
          textPart,
          cyclePart
      ));
      builder.action(this::cmd$text);
      // Integer.TYPE and Boolean.TYPE are the primitive int and boolean classes, matching
      // textCommand's int size and boolean cycle parameters.
      Method commandMethod = RegistrationUtil.getCommandMethod(TextHandler.class, "textCommand", new Class<?>[]{ Player.class, EditSession.class, Pattern.class, Integer.TYPE, String.class, Boolean.TYPE });
      Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(commandMethod);
      builder.condition(condition);
    });
  }

  private int cmd$fonts(CommandParameters parameters) {
    Method cmdMethod = RegistrationUtil.getCommandMethod(TextHandler.class, "fontsCommand", new Class<?>[]{ Player.class, EditSession.class });
    // Listeners run before the call, afterCall runs only after normal completion, and afterThrow
    // sees any throwable before it is rethrown.
    RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
    try {
      // exec
      {
      containerInstance.fontsCommand(extract$player(parameters), extract$editSession(parameters));
        // The command manager receives 1 even when the handler only printed an error such as a
        // missing font.
        int result = 1;

        RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
        return result;
      }
    } catch (Throwable t) {
      RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
      throw t;
    }
  }

  private int cmd$font(CommandParameters parameters) {
    Method cmdMethod = RegistrationUtil.getCommandMethod(TextHandler.class, "fontCommand", new Class<?>[]{ Player.class, EditSession.class, String.class });
    RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
    try {
      // exec
      {
      containerInstance.fontCommand(extract$player(parameters), extract$editSession(parameters), extract$font(parameters));
        int result = 1;

        RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
        return result;
      }
    } catch (Throwable t) {
      RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
      throw t;
    }
  }

  private int cmd$text(CommandParameters parameters) throws MaxChangedBlocksException {
    Method cmdMethod = RegistrationUtil.getCommandMethod(TextHandler.class, "textCommand", new Class<?>[]{ Player.class, EditSession.class, Pattern.class, Integer.TYPE, String.class, Boolean.TYPE });
    RegistrationUtil.listenersBeforeCall(listeners, cmdMethod, parameters);
    try {
      // exec
      {
      // Arguments are extracted in the same order as textCommand's parameters; the size value is
      // unboxed from its Integer key.
      containerInstance.textCommand(extract$player(parameters), extract$editSession(parameters), extract$fill(parameters), extract$size(parameters), extract$text(parameters), extract$cycle(parameters));
        int result = 1;

        RegistrationUtil.listenersAfterCall(listeners, cmdMethod, parameters);
        return result;
      }
    } catch (Throwable t) {
      RegistrationUtil.listenersAfterThrow(listeners, cmdMethod, parameters, t);
      throw t;
    }
  }

  private Player extract$player(CommandParameters parameters) {
    // Player and edit session come from injected context rather than typed arguments;
    // requireOptional unwraps the injected optional for its key, with "player" as the name.
    return RegistrationUtil.requireOptional(player_Key, "player", parameters.injectedValue(player_Key));
  }

  private EditSession extract$editSession(CommandParameters parameters) {
    return RegistrationUtil.requireOptional(editSession_Key, "editSession", parameters.injectedValue(editSession_Key));
  }

  private String extract$font(CommandParameters parameters) {
    // asSingle converts the parsed argument to the key's type; font and text both resolve through
    // string_Key.
    return fontPart.value(parameters).asSingle(string_Key);
  }

  private Pattern extract$fill(CommandParameters parameters) {
    return fillPart.value(parameters).asSingle(pattern_Key);
  }

  private int extract$size(CommandParameters parameters) {
    return sizePart.value(parameters).asSingle(integer_Key);
  }

  private String extract$text(CommandParameters parameters) {
    return textPart.value(parameters).asSingle(string_Key);
  }

  private boolean extract$cycle(CommandParameters parameters) {
    // Reports whether -c appeared in the parsed command.
    return cyclePart.in(parameters);
  }
}
