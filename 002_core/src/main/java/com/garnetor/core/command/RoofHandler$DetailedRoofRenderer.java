package com.garnetor.core.command;

import com.garnetor.core.enums.SlabPosition;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one slab position per block. BOTTOM and TOP map to the matching slab states, and anything
 * else maps to the double state.
 */
class RoofHandler$DetailedRoofRenderer implements RoofHandler$RoofRenderer {
    private final Map positions = new HashMap<>();
    private final BlockStateHolder bottomState;
    private final BlockStateHolder topState;
    private final BlockStateHolder doubleState;

    public RoofHandler$DetailedRoofRenderer(BlockStateHolder bottom, BlockStateHolder top, BlockStateHolder doubleState) {
        this.bottomState = bottom;
        this.topState = top;
        this.doubleState = doubleState;
    }

    @Override
    public boolean isDetailed() {
        return true;
    }

    /**
     * Order-sensitive, so callers check both orders.
     */
    private static boolean isTopBottomPair(SlabPosition first, SlabPosition second) {
        if (first == SlabPosition.TOP && second == SlabPosition.BOTTOM) {
            return true;
        }
        return false;
    }

    @Override
    public void add(BlockVector3 vector, SlabPosition position) {
        SlabPosition existing;
        // FULL always overwrites. Another half on an existing entry becomes FULL only when it is
        // the opposite half. The same half, or an existing FULL, stays unchanged.
        if ((existing = (SlabPosition) positions.get(vector)) != null && position != SlabPosition.FULL) {
            SlabPosition incoming = position;
            if ((!isTopBottomPair(existing, incoming) && !isTopBottomPair(incoming, existing) ? 0 : 1) != 0) {
                positions.put(vector, SlabPosition.FULL);
            }
            return;
        }
        positions.put(vector, position);
    }

    @Override
    public void render(EditSession session) {
        for (Map.Entry entry : (Set<Map.Entry>) positions.entrySet()) {
            BlockVector3 key = (BlockVector3) entry.getKey();
            SlabPosition value = (SlabPosition) entry.getValue();
            RoofHandler$DetailedRoofRenderer renderer = this;
            BlockStateHolder state;
            switch (value) {
                case BOTTOM:
                    state = renderer.bottomState;
                    break;
                case TOP:
                    state = renderer.topState;
                    break;
                // FULL lands here and renders as the double slab.
                default:
                    state = renderer.doubleState;
                    break;
            }
            session.setBlock(key, (Pattern) state);
        }
    }
}
