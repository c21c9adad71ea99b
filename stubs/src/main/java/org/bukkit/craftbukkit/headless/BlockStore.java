// Part of the host stand-in: the blocks of the one world, shared by the Bukkit side (craftbukkit.HeadlessWorld) and
// the WorldEdit side (BukkitWorld). Flat: a block never set is what the generator puts there (bedrock at y=-64, stone
// to y=60, dirt 61-63, grass_block at 64, air above); only blocks that differ from it are stored. Every change is also
// noted (first old state per position) until drainChanges() hands them out.
package org.bukkit.craftbukkit.headless;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fastasyncworldedit.core.nbt.FaweCompoundTag;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.concurrency.LazyReference;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockTypes;

public final class BlockStore {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    public static final int GROUND_Y = 64;

    /** A block that changed: where, what it was, what it is. */
    public record Change(BlockVector3 position, BlockState from, BlockState to) {
    }

    private final Map<BlockVector3, BaseBlock> blocks = new ConcurrentHashMap<>();
    private final Set<BlockVector3> tiles = ConcurrentHashMap.newKeySet();
    private final Map<BlockVector3, BlockState> before = new ConcurrentHashMap<>();

    /** What the flat generator puts at height y. */
    public static BlockState generated(int y) {
        if (y == MIN_Y) {
            return BlockTypes.BEDROCK.getDefaultState();
        } else if (y < MIN_Y || y > GROUND_Y) {
            return BlockTypes.AIR.getDefaultState();
        } else if (y <= 60) {
            return BlockTypes.STONE.getDefaultState();
        } else if (y < GROUND_Y) {
            return BlockTypes.DIRT.getDefaultState();
        }
        return BlockTypes.GRASS_BLOCK.getDefaultState();
    }

    public BlockState getBlock(int x, int y, int z) {
        BaseBlock b = blocks.get(BlockVector3.at(x, y, z));
        return b == null ? generated(y) : b.toImmutableState();
    }

    public BaseBlock getFullBlock(int x, int y, int z) {
        BaseBlock b = blocks.get(BlockVector3.at(x, y, z));
        return b == null ? generated(y).toBaseBlock() : b;
    }

    /** Sets a block; false when it was already so, or y is outside the world. */
    public <B extends BlockStateHolder<B>> boolean setBlock(int x, int y, int z, B block) {
        if (y < MIN_Y || y > MAX_Y) {
            return false;
        }
        BlockVector3 key = BlockVector3.at(x, y, z);
        BaseBlock next = block.toBaseBlock();
        BaseBlock old = getFullBlock(x, y, z);
        if (old.equals(next)) {
            return false;
        }
        if (next.getNbtReference() == null && next.toImmutableState() == generated(y)) {
            blocks.remove(key);
            tiles.remove(key);
        } else {
            blocks.put(key, next);
            if (next.getNbtReference() != null) {
                tiles.add(key);
            } else {
                tiles.remove(key);
            }
        }
        before.putIfAbsent(key, old.toImmutableState());
        return true;
    }

    /** Gives the block at the position the tile data (block entity); false when nothing is stored there. */
    public boolean tile(int x, int y, int z, FaweCompoundTag tile) {
        BlockVector3 key = BlockVector3.at(x, y, z);
        BaseBlock b = blocks.get(key);
        if (b == null) {
            return false;
        }
        blocks.put(key, b.toImmutableState().toBaseBlock(LazyReference.computed(tile.linTag())));
        tiles.add(key);
        return true;
    }

    /** Positions whose block has tile data. */
    public Set<BlockVector3> tilePositions() {
        return tiles;
    }

    /** Blocks that differ from the flat world, by position (a live view). */
    public Map<BlockVector3, BaseBlock> changedBlocks() {
        return blocks;
    }

    /** The blocks whose state changed since the last call, ordered by y, z, x; forgets them. */
    public List<Change> drainChanges() {
        List<Change> out = new ArrayList<>();
        for (BlockVector3 p : List.copyOf(before.keySet())) {
            BlockState from = before.remove(p);
            BlockState to = getBlock(p.x(), p.y(), p.z());
            if (from != to) {
                out.add(new Change(p, from, to));
            }
        }
        out.sort(Comparator.comparingInt((Change c) -> c.position().y()).thenComparingInt(c -> c.position().z())
                .thenComparingInt(c -> c.position().x()));
        return out;
    }
}
