/*
 * Brush commands that each check their size arguments against WorldEdit's brush radius limit,
 * record the creation through Main, build one of the brush classes and hand it to set. set takes
 * the player from the command context and reuses the held tool's BrushSettings when it already
 * holds a brush of the same class. It stores the argument text and the command's permission values
 * in those settings, then attaches the new brush. process clears the player's tool binding,
 * installs the settings as both the primary and secondary action of the player's brush tool, and
 * prints an equipped message.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.fastasyncworldedit.core.command.tool.brush.BrushSettings;
import com.fastasyncworldedit.core.configuration.Caption;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.argument.Arguments;
import com.sk89q.worldedit.command.tool.BrushTool;
import com.sk89q.worldedit.command.tool.InvalidToolBindException;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class GarnetorBrushes {

    /**
     * This is the WorldEdit instance used for radius checks and session lookup. The constructor
     * rejects a null value with an exception.
     */
    private final WorldEdit worldEdit;

    public GarnetorBrushes(WorldEdit worldEdit) {
        Preconditions.checkNotNull(worldEdit);
        this.worldEdit = worldEdit;
    }

    @Command(name = "boulder", aliases = {"gorock", "rock"}, desc = "Creates smooth or low poly rocks, you can use min,max for each size parameter.")
    @CommandPermissions("garnetor.brush.boulder")
    public void boulderBrush(
        InjectedValueAccess context,
        Player player,
        @Arg(desc = "pattern") Pattern fill,
        @Arg(desc = "brush size", def = "8,8") Vector2 size,
        @Arg(desc = "quality", def = "3") int smoothness,
        @Arg(desc = "height", def = "10000,10000") Vector2 height,
        @Arg(desc = "width", def = "10000,10000") Vector2 width,
        @Switch(name = 'h', desc = "creates hollow rocks instead.") boolean hollow,
        @Switch(name = 'f', desc = "creates falling boulders.") boolean falling,
        @Switch(name = 'a', desc = "makes angled rocks.") boolean angled
    ) throws WorldEditException{
        worldEdit.checkMaxBrushRadius(size.getX());
        worldEdit.checkMaxBrushRadius(size.getZ());

        // 10000 is the default that marks height or width as not given, so the radius check is
        // only applied to values the user supplied.
        if (height.getX() != 10000) {
            worldEdit.checkMaxBrushRadius(height.getX());
            worldEdit.checkMaxBrushRadius(height.getZ());
        }

        if (width.getX() != 10000) {
            worldEdit.checkMaxBrushRadius(width.getX());
            worldEdit.checkMaxBrushRadius(width.getZ());
        }

        // Smoothness is clamped into 0..5, so 9 becomes 5 and -2 becomes 0.
        if (smoothness > 5) smoothness = 5;
        else if (smoothness < 0) smoothness = 0;

        if (fill instanceof BlockStateHolder) {
            BlockStateHolder block = (BlockStateHolder) fill;
            final BlockType type = block.getBlockType();
            // A single-block fill of sand, red sand, gravel or any block whose name contains
            // concrete_powder forces the falling option on.
            if (type == BlockTypes.SAND || type == BlockTypes.RED_SAND || type == BlockTypes.GRAVEL || type.toString().toLowerCase().contains("concrete_powder"))
                falling = true;
        }

        Main.main.brushCreated();
        set(context, new BoulderBrush(size, smoothness, hollow, falling, angled, height, width)).setSize(size.getX()).setFill(fill);
    }

    @Command(name = "crop", aliases = "crops", desc = "Grows crops to a size between min and max. (between 0 and 8)")
    @CommandPermissions("garnetor.brush.crop")
    public void cropBrush(
        InjectedValueAccess context,
        @Arg(desc = "brush size") double size,
        @Arg(desc = "minimum growth", def = "0") int min,
        @Arg(desc = "maximum growth", def = "7") int max
    ) throws WorldEditException {
        worldEdit.checkMaxBrushRadius(size);
        Main.main.brushCreated();
        set(context, new CropBrush(min, max)).setSize(size);
    }

    @Command(name = "revolve", aliases = "rev", desc = "Revolves selection around location")
    @CommandPermissions("garnetor.brush.revolve")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void revolveBrush(
        Player player,
        InjectedValueAccess context,
        @Arg(desc = "amount") int amount,
        @Arg(desc = "start", def = "0") int start,
        @Arg(desc = "end", def = "360") int end,
        @Arg(desc = "heightDiff", def = "0") double height,
        @Switch(name = 'p', desc = "The -p flag creates regular polygon rotations.") boolean poly,
        @Switch(name = 's', desc = "The -s flag connects everything to the start.") boolean startFlag,
        @Switch(name = 'r', desc = "The -r flag reverses rotation.") boolean reverse
    ) throws WorldEditException {
        Main.main.brushCreated();
        set(context, new RevolveBrush(amount, start, end, poly, startFlag, reverse, height, player)).setSize(1);
    }

    @Command(name = "erodeblend", aliases = "eb", desc = "Erodes, then blend balls terrain.")
    @CommandPermissions("garnetor.brush.erodeblend")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void erodeblendBrush(
        InjectedValueAccess context,
        @Arg(desc = "brush size") double size,
        @Arg(desc = "erosion type", def = "smooth") String type
    ) throws WorldEditException {
        worldEdit.checkMaxBrushRadius(size);
        Main.main.brushCreated();
        int erode, fill;
        // Each erosion type maps to an erode/fill pair: fill gives 5/2, smooth 3/3, lift 6/1 and
        // clear 1/6. Any other word falls through to 2/5, and matching ignores case.
        switch (type.toLowerCase()) {
            case "fill" -> {
                erode = 5;
                fill = 2;
            }
            case "smooth" -> {
                erode = 3;
                fill = 3;
            }
            case "lift" -> {
                erode = 6;
                fill = 1;
            }
            case "clear" -> {
                erode = 1;
                fill = 6;
            }
            default -> {
                erode = 2;
                fill = 5;
            }
        }
        set(context, new ErodeBlendBrush(erode, fill)).setSize(size);
    }

    @Command(name = "cube", aliases = "cuboid", desc = "Creates cuboid shapes, you can use min,max for each size parameter.")
    @CommandPermissions("garnetor.brush.cube")
    public void cubeBrush(
        Player player,
        InjectedValueAccess context,
        @Arg(desc = "pattern") Pattern fill,
        @Arg(desc = "brush size", def = "8,8") Vector2 size,
        @Arg(desc = "snapping angle, min=1 max=120", def = "45") int snapAngle,
        @Arg(desc = "height", def = "10000") Vector2 height,
        @Arg(desc = "width", def = "10000") Vector2 width,
        @Switch(name = 'h', desc = "makes it hollow.") boolean hollow,
        @Switch(name = 'a', desc = "makes it angled") boolean angled,
        @Switch(name = 'c', desc = "makes the height centered.") boolean centered
    ) throws WorldEditException{
        worldEdit.checkMaxBrushRadius(size.getX());
        worldEdit.checkMaxBrushRadius(size.getZ());

        // Zero is tested first so that 360 % snapAngle never divides by zero. A value of 45 is
        // kept (360 % 45 == 0), while 50 leaves 10 and falls back to 1.
        if(snapAngle == 0 || 360 % snapAngle != 0) {
            player.printError(Main.prefix + ChatColor.RED + "snapAngle has to be a divisor of 360 degrees,");
            player.printError(Main.prefix + ChatColor.RED + "defaulting snapAngle to 1!");
            snapAngle = 1;
        }

        // Both size components shrink by one before reaching CubeBrush and setSize, so the default
        // 8,8 becomes 7,7.
        size = size.subtract(1, 1);

        if (height.getX() != 10000) {
            worldEdit.checkMaxBrushRadius(height.getX());
            worldEdit.checkMaxBrushRadius(height.getZ());
            // Height and width are only reduced by one when the user supplied them, so the 10000
            // marker passes through unchanged.
            height = height.subtract(1,1);
        }

        if (width.getX() != 10000) {
            worldEdit.checkMaxBrushRadius(width.getX());
            worldEdit.checkMaxBrushRadius(width.getZ());
            width = width.subtract(1,1);
        }

        Main.main.brushCreated();
        set(context, new CubeBrush(size, snapAngle, height, width, hollow, angled, centered, player)).setSize(size.getX()).setFill(fill);
    }

    @Command(name = "vine", desc = "Places vines against blocks.")
    @CommandPermissions("garnetor.brush.vine")
    public void vineBrush(
        Player player,
        InjectedValueAccess context,
        @Arg(desc = "block") Pattern fill,
        @Arg(desc = "size", def = "8") double size,
        @Arg(desc = "chance", def = "25") int chance,
        @Arg(desc = "min,max", def = "5") Vector2 vineSize
    ) throws WorldEditException{
        worldEdit.checkMaxBrushRadius(size);
        Main.main.brushCreated();
        // Only a single block state is passed on as given. Any other pattern is replaced by the
        // default vine state, and the player is told why.
        if (fill instanceof BlockStateHolder) {
            set(context, new VineBrush(fill, chance, vineSize)).setSize(size);
        }
        else {
            fill = BlockTypes.VINE.getDefaultState();
            org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
            bukkitPlayer.sendMessage("Vine brush only supports singular block patterns!");
            set(context, new VineBrush(fill, chance, vineSize)).setSize(size);
        }
    }

    @Command(name = "spike", desc = "Places spikes.")
    @CommandPermissions("garnetor.brush.spike")
    public void spikeBrush(
            InjectedValueAccess context,
        @Arg(desc = "block") Pattern fill,
        @Arg(desc = "length") double length,
        @Arg(desc = "start") double sizeStart,
        @Arg(desc = "end") double sizeEnd,
        @Switch(name = 'n', desc = "adds noise to the spikes shape.") boolean noise
    ) throws WorldEditException{
        // The brush size is fixed at 1, and the spike dimensions come only from length, sizeStart
        // and sizeEnd.
        Main.main.brushCreated();
        set(context, new SpikeBrush(length,sizeStart,sizeEnd,noise)).setSize(1).setFill(fill);
    }

    public BrushSettings set(InjectedValueAccess context, Brush brush) throws InvalidToolBindException {
        // A player must be present in the injected context; otherwise an IllegalStateException is
        // thrown before any session lookup.
        Player player = context.injectedValue(Key.of(Player.class)).orElseThrow(() -> new IllegalStateException("No player"));
        LocalSession session = worldEdit.getSessionManager().get(player);
        BrushSettings bs = new BrushSettings();
        BrushTool tool = session.getBrushTool(player, false);
        if (tool != null) {
            BrushSettings currentContext = tool.getContext();
            if (currentContext != null) {
                Brush currentBrush = currentContext.getBrush();
                // Reusing the existing settings only when the brush classes match keeps the
                // settings already attached to that tool, while a different brush type starts from
                // empty settings.
                if (currentBrush != null && currentBrush.getClass() == brush.getClass()) bs = currentContext;
            }
        }
        Arguments arguments = context.injectedValue(Key.of(Arguments.class)).orElse(null);
        if (arguments != null) {
            String args = arguments.get();
            // This keeps the text after the first space. If the text has no space, indexOf returns
            // -1, the substring starts at 0 and the whole string is kept.
            bs.addSetting(BrushSettings.SettingType.BRUSH, args.substring(args.indexOf(' ') + 1));
        }
        CommandPermissions perms = context.injectedValue(Key.of(CommandPermissions.class)).orElse(null);
        if (perms != null) bs.addPermissions(perms.value());
        // The brush is set last, so reused settings carry the newly built brush object rather than
        // the old one.
        bs.setBrush(brush);
        return process(player, arguments, bs);
    }

    public BrushSettings process(Player player, Arguments arguments, BrushSettings settings) throws WorldEditException {
        LocalSession session = worldEdit.getSessionManager().get(player);
        // The player's current tool binding is cleared before the brush tool is fetched again, so
        // the tool returned next gets the new settings.
        session.setTool(player, null);

        BrushTool tool = session.getBrushTool(player);
        if (tool != null) {
            tool.setPrimary(settings);
            tool.setSecondary(settings);
            // The second space-separated word of the argument text is shown as the brush name in
            // the equipped message.
            player.print(Caption.of("fawe.worldedit.brush.brush.equipped", arguments.get().split(" ")[1]));
        }
        return settings;
    }

}
