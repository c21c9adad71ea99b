// Stand-in of Bukkit's BannerMeta, written from the plug-in's calls: a banner's pattern layers.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {
    void setPatterns(List<Pattern> patterns);

    @Override
    BannerMeta clone();
}
