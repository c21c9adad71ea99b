/*
 * Copies each block of the selection around a vertical axis through a center point, in evenly
 * spaced angle steps between a start angle and an end angle, optionally rising by a fixed height
 * over the steps. The command method takes the center from the block the player stands in and
 * passes the selection bounds to the static revolve, which does the work on the edit session. For
 * each solid block, revolve records the block's offset from the center, plus extra offsets leaning
 * towards matching horizontal neighbours. It then places those offsets rotated at each step: as
 * single blocks with their facing, rotation and axis states turned, or as lines joining steps for
 * the -p and -s flags. A set of placed positions, shared by every block and step, keeps the first
 * block written at each position.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class RevolveHandler {
   private final WorldEdit worldEdit;

   public RevolveHandler(WorldEdit worldEdit) {
      this.worldEdit = worldEdit;
   }
   /**
    * Source blocks are never cleared here; with start 0, the first step writes each block back
    * onto its own position, since that step adds no rotation.
    */
   public static void revolve(EditSession session, Region region, int amount, int start, int end, double height, boolean poly, boolean startFlag, boolean reverse, Vector3 l1, Vector3 l2, Vector3 center) throws MaxChangedBlocksException {
      // The set is shared across all source blocks and all steps, so once a position holds a block
      // no later point can replace it within this call.
      Set<BlockVector3> vectorSet = new HashSet<>();
      // each block is stored as its offset from the center and then placed again at every rotation step
      //here is where we extract the blocks in our selection
      SelectionIterator sI = Math3D.getIterator(l1, l2);
      for (int y = 0; y < sI.size(); y++) {
         Vector3 v = sI.next();
         if (region.contains(v.toBlockPoint())){
            // The cache is rebuilt for each source block, so the rotation steps below run once per
            // block and only over that block's offsets. An air block leaves it empty and places
            // nothing.
            HashMap<Vector3, BlockState> cache = new HashMap<>();
            BlockState b = session.getBlock(v.toBlockPoint());
            if (b.getBlockType() != BlockTypes.AIR) {
               // The key is the center minus the block's middle, so it points from the block
               // towards the center; the placement code subtracts it back out.
               cache.put(Vector3.at(center.getX()-(v.getX() + 0.5D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.5D)), b);
               // for every horizontal neighbour of the same block type, add an extra point part way towards it
               Vector3 check = v.add(-1D, 0.0D, -1D);
               // Each extra key is shifted 0.15 from the block's middle towards that neighbour,
               // using 0.35 or 0.65 in place of 0.5. The neighbour test uses the bounding box, so
               // a matching block outside a non-cuboid region still counts.
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.35D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.35D)), b);
               check = v.add(-1D, 0.0D, 0.0D);
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.35D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.5D)), b);
               check = v.add(-1D, 0.0D, 1D);
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.35D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.65D)), b);
               check = v.add(0.0D, 0.0D, -1D);
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.5D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.35D)), b);
               check = v.add(0.0D, 0.0D, 1D);
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.5D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.65D)), b);
               check = v.add(1D, 0.0D, -1D);
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.65D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.35D)), b);
               check = v.add(1D, 0.0D, 0.0D);
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.65D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.5D)), b);
               check = v.add(1D, 0.0D, 1D);
               if (Math3D.checkInside(check, l1, l2) && session.getBlock(check.toBlockPoint()).getBlockType() == b.getBlockType())
                  cache.put(Vector3.at(center.getX()-(v.getX() + 0.65D), center.getY()-(v.getY() + 0.5D), center.getZ()-(v.getZ() + 0.65D)), b);
            }
            //degree value of each angle and the rotation will be evenly spaced
            double everyDegrees = (double) (end - start) / amount;
            // With start 0, end 360 and amount 4, the steps are 0, 90, 180 and 270 degrees, so the
            // end angle itself is not reached by a step. -r negates the step to give 0, -90, -180
            // and -270. With an amount of 0 or less, the loop below does not run.
            if (reverse) everyDegrees *= -1D;
            //rotate the amount of times specified by the user and then place the blocks where they need to be
            for (int x = 0; x < amount; x++) {
               // When both -s and -p are given, -s is used.
               if (poly || startFlag) {
                  if (startFlag) {
                     // Each point joins its position at this step to its position at the start
                     // angle one height step higher, so every step is tied back to the start by a
                     // line.
                     double degrees = (everyDegrees * x) + start;
                     double radian = Math3D.getRadian(degrees);
                     double xDistance = Math.sin(radian);
                     double zDistance = Math.cos(radian);
                     double radian2 = Math3D.getRadian(start);
                     double xDistance2 = Math.sin(radian2);
                     double zDistance2 = Math.cos(radian2);
                     for (Vector3 rl : cache.keySet()) {
                        Vector3 vector1 = center;
                        vector1 = vector1.add(-zDistance * rl.getX(), -rl.getY(), -xDistance * rl.getX());
                        // Each step is raised by height / amount times the step index, so height 8
                        // with amount 4 lifts the steps by 0, 2, 4 and 6.
                        vector1 = vector1.add(xDistance * rl.getZ(), height / amount * x, -zDistance * rl.getZ());
                        Vector3 vector2 = center;
                        vector2 = vector2.add(-zDistance2 * rl.getX(), -rl.getY(), -xDistance2 * rl.getX());
                        vector2 = vector2.add(xDistance2 * rl.getZ(), height / amount * (x + 1), -zDistance2 * rl.getZ());
                        // Line points in both this and the polygon branch keep their block state
                        // as stored, with no facing, rotation or axis change.
                        BlockState state = cache.get(rl);
                        for (Vector3 ve : Math3D.line(vector1, vector2)) {
                           ve = Vector3.at(ve.getX(), ve.getY(), ve.getZ());
                           if (!vectorSet.contains(ve.toBlockPoint())) {
                              vectorSet.add(ve.toBlockPoint());
                              session.setBlock(ve.toBlockPoint(), state);
                           }
                        }
                     }
                  } else if (poly) {
                     double degrees = (everyDegrees * x) + start;
                     double radian = Math3D.getRadian(degrees);
                     double xDistance = Math.sin(radian);
                     double zDistance = Math.cos(radian);
                     // The second angle is the next step's angle, so the lines join consecutive
                     // steps. The last step reaches start plus amount times the step, which is the
                     // end angle.
                     double radian2 = Math3D.getRadian((everyDegrees * (x + 1)) + start);
                     double xDistance2 = Math.sin(radian2);
                     double zDistance2 = Math.cos(radian2);
                     for (Vector3 rl : cache.keySet()) {
                        Vector3 vector1 = center;
                        vector1 = vector1.add(-zDistance * rl.getX(), -rl.getY(), -xDistance * rl.getX());
                        vector1 = vector1.add(xDistance * rl.getZ(), height / amount * x, -zDistance * rl.getZ());
                        Vector3 vector2 = center;
                        vector2 = vector2.add(-zDistance2 * rl.getX(), -rl.getY(), -xDistance2 * rl.getX());
                        vector2 = vector2.add(xDistance2 * rl.getZ(), height / amount * (x + 1), -zDistance2 * rl.getZ());
                        BlockState state = cache.get(rl);
                        for (Vector3 ve : Math3D.line(vector1, vector2)) {
                           ve = Vector3.at(ve.getX(), ve.getY(), ve.getZ());
                           if (!vectorSet.contains(ve.toBlockPoint())) {
                              vectorSet.add(ve.toBlockPoint());
                              session.setBlock(ve.toBlockPoint(), state);
                           }
                        }
                     }
                  }
               } else {
                  double degrees = (everyDegrees * x) + start; //get the rotation
                  double radian = Math3D.getRadian(degrees); //convert to radian
                  double xDistance = Math.sin(radian); //get the xz coords for the x
                  double zDistance = Math.cos(radian); //get the xz coords for the z
                  for (Vector3 rl : cache.keySet()) { //rotate the block
                     Vector3 vector = center;
                     // The two adds give center + (-cos*x + sin*z, -y + lift, -sin*x - cos*z) for
                     // the stored offset (x, y, z). At 0 degrees sin is 0 and cos is 1, so the
                     // result is the block's own middle again.
                     vector = vector.add(-zDistance * rl.getX(), -rl.getY(), -xDistance * rl.getX());
                     vector = vector.add(xDistance * rl.getZ(), (height / amount) * x, -zDistance * rl.getZ());
                     vector = Vector3.at(vector.getX(), vector.getY(), vector.getZ());
                     if (!vectorSet.contains(vector.toBlockPoint())) {//skip positions that were already placed
                        boolean set = false;
                        vectorSet.add(vector.toBlockPoint());
                        BlockState blockState = cache.get(rl);
                        // Only the FACING, ROTATION and AXIS properties are turned by the step's
                        // angle, through the Math3D helpers. A state with none of them is placed
                        // unchanged through the set flag below.
                        for (Property key : blockState.getStates().keySet()) {
                           PropertyKey propertyKey = key.getKey();
                           if (propertyKey == PropertyKey.FACING) {
                              Direction state = (Direction) blockState.getState(PropertyKey.FACING);
                              session.setBlock(vector.toBlockPoint(), blockState.with(PropertyKey.FACING, Math3D.getAddedDirection(state, degrees)).applyBlock(vector.toBlockPoint()));
                              set = true;
                           }else if (propertyKey == PropertyKey.ROTATION) {
                              session.setBlock(vector.toBlockPoint(), blockState.with(PropertyKey.ROTATION, Math3D.getAddedRotation(blockState.getState(PropertyKey.ROTATION), degrees)).applyBlock(vector.toBlockPoint()));
                              set = true;
                           }else if (propertyKey == PropertyKey.AXIS) {
                              session.setBlock(vector.toBlockPoint(), blockState.with(PropertyKey.AXIS, Math3D.getAddedAxis(blockState.getState(PropertyKey.AXIS), degrees)));
                              set = true;
                           }
                        }
                        if (!set)session.setBlock(vector.toBlockPoint(), blockState);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The defaults are start 0, end 360 and height 0, so an amount of 8 given alone places eight
    * copies 45 degrees apart at the same height.
    */
   @Command(
           name = "/revolve",
           aliases = {"/rev"},
           desc = "Revolves selection around location"
   )
   @CommandPermissions({"garnetor.tool.revolve"})
   @Logging(Logging.LogMode.REGION)
   @Confirm(Confirm.Processor.REGION)
   public void revolve(Player WEplayer, @Selection Region region, EditSession session,
                       @Arg(desc = "amount") int amount,
                       @Arg(desc = "start", def = "0") int start,
                       @Arg(desc = "end", def = "360") int end,
                       @Arg(desc = "heightDiff", def = "0") double height,
                       @Switch(name = 'p', desc = "The -p flag creates regular polygon rotations.") boolean poly,
                       @Switch(name = 's', desc = "The -s flag connects all points to the start") boolean startFlag,
                       @Switch(name = 'r', desc = "The -r flag reverses rotation.") boolean reverse
   ) throws WorldEditException {
      // The Bukkit player is used only for its location, whose block coordinates plus 0.5 give the
      // middle of the block the player stands in as the center of the revolution.
      org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());
      var l1 = region.getBoundingBox().getMinimumPoint().toVector3();
      var l2 = region.getBoundingBox().getMaximumPoint().toVector3();
      Location loc = player.getLocation();
      Vector3 center = Vector3.at(loc.getBlockX()+.5D, loc.getBlockY()+.5D, loc.getBlockZ()+.5D);
      Main.main.toolUsed();
      revolve(session, region, amount, start, end, height, poly, startFlag, reverse, l1, l2, center);
      WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block",session.getBlockChangeCount()));
   }

}
