// The host's Player (stand-in, written from the plug-in's calls): the one player, with a position and facing, an
// inventory and a cursor, an open view, permissions (op unless set otherwise), and what it is shown (chat,
// action bar, plug-in messages, particles), kept until the host reads it.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.entity.HeadlessEntity;
import org.bukkit.craftbukkit.headless.BlockStore;
import org.bukkit.craftbukkit.inventory.HeadlessInventory;
import org.bukkit.craftbukkit.inventory.HeadlessInventoryView;
import org.bukkit.craftbukkit.inventory.HeadlessPlayerInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;

public final class HeadlessPlayer extends HeadlessEntity implements Player {
    public static final double EYE_HEIGHT = 1.62;

    /** Something the player was shown. */
    public record Seen(Kind kind, String text) {
        public enum Kind { CHAT, ACTION_BAR, PLUGIN_MESSAGE, PARTICLE }
    }

    private final HeadlessServer server;
    private final String name;
    private final HeadlessPlayerInventory inventory;
    private final HeadlessInventoryView ownView;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> shown = ConcurrentHashMap.newKeySet();
    private final List<Seen> seen = new ArrayList<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            see(Seen.Kind.CHAT, TextComponent.toPlainText(components));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            see(position == ChatMessageType.ACTION_BAR ? Seen.Kind.ACTION_BAR : Seen.Kind.CHAT,
                    TextComponent.toPlainText(components));
        }
    };
    private volatile boolean op = true;
    private volatile boolean online;
    private HeadlessInventoryView openView;
    private ItemStack cursor;

    public HeadlessPlayer(HeadlessServer server, String name, UUID id, Location location) {
        super(id, location);
        this.server = server;
        this.name = name;
        this.inventory = new HeadlessPlayerInventory(this);
        this.ownView = new HeadlessInventoryView(this, new HeadlessInventory(InventoryType.CRAFTING,
                InventoryType.CRAFTING.getDefaultSize(), "Crafting"));
    }

    // ---- what the player is shown --------------------------------------------------------------------------

    private void see(Seen.Kind kind, String text) {
        synchronized (seen) {
            seen.add(new Seen(kind, ChatColor.stripColor(text)));
        }
    }

    /** What the player was shown since the last call, in order. */
    public List<Seen> drainSeen() {
        synchronized (seen) {
            List<Seen> out = List.copyOf(seen);
            seen.clear();
            return out;
        }
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) {
            see(Seen.Kind.CHAT, line);
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) {
            sendMessage(m);
        }
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Bukkit throws a ChannelNotRegisteredException here rather than an
        // IllegalArgumentException.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered outgoing channel "
                    + channel);
        }
        // Any size is recorded, unlike Bukkit, which rejects messages over its size limit and
        // skips channels the client has not registered.
        see(Seen.Kind.PLUGIN_MESSAGE, channel + " " + HexFormat.ofDelimiter(" ").formatHex(message));
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra) {
        // Only the particle name and count are kept; position, offsets and extra are ignored.
        see(Seen.Kind.PARTICLE, particle.name() + " " + count);
    }

    // ---- identity and permissions ----------------------------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public HeadlessServer getServer() {
        return server;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && !isDead();
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        // Only sets the flag, unlike Bukkit, which also adds or removes the player in the server's
        // operator list.
        this.op = op;
    }

    /** Sets a permission for this player (true/false), or unsets it (null): then its default applies. */
    public void setPermission(String permission, Boolean value) {
        if (value == null) {
            permissions.remove(permission);
        } else {
            permissions.put(permission, value);
        }
    }

    /** Set permissions first; else the default plugin.yml gives it (true, false, op, not op); else op only. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) {
            return set;
        }
        String def = server.permissionDefault(permission);
        // No child permissions are inherited, and spellings Bukkit reads as not op, such as
        // notoperator or !admin, give op here.
        return switch (def == null ? "op" : def.toLowerCase(java.util.Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    // ---- position ------------------------------------------------------------------------------------------

    @Override
    public Location getEyeLocation() {
        // Always the standing height, unlike Bukkit, where sneaking, swimming or sleeping lower
        // the eye.
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    /** The first block along the line of sight that is not air or a fluid, with the face the sight enters it by. */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        // Every cell that is not air or a fluid counts as a full cube, and no hit position is
        // returned, unlike Bukkit, which traces each block's shape.
        Location eye = getEyeLocation();
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double[] dir = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double[] pos = {eye.getX(), eye.getY(), eye.getZ()};
        int[] cell = {eye.getBlockX(), eye.getBlockY(), eye.getBlockZ()};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = dir[a] > 0 ? 1 : -1;
            delta[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[a]);
            double edge = dir[a] > 0 ? cell[a] + 1 - pos[a] : pos[a] - cell[a];
            next[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : edge * delta[a];
        }
        BlockStore store = ((HeadlessWorld) getWorld()).getStore();
        // An eye inside a block hits it at once, on the face turned back along the look's main axis
        int main = Math.abs(dir[0]) > Math.abs(dir[1]) ? (Math.abs(dir[0]) > Math.abs(dir[2]) ? 0 : 2) : (Math.abs(dir[1]) > Math.abs(dir[2]) ? 1 : 2);
        BlockFace face = enteredFace(main, step[main]);
        double travelled = 0;
        while (travelled <= maxDistance) {
            if (blocksSight(store.getBlock(cell[0], cell[1], cell[2]).getBlockType().id())) {
                return new RayTraceResult(getWorld().getBlockAt(cell[0], cell[1], cell[2]), face);
            }
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            travelled = next[a];
            next[a] += delta[a];
            cell[a] += step[a];
            face = enteredFace(a, step[a]);
        }
        return null;
    }

    /** The face a ray stepping along axis a (0 x, 1 y, 2 z) in direction step enters a block by. */
    private static BlockFace enteredFace(int a, int step) {
        return switch (a) {
            case 0 -> step > 0 ? BlockFace.WEST : BlockFace.EAST;
            case 1 -> step > 0 ? BlockFace.DOWN : BlockFace.UP;
            default -> step > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
        };
    }

    private static boolean blocksSight(String id) {
        return switch (id) {
            case "minecraft:air", "minecraft:cave_air", "minecraft:void_air", "minecraft:water", "minecraft:lava",
                    "minecraft:bubble_column" -> false;
            default -> true;
        };
    }

    // ---- entities ------------------------------------------------------------------------------------------

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        // The plugin is ignored, unlike Bukkit, which keeps per plugin who hid or showed the
        // entity.
        shown.add(entity.getUniqueId());
    }

    @Override
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() || shown.contains(entity.getUniqueId());
    }

    // ---- inventories ---------------------------------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    @Deprecated
    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) {
            closeInventory();
        }
        // Accepts only the host's own inventories; any other Inventory fails this cast.
        HeadlessInventoryView view = new HeadlessInventoryView(this, (HeadlessInventory) inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        inventory.getViewers().add(this);
        return view;
    }

    @Override
    public void closeInventory() {
        HeadlessInventoryView view = openView;
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().getViewers().remove(this);
        if (cursor != null) {
            // Leftovers that do not fit are lost, unlike Bukkit, which drops them by the player.
            inventory.addItem(cursor);
            cursor = null;
        }
        if (openView == view) {
            openView = null;
        }
    }

    /** The open view: an inventory opened for the player, else the player's own. */
    @Override
    public HeadlessInventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    /** Whether an inventory other than the player's own is open. */
    public boolean hasInventoryOpen() {
        return openView != null;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** The host has no client whose copy could be out of date. */
    @Override
    public void updateInventory() {
    }
}
