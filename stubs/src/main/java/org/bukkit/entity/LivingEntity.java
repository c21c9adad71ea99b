// Stand-in of Bukkit's LivingEntity, written from the plug-in's calls: an entity with eyes.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity {
    Location getEyeLocation();

    /** The first block (not air, not a fluid) on the line of sight within maxDistance, or null. */
    RayTraceResult rayTraceBlocks(double maxDistance);
}
