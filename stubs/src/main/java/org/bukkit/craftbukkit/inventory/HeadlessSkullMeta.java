// The host's SkullMeta (stand-in, written from the plug-in's calls): a player head's owner profile.
package org.bukkit.craftbukkit.inventory;

import java.util.Objects;

import com.mojang.authlib.GameProfile;

import org.bukkit.Material;
import org.bukkit.craftbukkit.profile.HeadlessPlayerProfile;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public final class HeadlessSkullMeta extends HeadlessItemMeta implements SkullMeta {
    private PlayerProfile profile;

    @Override
    public boolean appliesTo(Material material) {
        return material == Material.PLAYER_HEAD;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    /** The owner as a game profile; servers' skull metas have this, and the plug-in reaches it by reflection. */
    void setProfile(GameProfile gameProfile) {
        this.profile = gameProfile == null ? null : new HeadlessPlayerProfile(gameProfile.getId(), gameProfile.getName());
    }

    @Override
    public HeadlessSkullMeta clone() {
        return (HeadlessSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((HeadlessSkullMeta) o).profile, profile);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(profile);
    }
}
