// The host's Block (stand-in, written from the plug-in's calls): one position of a HeadlessWorld, read from and
// written to its BlockStore.
package org.bukkit.craftbukkit;

import java.util.Locale;

import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class HeadlessBlock implements Block {
    private final HeadlessWorld world;
    private final int x;
    private final int y;
    private final int z;

    public HeadlessBlock(HeadlessWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The WorldEdit state of the block. */
    public BlockState getState() {
        // Returns WorldEdit's BlockState read live from the store, unlike Bukkit's getState, which
        // returns a Bukkit BlockState snapshot.
        return world.getStore().getBlock(x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return Material.matchMaterial(getState().getBlockType().id());
    }

    @Override
    public void setType(Material type) {
        BlockType blockType = BlockType.REGISTRY.get(type.getKey().toString().toLowerCase(Locale.ROOT));
        if (blockType == null) {
            throw new IllegalArgumentException(type + " is not a block");
        }
        // Writes the default state with no physics update, unlike Bukkit's setType, which applies
        // physics.
        world.getStore().setBlock(x, y, z, blockType.getDefaultState());
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeadlessBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (y * 31 + z) * 31 + x;
    }

    @Override
    public String toString() {
        return "HeadlessBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getState() + "}";
    }
}
