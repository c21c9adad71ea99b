package com.garnetor.core.enums;

import com.sk89q.worldedit.math.BlockVector3;

/**
 * Horizontal facing of a player, rounded to the nearest cardinal direction. The lower-case name
 * is written into asset file names, so the constant names must stay as they are.
 */
public enum PlayerDirection {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int stepX;
    private final int stepZ;

    private PlayerDirection(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    /**
     * One block step in this direction; y is always 0. North is negative z and east positive x,
     * as in the game.
     */
    public BlockVector3 vector() {
        return BlockVector3.at(this.stepX, 0, this.stepZ);
    }
}
