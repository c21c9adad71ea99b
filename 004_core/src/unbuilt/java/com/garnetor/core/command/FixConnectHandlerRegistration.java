/*
 * Registers the fixconnect method of a FixConnectHandler as a command with the CommandManager and
 * routes each call of it back to that handler. The fluent setters store a manager, the handler
 * instance, a permission condition generator and optional call listeners. build() must come after
 * them, because it calls the manager and, inside the builder callback, the generator. At run time
 * the action pulls the player, the selected region, the edit session and the injected value access
 * out of the parameters and calls fixconnect with them, telling the listeners before the call and
 * after it returns or throws.
 */
package com.garnetor.core.command;

import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.formatting.text.TextComponent;

import java.lang.reflect.Method;
import java.util.Collection;

import org.enginehub.piston.Command;
import org.enginehub.piston.CommandManager;
import org.enginehub.piston.CommandParameters;
import org.enginehub.piston.gen.CommandCallListener;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;

public final class FixConnectHandlerRegistration implements
        CommandRegistration<FixConnectHandler>,
        CommandPermissionsConditionGenerator.Registration {
   private static final Key<Player> player_Key = Key.of(Player.class);
   /**
    * The Selection qualifier makes this key resolve to the player's current selection rather than
    * to any Region value.
    */
   private static final Key<Region> region_selection_Key = Key.of(
           Region.class,
           Selection.class
   );
   private static final Key<EditSession> editSession_Key = Key.of(EditSession.class);
   private static final Key<InjectedValueAccess> injectedValueAccess_Key = Key.of(
           InjectedValueAccess.class);

   private CommandManager commandManager;
   private FixConnectHandler containerInstance;
   private CommandPermissionsConditionGenerator commandPermissionsConditionGenerator;
   /**
    * Starts empty so that build() and each command call work even when listeners() is never
    * called.
    */
   private ImmutableList<CommandCallListener> listeners = ImmutableList.of();

   private FixConnectHandlerRegistration() {
   }

   public static FixConnectHandlerRegistration builder() {
      return new FixConnectHandlerRegistration();
   }

   @Override
   public FixConnectHandlerRegistration commandManager(CommandManager commandManager) {
      this.commandManager = commandManager;
      return this;
   }

   @Override
   public FixConnectHandlerRegistration containerInstance(FixConnectHandler instance) {
      this.containerInstance = instance;
      return this;
   }

   @Override
   public FixConnectHandlerRegistration commandPermissionsConditionGenerator(
           CommandPermissionsConditionGenerator commandPermissionsConditionGenerator) {
      this.commandPermissionsConditionGenerator = commandPermissionsConditionGenerator;
      return this;
   }

   @Override
   public FixConnectHandlerRegistration listeners(Collection<CommandCallListener> listeners) {
      // The listeners are copied into an immutable list, so later changes to the caller's
      // collection do not reach the registered command; Guava's copyOf rejects a null collection
      // or null elements.
      this.listeners = ImmutableList.copyOf(listeners);
      return this;
   }

   @Override
   public void build() {
      // The builder callback sets the name, the aliases, the help texts, an empty argument list
      // and the action. It then looks up fixconnect by its exact four parameter types and derives
      // the permission condition from that method.
      commandManager.register(
              "originalfixconnect",
              b -> {
                 b.aliases(ImmutableList.of("/fixconnections", "/originalfixconnect", "/fc", "/ofc"));
                 b.description(TextComponent.of(
                         "Fixes block connections within your selection")
                 );
                 b.footer(TextComponent.of(
                         "Fixes block connections within your selection."));
                 b.parts(ImmutableList.of());
                 b.action(this::cmd$originalfixconnect);
                 Method commandMethod = RegistrationUtil.getCommandMethod(
                         FixConnectHandler.class,
                         "fixconnect",
                         new Class<?>[]{Player.class, Region.class, EditSession.class, InjectedValueAccess.class}
                 );
                 Command.Condition condition = commandPermissionsConditionGenerator.generateCondition(
                         commandMethod);
                 b.condition(condition);
              }
      );
   }

   /**
    * Returns 1 on success; the method lookup is repeated on each call so the listeners receive the
    * same Method that the condition was derived from.
    */
   private int cmd$originalfixconnect(
           CommandParameters parameters) throws WorldEditException {
      Method __cmdMethod = RegistrationUtil.getCommandMethod(
              FixConnectHandler.class,
              "fixconnect",
              new Class<?>[]{Player.class, Region.class, EditSession.class, InjectedValueAccess.class}
      );
      RegistrationUtil.listenersBeforeCall(listeners, __cmdMethod, parameters);
      try {
         containerInstance.fixconnect(
         extract$player(parameters),
         extract$region(parameters),
         extract$session(parameters),
         extract$context(parameters)
         );
         int result = 1;
         RegistrationUtil.listenersAfterCall(listeners, __cmdMethod, parameters);
         return result;

      } catch (Throwable ex) {
         // Catching Throwable only to report it and rethrow leaves the declared exceptions
         // unchanged, because Java's precise rethrow lets through only what the try block can
         // throw.
         RegistrationUtil.listenersAfterThrow(listeners, __cmdMethod, parameters, ex);
         throw ex;
      }
   }
      /**
       * Each extractor unwraps an injected value that must be present, passing its key and
       * parameter name so a missing value can be identified.
       */
      private Player extract$player(CommandParameters parameters) {
      return RegistrationUtil.requireOptional(
              player_Key, "player", parameters.injectedValue(player_Key));
   }
      private Region extract$region(CommandParameters parameters) {
      return RegistrationUtil.requireOptional(
              region_selection_Key, "region", parameters.injectedValue(region_selection_Key));
   }
      private EditSession extract$session(CommandParameters parameters) {
      return RegistrationUtil.requireOptional(
              editSession_Key, "session", parameters.injectedValue(editSession_Key));
   }
      private InjectedValueAccess extract$context(CommandParameters parameters) {
      return RegistrationUtil.requireOptional(
              injectedValueAccess_Key, "context", parameters.injectedValue(injectedValueAccess_Key));
   }
}
