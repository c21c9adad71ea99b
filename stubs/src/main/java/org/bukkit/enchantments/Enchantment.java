// Stand-in of Bukkit's Enchantment, written from the plug-in's calls: the game's enchantments (minecraft-data
// pc/1.21.11 enchantments.json), found by key.
package org.bukkit.enchantments;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    private static Map<NamespacedKey, Enchantment> byKey;

    public abstract NamespacedKey getKey();

    public abstract int getMaxLevel();

    /** The enchantment with that key; null when the game has none. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : registry().get(key);
    }

    /**
     * Entries come from a bundled enchantments.json rather than the server's registry, and each
     * entry carries only a key and a maximum level.
     */
    private static synchronized Map<NamespacedKey, Enchantment> registry() {
        if (byKey == null) {
            Map<NamespacedKey, Enchantment> map = new LinkedHashMap<>();
            try (InputStream in = Enchantment.class.getResourceAsStream("/mcdata/enchantments.json");
                 Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    NamespacedKey key = NamespacedKey.minecraft(o.get("name").getAsString());
                    map.put(key, new Data(key, o.get("maxLevel").getAsInt()));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read enchantments.json", e);
            }
            byKey = Collections.unmodifiableMap(map);
        }
        return byKey;
    }

    @Override
    public String toString() {
        return "Enchantment[" + getKey() + "]";
    }

    private static final class Data extends Enchantment {
        private final NamespacedKey key;
        private final int maxLevel;

        Data(NamespacedKey key, int maxLevel) {
            this.key = key;
            this.maxLevel = maxLevel;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }
    }
}
