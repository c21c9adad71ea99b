/*
 * Selects positions by height with a random fade between two levels. Positions beyond fromY, on
 * the side away from toY, always pass; positions beyond toY always fail; in between, the pass
 * chance falls linearly from fromY to toY. Either order of the two values works. Each test draws
 * from a new Random, so the same position can pass on one call and fail on the next.
 */
package com.garnetor.core.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.AbstractExtentMask;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.Random;

public final class DitheredHeightMask extends AbstractExtentMask {
    private final int fromY;
    private final int toY;
    public DitheredHeightMask(Extent extent, int fromY, int toY) {
        super(extent);
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    public final boolean test(BlockVector3 vector) {
        Random random = new Random();

        if(fromY > toY) {
            if(vector.y() > fromY) {
                return true;
            }else if(vector.y() < toY){
                return false;
            }else{
                int deltaP = Math.abs(fromY - vector.y());
                int delta = fromY - toY;

                // Passing needs randomT >= pct, so the chance is 1 - pct. With fromY 100 and toY
                // 80, Y 90 gives pct 0.5 and passes about half the time. Y 100 gives pct 0 and
                // always passes, and Y 80 gives pct 1 and never passes, since nextDouble stays
                // below 1.
                double randomT = random.nextDouble();
                double pct = (double)deltaP/(double)delta;

                if(randomT >= pct){
                    return true;
                }else{
                    return false;
                }
            }
        }else{
            if(vector.y() < fromY) {
                return true;
            }else if(vector.y() > toY){
                return false;
            }else{
                int deltaP = Math.abs(fromY - vector.y());
                // Here fromY is the lower level; with fromY 10 and toY 30, Y 15 gives pct 0.25 and
                // passes about three times in four. If fromY equals toY, a block at that height
                // divides 0 by 0, giving NaN, and the comparison fails.
                int delta = toY - fromY;

                double randomT = random.nextDouble();
                double pct = (double)deltaP/(double)delta;

                if(randomT >= pct){
                    return true;
                }else{
                    return false;
                }
            }
        }
    }

    @Override
    public final boolean test(Extent extent, BlockVector3 vector) {
        Random random = new Random();

        if(fromY > toY) {
            if(vector.y() > fromY) {
                return true;
            }else if(vector.y() < toY){
                return false;
            }else{
                int deltaP = Math.abs(fromY - vector.y());
                int delta = fromY - toY;

                double randomT = random.nextDouble();
                double pct = (double)deltaP/(double)delta;

                if(randomT >= pct){
                    return true;
                }else{
                    return false;
                }
            }
        }else{
            if(vector.y() < fromY) {
                return true;
            }else if(vector.y() > toY){
                return false;
            }else{
                int deltaP = Math.abs(fromY - vector.y());
                int delta = toY - fromY;

                double randomT = random.nextDouble();
                double pct = (double)deltaP/(double)delta;

                if(randomT >= pct){
                    return true;
                }else{
                    return false;
                }
            }
        }
    }

    @Override
    public final Mask copy() {
        return new DitheredHeightMask(super.getExtent(), fromY, toY);
    }
}
