/*
 * Lists the player's saved asset files as a paged grid of glowing items. Each item's name and icon
 * come from the dot-separated parts of its file name. A left click loads the asset through the
 * assetplacer command, and a shift-right click deletes the file and shows a barrier in its place.
 * populate builds the full item array and hands it to the menu's Pagination. addPageButtons then
 * draws the current page into the top four rows and adds previous/next buttons in row 5, calling
 * itself again after each page turn.
 */
package com.garnetor.core.menu;

import com.garnetor.core.Main;
import com.garnetor.core.menu.gui.MenuItem;
import com.garnetor.core.menu.gui.content.Menu;
import com.garnetor.core.menu.gui.content.MenuBuilder;
import com.garnetor.core.menu.gui.content.MenuContents;
import com.garnetor.core.menu.gui.content.Pagination;
import com.garnetor.core.menu.gui.content.Slot;
import com.garnetor.core.command.AssetHandler;
import com.garnetor.core.util.ItemBuilder;
import com.sk89q.worldedit.bukkit.BukkitAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AssetMenu implements MenuContents {

    /**
     * Thirty-six slots filling rows 0–3, built once and shared by every render; index 10, for
     * example, becomes row 1, column 1.
     */
    private static final List<Slot> slots;

    static {
        final List<Integer> allSlots = new ArrayList<>(36);
        IntStream.range(0, 36).forEachOrdered(allSlots::add);
        slots = allSlots.stream()
                .map(i -> Slot.of(i/9, i%9))
                .collect(Collectors.toList());
    }

    @Override
    public final void populate(Player player, MenuBuilder menuBuilder) {
        File[] files = AssetHandler.getFiles(BukkitAdapter.adapt(player));
        MenuItem[] items = new MenuItem[files.length];
        // With no files the menu closes and reports instead, so no pagination or buttons are set
        // up.
        if (files.length == 0) {
            player.closeInventory();
            player.sendMessage(Main.prefix + ChatColor.RED + "Could not find any assets!");
            return;
        }
        for (int i = 0; i < files.length; i++) {
            final File file = files[i]; // for lambda
            // The dots are swapped for semicolons before splitting because split takes a regex,
            // where a bare dot would match every character. For example, "big_tree.a.oak_log,b"
            // gives the name "big_tree".
            String name = file.getName().replace(".", ";").split(";")[0]; // part before the first dot
            String displayName = name.replace("_", " ");
            final String finalName = name; // for lambda
            // third dot-separated part of the file name gives the icon material
            ItemStack itemStack = ItemBuilder.create(Material.getMaterial(file.getName().replace(".", ";").split(";")[2].split(",")[0].toUpperCase()), 1,
                    ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA + displayName,
                    "%n" + ChatColor.GREEN + "Left click to grab%n" +
                            ChatColor.RED + "Shift Right click to delete");
            ItemMeta im = itemStack.getItemMeta();
            // The enchantment only makes the item glint; HIDE_ENCHANTS keeps its name out of the
            // tooltip.
            im.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, true);
            im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            itemStack.setItemMeta(im);
            final int finalI = i;
            items[i] = MenuItem.clickable(itemStack, (e) -> {
                // Only the shift-right combination takes the delete branch, while any other left
                // click loads the asset. A plain right click does nothing.
                if (!(e.isRightClick() & e.isShiftClick())) {
                    if (e.isLeftClick()) {
                        player.performCommand("/assetplacer load " + finalName);
                    }
                } else {
                    file.delete();
                    // Replacing the entry in items means a later page turn redraws the barrier
                    // rather than the deleted asset. The next line updates the slot the player can
                    // see now, turning the raw slot index into a row and column.
                    items[finalI] = MenuItem.display(ItemBuilder.create(Material.BARRIER, 1, ChatColor.RED + "Deleted Asset", ""));
                    menuBuilder.setSlot(Slot.of(e.getSlot()/9, e.getSlot()%9), MenuItem.display(ItemBuilder.create(Material.BARRIER, 1, ChatColor.RED + "Deleted Asset", "")));
                }
            });
        }
        // The page size of 36 matches the slots list, so every page item has a slot.
        menuBuilder.getPagination().itemsPerPage(36).setItems(items);
        addPageButtons(menuBuilder);
    }

    /**
     * Redraws the current page and its navigation buttons from the Pagination state, which the
     * button callbacks change before calling this method again.
     */
    private void addPageButtons(Menu menu) {
        Pagination pagination = menu.getPagination();
        MenuItem[] items = pagination.getPageItems();
        // Clearing all 36 slots first stops items from a fuller page staying behind on a shorter
        // last page.
        slots.forEach(slot -> menu.setSlot(slot, null)); // clear current slots
        for (int i = 0; i < items.length; i++) {
            menu.setSlot(slots.get(i), items[i]); // give new
        }
        // update page buttons (if necessary)
        if (pagination.getPageCount() > 1) {
            // show back button if applicable (set to no item to clear)
            if (!pagination.isFirst()) {
                ItemStack prevStack = new ItemStack(Material.PAPER);
                ItemMeta prevMeta = prevStack.getItemMeta();
                prevMeta.setDisplayName(ChatColor.AQUA + "Previous page");
                prevStack.setItemMeta(prevMeta);
                menu.setItem(5, 2, MenuItem.clickable(prevStack, e -> {
                    pagination.previous();
                    addPageButtons(menu); // update pages immediately
                }));
            } else {
                menu.setItem(5, 2, null);
            }
            // show next button if applicable
            if (!pagination.isLast()) {
                ItemStack nextStack = new ItemStack(Material.PAPER);
                ItemMeta nextMeta = nextStack.getItemMeta();
                nextMeta.setDisplayName(ChatColor.AQUA + "Next page");
                nextStack.setItemMeta(nextMeta);
                menu.setItem(5, 6, MenuItem.clickable(nextStack, e -> {
                    pagination.next();
                    addPageButtons(menu); // update pages immediately
                }));
            } else {
                menu.setItem(5, 6, null);
            }
        }
    }
}
