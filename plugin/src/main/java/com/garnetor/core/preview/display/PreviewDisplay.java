/*
 * Shows one player a glowing item at a target site by spawning an ItemDisplay beside that player,
 * visible to no one else, and offsetting and scaling the item through the entity's transformation.
 * Each constructor schedules a task that calls tick every 20 ticks, and tick removes the preview
 * once the player is offline, in another world or beyond unloadDistance. update moves and rescales
 * the item. remove deletes the entity, cancels the task and clears the player's
 * AssetPreviewManager record.
 */
package com.garnetor.core.preview.display;

import com.garnetor.core.Main;
import com.garnetor.core.preview.AssetPreviewManager;
import com.garnetor.core.preview.Removable;
import com.garnetor.core.util.HeadItems;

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
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class PreviewDisplay
  implements Removable
{
  private ItemDisplay display;
  public UUID playerId;
  
  /**
   * Blocks from the player beyond which tick removes the preview; update already refuses beyond
   * 80.
   */
  int unloadDistance = 120;
  /**
   * Id of the repeating task, cancelled in remove so tick stops after removal.
   */
  int taskId;
  public UUID displayId;
  /**
   * Set only by the seven-argument constructor; picks which AssetPreviewManager record remove
   * clears.
   */
  boolean legacy = false;
  
  /**
   * The player must be online, since getPlayer's result is used directly; hw, hh and hl become the
   * x, y and z scale.
   */
  public PreviewDisplay(UUID uuid, World w, Location site, float hw, float hh, float hl)
  {
    this.playerId = uuid;
    Location ppos = Bukkit.getPlayer(uuid).getLocation().clone();
    // Zeroed rotation keeps the transformed box from turning with the player's view.
    ppos.setPitch(0.0F);
    ppos.setYaw(0.0F);
    this.display = ((ItemDisplay)w.spawnEntity(ppos, EntityType.ITEM_DISPLAY));
    this.display.setCustomName(AssetPreviewManager.displayTag);
    this.display.setCustomNameVisible(false);
    this.display.setGlowColorOverride(Color.ORANGE);
    this.display.setGlowing(true);
    this.display.setVisibleByDefault(false);
    this.display.setGravity(false);
    this.display.setItemStack(new ItemStack(Material.GRAY_STAINED_GLASS));
    this.display.setBrightness(new Display.Brightness(15, 15));
    Bukkit.getPlayer(uuid).showEntity(Main.main, this.display);
    
    this.displayId = this.display.getUniqueId();
    this.display.setInterpolationDelay(0);
    this.display.setInterpolationDuration(0);
    // The translation is site minus entity position, so the item renders at site while the entity
    // stays by the player: entity x 100 and site x 130 give t.x 30.
    Vector3f t = new Vector3f((float)(site.getX() - this.display.getLocation().getX()), (float)(site.getY() - this.display.getLocation().getY()), (float)(site.getZ() - this.display.getLocation().getZ()));
    Vector3f s = new Vector3f(hw, hh, hl);
    this.display.setTransformation(new Transformation(t, new AxisAngle4f(), s, new AxisAngle4f()));
    this.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, new PreviewTickTask(this), 0L, 20L);
  }
  
  /**
   * Variant that shows HeadItems.headItem with a yellow glow at a fixed scale of 1.8 and marks
   * itself legacy.
   */
  public PreviewDisplay(UUID uuid, World w, Location site, float hw, float hh, float hl, byte param)
  {
    this.playerId = uuid;
    Location ppos = Bukkit.getPlayer(uuid).getLocation().clone();
    ppos.setPitch(0.0F);
    ppos.setYaw(0.0F);
    this.display = ((ItemDisplay)w.spawnEntity(ppos, EntityType.ITEM_DISPLAY));
    this.display.setCustomName(AssetPreviewManager.displayTag);
    this.display.setCustomNameVisible(false);
    this.display.setGlowColorOverride(Color.YELLOW);
    this.display.setGlowing(true);
    this.display.setVisibleByDefault(false);
    this.display.setGravity(false);
    this.display.setItemStack(HeadItems.headItem);
    this.display.setBrightness(new Display.Brightness(15, 15));
    Bukkit.getPlayer(uuid).showEntity(Main.main, this.display);
    
    this.displayId = this.display.getUniqueId();
    this.display.setInterpolationDelay(0);
    this.display.setInterpolationDuration(0);
    Vector3f t = new Vector3f((float)(site.getX() - this.display.getLocation().getX()), (float)(site.getY() - this.display.getLocation().getY()), (float)(site.getZ() - this.display.getLocation().getZ()));
    Vector3f s = new Vector3f(1.8F, 1.8F, 1.8F);
    this.display.setTransformation(new Transformation(t, new AxisAngle4f(), s, new AxisAngle4f()));
    this.legacy = true;
    this.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.main, new LegacyPreviewTickTask(this), 0L, 20L);
  }
  
  /**
   * Returns false and changes nothing when the entity is gone, the player is offline or in another
   * world, the entity is over 80 blocks away, or w's name differs ignoring case; otherwise it
   * animates to the new site and scale over the manager's interpolationTicks.
   */
  public final boolean update(World w, Location site, float hw, float hh, float hl)
  {
    if ((this.display == null) || (this.display.isDead())) {
      return false;
    }
    Player player = Bukkit.getPlayer(this.playerId);
    
    if ((player == null) || (!this.display.isValid()) || (this.display.getWorld() != player.getWorld())) {
      return false;
    }
    if (this.display.getLocation().distance(player.getLocation()) > 80.0D) {
      return false;
    }
    if (!this.display.getWorld().getName().equalsIgnoreCase(w.getName())) {
      return false;
    }
    this.display.setInterpolationDelay(0);
    this.display.setInterpolationDuration(Main.assetPreviewManager.interpolationTicks);
    if (this.display.getLocation().distance(player.getLocation()) > 60.0D)
    {
      // too far away to interpolate smoothly: move the entity back to the player
      Location ppos = Bukkit.getPlayer(this.playerId).getLocation().clone();
      ppos.setPitch(0.0F);
      ppos.setYaw(0.0F);
      this.display.teleport(ppos);
      // The jump itself is not animated, and the offset below is measured from the new position,
      // so the item still lands on site; at 70 blocks the entity is moved, at 50 it is not.
      this.display.setInterpolationDelay(0);
      this.display.setInterpolationDuration(0);
    }
    Vector3f t = new Vector3f((float)(site.getX() - this.display.getLocation().getX()), (float)(site.getY() - this.display.getLocation().getY()), (float)(site.getZ() - this.display.getLocation().getZ()));
    Vector3f s = new Vector3f(hw, hh, hl);
    this.display.setTransformation(new Transformation(t, new AxisAngle4f(), s, new AxisAngle4f()));
    return true;
  }
  
  final void tick() {
    Player player = Bukkit.getPlayer(this.playerId);
    if (player != null) {
      // distances can only be measured within one world, so the world is checked first
      if (this.display.getLocation().getWorld() == player.getWorld()) {
        if (this.display.getLocation().distance(player.getLocation()) > this.unloadDistance) {
          remove();
        }
        return;
      }
    }
    remove();
  }
  
  @Override
  public final void remove()
  {
    this.display.remove();
    Bukkit.getScheduler().cancelTask(this.taskId);
    if (this.legacy)
    {
      AssetPreviewManager.clearLegacyPreview(this.playerId);
      return;
    }
    
    AssetPreviewManager.clearPreview(this.playerId);
  }
}
