/*
 * Provides the //wfc command, which runs an overlapping Wave Function Collapse model on a cuboid
 * selection and places a generated square pattern beside it. The annotated command method checks
 * the selection's shape and footprint, then hands off to the static wfc method. That method picks
 * a sample size, retries the model with fresh seeds and writes the result one layer high in the
 * direction the player faces.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Math3D;
import com.garnetor.core.util.wfc.OverlappingModel;
import com.fastasyncworldedit.core.configuration.Caption;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class WFCHandler {



    private final WorldEdit worldEdit;
    public WFCHandler(WorldEdit worldEdit) {
        Preconditions.checkNotNull(worldEdit);
        this.worldEdit = worldEdit;

    }

    /**
     * Writes a size by size grid at the selection's lowest Y, positioned from the actor's facing
     * direction.
     */
    public static void wfc(EditSession editSession, CuboidRegion region, int size, int sample, int symmetry, boolean seamless) throws MaxChangedBlocksException {
        Random random = new Random();

        // The actor must be a Player, otherwise the cast throws ClassCastException; both the
        // direction and the failure message depend on it.
        final Player localPlayer = (Player) editSession.getActor();

        final BlockVector3 dir = Math3D.getCardinalDirection(localPlayer).vector();

        // fsize ends up as the smaller of width and length and drives the automatic sample choice.
        int fsize = region.getWidth();
        if(region.getLength() < fsize)
            fsize = region.getLength();

        int bsize = region.getWidth();
        if(region.getLength() > fsize)
            bsize = region.getLength();

        // A sample of 0 means choose from the smaller side: 2 up to 8 blocks, 3 for 9 to 15, 4 for
        // 16 to 30 and 5 above 30, so a 20 block side gives 2+1+1 = 4.
        if(sample == 0)
        {
            sample = 2;
            if(fsize > 8) sample += 1;
            if(fsize > 15) sample += 1;
            if(fsize > 30) sample += 1;
        }


        final OverlappingModel model = new OverlappingModel(editSession, region, sample, size, size, seamless, true, symmetry, 0);

        boolean hasRun = false;
        // Up to five attempts, each with a new random seed; run returns false on a failed attempt,
        // so the loop stops at the first success.
        for (int l = 0; l < 5 && !hasRun; l++)
            hasRun = model.run(random.nextInt(), 0);

        if (!hasRun) {
            Bukkit.getPlayer(localPlayer.getUniqueId()).sendMessage("Could not run Wave Function Collapse, your selection is too complex!");
            return;
        }
        BlockState[][] result = model.get();

        // place the result next to the selection, in the direction the player is facing
        BlockVector3 center = region.getCenter().setComponents(region.getCenter().getBlockX(), region.getMinimumY(), region.getCenter().getBlockZ());
        // Moves the anchor from the selection centre along the facing direction by half the larger
        // side plus 3; for example, bsize 20 facing east moves it 13 blocks in +x.
        center = center.add(dir.multiply(bsize/2 + 3).toVector3()).toBlockPoint();

        // The grid grows toward +x and +z from its corner. Facing east or south, the corner only
        // shifts sideways by size/2 to centre the grid. Facing west or north, it also steps size
        // blocks further ahead: size 10 facing west moves it 10 in -x and 5 in -z, so the grid
        // still lies beyond the gap.
        if(dir.getX() >= 0 && dir.getZ() >= 0) center = center.add(-dir.getZ() * (size/2), 0, -dir.getX() * (size/2));
        else {
            center = center.add(dir.multiply(size));
            center = center.add(dir.getZ() * (size/2), 0, dir.getX() * (size/2));
        }

        for(int j=0;j<result.length;++j) {
            for (int i = 0; i < result.length; ++i) {
                editSession.setBlock(center.add(i, 0, j), result[i][j]);
            }
        }

        Main.main.toolUsed();

    }

    @Command(name = "wfc", aliases = { "/wavefc", "/wfc" }, desc = "Creates a Wave Function Collapse with your selection")
    @CommandPermissions({"garnetor.tool.wfc"})
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void wfc(Player player,  @Selection Region region, EditSession editSession, @Arg(desc = "size") int size,
                    @Arg(desc = "symmetry", def = "6") int symmetry, @Arg(desc = "sample", def="0") int sample, @Switch(name = 's',
                    desc = "The -s flag makes it assume your selection is seamless.")
    boolean seamless)
            throws MaxChangedBlocksException {
        // Accepts only cuboid selections whose width and length are both 5 to 50 blocks; height is
        // not checked.
        if (!(region instanceof CuboidRegion)) {
            player.printError("//wfc only works with cuboid selections");
            return;
        }
        if (region.getWidth() < 5 || region.getLength() < 5) {
            player.printError(Main.prefix + ChatColor.RED + "Region is too small! (5x5 minimum)");
            return;
        }
        if (region.getWidth() > 50 || region.getLength() > 50) {
            player.printError(Main.prefix + ChatColor.RED + "Region is too big! (50x50 maximum)");
            return;
        }
        wfc(editSession, (CuboidRegion)region, size, sample, symmetry, seamless);
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
    }



}
