/*
 * Draws a tapered tube of blocks. It starts at the centre of the clicked block and runs a fixed
 * length toward a point 1.8 blocks above the acting player's location. At every sample of that
 * line it stamps a sphere of the pattern whose radius grows linearly from a start width to an end
 * width. When noisy is set, each sample is first shifted by three noise fields.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.NoiseGenerator2;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;

import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class NoiseLineBrush implements Brush {

    private final double length;
    /**
     * minX and minZ are the two components of width1 and bound the start radius; maxX and maxZ
     * come from width2 and bound the end radius.
     */
    private final double minX;
    private final double maxX;
    private final double minZ;
    private final double maxZ;
    private final boolean noisy;

    public NoiseLineBrush(double length, Vector2 width1, Vector2 width2, boolean noisy) {
        this.noisy = noisy;
        this.minX = width1.x();
        this.maxX = width2.x();
        this.minZ = width1.z();
        this.maxZ = width2.z();
        this.length = length;
    }

    @Override
    public void build(EditSession editSession, BlockVector3 position, Pattern pattern, double size) {

        Main.main.brushUsed();

        Vector3 pos1 = Vector3.at(position.x()+0.5, position.y()+0.5, position.z()+0.5);
        // The actor is cast to Player, so the brush needs a player actor.
        Vector3 pos2 = ((Player) Objects.requireNonNull(editSession.getActor())).getLocation().toVector().add(0,1.8,0);

        double d = pos1.distance(pos2);
        double xdiff = pos2.x()-pos1.x();
        double ydiff = pos2.y()-pos1.y();
        double zdiff = pos2.z()-pos1.z();
        // Dividing each difference by the distance gives a unit direction, so pos3 lies exactly
        // length blocks from pos1 whatever the player's distance.
        Vector3 unit = Vector3.at(xdiff/d,ydiff/d,zdiff/d);
        Vector3 pos3 = pos1.add(unit.x()*length,unit.y()*length,unit.z()*length);

        Random random = new Random();

        NoiseGenerator2 noiseGenerator = new NoiseGenerator2(random.nextInt(1000000));
        NoiseGenerator2 noiseGenerator2 = new NoiseGenerator2(random.nextInt(1000000));
        NoiseGenerator2 noiseGenerator3 = new NoiseGenerator2(random.nextInt(1000000));

        List<Vector3> line = Geometry.lineSamples(pos1, pos3);

        int i = 0;

        final double widthX;
        // nextDouble(origin, bound) needs origin below bound, so equal components are used
        // directly; width1 (2,4) gives a start radius in [2,4).
        if(minX == minZ){
            widthX = minX;
        }else{
            widthX = ThreadLocalRandom.current().nextDouble(Math.min(minX, minZ), Math.max(minX, minZ));
        }

        final double widthZ;
        if(this.maxX == maxZ){
            widthZ = this.maxX;
        }else{
            widthZ = ThreadLocalRandom.current().nextDouble(Math.min(this.maxX, maxZ), Math.max(this.maxX, maxZ));
        }

        for(Vector3 pos:line){
            if(noisy){
                // Noise is read at x and z divided by 20, so the shift changes slowly along the
                // line, and each value is scaled by 5.
                pos = pos.add(noiseGenerator.noise(pos.x()/20,pos.z()/20)*5,noiseGenerator3.noise(pos.x()/20,pos.z()/20)*5,noiseGenerator2.noise(pos.x()/20,pos.z()/20)*5);
                // Radius at sample i of n is widthX + i/n·(widthZ−widthX), so it never quite
                // reaches widthZ; n=10, widthX=2, widthZ=4, i=5 gives 3.
                for(Vector3 vector3: Geometry.sphereBlocks(pos, widthX + (((double)i/(double)line.size())*(widthZ-widthX)))){
                    editSession.setBlock(vector3.toBlockPoint(), pattern);
                }
            }else{
                for(Vector3 vector3: Geometry.sphereBlocks(pos, widthX + (((double)i/(double)line.size())*(widthZ-widthX)))){
                    editSession.setBlock(vector3.toBlockPoint(), pattern);
                }
            }

            i++;
        }


    }

}
