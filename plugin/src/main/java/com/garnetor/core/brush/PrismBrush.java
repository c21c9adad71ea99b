/*
 * Places a randomly sized rectangular box turned to match the player's view, either as six filled
 * faces or as a stack of solid slices. build picks half-extents from the ranges and builds eight
 * corner offsets. It optionally tilts them by the snapped pitch, turns them by the snapped yaw,
 * and lifts them. It then hands groups of four corners to fillQuad, which adds the base position
 * and writes the blocks. Both angles are rounded to multiples of snapStep before use.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;

public final class PrismBrush implements Brush
{
    /**
     * Each range holds its two bounds in x and z; an x of 10000 in yRange or zRange copies the
     * width instead.
     */
    private final Vector2 xRange;
    private final Vector2 yRange;
    private final Vector2 zRange;
    private final boolean hollow;
    private final boolean flat;
    private final boolean aligned;
    /**
     * WorldEdit player whose UUID build uses to fetch the Bukkit player for its yaw and pitch.
     */
    private final Player player;
    /**
     * Step in degrees that yaw and pitch are rounded to. A step of zero makes the division
     * non-finite, and both snapped angles then come out as 0.
     */
    private final int snapStep;

    public PrismBrush(Vector2 xRange, final int snapInput, Vector2 yRange, Vector2 zRange, boolean hollow, boolean aligned, boolean flat, Player player)
    {
        this.xRange = xRange;
        this.snapStep = snapInput;
        this.yRange = yRange;
        this.zRange = zRange;
        this.aligned = aligned;
        this.hollow = hollow;
        this.flat = flat;
        this.player = player;
    }
    /**
     * Turns a point in the x-y plane with the cosine negated, which equals an ordinary rotation by
     * 180 minus the given angle. Since pitch arrives as 180 minus the look pitch, a level look of
     * 0 arrives as 180 and leaves the point unchanged.
     */
    private static Vector3 rotateAroundZ(Vector3 toRotate, double degrees) {
        double angleToRotate = Geometry.toRadians(degrees);
        double cos = -Math.cos(angleToRotate);
        double sin = Math.sin(angleToRotate);
        return Vector3.at(
                toRotate.x() * cos - toRotate.y() * sin,
                toRotate.y() * cos + toRotate.x() * sin,
                toRotate.z());
    }
    /**
     * Ordinary rotation about the y axis by an angle in radians; at a quarter turn the point 1, 0,
     * 0 moves to 0, 0, -1.
     */
    private static Vector3 rotateAroundY(Vector3 toRotate, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = toRotate.x() * cos + toRotate.z() * sin;
        double z = toRotate.x() * -sin + toRotate.z() * cos;

        return Vector3.at(x, toRotate.y(), z);
    }
    public final void build(EditSession editSession, BlockVector3 target, Pattern pat, double unused) {
        Main.main.brushUsed();
        // Adding 0.5 on x and z puts the origin at the horizontal centre of the target block, at
        // its base y.
        Vector3 base = target.round().toVector3().add(0.5, 0, 0.5);
        if (pat == null) {
            pat = new BaseBlock(1, 0);
        }
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(this.player.getUniqueId());
        // Becomes 450 minus yaw, modulo 360, so a yaw of 0 gives 90 and a yaw of 90 gives 0; the
        // int cast drops any fraction.
        int yaw = (int)((360.0F - bukkitPlayer.getLocation().getYaw() + 90.0F) % 360.0F);
        // Flips the pitch to 180 minus pitch, so a level look gives 180.
        double pitch = (double)(180.0F - bukkitPlayer.getLocation().getPitch());
        // Dimensions are halved into half-extents measured from the centre; a copied width is
        // already halved.
        double width = randomInRange(xRange.x(), xRange.z()) / 2.0;
        double height = yRange.x() == 10000 ? width : randomInRange(yRange.x(), yRange.z()) / 2.0;
        double depth = zRange.x() == 10000 ? width : randomInRange(zRange.x(), zRange.z()) / 2.0;
        // A non-flat box is raised by its half-height plus one, so that before any tilt its
        // underside sits one block above the base.
        double yOffset = this.flat ? 0.0 : height + 1.0;
        // Angles are rounded to the nearest multiple of snapStep; with a step of 45, a yaw of 100
        // becomes 90.
        int snappedYaw = (int)((double)Math.round((double)yaw / (double)this.snapStep) * (double)this.snapStep);
        double snappedPitch = (double)((int)((double)Math.round(pitch / (double)this.snapStep) * (double)this.snapStep));
        double yawInRadians = Math.toRadians((double)snappedYaw);
        // The a and b groups form the top face at plus height and the c and d groups the bottom
        // face at minus height, each covering the four sign combinations of width and depth.
        Vector3 aa = Vector3.at(width, height, depth);
        Vector3 ab = Vector3.at(width, height, -depth);
        Vector3 ba = Vector3.at(-width, height, -depth);
        Vector3 bb = Vector3.at(-width, height, depth);
        Vector3 ca = Vector3.at(width, -height, depth);
        Vector3 cb = Vector3.at(width, -height, -depth);
        Vector3 da = Vector3.at(-width, -height, -depth);
        Vector3 db = Vector3.at(-width, -height, depth);
        // The tilt is applied before the yaw turn so it acts in the box's own x-y plane and is
        // then swung round with the rest.
        if (this.aligned) {
            aa = rotateAroundZ(aa, snappedPitch);
            ab = rotateAroundZ(ab, snappedPitch);
            ba = rotateAroundZ(ba, snappedPitch);
            bb = rotateAroundZ(bb, snappedPitch);
            ca = rotateAroundZ(ca, snappedPitch);
            cb = rotateAroundZ(cb, snappedPitch);
            da = rotateAroundZ(da, snappedPitch);
            db = rotateAroundZ(db, snappedPitch);
        }

        aa = rotateAroundY(aa, yawInRadians);
        ab = rotateAroundY(ab, yawInRadians);
        ba = rotateAroundY(ba, yawInRadians);
        bb = rotateAroundY(bb, yawInRadians);
        ca = rotateAroundY(ca, yawInRadians);
        cb = rotateAroundY(cb, yawInRadians);
        da = rotateAroundY(da, yawInRadians);
        db = rotateAroundY(db, yawInRadians);
        // The lift comes after both rotations, so it is always straight up whatever the tilt or
        // yaw.
        aa = aa.add(0.0, yOffset, 0.0);
        ab = ab.add(0.0, yOffset, 0.0);
        ba = ba.add(0.0, yOffset, 0.0);
        bb = bb.add(0.0, yOffset, 0.0);
        ca = ca.add(0.0, yOffset, 0.0);
        cb = cb.add(0.0, yOffset, 0.0);
        da = da.add(0.0, yOffset, 0.0);
        db = db.add(0.0, yOffset, 0.0);
        List<Vector3> edgeBA;
        Vector3 v3;
        // Hollow mode fills the six faces, each given as two opposite edges whose matching samples
        // are joined by lines.
        if (this.hollow) {
            fillQuad(base, editSession, pat, aa, ab, ca, cb);
            fillQuad(base, editSession, pat, ab, ba, cb, da);
            fillQuad(base, editSession, pat, ba, bb, da, db);
            fillQuad(base, editSession, pat, bb, aa, db, ca);
            fillQuad(base, editSession, pat, aa, ab, bb, ba);
            fillQuad(base, editSession, pat, ca, cb, db, da);
        } else {
            // Solid mode sweeps the bottom face upward: each sample on the edge from ca to aa
            // gives a shift that moves the whole bottom face to that height before it is filled.
            edgeBA = Geometry.lineSamples(ca, aa);
            Iterator iterator = edgeBA.iterator();

            while(iterator.hasNext()) {
                v3 = (Vector3)iterator.next();
                Vector3 difference = v3.subtract(ca);
                fillQuad(base, editSession, pat, v3, cb.add(difference), db.add(difference), da.add(difference));
            }
        }
    }

    /**
     * Fills a four-sided face by sampling edge a to b and edge c to d with the same count and
     * joining matching samples with lines, offset by base. The count is the whole-block part of
     * the a to b length times five, so a length of 3.7 gives 15 and a length under one gives 0.
     */
    private static void fillQuad(Vector3 base, EditSession editSession, Pattern pat, Vector3 a, Vector3 b, Vector3 c, Vector3 d) {
        int samples = (int)a.distance(b) * 5;
        List<Vector3> ab = Geometry.linearPoints(a, b, samples);
        List<Vector3> cd = Geometry.linearPoints(c, d, samples);

        for(int i = 0; i < ab.size(); ++i) {

            List<Vector3> line = Geometry.lineSamples(ab.get(i), cd.get(i));

            for (Vector3 tempVec:line){
                editSession.setBlock(tempVec.add(base).toBlockPoint(), pat);
            }
        }
    }
    /**
     * Returns a double from the smaller bound up to but not including the larger, with bounds in
     * either order; 4 and 10 give values from 4 up to just under 10.
     */
    private static double randomInRange(double min, double max) {
        //generate a double value within a specified range
        if (min == max){
            return min;
        }
        double temp = 0;
        double offset = 0;
        if (min < max){
            temp = min;
            offset = ThreadLocalRandom.current().nextDouble(Math.abs(max - min));
        }
        else{
            temp = max;
            offset = ThreadLocalRandom.current().nextDouble(Math.abs(max - min));
        }
        double toReturn = temp + offset;
        return toReturn;
    }
}
