// The host's base of entities (stand-in, written from the plug-in's calls): id, position, name and flags of a thing in
// a HeadlessWorld. Entities other than players hold no permissions and read no messages.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.HeadlessWorld;
import org.bukkit.entity.Entity;

public abstract class HeadlessEntity implements Entity {
    private final UUID id;
    private Location location;
    private boolean dead;
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean gravity = true;
    private boolean visibleByDefault = true;

    protected HeadlessEntity(UUID id, Location location) {
        this.id = id;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity (no event). */
    protected void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        if (dead) {
            return false;
        }
        setLocation(target);
        return true;
    }

    @Override
    public void remove() {
        dead = true;
        if (location.getWorld() instanceof HeadlessWorld w) {
            w.removeEntity(this);
        }
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public String getName() {
        return customName != null ? customName : getType().name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void sendMessage(String... messages) {
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean op) {
        throw new UnsupportedOperationException("Only players can be op");
    }

    @Override
    public boolean hasPermission(String name) {
        // Every permission is refused here. In Bukkit a non-op entity still has a permission whose
        // default grants it to everyone, or to non-ops.
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + " at " + location.getX() + "," + location.getY() + ","
                + location.getZ() + (dead ? ", removed" : "") + "}";
    }
}
