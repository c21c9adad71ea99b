// Part of the host stand-in: what the player does, one line at a time (the syntax is in README.md):
//   /<command>                      a command, as typed in chat (the server strips the first slash)
//   hold <material> [name]          puts the item in the main hand (name: &-colour codes allowed); hold air: empty
//   offhand <material> [name]       the same for the off hand
//   slot <0-8>                      selects a hotbar slot (the main hand)
//   swap                            swaps the items of the hands
//   stand <x> <y> <z> [yaw pitch]   stands there
//   look <x> <y> <z>                faces the centre of that block
//   left | right                    clicks with the main hand (on the block looked at within 5 blocks, or the air)
//   click <slot> [left|right|shift|shift-right] clicks a raw slot of the open inventory
//   close                           closes the open inventory
//   message <channel> <hex>         sends a plug-in message; "str:<text>" sends a VarInt-length UTF-8 string
//   op | deop | perm <node> true|false|unset
//   complete /<partial command>     what tab completion offers (the server's commands, then WorldEdit's)
//   inventory                       shows the player's own inventory
//   wait <n>                        lets n ticks pass (instead of the one tick after each line)
package org.bukkit.craftbukkit.headless;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.event.platform.CommandSuggestionEvent;
import com.sk89q.worldedit.internal.util.Substring;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.HeadlessPlayer;
import org.bukkit.craftbukkit.inventory.HeadlessInventoryView;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;
import org.joml.Vector3f;

final class Actions {
    /** How far a player in creative mode reaches. */
    static final double REACH = 5;

    private final Host host;
    private String lastInventory;
    private String lastDisplays = "";

    Actions(Host host) {
        this.host = host;
    }

    /** Main thread: acts on the line, lets the ticks pass, and returns what the player was shown. */
    View perform(String line) {
        List<String> notes = new ArrayList<>();
        HeadlessPlayer player = host.player();
        int ticks = 1;
        String text = line.strip();
        try {
            if (text.startsWith("/")) {
                command(player, text.substring(1));
            } else if (!text.isEmpty() && !text.startsWith("#")) {
                String[] w = text.split("\\s+");
                ticks = act(player, w, line, notes);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            notes.add("cannot do that: " + e.getMessage());
        }
        for (int i = 0; i < ticks; i++) {
            host.tick();
        }
        return collect(line, notes);
    }

    /** Does a plain action; returns the ticks to let pass. */
    private int act(HeadlessPlayer player, String[] w, String line, List<String> notes) {
        String text = line.strip();
        PlayerInventory inv = player.getInventory();
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "hold" -> {
                inv.setItemInMainHand(item(w, text));
                notes.add("main hand: " + describe(inv.getItemInMainHand()));
            }
            case "offhand" -> {
                inv.setItemInOffHand(item(w, text));
                notes.add("off hand: " + describe(inv.getItemInOffHand()));
            }
            case "slot" -> {
                inv.setHeldItemSlot(Integer.parseInt(w[1]));
                notes.add("main hand: " + describe(inv.getItemInMainHand()));
            }
            case "swap" -> swap(player, notes);
            case "stand" -> {
                Location at = new Location(player.getWorld(), Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), w.length > 5 ? Float.parseFloat(w[4]) : player.getLocation().getYaw(),
                        w.length > 5 ? Float.parseFloat(w[5]) : player.getLocation().getPitch());
                player.teleport(at);
                notes.add("standing at " + describe(at));
            }
            case "look" -> look(player, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), notes);
            case "left", "right" -> click(player, w[0].equalsIgnoreCase("left"), notes);
            case "click" -> clickSlot(player, Integer.parseInt(w[1]), w.length > 2 ? w[2] : "left", notes);
            case "close" -> {
                if (!player.hasInventoryOpen()) {
                    notes.add("no inventory is open");
                }
                player.closeInventory();
            }
            case "message" -> message(player, w[1], text.substring(text.indexOf(w[1]) + w[1].length()).strip(), notes);
            case "op" -> player.setOp(true);
            case "deop" -> player.setOp(false);
            case "perm" -> {
                String value = w[2].toLowerCase(Locale.ROOT);
                if (!value.equals("true") && !value.equals("false") && !value.equals("unset")) {
                    throw new IllegalArgumentException("a permission is true, false or unset");
                }
                player.setPermission(w[1], value.equals("unset") ? null : Boolean.valueOf(value));
                notes.add(w[1] + " is " + player.hasPermission(w[1]) + " for " + player.getName());
            }
            case "complete" -> {
                String partial = line.stripLeading().substring(w[0].length()).stripLeading();
                if (!partial.startsWith("/")) {
                    throw new IllegalArgumentException("complete what starts with a slash");
                }
                List<String> offered = host.server().getCommandMap().tabComplete(player, partial.substring(1));
                if (offered.isEmpty() && partial.contains(" ") && WorldEdit.getInstance().getPlatformManager()
                        .getPlatformCommandManager().getCommandManager().containsCommand(partial.substring(1).split(" ")[0])) {
                    // WorldEdit's commands are not in the command map here: ask WorldEdit, as its Bukkit plug-in does
                    CommandSuggestionEvent event = new CommandSuggestionEvent(BukkitAdapter.adapt(player), partial);
                    WorldEdit.getInstance().getEventBus().post(event);
                    offered = event.getSuggestions().stream().map(Substring::getSubstring).toList();
                }
                notes.add("completions: " + offered);
            }
            case "inventory" -> notes.add("own inventory " + render("Inventory", inv, inv.getHeldItemSlot()));
            case "wait" -> {
                return Integer.parseInt(w[1]);
            }
            default -> notes.add("unknown action '" + w[0] + "' (see README: Starting the host)");
        }
        return 1;
    }

    /** What the server does with a chat line that starts with a slash: runs the command it names, or says so. */
    private void command(HeadlessPlayer player, String commandLine) {
        if (!commandLine.isBlank() && !host.server().dispatchCommand(player, commandLine)) {
            player.sendMessage("Unknown command: /" + commandLine.split(" ")[0]);
        }
    }

    private static ItemStack item(String[] w, String text) {
        Material material = Material.matchMaterial(w[1]);
        if (material == null) {
            throw new IllegalArgumentException("no material '" + w[1] + "'");
        }
        if (material.isAir()) {
            return null;
        }
        if (!material.isItem()) {
            throw new IllegalArgumentException(material + " is no item");
        }
        ItemStack item = new ItemStack(material);
        if (w.length > 2) {
            String name = text.substring(text.indexOf(w[1]) + w[1].length()).strip();
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static void swap(HeadlessPlayer player, List<String> notes) {
        PlayerInventory inv = player.getInventory();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player, inv.getItemInOffHand(),
                inv.getItemInMainHand());
        player.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            notes.add("the swap was cancelled");
            return;
        }
        inv.setItemInMainHand(event.getMainHandItem());
        inv.setItemInOffHand(event.getOffHandItem());
        notes.add("main hand: " + describe(inv.getItemInMainHand()) + "; off hand: "
                + describe(inv.getItemInOffHand()));
    }

    private static void look(HeadlessPlayer player, int x, int y, int z, List<String> notes) {
        Location eye = player.getEyeLocation();
        double dx = x + 0.5 - eye.getX();
        double dy = y + 0.5 - eye.getY();
        double dz = z + 0.5 - eye.getZ();
        Location at = player.getLocation();
        at.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        at.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        player.teleport(at);
        RayTraceResult hit = player.rayTraceBlocks(REACH);
        notes.add(String.format(Locale.ROOT, "facing yaw %.1f pitch %.1f; ", at.getYaw(), at.getPitch())
                + (hit == null ? "no block within reach" : "looking at " + describe(hit.getHitBlock()) + " ("
                + hit.getHitBlockFace() + " face)"));
    }

    /**
     * A click: PlayerInteractEvent to the listeners (WorldEdit's among them); then, as in creative mode when nothing
     * denied it, a left click breaks the block and a right click with a block item places it against the face.
     */
    private static void click(HeadlessPlayer player, boolean left, List<String> notes) {
        // The reach of 5 and the instant break below apply whatever the player's game mode, while
        // the game gives a survival player a shorter reach (4.5 blocks) and makes a block take
        // time to mine.
        RayTraceResult hit = player.rayTraceBlocks(REACH);
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack item = held.getType().isAir() ? null : held;
        Block block = hit == null ? null : hit.getHitBlock();
        Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
        // Only one event is fired, for the main hand, where a Bukkit server can fire a second one
        // for the off hand when the main hand's right click does nothing.
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, item, block,
                hit == null ? null : hit.getHitBlockFace(), EquipmentSlot.HAND);
        String what = action + (block == null ? "" : " on " + describe(block));
        player.getServer().getPluginManager().callEvent(event);
        boolean denied = event.useItemInHand() == Event.Result.DENY
                || block != null && event.useInteractedBlock() == Event.Result.DENY;
        notes.add(what + (denied ? " (cancelled)" : ""));
        if (block == null) {
            return;
        }
        if (left && event.useInteractedBlock() != Event.Result.DENY) {
            // The block is set to air directly, so no BlockBreakEvent is fired; a Bukkit server
            // fires that event before a player breaks a block.
            block.setType(Material.AIR);
        } else if (!left && event.useItemInHand() != Event.Result.DENY && item != null && item.getType().isBlock()
                && hit.getHitBlockFace() != null) {
            Block target = block.getRelative(hit.getHitBlockFace());
            // A block is placed only into an empty block and in its type's default state, with no
            // BlockPlaceEvent; the game also places into replaceable blocks such as tall grass,
            // turns many blocks by the clicked face or the player's facing, and on a Bukkit server
            // fires that event.
            if (target.isEmpty()) {
                target.setType(item.getType());
            }
        }
    }

    private static void clickSlot(HeadlessPlayer player, int slot, String how, List<String> notes) {
        if (!player.hasInventoryOpen()) {
            notes.add("no inventory is open");
            return;
        }
        // Only four kinds of click can be sent here, while a client can also send number-key,
        // drop, double and middle clicks, among others.
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> throw new IllegalArgumentException("a click is left, right, shift or shift-right");
        };
        HeadlessInventoryView view = player.getOpenInventory();
        if (!view.click(slot, type)) {
            notes.add("the click was cancelled");
        }
    }

    private static void message(HeadlessPlayer player, String channel, String payload, List<String> notes) {
        byte[] data;
        if (payload.startsWith("str:")) {
            byte[] utf8 = payload.substring(4).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n = utf8.length;
            while ((n & ~0x7F) != 0) {
                out.write(n & 0x7F | 0x80);
                n >>>= 7;
            }
            out.write(n);
            out.writeBytes(utf8);
            data = out.toByteArray();
        } else {
            data = HexFormat.of().parseHex(payload.replaceAll("\\s+", ""));
        }
        player.getServer().getMessenger().dispatchIncomingMessage(player, channel, data);
        notes.add("sent " + data.length + " bytes on " + channel);
    }

    // ---- what the player sees ---------------------------------------------------------------------------------

    private View collect(String line, List<String> notes) {
        HeadlessPlayer player = host.player();
        List<String> chat = new ArrayList<>();
        List<String> actionBar = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        Map<String, Integer> particles = new LinkedHashMap<>();
        String inventory = null;
        boolean closed = false;
        String displays = null;
        for (HeadlessPlayer.Seen s : player.drainSeen()) {
            switch (s.kind()) {
                case CHAT -> chat.add(s.text());
                case ACTION_BAR -> actionBar.add(s.text());
                case PLUGIN_MESSAGE -> messages.add(s.text());
                case PARTICLE -> {
                    String[] p = s.text().split(" ");
                    particles.merge(p[0], Integer.parseInt(p[1]), Integer::sum);
                }
            }
        }
        if (player.hasInventoryOpen()) {
            HeadlessInventoryView view = player.getOpenInventory();
            String now = render('"' + ChatColor.stripColor(view.getTitle()) + '"', view.getTopInventory(), -1);
            if (!now.equals(lastInventory)) {
                inventory = now;
            }
            lastInventory = now;
        } else if (lastInventory != null) {
            closed = true;
            lastInventory = null;
        }
        String now = displays(player);
        if (!now.equals(lastDisplays)) {
            displays = now;
        }
        lastDisplays = now;
        return new View(line, notes, chat, actionBar, messages, particles, inventory, closed, displays,
                host.world().getStore().drainChanges());
    }

    /** One line per display entity the player sees: what it shows, where (with its translation) and its scale. */
    private static String displays(HeadlessPlayer player) {
        StringBuilder out = new StringBuilder();
        player.getWorld().getEntities().stream().filter(e -> e instanceof Display && player.canSee(e))
                .map(e -> (Display) e).forEach(d -> {
                    Vector3f t = d.getTransformation().getTranslation();
                    Vector3f s = d.getTransformation().getScale();
                    Location at = d.getLocation().add(t.x, t.y, t.z);
                    out.append("\n  ").append(d.getType())
                            .append(d instanceof ItemDisplay i ? " " + describe(i.getItemStack()) : "")
                            .append(String.format(Locale.ROOT, " at %.2f %.2f %.2f size %.2f %.2f %.2f", at.getX(),
                                    at.getY(), at.getZ(), s.x, s.y, s.z));
                });
        return out.toString();
    }

    /** A title line and one line per non-empty slot. */
    static String render(String title, Inventory inv, int heldSlot) {
        StringBuilder out = new StringBuilder(title).append(" (").append(inv.getSize()).append(" slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) {
                out.append("\n  ").append(i).append(i == heldSlot ? " (main hand)" : "").append(": ")
                        .append(describe(item));
            }
        }
        return out.toString();
    }

    static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "nothing";
        }
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                out.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                out.append(" lore:");
                meta.getLore().forEach(l -> out.append(" \"").append(ChatColor.stripColor(l)).append('"'));
            }
            if (meta.hasEnchants()) {
                out.append(" (enchanted)");
            }
        }
        return out.toString();
    }

    private static String describe(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ() + " " + block.getType().name();
    }

    private static String describe(Location at) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f (yaw %.1f, pitch %.1f)", at.getX(), at.getY(), at.getZ(),
                at.getYaw(), at.getPitch());
    }
}
