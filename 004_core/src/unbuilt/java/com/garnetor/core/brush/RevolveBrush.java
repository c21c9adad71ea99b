/*
 * A brush that takes the player's current selection and revolves it around the centre of the
 * clicked block by calling RevolveHandler.revolve with the stored angle, count, height and flag
 * options. The player is captured when the brush is made, but the selection is read fresh on each
 * use, so changing the selection changes what the next click revolves. Selections that are missing
 * or not cuboid are rejected with a chat message before any edit is made.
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

public class RevolveBrush implements Brush {

    private final int amount;
    private final int start;
    private final int end;
    private final boolean poly;
    private final boolean startFlag;
    private final boolean reverse;
    private final double height;
    /**
     * This is the player whose selection is read and who receives the chat messages each time the
     * brush is used.
     */
    private final Player player;

    public RevolveBrush(int amount, int start, int end, boolean poly, boolean startFlag, boolean reverse, double height, Player player) {
        this.amount = amount;
        this.start = start;
        this.end = end;
        this.poly = poly;
        this.reverse = reverse;
        this.height = height;
        this.player = player;
        this.startFlag = startFlag;
    }

    @Override
    public void build(EditSession editSession, BlockVector3 position, Pattern pattern, double size) {
        Main.main.brushUsed();
        final Region region = player.getSelection();
        org.bukkit.entity.Player bukkitPlayer = Bukkit.getPlayer(player.getUniqueId());

        // A missing selection and a non-cuboid selection each get their own message, and both
        // return before any edit.
        if (region == null) {
            bukkitPlayer.sendMessage("revolve brush requires a cuboid selection");
            return;
        }
        if (!(region instanceof CuboidRegion)) {
            bukkitPlayer.sendMessage("revolve brush only works with cuboid selections");
            return;
        }

        // The selection's bounding box corners are passed to the handler as l1 and l2, alongside
        // the region itself.
        Vector3 l1 = region.getBoundingBox().getMinimumPoint().toVector3();
        Vector3 l2 = region.getBoundingBox().getMaximumPoint().toVector3();
        // The pivot sits at the centre of the clicked block, so position 10,64,-3 gives
        // 10.5,64.5,-2.5.
        Vector3 center = Vector3.at(position.getX()+0.5, position.getY()+0.5, position.getZ()+0.5);

        try {
            RevolveHandler.revolve(editSession, region, amount, start, end, height, poly, startFlag, reverse, l1, l2, center);
        }
        catch (MaxChangedBlocksException e) {
            editSession = WorldEdit.getInstance().newEditSessionBuilder().world(editSession.getWorld()).build();
            bukkitPlayer.sendMessage("Too many blocks have been changed, try a smaller selection!");
        }
    }

}
