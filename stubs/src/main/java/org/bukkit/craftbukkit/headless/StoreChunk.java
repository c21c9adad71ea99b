// Part of the host stand-in (after notes/headless-fawe): FAWE's chunk "get" over the BlockStore, so FAWE's normal
// chunk-queue path (with history and undo) works. Reads come straight from the store; call() writes a chunk's
// changes back into it. Chunk-relative x/z, absolute y, as in FAWE.
package org.bukkit.craftbukkit.headless;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import com.fastasyncworldedit.core.extent.processor.heightmap.HeightMapType;
import com.fastasyncworldedit.core.nbt.FaweCompoundTag;
import com.fastasyncworldedit.core.queue.IChunk;
import com.fastasyncworldedit.core.queue.IChunkGet;
import com.fastasyncworldedit.core.queue.IChunkSet;
import com.fastasyncworldedit.core.queue.IQueueExtent;
import com.fastasyncworldedit.core.queue.implementation.blocks.CharGetBlocks;
import com.sk89q.worldedit.entity.Entity;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.biome.BiomeType;
import com.sk89q.worldedit.world.biome.BiomeTypes;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypesCache;

public class StoreChunk extends CharGetBlocks {
    private final BlockStore store;
    private final int bx;
    private final int bz;
    private final Map<Integer, IChunkGet> copies = new ConcurrentHashMap<>();
    private final AtomicInteger copyKeys = new AtomicInteger();
    private volatile int pendingCopy = -1;

    public StoreChunk(BlockStore store, int chunkX, int chunkZ) {
        super(BlockStore.MIN_Y >> 4, BlockStore.MAX_Y >> 4);
        this.store = store;
        this.bx = chunkX << 4;
        this.bz = chunkZ << 4;
        init(chunkX, chunkZ);
    }

    // ---- reads ------------------------------------------------------------------------------------------------

    @Override
    public char[] update(int layerIndex, char[] data, boolean aggressive) {
        char[] out = data == null ? new char[4096] : data;
        int y0 = (layerIndex + minSectionPosition) << 4;
        for (int i = 0; i < 4096; i++) {
            out[i] = store.getBlock(bx + (i & 15), y0 + (i >> 8), bz + ((i >> 4) & 15)).getOrdinalChar();
        }
        return out;
    }

    @Override
    public char[] load(int layer) {
        return update(layer - minSectionPosition, null, true);
    }

    @Override
    public char[] loadIfPresent(int layer) {
        return layer < minSectionPosition || layer > maxSectionPosition ? null : load(layer);
    }

    @Override
    public boolean hasSection(int layer) {
        return layer >= minSectionPosition && layer <= maxSectionPosition;
    }

    @Override
    public char get(int x, int y, int z) {
        return store.getBlock(bx + (x & 15), y, bz + (z & 15)).getOrdinalChar();
    }

    @Override
    public BlockState getBlock(int x, int y, int z) {
        return store.getBlock(bx + (x & 15), y, bz + (z & 15));
    }

    @Override
    public BaseBlock getFullBlock(int x, int y, int z) {
        return store.getFullBlock(bx + (x & 15), y, bz + (z & 15));
    }

    @Override
    public FaweCompoundTag tile(int x, int y, int z) {
        var ref = getFullBlock(x, y, z).getNbtReference();
        return ref == null ? null : FaweCompoundTag.of(ref);
    }

    /** Keys are absolute positions, as FAWE's history reads them from a "get". */
    @Override
    public Map<BlockVector3, FaweCompoundTag> tiles() {
        Map<BlockVector3, FaweCompoundTag> out = new HashMap<>();
        for (BlockVector3 p : store.tilePositions()) {
            if (p.x() >> 4 == bx >> 4 && p.z() >> 4 == bz >> 4) {
                var ref = store.getFullBlock(p.x(), p.y(), p.z()).getNbtReference();
                if (ref != null) {
                    out.put(p, FaweCompoundTag.of(ref));
                }
            }
        }
        return out;
    }

    @Override
    public BiomeType getBiomeType(int x, int y, int z) {
        // Every position reads as plains, unlike a server chunk, which returns the biome stored at
        // that position.
        return BiomeTypes.PLAINS;
    }

    @Override
    public Collection<FaweCompoundTag> entities() {
        // No entities are ever reported here, so history records none for this chunk.
        return Collections.emptySet();
    }

    @Override
    public FaweCompoundTag entity(UUID uuid) {
        return null;
    }

    @Override
    public Set<Entity> getFullEntities() {
        return Collections.emptySet();
    }

    /**
     * Light is fixed here: full sky light and no emitted light everywhere. The lighting setters
     * below drop what they are given, so no lighting that FAWE computes is kept.
     */
    @Override
    public int getSkyLight(int x, int y, int z) {
        return 15;
    }

    @Override
    public int getEmittedLight(int x, int y, int z) {
        return 0;
    }

    /**
     * An all-zero map of 256 columns, whatever blocks the store holds, made anew on each call.
     */
    @Override
    public int[] getHeightMap(HeightMapType type) {
        return new int[256];
    }

    @Override
    public void removeSectionLighting(int layer, boolean sky) {
    }

    @Override
    public void setLightingToGet(char[][] lighting, int start, int end) {
    }

    @Override
    public void setSkyLightingToGet(char[][] lighting, int start, int end) {
    }

    @Override
    public void setHeightmapToGet(HeightMapType type, int[] data) {
    }

    @Override
    public int getMaxY() {
        return BlockStore.MAX_Y;
    }

    @Override
    public int getMinY() {
        return BlockStore.MIN_Y;
    }

    // ---- pre-edit copies: FAWE asks for one when a post-processor (history) is present ------------------------

    @Override
    public boolean isCreateCopy() {
        return pendingCopy != -1;
    }

    @Override
    public int setCreateCopy(boolean createCopy) {
        return pendingCopy = createCopy ? copyKeys.incrementAndGet() : -1;
    }

    @Override
    public IChunkGet getCopy(int key) {
        return copies.remove(key);
    }

    /** The sections a change touches, as they are before it is applied. */
    private IChunkGet snapshot(IChunkSet set) {
        Map<Integer, char[]> layers = new HashMap<>();
        for (int layer = minSectionPosition; layer <= maxSectionPosition; layer++) {
            if (set.hasSection(layer)) {
                layers.put(layer, load(layer));
            }
        }
        Map<BlockVector3, FaweCompoundTag> tiles = tiles();
        return new StoreChunk(store, bx >> 4, bz >> 4) {
            @Override
            public char[] load(int layer) {
                char[] a = layers.get(layer);
                return a != null ? a : super.load(layer);
            }

            @Override
            public char get(int x, int y, int z) {
                char[] a = layers.get(y >> 4);
                return a != null ? a[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] : super.get(x, y, z);
            }

            @Override
            public BlockState getBlock(int x, int y, int z) {
                return BlockTypesCache.states[get(x, y, z)];
            }

            @Override
            public BaseBlock getFullBlock(int x, int y, int z) {
                return getBlock(x, y, z).toBaseBlock();
            }

            @Override
            public Map<BlockVector3, FaweCompoundTag> tiles() {
                return tiles;
            }
        };
    }

    // ---- writes -----------------------------------------------------------------------------------------------

    @Override
    public <T extends Future<T>> T call(IQueueExtent<? extends IChunk> owner, IChunkSet set, Runnable finalize) {
        int copyKey = pendingCopy;
        if (copyKey != -1) {
            copies.put(copyKey, snapshot(set));
            pendingCopy = -1;
        }
        for (int layer = minSectionPosition; layer <= maxSectionPosition; layer++) {
            if (!set.hasSection(layer)) {
                continue;
            }
            char[] arr = set.load(layer);
            int y0 = layer << 4;
            for (int i = 0; i < 4096; i++) {
                char ordinal = arr[i];
                if (ordinal != BlockTypesCache.ReservedIDs.__RESERVED__) {
                    store.setBlock(bx + (i & 15), y0 + (i >> 8), bz + ((i >> 4) & 15), BlockTypesCache.states[ordinal]);
                }
            }
        }
        // a "set"'s tile keys are chunk-relative
        set.tiles().forEach((p, tag) -> store.tile(bx + p.x(), p.y(), bz + p.z(), tag));
        finalize.run();
        return null;
    }
}
