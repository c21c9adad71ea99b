/*
 * Selects solid blocks on a surface whose steepness lies between two angles. A block qualifies
 * only if it is not air and has an air face. averageAirDirection then averages the offsets to
 * every air block in a cube around it and normalises the result. test turns the vertical component
 * y into a slope value 1 - y and compares it with minAngle / 90 and maxAngle / 90. With
 * requireAirAbove set, the block directly above must also be air.
 */
package com.garnetor.core.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;

import java.util.ArrayList;

public final class SlopeMask extends AbstractExtentMask {
   /**
    * Angles are in degrees mapped linearly onto the slope value, without trigonometry: 0 is flat
    * ground with air straight above, 90 is a wall, and 180 is a ceiling with air straight below.
    */
   private final double minAngle;
   private final double maxAngle;
   private final int radius;
   private final boolean requireAirAbove;

   public SlopeMask(Extent world, double minAngle, double maxAngle, int radius, boolean requireAirAbove) {
      super(world);
      this.minAngle = minAngle;
      this.maxAngle = maxAngle;
      this.radius = radius;
      this.requireAirAbove = requireAirAbove;
   }

   @Override
   public final boolean test(BlockVector3 vector) {
      // FAWE may pass a mutable vector, which add() below would move, and the edit would then land there.
      vector = vector.toImmutable();
      // Checking for an adjacent air face first keeps buried blocks out before the more costly
      // cube scan.
      if (!vector.getBlock(this.getExtent()).isAir() && this.hasAdjacentAir(vector)) {
         double slope;
         if (this.requireAirAbove) {
            // If air lies only above, the direction is (0, 1, 0) and the slope is 0, which passes
            // a 0..30 range. Air only to the side gives a slope of 1, which needs a range that
            // includes 90.
            if ((slope = 1.0 - this.averageAirDirection(vector.toVector3(), this.radius).y()) >= this.minAngle / 90.0 && slope <= this.maxAngle / 90.0 && vector.add(0, 1, 0).getBlock(this.getExtent()).isAir()) {
               return true;
            }
         } else if ((slope = 1.0 - this.averageAirDirection(vector.toVector3(), this.radius).y()) >= this.minAngle / 90.0 && slope <= this.maxAngle / 90.0) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   public final boolean test(Extent world, BlockVector3 vector) {
      vector = vector.toImmutable();
      if (!vector.getBlock(this.getExtent()).isAir() && this.hasAdjacentAir(vector)) {
         double slope;
         if (this.requireAirAbove) {
            if ((slope = 1.0 - this.averageAirDirection(vector.toVector3(), this.radius).y()) >= this.minAngle / 90.0 && slope <= this.maxAngle / 90.0 && vector.add(0, 1, 0).getBlock(this.getExtent()).isAir()) {
               return true;
            }
         } else if ((slope = 1.0 - this.averageAirDirection(vector.toVector3(), this.radius).y()) >= this.minAngle / 90.0 && slope <= this.maxAngle / 90.0) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   // Normalized average offset towards the air blocks within the given radius.
   private Vector3 averageAirDirection(Vector3 vector, int radius) {
      ArrayList airPositions = new ArrayList();

      for(int xx = -radius; xx <= radius; ++xx) {
         for(int yy = -radius; yy <= radius; ++yy) {
            for(int zz = -radius; zz <= radius; ++zz) {
               // Adding 0.5 samples the centre of the block, and toBlockPoint turns the offset
               // point back into the neighbouring block position. Radius 2 checks a 5×5×5 cube of
               // 125 blocks.
               if (vector.add(0.5, 0.5, 0.5).add(xx, yy, zz).toBlockPoint().getBlock(this.getExtent()).getMaterial().isAir()) {
                  // The centre offset cancels out, so each stored entry is just (xx, yy, zz).
                  airPositions.add(vector.add(0.5, 0.5, 0.5).add(xx, yy, zz).subtract(vector.add(0.5, 0.5, 0.5)));
               }
            }
         }
      }

      double averageX = 0.0;
      double averageY = 0.0;
      double averageZ = 0.0;

      for (Vector3 pos : (ArrayList<Vector3>) airPositions) {
         averageX += pos.x();
         averageY += pos.y();
         averageZ += pos.z();
      }

      // When no air is found, the size is 0 and each component is 0/0, which is NaN.
      Vector3 pos = Vector3.at(averageX / airPositions.size(), averageY / airPositions.size(), averageZ / airPositions.size());
      // NaN (no air) or a zero average (air balanced on opposite sides) gives ZERO. test then sees
      // y = 0 and a slope of 1, which counts as 90 degrees. Radius 0 always ends here, because
      // only the solid block itself is checked.
      return Double.isNaN(pos.y()) || pos.lengthSq() == 0.0 ? Vector3.ZERO : pos.normalize();
   }

   public final Mask copy() {
      return new SlopeMask(super.getExtent(), this.minAngle, this.maxAngle, this.radius, this.requireAirAbove);
   }

   /**
    * Returns on the first air face found, in the order +X, -X, +Y, -Y, +Z, -Z.
    */
   private boolean hasAdjacentAir(BlockVector3 vector) {
      if (this.getExtent().getBlock(vector.add(1, 0, 0)).toBaseBlock().getMaterial().isAir()) {
         return true;
      } else if (this.getExtent().getBlock(vector.add(-1, 0, 0)).toBaseBlock().getMaterial().isAir()) {
         return true;
      } else if (this.getExtent().getBlock(vector.add(0, 1, 0)).toBaseBlock().getMaterial().isAir()) {
         return true;
      } else if (this.getExtent().getBlock(vector.add(0, -1, 0)).toBaseBlock().getMaterial().isAir()) {
         return true;
      } else if (this.getExtent().getBlock(vector.add(0, 0, 1)).toBaseBlock().getMaterial().isAir()) {
         return true;
      } else {
         return this.getExtent().getBlock(vector.add(0, 0, -1)).toBaseBlock().getMaterial().isAir();
      }
   }
}
