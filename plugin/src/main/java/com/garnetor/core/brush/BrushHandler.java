/*
 * Turns brush commands into brush tools for the calling player. Each command checks its size
 * arguments with WorldEdit's maximum brush radius, adjusts or defaults some arguments, builds a
 * brush object and hands it to set. set finds the player, reuses the BrushSettings already on the
 * held brush tool when its brush has the same class, records the argument text and permissions,
 * and installs the new brush. process then binds those settings to the session's brush tool, and
 * the command sets size and fill on the returned settings. The only state kept is the WorldEdit
 * reference.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.fastasyncworldedit.core.command.tool.brush.BrushSettings;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.argument.Arguments;
import com.sk89q.worldedit.command.tool.BrushTool;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;
import org.enginehub.piston.inject.InjectedValueAccess;
import org.enginehub.piston.inject.Key;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.sk89q.worldedit.command.util.Logging.LogMode.REGION;
import static org.bukkit.ChatColor.RED;

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class BrushHandler {

    // Used for radius checks and for looking up the player's LocalSession in set and process.
    private final WorldEdit worldEdit;

    /**
     * Create a new instance.
     *
     * @param worldEdit reference to WorldEdit
     */
    public BrushHandler(WorldEdit worldEdit) {
        // Rejecting null here means no later method has to check the reference.
        checkNotNull(worldEdit);
        this.worldEdit = worldEdit;
    }

    // Each Vector2 holds a min,max pair in x and z; height and width default to 10000, which these
    // checks treat as not given.
    @Command(name = "boulder", aliases = {"gorock", "rock"}, desc = "Creates smooth or low poly rocks, you can use min,max for each size parameter.")
    @CommandPermissions(value = "garnetor.brush.boulder")
    public void boulderBrush(InjectedValueAccess context,
                             Player player,
                             @Arg(desc = "pattern") Pattern pattern,
                             @Arg(desc = "brush size", def = "8,8") Vector2 size,
                             @Arg(desc = "quality", def = "3") int quality,
                             @Arg(desc = "height", def = "10000,10000") Vector2 height,
                             @Arg(desc = "width", def = "10000,10000") Vector2 width,
                             @Switch(name = 'h', desc = "creates hollow rocks instead.") boolean hollow,
                             @Switch(name = 'f', desc = "creates falling boulders.") boolean falling,
                             @Switch(name = 'a', desc = "makes angled rocks.") boolean angled) {
        // Both components are checked because either may become the radius; checkMaxBrushRadius
        // throws when a value exceeds the configured limit, which ends the command before a brush
        // is built.
        worldEdit.checkMaxBrushRadius(size.x());
        worldEdit.checkMaxBrushRadius(size.z());
        // Only x is compared with the default, so when x equals 10000 neither height component is
        // checked.
        if (height.x() != 10000) {
            worldEdit.checkMaxBrushRadius(height.x());
            worldEdit.checkMaxBrushRadius(height.z());
        }
        if (width.x() != 10000) {
            worldEdit.checkMaxBrushRadius(width.x());
            worldEdit.checkMaxBrushRadius(width.z());
        }
        // Clamps quality to 0..5, e.g. 9 becomes 5 and -2 becomes 0.
        if (quality > 5) {
            quality = 5;
        } else if (quality < 0) {
            quality = 0;
        }
        // Only a single block state can be inspected; mixed patterns keep the -f switch as given.
        if (pattern instanceof BlockStateHolder) {
            BlockStateHolder state = (BlockStateHolder) pattern;
            BlockType blockType = state.getBlockType();
            // Sand, red sand, gravel and any type whose lowercased id contains "concrete_powder"
            // force falling on even without -f.
            if (blockType == BlockTypes.SAND || blockType == BlockTypes.RED_SAND
                    || blockType == BlockTypes.GRAVEL
                    // any concrete powder
                    || blockType.toString().toLowerCase().contains("concrete_powder")) {
                falling = true;
            }
        }
        // Called before set here and in every other command, so it still runs if set then throws
        // for a missing player.
        Main.main.brushCreated();
        // set may hand back the settings already on the tool, so size and fill are written to
        // whichever instance is actually bound.
        BrushSettings settings = this.set(context, new CurveBrush(size, quality, hollow, falling, angled, false, height, width));
        // The minimum of the size pair is the brush radius.
        settings.setSize(size.x());
        settings.setFill(pattern);
    }

    // Growth bounds go to CropBrush as given; nothing here clamps them or checks that min is not
    // above max.
    @Command(name = "crop", aliases = "crops", desc = "Grows crops to a size between min and max. (between 0 and 8)")
    @CommandPermissions(value = "garnetor.brush.crop")
    public void cropBrush(InjectedValueAccess context,
                          @Arg(desc = "brush size") double size,
                          @Arg(desc = "minimum growth", def = "0") int minGrowth,
                          @Arg(desc = "maximum growth", def = "7") int maxGrowth) {
        worldEdit.checkMaxBrushRadius(size);
        Main.main.brushCreated();
        BrushSettings settings = this.set(context, new CropBrush(minGrowth, maxGrowth));
        settings.setSize(size);
    }

    // The region confirm processor may make the player confirm before the command runs; no radius
    // check is made because the brush size is fixed.
    @Command(name = "revolve", aliases = "rev", desc = "Revolves selection around location")
    @CommandPermissions(value = "garnetor.brush.revolve")
    @Logging(REGION)
    @Confirm(Confirm.Processor.REGION)
    public void revolveBrush(Player sender,
                             InjectedValueAccess context,
                             @Arg(desc = "amount") int amount,
                             @Arg(desc = "start", def = "0") int start,
                             @Arg(desc = "end", def = "360") int end,
                             @Arg(desc = "heightDiff", def = "0") double heightDiff,
                             @Switch(name = 'p', desc = "The -p flag creates regular polygon rotations.") boolean polygon,
                             @Switch(name = 's', desc = "The -s flag connects everything to the start.") boolean connectStart,
                             @Switch(name = 'r', desc = "The -r flag reverses rotation.") boolean reverse) {
        // The sender is passed into the brush itself.
        Main.main.brushCreated();
        BrushSettings settings = this.set(context, new RevolveBrush(amount, start, end, polygon, connectStart, reverse, heightDiff, sender));
        // Size is fixed at 1 rather than taken from an argument.
        settings.setSize(1);
    }

    // Maps an erosion type name to a pair of erode and blend iteration counts.
    @Command(name = "erodeblend", aliases = {"eb"}, desc = "Erodes, then blend balls terrain.")
    @CommandPermissions("garnetor.brush.erodeblend")
    public void erodeblendBrush(InjectedValueAccess context,
                                @Arg(desc = "brush size") double size,
                                @Arg(desc = "erosion type", def = "smooth") String erosionTypeArg) {
        worldEdit.checkMaxBrushRadius(size);
        int erodeIterations;
        int blendIterations;
        Main.main.brushCreated();
        // Lowercasing makes "FILL" and "fill" the same; any unknown name, e.g. "rough", takes the
        // default branch of 2 erode and 5 blend.
        switch (erosionTypeArg.toLowerCase()) {
            case "clear" -> {
                erodeIterations = 1;
                blendIterations = 6;
            }
            case "fill" -> {
                erodeIterations = 5;
                blendIterations = 2;
            }
            case "lift" -> {
                erodeIterations = 6;
                blendIterations = 1;
            }
            case "smooth" -> {
                erodeIterations = 3;
                blendIterations = 3;
            }
            default -> {
                erodeIterations = 2;
                blendIterations = 5;
            }
        }
        // This brush sets only a size, no fill pattern.
        this.set(context, new SmoothBrush(erodeIterations, blendIterations)).setSize(size);
    }

    @Command(name = "cube", aliases = {"cuboid"}, desc = "Creates cuboid shapes, you can use min,max for each size parameter.")
    @CommandPermissions(value = "garnetor.brush.cube")
    public void cubeBrush(Player player,
                          InjectedValueAccess context,
                          @Arg(desc = "pattern") Pattern pattern,
                          @Arg(desc = "brush size", def = "8,8") Vector2 size,
                          @Arg(desc = "snapping angle, min=1 max=120", def = "45") int snapAngle,
                          @Arg(desc = "height", def = "10000") Vector2 height,
                          @Arg(desc = "width", def = "10000") Vector2 width,
                          @Switch(name = 'h', desc = "makes it hollow.") boolean hollow,
                          @Switch(name = 'a', desc = "makes it angled") boolean angled,
                          @Switch(name = 'c', desc = "makes the height centered.") boolean centered) {
        worldEdit.checkMaxBrushRadius(size.x());
        worldEdit.checkMaxBrushRadius(size.z());

        // Zero is tested first because 360 % 0 would throw ArithmeticException; 45 divides 360 and
        // is kept, 50 leaves 10 and falls back to 1. A negative value such as -45 passes, since
        // Java's remainder takes the dividend's sign and 360 % -45 is 0.
        if (snapAngle == 0 || 360 % snapAngle != 0) {
            //Cheaty put a big error, still work just give warning, so they know -_-
            player.printError(Main.prefix + RED + "snapAngle has to be a divisor of 360 degrees,");
            player.printError(Main.prefix + RED + "defaulting snapAngle to 1!");
            snapAngle = 1; //Fall back to a snap angle of 1
        }
        // Each size component drops by one, e.g. 8,8 becomes 7,7, and this reduced pair is both
        // the prism size and the brush radius.
        Vector2 size1 = size.subtract(1.0, 1.0);
        if (height.x() != 10000) {
            worldEdit.checkMaxBrushRadius(height.x());
            worldEdit.checkMaxBrushRadius(height.z());
            // Height and width are reduced only when given; the 10000 default reaches PrismBrush
            // unchanged.
            height = height.subtract(1.0, 1.0);
        }
        if (width.x() != 10000) {
            worldEdit.checkMaxBrushRadius(width.x());
            worldEdit.checkMaxBrushRadius(width.z());
            width = width.subtract(1.0, 1.0);
        }
        Main.main.brushCreated();
        BrushSettings settings = this.set(context, new PrismBrush(size1, snapAngle, height, width, hollow, angled, centered, player));
        settings.setSize(size1.x());
        settings.setFill(pattern);
    }

    @Command(name = "vine", desc = "Places vines against blocks.")
    @CommandPermissions(value = "garnetor.brush.vine")
    public void vineBrush(Player player,
                          InjectedValueAccess context,
                          @Arg(desc = "block") Pattern pattern,
                          @Arg(desc = "size", def = "8") double size,
                          @Arg(desc = "chance", def = "25") int chance,
                          @Arg(desc = "min,max", def = "5") Vector2 length) {
        worldEdit.checkMaxBrushRadius(size);
        Main.main.brushCreated();

        // A single block is passed to VineBrush as is; any other pattern is replaced with the
        // default vine state after warning the player.
        if (pattern instanceof BlockStateHolder) {
            BrushSettings settings = this.set(context, new VineBrush(pattern, chance, length));
            settings.setSize(size);
        } else {
            BlockState block = BlockTypes.VINE.getDefaultState();
            // The Bukkit player is found by UUID so a plain chat message can be sent.
            org.bukkit.entity.Player player1 = Bukkit.getPlayer(player.getUniqueId());
            player1.sendMessage("Vine brush only supports singular block patterns!");
            BrushSettings settings = this.set(context, new VineBrush(block, chance, length));
            settings.setSize(size);
        }
    }

    @Command(name = "spike", desc = "Places spikes.")
    @CommandPermissions(value = "garnetor.brush.spike")
    public void spikeBrush(InjectedValueAccess context,
                           @Arg(desc = "block") Pattern pattern,
                           @Arg(desc = "length") double length,
                           @Arg(desc = "start") double start,
                           @Arg(desc = "end") double end,
                           @Switch(name = 'n', desc = "adds noise to the spikes shape.") boolean noise) {
        Main.main.brushCreated();
        // Start and end each become a Vector2 with both components equal, e.g. start 2 gives
        // (2,2); no radius check is made because size is fixed at 1.
        BrushSettings settings = this.set(context, new NoiseLineBrush(length, Vector2.at(start, start), Vector2.at(end, end), noise));
        settings.setSize(1);
        settings.setFill(pattern);
    }

    // Shared by every command: returns the settings that process binds, which may be the tool's
    // existing instance.
    public BrushSettings set(InjectedValueAccess context, Brush brush) {
        // Throws IllegalStateException when the context carries no player, before any session is
        // touched.
        Player player = context.injectedValue(Key.of(Player.class)).orElseThrow(() -> new IllegalStateException("No player"));

        LocalSession session = this.worldEdit.getSessionManager().get(player);

        BrushSettings settings = new BrushSettings();

        BrushTool tool;
        // Settings are reused only when the held tool's brush has exactly the same class, so
        // running boulder twice keeps the earlier settings while switching to crop starts from a
        // fresh BrushSettings.
        if ((tool = session.getBrushTool(player, false)) != null) {
            BrushSettings currentSettings;
            if ((currentSettings = tool.getContext()) != null) {
                Brush currentBrush;
                if ((currentBrush = currentSettings.getBrush()) != null
                        && currentBrush.getClass() == brush.getClass()) {
                    settings = currentSettings;
                }
            }
        }

        Arguments arguments;
        if ((arguments = context.injectedValue(Key.of(Arguments.class)).orElse(null)) != null) {
            // Everything after the first space is stored as the BRUSH setting, e.g. "x y z" gives
            // "y z"; with no space indexOf is -1 and substring(0) keeps the whole string.
            final String argumentString = arguments.get();
            final int index = argumentString.indexOf(' ');
            settings.addSetting(BrushSettings.SettingType.BRUSH, argumentString.substring(index + 1));
        }

        CommandPermissions permissions;
        if ((permissions = context.injectedValue(Key.of(CommandPermissions.class)).orElse(null)) != null) {
            settings.addPermissions(permissions.value());
        }

        // The brush is replaced even when settings were reused, so the new arguments always take
        // effect.
        settings.setBrush(brush);

        return process(player, arguments, settings);
    }

    public BrushSettings process(Player player, Arguments arguments, BrushSettings settings) {
        // The tool commands set explicitly what happens on left and right click
        LocalSession session = this.worldEdit.getSessionManager().get(player);

        // The tool on the held item is cleared before the brush tool is fetched, and the same
        // settings go to both primary and secondary.
        session.setTool(player, null);

        BrushTool tool;
        if ((tool = session.getBrushTool(player)) != null) {
            tool.setPrimary(settings);
            tool.setSecondary(settings);

            // The message shows the second space-separated token of the argument string, e.g. "y"
            // from "x y z".
            player.print(Caption.of(
                    "fawe.worldedit.brush.brush.equipped",
                    arguments.get().split(" ")[1]
            ));
        }
        // Returned so the calling command can set size and fill on the settings now bound to the
        // tool.
        return settings;
    }

}
