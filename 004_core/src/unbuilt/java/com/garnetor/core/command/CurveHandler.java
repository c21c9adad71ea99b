/*
 * Builds block shapes along curves drawn through a player's selection: sagging ropes or bridges
 * between two cuboid corners, spikes made of blocks within a radius of points on the curve, dashed
 * lines, roads and arches. Each command turns the selection into control points and samples
 * BezierSpline.bezier at fractions x/max of the curve, or Math3D.line for the spike command's
 * straight mode. It collects the resulting block positions and only then writes them through the
 * EditSession and reports its change count. When the fill is a single slab block, positions go
 * into a SlabPosition map instead, so that a top and a bottom half landing in the same block merge
 * into a full one. The class keeps no state between calls, and arches take their column depths
 * from calcArchHeight.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.enums.SlabPosition;
import com.garnetor.core.util.Math3D;
import com.garnetor.core.util.OpenSimplexNoise;
import com.garnetor.core.util.curve.BezierSpline;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.ConvexPolyhedralRegion;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = {CommandPermissionsConditionGenerator.Registration.class})
public class CurveHandler
{

   // Only rejects a null WorldEdit, through Guava's NullPointerException. The instance is not
   // kept, since every command receives its player, selection, pattern and EditSession as
   // parameters.
   public CurveHandler(WorldEdit we)
   {
      Preconditions.checkNotNull(we);
   }

   // Fits a three-point curve between the cuboid's two corners, lowers its middle control point
   // until the curve is at least ropeSize long, then samples it densely. A width of 1, the
   // default, gives a one-block line, with corner fillers for fence-like blocks. Any other width
   // places a horizontal strip across each sample. extraLength is a percentage added to the
   // end-to-end distance.
   @Command(name = "rope", aliases = { "/rope", "/bridge" }, desc = "Creates ropes and bridges.")
   @CommandPermissions("garnetor.tool.rope")
   @Logging(Logging.LogMode.REGION)
   @Confirm(Confirm.Processor.REGION)
   public void ropeCommand(Player player, @Selection Region region, @Arg(desc = "block") Pattern fill, EditSession editSession, @Arg(desc = "extra length %", def = "5") double extraLength, @Arg(desc = "width", def = "1") double width) throws MaxChangedBlocksException
   {
      // The Bukkit player is looked up by the WorldEdit player's UUID and is used only to send
      // chat messages.
      org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
      // Only a cuboid selection offers the two corner points used as the rope's ends; any other
      // selection shape ends the command after a message.
      if (!(region instanceof CuboidRegion))
      {
         bukkitPlayer.sendMessage(Main.prefix + "//rope only works with cuboid selections");
         return;
      }
      // Number of curve samples, assigned only once the ends are known to be far enough apart.
      int max;
      // Set for block types whose names contain fence, wall or bars. In the single-width, non-slab
      // path it adds a filler block wherever two consecutive samples fall in blocks that differ on
      // more than one axis.
      boolean fence = false;
      // Switches collection from the locs set to the locations map, so that each block records
      // which slab half the curve passed through.
      boolean moreDetailed = false;
      BlockStateHolder bottomBlock = new BaseBlock(44, 0);
      BlockStateHolder topBlock = new BaseBlock(44, 8);
      BlockStateHolder fullBlock = new BaseBlock(43, 0);
      // Maps each touched block to the half it occupies. A later hit on the other half upgrades
      // the entry to FULL, and a FULL entry is never changed back.
      HashMap<BlockVector3, SlabPosition> locations = new HashMap<BlockVector3, SlabPosition>();

      // Only a pattern that is a single block state can be inspected; any other pattern is placed
      // unchanged through locs.
      if (fill instanceof BlockStateHolder)
      {
         BlockStateHolder block = (BlockStateHolder) fill;
         BlockType type = ((BlockStateHolder) fill).getBlockType();
         // Matching is done on the lower-cased type name, so any type whose name contains slab
         // enables slab mode. The three variants are the same block with its type property set to
         // bottom, top and double.
         if (type.toString().toLowerCase().contains("slab"))
         {
            bottomBlock = block.with(PropertyKey.TYPE, "bottom");
            topBlock = block.with(PropertyKey.TYPE, "top");
            fullBlock = block.with(PropertyKey.TYPE, "double");
            moreDetailed = true;
         }
         // Checked independently of the slab test, so a type matching both sets both flags; fence
         // only matters while moreDetailed stays false.
         if (type.toString().toLowerCase().contains("fence") || type.toString().toLowerCase().contains("wall") || type.toString().toLowerCase().contains("bars"))
         {
            fence = true;
         }
      }

      LinkedList<Vector3> vectors = new LinkedList<>();
      CuboidRegion cregion = (CuboidRegion) region;
      // Adding 0.5 on every axis puts the ends at block centres, and toBlockPoint floors them back
      // to the selected blocks.
      Vector3 start = cregion.getPos1().toVector3().add(0.5D, 0.5D, 0.5D);
      Vector3 end = cregion.getPos2().toVector3().add(0.5D, 0.5D, 0.5D);

      // Shifting by 0.25 makes the default width of 1 exactly 0.75, which the test below uses to
      // pick the one-block path. Any other width gives a strip 0.25 narrower than asked; for
      // example, 3 becomes 2.75.
      width -= 0.25D;
      // Ends 4 blocks apart or closer skip the whole build and only get a message.
      if (start.distance(end) > 4D)
      {
         Vector3 center = Math3D.getCenter(start, end);
         // modifier grows with steepness: for ends 10 apart in height and 20 apart in total, 10 /
         // 20 * 0.75 = 0.375.
         double heightDifference = Math.abs(start.getY() - end.getY());
         double modifier = heightDifference / start.distance(end);
         modifier *= 0.75D;

         // The middle point moves that fraction of the way from the midpoint toward the lower end,
         // so a steep rope sags nearer its low side. With equal end heights it stays at the
         // midpoint.
         if (end.getY() > start.getY())
         {
            center = center.add(start.subtract(center).multiply(modifier));
         }
         else if (start.getY() > end.getY())
         {
            center = center.add(end.subtract(center).multiply(modifier));
         }

         // The target length is the end distance scaled by (100 + extraLength - 7) percent. For
         // ends 20 apart, the default 5 gives 20 * 0.98 = 19.6, and 20 gives 20 * 1.13 = 22.6.
         double ropeSize = ((start.distance(end) / 100D) * (100D + extraLength - 7D));
         Set<BlockVector3> locs = new HashSet<>();
         // The Bukkit world with the player's world name is passed to every BezierSpline call.
         World world = Bukkit.getWorld(player.getWorld().getName());
         int size = 0;

         // lower the middle control point until the curve is long enough
         while (true)
         {
            // The list is cleared and rebuilt each pass because BezierSpline reads all of it.
            // After the loop it holds start, the final middle point and end, which all later
            // sampling uses.
            vectors.clear();
            vectors.add(start);
            center = center.add(0D, -0.2D, 0D);
            vectors.add(center);
            vectors.add(end);
            // curveLength returns an int, so the comparison with ropeSize is made against a
            // whole-number length.
            size = BezierSpline.curveLength(vectors, world);
            if (size >= ropeSize) break;
         }

         // Takes 100 samples per unit of ropeSize, for example 1960 for 19.6, so consecutive
         // samples lie far closer together than one block and rarely skip one.
         max = (int) (ropeSize * 100D);

         // Exact equality holds only when width was given as 1, since 1 - 0.25 is exactly
         // representable as a double.
         if (width == 0.75D)
         {
            // vLast is the block of the previous sample; each new block is compared with it to
            // decide on fence fillers.
            BlockVector3 vLast = start.toBlockPoint();
            BlockVector3 vNext;
            boolean isTop;
            BlockVector3 bottom;
            BlockVector3 top;

            for (int x = 0; x < max; ++x)
            {
               // The parameter runs from 0 up to (max - 1) / max, so it stays below 1.
               Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);

               if (!moreDetailed)
               {
                  vNext = v.toBlockPoint();
                  locs.add(vNext);
                  if (fence)
                  {
                     // changes is the taxicab distance between the previous and current blocks.
                     // Above 1, the curve stepped diagonally and the two blocks touch only at an
                     // edge or a corner.
                     int changes = Math.abs(vLast.getBlockX() - vNext.getBlockX()) + Math.abs(vLast.getBlockY() - vNext.getBlockY()) + Math.abs(vLast.getBlockZ() - vNext.getBlockZ());
                     if (changes > 1)
                     {
                        // Each filler comes from nudging the sample 0.025 back along one changed
                        // axis, which lands it in the neighbouring block on the old side. Axes are
                        // tried in X, Y, Z order. A two-axis step stops after the first filler,
                        // and a three-axis step gets one filler per axis. Example: vLast (0,0,0),
                        // vNext (1,0,1) and v (1.01,0.5,1.01) give an X nudge to (0.985,0.5,1.01),
                        // which adds block (0,0,1).
                        boolean fixed = false;
                        double diffX = vNext.getBlockX() - vLast.getBlockX();
                        double diffY = vNext.getBlockY() - vLast.getBlockY();
                        double diffZ = vNext.getBlockZ() - vLast.getBlockZ();
                        if (diffX != 0D)
                        {
                           locs.add(v.add(-0.025D * diffX, 0D, 0D).toBlockPoint());
                           if (changes == 2)
                           {
                              fixed = true;
                           }
                        }
                        if (diffY != 0D && !fixed)
                        {
                           locs.add(v.add(0D, -0.025D * diffY, 0D).toBlockPoint());
                           if (changes == 2)
                           {
                              fixed = true;
                           }
                        }
                        if (diffZ != 0D && !fixed)
                        {
                           locs.add(v.add(0D, 0D, -0.025D * diffZ).toBlockPoint());
                        }
                        vLast = vNext;
                     }
                     else
                     {
                        vLast = vNext;
                     }
                  }
               }
               else
               {
                  // For negative y the remainder is negative, so the test flips. y -0.3 gives -0.3
                  // > -0.5 and counts as the upper half of block -1, matching its position 0.7
                  // inside that block; y 70.6 gives 0.6 and is also upper.
                  isTop = false;

                  if (v.getY() < 0)
                  {
                     isTop = ((v.getY() % 1) > -0.5D);
                  }
                  else
                  {
                     isTop = ((v.getY() % 1) >= 0.5D);
                  }

                  // In the upper half, a missing entry becomes TOP and an existing BOTTOM becomes
                  // FULL; an existing TOP or FULL is left alone. The variable named bottom holds
                  // the whole block position.
                  if (isTop)
                  {
                     bottom = BlockVector3.at(v.getBlockX(), v.getBlockY(), v.getBlockZ());
                     if (locations.containsKey(bottom))
                     {
                        if (locations.get(bottom).equals(SlabPosition.BOTTOM))
                        {
                           locations.put(bottom, SlabPosition.FULL);
                        }
                     }
                     else
                     {
                        locations.put(bottom, SlabPosition.TOP);
                     }
                  }
                  else
                  {
                     // This mirrors the upper case: a missing entry becomes BOTTOM, and an
                     // existing TOP becomes FULL.
                     top = BlockVector3.at(v.getBlockX(), v.getBlockY(), v.getBlockZ());
                     if (locations.containsKey(top))
                     {
                        if (locations.get(top).equals(SlabPosition.TOP))
                        {
                           locations.put(top, SlabPosition.FULL);
                        }
                     }
                     else
                     {
                        locations.put(top, SlabPosition.BOTTOM);
                     }
                  }
               }
            }
         }
         else
         {
            // Wide ropes use one fixed horizontal cross-direction for the whole curve,
            // perpendicular to the start-to-end line in the XZ plane. diffXZ is the horizontal
            // distance, measured with end moved to start's height.
            double diffX = end.getX() - start.getX();
            double diffZ = end.getZ() - start.getZ();
            double diffXZ = start.distance(end.setComponents(end.getX(), start.getY(), end.getZ()));

            // The offsets are the vector (-diffZ, diffX) / diffXZ times width/2, and its negative.
            // Example: ends (0,64,0) and (10,64,0) with width 3, now 2.75, give xStart 0, zStart
            // 1.375, xEnd 0 and zEnd -1.375, a strip across Z centred on each sample.
            double xStart = (diffZ / diffXZ) * (-width / 2D);
            double zStart = (diffX / diffXZ) * (width / 2D);
            double xEnd = (diffZ / diffXZ) * (width / 2D);
            double zEnd = (diffX / diffXZ) * (-width / 2D);
            boolean isTop;
            BlockVector3 bottom;
            BlockVector3 top;

            for (int x = 0; x < max; ++x)
            {
               Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);
               if (!moreDetailed)
               {
                  // lineBlocks gives the block positions between the two offset points, and the
                  // set drops repeats from neighbouring samples.
                  locs.addAll(Math3D.lineBlocks(v.add(xStart, 0, zStart), v.add(xEnd, 0, zEnd)));
               }
               else
               {
                  for (BlockVector3 vec : Math3D.lineBlocks(v.add(xStart, 0, zStart), v.add(xEnd, 0, zEnd)))
                  {
                     // The half is judged from the curve point v rather than from each strip
                     // block; both strip ends share v's height.
                     isTop = false;

                     if (v.getY() < 0)
                     {
                        isTop = ((v.getY() % 1) > -0.5D);
                     }
                     else
                     {
                        isTop = ((v.getY() % 1) >= 0.5D);
                     }

                     if (isTop)
                     {
                        bottom = BlockVector3.at(vec.getBlockX(), vec.getBlockY(), vec.getBlockZ());
                        if (locations.containsKey(bottom))
                        {
                           if (locations.get(bottom).equals(SlabPosition.BOTTOM)) locations.put(bottom, SlabPosition.FULL);
                        }
                        else
                        {
                           locations.put(bottom, SlabPosition.TOP);
                        }
                     }
                     else
                     {
                        top = BlockVector3.at(vec.getBlockX(), vec.getBlockY(), vec.getBlockZ());
                        if (locations.containsKey(top))
                        {
                           if (locations.get(top).equals(SlabPosition.TOP)) locations.put(top, SlabPosition.FULL);
                        }
                        else
                        {
                           locations.put(top, SlabPosition.BOTTOM);
                        }
                     }
                  }
               }
            }
         }

         // Writing starts only after sampling ends, so duplicates are already merged and each
         // block is set once with its final slab state.
         if (!moreDetailed)
         {
            for (BlockVector3 v : locs)
            {
               editSession.setBlock(v, fill);
            }
         }
         else
         {
            SlabPosition pos;
            for (BlockVector3 v : locations.keySet())
            {
               pos = locations.get(v);
               // Entries only ever hold FULL, TOP or BOTTOM, so the last branch places bottom
               // slabs.
               if (pos.equals(SlabPosition.FULL))
               {
                  editSession.setBlock(v, fullBlock);
               }
               else if (pos.equals(SlabPosition.TOP))
               {
                  editSession.setBlock(v, topBlock);
               }
               else
               {
                  editSession.setBlock(v, bottomBlock);
               }
            }
         }

         // Reports the session's block change count to the player.
         bukkitPlayer.sendMessage(Main.prefix + String.valueOf(editSession.getBlockChangeCount()) + " blocks changed.");
         // toolUsed is reached only after blocks were written, not on the early-return or
         // too-short paths.
         Main.main.toolUsed();
      }
      else
      {
         bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
      }
   }

   // Places blocks within a radius around points along a curve through the selection. The radius
   // moves linearly from size1 to size2, or from size1 to size2 and then to size3 when size3 is
   // not 0. -p follows straight segments between the control points instead of the curve, and -n
   // shifts every point by simplex noise.
   @Command(name = "/spike", aliases = {}, desc = "Creates spikes based on convex selection.")
   @CommandPermissions("garnetor.tool.spike")
   @Logging(Logging.LogMode.REGION)
   @Confirm(Confirm.Processor.REGION)
   public void spikeCommand(Player player, @Selection Region region, @Arg(desc = "block") Pattern fill, EditSession editSession, @Arg(desc = "size1") double size1, @Arg(desc = "size2") double size2, @Arg(desc = "size3", def = "0") double size3, @Switch(name = 'n', desc = "adds noise to the spikes shape.") boolean noise, @Switch(name = 'p', desc = "straight lines instead of curved") boolean poly) throws MaxChangedBlocksException
   {
      org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
      // Both convex polyhedral and cuboid selections are accepted; anything else ends after a
      // message.
      if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion))
      {
         bukkitPlayer.sendMessage(Main.prefix + "//spike only works with convex polyhedral selections and cuboid selections");
         return;
      }

      LinkedList<Vector3> vectors = new LinkedList<>();

      // A convex selection contributes all its vertices in the order getVertices returns them, and
      // that order decides the curve's path. A cuboid contributes its two corners.
      if (region instanceof ConvexPolyhedralRegion)
      {
         ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;

         for (BlockVector3 vector : cpregion.getVertices())
         {
            // X and Z are moved to block centres, but Y stays at the block's base, unlike in the
            // rope command.
            vectors.add(vector.toVector3().add(0.5D, 0D, 0.5D));
         }
      }
      else
      {
         CuboidRegion cregion = (CuboidRegion) region;
         vectors.add(cregion.getPos1().toVector3().add(0.5D, 0D, 0.5D));
         vectors.add(cregion.getPos2().toVector3().add(0.5D, 0D, 0.5D));
      }

      World world = Bukkit.getWorld(player.getWorld().getName());
      // A set, so blocks covered by several overlapping radii are written only once.
      Set<BlockVector3> locs = new HashSet<>();
      List<Vector3> targets = new ArrayList<>();

      // At least two control points are needed before any curve is built.
      if (vectors.size() > 1)
      {
         // The integer curve length both gates the build and sets the sample count.
         int size = BezierSpline.curveLength(vectors, world);

         if (size > 5)
         {
            // Ten samples per unit of curve length, for example 300 targets for a length of 30.
            int max = size * 10;
            int x;
            Vector3 v;
            // Seeds are drawn fresh on each call from an unseeded Random, so the noise differs on
            // every use. Each axis gets its own generator, so the three offsets vary
            // independently.
            Random r = new Random();
            OpenSimplexNoise openSimplexNoiseX = new OpenSimplexNoise((long) r.nextInt(1000000));
            OpenSimplexNoise openSimplexNoiseZ = new OpenSimplexNoise((long) r.nextInt(1000000));
            OpenSimplexNoise openSimplexNoiseY = new OpenSimplexNoise((long) r.nextInt(1000000));

            if (!poly)
            {
               for (x = 0; x < max; ++x)
               {
                  v = BezierSpline.bezier((double) x / (double) max, vectors, world);

                  if (noise)
                  {
                     // All three generators are read at the un-noised point's x/20 and z/20, so
                     // nearby points get similar offsets and the shape bends gradually. Each
                     // result is multiplied by 5.
                     v = v.add(openSimplexNoiseX.eval(v.getX() / 20D, v.getZ() / 20D) * 5D,
                             openSimplexNoiseY.eval(v.getX() / 20D, v.getZ() / 20D) * 5D,
                             openSimplexNoiseZ.eval(v.getX() / 20D, v.getZ() / 20D) * 5D);
                  }
                  targets.add(v);
               }
            }
            else
            {
               // Straight mode walks each pair of consecutive control points with Math3D.line.
               // Here the target count comes from those lines rather than from max, while the
               // length gate above still uses the curve.
               for (x = 0; x < vectors.size() - 1; ++x)
               {
                  for (Vector3 v2 : Math3D.line(vectors.get(x), vectors.get(x + 1)))
                  {
                     if (noise)
                     {
                        v2 = v2.add(openSimplexNoiseX.eval(v2.getX() / 20D, v2.getZ() / 20D) * 5D,
                                openSimplexNoiseY.eval(v2.getX() / 20D, v2.getZ() / 20D) * 5D,
                                openSimplexNoiseZ.eval(v2.getX() / 20D, v2.getZ() / 20D) * 5D);
                     }
                     targets.add(v2);
                  }
               }
            }

            // x is reused as the index of the current target for the radius interpolation.
            x = 0;
            int maximum = targets.size();
            double ballSize;

            for (Vector3 ve : targets)
            {
               // Without size3, the radius moves linearly over the whole target list: size1 5,
               // size2 1 and 300 targets give a radius of 3 at target 150.
               if (size3 == 0)
               {
                  ballSize = size1 + (size2 - size1) * ((double) x / maximum);
               }
               else
               {
                  // With size3, the first half of the targets goes from size1 to size2 and the
                  // second half from size2 to size3. Example: sizes 2, 6 and 2 with 300 targets
                  // give 4 at target 75, 6 at target 150 and 4 at target 225.
                  if (x < maximum / 2D)
                  {
                     ballSize = size1 + (size2 - size1) * ((double) x / (maximum / 2D));
                  }
                  else
                  {
                     ballSize = size2 + (size3 - size2) * ((double) (x - maximum / 2D) / (maximum / 2D));
                  }
               }

               // Each point returned within ballSize of the target is floored to its block.
               for (Vector3 vs : Math3D.getBlocksInRadius(ve, ballSize))
               {
                  locs.add(vs.toBlockPoint());
               }
               ++x;
            }

            // Blocks are written only after every target has been expanded.
            for (BlockVector3 ve : locs)
            {
               editSession.setBlock(ve, fill);
            }

            bukkitPlayer.sendMessage(Main.prefix + String.valueOf(editSession.getBlockChangeCount()) + " blocks changed.");
            Main.main.toolUsed();
         }
         else
         {
            bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
         }
      }
      else
      {
         bukkitPlayer.sendMessage(Main.prefix + "//spike requires at least 2 points");
      }
   }

   // Draws a dashed line along a curve through the selection. Arc length is accumulated between
   // samples; blocks go down while the running length is within the dash, and nothing is placed in
   // the gap. -d adds one dot in each gap and stretches the period to one dash plus two gaps, -s
   // places only the two edges of each cross-section, and -p inserts extra control points along
   // long stretches.
   @Command(name = "dashes", aliases = {"/dashes"}, desc = "Creates dashes based on cuboid or convex selection.")
   @CommandPermissions("garnetor.tool.dashes")
   @Logging(Logging.LogMode.REGION)
   @Confirm(Confirm.Processor.REGION)
   public void dashesCommand(Player player, @Selection Region region, @Arg(desc = "block") Pattern fill, EditSession editSession, @Arg(desc = "DashLength") double dash, @Arg(desc = "gapLength") double gap, @Arg(desc = "width", def = "0") double width, @Switch(name = 'd', desc = "adds dots in between the dashes.") boolean dotted, @Switch(name = 's', desc = "splits the dashed line into two.") boolean split, @Switch(name = 'p', desc = "uses straighter lines instead") boolean poly) throws MaxChangedBlocksException
   {
      org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());

      if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion))
      {
         bukkitPlayer.sendMessage(Main.prefix + "//dashes only works with convex polyhedral selections and cuboid selections");
         return;
      }

      // dash and gap are adjusted before use. Without -d, dash 4 and gap 2 become 3 and 2.95; with
      // -d the dash is kept, and a negative dash becomes 0.95. A gap of 0 or below is left as
      // given.
      if (dotted)
      {
         if (gap > 0) gap += 0.95D;
         dash -= 0D;
         if (dash < 0D)
         {
            dash = 0.95D;
         }
      }
      else
      {
         if (gap > 0) gap += 0.95D;
         dash -= 1D;
         if (dash < 0D)
         {
            dash = 0;
         }
      }

      // Split mode widens by 0.5 so the two edge points sit apart even at width 0, where they end
      // up 0.25 to either side of the curve.
      if (split)
      {
         width += 0.5D;
      }

      LinkedList<Vector3> vectors = new LinkedList<>();

      if (region instanceof ConvexPolyhedralRegion)
      {
         ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;

         for (BlockVector3 vector : cpregion.getVertices())
         {
            vectors.add(vector.toVector3().add(0.5D, 0D, 0.5D));
         }
      }
      else
      {
         CuboidRegion cregion = (CuboidRegion) region;
         vectors.add(cregion.getPos1().toVector3().add(0.5D, 0D, 0.5D));
         vectors.add(cregion.getPos2().toVector3().add(0.5D, 0D, 0.5D));
      }

      // Extra points are inserted between each pair of consecutive control points. A pair over 50
      // apart gets three points at the quarter, half and three-quarter marks, a pair over 10 apart
      // gets the midpoint, and closer pairs get none. Example: points 60 apart gain three points
      // spaced 15 blocks apart.
      if (poly)
      {
         int x = 0;
         // The original list is kept as vectorsCopy and read by index while the new list is built,
         // so reading and adding never touch the same list.
         List<Vector3> vectorsCopy = vectors;
         vectors = new LinkedList<>();

         for (Vector3 v2 : vectorsCopy)
         {
            if (x != 0)
            {
               Vector3 start = vectorsCopy.get(x - 1);
               double distance = v2.distance(start);
               Vector3 center = Math3D.getCenter(v2, start);

               if (distance > 50D)
               {
                  vectors.add(Math3D.getCenter(center, start));
                  vectors.add(center);
                  vectors.add(Math3D.getCenter(v2, center));
               }
               else if (distance > 10D)
               {
                  vectors.add(center);
               }
               vectors.add(v2);
            }
            else
            {
               vectors.add(v2);
            }
            ++x;
         }
      }

      World world = Bukkit.getWorld(player.getWorld().getName());

      if (vectors.size() > 1)
      {
         boolean moreDetailed = false;
         BlockStateHolder bottomBlock = new BaseBlock(44, 0);
         BlockStateHolder topBlock = new BaseBlock(44, 8);
         BlockStateHolder fullBlock = new BaseBlock(43, 0);
         List<BlockVector3> locs = new ArrayList<>();
         HashMap<BlockVector3, SlabPosition> locations = new HashMap<>();

         // Slab mode is chosen as for ropes, by a slab type name in a single block fill; this
         // command has no fence handling.
         if (fill instanceof BlockStateHolder)
         {
            BlockStateHolder block = (BlockStateHolder) fill;
            BlockType type = ((BlockStateHolder) fill).getBlockType();
            if (type.toString().toLowerCase().contains("slab"))
            {
               bottomBlock = block.with(PropertyKey.TYPE, "bottom");
               topBlock = block.with(PropertyKey.TYPE, "top");
               fullBlock = block.with(PropertyKey.TYPE, "double");
               moreDetailed = true;
            }
         }

         int size = BezierSpline.curveLength(vectors, world);
         if (size > 5)
         {

            // lastLoc begins at the first control point, and distanceCovered is the arc length
            // travelled within the current dash-and-gap period.
            Vector3 lastLoc = vectors.get(0);
            double distanceCovered = 0D;
            boolean placedDot = false;
            int max = size * 10;

            for (int x = 0; x < max; ++x)
            {
               Vector3 v = BezierSpline.bezier((double) x / (double) max, vectors, world);
               // A second sample a tiny parameter step ahead gives the direction of travel. v - v2
               // points backward and is scaled by the reciprocal of the full 3D step, so on a
               // slope its horizontal part is shorter than 1 and the strip comes out narrower than
               // width.
               Vector3 v2 = BezierSpline.bezier((x + 0.0001D) / max, vectors, world);
               double xDistance = (double) v.getX() - (double) v2.getX();
               double zDistance = (double) v.getZ() - (double) v2.getZ();
               double distance = v.distance(v2);
               double multiplier = 1D / distance;
               distanceCovered += v.distance(lastLoc);
               boolean dot = false;

               // Without dots, the period is dash + gap. With dash 3 and gap 2.95, blocks go down
               // while the running length is at most 3, none go down until it passes 5.95, and
               // then the count restarts.
               if (!dotted)
               {
                  if (distanceCovered > dash + gap)
                  {
                     distanceCovered = 0D;
                  }
               }
               else
               {
                  // With dots, the first sample past dash + gap is placed once as the dot,
                  // placedDot blocks further dots, and the count restarts only after dash + 2 *
                  // gap. Example: dash 1 and gap 2, which becomes 2.95, give a dash from 0 to 1, a
                  // dot just past 3.95 and a restart after 6.9.
                  if (distanceCovered > dash + gap && !placedDot)
                  {
                     dot = true;
                     placedDot = true;
                  }
                  if (distanceCovered > dash + gap * 2)
                  {
                     distanceCovered = 0D;
                     placedDot = false;
                  }
               }

               lastLoc = v;
               if (distanceCovered <= dash || dot)
               {
                  xDistance *= multiplier;
                  zDistance *= multiplier;
                  // The strip ends lie width/2 to each side along (zDistance, -xDistance), the
                  // direction of travel turned a quarter in the XZ plane. Moving along +X, the
                  // vector is (-1, 0), so vectorStart lies at z + width/2 and vectorEnd at z -
                  // width/2.
                  Vector3 vectorStart = Vector3.at((double) v.getX() + zDistance * (width / 2D), (double) v.getY(), (double) v.getZ() - xDistance * (width / 2D));
                  Vector3 vectorEnd = Vector3.at((double) v.getX() + zDistance * (-width / 2D), (double) v.getY(), (double) v.getZ() - xDistance * (-width / 2D));
                  if (!split)
                  {
                     // Without split, every point of the line between the two ends is used.
                     for (Vector3 ve : Math3D.line(vectorStart, vectorEnd))
                     {
                        if (!moreDetailed)
                        {
                           locs.add(ve.toBlockPoint());
                        }
                        else
                        {
                           // Adding 1 before the second remainder turns any y into a fraction in
                           // [0, 1): y -0.3 gives 0.7 and counts as the upper half.
                           if (((ve.getY() % 1 + 1) % 1) >= 0.5D)
                           {
                              BlockVector3 bottom = ve.toBlockPoint();
                              if (locations.containsKey(bottom))
                              {
                                 if (locations.get(bottom).equals(SlabPosition.BOTTOM)) locations.put(bottom, SlabPosition.FULL);
                              }
                              else
                              {
                                 locations.put(bottom, SlabPosition.TOP);
                              }
                           }
                           else
                           {
                              BlockVector3 top = ve.toBlockPoint();
                              if (locations.containsKey(top))
                              {
                                 if (locations.get(top).equals(SlabPosition.TOP)) locations.put(top, SlabPosition.FULL);
                              }
                              else
                              {
                                 locations.put(top, SlabPosition.BOTTOM);
                              }
                           }
                        }
                     }
                  }
                  else
                  {
                     // Split mode uses only the two end points, which gives two parallel dashed
                     // lines.
                     if (!moreDetailed)
                     {
                        locs.add(vectorStart.toBlockPoint());
                        locs.add(vectorEnd.toBlockPoint());
                     }
                     else
                     {
                        // The half is judged from vectorStart alone, and the same state is written
                        // to vectorEnd without consulting vectorEnd's own entry. When vectorStart
                        // already has an entry other than the opposite half, neither end is
                        // written.
                        if (((vectorStart.getY() % 1 + 1) % 1) >= 0.5D)
                        {
                           BlockVector3 bottom = vectorStart.toBlockPoint();
                           if (locations.containsKey(bottom))
                           {
                              if (locations.get(bottom).equals(SlabPosition.BOTTOM))
                              {
                                 locations.put(bottom, SlabPosition.FULL);
                                 locations.put(vectorEnd.toBlockPoint(), SlabPosition.FULL);
                              }
                           }
                           else
                           {
                              locations.put(bottom, SlabPosition.TOP);
                              locations.put(vectorEnd.toBlockPoint(), SlabPosition.TOP);
                           }
                        }
                        else
                        {
                           BlockVector3 top = vectorStart.toBlockPoint();
                           if (locations.containsKey(top))
                           {
                              if (locations.get(top).equals(SlabPosition.TOP))
                              {
                                 locations.put(top, SlabPosition.FULL);
                                 locations.put(vectorEnd.toBlockPoint(), SlabPosition.FULL);
                              }
                           }
                           else
                           {
                              locations.put(top, SlabPosition.BOTTOM);
                              locations.put(vectorEnd.toBlockPoint(), SlabPosition.BOTTOM);
                           }
                        }
                     }
                  }
               }
            }

            // Writing starts only after the whole curve has been sampled, so every slab merge is
            // already complete.
            if (moreDetailed)
            {
               SlabPosition pos;
               for (BlockVector3 v : locations.keySet())
               {
                  pos = locations.get(v);
                  if (pos.equals(SlabPosition.FULL))
                  {
                     editSession.setBlock(v, fullBlock);
                  }
                  else if (pos.equals(SlabPosition.TOP))
                  {
                     editSession.setBlock(v, topBlock);
                  }
                  else
                  {
                     editSession.setBlock(v, bottomBlock);
                  }
               }
            }
            else
            {
               for (BlockVector3 v : locs)
               {
                  editSession.setBlock(v, fill);
               }
            }

            // Reports the session's block change count to the player.
            bukkitPlayer.sendMessage(Main.prefix + String.valueOf(editSession.getBlockChangeCount()) + " blocks changed.");
         }
         else
         {
            bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
         }
      }
      else
      {
         bukkitPlayer.sendMessage(Main.prefix + "//dashes requires at least 2 points");
      }
   }

   // Builds a road along a curve through the selection. Each sample gives a horizontal strip of
   // the given width across the direction of travel, and each strip point is extended downward: by
   // height, or, with -d, down to the terrain below. -n makes the path wander sideways by simplex
   // noise, and -p adds control points along long stretches as in the dashes command.
   @Command(name = "road", aliases = {"/road"}, desc = "Creates roads based on convex selection.")
   @CommandPermissions("garnetor.tool.road")
   @Logging(Logging.LogMode.REGION)
   @Confirm(Confirm.Processor.REGION)
   public void roadCommand(Player player, @Selection Region region, @Arg(desc = "block") Pattern fill, EditSession editSession, @Arg(desc = "width") double width, @Arg(desc = "height", def = "3") double height, @Switch(name = 'n', desc = "adds noise to the road shape.") boolean noise, @Switch(name = 'd', desc = "stacks down the road shape.") boolean stackdown, @Switch(name = 'p', desc = "uses straighter lines instead") boolean poly) throws MaxChangedBlocksException
   {
      org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
      if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion))
      {
         bukkitPlayer.sendMessage(Main.prefix + "//road only works with convex polyhedral selections and cuboid selections");
         return;
      }

      // The depth below the path is height - 0.5, floored at 0, so the default 3 extends columns
      // 2.5 below each strip point.
      height -= 0.5D;
      if (height < 0D)
      {
         height = 0D;
      }

      LinkedList<Vector3> vectors = new LinkedList<>();

      if (region instanceof ConvexPolyhedralRegion)
      {
         ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;

         for (BlockVector3 vector : cpregion.getVertices())
         {
            vectors.add(vector.toVector3().add(0.5D, 0D, 0.5D));
         }
      }
      else
      {
         CuboidRegion cregion = (CuboidRegion) region;
         vectors.add(cregion.getPos1().toVector3().add(0.5D, 0D, 0.5D));
         vectors.add(cregion.getPos2().toVector3().add(0.5D, 0D, 0.5D));
      }

      // Same control point insertion as in dashesCommand: three points for pairs over 50 apart and
      // one midpoint for pairs over 10 apart.
      if (poly)
      {
         int x = 0;
         LinkedList<Vector3> vectorsCopy = vectors;
         vectors = new LinkedList<>();
         for (Vector3 v : vectorsCopy)
         {
            if (x != 0)
            {
               Vector3 start = vectorsCopy.get(x - 1);
               double distance = v.distance(start);
               Vector3 center = Math3D.getCenter(v, start);

               if (distance > 50D)
               {
                  vectors.add(Math3D.getCenter(center, start));
                  vectors.add(center);
                  vectors.add(Math3D.getCenter(v, center));
               }
               else if (distance > 10D)
               {
                  vectors.add(center);
               }
               vectors.add(v);
            }
            else
            {
               vectors.add(v);
            }
            ++x;
         }
      }

      World world = Bukkit.getWorld(player.getWorld().getName());
      if (vectors.size() > 1)
      {

         boolean moreDetailed = false;
         BlockStateHolder bottomBlock = new BaseBlock(44, 0);
         BlockStateHolder topBlock = new BaseBlock(44, 8);
         BlockStateHolder fullBlock = new BaseBlock(43, 0);
         List<BlockVector3> locs = new ArrayList<>();
         HashMap<BlockVector3, SlabPosition> locations = new HashMap<>();

         // Slab detection works as in the other commands, from a slab type name in a single block
         // fill.
         if (fill instanceof BlockStateHolder)
         {
            BlockStateHolder block = (BlockStateHolder) fill;
            BlockType type = ((BlockStateHolder) fill).getBlockType();

            if (type.toString().toLowerCase().contains("slab"))
            {
               bottomBlock = block.with(PropertyKey.TYPE, "bottom");
               topBlock = block.with(PropertyKey.TYPE, "top");
               fullBlock = block.with(PropertyKey.TYPE, "double");
               moreDetailed = true;
            }
         }

         int size = BezierSpline.curveLength(vectors, world);

         if (size > 5)
         {
            Vector3 v;
            Vector3 v2;
            // Three samples per unit of curve length here, against ten in the spike and dashes
            // commands.
            int max = size * 3;
            Random r = new Random();
            // Only X and Z get noise, so the road's height follows the curve unchanged.
            OpenSimplexNoise openSimplexNoiseX = new OpenSimplexNoise((long) r.nextInt(1000000));
            OpenSimplexNoise openSimplexNoiseZ = new OpenSimplexNoise((long) r.nextInt(1000000));

            for (int x = 0; x < max; ++x)
            {
               v = BezierSpline.bezier((double) x / (double) max, vectors, world);
               v2 = BezierSpline.bezier((x + 0.0001D) / (double) max, vectors, world);

               if (noise)
               {
                  // Noise offsets are 5 times the noise value scaled by 7 / width, so a width of 7
                  // keeps the plain factor of 5 and a width of 14 halves it. v2 is shifted at its
                  // own position, so the direction of travel follows the noisy path.
                  v = v.add(openSimplexNoiseX.eval(v.getX() / 20D, v.getZ() / 20D) * 5D * (7D / width),
                          0D,
                          openSimplexNoiseZ.eval(v.getX() / 20D, v.getZ() / 20D) * 5D * (7D / width));
                  v2 = v2.add(openSimplexNoiseX.eval(v2.getX() / 20D, v2.getZ() / 20D) * 5D * (7D / width),
                          0D,
                          openSimplexNoiseZ.eval(v2.getX() / 20D, v2.getZ() / 20D) * 5D * (7D / width));
               }

               // As in dashesCommand, v - v2 scaled by the reciprocal of the 3D step gives the
               // backward direction. The strip ends are that direction turned a quarter in XZ,
               // width/2 to each side.
               double xDistance = (double) v.getX() - (double) v2.getX();
               double zDistance = (double) v.getZ() - (double) v2.getZ();
               double distance = v.distance(v2);
               double multiplier = 1D / distance;
               xDistance *= multiplier;
               zDistance *= multiplier;
               Vector3 vectorStart = Vector3.at((double) v.getX() + zDistance * (width / 2D), (double) v.getY(), (double) v.getZ() - xDistance * (width / 2D));
               Vector3 vectorEnd = Vector3.at((double) v.getX() + zDistance * (-width / 2D), (double) v.getY(), (double) v.getZ() - xDistance * (-width / 2D));

               for (Vector3 ve : Math3D.line(vectorStart, vectorEnd))
               {
                  if (!moreDetailed)
                  {
                     if (stackdown)
                     {
                        Vector3 vect = ve;
                        // Highest terrain in this column from the world minimum up to two below
                        // the path point. Blocks are stacked from the point down to just above
                        // that height.
                        int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 1 - 1);
                        // Example: a strip point at y 70.2 with terrain topping out at 64 adds
                        // blocks 70 down to 64, including the terrain block's own position.
                        while (vect.getY() > maxHeight)
                        {
                           locs.add(vect.toBlockPoint());
                           vect = vect.add(0D, -1D, 0D);
                        }
                     }
                     else
                     {
                        // Without -d, each strip point gets a fixed-depth column from lineBlocks,
                        // reaching height below it.
                        for (BlockVector3 vec : Math3D.lineBlocks(ve, ve.add(0D, -height, 0D)))
                        {
                           locs.add(vec);
                        }
                     }
                  }
                  else
                  {
                     if (!stackdown)
                     {
                        Vector3 vectorBottom = ve.add(0D, -height, 0D);

                        for (Vector3 vec : Math3D.line(ve, vectorBottom))
                        {
                           // For negative y, an absolute remainder below 0.5 means the upper half:
                           // y -0.3 gives 0.3, matching position 0.7 within block -1.
                           boolean isTop = false;
                           double y = vec.getY();
                           if (y < 0)
                           {
                              isTop = ((Math.abs(y) % 1) < 0.5D);
                           }
                           else
                           {
                              isTop = ((vec.getY() % 1) >= 0.5D);
                           }

                           // Upper half: a new entry becomes TOP and an existing BOTTOM becomes
                           // FULL; the other branch mirrors this.
                           if (isTop)
                           {
                              BlockVector3 bottom = vec.toBlockPoint();
                              if (locations.containsKey(bottom))
                              {
                                 if (locations.get(bottom).equals(SlabPosition.BOTTOM)) locations.put(bottom, SlabPosition.FULL);
                              }
                              else
                              {
                                 locations.put(bottom, SlabPosition.TOP);
                              }
                           }
                           else
                           {
                              BlockVector3 top = vec.toBlockPoint();
                              if (locations.containsKey(top))
                              {
                                 if (locations.get(top).equals(SlabPosition.TOP)) locations.put(top, SlabPosition.FULL);
                              }
                              else
                              {
                                 locations.put(top, SlabPosition.BOTTOM);
                              }
                           }
                        }
                     }
                     else
                     {
                        // The surface block becomes FULL in its upper half or a BOTTOM slab in its
                        // lower half, overwriting any earlier entry rather than merging with it.
                        if (((ve.getY() % 1 + 1) % 1) >= 0.5D)
                        {
                           locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                        }
                        else
                        {
                           locations.put(ve.toBlockPoint(), SlabPosition.BOTTOM);
                        }

                        // Same terrain search as in the non-slab branch: the highest terrain from
                        // the world minimum up to two below the point.
                        int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 1 - 1);

                        // The loop steps down before writing, so it always fills at least one
                        // block below the surface, and it stops after writing the block at
                        // maxHeight. Example: a surface at 70.2 and a terrain top at 66 give FULL
                        // at 69, 68, 67 and 66.
                        do
                        {
                           ve = ve.add(0D, -1D, 0D);
                           locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                        } while (ve.getBlockY() > maxHeight);
                     }
                  }
               }
            }

            // All slab states are written only after the whole road is sampled.
            if (moreDetailed)
            {
               SlabPosition pos;
               for (BlockVector3 v3 : locations.keySet())
               {
                  pos = locations.get(v3);
                  if (pos.equals(SlabPosition.FULL))
                  {
                     editSession.setBlock(v3, fullBlock);
                  }
                  else if (pos.equals(SlabPosition.TOP))
                  {
                     editSession.setBlock(v3, topBlock);
                  }
                  else
                  {
                     editSession.setBlock(v3, bottomBlock);
                  }
               }
            }
            else
            {
               for (BlockVector3 v3 : locs)
               {
                  editSession.setBlock(v3, fill);
               }
            }
            // Reports the session's block change count to the player.
            bukkitPlayer.sendMessage(Main.prefix + String.valueOf(editSession.getBlockChangeCount()) + " blocks changed.");
         }
         else
         {
            bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
         }
      }
      else
      {
         bukkitPlayer.sendMessage(Main.prefix + "//road requires at least 2 points");
      }
   }

   // Two command annotations describe this method. This one adds usage text, the d and l flag
   // letters and an argument range of 2 to 6, while the piston @Command below declares the name
   // and aliases.
   @com.sk89q.minecraft.util.commands.Command(
           aliases = {"/arch"},
           usage = "<block> <width> [height] [PillarSize] [Amount] [ArchHeight]",
           desc = "Creates arches based on a convex selection.",
           help = "Creates arches based on a convex selection.\nThe -l flag levels the height of the arches.\nThe -d flag stacks down the arches.",
           flags = "dl",
           min = 2,
           max = 6
   )
   @Command(name = "arch", aliases = {"/arch"}, desc = "Creates arches based on a convex selection.")
   @CommandPermissions("garnetor.tool.arch")
   @Logging(Logging.LogMode.REGION)
   @Confirm(Confirm.Processor.REGION)
   public void archCommand(Player player, @Selection Region region, @Arg(desc = "Block") Pattern fill, EditSession editSession, @Arg(desc = "Width") double width, @Arg(desc = "Height", def = "20") double height, @Arg(desc = "PillarSize", def = "5") double pillarSize, @Arg(desc = "Amount", def = "1") int amount, @Arg(desc = "ArchHeight", def = "75") double archHeight, @Switch(name = 'l', desc = "levels the height of the arches.") boolean level, @Switch(name = 'd', desc = "stacks down the arches.") boolean stackDown, @Switch(name = 'p', desc = "uses straighter lines instead") boolean poly) throws MaxChangedBlocksException
   {
      org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
      if (!(region instanceof ConvexPolyhedralRegion) && !(region instanceof CuboidRegion))
      {
         bukkitPlayer.sendMessage(Main.prefix + "//arch only works with convex polyhedral selections and cuboid selections");
         return;
      }

      LinkedList<Vector3> vectors = new LinkedList<>();

      if (region instanceof ConvexPolyhedralRegion)
      {
         ConvexPolyhedralRegion cpregion = (ConvexPolyhedralRegion) region;

         for (BlockVector3 vector : cpregion.getVertices())
         {
            vectors.add(vector.toVector3().add(0.5D, 0D, 0.5D));
         }
      }
      else
      {
         CuboidRegion cregion = (CuboidRegion) region;
         vectors.add(cregion.getPos1().toVector3().add(0.5D, 0D, 0.5D));
         vectors.add(cregion.getPos2().toVector3().add(0.5D, 0D, 0.5D));
      }

      // Control point insertion identical to dashesCommand and roadCommand.
      if (poly)
      {
         int x = 0;
         LinkedList<Vector3> vectorsCopy = vectors;
         vectors = new LinkedList<>();

         for (Vector3 v : vectorsCopy)
         {
            if (x != 0)
            {
               Vector3 start = vectorsCopy.get(x - 1);
               double distance = v.distance(start);
               Vector3 center = Math3D.getCenter(v, start);

               if (distance > 50D)
               {
                  vectors.add(Math3D.getCenter(center, start));
                  vectors.add(center);
                  vectors.add(Math3D.getCenter(v, center));
               }
               else if (distance > 10D)
               {
                  vectors.add(center);
               }
               vectors.add(v);
            }
            else
            {
               vectors.add(v);
            }
            ++x;
         }
      }

      World world = Bukkit.getWorld(player.getWorld().getName());

      if (vectors.size() > 1)
      {
         boolean moreDetailed = false;
         BlockStateHolder bottomBlock = new BaseBlock(44, 0);
         BlockStateHolder topBlock = new BaseBlock(44, 8);
         BlockStateHolder fullBlock = new BaseBlock(43, 0);
         List<BlockVector3> locs = new ArrayList<>();
         HashMap<BlockVector3, SlabPosition> locations = new HashMap<>();

         if (fill instanceof BlockStateHolder)
         {
            BlockStateHolder block = (BlockStateHolder) fill;
            BlockType type = ((BlockStateHolder) fill).getBlockType();

            if (type.toString().toLowerCase().contains("slab"))
            {
               bottomBlock = block.with(PropertyKey.TYPE, "bottom");
               topBlock = block.with(PropertyKey.TYPE, "top");
               fullBlock = block.with(PropertyKey.TYPE, "double");
               moreDetailed = true;
            }
         }

         // A first pass over the same samples as the build pass fills size and lowestY. sizePassed
         // grows during the build, so sizePassed / size runs from 0 at the first sample to 1 at
         // the last.
         double size = 0D;
         double sizePassed = 0D;
         // Starts far above any sampled height, so the first sample replaces it.
         double lowestY = 2147483647L;
         Vector3 lastLocation = null;

         // max is a double here, ten samples per unit of curveLength, and both passes use it so
         // that their samples coincide.
         double max = BezierSpline.curveLength(vectors, world) * 10;

         for (int x = 0; (double) x < max; ++x)
         {
            Vector3 v = BezierSpline.bezier((double) x / max, vectors, world);
            if (lastLocation != null)
            {
               // size is the sampled arc length, the sum of distances between consecutive samples,
               // rather than the integer curveLength.
               size += lastLocation.distance(v);
            }

            if (v.getY() < lowestY)
            {
               lowestY = v.getY();
            }

            lastLocation = v;
         }

         // Reset so that the first sample of the second pass adds no distance, matching the first
         // pass.
         lastLocation = null;
         // Same too-short threshold as in the other commands, applied here to the summed length.
         if (size > 5D)
         {
            for (int x = 0; (double) x < max; ++x)
            {
               Vector3 v = BezierSpline.bezier((double) x / max, vectors, world);
               if (lastLocation != null)
               {
                  sizePassed += lastLocation.distance(v);
               }

               lastLocation = v;
               // The direction of travel and the strip ends are found as in roadCommand.
               Vector3 v2 = BezierSpline.bezier((x + 0.0001D) / max, vectors, world);
               double xDistance = v.getX() - v2.getX();
               double zDistance = v.getZ() - v2.getZ();
               double distance = v.distance(v2);
               double multiplier = 1D / distance;
               boolean isPillar = false;
               xDistance *= multiplier;
               zDistance *= multiplier;
               Vector3 vectorStart = Vector3.at(v.getX() + zDistance * (width / 2D), v.getY(), v.getZ() - xDistance * (width / 2D));
               Vector3 vectorEnd = Vector3.at(v.getX() + zDistance * (-width / 2D), v.getY(), v.getZ() - xDistance * (-width / 2D));
               // calcArchHeight is given height - 1 and the 1 is added back, so a pillar sample
               // comes out exactly at height. Example with height 20, archHeight 75, amount 1 and
               // pillarSize 5 on a 100-block curve: a pillar gives 20, the arch middle gives 0 +
               // 1, and a quarter of the way across the arch gives 3.5625 + 1.
               double modifiedHeigth = calcArchHeight(sizePassed / size, size, amount, pillarSize, height - 1, archHeight) + 1D;

               // Non-pillar depths get height * (100 - archHeight) / 100 - 1 added, which is 4 in
               // the example, so the arch middle hangs 5 blocks and the quarter point 8.5625.
               // Samples equal to height are marked as pillars.
               if (modifiedHeigth != height)
               {
                  modifiedHeigth += height * ((100D - archHeight) / 100D) - 1D;
               }
               else
               {
                  isPillar = true;
               }

               // Example: a sample at y 70 on a curve whose lowest sample is at 64 hangs 6 blocks
               // further down.
               if (level)
               {
                  modifiedHeigth += v.getY() - lowestY;
               }

               for (Vector3 ve : Math3D.line(vectorStart, vectorEnd))
               {
                  if (!moreDetailed)
                  {
                     // Stacking down applies only to pillar samples; arch samples keep their
                     // computed depth.
                     if (stackDown && isPillar)
                     {
                        locs.add(ve.toBlockPoint());
                        Vector3 vect = ve.add(0D, -1D, 0D);
                        // The terrain search runs from the world minimum up to two below the strip
                        // point, and the column is written from the point down to and including
                        // the terrain top.
                        int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 2);
                        while (vect.getY() > maxHeight)
                        {
                           locs.add(vect.toBlockPoint());
                           vect = vect.add(0D, -1D, 0D);
                        }
                     }
                     else
                     {
                        for (BlockVector3 vec : Math3D.lineBlocks(ve, ve.add(0D, -modifiedHeigth, 0D)))
                        {
                           locs.add(vec);
                        }
                     }
                  }
                  else
                  {
                     if (stackDown && isPillar)
                     {
                        boolean isTop = false;
                        // In slab mode, the pillar top's half is judged from the curve point v,
                        // using the negative-y rule from ropeCommand. The top becomes FULL or a
                        // BOTTOM slab, overwriting any existing entry.
                        if (v.getY() < 0)
                        {
                           isTop = ((v.getY() % 1) > -0.5D);
                        }
                        else
                        {
                           isTop = ((v.getY() % 1) >= 0.5D);
                        }

                        if (isTop)
                        {
                           locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                        }
                        else
                        {
                           locations.put(ve.toBlockPoint(), SlabPosition.BOTTOM);
                        }

                        int maxHeight = editSession.getHighestTerrainBlock(ve.getBlockX(), ve.getBlockZ(), editSession.getMinY(), ve.getBlockY() - 2);

                        // Steps down before writing, so at least one FULL block goes below the
                        // top, and ends after the block at maxHeight.
                        do
                        {
                           ve = ve.add(0D, -1D, 0D);
                           locations.put(ve.toBlockPoint(), SlabPosition.FULL);
                        } while (ve.getBlockY() > maxHeight);
                     }
                     else
                     {
                        // Other columns reach modifiedHeigth below the strip point, and each point
                        // along the column adds its half through the same merge rule as in roads.
                        Vector3 vectorBottom = ve.add(0D, -modifiedHeigth, 0D);

                        for (Vector3 vec : Math3D.line(ve, vectorBottom))
                        {
                           boolean isTop = false;
                           double y = vec.getY();
                           if (y < 0)
                           {
                              isTop = ((Math.abs(y) % 1) < 0.5D);
                           }
                           else
                           {
                              isTop = ((vec.getY() % 1) >= 0.5D);
                           }

                           if (isTop)
                           {
                              BlockVector3 bottom = vec.toBlockPoint();
                              if (locations.containsKey(bottom))
                              {
                                 if (locations.get(bottom).equals(SlabPosition.BOTTOM)) locations.put(bottom, SlabPosition.FULL);
                              }
                              else
                              {
                                 locations.put(bottom, SlabPosition.TOP);
                              }
                           }
                           else
                           {
                              BlockVector3 top = vec.toBlockPoint();
                              if (locations.containsKey(top))
                              {
                                 if (locations.get(top).equals(SlabPosition.TOP)) locations.put(top, SlabPosition.FULL);
                              }
                              else
                              {
                                 locations.put(top, SlabPosition.BOTTOM);
                              }
                           }
                        }
                     }
                  }
               }
            }

            // Slab states or plain blocks are written only after all samples are processed.
            if (moreDetailed)
            {
               SlabPosition pos;
               for (BlockVector3 v3 : locations.keySet())
               {
                  pos = locations.get(v3);
                  if (pos.equals(SlabPosition.FULL))
                  {
                     editSession.setBlock(v3, fullBlock);
                  }
                  else if (pos.equals(SlabPosition.TOP))
                  {
                     editSession.setBlock(v3, topBlock);
                  }
                  else
                  {
                     editSession.setBlock(v3, bottomBlock);
                  }
               }
            }
            else
            {
               for (BlockVector3 v3 : locs)
               {
                  editSession.setBlock(v3, fill);
               }
            }

            bukkitPlayer.sendMessage(Main.prefix + String.valueOf(editSession.getBlockChangeCount()) + " blocks changed.");
            // toolUsed is reached only on this successful path.
            Main.main.toolUsed();
         }
         else
         {
            bukkitPlayer.sendMessage(Main.prefix + "place points further away from each other");
         }
      }
      else
      {
         bukkitPlayer.sendMessage(Main.prefix + "//arch requires at least 2 points");
      }
   }

   // Returns how far a column hangs at a given fraction of the curve. The curve is split into
   // amount equal segments, and each segment starts and ends with a half pillar of poleLength / 2
   // arc length, where the result is height. Between the half pillars the result is 4 * (p -
   // 0.5)^2 * height * percentage / 100, where p runs from 0 to 1 across the arch part, giving the
   // full scaled depth at its ends and 0 at its middle. totalLength must be in the same units as
   // poleLength.
   private double calcArchHeight(double distancePercentage, double totalLength, int amount, double poleLength, double height, double percentage)
   {
      double segmentLength = 1D / (double) amount;
      // archSegment is the arch part of one segment as a fraction of the whole curve. poleSegment
      // works out to poleLength / (2 * totalLength), one half pillar as a fraction of the whole
      // curve.
      double archSegment = (totalLength - poleLength * (double) amount) / totalLength / (double) amount;
      double poleSegment = (segmentLength - archSegment) / 2D;
      // segment is the index of the segment containing the point, and segmentPercentage is the
      // point's position within that segment, from 0 to 1. At a fraction of exactly 1 the index
      // equals amount and the position wraps to 0, so the last sample counts as pillar.
      int segment = (int) (distancePercentage * (double) amount);
      double segmentPercentage = distancePercentage - (double) segment * segmentLength;
      segmentPercentage /= segmentLength;

      // poleSegment * amount is one half pillar as a fraction of a segment. Example: totalLength
      // 100, amount 1 and poleLength 5 give 0.025, so positions up to 0.025 and from 0.975 on are
      // pillar.
      if (!(segmentPercentage <= poleSegment * (double) amount) && !(segmentPercentage >= 1D - poleSegment * (double) amount))
      {
         double cutSegmentPercentage = segmentPercentage - poleSegment * (double) amount;
         // The divisor equals 1 - poleLength * amount / totalLength, the arch part's share of a
         // segment, so archPercentage runs from 0 to 1 across the arch. In the example, position
         // 0.5 gives (0.5 - 0.025) / 0.95 = 0.5.
         double archPercentage = cutSegmentPercentage / ((segmentLength - poleSegment * 2D) * (double) amount);
         // The parabola is 1 at both ends of the arch and 0 at its middle; p 0.25 gives 0.25.
         double result = Math.pow(archPercentage - 0.5D, 2D) * 4D;
         return result * height * (percentage / 100D);
      }
      else
      {
         return height;
      }
   }
}
