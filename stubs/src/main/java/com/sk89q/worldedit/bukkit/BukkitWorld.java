// Stand-in of FAWE's BukkitWorld, written from the plug-in's calls: the WorldEdit world of a Bukkit world of the host,
// reading and writing the same BlockStore (directly, or through FAWE's chunk queue via StoreChunk).
package com.sk89q.worldedit.bukkit;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import com.fastasyncworldedit.core.nbt.FaweCompoundTag;
import com.fastasyncworldedit.core.queue.IChunkGet;
import com.fastasyncworldedit.core.queue.implementation.packet.ChunkPacket;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.blocks.BaseItemStack;
import com.sk89q.worldedit.entity.BaseEntity;
import com.sk89q.worldedit.entity.Entity;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.util.SideEffect;
import com.sk89q.worldedit.util.SideEffectSet;
import com.sk89q.worldedit.world.AbstractWorld;
import com.sk89q.worldedit.world.RegenOptions;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockTypes;
import com.sk89q.worldedit.world.generation.TreeType;

import org.bukkit.World;
import org.bukkit.craftbukkit.HeadlessWorld;
import org.bukkit.craftbukkit.headless.BlockStore;
import org.bukkit.craftbukkit.headless.StoreChunk;

public class BukkitWorld extends AbstractWorld {
    private final HeadlessWorld world;
    private final BlockStore store;

    public BukkitWorld(World world) {
        this.world = (HeadlessWorld) world;
        this.store = this.world.getStore();
    }

    public World getWorld() {
        return world;
    }

    @Override
    public BlockState getBlock(int x, int y, int z) {
        return store.getBlock(x, y, z);
    }

    @Override
    public BlockState getBlock(BlockVector3 p) {
        return store.getBlock(p.x(), p.y(), p.z());
    }

    @Override
    public BaseBlock getFullBlock(int x, int y, int z) {
        return store.getFullBlock(x, y, z);
    }

    @Override
    public BaseBlock getFullBlock(BlockVector3 p) {
        return store.getFullBlock(p.x(), p.y(), p.z());
    }

    @Override
    public <B extends BlockStateHolder<B>> boolean setBlock(int x, int y, int z, B block) {
        return store.setBlock(x, y, z, block);
    }

    @Override
    public <B extends BlockStateHolder<B>> boolean setBlock(BlockVector3 p, B block, SideEffectSet sideEffects)
            throws WorldEditException {
        // The side effects are ignored and the block goes straight into the store, where WorldEdit
        // would apply updates and lighting as the set asks.
        return store.setBlock(p.x(), p.y(), p.z(), block);
    }

    @Override
    public boolean tile(int x, int y, int z, FaweCompoundTag tile) {
        return store.tile(x, y, z, tile);
    }

    @Override
    public Set<SideEffect> applySideEffects(BlockVector3 position, BlockState previousType,
            SideEffectSet sideEffectSet) {
        // Nothing is applied and an empty set comes back, unlike WorldEdit, which reports the side
        // effects it ran.
        return Collections.emptySet();
    }

    @Override
    public int getMinY() {
        // The height is the store's fixed range, not one read from the world as in FAWE.
        return BlockStore.MIN_Y;
    }

    @Override
    public int getMaxY() {
        return BlockStore.MAX_Y;
    }

    @Override
    public String getName() {
        return world.getName();
    }

    @Override
    public String getNameUnsafe() {
        return world.getName();
    }

    @Override
    public String id() {
        return world.getName();
    }

    /** Equal to any WorldEdit world of the same name, so a FAWE WorldWrapper around this world equals it too. */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof com.sk89q.worldedit.world.World w && getName().equals(w.getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    /** FAWE's chunk-queue path reads and writes chunks through this. */
    @Override
    public IChunkGet get(int chunkX, int chunkZ) {
        return new StoreChunk(store, chunkX, chunkZ);
    }

    @Override
    public boolean clearContainerBlockContents(BlockVector3 position) {
        // Containers are never emptied here; FAWE clears the container's contents.
        return false;
    }

    /**
     * Dropped items vanish; FAWE spawns an item entity.
     */
    @Override
    public void dropItem(Vector3 position, BaseItemStack item) {
    }

    @Override
    public void simulateBlockMine(BlockVector3 position) {
        // The block turns to air without drops or effects, whereas FAWE breaks it naturally.
        store.setBlock(position.x(), position.y(), position.z(), BlockTypes.AIR.getDefaultState());
    }

    @Override
    public boolean generateTree(TreeType type, EditSession editSession, BlockVector3 position) {
        // Trees are never grown; FAWE uses the game's tree generator.
        return false;
    }

    @Override
    public BlockVector3 getSpawnPosition() {
        return BlockVector3.at(0, BlockStore.GROUND_Y + 1, 0);
    }

    @Override
    public void refreshChunk(int chunkX, int chunkZ) {
    }

    @Override
    public void sendFakeChunk(@Nullable Player player, ChunkPacket packet) {
    }

    @Override
    public void flush() {
    }

    /** Puts the flat generator's blocks back in the region. */
    @Override
    public boolean regenerate(Region region, Extent extent, RegenOptions options) {
        for (BlockVector3 p : region) {
            extent.setBlock(p, BlockStore.generated(p.y()));
        }
        return true;
    }

    @Override
    public List<? extends Entity> getEntities(Region region) {
        // This world never has entities, so both lookups are empty and createEntity spawns
        // nothing.
        return Collections.emptyList();
    }

    @Override
    public List<? extends Entity> getEntities() {
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public Entity createEntity(Location location, BaseEntity entity) {
        return null;
    }
}
