/*
 * Wires the plugin's commands into WorldEdit's platform command manager. Each handler is built
 * with the WorldEdit instance and registered through its generated CommandRegistration. A handler
 * that is also a Bukkit Listener is collected for later event registration. registerHandler
 * registers plain handlers as top-level commands, while the loft, brush and asset handlers go
 * through registerSubCommand under a parent command that requires a sub-command. Callers must run
 * registerCommands before reading getListeners, because the listener list is only filled as a side
 * effect of registration.
 */
package com.garnetor.core;

import com.garnetor.core.brush.BrushHandler;
import com.garnetor.core.brush.BrushHandlerRegistration;
import com.garnetor.core.command.GarnetorCommandHandler;
import com.garnetor.core.command.AssetHandler;
import com.garnetor.core.command.AssetHandlerRegistration;
import com.garnetor.core.command.AxisRevolveHandler;
import com.garnetor.core.command.AxisRevolveHandlerRegistration;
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
import com.garnetor.core.util.ServerVersion;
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

public final class CommandRegistrar
{
    private final WorldEdit worldEdit;
    /**
     * Both values are resolved once in the constructor, and every registration below goes through
     * this command manager.
     */
    private final PlatformCommandManager platformCommandManager;
    /**
     * Holds the handlers that implement Listener, gathered during registration. The getter hands
     * out this list itself rather than a copy, so what it contains depends on whether
     * registerCommands has already run.
     */
    private final List<Listener> listeners;
    
    public CommandRegistrar(final WorldEditPlugin worldEditPlugin) {
        this.worldEdit = worldEditPlugin.getWorldEdit();
        this.platformCommandManager = this.worldEdit.getPlatformManager().getPlatformCommandManager();
        this.listeners = new ArrayList<>();
    }
    
    public final List<Listener> getListeners() {
        return this.listeners;
    }
    
    public final void registerCommands() {
        // The Bukkit-side commands go first. If they fail, the error is logged and the WorldEdit
        // registrations below still run.
        try {
            new GarnetorCommandHandler().registerBukkitCommands();
        }
        catch (Exception ex) {
            Main.main.getLogger().log(Level.SEVERE, "Unable to register some commands.", ex);
        }
        this.registerHandler(CurveHandlerRegistration::builder, CurveHandler::new);
        this.registerHandler(RoofHandlerRegistration::builder, RoofHandler::new);
        this.registerHandler(FixConnectHandlerRegistration::builder, FixConnectHandler::new);
        this.registerHandler(RevolveHandlerRegistration::builder, RevolveHandler::new);
        this.registerHandler(AxisRevolveHandlerRegistration::builder, AxisRevolveHandler::new);
        this.registerHandler(RiverHandlerRegistration::builder, RiverHandler::new);
        this.registerHandler(ShadowHandlerRegistration::builder, ShadowHandler::new);
        this.registerHandler(SmearHandlerRegistration::builder, SmearHandler::new);
        this.registerHandler(SnowHandlerRegistration::builder, SnowHandler::new);
        this.registerHandler(TerrainGenHandlerRegistration::builder, TerrainGenHandler::new);
        // The text tool is registered only when the config enables it, so Main.settings must
        // already be loaded when this method runs.
        if (Main.settings.textTool) {
            this.registerHandler(TextHandlerRegistration::builder, TextHandler::new);
        }
        this.registerHandler(TypeReplaceHandlerRegistration::builder, TypeReplaceHandler::new);
        this.registerHandler(ColorChangerHandlerRegistration::builder, ColorChangerHandler::new);
        this.registerHandler(WFCHandlerRegistration::builder, WFCHandler::new);
        this.registerHandler(ResizeHandlerRegistration::builder, ResizeHandler::new);
        this.registerHandler(IcosphereHandlerRegistration::builder, IcosphereHandler::new);
        // The wax command is registered only on servers at version 1.17.0 or later; older servers
        // never see it.
        if (ServerVersion.isAtLeast(1, 17, 0)) {
            this.registerHandler(WaxHandlerRegistration::builder, WaxHandler::new);
        }
        // These three handlers are grouped under a parent command instead of being registered
        // flat. For example, "loft", with aliases /loft, /lo and lo, must be followed by the name
        // of one of the loft handler's sub-commands.
        this.registerSubCommand("loft", ImmutableList.of("/loft", "/lo", "lo"), "Garnetor Loft Tool", LoftHandlerRegistration.builder(), new LoftHandler(this.worldEdit));
        this.registerSubCommand("ab", ImmutableList.of("/ab", "/arcbrush", "arcbrush"), "Garnetor Brushes", BrushHandlerRegistration.builder(), new BrushHandler(this.worldEdit));
        this.registerSubCommand("ap", ImmutableList.of("/ap", "/assetplacer"), "Garnetor Asset Placer", AssetHandlerRegistration.builder(), new AssetHandler(this.worldEdit));
    }
    
    /**
     * The handler is built first so that one instance both receives the command registration and,
     * if it is a Listener, gets recorded for event registration. The supplier is called here once
     * per handler, which gives each handler its own registration object.
     */
    private void registerHandler(final Supplier<CommandRegistration> supplier, final Function<WorldEdit, Object> function) {
        final Object apply = function.apply(this.worldEdit);
        this.platformCommandManager.registration.register(this.platformCommandManager.getCommandManager(), supplier.get(), apply);
        if (apply instanceof Listener) {
            this.listeners.add((Listener)apply);
        }
    }
    
    /**
     * This convenience overload passes a no-op consumer, so nothing extra is added to the child
     * command manager.
     */
    private void registerSubCommand(final String s, final List<String> list, final String s2, final CommandRegistration commandRegistration, final Object o) {
        this.registerSubCommand(s, list, s2, commandRegistration, o, commandManager -> {});
    }
    
    // Registers a parent command whose sub-commands come from the given registration
    private void registerSubCommand(final String s, final List<String> list, final String s2, final CommandRegistration commandRegistration, final Object o, final Consumer<CommandManager> consumer) {
        // The parent itself does nothing when run (NULL_ACTION); all of the work happens in the
        // sub-commands. They are registered into a fresh CommandManager instead of the platform
        // one, so only the parent is added to the platform manager and the sub-commands are
        // reached through it.
        this.platformCommandManager.getCommandManager().register(s, builder -> {
            builder.aliases(list);
            builder.description(TextComponent.of(s2));
            builder.action(Command.Action.NULL_ACTION);
            final CommandManager newCommandManager = new CommandManagerServiceImpl().newCommandManager();
            this.platformCommandManager.registration.register(newCommandManager, commandRegistration, o);
            // The consumer runs after the handler's own registration, so anything it adds or
            // changes in the child manager is included when the command list is gathered on the
            // next line.
            consumer.accept(newCommandManager);
            final List list2 = (List)newCommandManager.getAllCommands().collect(Collectors.toList());
            // The sub-command argument is marked required, so the parent takes one of the
            // collected sub-commands as its action argument.
            builder.addPart(SubCommandPart.builder(TranslatableComponent.of("worldedit.argument.action"), TextComponent.of("Sub-command to run.")).withCommands(list2).required().build());
            // The parent's permission condition is generated from the collected sub-commands, so
            // access to the parent is tied to the conditions of the commands beneath it.
            builder.condition(new SubCommandPermissionCondition.Generator(list2).build());
        });
        // As in registerHandler, a handler that is also a Listener is queued so that Main can
        // register it with Bukkit.
        if (o instanceof Listener) {
            this.listeners.add((Listener)o);
        }
    }
}
