/*
 * Lists every TypeReplace from TypeReplaceHandler as paged buttons, 36 to a page, for a two-click
 * type replacement. The first click stores the clicked type in the static selections map under the
 * player's UUID and turns the button gold and glowing. A later click on another type runs
 * /typereplace with both first aliases, closes the inventory and clears the entry. populate builds
 * the whole item array and hands it to the menu's Pagination. addPageButtons then draws the
 * current page and the previous/next buttons, calling itself again after each page turn.
 */
package com.garnetor.core.menu;

import com.garnetor.core.menu.gui.MenuItem;
import com.garnetor.core.menu.gui.content.Menu;
import com.garnetor.core.menu.gui.content.MenuBuilder;
import com.garnetor.core.menu.gui.content.MenuContents;
import com.garnetor.core.menu.gui.content.Pagination;
import com.garnetor.core.menu.gui.content.Slot;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.util.ItemBuilder;
import com.garnetor.core.object.TypeReplace;

import java.util.ArrayList;
import java.util.HashMap;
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

public final class PagedTypeMenu implements MenuContents {

    /**
     * Player UUID to the chosen source TypeReplace; static, so a pending choice outlasts closing
     * and reopening the menu.
     */
    public static HashMap selections = new HashMap();

    /**
     * Thirty-six slots filling rows 0–3, built once and shared by every redraw; index 20, for
     * example, becomes row 2, column 2.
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
        // There is one entry per type, in list order, and this array is what Pagination splits
        // into pages.
        MenuItem[] items = new MenuItem[TypeReplaceHandler.getTypes().size()];

        List<TypeReplace> types = TypeReplaceHandler.getTypes();

        for (int i = 0; i < types.size(); i++) {
            TypeReplace type = types.get(i);
            // A type counts as already selected when its type enum equals the stored one, so a
            // selection made on an earlier opening is still recognised.
            if (selections.containsKey(player.getUniqueId()) && ((TypeReplace)selections.get(player.getUniqueId())).getTypeEnum().equals(type.getTypeEnum())) {
                String extra = "%n";
                // Types whose enum name contains "COPPER" get a gray "(Waxed)" line before the
                // status line. Otherwise extra is just a line break.
                if (type.getTypeEnum().toString().contains("COPPER")) extra = ChatColor.GRAY + "(Waxed)%n";
                ItemStack itemStack = ItemBuilder.create(type.getItem(), 1,
                        ChatColor.GOLD + capitalize(type.getAliases().get(0).replace("_", " ")),
                        extra + ChatColor.GREEN + "Selected");
                ItemMeta im = itemStack.getItemMeta();
                try {
                    // If adding the glint enchantment throws, the exception is ignored and the
                    // item is shown without the glow.
                    im.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                } catch (Exception e) {
                }
                im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                itemStack.setItemMeta(im);
                // This overwrites the entry with the same type that already matched, leaving the
                // selection unchanged.
                selections.put(player.getUniqueId(), type);
                items[i] = MenuItem.display(itemStack);
            } else {
                String extra = "%n";
                if (type.getTypeEnum().toString().contains("COPPER")) extra = ChatColor.GRAY + "(Waxed)%n";
                ItemStack s = ItemBuilder.create(type.getItem(), 1,
                        ChatColor.BLUE + capitalize(type.getAliases().get(0).replace("_", " ")),
                        extra + ChatColor.GRAY + "Click to select");

                // The loop index is copied into a final local so the click handler can replace
                // this type's entry in items.
                final int finalInt = i;
                // first click selects the source type, second click runs the replacement
                items[i] = MenuItem.clickable(s, e -> {
                    if (!selections.containsKey(player.getUniqueId())) {
                        ItemStack itemStack = ItemBuilder.create(type.getItem(), 1,
                                ChatColor.GOLD + capitalize(type.getAliases().get(0).replace("_", " ")),
                                ChatColor.GREEN + "Selected");
                        ItemMeta im = itemStack.getItemMeta();
                        try {
                            im.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                        } catch (Exception f) {
                        }
                        im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                        itemStack.setItemMeta(im);
                        // Updating items keeps the selected look when the player turns pages. The
                        // next line repaints the clicked slot right away, turning the raw slot
                        // index into a row and column.
                        items[finalInt] = MenuItem.display(itemStack);
                        menuBuilder.setSlot(Slot.of(e.getSlot()/9, e.getSlot()%9), MenuItem.display(itemStack));
                        selections.put(player.getUniqueId(), type);
                    } else {
                        // Both command arguments are first aliases: the stored source type, then
                        // the clicked target type.
                        player.performCommand("/typereplace " + ((TypeReplace)selections.get(player.getUniqueId())).getAliases().get(0) + " " + type.getAliases().get(0));
                        player.closeInventory();
                        selections.remove(player.getUniqueId());
                    }
                });
            }
        }
        // itemsPerPage is set to 36 to match the slots list, so getPageItems never returns more
        // items than there are slots.
        menuBuilder.getPagination().itemsPerPage(36).setItems(items);
        addPageButtons(menuBuilder);
    }

    /**
     * Draws the Pagination's current page into the slots and refreshes the navigation buttons from
     * its state.
     */
    private void addPageButtons(Menu menu) {
        Pagination pagination = menu.getPagination();
        MenuItem[] items = pagination.getPageItems();
        // All 36 slots are emptied first so a shorter last page doesn't keep items from the page
        // before it.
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

    /**
     * Needs a non-empty string because substring(0, 1) reads one character; "cut copper" becomes
     * "Cut copper".
     */
    private static String capitalize(String str) { return str.substring(0, 1).toUpperCase() + str.substring(1); }
}
