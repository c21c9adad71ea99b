// Stand-in of Bukkit's ItemMeta, written from the plug-in's calls: an item's name, lore, enchantments and flags; the
// host's meta is craftbukkit.inventory.HeadlessItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasEnchants();

    /** Adds the enchantment; ignoreLevelRestriction allows levels past the enchantment's maximum. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean hasCustomModelData();

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}
