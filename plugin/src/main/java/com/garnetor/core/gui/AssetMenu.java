/*
 * Shows a player's cached asset files as a paged chest menu where each file becomes one clickable
 * item. onOpen builds one item per cache entry, hands the array to the grid's pagination in pages
 * of 36, and then calls showPage. showPage clears the 36 item slots, draws the current page, and
 * adds previous and next buttons on row 5. The click handlers on those buttons change the page and
 * call showPage again. A shift right-click deletes an asset and changes the shared item array, so
 * the change stays when the player pages away and back.
 */
package com.garnetor.core.gui;

import com.garnetor.core.Main;
import com.garnetor.core.command.AssetHandler;
import com.garnetor.core.gui.menu.ClickableItem;
import com.garnetor.core.gui.menu.api.GridListener;
import com.garnetor.core.gui.menu.api.Pagination;
import com.garnetor.core.gui.menu.api.SlotGrid;
import com.garnetor.core.gui.menu.api.SlotGridImpl;
import com.garnetor.core.gui.menu.api.SlotPosition;
import com.garnetor.core.util.ItemBuilder;
import com.sk89q.worldedit.bukkit.BukkitAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AssetMenu implements GridListener {

    // positions of the 36 item slots (rows 0-3) used for one page of assets
    private static final List<SlotPosition> slots;

    static {
        List<Integer> indices = new ArrayList<>(36);
        IntStream.range(0, 36).forEachOrdered(indices::add);
        // Each index becomes a row of index / 9 and a column of index % 9, so index 10 gives row
        // 1, column 1 and index 35 gives row 3, column 8.
        slots = indices.stream().map(integer -> SlotPosition.of(integer / 9, integer % 9)).collect(Collectors.toList());
    }

    @Override
    public final void onOpen(Player player, SlotGridImpl grid) {
        Map<String, File> assets;
        // The cache is keyed by the player's UUID, taken through the WorldEdit adapter. With no
        // assets the menu is closed at once and only a chat message is sent.
        if((assets = AssetHandler.getCache(BukkitAdapter.adapt(player).getUniqueId())).isEmpty()) {
            player.closeInventory();
            player.sendMessage(Main.prefix + "" + ChatColor.RED + "Could not find any assets!");
            return;
        }

        final List<File> assetFiles = new ArrayList<>(assets.values());
        // One slot per cache entry, filled in the map's iteration order by the counter below.
        final ClickableItem[] cis = new ClickableItem[assetFiles.size()];

        int i = 0;

        for (final Map.Entry<String, File> entry : assets.entrySet()) {
            final String name = entry.getKey();
            final File file = entry.getValue();

            Material mat;
            // The block type shown comes from the file name: dots become semicolons, the third
            // segment is taken, cut at its first comma, and uppercased. For example,
            // "tree.v1.oak_log,stone.schem" gives "OAK_LOG". The name needs at least two dots so
            // that index 2 exists. An unknown type falls back to stone.
            if ((mat = Material.matchMaterial(file.getName().replace(".", ";").split(";")[2].split(",")[0].toUpperCase())) == null)
                mat = Material.STONE;

            // The effectively final copy lets the click handler replace its own entry in the array
            // later.
            final int i0 = i++;

            cis[i0] = ClickableItem.of(
                    ItemBuilder.createItem(mat, 1, ChatColor.DARK_AQUA + "Asset: " + ChatColor.AQUA + name.replace(".", ";").split(";")[0],
                            "%n" + ChatColor.GREEN + "Left click to grab%n" + ChatColor.RED + "Shift Right click to delete"),
                    event -> {
                        // The file is deleted and the cache reloaded. The array entry is then
                        // swapped for a barrier, so later redraws of this page by showPage show it
                        // as deleted. The clicked slot is redrawn at once.
                        if(event.isShiftClick() && event.isRightClick()) {
                            file.delete();
                            AssetHandler.reloadCache(player.getUniqueId());
                            cis[i0] = ClickableItem.of(
                                    ItemBuilder.createItem(Material.BARRIER, 1, ChatColor.RED + "Deleted Asset", "")
                            );
                            grid.setItem(SlotPosition.of(event.getSlot() / 9, event.getSlot() % 9), cis[i0]);
                            return;
                        }
                        // The load command takes the cache key, not the file name. The display
                        // name above shows only the key's text before its first dot.
                        if (event.isLeftClick())
                            player.performCommand("/assetplacer load " + name);
                    });
        }

        // The page size must match the 36 positions in slots, because showPage indexes slots with
        // each page item's position.
        grid.getPagination().setPageSize(36).setItems(cis);

        this.showPage(grid);
    }

    private void showPage(SlotGrid grid) {
        final Pagination pagination;
        final ClickableItem[] items = (pagination = grid.getPagination()).getPageItems();
        // Clearing first stops items from a longer earlier page from staying behind on a shorter
        // last page.
        slots.forEach(slotPos -> grid.setItem(slotPos, null));

        for (int i = 0; i < items.length; ++i) grid.setItem(slots.get(i), items[i]);

        // The navigation buttons appear only when there is more than one page. With one page, the
        // slots on row 5 are not touched.
        if (pagination.getPageCount() > 1) {
            if (!pagination.isFirstPage()) {
                final ItemStack itemStack = new ItemStack(Material.PAPER);
                final ItemMeta itemMeta = itemStack.getItemMeta();
                itemMeta.setDisplayName(ChatColor.AQUA + "Previous page");
                itemStack.setItemMeta(itemMeta);
                grid.setItem(5, 2, ClickableItem.of(itemStack, event -> {
                    pagination.previousPage();
                    this.showPage(grid);
                }));
            } else grid.setItem(5, 2, null);

            if (pagination.isLastPage()) grid.setItem(5, 6, null);
            else {
                final ItemStack itemStack = new ItemStack(Material.PAPER);
                final ItemMeta itemMeta = itemStack.getItemMeta();
                itemMeta.setDisplayName(ChatColor.AQUA + "Next page");
                itemStack.setItemMeta(itemMeta);
                grid.setItem(5, 6, ClickableItem.of(itemStack, event -> {
                    pagination.nextPage();
                    this.showPage(grid);
                }));
            }
        }
    }
}
