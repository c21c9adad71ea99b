/*
 * Selects blocks whose colour, as resolved by the shared colour lookup in Main, equals the
 * configured colour. Both overloads read the block from the mask's own extent and convert it to a
 * base block before the lookup. copy() keeps the extent and the colour.
 */
package com.garnetor.core.mask;

import com.garnetor.core.Main;
import com.garnetor.core.enums.ColorEnum;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

public final class ColorMask extends AbstractExtentMask {
   private final ColorEnum color;

   public ColorMask(Extent extent, ColorEnum color) {
      super(extent);
      this.color = color;
   }

   @Override
   public final boolean test(BlockVector3 vector) {
      ColorEnum blockColor = Main.colorChanger.getColor(this.getExtent().getBlock(vector).toBaseBlock());
      // INVALID never matches, so a mask built with ColorEnum.INVALID selects nothing.
      if (blockColor != ColorEnum.INVALID) {
         return this.color.equals(blockColor);
      } else {
         return false;
      }
   }

   /**
    * The block is read from the mask's extent, not from the extent argument.
    */
   public final boolean test(Extent extent, BlockVector3 vector) {
      ColorEnum blockColor = Main.colorChanger.getColor(this.getExtent().getBlock(vector).toBaseBlock());
      if (blockColor != ColorEnum.INVALID) {
         return this.color.equals(blockColor);
      } else {
         return false;
      }
   }

   public final Mask copy() {
      return new ColorMask(super.getExtent(), this.color);
   }
}
