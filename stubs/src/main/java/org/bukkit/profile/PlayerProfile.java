// Stand-in of Bukkit's PlayerProfile, written from the plug-in's calls: a player's id, name and skin.
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();
}
