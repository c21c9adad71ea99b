// The host's display entities (stand-in, written from the plug-in's calls): a transformation, interpolation,
// brightness and glow colour; Item shows an item, Block a block.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public abstract class HeadlessDisplay extends HeadlessEntity implements Display {
    private Transformation transformation = new Transformation(new Vector3f(), new AxisAngle4f(),
            new Vector3f(1, 1, 1), new AxisAngle4f());
    private int interpolationDelay;
    private int interpolationDuration;
    private Brightness brightness;
    private Color glowColorOverride;

    protected HeadlessDisplay(Location location) {
        super(UUID.randomUUID(), location);
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        // The transformation is stored without a null check, and a null one is kept here, while
        // Bukkit rejects null with an IllegalArgumentException.
        this.transformation = transformation;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    @Override
    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    @Override
    public void setGlowColorOverride(Color color) {
        this.glowColorOverride = color;
    }

    /** A display showing an item. */
    public static final class Item extends HeadlessDisplay implements ItemDisplay {
        private ItemStack item;

        public Item(Location location) {
            super(location);
        }

        @Override
        public EntityType getType() {
            return EntityType.ITEM_DISPLAY;
        }

        @Override
        public ItemStack getItemStack() {
            return item == null ? null : item.clone();
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? null : item.clone();
        }
    }

    /** A display showing a block. */
    public static final class Block extends HeadlessDisplay implements BlockDisplay {
        public Block(Location location) {
            super(location);
        }

        @Override
        public EntityType getType() {
            return EntityType.BLOCK_DISPLAY;
        }
    }
}
