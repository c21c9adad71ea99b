/*
 * Draws a thick line of blocks that starts at the clicked block and runs toward the brush user's
 * eye position for a fixed length. Each point along the line is stamped with a circle whose width
 * moves linearly from a start width to an end width. When jagged is set, three noise generators
 * with random seeds shift every point so the stroke wanders. A new set of seeds is drawn on each
 * build, so two strokes never share the same wobble.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.util.GeometryUtils;
import com.garnetor.core.util.NoiseGenerator;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;

import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Holds no state between builds except the four settings given to the constructor.
 */
public final class JaggedLineBrush implements Brush {
    private final boolean jagged;
    /**
     * Length of the drawn line in blocks, measured along the unit direction from the target toward
     * the eye.
     */
    private final double reach;
    private final double startWidth;
    private final double endWidth;

    public JaggedLineBrush(double reach, double startWidth, double endWidth, boolean jagged) {
        this.jagged = jagged;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.reach = reach;

    }

    public final void build(EditSession editSession, BlockVector3 targetPoint, Pattern pattern, double range) throws MaxChangedBlocksException {
        Main.main.brushUsed();
        // Adding 0.5 on each axis moves the start from the block's corner to its center, so the
        // line is symmetric around the clicked block.
        Vector3 linestart = Vector3.at(targetPoint.x() + 0.5, targetPoint.y() + 0.5, targetPoint.z() + 0.5);

        // eye position of the player using the brush
        Vector3 pV = ((Player) Objects.requireNonNull(editSession.getActor())).getLocation().toVector();
        // The player's location is at their feet, so 1.8 is added to y to reach roughly eye
        // height.
        pV = pV.add(0, 1.8, 0);

        Vector3 D = pV.subtract(linestart);
        double h = linestart.distance(pV);
        // Dividing the offset by its length gives a unit direction, e.g. D=(3,4,0) and h=5 give
        // (0.6,0.8,0).
        double cx = D.x() / h, cy = D.y() / h, cz = D.z() / h;

        // Scaling the unit direction by reach makes the line exactly reach blocks long, whatever
        // the player's distance; it can pass the player or stop short of them.
        Vector3 lineend = linestart.add(cx * reach, cy * reach, cz * reach);

        Random random = new Random();
        NoiseGenerator xgen = new NoiseGenerator(random.nextInt(1000000));
        NoiseGenerator zgen = new NoiseGenerator(random.nextInt(1000000));
        NoiseGenerator ygen = new NoiseGenerator(random.nextInt(1000000));

        // The line's points are the stamping centers, and their count sets how finely the width
        // ramps below.
        List<Vector3> line = GeometryUtils.line(linestart, lineend);

        int count = 0;

        for (Vector3 point : line) {
            if (jagged) {
                // Noise is sampled at the unshifted point's x and z divided by 20, so nearby
                // points get similar offsets and the bend stays smooth. Each axis is scaled by 5,
                // and even the y offset depends only on horizontal position.
                point = point.add(xgen.noise(point.x() / 20d, point.z() / 20d) * 5,
                        ygen.noise(point.x() / 20d, point.z() / 20d) * 5,
                        zgen.noise(point.x() / 20d, point.z() / 20d) * 5);
            }

            // width changes linearly from start to end of the line
            double width = startWidth + ((endWidth - startWidth) * ((double) count / (double) line.size()));
            List<Vector3> circle = GeometryUtils.circle(point, width);

            for (Vector3 circlePoint : circle) {
                // Each circle point is rounded to a block position, so overlapping circles from
                // neighbouring points simply set the same blocks again.
                editSession.setBlock(circlePoint.toBlockPoint(), pattern);
            }

            count++;
        }
    }
}
