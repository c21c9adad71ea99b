/*
 * Builds a randomly sized rounded shape from an icosphere's triangular faces, turned to follow
 * where the placing player looks. build first picks width, height and depth from the configured
 * ranges. It then stretches each face's three vertices about the target, optionally tilts them by
 * pitch, turns them by yaw, and samples lines across the face into block positions. Depending on
 * the columns and hollow flags, those positions become the shell directly, drop as columns down to
 * the terrain, or are joined to the centre by lines to fill the interior. The replacing flag can
 * be switched off during build when no replacement rule matches the pattern's block type.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.enums.TypeEnum;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.IcosphereGenerator;
import com.garnetor.core.object.TypeReplace;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.HashSet;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class CurveBrush implements Brush
{
    /**
     * Passed to IcosphereGenerator in build; the shape's extent comes from the three ranges, not
     * from this value.
     */
    private final int size;
    /**
     * Each range keeps its two bounds in the x and z components, in either order; an x of 10000 in
     * yRange or zRange makes that dimension copy the width.
     */
    private final Vector2 xRange;
    private final Vector2 yRange;
    private final Vector2 zRange;
    private final boolean hollow;
    private final boolean columns;
    private final boolean pitched;
    /**
     * Not final because build clears it when no replacement rule matches, and the cleared value
     * stays in effect for later builds on the same brush.
     */
    private boolean replacing;

    public CurveBrush(Vector2 xRange, int size, boolean hollow, boolean columns, boolean pitched, boolean replacing, Vector2 yRange, Vector2 zRange)
    {
        this.pitched = pitched;
        this.size = size;
        this.hollow = hollow;
        this.columns = columns;
        this.yRange = yRange;
        this.zRange = zRange;
        this.xRange = xRange;
        this.replacing = replacing;
    }
    public final void build(EditSession editSession, BlockVector3 position, Pattern pat, double size) {
        HashSet<BlockVector3> points = new HashSet<BlockVector3>();
        TypeReplace heuristic = null;
        // The rule is only looked up when the pattern is a single block state; any other pattern
        // leaves heuristic null, which turns replacing off just below.
        if (replacing && pat instanceof BlockStateHolder){
            BlockType blockType = ((BlockStateHolder<?>) pat).getBlockType();
            TypeEnum type = Main.typeReplace.getType(blockType);
            heuristic = Main.typeReplace.getTypeReplace(type);
        }
        if (replacing && heuristic == null){
            replacing = false;
        }
        Main.main.brushUsed();
        //if no pattern is provided, fall back to a default block
        if (pat == null){
            pat = new BaseBlock(1, 0);
        }
        //look up the Bukkit player to read its yaw and pitch
        Actor actor = Objects.requireNonNull(editSession.getActor());
        Player player = Bukkit.getPlayer(actor.getName());
        //create some variables to store the width, height and depth
        double width = randomInRange(xRange.x(), xRange.z());
        double height = randomInRange(yRange.x(), yRange.z());
        if (yRange.x() == 10000){
            height = width; //if height range is 10000, set the height to the width
        }
        double depth = randomInRange(zRange.x(), zRange.z());
        if (zRange.x() == 10000){
            depth = width;
        }
        //create an icosphere generator with the given options on run
        IcosphereGenerator creator = new IcosphereGenerator(this.size, 1.2, true);
        //calculate rotation value
        double yaw = (player.getLocation().getYaw() - 90) % 360;
        double pitch = player.getLocation().getPitch();
        // Scaling z by half the width times depth/width yields half the depth; for example, width
        // 10 and depth 4 give a ratio of 0.4 and a z scale of 5 times 0.4, which is 2.
        double distanceRatio = depth/width;
        // Columns only apply to solid shapes; columns together with hollow falls through to the
        // shell branch, which does not read the columns flag.
        if (columns && !hollow){
            //for each of the icosphere's faces
            for (int[] face: creator.faces) {
                // Each face holds three indices into the vertex list, and each vertex is an x, y,
                // z triple.
                Double[] p1 = creator.vertices.get(face[0]);
                Double[] p2 = creator.vertices.get(face[1]);
                Double[] p3 = creator.vertices.get(face[2]);
                Vector3 v1 = position.toVector3().add(p1[0] * (width / 2d), p1[1] * (height / 2d), p1[2] * (width / 2d) * distanceRatio); //stretch vertices based on desired height and width
                Vector3 v2 = position.toVector3().add(p2[0] * (width / 2d), p2[1] * (height / 2d), p2[2] * (width / 2d) * distanceRatio);
                Vector3 v3 = position.toVector3().add(p3[0] * (width / 2d), p3[1] * (height / 2d), p3[2] * (width / 2d) * distanceRatio);
                // The pitch turn acts first, in the x-y plane about the target. The yaw turn
                // follows, so the tilt is set on the unturned shape and then swung to face the
                // look direction.
                if (pitched){
                    v1 = Vector3.at(((v1.x() - position.x()) * Math.cos(Geometry.toRadians(pitch))) - ((v1.y() - position.y()) * Math.sin(Geometry.toRadians(pitch))) + position.x(), ((v1.y() - position.y()) * Math.cos(Geometry.toRadians(pitch))) + ((v1.x() - position.x()) * Math.sin(Geometry.toRadians(pitch))) + position.y(), v1.z());
                    v2 = Vector3.at(((v2.x() - position.x()) * Math.cos(Geometry.toRadians(pitch))) - ((v2.y() - position.y()) * Math.sin(Geometry.toRadians(pitch))) + position.x(), ((v2.y() - position.y()) * Math.cos(Geometry.toRadians(pitch))) + ((v2.x() - position.x()) * Math.sin(Geometry.toRadians(pitch))) + position.y(), v2.z());
                    v3 = Vector3.at(((v3.x() - position.x()) * Math.cos(Geometry.toRadians(pitch))) - ((v3.y() - position.y()) * Math.sin(Geometry.toRadians(pitch))) + position.x(), ((v3.y() - position.y()) * Math.cos(Geometry.toRadians(pitch))) + ((v3.x() - position.x()) * Math.sin(Geometry.toRadians(pitch))) + position.y(), v3.z());
                }
                //rotate vertices to align with the player's look
                v1 = Vector3.at(((v1.x() - position.x()) * Math.cos(Geometry.toRadians(yaw))) - ((v1.z() - position.z()) * Math.sin(Geometry.toRadians(yaw))) + position.x(), v1.y(), ((v1.z() - position.z()) * Math.cos(Geometry.toRadians(yaw))) + ((v1.x() - position.x()) * Math.sin(Geometry.toRadians(yaw))) + position.z());
                v2 = Vector3.at(((v2.x() - position.x()) * Math.cos(Geometry.toRadians(yaw))) - ((v2.z() - position.z()) * Math.sin(Geometry.toRadians(yaw))) + position.x(), v2.y(), ((v2.z() - position.z()) * Math.cos(Geometry.toRadians(yaw))) + ((v2.x() - position.x()) * Math.sin(Geometry.toRadians(yaw))) + position.z());
                v3 = Vector3.at(((v3.x() - position.x()) * Math.cos(Geometry.toRadians(yaw))) - ((v3.z() - position.z()) * Math.sin(Geometry.toRadians(yaw))) + position.x(), v3.y(), ((v3.z() - position.z()) * Math.cos(Geometry.toRadians(yaw))) + ((v3.x() - position.x()) * Math.sin(Geometry.toRadians(yaw))) + position.z());
                //draw a line through the face from top to base
                double modX = (v1.x() - v2.x());
                double modY = (v1.y() - v2.y());
                double modZ = (v1.z() - v2.z());
                // Copy of v2 that serves as the fixed origin of the sweep below.
                Vector3 newVert2 = Vector3.at(v2.x(), v2.y(), v2.z());
                // The start point walks from v2 toward v1 in fractions of one over steps, stopping
                // one step short of v1, and a line to v3 is sampled from each start. A v1 to v2
                // distance of 3.4 gives 7 starts with 14 samples per line.
                int steps = (int) (2 * newVert2.distance(v1)) + 1;
                for(int i = 0; i < steps; i++) {
                    for(Vector3 point : Geometry.linearPoints(newVert2.add(i * (modX / steps), i * (modY / steps), i * (modZ / steps)), v3, steps * 2)) {
                        // The set holds block positions, so samples that land in the same block,
                        // within a face or across neighbouring faces, are kept once.
                        if (!points.contains(point.toBlockPoint())){
                            points.add(point.toBlockPoint());
                        }
                    }
                }
            }
            for (BlockVector3 point : points){
                //set a column from the coordinates to the bottom of the terrain
                int top = editSession.getHighestTerrainBlock(point.x(), point.z(), editSession.getMinY(), (int) (position.y() + (height / 1.5)));
                // Blocks are set from the point down to one above top. A point at y 70 over
                // terrain at 64 fills 70 down to 65, and a point at or below top places nothing.
                for (int i = 0; point.y() - i > top; i++){
                    editSession.setBlock(Vector3.at(point.x(), point.y() - i, point.z()).toBlockPoint(), pat);
                }
            }
        }
        else{
            // Same vertex stretching, tilting and turning as the column branch, used here for the
            // shell and the radial fill.
            for (int[] face: creator.faces){
                Double[] tempVec = creator.vertices.get(face[0]);
                Vector3 v1 = position.toVector3().add(tempVec[0] * (width/2d), tempVec[1] * (height/2d), tempVec[2] * (width/2d) * distanceRatio);
                tempVec = creator.vertices.get(face[1]);
                Vector3 v2 = position.toVector3().add(tempVec[0] * (width/2d), tempVec[1] * (height/2d), tempVec[2] * (width/2d) * distanceRatio);
                tempVec = creator.vertices.get(face[2]);
                Vector3 v3 = position.toVector3().add(tempVec[0] * (width/2d), tempVec[1] * (height/2d), tempVec[2] * (width/2d) * distanceRatio);
                if (pitched){
                    v1 = Vector3.at(((v1.x() - position.x()) * Math.cos(Geometry.toRadians(pitch))) - ((v1.y() - position.y()) * Math.sin(Geometry.toRadians(pitch))) + position.x(), ((v1.y() - position.y()) * Math.cos(Geometry.toRadians(pitch))) + ((v1.x() - position.x()) * Math.sin(Geometry.toRadians(pitch))) + position.y(), v1.z());
                    v2 = Vector3.at(((v2.x() - position.x()) * Math.cos(Geometry.toRadians(pitch))) - ((v2.y() - position.y()) * Math.sin(Geometry.toRadians(pitch))) + position.x(), ((v2.y() - position.y()) * Math.cos(Geometry.toRadians(pitch))) + ((v2.x() - position.x()) * Math.sin(Geometry.toRadians(pitch))) + position.y(), v2.z());
                    v3 = Vector3.at(((v3.x() - position.x()) * Math.cos(Geometry.toRadians(pitch))) - ((v3.y() - position.y()) * Math.sin(Geometry.toRadians(pitch))) + position.x(), ((v3.y() - position.y()) * Math.cos(Geometry.toRadians(pitch))) + ((v3.x() - position.x()) * Math.sin(Geometry.toRadians(pitch))) + position.y(), v3.z());
                }
                //rotate vertices to align with the player's look
                v1 = Vector3.at(((v1.x() - position.x()) * Math.cos(Geometry.toRadians(yaw))) - ((v1.z() - position.z()) * Math.sin(Geometry.toRadians(yaw))) + position.x(), v1.y(), ((v1.z() - position.z()) * Math.cos(Geometry.toRadians(yaw))) + ((v1.x() - position.x()) * Math.sin(Geometry.toRadians(yaw))) + position.z());
                v2 = Vector3.at(((v2.x() - position.x()) * Math.cos(Geometry.toRadians(yaw))) - ((v2.z() - position.z()) * Math.sin(Geometry.toRadians(yaw))) + position.x(), v2.y(), ((v2.z() - position.z()) * Math.cos(Geometry.toRadians(yaw))) + ((v2.x() - position.x()) * Math.sin(Geometry.toRadians(yaw))) + position.z());
                v3 = Vector3.at(((v3.x() - position.x()) * Math.cos(Geometry.toRadians(yaw))) - ((v3.z() - position.z()) * Math.sin(Geometry.toRadians(yaw))) + position.x(), v3.y(), ((v3.z() - position.z()) * Math.cos(Geometry.toRadians(yaw))) + ((v3.x() - position.x()) * Math.sin(Geometry.toRadians(yaw))) + position.z());
                //draw a line through the face from top to base
                double modX = (v1.x() - v2.x());
                double modY = (v1.y() - v2.y());
                double modZ = (v1.z() - v2.z());
                // Face lines are only drawn and recorded while replacing is off; the interior fill
                // below works solely from the positions recorded here.
                if (!replacing){
                    Vector3 newVert2 = Vector3.at(v2.x(), v2.y(), v2.z());
                    int steps = (int) (2 * newVert2.distance(v1)) + 1;
                    for(int i = 0; i < steps; i++) {
                        for(Vector3 point : Geometry.linearPoints(newVert2.add(i * (modX / steps), i * (modY / steps), i * (modZ / steps)), v3, steps * 2)) {
                            if (!points.contains(point.toBlockPoint())){
                                points.add(point.toBlockPoint());
                            }
                            // Shell blocks are written as they are sampled, so a hollow shape is
                            // complete once the face loop ends.
                            editSession.setBlock(point.toBlockPoint(), pat);
                        }
                    }
                }
            }
            if (!hollow){

                for(BlockVector3 point : points){
                    // The distance is truncated to whole blocks and sets both sample counts. The
                    // outer half of each ray gets distance times three samples and the inner half
                    // gets distance samples, so a point 8 blocks out gets 24 samples over its
                    // outer 4 blocks and 8 over its inner 4.
                    int distance = (int) point.distance(position.toVector3().toBlockPoint());
                    // Adding 0.5 on each axis starts the ray at the centre of the surface block
                    // instead of its corner.
                    for(Vector3 location:Geometry.linearPoints(point.toVector3().add(0.5,0.5,0.5), Geometry.midpoint(point.toVector3().add(0.5,0.5,0.5), position.toVector3()), distance*3)){
                        editSession.setBlock(location.toBlockPoint(), pat);
                    }
                    for(Vector3 location:Geometry.linearPoints(Geometry.midpoint(point.toVector3().add(0.5,0.5,0.5), position.toVector3()), position.toVector3(), distance)){
                        editSession.setBlock(location.toBlockPoint(), pat);
                    }
                }
            }
        }
    }
    /**
     * Returns the lower bound plus a whole number from 0 up to the span, keeping any fractional
     * part of the lower bound. For 3.5 and 6.2, the span plus one is 3.7, which truncates to 3,
     * giving 3.5, 4.5 or 5.5. Bounds may come in either order, and a new Random is created on each
     * call.
     */
    private static double randomInRange(double min, double max) {
        //pick a value within a specified range, stepping by whole numbers from the lower bound
        if (min == max){
            return min;
        }
        Random r = new Random();
        double temp = 0;
        double offset = 0;
        if (min < max){
            temp = min;
            offset = r.nextInt((int) (Math.abs(max - min) + 1));
        }
        else{
            temp = max;
            offset = r.nextInt((int) (Math.abs(max - min) + 1));
        }
        double toReturn = temp + offset;
        return toReturn;
    }
}
