// Stand-in of FAWE's BukkitPlayer, written from the plug-in's calls: the WorldEdit actor of a Bukkit player of the
// host. Its session key is the player's UUID; what WorldEdit prints goes to the player's chat as plain text; its
// permissions, position and held items are the Bukkit player's.
package com.sk89q.worldedit.bukkit;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import com.fastasyncworldedit.core.configuration.Caption;
import com.sk89q.worldedit.blocks.BaseItemStack;
import com.sk89q.worldedit.entity.BaseEntity;
import com.sk89q.worldedit.extension.platform.AbstractPlayerActor;
import com.sk89q.worldedit.extent.inventory.BlockBag;
import com.sk89q.worldedit.internal.cui.CUIEvent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.session.SessionKey;
import com.sk89q.worldedit.util.HandSide;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.util.formatting.text.Component;
import com.sk89q.worldedit.util.formatting.text.TextComponent;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;
import com.sk89q.worldedit.world.block.BlockTypes;
import com.sk89q.worldedit.world.gamemode.GameMode;
import com.sk89q.worldedit.world.gamemode.GameModes;
import com.sk89q.worldedit.world.item.ItemType;
import com.sk89q.worldedit.world.item.ItemTypes;

import org.bukkit.Material;
import org.bukkit.craftbukkit.HeadlessPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BukkitPlayer extends AbstractPlayerActor {
    private final Player player;

    public BukkitPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    // ---- messages ------------------------------------------------------------------------------------------

    @Override
    public void print(Component component) {
        player.sendMessage(Caption.toString(component, getLocale()));
    }

    @Override
    public void printRaw(String msg) {
        player.sendMessage(msg);
    }

    @Override
    public void printDebug(String msg) {
        player.sendMessage(msg);
    }

    @Override
    public void print(String msg) {
        player.sendMessage(msg);
    }

    @Override
    public void printError(String msg) {
        player.sendMessage(msg);
    }

    @Override
    public void printError(Component component) {
        print(component);
    }

    @Override
    public void printInfo(Component component) {
        print(component);
    }

    @Override
    public void printDebug(Component component) {
        print(component);
    }

    @Override
    public void sendTitle(Component title, Component sub) {
        // Titles are shown as a chat line starting with "[title] ", not as a title on screen as
        // FAWE does.
        print(TextComponent.of("[title] ").append(title).append(TextComponent.of(" ")).append(sub));
    }

    // ---- permissions ---------------------------------------------------------------------------------------

    @Override
    public boolean hasPermission(String perm) {
        return player.hasPermission(perm);
    }

    @Override
    public void setPermission(String permission, boolean value) {
        ((HeadlessPlayer) player).setPermission(permission, value);
    }

    @Override
    public String[] getGroups() {
        return new String[0];
    }

    /** Runs what FAWE would queue for the player at once, on the calling (main) thread. */
    @Override
    public boolean runAction(Runnable ifFree, boolean checkFree, boolean async) {
        ifFree.run();
        return true;
    }

    // ---- identity and position -----------------------------------------------------------------------------

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public Locale getLocale() {
        // This is always English, while FAWE's BukkitPlayer follows the player's client locale.
        return Locale.ENGLISH;
    }

    @Override
    public World getWorld() {
        return BukkitAdapter.adapt(player.getWorld());
    }

    @Override
    public Location getLocation() {
        return BukkitAdapter.adapt(player.getLocation());
    }

    @Override
    public boolean setLocation(Location location) {
        return player.teleport(BukkitAdapter.adapt(location));
    }

    @Override
    public boolean trySetPosition(Vector3 pos, float pitch, float yaw) {
        return player.teleport(new org.bukkit.Location(player.getWorld(), pos.x(), pos.y(), pos.z(), yaw, pitch));
    }

    // ---- items ---------------------------------------------------------------------------------------------

    @Override
    public BaseItemStack getItemInHand(HandSide handSide) {
        ItemStack item = handSide == HandSide.MAIN_HAND ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        ItemType type = item.getType().isAir() ? null : ItemTypes.get(item.getType().getKey().toString());
        return type == null ? new BaseItemStack(ItemTypes.AIR, 0) : new BaseItemStack(type, item.getAmount());
    }

    @Override
    public BaseBlock getBlockInHand(HandSide handSide) {
        BlockType type = BlockTypes.get(getItemInHand(handSide).getType().id());
        return (type == null ? BlockTypes.AIR : type).getDefaultState().toBaseBlock();
    }

    @Override
    public void giveItem(BaseItemStack itemStack) {
        Material material = Material.matchMaterial(itemStack.getType().id());
        if (material != null) {
            player.getInventory().addItem(new ItemStack(material, itemStack.getAmount()));
        }
    }

    @Override
    public BlockBag getInventoryBlockBag() {
        // No block bag is given, so WorldEdit edits never draw on the inventory, unlike FAWE,
        // which builds one from the player's inventory.
        return null;
    }

    @Override
    public GameMode getGameMode() {
        // This is always creative and setGameMode does nothing, whereas FAWE reads and sets the
        // Bukkit player's game mode.
        return GameModes.CREATIVE;
    }

    @Override
    public void setGameMode(GameMode gameMode) {
    }

    @Nullable
    @Override
    public BaseEntity getState() {
        return null;
    }

    @Nullable
    @Override
    public <T> T getFacet(Class<? extends T> cls) {
        return null;
    }

    /**
     * CUI events are dropped, so no selection outline reaches a client; FAWE sends them as plug-in
     * messages.
     */
    @Override
    public void dispatchCUIEvent(CUIEvent event) {
    }

    @Override
    public void sendAnnouncements() {
    }

    /**
     * Fake blocks are not shown to anyone; FAWE sends the player a block change.
     */
    @Override
    public <B extends BlockStateHolder<B>> void sendFakeBlock(BlockVector3 pos, @Nullable B block) {
    }

    @Override
    public SessionKey getSessionKey() {
        return new SessionKey() {
            @Override
            public UUID getUniqueId() {
                return player.getUniqueId();
            }

            @Nullable
            @Override
            public String getName() {
                return player.getName();
            }

            @Override
            public boolean isActive() {
                return player.isOnline();
            }

            @Override
            public boolean isPersistent() {
                // Sessions are never kept after the player leaves, unlike FAWE's key, which
                // reports true here.
                return false;
            }
        };
    }
}
