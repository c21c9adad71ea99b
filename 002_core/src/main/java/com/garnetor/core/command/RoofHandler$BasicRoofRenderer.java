package com.garnetor.core.command;

import com.garnetor.core.enums.SlabPosition;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.HashSet;
import java.util.Set;

/**
 * Ignores the slab position. Repeated positions collapse in the set, and each is set to the
 * pattern once.
 */
class RoofHandler$BasicRoofRenderer implements RoofHandler$RoofRenderer {
    private final Set blocks = new HashSet<>();
    private final Pattern pattern;

    RoofHandler$BasicRoofRenderer(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void add(BlockVector3 vector, SlabPosition position) {
        // The position argument is dropped, so this renderer never produces half slabs.
        blocks.add(vector);
    }

    @Override
    public void render(EditSession session) {
        for (BlockVector3 vector : (Set<BlockVector3>) blocks) {
            session.setBlock(vector, pattern);
        }
    }
}
