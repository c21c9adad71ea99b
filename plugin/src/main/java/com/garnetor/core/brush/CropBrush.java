/*
 * Sets growth ages on crop blocks found within a sphere around the brush target, choosing each age
 * at random between two bounds given at construction. build walks each position yielded by
 * Geometry.sphereBlocks and handles three groups differently. Beetroots use both bounds halved,
 * and the other listed crops use the bounds as given. Torchflower crops and torchflowers are
 * mapped onto a three-step scale where the top step becomes a full torchflower. randomInRange
 * supplies every random value and accepts its bounds in either order.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.ServerVersion;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.Random;

public final class CropBrush implements Brush
{
    /**
     * Growth-age bounds for the random pick; they may be given in either order because
     * randomInRange orders them itself.
     */
    private final int age;
    private final int targetAge;
    public CropBrush(int age, int targetAge){
        this.age = age;
        this.targetAge = targetAge;
    }
    public final void build(EditSession editSession, BlockVector3 position, Pattern pat, double size) {
        Main.main.brushUsed();
        //set a random age on every crop within a sphere around the target
        for(Vector3 relative : Geometry.sphereBlocks(position.toVector3(), size)){
            boolean isCrop = false;
            boolean isBeetRoot = false;
            BlockState block = editSession.getBlock(relative.toBlockPoint());
            // Beetroots are flagged separately because their ages use half of each bound; integer
            // division rounds down, so bounds 7 and 3 become 3 and 1, and that reversed pair still
            // yields 1 to 3.
            if (block.getBlockType() == BlockTypes.BEETROOTS){
                isCrop = true;
                isBeetRoot = true;
            }
            else if (block.getBlockType() == BlockTypes.MELON_STEM || block.getBlockType() == BlockTypes.PUMPKIN_STEM || block.getBlockType() == BlockTypes.CARROTS || block.getBlockType() == BlockTypes.POTATOES || block.getBlockType() == BlockTypes.WHEAT){
                isCrop = true;
            }
            if (isCrop){
                if (isBeetRoot){
                    // A fresh default state carrying only the new age is written, so any other
                    // properties the block had are reset to their defaults.
                    editSession.setBlock(relative.toBlockPoint().x(), relative.toBlockPoint().y(), relative.toBlockPoint().z(), block.getBlockType().getDefaultState().with(PropertyKey.AGE, randomInRange(age/2, targetAge/2)));
                }
                else{
                    editSession.setBlock(relative.toBlockPoint().x(), relative.toBlockPoint().y(), relative.toBlockPoint().z(), block.getBlockType().getDefaultState().with(PropertyKey.AGE, randomInRange(age, targetAge)));
                }
            }
            // Torchflowers use a three-step scale. Age 0 maps to 0, ages 1 to 6 map to 1, 7 maps
            // to 2, and any other value stays 0. For targetAge, 0 gives 0, 1 to 6 gives 1, and
            // anything else keeps 2.
            if (ServerVersion.isAtLeast(1,20,0) && block.getBlockType() == BlockTypes.TORCHFLOWER_CROP || block.getBlockType() ==  BlockTypes.TORCHFLOWER)
            {
                int initialAge = 0;
                int desiredAge = 2;
                if (age > 0 && age < 7){
                    initialAge = 1;
                }
                else if (age == 7){
                    initialAge = 2;
                }
                if (targetAge == 0){
                    desiredAge = 0;
                }
                if (targetAge > 0 && targetAge < 7)
                {
                    desiredAge = 1;
                }
                int ageToSet = randomInRange(initialAge, desiredAge);
                // For example, age 3 with targetAge 7 draws 1 or 2; a draw of 2 places a full
                // torchflower instead of a crop with an age.
                if (ageToSet == 2){
                    editSession.setBlock(relative.toBlockPoint().x(), relative.toBlockPoint().y(), relative.toBlockPoint().z(), BlockTypes.TORCHFLOWER.getDefaultState());
                    continue;
                }
                editSession.setBlock(relative.toBlockPoint().x(), relative.toBlockPoint().y(), relative.toBlockPoint().z(), BlockTypes.TORCHFLOWER_CROP.getDefaultState().with(PropertyKey.AGE, ageToSet));
            }
        }
    }
    /**
     * Returns a uniformly chosen int from the smaller bound to the larger, both inclusive. The
     * bound given to nextInt is the span plus one, so min 2 and max 5 draw an offset of 0 to 3
     * that is added to 2. A new Random is created on every call.
     */
    private static int randomInRange(int min, int max) {
        //generate an int value within a specified range
        if (min == max){
            return min;
        }
        Random r = new Random();
        int temp = 0;
        int offset = 0;
        if (min < max){
            temp = min;
            offset = r.nextInt(Math.abs(max - min) + 1);
        }
        else{
            temp = max;
            offset = r.nextInt(Math.abs(max - min) + 1);
        }
        int toReturn = temp + offset;
        return toReturn;
    }
}
