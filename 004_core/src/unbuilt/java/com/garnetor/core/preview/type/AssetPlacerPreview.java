/*
 * Spawns an item display that acts as a placement preview visible only to one player, and keeps it
 * alive with a once-per-second check. A constructor spawns and styles the display, shows it to
 * that player and schedules tick. update then moves it on screen by changing the translation of
 * its transformation, with interpolation so the move animates, while the entity stays where it
 * spawned. tick removes the preview once the player is offline, in another world or too far away.
 * remove despawns the entity, cancels the task and clears the locator or shape entry in
 * AssetPreviewManager, depending on which constructor built it.
 */
package com.garnetor.core.preview.type;

import com.garnetor.core.Main;
import com.garnetor.core.preview.AssetPreviewManager;
import com.garnetor.core.preview.Preview;
import com.garnetor.core.util.HeadUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class AssetPlacerPreview implements Preview{

    private ItemDisplay display;
    public UUID playerUUID;
    /**
     * Straight-line distance in blocks, measured with Location.distance, beyond which tick removes
     * the preview.
     */
    int maxDistanceToPlayer = 150;
    /**
     * Scheduler task id kept so remove can cancel the repeating tick.
     */
    int repeatedTask;
    public UUID displayUUID;

    /**
     * Set only by the material-taking constructor; it decides which AssetPreviewManager entry
     * remove clears.
     */
    boolean isLocator = false;

    /**
     * Builds the shape variant: orange glow, a gray stained glass item, and the given per-axis
     * scale.
     */
    public AssetPlacerPreview(UUID playerUUID, World world, Location vector3, float scaleX, float scaleY, float scaleZ) {
        this.playerUUID = playerUUID;

        // Copies only the coordinates, so any yaw and pitch on the passed location are dropped and
        // the display spawns unrotated.
        display = (ItemDisplay) world.spawnEntity(new Location(world, vector3.getX(), vector3.getY(), vector3.getZ()), EntityType.ITEM_DISPLAY);

        display.setCustomName(AssetPreviewManager.prefix);
        display.setCustomNameVisible(false);

        display.setGlowColorOverride(Color.ORANGE);
        display.setGlowing(true);
        // Hidden from everyone by default; the showEntity call below then reveals it to the owning
        // player alone.
        display.setVisibleByDefault(false);
        display.setGravity(false);

        display.setItemStack(Material.GRAY_STAINED_GLASS.asItemType().createItemStack());
        display.setBrightness(new Display.Brightness(15, 15));

        Bukkit.getPlayer(playerUUID).showEntity(Main.main, display);

        displayUUID = display.getUniqueId();

        // Zero translation at spawn; update later expresses every new position as an offset from
        // this spawn point.
        display.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(scaleX, scaleY, scaleZ), new AxisAngle4f()));

        // Delay 0 and period 20 ticks, so the distance check runs about once a second, starting on
        // the next tick.
        repeatedTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 0, 20);
    }

    /**
     * Builds the locator variant: yellow glow, the shared HeadUtil.target head item, and isLocator
     * set so removal clears the locator entry.
     */
    public AssetPlacerPreview(UUID playerUUID, World world, Location vector3, float scaleX, float scaleY, float scaleZ, Material mat) {
        this.playerUUID = playerUUID;

        display = (ItemDisplay) world.spawnEntity(new Location(world, vector3.getX(), vector3.getY(), vector3.getZ()), EntityType.ITEM_DISPLAY);

        display.setCustomName(AssetPreviewManager.prefix);
        display.setCustomNameVisible(false);

        display.setGlowColorOverride(Color.YELLOW);
        display.setGlowing(true);
        display.setVisibleByDefault(false);
        display.setGravity(false);

        display.setItemStack(HeadUtil.target);
        display.setBrightness(new Display.Brightness(15, 15));

        Bukkit.getPlayer(playerUUID).showEntity(Main.main, display);

        displayUUID = display.getUniqueId();

        display.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(scaleX, scaleY, scaleZ), new AxisAngle4f()));
        isLocator = true;
        repeatedTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 0, 20);
    }

    /**
     * Returns false when the display is gone or sits in a world whose name differs ignoring case,
     * leaving the caller to decide whether to rebuild it.
     */
    public boolean update(World world, Location vector3, float scaleX, float scaleY, float scaleZ) {
        if(display == null || display.isDead()) return false;
        if(!display.getWorld().getName().equalsIgnoreCase(world.getName())) return false;

        // The translation is target minus spawn position. For example, a display spawned at (10,
        // 64, 10) and updated to (12, 65, 10) gets translation (2, 1, 0) while the entity itself
        // stays put.
        display.setTransformation(new Transformation(new Vector3f((float) (vector3.getX() - display.getLocation().getX()), (float) (vector3.getY() - display.getLocation().getY()), (float) (vector3.getZ() - display.getLocation().getZ())), new AxisAngle4f(), new Vector3f(scaleX, scaleY, scaleZ), new AxisAngle4f()));

        // Delay 0 starts the interpolation at once, and it runs over
        // AssetPreviewManager.transitionDelay ticks, so the client slides to the new offset
        // instead of jumping.
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(AssetPreviewManager.transitionDelay);

        return true;
    }

    private void tick() {
        Player player = Bukkit.getPlayer(playerUUID);
        if(player != null)  {

            // distances can only be measured within the same world
            if(display.getLocation().getWorld() != player.getWorld()) {
                remove();
            } else if(display.getLocation().distance(player.getLocation()) > maxDistanceToPlayer) {
                remove();
            }
        }else{
            remove();
        }
    }

    @Override
    public void forceUpdate() {
        tick();
    }

    @Override
    public void remove() {
        // The entity is removed and the task cancelled before the manager entry is cleared, so no
        // further tick runs against a dead display.
        display.remove();

        Bukkit.getScheduler().cancelTask(repeatedTask);
        if(isLocator) AssetPreviewManager.removeLocator(playerUUID);
        else AssetPreviewManager.removeShape(playerUUID);
    }

    @Override
    public UUID getPlayer() {
        return playerUUID;
    }

    @Override
    public UUID getDisplayUUID() {
        return displayUUID;
    }
}
