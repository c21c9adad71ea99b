/*
 * Steps through every block position in the box spanned by two corner points, one position per
 * call to next. x advances fastest, then y, then z. The size field caps the walk, and count tracks
 * how many positions have been handed out.
 */
package com.garnetor.core.object;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;

public class SelectionIterator {
    int topBlockX;
    int bottomBlockX;
    int topBlockY;
    int bottomBlockY;
    int topBlockZ;
    int bottomBlockZ;
    int size;
    int count = 0;
    int x = 0;
    int y = 0;
    int z = 0;

    public SelectionIterator(Vector3 pos1, Vector3 pos2){
        BlockVector3 BlockVector3_pos1 = pos1.toBlockPoint();
        BlockVector3 BlockVector3_pos2 = pos2.toBlockPoint();

        // Taking max and min on each axis lets the corners arrive in either order.
        topBlockX = Math.max(BlockVector3_pos1.x(), BlockVector3_pos2.x());
        bottomBlockX = Math.min(BlockVector3_pos1.x(), BlockVector3_pos2.x());

        topBlockY = Math.max(BlockVector3_pos1.y(), BlockVector3_pos2.y());
        bottomBlockY = Math.min(BlockVector3_pos1.y(), BlockVector3_pos2.y());

        topBlockZ = Math.max(BlockVector3_pos1.z(), BlockVector3_pos2.z());
        bottomBlockZ = Math.min(BlockVector3_pos1.z(), BlockVector3_pos2.z());

        // Corners (0,0,0) and (1,0,2) give 2*1*3 = 6 positions.
        size = (topBlockX-bottomBlockX+1)*(topBlockY-bottomBlockY+1)*(topBlockZ-bottomBlockZ+1);
    }

    public Vector3 next(){
        // Incrementing before the check means the first call sees 1, so exactly size calls yield
        // real positions.
        count++;
        if (count <= size) {
            Vector3 output = Vector3.at(bottomBlockX+x, bottomBlockY+y, bottomBlockZ+z);
            this.increase();
            return output;
        }else{
            // Once exhausted, next returns the origin instead of throwing. The origin can also be
            // a real position, so callers should bound their loop by size().
            return Vector3.at(0,0,0);
        }
    }

    private void increase(){
        // For the 2x1x3 box above, the order is (0,0,0), (1,0,0), (0,0,1), (1,0,1), (0,0,2),
        // (1,0,2).
        x++;
        if (x >= topBlockX-bottomBlockX+1){
            x = 0;
            y++;
        }
        if (y >= topBlockY-bottomBlockY+1){
            y = 0;
            z++;
        }
    }
    public int size(){
        return size;
    }
}
