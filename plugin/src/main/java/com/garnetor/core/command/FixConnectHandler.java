/*
 * Registers a WorldEdit command that recomputes the shape and connection states of blocks inside
 * the player's selection and writes them back through the edit session. The command makes two
 * passes over the selection. The first pass sets vine tips, pointed dripstone thickness and stair
 * shapes. The second pass sets the sides of panes, iron bars, fences, walls and chorus plants, and
 * its stair checks read the SHAPE values the first pass wrote. Wall sides come from getWallState
 * and getWallConnection, the wall post from a connection count via toConnectionValue and
 * shouldRaiseWall, and the player is then told the block change count.
 */
package com.garnetor.core.command;

import com.garnetor.core.enums.WallState;
import com.garnetor.core.object.SelectionIterator;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.ServerVersion;
import com.fastasyncworldedit.core.configuration.Caption;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.command.util.Logging;
import com.sk89q.worldedit.command.util.annotation.Confirm;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.internal.annotation.Selection;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.util.Direction;
import com.sk89q.worldedit.world.block.BlockCategories;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;

import org.bukkit.event.Listener;
import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.inject.InjectedValueAccess;

import static com.fastasyncworldedit.core.registry.state.PropertyKey.AGE;
import static com.sk89q.worldedit.command.util.Logging.LogMode.REGION;

@CommandContainer(
        superTypes = {
                CommandPermissionsConditionGenerator.Registration.class
        }
)
public class FixConnectHandler implements Listener {
    private final WorldEdit worldEdit;

    public FixConnectHandler(WorldEdit worldEdit) {
        this.worldEdit = worldEdit;
    }

    // Requires garnetor.tool.fixconnect, logs the region and asks for confirmation through the
    // REGION processor before running.
    @Command(
            name = "originalfixconnect",
            aliases = { "/fixconnections", "/originalfixconnect", "/fc", "/ofc" },
            desc = "Fixes block connections within your selection",
            descFooter = "Fixes block connections within your selection."
    )
    @CommandPermissions("garnetor.tool.fixconnect")
    @Logging(REGION)
    @Confirm(value = Confirm.Processor.REGION)
    public void fixconnect(
            Player player, @Selection Region region, EditSession editSession, InjectedValueAccess context) {

        // The command takes the corners of the selection's bounding box. For a non-cuboid
        // selection the box holds more positions than the region, which is why each position below
        // is tested with region.contains before anything is read or written.
        Vector3 min = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 max = region.getBoundingBox().getMaximumPoint().toVector3();

        // Iterator built from the two corners; the loop calls next once per iteration, exactly
        // size times.
        SelectionIterator before = Geometry.selectionIterator(min, max);

        // First pass: vines, dripstone and stairs
        for (int i = 0; i < before.size(); i++) {
            Vector3 pos = before.next();
            // Only positions inside the actual region are touched; the rest of the bounding box is
            // skipped.
            if (region.contains(pos.toBlockPoint())) {
                BlockState block;
                BlockState above;
                BlockState below;
                block = editSession.getBlock(pos.toBlockPoint());

                //Fix the ends of weeping, cave and twisting vines
                if(block.toBaseBlock().getBlockType().equals(BlockTypes.WEEPING_VINES_PLANT)){
                    // Weeping vines grow downward, so the next segment is the block one below.
                    // When that block is neither kind of weeping vine, this plant block is the
                    // lowest of its chain and is replaced by the tip form with age 25.
                    above = editSession.getBlock(pos.add(0,-1,0).toBlockPoint());
                    if (!above.toBaseBlock().getBlockType().equals(BlockTypes.WEEPING_VINES_PLANT)
                            && !above.toBaseBlock().getBlockType().equals(BlockTypes.WEEPING_VINES)){
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.WEEPING_VINES.getDefaultState().with(AGE,25));
                    }
                }
                // A tip is checked the same way: with no weeping vine below it stays a tip,
                // rewritten with age 25, and with one below it becomes a plant segment, so a tip
                // left inside a chain is turned into a segment.
                if(block.toBaseBlock().getBlockType().equals(BlockTypes.WEEPING_VINES)){
                    above = editSession.getBlock(pos.add(0,-1,0).toBlockPoint());
                    if (!above.toBaseBlock().getBlockType().equals(BlockTypes.WEEPING_VINES_PLANT)
                            && !above.toBaseBlock().getBlockType().equals(BlockTypes.WEEPING_VINES)){
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.WEEPING_VINES.getDefaultState().with(AGE,25));
                    }
                    else {
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.WEEPING_VINES_PLANT.getDefaultState());
                    }
                }
                // Cave vines also hang downward and get the same treatment as weeping vines: a
                // plant block with no cave vine below becomes the tip with age 25.
                if(block.toBaseBlock().getBlockType().equals(BlockTypes.CAVE_VINES_PLANT)){
                    above = editSession.getBlock(pos.add(0,-1,0).toBlockPoint());
                    if (!above.toBaseBlock().getBlockType().equals(BlockTypes.CAVE_VINES_PLANT)
                            && !above.toBaseBlock().getBlockType().equals(BlockTypes.CAVE_VINES)){
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.CAVE_VINES.getDefaultState().with(AGE,25));
                    }
                }
                // A cave vine tip with cave vine below becomes a plant segment; otherwise it is
                // rewritten as a tip with age 25.
                if(block.toBaseBlock().getBlockType().equals(BlockTypes.CAVE_VINES)){
                    above = editSession.getBlock(pos.add(0,-1,0).toBlockPoint());
                    if (!above.toBaseBlock().getBlockType().equals(BlockTypes.CAVE_VINES_PLANT)
                            && !above.toBaseBlock().getBlockType().equals(BlockTypes.CAVE_VINES)){
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.CAVE_VINES.getDefaultState().with(AGE,25));
                    }
                    else {
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.CAVE_VINES_PLANT.getDefaultState());
                    }
                }
                // Twisting vines grow upward, so here the next segment is the block one above, and
                // a plant block with no twisting vine above becomes the tip.
                if(block.toBaseBlock().getBlockType().equals(BlockTypes.TWISTING_VINES_PLANT)){
                    above = editSession.getBlock(pos.add(0,1,0).toBlockPoint());
                    if (!above.toBaseBlock().getBlockType().equals(BlockTypes.TWISTING_VINES_PLANT)
                            && !above.toBaseBlock().getBlockType().equals(BlockTypes.TWISTING_VINES)){
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.TWISTING_VINES.getDefaultState().with(AGE,25));
                    }
                }
                // A twisting vine tip with twisting vine above becomes a plant segment; otherwise
                // it stays a tip with age 25.
                if(block.toBaseBlock().getBlockType().equals(BlockTypes.TWISTING_VINES)){
                    above = editSession.getBlock(pos.add(0,1,0).toBlockPoint());
                    if (!above.toBaseBlock().getBlockType().equals(BlockTypes.TWISTING_VINES_PLANT)
                            && !above.toBaseBlock().getBlockType().equals(BlockTypes.TWISTING_VINES)){
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.TWISTING_VINES.getDefaultState().with(AGE,25));
                    }
                    else {
                        editSession.setBlock(pos.toBlockPoint(), BlockTypes.TWISTING_VINES_PLANT.getDefaultState());
                    }
                }

                if (block.toBaseBlock().getBlockType()
                        .equals(BlockTypes.POINTED_DRIPSTONE)) {

                    // Thickness is found by walking in the pointing direction. Worked example for
                    // four down-pointing dripstones at y=10..7 with nothing around them: y=7 has
                    // no dripstone below, so tip; y=8 has y=7 below but y=6 is empty, so frustum;
                    // y=9 has two down-pointing ones below and y=10 above, so middle; y=10 has two
                    // below and nothing above, so base.
                    Direction facing = (Direction)block.getState(PropertyKey.VERTICAL_DIRECTION);
                    //If vertical direction is down
                    if (facing.equals(Direction.DOWN)){
                        //If the block below is also dripstone
                        below = editSession.getBlock(pos.add(0,-1,0).toBlockPoint());
                        if (below.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
                            //If it points up, the two tips merge
                            facing = (Direction)below.getState(PropertyKey.VERTICAL_DIRECTION);
                            // The block below points up, so the two points meet here.
                            if(facing.equals(Direction.UP)) {
                                editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"tip_merge"));
                            }
                            else {
                                // The block below points the same way, so the block two below is
                                // read. A missing third block, or a third one pointing up, makes
                                // this block frustum.
                                below = editSession.getBlock(pos.add(0,-2,0).toBlockPoint());
                                if (below.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
                                    facing = (Direction)below.getState(PropertyKey.VERTICAL_DIRECTION);
                                    if (facing.equals(Direction.UP)){
                                        editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"frustum"));
                                    }
                                    else {
                                        // Three in a row point down here. Dripstone behind, one
                                        // block above, makes this block middle; without it this
                                        // block is the base of the column.
                                        above = editSession.getBlock(pos.add(0,1,0).toBlockPoint());
                                        if (above.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
                                            if (facing.equals(Direction.DOWN)){
                                                editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"middle"));
                                            }
                                            else{
                                                editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"base"));
                                            }
                                        }
                                        else {
                                            editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"base"));
                                        }
                                    }
                                }
                                else {
                                    editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"frustum"));
                                }
                            }

                        }
                        else {
                            editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"tip"));
                        }

                    }
                    else {
                        // Up-pointing dripstone mirrors the branch above: the walk goes upward,
                        // and the block behind is the one below.
                        above = editSession.getBlock(pos.add(0,1,0).toBlockPoint());
                        if (above.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
                            facing = (Direction)above.getState(PropertyKey.VERTICAL_DIRECTION);
                            if(facing.equals(Direction.DOWN)) {
                                editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"tip_merge"));
                            }
                            else {
                                // The block above also points up, so the block two above decides
                                // between frustum and the middle/base case.
                                above = editSession.getBlock(pos.add(0,2,0).toBlockPoint());
                                if (above.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
                                    facing = (Direction)above.getState(PropertyKey.VERTICAL_DIRECTION);
                                    if (facing.equals(Direction.DOWN)){
                                        editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"frustum"));
                                    }
                                    else {
                                        // Dripstone behind, one block below, makes this block
                                        // middle; without it this block is base.
                                        below = editSession.getBlock(pos.add(0,-1,0).toBlockPoint());
                                        if (below.toBaseBlock().getBlockType().equals(BlockTypes.POINTED_DRIPSTONE)) {
                                            if (facing.equals(Direction.UP)){
                                                editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"middle"));
                                            }
                                            else{
                                                editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"base"));
                                            }
                                        }
                                        else {
                                            editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"base"));
                                        }
                                    }
                                }
                                else {
                                    editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"frustum"));
                                }
                            }

                        }
                        else {
                            editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.THICKNESS,"tip"));
                        }
                    }
                }

                if (BlockCategories.STAIRS.contains(block.toBaseBlock().getBlockType())) {

                    // Shape stays straight unless a stair of the same half sits in front or behind
                    // at a right angle. The back check runs after the front check, so an inner
                    // shape found behind replaces an outer shape found in front.
                    String shape = "straight";
                    Direction facing = (Direction)block.getState(PropertyKey.FACING);
                    String half = (String)block.getState(PropertyKey.HALF);

                    // forward is the unit step in the facing direction; aL and aR are the
                    // directions to the stair's left and right.
                    BlockVector3 forward = facing.toBlockVector();
                    Direction aL = facing.getLeft();
                    Direction aR = facing.getRight();

                    BlockState front = editSession.getBlock(pos.add(forward.toVector3()).toBlockPoint());
                    BlockType frontType = front.getBlockType();
                    if (BlockCategories.STAIRS.contains(frontType)){
                        if (front.getState(PropertyKey.HALF) == half) {
                            Direction fRF = (Direction)front.getState(PropertyKey.FACING);
                            // When the stair in front faces this stair's left, the shape becomes
                            // outer_left. It stays straight only if the block on the right has a
                            // SHAPE property and shares this stair's facing and half, that is,
                            // when it continues a straight run.
                            if (fRF == aL) {
                                BlockState state = editSession.getBlock(pos.add(aR.toVector()).toBlockPoint());
                                Direction fLR = Direction.NORTH;
                                BlockType fLT = state.getBlockType();
                                if (!fLT.hasProperty(PropertyKey.SHAPE)){
                                    shape = "outer_left";
                                }
                                else{
                                    fLR = (Direction)state.getState(PropertyKey.FACING);
                                    if (fLR != facing || (state.getState(PropertyKey.HALF)!=half)){
                                        shape = "outer_left";
                                    }
                                }
                            }
                            else if (fRF == aR) {
                                BlockState state = editSession.getBlock(pos.add(aL.toVector()).toBlockPoint());
                                Direction fLL = Direction.NORTH;
                                BlockType fLT = state.getBlockType();
                                if (!fLT.hasProperty(PropertyKey.SHAPE)){
                                    shape = "outer_right";
                                }
                                else{
                                    fLL = (Direction)state.getState(PropertyKey.FACING);
                                    if (fLL != facing || state.getState(PropertyKey.HALF)!=half){
                                        shape = "outer_right";
                                    }
                                }
                            }
                        }
                    }
                    // The stair behind is read by stepping one block against forward.
                    BlockState back = editSession.getBlock(pos.subtract(forward.toVector3()).toBlockPoint());
                    BlockType backType = back.getBlockType();
                    if (BlockCategories.STAIRS.contains(backType)) {
                        if (back.getState(PropertyKey.HALF) == half) {
                            Direction bRF = (Direction)back.getState(PropertyKey.FACING);
                            // When the stair behind faces this stair's right, the shape becomes
                            // inner_right unless the block on the right is a stair with the same
                            // facing and half.
                            if (bRF == aR) {
                                BlockState state = editSession.getBlock(pos.add(aR.toVector()).toBlockPoint());
                                Direction fRR = Direction.NORTH;
                                BlockType fRT = state.getBlockType();
                                if (!fRT.hasProperty(PropertyKey.SHAPE)){
                                    shape = "inner_right";
                                }
                                else{
                                    fRR = (Direction)state.getState(PropertyKey.FACING);
                                    if (fRR != facing || state.getState(PropertyKey.HALF)!=half){
                                        shape = "inner_right";
                                    }
                                }
                            }
                            else if (bRF == aL) {
                                BlockState state = editSession.getBlock(pos.add(aL.toVector()).toBlockPoint());
                                Direction bLL = Direction.NORTH;
                                BlockType bLT = state.getBlockType();
                                if (!bLT.hasProperty(PropertyKey.SHAPE)){
                                    shape = "inner_left";
                                }
                                else{
                                    bLL = (Direction)state.getState(PropertyKey.FACING);
                                    if (bLL != facing || state.getState(PropertyKey.HALF)!=half){
                                        shape = "inner_left";
                                    }
                                }
                            }
                        }
                    }
                    // The computed shape is always written, so a stair with no matching neighbours
                    // is reset to straight.
                    editSession.setBlock(pos.toBlockPoint(), block.with(PropertyKey.SHAPE, shape));
                }
            }
        }

        // Second pass: panes, fences, walls and chorus plants
        SelectionIterator iter = Geometry.selectionIterator(min, max);

        // Second pass over the same corners. It begins only after every first-pass write has been
        // issued, because the pane, fence and wall helpers read stair SHAPE values that the first
        // pass sets.
        for (int i = 0; i < iter.size(); i++) {
            Vector3 pos = iter.next();
            if (region.contains(pos.toBlockPoint())){
                BlockState block = editSession.getBlock(pos.toBlockPoint());

                // Panes are matched by a type name containing pane, plus iron bars. Each of the
                // four sides is set from canConnectPane for the neighbour in that direction.
                if (block.getBlockType().toString().toLowerCase().contains("pane")|| block.getBlockType().equals(BlockTypes.IRON_BARS)) {
                    boolean NORTH = canConnectPane(editSession, pos, Direction.NORTH);
                    boolean EAST = canConnectPane(editSession, pos, Direction.EAST);
                    boolean SOUTH = canConnectPane(editSession, pos, Direction.SOUTH);
                    boolean WEST = canConnectPane(editSession, pos, Direction.WEST);

                    editSession.setBlock(pos.toBlockPoint(), block
                            .with(PropertyKey.NORTH, NORTH)
                            .with(PropertyKey.EAST, EAST)
                            .with(PropertyKey.SOUTH, SOUTH)
                            .with(PropertyKey.WEST, WEST));
                }
                else if (block.getBlockType().equals(BlockTypes.NETHER_BRICK_FENCE)) {
                    // Nether brick fence must be tested before the generic fence branch, because
                    // its name also contains fence. Passing true makes it join only other nether
                    // brick fences, never other fences.
                    boolean NORTH = canConnectFence(editSession, pos, Direction.NORTH, true);
                    boolean EAST = canConnectFence(editSession, pos, Direction.EAST, true);
                    boolean SOUTH = canConnectFence(editSession, pos, Direction.SOUTH, true);
                    boolean WEST = canConnectFence(editSession, pos, Direction.WEST, true);

                    editSession.setBlock(pos.toBlockPoint(), block
                            .with(PropertyKey.NORTH, NORTH)
                            .with(PropertyKey.EAST, EAST)
                            .with(PropertyKey.SOUTH, SOUTH)
                            .with(PropertyKey.WEST, WEST));
                }
                else if (block.getBlockType().toString().toLowerCase().contains("fence")
                        && !block.getBlockType().toString().toLowerCase().contains("gate")) {
                    // Any other type whose name contains fence but not gate. Passing false lets it
                    // join other fences and gates but not nether brick fence.
                    boolean NORTH = canConnectFence(editSession, pos, Direction.NORTH, false);
                    boolean EAST = canConnectFence(editSession, pos, Direction.EAST, false);
                    boolean SOUTH = canConnectFence(editSession, pos, Direction.SOUTH, false);
                    boolean WEST = canConnectFence(editSession, pos, Direction.WEST, false);

                    editSession.setBlock(pos.toBlockPoint(), block
                            .with(PropertyKey.NORTH, NORTH)
                            .with(PropertyKey.EAST, EAST)
                            .with(PropertyKey.SOUTH, SOUTH)
                            .with(PropertyKey.WEST, WEST));
                }
                else if (BlockCategories.WALLS.contains(block.toBaseBlock().getBlockType())) {
                    // On servers at 1.16.0 or later, wall sides are none, low or tall and the post
                    // is a separate UP flag. Older servers get plain boolean sides from
                    // canConnectWall and no UP value.
                    if (ServerVersion.isAtLeast(1,16,0)) {
                        WallState NORTH = getWallState(editSession, pos, Direction.NORTH);
                        WallState EAST = getWallState(editSession, pos, Direction.EAST);
                        WallState SOUTH = getWallState(editSession, pos, Direction.SOUTH);
                        WallState WEST = getWallState(editSession, pos,Direction.WEST);

                        // Each side counts as 1 when it is low or tall and 0 when it is none, so
                        // the sum is the number of connected sides.
                        int a = toConnectionValue(NORTH);
                        int b = toConnectionValue(EAST);
                        int c = toConnectionValue(SOUTH);
                        int d = toConnectionValue(WEST);
                        // A post is raised unless the wall runs straight through; then it follows the wall above
                        boolean UP = a+b+c+d==0 || a+b+c+d==1 || a+b+c+d==3 || (a+b+c+d==2 && a+c!=2 && b+d!=2) || (pos.y() < editSession.getWorld().getMaxY() && (BlockCategories.WALLS.contains(editSession.getBlock(pos.add(Direction.UP.toVector()).toBlockPoint()).getBlockType()) && shouldRaiseWall(editSession, pos.add(Direction.UP.toVector()))));

                        // Worked example for UP: north and south connected gives a=c=1 and sum 2
                        // with a+c=2, so the post depends only on the wall above. North and east
                        // connected gives sum 2 with a+c=1 and b+d=1, so a post is raised. Four
                        // connections give sum 4, also left to the wall above. The getMaxY test
                        // keeps the read above inside world height.
                        editSession.setBlock(pos.toBlockPoint(), block
                                .with(PropertyKey.NORTH, NORTH.toString())
                                .with(PropertyKey.EAST, EAST.toString())
                                .with(PropertyKey.SOUTH, SOUTH.toString())
                                .with(PropertyKey.WEST, WEST.toString())
                                .with(PropertyKey.UP, UP));
                    } else {
                        // Pre-1.16 walls only record whether each side connects, using
                        // canConnectWall.
                        boolean NORTH = canConnectWall(editSession, pos, Direction.NORTH);
                        boolean EAST = canConnectWall(editSession, pos, Direction.EAST);
                        boolean SOUTH = canConnectWall(editSession, pos, Direction.SOUTH);
                        boolean WEST = canConnectWall(editSession, pos, Direction.WEST);

                        editSession.setBlock(pos.toBlockPoint(), block
                                .with(PropertyKey.NORTH, NORTH)
                                .with(PropertyKey.EAST, EAST)
                                .with(PropertyKey.SOUTH, SOUTH)
                                .with(PropertyKey.WEST, WEST));
                    }
                } else if (block.toBaseBlock().getBlockType().equals(BlockTypes.CHORUS_PLANT)) {
                    // Chorus plants connect in all six directions, so up and down are computed
                    // along with the four horizontal sides.
                    boolean DOWN = canConnectChorus(editSession, pos, Direction.DOWN);
                    boolean UP = canConnectChorus(editSession, pos, Direction.UP);
                    boolean NORTH = canConnectChorus(editSession, pos, Direction.NORTH);
                    boolean EAST = canConnectChorus(editSession, pos, Direction.EAST);
                    boolean SOUTH = canConnectChorus(editSession, pos, Direction.SOUTH);
                    boolean WEST = canConnectChorus(editSession, pos, Direction.WEST);

                    editSession.setBlock(pos.toBlockPoint(), block
                            .with(PropertyKey.NORTH, NORTH)
                            .with(PropertyKey.EAST, EAST)
                            .with(PropertyKey.SOUTH, SOUTH)
                            .with(PropertyKey.WEST, WEST)
                            .with(PropertyKey.UP, UP)
                            .with(PropertyKey.DOWN, DOWN));
                }
            }
        }

        // Reports the edit session's total changed-block count using the FAWE visitor caption.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));
    }

    // Decides whether a pane at pos joins its neighbour in direction NESW. A neighbour joins when
    // its type name contains pane or glass, when it is iron bars or a wall, when it is a stair
    // that passes the stair rule, or when its type's default state is an opaque full cube. Stairs
    // are handled before the full-cube test and return from their own branch.
    private static boolean canConnectPane(EditSession editSession, Vector3 pos, Direction NESW) {

        BlockState block = editSession.getBlock(pos.add(NESW.toVector()).toBlockPoint());
        BlockType blockType = block.getBlockType();

        if (blockType.toString().toLowerCase().contains("pane")) {
            return true;
        }
        if (blockType.toString().toLowerCase().contains("glass")) {
            return true;
        }
        if (blockType.equals(BlockTypes.IRON_BARS)) {
            return true;
        }
        if (BlockCategories.WALLS.contains(blockType)) {
            return true;
        }
        if (BlockCategories.STAIRS.contains(blockType)) {
            Direction facing = (Direction) block.getState(PropertyKey.FACING);
            String shape = (String) block.getState(PropertyKey.SHAPE);
            // Outer-corner stairs never connect. A stair connects when its facing turned left
            // twice equals NESW. An inner_right stair also connects when its facing turned left
            // equals NESW, and an inner_left stair when its facing turned right equals NESW.
            if (shape.contains("outer")) {
                return false;
            }
            if (facing.getLeft().getLeft().equals(NESW)) {
                return true;
            }
            if (shape.equalsIgnoreCase("inner_right")) {
                if (facing.getLeft().equals(NESW)) {
                    return true;
                }
            }
            if (shape.equalsIgnoreCase("inner_left")) {
                return facing.getRight().equals(NESW);
            }
            return false;
        }
        else if (blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque()) {
            return true;
        }
        return false;

    }

    // Chorus joins a chorus plant or chorus flower in any direction. End stone also counts, but
    // only when it is directly below.
    private static boolean canConnectChorus(EditSession editSession, Vector3 pos, Direction NESW) {

        BlockState block = editSession.getBlock(pos.add(NESW.toVector()).toBlockPoint());
        BlockType blockType = block.getBlockType();

        if (NESW.equals(Direction.DOWN)) {
            if (blockType.equals(BlockTypes.END_STONE)) {
                return true;
            }
        }
        return (blockType.equals(BlockTypes.CHORUS_PLANT) || blockType.equals(BlockTypes.CHORUS_FLOWER));

    }

    // Decides whether a fence at pos joins its neighbour in direction NESW. Order matters: the
    // exact nether brick check runs first, then fence gates, then any other name containing fence,
    // because both nether brick fence and gate names contain fence.
    private static boolean canConnectFence(EditSession editSession, Vector3 pos, Direction NESW, boolean isNetherBrick) {

        BlockState block = editSession.getBlock(pos.add(NESW.toVector()).toBlockPoint());
        BlockType blockType = block.getBlockType();

        if (blockType.equals(BlockTypes.NETHER_BRICK_FENCE)){
            // Nether brick fences join each other, and other fences don't join them.
            return isNetherBrick;
        }
        if (blockType.toString().toLowerCase().contains("fence_gate")) {
            Direction facing = (Direction) block.getState(PropertyKey.FACING);
            // A gate joins only on the two sides at right angles to its facing, the directions its
            // facing turns to left and right.
            return (facing.getRight() == NESW || (facing.getLeft() == NESW));
        }
        // Plain fences join plain fences; a nether brick fence joins no plain fence.
        if (blockType.toString().toLowerCase().contains("fence")) {
            if (!isNetherBrick) {
                return true;
            }
            else {
                return false;
            }
        }
        // Stairs follow the same rule as in canConnectPane: never when outer, by the side reached
        // by turning the facing left twice, and on one extra side for inner shapes.
        if (BlockCategories.STAIRS.contains(blockType)) {
            Direction facing = (Direction) block.getState(PropertyKey.FACING);
            String shape = (String) block.getState(PropertyKey.SHAPE);
            if (shape.contains("outer")) {
                return false;
            }
            if (facing.getLeft().getLeft().equals(NESW)) {
                return true;
            }
            if (shape.equalsIgnoreCase("inner_right")) {
                if (facing.getLeft().equals(NESW)) {
                    return true;
                }
            }
            if (shape.equalsIgnoreCase("inner_left")) {
                return facing.getRight().equals(NESW);
            }
            return false;
        }
        else if (blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque()) {
            return true;
        }
        return false;
    }

    // Boolean wall check used for servers older than 1.16.0. Gates join on their sides; any type
    // whose name contains pane or wall joins. Stairs follow the shared stair rule, and otherwise
    // the neighbour's default state must be an opaque full cube.
    private static boolean canConnectWall(EditSession editSession, Vector3 pos, Direction NESW) {
        BlockState block = editSession.getBlock(pos.add(NESW.toVector()).toBlockPoint());
        BlockType blockType = block.getBlockType();

        if (blockType.toString().toLowerCase().contains("fence_gate")) {
            Direction facing = (Direction) block.getState(PropertyKey.FACING);
            return (facing.getRight() == NESW || (facing.getLeft() == NESW));
        }
        if (blockType.toString().toLowerCase().contains("pane")) {
            return true;
        }
        if (blockType.toString().toLowerCase().contains("wall")) {
            return true;
        }
        if (BlockCategories.STAIRS.contains(blockType)) {
            Direction facing = (Direction) block.getState(PropertyKey.FACING);
            String shape = (String) block.getState(PropertyKey.SHAPE);
            if (shape.contains("outer")) {
                return false;
            }
            if (facing.getLeft().getLeft().equals(NESW)) {
                return true;
            }
            if (shape.equalsIgnoreCase("inner_right")) {
                if (facing.getLeft().equals(NESW)) {
                    return true;
                }
            }
            if (shape.equalsIgnoreCase("inner_left")) {
                return facing.getRight().equals(NESW);
            }
            return false;
        }
        else if (blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque()) {
            return true;
        }
        return false;
    }

    // Returns none when the neighbour does not connect; otherwise getWallConnection picks low or
    // tall. Gates connect on their sides, walls and panes always connect, and opaque full cubes
    // connect. Stairs connect by their back, by their left when inner_right, or by their right
    // when inner_left.
    private WallState getWallState(EditSession editSession, Vector3 pos, Direction NESW) {

        BlockState block = editSession.getBlock(pos.add(NESW.toVector()).toBlockPoint());
        BlockType blockType = block.getBlockType();
        // Type of the block directly above the wall being fixed. It is read once per call and
        // passed to getWallConnection to choose low or tall for any side that connects.
        BlockType UP = editSession.getBlock(pos.add(Direction.UP.toVector()).toBlockPoint()).getBlockType();

        if (blockType.toString().toLowerCase().contains("fence_gate")) {
            Direction facing = (Direction) block.getState(PropertyKey.FACING);
            if (facing.getRight() == NESW || (facing.getLeft() == NESW)) {
                return getWallConnection(editSession,UP,NESW,pos);
            }
            return WallState.none;
        }
        if (blockType.toString().toLowerCase().contains("pane")) {
            return getWallConnection(editSession,UP,NESW,pos);
        }
        if (BlockCategories.WALLS.contains(blockType)) {
            return getWallConnection(editSession,UP,NESW,pos);
        }
        if (BlockCategories.STAIRS.contains(blockType)) {
            Direction facing = (Direction) block.getState(PropertyKey.FACING);
            String shape = (String) block.getState(PropertyKey.SHAPE);
            if (shape.contains("outer")) {
                return WallState.none;
            }
            if (facing.getLeft().getLeft().equals(NESW)) {
                return getWallConnection(editSession,UP,NESW,pos);
            }
            if (shape.equalsIgnoreCase("inner_right")) {
                if (facing.getLeft().equals(NESW)) {
                    return getWallConnection(editSession,UP,NESW,pos);
                }
            }
            if (shape.equalsIgnoreCase("inner_left")) {
                if (facing.getRight().equals(NESW)) {
                        return getWallConnection(editSession,UP,NESW,pos);
                }
            }
            return WallState.none;
        }
        else if (blockType.getDefaultState().toBaseBlock().getMaterial().isFullCube() && blockType.getDefaultState().toBaseBlock().getMaterial().isOpaque()) {
            return getWallConnection(editSession,UP,NESW,pos);
        }
        return WallState.none;
    }

    // Decides low or tall for a side already known to connect. A full-cube block above the wall
    // makes the side tall. A block above that is neither a wall nor a pane makes it low. Otherwise
    // the side is tall only when the block one up and one toward NESW is a wall, pane or full
    // cube. Example: with air above, every connected side is low.
    private static WallState getWallConnection(EditSession editSession, BlockType UP, Direction NESW, Vector3 pos) {
        if (UP.getMaterial().isFullCube()) return WallState.tall;

        if (!(BlockCategories.WALLS.contains(UP) || (UP.toString().toLowerCase()).contains("pane"))) return WallState.low;

        // Position one block up and one block toward NESW, diagonally above the neighbour on that
        // side.
        BlockType UP_NESW = editSession.getBlock(pos.add(Direction.UP.toVector().add(NESW.toVector())).toBlockPoint()).getBlockType();

        if (BlockCategories.WALLS.contains(UP_NESW) || UP_NESW.getMaterial().isFullCube() || UP_NESW.toString().toLowerCase().contains("pane")) {
            return WallState.tall;
        }
        return WallState.low;
    }

    // Applies the same post rule as the command body to the wall at pos, using that wall's own
    // four sides. The command calls it for the wall one block above, and it looks no further up,
    // so only a single wall above decides a straight run's post.
    private boolean shouldRaiseWall(EditSession editSession, Vector3 pos) {
        WallState NORTH = getWallState(editSession, pos, Direction.NORTH);
        WallState EAST = getWallState(editSession, pos, Direction.EAST);
        WallState SOUTH = getWallState(editSession, pos, Direction.SOUTH);
        WallState WEST = getWallState(editSession, pos,Direction.WEST);

        int a = toConnectionValue(NORTH);
        int b = toConnectionValue(EAST);
        int c = toConnectionValue(SOUTH);
        int d = toConnectionValue(WEST);

        // True for zero, one or three connections and for two connections that meet at a corner.
        // False for a straight north-south or east-west pair and for four connections.
        return (a+b+c+d==0 || a+b+c+d==1 || a+b+c+d==3 || (a+b+c+d==2 && a+c!=2 && b+d!=2));
    }

    // Collapses low and tall to 1 and none to 0 so the four sides can be summed into a connection
    // count.
    private static int toConnectionValue(WallState wallState) {
        if (wallState.equals(WallState.tall) || wallState.equals(WallState.low) ) {
            return 1;
        }
        return 0;
    }
}
