// The host's PlayerProfile (stand-in, written from the plug-in's calls): id, name and skin URL.
package org.bukkit.craftbukkit.profile;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class HeadlessPlayerProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    /**
     * Textures here keep only a skin URL, while Bukkit's PlayerTextures also holds a cape, a skin
     * model and a timestamp.
     */
    private Textures textures = new Textures();

    public HeadlessPlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("A profile needs an id or a name");
        }
        this.id = id;
        this.name = name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeadlessPlayerProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name)
                && Objects.equals(p.textures.skin, textures.skin);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, textures.skin);
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;

        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            this.skin = skinUrl;
        }

        public boolean isEmpty() {
            return skin == null;
        }
    }
}
