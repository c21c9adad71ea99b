// Stand-in of Bukkit's PlayerTextures, written from the plug-in's calls: the skin of a profile.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    void setSkin(URL skinUrl);
}
