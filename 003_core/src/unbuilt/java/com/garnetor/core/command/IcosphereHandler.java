/*
 * Builds a faceted sphere of blocks around the block the player stands in. The size is clamped to
 * the range 5–10000 and the subdivision to the range 0–5. IcoSphere supplies the vertices and
 * triangles, and each vertex is scaled by half the adjusted size. Each triangle is then either
 * filled, by drawing lines to v3 from points along the edge v2→v1, or reduced to its three edges
 * with -l, using Math3D.line. Blocks are written through the given EditSession, and the player is
 * told the session's block change count.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.IcoSphere;
import com.garnetor.core.util.Math3D;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.command.util.CommandPermissions;
import com.sk89q.worldedit.command.util.CommandPermissionsConditionGenerator;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.Vector3;

import org.enginehub.piston.annotation.Command;
import org.enginehub.piston.annotation.CommandContainer;
import org.enginehub.piston.annotation.param.Arg;
import org.enginehub.piston.annotation.param.Switch;

@CommandContainer(superTypes = CommandPermissionsConditionGenerator.Registration.class)
public class IcosphereHandler {
    private final WorldEdit we;

    public IcosphereHandler(WorldEdit we) {
        this.we = we;
    }

    @Command(
            name = "icosphere",
            aliases = { "/icosphere", "/ico" },
            desc = "Create a Icosphere at your location."
    )
    @CommandPermissions("garnetor.tool.icosphere")
    public void icosphere(Player player, EditSession editSession, @Arg(desc = "block") Pattern fill, @Arg(desc = "size") double size, @Arg(desc = "subdivide", def = "0") int subdivide, @Switch(name = 'l', desc = "The -l flag creates only outlines.") boolean outline) throws WorldEditException {
        Main.main.toolUsed();
        if (size > 10000) {
            size = 10000;
        }
        if (size < 5) {
            size = 5;
        }
        // Division happens after clamping, so an input of 12 becomes 10 and gives a vertex scale
        // of 5; the clamped range 5–10000 becomes about 4.17–8333.
        size = size / 1.2;
        if (subdivide > 5) {
            subdivide = 5;
        }
        if (subdivide < 0) {
            subdivide = 0;
        }

        IcoSphere is = new IcoSphere(subdivide, 1.2, false);
        // The location is snapped to its block and moved by half a block so the sphere is centred
        // in that block, for example (10.7, 64.2, 3.9) → (10, 64, 3) → (10.5, 64.5, 3.5).
        Vector3 center = player.getLocation().toVector().toBlockPoint().toVector3().add(0.5, 0.5, 0.5);
        for (int[] t : is.triangles) {
            Double[] p1 = is.points.get(t[0]);
            Double[] p2 = is.points.get(t[1]);
            Double[] p3 = is.points.get(t[2]);

            // Each unit-scale coordinate is multiplied by size/2 and added to the centre.
            Vector3 v1 = center.add(p1[0] * (size / 2), p1[1] * (size / 2), p1[2] * (size / 2));
            Vector3 v2 = center.add(p2[0] * (size / 2), p2[1] * (size / 2), p2[2] * (size / 2));
            Vector3 v3 = center.add(p3[0] * (size / 2), p3[1] * (size / 2), p3[2] * (size / 2));
            // The count gives about five samples per block of the v1–v2 edge plus one: an edge of
            // length 3.0 gives (int)15.0 + 1 = 16, and that same count is used for every line
            // drawn from this triangle.
            int count = (int)(v1.distance(v2)*5)+1;

            // The offset from v2 to v1 is divided by count below, to place the start of each fill
            // line.
            double xD = v1.getX() - v2.getX();
            double yD = v1.getY() - v2.getY();
            double zD = v1.getZ() - v2.getZ();

            if (!outline) {
                // fill the triangle with lines from points along v2->v1 to v3
                for (int x = 0; x < count; x++) {
                    // At x = 0 the line starts at v2, and each step moves the start 1/count of the
                    // way toward v1, reaching (count−1)/count at the last step.
                    for (Vector3 ve : Math3D.line(v2.add(x*(xD/count), x*(yD/count), x*(zD/count)), v3, count)) {
                        // Samples that round to the same block set that block again, which does
                        // not change the result.
                        editSession.setBlock(ve.toBlockPoint(), fill);

                    }
                }
            } else {
                for (Vector3 ve : Math3D.line(v1, v2, count)) {
                    editSession.setBlock(ve.toBlockPoint(), fill);

                }
                for (Vector3 ve : Math3D.line(v2, v3, count)) {
                    editSession.setBlock(ve.toBlockPoint(), fill);

                }
                for (Vector3 ve : Math3D.line(v3, v1, count)) {
                    editSession.setBlock( ve.toBlockPoint(), fill);

                }
            }

        }

        // The count covers all blocks changed in this edit session.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", editSession.getBlockChangeCount()));

    }
}
