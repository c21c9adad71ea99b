// The host's ItemMeta (stand-in, written from the plug-in's calls): name, lore, enchantments and flags of an item;
// forMaterial() gives the kind of meta a material has (skull for player heads, banner for banners).
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Plain item meta holding a name, lore, enchantments and flags; it is copied deeply on clone and
 * equals only metas of the same class. Bukkit's ItemMeta also has getEnchants, removeEnchant and
 * getItemFlags, which this one lacks.
 */
public class HeadlessItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;

    /** A fresh meta of the kind the material has. */
    public static HeadlessItemMeta forMaterial(Material material) {
        // Any other material, such as potions or written books, gets plain meta here, while
        // Bukkit's item factory gives those their own meta types.
        if (material == Material.PLAYER_HEAD) {
            return new HeadlessSkullMeta();
        } else if (material.name().endsWith("_BANNER")) {
            return new HeadlessBannerMeta();
        }
        return new HeadlessItemMeta();
    }

    /** Whether an item of the material can carry this kind of meta. */
    public boolean appliesTo(Material material) {
        return !material.isAir();
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && customModelData == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** An empty or null list clears the lore. */
    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "enchantment");
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean hasCustomModelData() {
        // Nothing here sets customModelData, so this is always false, unlike Bukkit's ItemMeta,
        // where setCustomModelData sets it.
        return customModelData != null;
    }

    @Override
    public void addItemFlags(ItemFlag... add) {
        Collections.addAll(flags, add);
    }

    @Override
    public HeadlessItemMeta clone() {
        try {
            HeadlessItemMeta copy = (HeadlessItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeadlessItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.flags.equals(flags)
                && Objects.equals(m.customModelData, customModelData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, customModelData);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants.size() + ", flags=" + flags
                + "}";
    }
}
