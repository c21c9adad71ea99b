/*
 * Builds a paged chest menu in which a player picks two replaceable material types in turn and
 * then runs the type-replace command with them. The static map keyed by player UUID holds the
 * first pick, so it survives closing and reopening the menu. init builds one entry per registered
 * type and hands them to the pagination. updatePagination then lays the current page into the top
 * four rows and adds the page buttons. A first click stores the source type and a second click on
 * another type runs the command and clears the pick.
 */
package com.garnetor.core.menus;

import com.garnetor.core.Main;
import com.garnetor.core.command.TypeReplaceHandler;
import com.garnetor.core.menus.inv.ClickableItem;
import com.garnetor.core.menus.inv.content.InventoryContents;
import com.garnetor.core.menus.inv.content.InventoryProvider;
import com.garnetor.core.menus.inv.content.Pagination;
import com.garnetor.core.menus.inv.content.SlotPos;
import com.garnetor.core.object.TypeReplace;
import com.garnetor.core.util.ItemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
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

public class TypeReplaceProviderNew implements InventoryProvider {

    /**
     * Holds each player's first pick, by UUID; it is cleared only after the second click runs the
     * command.
     */
    public static HashMap<UUID, TypeReplace> typeReplaceFrom = new HashMap<>();

    @Override
    public void update(Player player, InventoryContents contents) {

    }

    @Override
    public void init(Player player, InventoryContents contents) {

        TypeReplaceHandler types = Main.typeReplace;

        // Each array index matches the index in the type list, which lets a click handler swap its
        // own entry later through finalI.
        ClickableItem[] items = new ClickableItem[TypeReplaceHandler.getTypes().size()]; // items to be added to pagination
        List<TypeReplace> all = TypeReplaceHandler.getTypes();
        for (int i = 0; i < all.size(); i++)
        {
            TypeReplace typeReplace = all.get(i);

            // The type already picked as source is drawn gold and with no click action, so
            // clicking it again does nothing.
            if (typeReplaceFrom.containsKey(player.getUniqueId()) && typeReplaceFrom.get(player.getUniqueId()).getTypeEnum().equals(typeReplace.getTypeEnum()))
            {
                String waxed = "%n";

                // Only types whose enum name contains COPPER get the extra grey Waxed line.
                if (typeReplace.getTypeEnum().toString().contains("COPPER"))
                {
                    waxed = ChatColor.GRAY + "(Waxed)%n";
                }

                ItemStack item = ItemUtil.newItem(
                        typeReplace.getItem(),
                        1,
                        ChatColor.GOLD + capitalize(typeReplace.getAliases().get(0).replace("_", " ")),
                        waxed + ChatColor.GREEN + "Selected");
                ItemMeta meta = item.getItemMeta();
                // The smite enchantment only adds the glint; any exception from the lookup or add
                // is swallowed, leaving the item plain.
                try {
                    meta.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                } catch (Exception ignored) {
                }
                // Hiding enchants and attributes keeps the glint but drops the enchantment text
                // from the tooltip.
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                item.setItemMeta(meta);

                // Stores the same type again, which leaves the existing pick unchanged.
                typeReplaceFrom.put(player.getUniqueId(), typeReplace);
                items[i] = ClickableItem.empty(item);
            } else
            {
                String waxed = "%n";

                if (typeReplace.getTypeEnum().toString().contains("COPPER"))
                {
                    waxed = ChatColor.GRAY + "(Waxed)%n";
                }

                ItemStack item = ItemUtil.newItem(
                        typeReplace.getItem(),
                        1,
                        ChatColor.BLUE + capitalize(typeReplace.getAliases().get(0).replace("_", " ")),
                        waxed + ChatColor.GRAY + "Click to select");

                // The loop variable is not effectively final, so the lambda needs this copy to
                // update its own array entry.
                int finalI = i;
                items[i] = ClickableItem.of(item, e -> {

                    // No source picked yet, so this click marks the source instead of running the
                    // command.
                    if (!typeReplaceFrom.containsKey(player.getUniqueId()))
                    {
                        ItemStack item1 = ItemUtil.newItem(
                                typeReplace.getItem(),
                                1,
                                ChatColor.GOLD + capitalize(typeReplace.getAliases().get(0).replace("_", " ")),
                                ChatColor.GREEN + "Selected");
                        ItemMeta meta1 = item1.getItemMeta();
                        try
                        {
                            meta1.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft("smite")), 1, false);
                        } catch (Exception ignored)
                        {
                        }
                        meta1.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        meta1.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                        item1.setItemMeta(meta1);

                        // Updates the backing array so the selected look stays when the page is
                        // redrawn through the pagination.
                        items[finalI] = ClickableItem.empty(item1);
                        // The clicked slot is turned back into row and column; for example, slot
                        // 13 gives row 1, column 4.
                        contents.set(SlotPos.of(e.getSlot() / 9, e.getSlot() % 9), ClickableItem.empty(item1));
                        typeReplaceFrom.put(player.getUniqueId(), typeReplace);

                    } else
                    {
                        // The second click runs the command with the stored source alias first and
                        // the clicked target alias second, then closes the menu and clears the
                        // pick.
                        player.performCommand("/typereplace " + typeReplaceFrom.get(player.getUniqueId()).getAliases().get(0) + " " + typeReplace.getAliases().get(0));
                        player.closeInventory();
                        typeReplaceFrom.remove(player.getUniqueId());
                    }

                });
            }
        }

        // set pagination items
        contents.pagination().setItemsPerPage(36).setItems(items);
        updatePagination(contents);

    }

    /**
     * The 36 paged slots are the top four rows, 0 to 35 in row-major order.
     */
    private static final List<SlotPos> PAGINATED_SLOTS;

    static {
        List<Integer> ordered = new ArrayList<>(36);
        IntStream.range(0, 36).forEachOrdered(ordered::add);
        // Each index becomes row i/9, column i%9; for example, 20 gives row 2, column 2.
        PAGINATED_SLOTS = ordered.stream()
                .map(i -> SlotPos.of(i / 9, i % 9))
                .collect(Collectors.toList());
    }

    /**
     * Redraws the current page and then updates the previous and next buttons; each button calls
     * this method again after it moves the page.
     */
    public void updatePagination(InventoryContents contents) {
        // previous and next page buttons
        Pagination pagination = contents.pagination();
        ClickableItem[] items = pagination.getPageItems();

        // Clears all 36 slots first so that a short last page leaves no items from the previous
        // page behind.
        PAGINATED_SLOTS.forEach(slot -> contents.set(slot, null));

        // getPageItems holds at most 36 entries, one page, so this index stays inside
        // PAGINATED_SLOTS.
        for (int i = 0; i < items.length; i++) {
            contents.set(PAGINATED_SLOTS.get(i), items[i]);
        }

        int future = pagination.getPageCount();
        // With a single page, no buttons are placed and row 5 is left untouched.
        if (future > 1)
        {

            // add previous button if: not in the first page
            if (!pagination.isFirst()) {
                final ItemStack item = new ItemStack(Material.PAPER);
                final ItemMeta itemMeta = item.getItemMeta();
                itemMeta.setDisplayName(ChatColor.AQUA + "Previous page");
                item.setItemMeta(itemMeta);
                // Row 5 is the sixth row; previous sits in column 2 and next in column 6.
                contents.set(5, 2, ClickableItem.of(item, e -> {
                    pagination.previous();
                    updatePagination(contents);
                }));
            } else {
                contents.set(5, 2, null);
            }

            // add next button if: not in the last page
            if (!pagination.isLast()) {
                final ItemStack item = new ItemStack(Material.PAPER);
                final ItemMeta itemMeta = item.getItemMeta();
                itemMeta.setDisplayName(ChatColor.AQUA + "Next page");
                item.setItemMeta(itemMeta);
                contents.set(5, 6, ClickableItem.of(item, e -> {
                    pagination.next();
                    updatePagination(contents);
                }));
            } else {
                contents.set(5, 6, null);
            }
        }
    }

    /**
     * Upper-cases only the first character; an empty string throws.
     */
    private String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

}
