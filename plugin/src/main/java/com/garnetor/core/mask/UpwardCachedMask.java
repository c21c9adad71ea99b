/*
 * Selects a position when some block in the column above it passes a wrapped mask, checking at
 * most depth blocks and stopping at the extent's maximum height. Answers from the wrapped mask are
 * stored per position in a map kept across calls, so overlapping columns reuse earlier results.
 * The two-argument test delegates to the one-argument form. copy() starts with an empty map but
 * shares the wrapped mask.
 */
package com.garnetor.core.mask;

import com.fastasyncworldedit.core.math.MutableBlockVector3;
import com.google.common.base.Preconditions;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.HashMap;

public final class UpwardCachedMask extends AbstractExtentMask {
   private Mask baseMask;
   private final MutableBlockVector3 mutablePos = new MutableBlockVector3();
   private final int depth;
   private HashMap cache;

   public UpwardCachedMask(Extent world, Mask baseMask, int depth) {
      super(world);
      Preconditions.checkNotNull(baseMask);
      this.baseMask = baseMask;
      this.depth = depth;
      this.cache = new HashMap();
   }

   // Checks the blocks above the position (up to depth) against the base mask, caching each result.
   @Override
   public final boolean test(BlockVector3 vector) {
      // For y = 64 and depth 3, this checks y = 65, 66 and 67. Starting at y + 1 excludes the
      // position itself, and a depth of 0 returns false.
      for (int i = vector.y() + 1; i < vector.y() + this.depth + 1 && i <= this.getExtent().getMaxY(); ++i) {
         this.mutablePos.mutX(vector.x());
         this.mutablePos.mutY(i);
         this.mutablePos.mutZ(vector.z());
         // Keys are immutable snapshots, because mutablePos is overwritten on every step.
         if (!this.cache.keySet().contains(this.mutablePos.toImmutable())) {
            if (this.baseMask.test(this.mutablePos)) {
               this.cache.put(this.mutablePos.toImmutable(), Boolean.TRUE);
               return true;
            }

            this.cache.put(this.mutablePos.toImmutable(), Boolean.FALSE);
         } else if ((Boolean)this.cache.get(this.mutablePos.toImmutable())) {
            return true;
         }
      }

      return false;
   }

   public final boolean test(Extent extent, BlockVector3 vector) {
      return this.test(vector);
   }

   public final Mask copy() {
      return new UpwardCachedMask(super.getExtent(), this.baseMask, this.depth);
   }
}
