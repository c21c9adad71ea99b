// Stand-in of Bukkit's World, written from the plug-in's calls; the host's world is craftbukkit.HeadlessWorld.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Entity spawnEntity(Location location, EntityType type);

    List<Entity> getEntities();
}
