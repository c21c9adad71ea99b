/*
 * Holds a settings menu that lets each player choose a rotation mode, a flip mode and whether
 * asset previews are shown. onOpen reads the current modes from the lore of the held item, then
 * builds the three control items. Each click handler builds a new copy of its item with the next
 * or previous id, writes the id into the per-player maps, and then rewrites the held item's lore
 * from those maps. One instance serves every player, so the maps keyed by UUID are the only state
 * shared between clicks.
 */
package com.garnetor.core.gui;

import com.garnetor.core.Main;
import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.api.GridListener;
import com.garnetor.core.gui.menu.api.SlotGrid;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.gui.menu.api.SlotPosition;
import com.garnetor.core.gui.mode.FlipMode;
import com.garnetor.core.gui.mode.PlacementMode;
import com.garnetor.core.util.ItemBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class SettingsMenu implements GridListener {

    /**
     * Rebuilds the held item's lore as its first existing line, if any, followed by the rotation label and
     * the flip label. Ids are 1-based and index values()[id - 1], so they must stay within
     * 1..values().length.
     */
    private void updateHeldItemLore(Player player) {
        final ItemStack itemStack;
        // Only an item that has meta gets new lore, but the preview is refreshed in every case.
        if ((itemStack = player.getInventory().getItemInMainHand()).hasItemMeta()) {
            ItemMeta itemMeta = itemStack.getItemMeta();
            List<String> lore = new ArrayList<>();
            // Keeping only the first line drops the old mode lines, so repeated clicks replace the
            // two mode lines instead of adding more.
            if (itemMeta.hasLore() && !itemMeta.getLore().isEmpty()) lore.add(itemMeta.getLore().get(0));
            lore.add(ChatColor.GRAY + PlacementMode.values()[rotationIds.get(player.getUniqueId()) - 1].getLabel());
            lore.add(ChatColor.GRAY + FlipMode.values()[flipIds.get(player.getUniqueId()) - 1].getLabel());
            itemMeta.setLore(lore);
            itemStack.setItemMeta(itemMeta);
        }
        Main.assetPreviewManager.refreshPreview(player.getUniqueId());
    }

    /**
     * These maps hold each player's current choice, since one menu instance serves every player.
     * Rotation 2 and flip 1 apply when the held item's lore names no mode.
     */
    private final Map<UUID, Integer> rotationIds = new HashMap<>();
    private final Map<UUID, Integer> flipIds = new HashMap<>();

    @Override
    public final void onOpen(Player player, SlotGridImpl grid) {
        // Gray panes fill every slot as a background. The three controls are placed over it
        // afterwards.
        grid.fill(ClickableItem.of(ItemBuilder.createItem(Material.GRAY_STAINED_GLASS_PANE, 1, ""+ChatColor.RED, "")));

        ItemBuilder.createItem(Material.GREEN_STAINED_GLASS_PANE, 1, ""+ChatColor.RED, "");
        ItemBuilder.createItem(Material.RED_STAINED_GLASS_PANE, 1, ""+ChatColor.RED, "");
        ItemBuilder.createItem(Material.ORANGE_STAINED_GLASS_PANE, 1, ""+ChatColor.RED, "");

        int rotationId = 2, flipId = 1;
        final ItemStack itemStack = player.getInventory().getItemInMainHand();
        if(itemStack.hasItemMeta()) {
            final ItemMeta itemMeta = itemStack.getItemMeta();
            if(itemMeta.hasLore()) {
                final List<String> lore = itemMeta.getLore();
                for(String s : lore) {
                    // Every lore line is checked against every label with contains, so a later
                    // line or a later enum constant overrides an earlier match.
                    for(final PlacementMode rotation : PlacementMode.values()) if(s.contains(rotation.getLabel())) rotationId = rotation.getId();
                    for(final FlipMode flip : FlipMode.values()) if(s.contains(flip.getLabel())) flipId = flip.getId();
                }
            }
        }

        // The item builders also write the wrapped ids into the player's entries.
        grid.setItem(SlotPosition.of(1, 1), rotationItem(player, rotationId, grid));
        grid.setItem(SlotPosition.of(1, 3), flipItem(player, flipId, grid));
        // The toggle starts from the preview manager's current state for this player.
        grid.setItem(SlotPosition.of(1, 6), previewToggleItem(player, Main.assetPreviewManager.isPreviewEnabled(player), grid));
    }

    /**
     * The flag picks an ender eye for enabled and an ender pearl for disabled. A click toggles the
     * manager and redraws with the flag inverted, so the icon follows the toggle without asking
     * the manager again.
     */
    private ClickableItem previewToggleItem(Player player, boolean rot, SlotGrid grid) {
        final List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY+"");

        ItemStack itemStack;
        if(rot) {
            itemStack = ItemBuilder.createItem(Material.ENDER_EYE, 1, ChatColor.GOLD+"Show Preview:  "+ChatColor.GRAY+"(All Assets)","");
            lore.add(ChatColor.GREEN+"Enabled");
        } else {
            itemStack = ItemBuilder.createItem(Material.ENDER_PEARL, 1, ChatColor.GOLD+"Show Preview:  "+ChatColor.GRAY+"(All Assets)","");
            lore.add(ChatColor.RED+"Disabled");
        }
        lore.add(ChatColor.GRAY+"");
        lore.add(ChatColor.GRAY+"Does not save on server restarts yet.");

        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setLore(lore);
        itemStack.setItemMeta(itemMeta);

        return ClickableItem.of(itemStack, event -> {
            Main.assetPreviewManager.togglePreview(player);
            grid.setItem(1, 6, previewToggleItem(player, !rot, grid));
        });
    }

    private ClickableItem flipItem(Player player, int flip, SlotGrid grid) {
        final List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY+"");

        // Ids wrap within 1..3: a right-click from 3 gives 4, which becomes 1, and a left-click
        // from 1 gives 0, which becomes 3. Only one step out of range is handled, which matches
        // the single step per click.
        if(flip>3) flip = 1;
        if(flip<=0) flip=3;
        // The map entry is written on every build, including the first build in onOpen, so
        // updateHeldItemLore always finds an entry for this player.
        flipIds.put(player.getUniqueId(), flip);

        ItemStack itemStack = ItemBuilder.createItem(Material.LIGHT_BLUE_BANNER, 1, ChatColor.GOLD+"Flip Settings:          ","");
        BannerMeta itemMeta = (BannerMeta) itemStack.getItemMeta();
        // Every flip mode is listed, and the selected one is green with a marker.
        for(FlipMode flipM : FlipMode.values()) {
            if(flipM.getId()==flip) {
                lore.add(ChatColor.GREEN + flipM.getLabel() + ChatColor.DARK_GREEN + ChatColor.BOLD + " <");
            } else lore.add(ChatColor.DARK_GRAY+flipM.getLabel());
        }
        // The patterns and hidden tooltip flags only change how the banner icon looks.
        List<Pattern> patterns = new ArrayList<>();
        patterns.add(new Pattern(DyeColor.WHITE, PatternType.GRADIENT));
        patterns.add(new Pattern(DyeColor.LIGHT_BLUE, PatternType.GRADIENT_UP));
        patterns.add(new Pattern(DyeColor.WHITE, PatternType.STRIPE_DOWNLEFT));
        patterns.add(new Pattern(DyeColor.LIGHT_BLUE, PatternType.GRADIENT_UP));
        patterns.add(new Pattern(DyeColor.WHITE, PatternType.GRADIENT));
        patterns.add(new Pattern(DyeColor.BROWN, PatternType.BORDER));
        itemMeta.setPatterns(patterns);
        itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        itemMeta.addItemFlags(ItemFlag.HIDE_DYE);
        itemMeta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        itemMeta.setLore(lore);
        itemStack.setItemMeta(itemMeta);

        // A one-element array lets the click handler change the id inside a lambda. Each rebuilt
        // item gets its own holder that starts at the wrapped id.
        int[] holder = { flip };
        return ClickableItem.of(itemStack, event -> {
            // Only a plain right-click steps forward. Every other click type, including left and
            // shift clicks, steps back.
            if (event.getClick().equals(ClickType.RIGHT)) {
                holder[0]++;
            } else {
                holder[0]--;
            }
            // This redraw must run before updateHeldItemLore because flipItem writes the flip id
            // that the lore update reads.
            grid.setItem(1, 3, flipItem(player, holder[0], grid));

            updateHeldItemLore(player);
        });
    }

    private ClickableItem rotationItem(Player player, int rot, SlotGrid grid) {
        final List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY+"");

        // The same 1..3 wrap as flipItem applies, so 4 becomes 1 and 0 becomes 3.
        if(rot>3) rot = 1;
        if(rot<=0) rot=3;

        rotationIds.put(player.getUniqueId(), rot);

        ItemStack itemStack = ItemBuilder.createItem(Material.COMPASS, 1, ChatColor.GOLD+"Rotation Settings:   ","");
        ItemMeta itemMeta = itemStack.getItemMeta();
        // Every placement mode is listed, and the current one is green with a marker.
        for(PlacementMode rotM : PlacementMode.values()) {
            if(rotM.getId()==rot) {
                lore.add(ChatColor.GREEN + rotM.getLabel() + ChatColor.DARK_GREEN + ChatColor.BOLD + " <");
            } else lore.add(ChatColor.DARK_GRAY+rotM.getLabel());
        }
        itemMeta.setLore(lore);
        itemStack.setItemMeta(itemMeta);


        int[] holder = { rot };
        return ClickableItem.of(itemStack, event -> {
            if (event.getClick().equals(ClickType.RIGHT)) {
                holder[0]++;
            } else {
                holder[0]--;
            }
            // This redraw must run before updateHeldItemLore because rotationItem writes the
            // rotation id that the lore update reads.
            grid.setItem(1, 1, rotationItem(player, holder[0], grid));

            updateHeldItemLore(player);
        });
    }
}
