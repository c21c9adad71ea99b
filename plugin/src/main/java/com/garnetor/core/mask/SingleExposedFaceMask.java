/*
 * Selects solid blocks that have exactly one air face, where that air block is surrounded by at
 * least minNeighbors non-air blocks. test calls findSingleExposedNeighbor to locate the air face;
 * that method returns the block itself when zero or several faces are air, so the following air
 * check fails. test then counts the non-air faces around the air block with countSolidNeighbors.
 * Every block read goes through the mask's own extent.
 */
package com.garnetor.core.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

public final class SingleExposedFaceMask extends AbstractExtentMask {
   /**
    * Compared with a count from 0 to 6 of the non-air faces around the exposed air block.
    */
   private final int minNeighbors;

   public SingleExposedFaceMask(Extent extent, int minNeighbors) {
      super(extent);
      this.minNeighbors = minNeighbors;
   }

   @Override
   public final boolean test(BlockVector3 vector) {
      // FAWE may pass a mutable vector, which add() below would move, and the edit would then land there.
      vector = vector.toImmutable();
      if (!this.getExtent().getBlock(vector).toBaseBlock().getMaterial().isAir()) {
         BlockVector3 airVector = this.findSingleExposedNeighbor(vector);
         // This is true only when an air neighbour was returned; the fallback is the solid block
         // itself, which fails here.
         if (this.getExtent().getBlock(airVector).toBaseBlock().getMaterial().isAir()) {
            int solid = this.countSolidNeighbors(airVector);
            // The tested block is one of the air block's neighbours, so the count is at least 1. A
            // minNeighbors of 1 or less therefore accepts any block with one exposed face, and a
            // value above 6 accepts none. For example, a floor block with air only above it, in a
            // corner with two walls, gives a count of 3.
            if (solid >= this.minNeighbors) {
               return true;
            }
         }
      }

      return false;
   }

   public final boolean test(Extent world, BlockVector3 vector) {
      vector = vector.toImmutable();
      if (!this.getExtent().getBlock(vector).toBaseBlock().getMaterial().isAir()) {
         BlockVector3 airVector = this.findSingleExposedNeighbor(vector);
         if (this.getExtent().getBlock(airVector).toBaseBlock().getMaterial().isAir()) {
            int solid = this.countSolidNeighbors(airVector);
            if (solid >= this.minNeighbors) {
               return true;
            }
         }
      }

      return false;
   }

   // Returns the only air neighbour if exactly one face is exposed, otherwise the position itself.
   private BlockVector3 findSingleExposedNeighbor(BlockVector3 vector) {
      int exposed = 0;
      // Faces are checked +X, -X, +Y, -Y, +Z, -Z. result keeps the last air face found, but it is
      // returned only when it is the only one.
      BlockVector3 result = vector;
      if (this.getExtent().getBlock(vector.add(1, 0, 0)).toBaseBlock().getMaterial().isAir()) {
         ++exposed;
         result = vector.add(1, 0, 0);
      }

      if (this.getExtent().getBlock(vector.add(-1, 0, 0)).toBaseBlock().getMaterial().isAir()) {
         ++exposed;
         result = vector.add(-1, 0, 0);
      }

      if (this.getExtent().getBlock(vector.add(0, 1, 0)).toBaseBlock().getMaterial().isAir()) {
         ++exposed;
         result = vector.add(0, 1, 0);
      }

      if (this.getExtent().getBlock(vector.add(0, -1, 0)).toBaseBlock().getMaterial().isAir()) {
         ++exposed;
         result = vector.add(0, -1, 0);
      }

      if (this.getExtent().getBlock(vector.add(0, 0, 1)).toBaseBlock().getMaterial().isAir()) {
         ++exposed;
         result = vector.add(0, 0, 1);
      }

      if (this.getExtent().getBlock(vector.add(0, 0, -1)).toBaseBlock().getMaterial().isAir()) {
         ++exposed;
         result = vector.add(0, 0, -1);
      }

      if (exposed == 1) {
         return result;
      } else {
         return vector;
      }
   }

   /**
    * Counts the six faces of the position that are not air, giving 0 to 6.
    */
   private int countSolidNeighbors(BlockVector3 vector) {
      int count = 0;
      if (!this.getExtent().getBlock(vector.add(1, 0, 0)).toBaseBlock().getMaterial().isAir()) {
         ++count;
      }

      if (!this.getExtent().getBlock(vector.add(-1, 0, 0)).toBaseBlock().getMaterial().isAir()) {
         ++count;
      }

      if (!this.getExtent().getBlock(vector.add(0, 1, 0)).toBaseBlock().getMaterial().isAir()) {
         ++count;
      }

      if (!this.getExtent().getBlock(vector.add(0, -1, 0)).toBaseBlock().getMaterial().isAir()) {
         ++count;
      }

      if (!this.getExtent().getBlock(vector.add(0, 0, 1)).toBaseBlock().getMaterial().isAir()) {
         ++count;
      }

      if (!this.getExtent().getBlock(vector.add(0, 0, -1)).toBaseBlock().getMaterial().isAir()) {
         ++count;
      }

      return count;
   }

   public final Mask copy() {
      return new SingleExposedFaceMask(super.getExtent(), this.minNeighbors);
   }
}
