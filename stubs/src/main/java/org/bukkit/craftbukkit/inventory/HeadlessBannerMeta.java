// The host's BannerMeta (stand-in, written from the plug-in's calls): a banner's pattern layers.
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.banner.Pattern;
import org.bukkit.inventory.meta.BannerMeta;

/**
 * A banner meta whose pattern layers can be set, copied and compared but not read back, unlike
 * Bukkit's BannerMeta, which also has getPatterns.
 */
public final class HeadlessBannerMeta extends HeadlessItemMeta implements BannerMeta {
    private List<Pattern> patterns = new ArrayList<>();

    @Override
    public boolean appliesTo(Material material) {
        return material.name().endsWith("_BANNER");
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && patterns.isEmpty();
    }

    @Override
    public void setPatterns(List<Pattern> patterns) {
        this.patterns = new ArrayList<>(patterns);
    }

    @Override
    public HeadlessBannerMeta clone() {
        HeadlessBannerMeta copy = (HeadlessBannerMeta) super.clone();
        copy.patterns = new ArrayList<>(patterns);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((HeadlessBannerMeta) o).patterns.equals(patterns);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + patterns.hashCode();
    }
}
