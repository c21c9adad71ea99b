/*
 * Registers command handlers with WorldEdit's platform command manager in two ways. register
 * builds a handler from the WorldEdit instance and binds it with its generated registration to the
 * shared top-level command manager. registerSubCommands instead puts a handler's commands in a
 * private manager and exposes them only as required sub-commands of one named parent command. Both
 * paths append the handler to listeners when it is a Listener, so the list reflects only what has
 * been registered so far.
 */
package com.garnetor.core;

import com.garnetor.core.brush.GarnetorBrushes;
import com.garnetor.core.brush.GarnetorBrushesRegistration;
import com.garnetor.core.command.GarnetorCommandHandler;
import com.garnetor.core.command.AssetHandler;
import com.garnetor.core.command.AssetHandlerRegistration;
import com.garnetor.core.command.ColorChangerHandler;
import com.garnetor.core.command.ColorChangerHandlerRegistration;
import com.garnetor.core.command.CurveHandler;
import com.garnetor.core.command.CurveHandlerRegistration;
import com.garnetor.core.command.FixConnectHandler;
import com.garnetor.core.command.FixConnectHandlerRegistration;
import com.garnetor.core.command.IcosphereHandler;
import com.garnetor.core.command.IcosphereHandlerRegistration;
import com.garnetor.core.command.LoftHandler;
import com.garnetor.core.command.LoftHandlerRegistration;
import com.garnetor.core.command.ResizeHandler;
import com.garnetor.core.command.ResizeHandlerRegistration;
import com.garnetor.core.command.RevolveHandler;
import com.garnetor.core.command.RevolveHandlerRegistration;
import com.garnetor.core.command.RiverHandler;
import com.garnetor.core.command.RiverHandlerRegistration;
import com.garnetor.core.command.RoofHandler;
import com.garnetor.core.command.RoofHandlerRegistration;
import com.garnetor.core.command.ShadowHandler;
import com.garnetor.core.command.ShadowHandlerRegistration;
import com.garnetor.core.command.SmearHandler;
import com.garnetor.core.command.SmearHandlerRegistration;
import com.garnetor.core.command.SnowHandler;
import com.garnetor.core.command.SnowHandlerRegistration;
import com.garnetor.core.command.TerrainGenHandler;
import com.garnetor.core.command.TerrainGenHandlerRegistration;
import com.garnetor.core.command.TextHandler;
import com.garnetor.core.command.TextHandlerRegistration;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.command.TypeReplaceHandlerRegistration;
import com.garnetor.core.command.WFCHandler;
import com.garnetor.core.command.WFCHandlerRegistration;
import com.garnetor.core.command.WaxHandler;
import com.garnetor.core.command.WaxHandlerRegistration;
import com.garnetor.core.util.NMSUtil;
import com.google.common.collect.ImmutableList;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.command.util.SubCommandPermissionCondition;
import com.sk89q.worldedit.extension.platform.PlatformCommandManager;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.util.formatting.text.TranslatableComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.event.Listener;
import org.enginehub.piston.Command;
import org.enginehub.piston.CommandManager;
import org.enginehub.piston.gen.CommandRegistration;
import org.enginehub.piston.impl.CommandManagerServiceImpl;
import org.enginehub.piston.part.SubCommandPart;

/**
 * Registers Garnetor's commands with WorldEdit's platform command manager. It also collects every
 * handler that is a Bukkit Listener, so the caller can register its events after initialize().
 */
public class GarnetorCommandManager {
	/**
	 * Passed to every handler constructor, and source of the platform command manager below.
	 */
	private final WorldEdit worldEdit;
	/**
	 * Platform command manager: its registration object binds a generated registration to a
	 * handler instance, and its command manager holds the top-level commands.
	 */
	private final PlatformCommandManager pl;
	/**
	 * Filled in registration order during initialize; empty before that, and a second initialize
	 * call would append a second set of new handler instances.
	 */
	private final List<Listener> listeners;

	public GarnetorCommandManager(WorldEditPlugin plugin) {
		this.worldEdit = plugin.getWorldEdit();
		this.pl = worldEdit.getPlatformManager().getPlatformCommandManager();
		this.listeners = new ArrayList<>();
	}

	public List<Listener> getListeners() {
		return listeners;
	}

	/**
	 * Bukkit-side commands go first; a failure there is logged and the WorldEdit registrations
	 * below still run. Main.settings must already be loaded, because the text tool gate reads it
	 * once here, so toggling textTool later neither adds nor removes the command.
	 */
	public void initialize() {
		// Any Exception is caught so one failing Bukkit registration cannot stop the rest of the
		// setup.
		try {
			new GarnetorCommandHandler().registerBukkitCommands();
		} catch (Exception e) {
			Main.main.getLogger().log(Level.SEVERE, "Unable to register some commands.", e);
		}

		register(CurveHandlerRegistration::builder, CurveHandler::new);
		register(RoofHandlerRegistration::builder, RoofHandler::new);
		register(FixConnectHandlerRegistration::builder, FixConnectHandler::new);
		register(RevolveHandlerRegistration::builder, RevolveHandler::new);
		register(RiverHandlerRegistration::builder, RiverHandler::new);
		register(ShadowHandlerRegistration::builder, ShadowHandler::new);
		register(SmearHandlerRegistration::builder, SmearHandler::new);
		register(SnowHandlerRegistration::builder, SnowHandler::new);
		register(TerrainGenHandlerRegistration::builder, TerrainGenHandler::new);

		if (Main.settings.textTool) {
			register(TextHandlerRegistration::builder, TextHandler::new);
		}

		register(TypeReplaceHandlerRegistration::builder, TypeReplaceHandler::new);
		register(ColorChangerHandlerRegistration::builder, ColorChangerHandler::new);
		register(WFCHandlerRegistration::builder, WFCHandler::new);
		register(ResizeHandlerRegistration::builder, ResizeHandler::new);
		register(IcosphereHandlerRegistration::builder, IcosphereHandler::new);

		// The wax command is registered only on server versions 1.17.0 and above; older servers
		// never get it.
		if (NMSUtil.isAtLeastVersion(1, 17, 0)) {
			register(WaxHandlerRegistration::builder, WaxHandler::new);
		}

		// Each of these three handlers is built directly rather than through a constructor
		// reference, and its commands become sub-commands of the parent name, reachable also
		// through the listed aliases.
		registerSubCommands("loft", ImmutableList.of("/loft", "/lo", "lo"), "Garnetor Loft Tool",
				LoftHandlerRegistration.builder(), new LoftHandler(worldEdit));

		registerSubCommands("ab", ImmutableList.of("/ab", "/arcbrush", "arcbrush"), "Garnetor Brushes",
				GarnetorBrushesRegistration.builder(), new GarnetorBrushes(worldEdit));

		registerSubCommands("ap", ImmutableList.of("/ap", "/assetplacer"), "Garnetor Asset Placer",
				AssetHandlerRegistration.builder(), new AssetHandler(worldEdit));
	}

	/**
	 * CI is the handler type; the constructor is applied exactly once, and that single instance
	 * serves both command registration and the listener check.
	 */
	private <CI> void register(Supplier<CommandRegistration<CI>> builder, Function<WorldEdit, CI> constructor) {
		CI instance = constructor.apply(worldEdit);
		this.pl.registration.register(this.pl.getCommandManager(), builder.get(), instance);

		if (instance instanceof Listener) {
			listeners.add((Listener) instance);
		}
	}

	/**
	 * Convenience overload that passes a no-op consumer, so no extra configuration is applied to
	 * the private manager.
	 */
	private <CI> void registerSubCommands(String name, List<String> aliases, String desc,
										  CommandRegistration<CI> registration, CI instance) {
		registerSubCommands(name, aliases, desc, registration, instance, m -> {
		});
	}

	/**
	 * Builds one parent command whose own action does nothing; a fresh manager keeps the handler's
	 * commands out of the top-level manager, and additionalConfig can adjust that manager after
	 * the handler is bound but before its commands are collected.
	 */
	private <CI> void registerSubCommands(String name, List<String> aliases, String desc,
										  CommandRegistration<CI> registration,
										  CI instance, Consumer<CommandManager> additionalConfig) {
		pl.getCommandManager().register(name, cmd -> {
			cmd.aliases(aliases);
			cmd.description(TextComponent.of(desc));
			// With a null action, the parent only dispatches; the required part below means input
			// must name a sub-command.
			cmd.action(Command.Action.NULL_ACTION);
			CommandManager manager = new CommandManagerServiceImpl().newCommandManager();
			pl.registration.register(manager, registration, instance);
			additionalConfig.accept(manager);
			// Collected once into a list so the same snapshot feeds both the sub-command part and
			// the permission condition.
			List<Command> subCommands = manager.getAllCommands().collect(Collectors.toList());
			cmd.addPart(SubCommandPart.builder(
							TranslatableComponent.of("worldedit.argument.action"),
							TextComponent.of("Sub-command to run."))
					.withCommands(subCommands)
					.required()
					.build()
			);
			// The parent's permission condition is generated from the sub-commands' own conditions
			// instead of being set separately.
			cmd.condition(new SubCommandPermissionCondition.Generator(subCommands).build());
		});

		// Runs after the parent registration call regardless of what the builder consumer did.
		if (instance instanceof Listener) {
			listeners.add((Listener) instance);
		}
	}
}
