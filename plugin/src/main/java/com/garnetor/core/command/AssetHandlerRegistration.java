/*
 * Registers three asset commands (save, load and remove, aliased s, l and r) with a Piston command
 * manager and sends each parsed call to an AssetHandler. A caller gets an instance from builder(),
 * sets the command manager, the handler, the permissions condition generator and optionally
 * listeners, then calls build(). When a command runs, its run method looks up the matching handler
 * Method and notifies listeners before the call. It then reads injected values and parsed
 * arguments from the CommandParameters and calls the handler. Listeners are notified again after
 * success, or after a throw, which is rethrown.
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
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;
import org.enginehub.piston.internal.RegistrationUtil;
import org.enginehub.piston.part.CommandArgument;
import org.enginehub.piston.part.CommandParts;
import org.enginehub.piston.part.NoArgCommandFlag;

public final class AssetHandlerRegistration implements CommandPermissionsConditionGenerator.Registration, CommandRegistration<AssetHandler> {
   private static final Key stringKey = Key.of(String.class);
   private static final Key playerKey = Key.of(Player.class);
   /**
    * The Selection qualifier means only a Region injected under that annotation fills this key,
    * not a plain Region value.
    */
   private static final Key regionKey = Key.of(Region.class, Selection.class);
   private static final Key editSessionKey = Key.of(EditSession.class);
   private static final Key injectedValueAccessKey = Key.of(InjectedValueAccess.class);
   private CommandManager commandManager;
   private AssetHandler assetHandler;
   private CommandPermissionsConditionGenerator conditionGenerator;
   /**
    * Raw type; set to an empty list in the constructor so the run methods can notify listeners
    * even if listeners() is never called.
    */
   private ImmutableList listeners;
   private final CommandArgument nameArgument;
   private final NoArgCommandFlag centerFlag;
   private final NoArgCommandFlag bottomFlag;
   private final NoArgCommandFlag trimFlag;
   private final NoArgCommandFlag entityFlag;
   private final CommandArgument assetNameArgument;
   private final CommandArgument variableNameArgument;

   private AssetHandlerRegistration() {
      // The default is an empty list, whereas the other two arguments default to a single empty
      // string.
      this.nameArgument = CommandParts.arg(TranslatableComponent.of("name"), TextComponent.of("asset file name")).defaultsTo(ImmutableList.of()).ofTypes(ImmutableList.of(stringKey)).build();
      this.centerFlag = CommandParts.flag('c', TextComponent.of("The -c flag centers the origin to the center of structure")).build();
      this.bottomFlag = CommandParts.flag('f', TextComponent.of("The -f flag places the origin to the bottom of structure")).build();
      this.trimFlag = CommandParts.flag('t', TextComponent.of("The -t flag stops trimming from happening in your selection")).build();
      this.entityFlag = CommandParts.flag('e', TextComponent.of("The -e flag saves entities with the asset")).build();
      this.assetNameArgument = CommandParts.arg(TranslatableComponent.of("name"), TextComponent.of("asset name")).defaultsTo(ImmutableList.of("")).ofTypes(ImmutableList.of(stringKey)).build();
      // Marked variable so it takes every remaining word; runRemove joins them back into one name.
      this.variableNameArgument = CommandParts.arg(TranslatableComponent.of("name"), TextComponent.of("name")).defaultsTo(ImmutableList.of("")).ofTypes(ImmutableList.of(stringKey)).variable(true).build();
      this.listeners = ImmutableList.of();
   }

   /**
    * The constructor is private, so this is the only way to get a registration; each call returns
    * a fresh, unconfigured instance.
    */
   public static AssetHandlerRegistration builder() {
      return new AssetHandlerRegistration();
   }

   @Override
   public final AssetHandlerRegistration commandManager(CommandManager commandManager) {
      this.commandManager = commandManager;
      return this;
   }

   @Override
   public final AssetHandlerRegistration containerInstance(AssetHandler assetHandler) {
      this.assetHandler = assetHandler;
      return this;
   }

   @Override
   public final AssetHandlerRegistration commandPermissionsConditionGenerator(CommandPermissionsConditionGenerator generator) {
      this.conditionGenerator = generator;
      return this;
   }

   @Override
   public final AssetHandlerRegistration listeners(Collection listeners) {
      // Copied, so later changes to the caller's collection do not change the listeners seen by
      // running commands.
      this.listeners = ImmutableList.copyOf(listeners);
      return this;
   }

   /**
    * commandManager and conditionGenerator are both dereferenced while registering, so they must
    * be set before this is called; the handler and listeners are only read when a command runs.
    */
   public final void build() {
      this.commandManager.register("save", (builder) -> {
         builder.aliases(ImmutableList.of("s"));
         builder.description(TextComponent.of("Save assets."));
         builder.parts(ImmutableList.of(this.nameArgument, this.centerFlag, this.bottomFlag, this.trimFlag, this.entityFlag));
         builder.action(this::runSave);
         // The parameter types must match assetSaveCommand's signature exactly for the lookup to
         // find it; the Method is used here only to derive the permission condition.
         Method commandMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetSaveCommand", new Class[]{Player.class, Region.class, EditSession.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, InjectedValueAccess.class});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
      this.commandManager.register("load", (builder) -> {
         builder.aliases(ImmutableList.of("l"));
         builder.description(TextComponent.of("Load assets."));
         builder.parts(ImmutableList.of(this.assetNameArgument));
         builder.action(this::runLoad);
         // Load and remove share the same three-parameter signature, unlike save, which also takes
         // the region, the flags and the context.
         Method commandMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetLoadCommand", new Class[]{Player.class, EditSession.class, String.class});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
      this.commandManager.register("remove", (builder) -> {
         builder.aliases(ImmutableList.of("r"));
         builder.description(TextComponent.of("Remove assets."));
         builder.parts(ImmutableList.of(this.variableNameArgument));
         builder.action(this::runRemove);
         Method commandMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetRemoveCommand", new Class[]{Player.class, EditSession.class, String.class});
         builder.condition(this.conditionGenerator.generateCondition(commandMethod));
      });
   }

   private int runSave(CommandParameters parameters) {
      // Looked up again on each run with the same signature used in build, so listeners receive
      // the same method the permission condition came from.
      Method commandMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetSaveCommand", new Class[]{Player.class, Region.class, EditSession.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, InjectedValueAccess.class});
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);

      try {
         AssetHandler handler = this.assetHandler;
         Player player = getPlayer(parameters);
         // The region comes from the injected values under the Selection-qualified key, not from
         // the typed arguments.
         Region region = (Region)RegistrationUtil.requireOptional(regionKey, "region", parameters.injectedValue(regionKey));
         EditSession session = getEditSession(parameters);
         CommandParameters nameParameters = parameters;
         AssetHandlerRegistration nameOwner = this;
         String name = (String)this.nameArgument.value(nameParameters).asSingle(stringKey);
         CommandParameters flagParameters = parameters;
         AssetHandlerRegistration centerOwner = this;
         // Each flag is true only when its letter was given: for "save tower -c", center is true
         // and bottom, trim and entity are false.
         boolean center = this.centerFlag.in(flagParameters);
         flagParameters = parameters;
         AssetHandlerRegistration bottomOwner = this;
         boolean bottom = this.bottomFlag.in(flagParameters);
         flagParameters = parameters;
         AssetHandlerRegistration trimOwner = this;
         // The trim flag, the entity flag and the injected context are read inline, in the order
         // assetSaveCommand expects them.
         handler.assetSaveCommand(player, region, session, name, center, bottom, this.trimFlag.in(flagParameters), this.entityFlag.in(parameters), (InjectedValueAccess)RegistrationUtil.requireOptional(injectedValueAccessKey, "context", parameters.injectedValue(injectedValueAccessKey)));
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         // Success always returns 1; failures leave only through the rethrow below.
         return 1;
      } catch (Throwable throwable) {
         // Catching Throwable lets listeners observe every failure, including errors, before the
         // same object is rethrown unchanged.
         RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, throwable);
         throw throwable;
      }
   }

   private int runLoad(CommandParameters parameters) {
      Method commandMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetLoadCommand", new Class[]{Player.class, EditSession.class, String.class});
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);

      try {
         AssetHandler handler = this.assetHandler;
         Player player = getPlayer(parameters);
         EditSession session = getEditSession(parameters);
         CommandParameters argumentParameters = parameters;
         AssetHandlerRegistration registration = this;
         // When no name is typed, the default yields an empty string, and that empty string is
         // what reaches assetLoadCommand.
         handler.assetLoadCommand(player, session, (String)this.assetNameArgument.value(argumentParameters).asSingle(stringKey));
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         return 1;
      } catch (Throwable throwable) {
         RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, throwable);
         throw throwable;
      }
   }

   private int runRemove(CommandParameters parameters) {
      Method commandMethod = RegistrationUtil.getCommandMethod(AssetHandler.class, "assetRemoveCommand", new Class[]{Player.class, EditSession.class, String.class});
      RegistrationUtil.listenersBeforeCall(this.listeners, commandMethod, parameters);

      try {
         AssetHandler handler = this.assetHandler;
         Player player = getPlayer(parameters);
         EditSession session = getEditSession(parameters);
         CommandParameters argumentParameters = parameters;
         AssetHandlerRegistration registration = this;
         // The words of the variable argument are joined with single spaces, so "remove old tower"
         // passes the name "old tower"; a single word passes through unchanged.
         handler.assetRemoveCommand(player, session, String.join(" ", this.variableNameArgument.value(argumentParameters).asMultiple(stringKey)));
         RegistrationUtil.listenersAfterCall(this.listeners, commandMethod, parameters);
         return 1;
      } catch (Throwable throwable) {
         // Same failure path as save and load: listeners see the throwable, then it propagates to
         // the command manager.
         RegistrationUtil.listenersAfterThrow(this.listeners, commandMethod, parameters, throwable);
         throw throwable;
      }
   }

   /**
    * Shared by all three run methods; the player is taken from the injected values under the plain
    * Player key.
    */
   private static Player getPlayer(CommandParameters parameters) {
      return (Player)RegistrationUtil.requireOptional(playerKey, "player", parameters.injectedValue(playerKey));
   }

   /**
    * Shared by all three run methods, so every handler call receives the EditSession injected for
    * that invocation.
    */
   private static EditSession getEditSession(CommandParameters parameters) {
      return (EditSession)RegistrationUtil.requireOptional(editSessionKey, "editSession", parameters.injectedValue(editSessionKey));
   }
}
