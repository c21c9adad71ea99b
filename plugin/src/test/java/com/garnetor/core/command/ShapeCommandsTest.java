/*
 * Checks six selection commands by setting a few blocks, standing the player at a chosen position
 * and facing, and comparing resulting block states or change counts. Several results depend on the
 * player: revolve copies round the player's block, axis revolve uses the look direction as its
 * axis, shadow keeps only faces the player sees, and smear drags away from where the player faces.
 */
package com.garnetor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.core.HostTest;

import org.bukkit.craftbukkit.headless.View;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The selection commands //fixconnections, //revolve, //axisrevolve, //shadow, //smear and //smoothsnow. Works in
 * x 1400..1599.
 */
class ShapeCommandsTest extends HostTest {

    @BeforeEach
    void asOp() throws Exception {
        // Every test starts as op with a cuboid selection mode, so each one only sets its
        // positions.
        perform("op", "//sel cuboid");
    }

    @Test
    void fixConnectionsJoinsFencesWallsAndStairs() throws Exception {
        // A row of fences at z 0, a row of walls at z 2, and two stairs side by side; the last
        // selection covers all of them before //fc runs.
        perform("//pos1 1400,65,0", "//pos2 1404,65,0", "//set oak_fence",
                "//pos1 1400,65,2", "//pos2 1404,65,2", "//set cobblestone_wall",
                "//pos1 1410,65,0", "//pos2 1410,65,0", "//set oak_stairs[facing=north]",
                "//pos1 1411,65,0", "//pos2 1411,65,0", "//set oak_stairs[facing=east]",
                "//pos1 1400,65,0", "//pos2 1411,65,2", "//fc");
        // A middle fence joins both neighbours, while the end fence at x 1404 only has a west
        // link.
        assertEquals("minecraft:oak_fence[east=true,north=false,south=false,waterlogged=false,west=true]", host.block(1402, 65, 0));
        assertEquals("minecraft:oak_fence[east=false,north=false,south=false,waterlogged=false,west=true]", host.block(1404, 65, 0));
        // Walls link to their neighbours with low sides.
        assertEquals("minecraft:cobblestone_wall[east=low,north=none,south=none,up=false,waterlogged=false,west=low]", host.block(1402, 65, 2));
        // The east-facing stair beside a north-facing one takes the inner_left shape.
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom,shape=inner_left,waterlogged=false]", host.block(1411, 65, 0));
    }

    @Test
    void fixConnectionsJoinsAWallToTheSideOfAnInnerLeftStair() throws Exception {
        // An inner-left stair with a wall directly west of it.
        perform("//pos1 1417,65,4", "//pos2 1417,65,4", "//set oak_stairs[facing=north,shape=inner_left]",
                "//pos1 1416,65,4", "//pos2 1416,65,4", "//set cobblestone_wall", "//fc");
        // the stair's full west face touches the wall
        assertEquals("minecraft:cobblestone_wall[east=low,north=none,south=none,up=true,waterlogged=false,west=none]", host.block(1416, 65, 4));
    }

    @Test
    void revolveCopiesTheSelectionAroundThePlayer() throws Exception {
        // A stone column at y 65..66 topped by an east-facing stair at x 1425, z 10, five blocks
        // east of the player; //rev 4 makes four copies a quarter turn apart.
        perform("//pos1 1425,65,10", "//pos2 1425,66,10", "//set stone",
                "//pos1 1425,67,10", "//pos2 1425,67,10", "//set oak_stairs[facing=east]",
                "//pos1 1425,65,10", "stand 1420.5 65 10.5", "//rev 4");
        // quarter turns round the player's block, stairs turned with them
        for (int[] p : new int[][] {{1420, 5}, {1415, 10}, {1420, 15}}) {
            // The other three copies land five blocks north, west and south of the player's block
            // at x 1420, z 10.
            assertEquals("minecraft:stone", host.block(p[0], 66, p[1]));
        }
        // The stair turns with its copy: east becomes south in the south copy and west in the west
        // copy.
        assertTrue(host.block(1420, 67, 15).startsWith("minecraft:oak_stairs[facing=south,"), host.block(1420, 67, 15));
        assertTrue(host.block(1415, 67, 10).startsWith("minecraft:oak_stairs[facing=west,"), host.block(1415, 67, 10));
    }

    @Test
    void reversedRevolveTurnsLogsAndSignsTheOtherWay() throws Exception {
        perform("//pos1 1425,66,30", "//pos2 1425,66,30", "//set oak_log[axis=x]",
                "//pos1 1425,67,30", "//pos2 1425,67,30", "//set oak_sign[rotation=0]",
                "//pos1 1425,66,30", "stand 1420.5 65 30.5", "//rev 4 -r");
        // a quarter turn back lands north of the player
        assertEquals("minecraft:oak_log[axis=z]", host.block(1420, 66, 25));
        // Sign rotation counts 16 steps round; a quarter turn back from 0 gives 12.
        assertEquals("minecraft:oak_sign[rotation=12,waterlogged=false]", host.block(1420, 67, 25));
    }

    @Test
    void axisRevolveRingsAroundTheLookAxis() throws Exception {
        // Yaw -90 looks east, so the ring lies in the plane of y and z around x 1440.
        perform("//pos1 1445,70,30", "//pos2 1445,70,30", "//set stone", "stand 1440.5 70 30.5 -90 0", "//arev 8 5");
        // looking east: a ring of radius 5 in the plane across the axis, round the player's block
        assertEquals("minecraft:stone", host.block(1440, 70, 25));
        assertEquals("minecraft:stone", host.block(1440, 70, 36));
        assertEquals("minecraft:stone", host.block(1440, 76, 30));
        assertEquals("minecraft:stone", host.block(1441, 65, 30));
        // The axis block itself stays air.
        assertEquals("minecraft:air", host.block(1440, 70, 30));
    }

    @Test
    void axisRevolveSnapsTheAxisAngles() throws Exception {
        // looking down at ground 16 blocks below: snapped, the axis stays vertical
        perform("//pos1 1450,70,40", "//pos2 1450,72,40", "//set gold_block", "stand 1440.5 80 40.5 0 90", "//arev 4 5 -s");
        // Pitch 90 looks straight down, and with -s the axis snaps to vertical, so copies land at
        // the same height around the player.
        assertEquals("minecraft:gold_block", host.block(1445, 79, 41));
        assertEquals("minecraft:gold_block", host.block(1440, 78, 45));
    }

    @Test
    void axisRevolveAlongADiagonalLookKeepsTheRing() throws Exception {
        // the axis (1, -1, 0) zeroes the first radius choice
        perform("//pos1 1465,70,110", "//pos2 1465,70,110", "//set gold_block", "stand 1440.5 80 110.5", "look 1456 64 110");
        // Exactly four changes, one per copy, all with x above 1400.
        View view = host.run("//arev 4 5");
        assertEquals(4, view.changes().size(), view.text());
        assertTrue(view.changes().stream().allMatch(c -> c.position().x() > 1400), view.text());
    }

    @Test
    void axisRevolveCopiesTheBlockAtTheSelectionMidpoint() throws Exception {
        // in a 2x2x2 selection the block at 1445,70,90 has a zero offset from the midpoint
        perform("//pos1 1445,70,90", "//pos2 1446,71,91", "//set iron_block", "stand 1440.5 70 90.5 -90 0");
        View view = host.run("//arev 4 5");
        // 8 blocks of the 2 x 2 x 2 selection times 4 copies gives 32 changes.
        assertEquals(32, view.changes().size(), view.text());
        assertTrue(view.changes().stream().allMatch(c -> c.position().x() > 1400), view.text());
    }

    @Test
    void shadowReplacesOnlyHiddenBlocks() throws Exception {
        perform("//pos1 1460,70,50", "//pos2 1462,72,52", "//set stone", "stand 1466.5 70 51.5 90 0");
        // The 3 x 3 x 3 stone cube has 27 blocks; the 9 on the east face stay visible, leaving 18
        // to replace.
        String out = perform("//shadow glowstone");
        // the player sees only the east face (x 1462)
        assertTrue(out.contains("18 blocks affected"), out);
        // An east face block stays stone while inner and back blocks become glowstone.
        assertEquals("minecraft:stone", host.block(1462, 71, 51));
        assertEquals("minecraft:glowstone", host.block(1461, 71, 51));
        assertEquals("minecraft:glowstone", host.block(1460, 72, 50));
    }

    @Test
    void smearDragsTheSelection() throws Exception {
        // Yaw 90 faces west, so //smear 3 places copies at x 1479, 1478 and 1477.
        perform("//pos1 1480,75,60", "//pos2 1480,75,60", "//set red_wool", "stand 1484.5 75 60.5 90 0", "//smear 3");
        // facing west: three copies westward
        for (int x = 1477; x <= 1479; x++) {
            assertEquals("minecraft:red_wool", host.block(x, 75, 60));
        }
        assertEquals("minecraft:air", host.block(1476, 75, 60));
        // A named direction overrides the facing: two copies northward reach z 58 but not z 57.
        perform("//smear 2 north");
        assertEquals("minecraft:red_wool", host.block(1480, 75, 58));
        assertEquals("minecraft:air", host.block(1480, 75, 57));
    }

    @Test
    void smoothSnowCoversTheGroundAndBanksUpAgainstBumps() throws Exception {
        // A stone bump at x 1556..1559, y 65..66, z 6..9 inside a larger selection, then //ss 3.
        perform("//pos1 1556,65,6", "//pos2 1559,66,9", "//set stone", "//pos1 1550,60,0", "//pos2 1565,75,15", "//ss 3");
        assertEquals("minecraft:snow_block", host.block(1550, 64, 0));
        assertEquals("minecraft:snow[layers=3]", host.block(1550, 65, 0));
        // Next to the bump the snow banks up to seven layers, against three on open ground.
        assertEquals("minecraft:snow[layers=7]", host.block(1555, 65, 7));

        // sampling past 20 columns
        String out = perform("//pos1 1580,60,30", "//pos2 1582,70,32", "//ss 25");
        // The 3 x 3 selection gives 18 affected blocks, two per column.
        assertTrue(out.contains("18 blocks affected"), out);
        assertTrue(host.block(1581, 65, 31).startsWith("minecraft:snow[layers="), host.block(1581, 65, 31));
    }
}
