/*
 * Revolve brush that checks the player's WorldEdit selection and passes it, the brush settings and
 * the clicked block's centre to RevolveHandler.revolve, which does the building. Without a
 * selection, or with a non-cuboid one, it only messages the player. When the edit exceeds the
 * changed-block limit, it tells the player to try a smaller selection.
 */
package com.garnetor.core.brush;

import com.garnetor.core.Main;
import com.garnetor.core.command.RevolveHandler;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.command.tool.brush.Brush;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

import org.bukkit.Bukkit;

public final class RevolveBrush implements Brush {

    private final int minRadius;
    private final int maxRadius;
    private final int iterations;
    private final boolean hollow;
    private final boolean mirror;
    private final boolean flatten;
    private final double rotation;
    /**
     * The player whose selection is read on every use; it is fixed when the brush is created, not
     * taken from the edit session.
     */
    private final Player player;

    public RevolveBrush(int minRadius, int maxRadius, int iterations, boolean hollow, boolean mirror, boolean flatten, double rotation, Player player) {
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.iterations = iterations;
        this.hollow = hollow;
        this.flatten = flatten;
        this.rotation = rotation;
        this.player = player;
        this.mirror = mirror;
    }

    @Override
    public void build(EditSession editSession, BlockVector3 position, Pattern pattern, double size) {
        Main.main.brushUsed();

        // The selection is read only when one is defined in the player's current world; otherwise
        // region stays null and the first message below is sent.
        Region region = player.getSession().isSelectionDefined(player.getWorld()) ? player.getSelection() : null;
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());
        if(region == null){
            bukkitPlayer.sendMessage("revolve brush requires a cuboid selection");
            return;
        }else{
            if(!(region instanceof CuboidRegion)){
                bukkitPlayer.sendMessage("revolve brush only works with cuboid selections");
                return;
            }
        }

        // The bounding box corners are passed on with the region itself.
        Vector3 min = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 max = region.getBoundingBox().getMaximumPoint().toVector3();

        // Adding 0.5 to each coordinate puts the origin at the centre of the clicked block.
        Vector3 origin = Vector3.at(position.x()+0.5d,position.y()+0.5d,position.z()+0.5d);

        try{
            RevolveHandler.revolve(editSession, region, minRadius, maxRadius, iterations, rotation, hollow, mirror, flatten, min, max, origin);
        }catch (MaxChangedBlocksException e){
            editSession = WorldEdit.getInstance().newEditSessionBuilder()
                    .world(editSession.getWorld())
                    .build();
            bukkitPlayer.sendMessage("Too many blocks have been changed, try a smaller selection!");
        }
    }

}
