/*
 * Builds an icosphere out of blocks centred on the player's block, either as filled triangles or
 * as triangle outlines only. An IcosphereGenerator supplies vertices and faces. Each face's three
 * vertices are scaled out from the centre and written into the given EditSession with the chosen
 * pattern. The number of changed blocks is reported afterwards.
 */
package com.garnetor.core.command;

import com.garnetor.core.Main;
import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.IcosphereGenerator;
import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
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


    private final WorldEdit worldEdit;

    public IcosphereHandler(WorldEdit we) {
        this.worldEdit = we;
    }

    @Command(
            name = "icosphere",
            aliases = {"/icosphere", "/ico"},
            desc = "Create a Icosphere at your location."
    )
    @CommandPermissions("garnetor.tool.icosphere")
    public void icosphere(Player player, EditSession session, @Arg(desc = "block") Pattern block, @Arg(desc = "size") double size, @Arg(desc = "subdivide", def = "0") int subdivide, @Switch(name = 'l', desc = "The -l flag creates only outlines.") boolean outlineOnly) {

        Main.main.toolUsed();

        // Size is clamped to the range 5 to 10000 before any geometry runs, so an out-of-range
        // size still builds something.
        if (size > 10000) size = 10000;
        if (size < 5) size = 5;

        // Vertices are scaled by goalRadius / 2, so the overall scale factor is size / 2.4; for
        // example, size 12 gives goalRadius 10 and a vertex multiplier of 5.
        double goalRadius = size / 1.2;

        if (subdivide > 5) subdivide = 5;
        if (subdivide < 0) subdivide = 0;

        // Subdivide is clamped to 0..5 above before being passed here.
        IcosphereGenerator icosphere = new IcosphereGenerator(subdivide, 1.2, false);

        // Snapping to the block point and adding 0.5 on each axis puts the centre in the middle of
        // the player's block.
        Vector3 loc = player.getLocation().toVector().toBlockPoint().toVector3().add(0.5, 0.5, 0.5);

        for (int[] face : icosphere.faces) {
            Double[] a = icosphere.vertices.get(face[0]);
            Double[] b = icosphere.vertices.get(face[1]);
            Double[] c = icosphere.vertices.get(face[2]);

            Vector3 vecA = loc.add(a[0] * (goalRadius / 2), a[1] * (goalRadius / 2), a[2] * (goalRadius / 2));
            Vector3 vecB = loc.add(b[0] * (goalRadius / 2), b[1] * (goalRadius / 2), b[2] * (goalRadius / 2));
            Vector3 vecC = loc.add(c[0] * (goalRadius / 2), c[1] * (goalRadius / 2), c[2] * (goalRadius / 2));

            int steps;

            // Five samples per block of edge length A–B, plus one, so an edge 3.2 blocks long
            // gives (int) 16.0 + 1 = 17 steps; the same count is used for all three edges of the
            // face.
            steps = (int) (vecB.distance(vecA) * 5) + 1;
            double deltaX0 = vecA.x() - vecB.x();
            double deltaY0 = vecA.y() - vecB.y();
            double deltaZ0 = vecA.z() - vecB.z();

            // Filling sweeps the start point from B toward A in steps fractions and draws a line
            // from each such point to C, covering the triangle with a fan of lines.
            if (!outlineOnly) { // filled
                for (int i = 0; i < steps; i++) {

                    // With i running from 0 to steps - 1, the start point goes from B up to (steps
                    // - 1) / steps of the way toward A.
                    for (Vector3 pos : Geometry.linearPoints(vecB.add(i * (deltaX0 / steps), i * (deltaY0 / steps), i * (deltaZ0 / steps)), vecC, steps))
                        session.setBlock(pos.toBlockPoint(), block);
                }
            } else { // outline only
                // Outline mode draws only the three edges A–B, B–C and C–A with the same step
                // count.
                for (var v : Geometry.linearPoints(vecA, vecB, steps)) {
                    session.setBlock(v.toBlockPoint(), block);
                }
                for (var v : Geometry.linearPoints(vecB, vecC, steps)) {
                    session.setBlock(v.toBlockPoint(), block);
                }
                for (var v : Geometry.linearPoints(vecC, vecA, steps)) {
                    session.setBlock(v.toBlockPoint(), block);
                }
            }

        }
        // Reports the EditSession's block change count through a FAWE caption.
        player.printInfo(Caption.of("fawe.worldedit.visitor.visitor.block", new Object[]{session.getBlockChangeCount()}));
    }

}
