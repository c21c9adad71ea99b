package com.garnetor.core.command;

import com.garnetor.core.enums.SlabPosition;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.Locale;

interface RoofHandler$RoofRenderer {
    /**
     * Only a single block state whose type name contains "slab" gets the detailed renderer. Its
     * bottom, top and double variants come from the type property. Any other pattern gets the
     * basic renderer.
     */
    static RoofHandler$RoofRenderer of(Pattern pattern) {
        BlockStateHolder holder;
        if (pattern instanceof BlockStateHolder && (holder = (BlockStateHolder) pattern).getBlockType().toString()
                .toLowerCase(Locale.ROOT).contains("slab")) {
            return new RoofHandler$DetailedRoofRenderer(holder.with(PropertyKey.TYPE, "bottom"),
                    holder.with(PropertyKey.TYPE, "top"), holder.with(PropertyKey.TYPE, "double"));
        }
        return new RoofHandler$BasicRoofRenderer(pattern);
    }

    default boolean isDetailed() {
        return false;
    }

    default void add(Vector3 vector) {
        add(vector, SlabPosition.TOP, SlabPosition.BOTTOM);
    }

    default void add(Vector3 vector, SlabPosition top, SlabPosition bottom) {
        // Uses the fractional part of y within its block: 64.7 gives top and 64.2 gives bottom.
        SlabPosition slab = vector.y() - Math.floor(vector.y()) >= 0.5 ? top : bottom;
        add(vector.toBlockPoint(), slab);
    }

    void add(BlockVector3 vector, SlabPosition position);

    void render(EditSession session);
}
