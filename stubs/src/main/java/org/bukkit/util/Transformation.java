// Stand-in of Bukkit's util.Transformation, written from the plug-in's calls: a display's translation, rotations and
// scale (joml).
package org.bukkit.util;

import java.util.Objects;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps copies of the four parts and compares by all four, with no null checks, whereas Bukkit
 * checks each argument for null first.
 */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
    }

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    public Vector3f getTranslation() {
        return translation;
    }

    public Vector3f getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transformation t && t.translation.equals(translation) && t.leftRotation.equals(leftRotation)
                && t.scale.equals(scale) && t.rightRotation.equals(rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        // Both rotations are left out of this text, whereas Bukkit's includes them.
        return "Transformation[translation=" + translation + ", scale=" + scale + "]";
    }
}
