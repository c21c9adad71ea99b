// The host's World (stand-in, written from the plug-in's calls): the one flat world; its blocks live in a BlockStore
// that its WorldEdit world (BukkitWorld) shares; its entities are the displays spawned in it.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sk89q.worldedit.bukkit.BukkitWorld;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.HeadlessDisplay;
import org.bukkit.craftbukkit.entity.HeadlessEntity;
import org.bukkit.craftbukkit.headless.BlockStore;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class HeadlessWorld implements World {
    private final String name;
    private final BlockStore store = new BlockStore();
    private final List<HeadlessEntity> entities = new CopyOnWriteArrayList<>();
    private final HeadlessServer server;
    private BukkitWorld worldEditWorld;

    public HeadlessWorld(HeadlessServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public BlockStore getStore() {
        return store;
    }

    /** This world as WorldEdit sees it (one object for the world's life). */
    public synchronized BukkitWorld getWorldEditWorld() {
        if (worldEditWorld == null) {
            worldEditWorld = new BukkitWorld(this);
        }
        return worldEditWorld;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new HeadlessBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        Location at = location.clone();
        at.setWorld(this);
        HeadlessEntity e = switch (type) {
            case ITEM_DISPLAY -> new HeadlessDisplay.Item(at);
            case BLOCK_DISPLAY -> new HeadlessDisplay.Block(at);
            // Only the two display types can be spawned here, and any other type throws, while
            // Bukkit's spawnEntity takes any spawnable type.
            default -> throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        };
        entities.add(e);
        return e;
    }

    /** Forgets a removed entity. */
    public void removeEntity(HeadlessEntity entity) {
        entities.remove(entity);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        out.addAll(server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList());
        return out;
    }

    @Override
    public String toString() {
        return "HeadlessWorld{name=" + name + "}";
    }
}
