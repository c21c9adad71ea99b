// Stand-in of Bukkit's Entity, written from the plug-in's calls: a thing in a world with a position and an id.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    boolean isDead();

    boolean isValid();

    void setCustomName(String name);

    String getCustomName();

    void setCustomNameVisible(boolean visible);

    void setGlowing(boolean glowing);

    void setGravity(boolean gravity);

    void setVisibleByDefault(boolean visible);

    boolean isVisibleByDefault();
}
