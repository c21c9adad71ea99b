/*
 * Implements //wfc. The command validates a cuboid selection and then runs a
 * wave-function-collapse generator that samples the selected blocks. It retries the collapse up to
 * a size-dependent number of times and, on success, writes the square result as one layer beside
 * the selection in the direction the player faces. WFCOptions supplies the extra validation, the
 * attempt count and the failure text. The command method does the checks, and the static wfc does
 * the generation and placement into the same edit session.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.wfc.WfcGenerator;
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

import org.bukkit.ChatColor;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

/**
 * Declares this class as a piston command container whose generated registration also implements
 * the permission-condition Registration, like the hand-built registration classes.
 */
@CommandContainer(
  superTypes = {CommandPermissionsConditionGenerator.Registration.class}
)
public class WFCHandler {
    private final WorldEdit worldEdit;

    public WFCHandler(final WorldEdit worldEdit) {
        // Fails immediately on a null WorldEdit instead of leaving the field null.
        Preconditions.checkNotNull(worldEdit);
        this.worldEdit = worldEdit;
    }
    public static void wfc(final EditSession session, final CuboidRegion region, final int size, final int sample, final int symmetry, final boolean seamless) {
        final Random random = new Random();
        // The cast requires the session's actor to be a Player, and that player's facing sets the
        // paste direction.
        final Player actor = (Player)session.getActor();
        final BlockVector3 direction = Geometry.facingOf(actor).vector();
        // shortSide ends up as the smaller of width and length.
        int shortSide = region.getWidth();
        if (region.getLength() < shortSide) {
            shortSide = region.getLength();
        }
        int longSide = region.getWidth();
        if (region.getLength() > shortSide) {
            longSide = region.getLength();
        }
        // Without an explicit sample size, derive one from the shorter side
        int choicesOptionBar = sample;
        // For example, shortSide 20 gives 2 + 1 + 1 = 4, shortSide 8 stays at 2, and shortSide 31
        // reaches 5; any non-zero sample is used unchanged.
        if (sample == 0) {
            choicesOptionBar = 2;
            if (shortSide > 8) {
                ++choicesOptionBar;
            }
            if (shortSide > 15) {
                ++choicesOptionBar;
            }
            if (shortSide > 30) {
                ++choicesOptionBar;
            }
        }
        // The requested size is passed for both output dimensions, so the result is a square grid.
        final WfcGenerator wfc = new WfcGenerator(session, region, choicesOptionBar, size, size, seamless, true, symmetry, 0);
        boolean success = false;
        final int count = WFCOptions.attemptsFor(size);
        // Each attempt gets a fresh random seed, and the loop stops at the first successful
        // collapse or after count tries.
        for (int i = 0; i < count && !success; ++i) {
            success = wfc.tryCollapse(random.nextInt(), 0);
        }
        if (success) {
            final BlockState[][] blockStates = wfc.getResult();
            // The base point is the selection centre in x and z at its lowest y, pushed out along
            // the facing by longSide / 2 + 3; for example, longSide 20 gives a shift of 13 blocks.
            final BlockVector3 pasteLoc = region.getCenter()
      .setComponents(region.getCenter().x(), region.getMinimumY(), region.getCenter().z())
      .add(direction.multiply(longSide / 2 + 3).toVector3())
      .toBlockPoint();
            BlockVector3 pasteLoc2;
            // For a negative facing, the corner moves a further size blocks out so the square
            // still extends away from the selection. For example, with facing (-1,0,0) and size
            // 10, the corner shifts by (-10,0,0) and then (0,0,-5). A positive facing only shifts
            // sideways: facing (1,0,0) gives (0,0,-5), centring the square across the facing line.
            if (direction.x() < 0 || direction.z() < 0) {
                pasteLoc2 = pasteLoc.add(direction.multiply(size));
                pasteLoc2 = pasteLoc2.add(
      direction.z() * (size / 2),
      0,
      direction.x() * (size / 2)
    );
            } else {
                pasteLoc2 = pasteLoc.add(
      -direction.z() * (size / 2),
      0,
      -direction.x() * (size / 2)
    );
            }
            // Both loop bounds use blockStates.length, and the first index of blockStates is
            // placed along world x, the second along z, all on one y level.
            for (int x = 0; x < blockStates.length; ++x) {
                for (int z = 0; z < blockStates.length; ++z) {
                    session.setBlock(pasteLoc2.add(z, 0, x), blockStates[z][x]);
                }
            }
            Main.main.toolUsed();
        } else {
            // The failure text is built from the size, the effective sample, the symmetry, the
            // seamless flag and the number of attempts made.
            actor.printError(Main.prefix + ChatColor.RED + WFCOptions.failureMessage(size, choicesOptionBar, symmetry, seamless, count));
        }
    }

    @Command(
    name = "wfc",
    aliases = {"/wavefc", "/wfc"},
    desc = "Creates a Wave Function Collapse with your selection"
  )
    @CommandPermissions("garnetor.tool.wfc")
    @Logging(Logging.LogMode.REGION)
    @Confirm(Confirm.Processor.REGION)
    public void wfc(
        final Player player,
        @Selection final Region selection,
        final EditSession editSession,
        @Arg(desc = "size") final int sideLength,
        @Arg(desc = "symmetry", def = "6") int symmetry,
        @Arg(desc = "sample", def = "0") final int sample,
        @Switch(name = 's', desc = "The -s flag makes it assume your selection is seamless.") final boolean seamless) {
    // Rejected before the cast to CuboidRegion when wfc is called.
    if (!(selection instanceof CuboidRegion)) {
      player.printError("//wfc only works with cuboid selections");
      return;
    }
    // Each horizontal side must be between 5 and 50 inclusive; for example, a 4 by 20 selection
    // fails here, and 51 by 10 fails at the next check.
    if (selection.getWidth() < 5 || selection.getLength() < 5) {
      player.printError(Main.prefix + ChatColor.RED + "Region is too small! (5x5 minimum)");
      return;
    }
    if (selection.getWidth() > 50 || selection.getLength() > 50) {
      player.printError(Main.prefix + ChatColor.RED + "Region is too big! (50x50 maximum)");
      return;
    }
    // A null result means the combination of dimensions and options passed WFCOptions' checks.
    final String invalid = WFCOptions.validationError(selection.getWidth(), selection.getLength(), sideLength, symmetry, sample, seamless);
    if (invalid != null) {
      player.printError(Main.prefix + ChatColor.RED + invalid);
      return;
    }
    wfc(editSession, (CuboidRegion)selection, sideLength, sample, symmetry, seamless);
    // Reports how many blocks the edit session changed, which is zero when the collapse failed.
    player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
  }
}
