// Stand-in of Bukkit's Block, written from the plug-in's calls: one position of a world; the host's block is
// craftbukkit.HeadlessBlock.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    Block getRelative(BlockFace face);

    Block getRelative(int dx, int dy, int dz);

    boolean isEmpty();
}
