/*
 * Scales the blocks of the player's selection about its center by a factor given as a command
 * argument. Every block in the selection is read and set to air. Its offset from the center is
 * multiplied by the scale and kept in a map. The stored states are then written at their new
 * positions, each one filling a larger cube when the scale is above 1.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class ResizeHandler {
   private final WorldEdit worldEdit;

   public ResizeHandler(WorldEdit worldEdit) {
      this.worldEdit = worldEdit;
   }
   @Command(
           name = "Resize",
           aliases = {"/resize"},
           desc = "Resizes all the blocks in a selection"
   )
   @CommandPermissions({"garnetor.tool.resize"})
   @Logging(Logging.LogMode.REGION)
   @Confirm(Confirm.Processor.REGION)
   public void resize(Player WEplayer, @Selection Region region, EditSession session,
                      @Arg(desc = "scale") Double scale,
                      @Switch(name = 'a', desc = "The -a flag makes it also resize air.") boolean resizeAir
   ) throws WorldEditException {
      org.bukkit.entity.Player player = Bukkit.getPlayer(WEplayer.getUniqueId());
      if(scale > 50) {
         player.sendMessage("Your scale has been restricted to 50");
      }
      // Clamps the scale to the range 0.001 to 50, so 80 becomes 50 after the warning above and 0
      // becomes 0.001.
      scale = Math.max(0.001,Math.min(50,scale.doubleValue()));
      // Below 1 the factor is lowered slightly, so 0.5 becomes 0.4999 and an offset of 1.5 scales
      // to about 0.74985 instead of exactly 0.75.
      if(scale < 1){
         scale -=0.0001;
      }
      Main.main.toolUsed();
      var l1 = region.getBoundingBox().getMinimumPoint().toVector3();
      var l2 = region.getBoundingBox().getMaximumPoint().toVector3();
      var center = Math3D.getCenter(l1, l2.add(1D, 1D, 1D));
      // For an even size along an axis, that axis of the center is moved onto the middle of a
      // block by taking its block coordinate plus 0.5.
      if (region.getHeight() % 2 == 0) {
         center = center.setComponents(center.getX(), center.getBlockY() + 0.5D, center.getZ());
      }
      if (region.getWidth() % 2 == 0) {
         center = center.setComponents(center.getBlockX() + 0.5D, center.getY(), center.getZ());
      }
      if (region.getLength() % 2 == 0) {
         center = center.setComponents(center.getX(), center.getY(), center.getBlockZ() + 0.5D);
      }
      HashMap<Vector3, BlockState> placeBlock = new HashMap<>();
      SelectionIterator sI = new SelectionIterator(l1, l2);
      for (int x = 0; x < sI.size(); x++) {
         Vector3 v = sI.next().add(0.5D, 0.5D, 0.5D);
         // The iterator walks the bounding box, so for a non-cuboid selection only points inside
         // the region are used. Each of them is cleared before air is skipped, so every block in
         // the region becomes air even when -a leaves it uncopied.
         if (region.contains(v.toBlockPoint())) {
            BlockState state = session.getBlock(v.toBlockPoint());
            session.setBlock(v.toBlockPoint(), BlockTypes.AIR);
            if (state.isAir() && !resizeAir) continue;
            // Offsets that become equal after scaling replace one another in the map. With a scale
            // below 1, several distinct keys can still round to the same block, and there the last
            // one written wins.
            Vector3 block = v.subtract(center).multiply(scale);
            placeBlock.put(block, state);
         }
      }
      for (Vector3 v : placeBlock.keySet()) {
         // Above 1, each scaled point fills the span from itself to scale-1 further along every
         // axis, so with scale 3 one source block covers a cube rather than a single block.
         if (scale > 1) {
            for (var vec : Math3D.blocksBetweenTwoPoints(v.add(center), v.add(center).add(scale-1,scale-1,scale-1))){
               session.setBlock(vec.toBlockPoint(), placeBlock.get(v));
            }
         } else {
            session.setBlock(v.add(center).toBlockPoint(), placeBlock.get(v));
         }
      }
      WEplayer.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block",session.getBlockChangeCount()));
   }
}
