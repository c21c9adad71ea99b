// Stand-in of Bukkit's Display, written from the plug-in's calls: an entity that shows something, transformed.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/**
 * Gives a display entity calls for its transform, interpolation timing, brightness and glow
 * colour; Brightness rejects light levels outside 0-15.
 */
public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    void setBrightness(Brightness brightness);

    void setGlowColorOverride(Color color);

    /** Block and sky light levels (0-15) a display is drawn with. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light levels are 0-15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
        }

        @Override
        public int hashCode() {
            return blockLight * 16 + skyLight;
        }
    }
}
