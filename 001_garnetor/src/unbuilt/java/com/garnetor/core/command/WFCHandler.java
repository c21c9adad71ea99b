/*
 * Registers a WorldEdit command that runs a Wave Function Collapse solver over a cuboid selection
 * and places the generated square of blocks ahead of the selection, in the direction the player
 * faces. The command method rejects selections that are not cuboids or fall outside 5x5 to 50x50,
 * then calls the static worker. The worker picks a default sample size, tries the solver with up
 * to five random seeds and writes the output grid through the same EditSession, whose change count
 * is then reported.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.wfc.WfcSolver;
import com.garnetor.core.util.GeometryUtils;
import com.fastasyncworldedit.core.configuration.Caption;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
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

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class WFCHandler {
    private final WorldEdit worldEdit;

    // Guava's checkNotNull makes a null WorldEdit fail here with a NullPointerException.
    public WFCHandler(WorldEdit worldEdit) {
        Preconditions.checkNotNull(worldEdit);
        this.worldEdit = worldEdit;
    }

    public static void wfc(EditSession session, CuboidRegion selection, int dimensions, int samplesize, int innersize, boolean seamless) {
        Random rand = new Random();

        BlockVector3 pos;
        Player p;
        // The session's actor must be a Player, or this cast throws ClassCastException; the facing
        // vector decides where the output goes.
        BlockVector3 dir = GeometryUtils.getFacing(p=(Player) session.getActor()).vector();

        int smallestSide = selection.getWidth();
        if (selection.getLength()<smallestSide) {smallestSide = selection.getLength();}
        int biggestSide = selection.getWidth();
        if (selection.getLength()>smallestSide) {biggestSide = selection.getLength();}

        // pick a sample size from the selection size when none was given
        if (samplesize==0) {
            // Sample size starts at 2 and gains one for each threshold the smallest side passes,
            // so it ranges from 2 to 5; e.g. a smallest side of 20 passes 8 and 15, giving 4.
            samplesize=2;
            if (smallestSide>8) {samplesize+=1;}
            if (smallestSide>15) {samplesize+=1;}
            if (smallestSide>30) {samplesize+=1;}
        }

        WfcSolver w = new WfcSolver(session, selection, samplesize, dimensions, dimensions, seamless, true, innersize,0);

        // try up to five random seeds
        int lauflimit = 0;
        boolean b = false;
        // Each pass uses a fresh seed, and the check at the top ends the loop after the first
        // successful solve.
        while (lauflimit < 5) {
            if (b) {break;}

            int seed = rand.nextInt();
            b = w.solve(seed, 0);

            lauflimit++;
        }
        if (b) {
            BlockState[][] out = w.getOutput();

            // Start from the selection's centre column at its floor height, then step along the
            // facing direction by half the side plus 3, so the output begins clear of the
            // selection.
            pos = selection.getCenter().setComponents(selection.getCenter().x(), selection.getMinimumY(), selection.getCenter().z()).add(dir.multiply((biggestSide / 2) + 3).toVector3()).toBlockPoint();
            // The grid always grows toward +x and +z from its corner, so facing +x or +z only
            // needs a sideways shift of half the size; e.g. size 10 facing +x gives the corner at
            // pos minus 5 on z.
            if ((dir.x()>=0 && dir.z()>=0)) {
                BlockVector3 cornerpos = pos.add(-dir.z() * (dimensions / 2), 0, -dir.x() * (dimensions / 2));
                for (int i = 0; i < out.length; i++) {
                    // Both loops use out.length, so the output is taken to be square; the first
                    // index runs along x and the second along z.
                    for (int i2 = 0; i2 < out.length; i2++) {
                        session.setBlock(cornerpos.add(i2, 0, i), out[i2][i]);
                    }
                }
            } else {
                // Facing a negative axis, the corner is moved a full size back along that axis so
                // the grid still lies ahead; e.g. size 10 facing -x gives pos plus (-10, 0, -5).
                BlockVector3 cornerpos = pos.add(dir.multiply(dimensions));
                cornerpos = cornerpos.add(dir.z() * (dimensions / 2), 0, dir.x() * (dimensions / 2));
                for (int i = 0; i < out.length; i++) {
                    for (int i2 = 0; i2 < out.length; i2++) {
                        session.setBlock(cornerpos.add(i2, 0, i), out[i2][i]);
                    }
                }
            }
            Main.main.toolUsed();
        } else {
            // After five failed seeds, nothing is placed and the player gets a chat message
            // instead.
            Bukkit.getPlayer(p.getUniqueId()).sendMessage("Could not run Wave Function Collapse, your selection is too complex!");
        }
    }

    @Command(
            aliases = {"/wavefc", "/wfc"},
            desc = "Creates a Wave Function Collapse with your selection",
            name = "wfc"
    )
    @CommandPermissions("garnetor.tool.wfc")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void wfc(Player player, @Selection Region region, EditSession editSession,
                    @Arg(desc = "size") int size,
                    @Arg(desc = "symmetry", def = "6") int symmetry,
                    @Arg(desc = "sample", def = "0") int sample,
                    @Switch(name = 's', desc = "The -s flag makes it assume your selection is seamless.") boolean seamless) {

        if (!(region instanceof CuboidRegion)) {
            player.printError("//wfc only works with cuboid selections");
            return;
        }
        // Width and length must each be between 5 and 50 inclusive; height is not checked.
        if (region.getWidth()<5 || region.getLength()<5) {
            player.printError(Main.prefix+ChatColor.RED+"Region is too small! (5x5 minimum)");
            return;
        }
        if (region.getWidth()>50 || region.getLength()>50) {
            player.printError(Main.prefix+ChatColor.RED+"Region is too big! (50x50 maximum)");
            return;
        }

        // size becomes the output dimensions, sample the sample size (0 selects the default) and
        // symmetry the innersize argument.
        wfc(editSession, (CuboidRegion) region, size, sample, symmetry, seamless);
        // The count covers every block the EditSession changed, including the whole output grid.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
    }
}
