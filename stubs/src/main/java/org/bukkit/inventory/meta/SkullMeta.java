// Stand-in of Bukkit's SkullMeta, written from the plug-in's calls: a player head's owner profile.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    void setOwnerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
