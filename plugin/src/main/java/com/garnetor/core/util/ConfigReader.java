/*
 * Reads typed values from one configuration section for PluginConfig and records two things as it
 * goes: which keys are absent from the section itself, so that a default supplies them, and
 * whether any value was unusable. The caller performs every read first, then asks hasMissingValues
 * whether to warn.
 */
package com.garnetor.core.util;

import com.garnetor.core.Main;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;

final class ConfigReader {
    /**
     * Insertion-ordered and deduplicated, so the warning lists each absent key once, in the order
     * the keys were read.
     */
    final Set<String> missingKeys = new LinkedHashSet<>();
    private final ConfigurationSection section;
    private boolean hadInvalidValue = false;
    ConfigReader(ConfigurationSection section) {
        this.section = section;
    }

    /**
     * Covers only the reads made so far, and is true for an absent key or for a particle name
     * readParticle rejected.
     */
    final boolean hasMissingValues() {
        return missingKeys.size() > 0 || hadInvalidValue;
    }

    @SuppressWarnings({ "SameParameterValue", "unchecked" })
    private Object read(String key, BiFunction getter) {
        // Passing true ignores defaults, so a key supplied only by the default section still
        // counts as missing, while the getter below still returns that default.
        if (!section.contains(key, true))
            missingKeys.add(key);
        Object value = getter.apply(section, key);
        // Null here means neither the file nor the defaults hold the key; the null is still
        // returned to the caller.
        if (value == null)
            Main.main.getLogger().severe("No default config value for: " + key);
        return value;
    }

    final boolean readBoolean(String key) {
        return (boolean) read(key, (BiFunction<ConfigurationSection, String, Boolean>) ConfigurationSection::getBoolean);
    }

    final int readInt(String key) {
        return (int) read(key, (BiFunction<ConfigurationSection, String, Integer>) (section, key1) -> {
            int v = section.getInt(key1);
            // A negative value is treated as unusable, so a configured -1 is replaced by the
            // default section's value for the same key, while 0 and above pass through.
            if (v >= 0)
                return v;
            return Objects.requireNonNull(Objects.requireNonNull(section.getDefaultSection(),
                    "Config is missing default values."
            ).getInt(key1), "Config is missing default value for key: " + key1);
        });
    }

    final Particle readParticle(String key) {
        if (!section.contains(key))
            missingKeys.add(key);
        String name = (String) read(key, (BiFunction<ConfigurationSection, String, String>) ConfigurationSection::getString);
        Particle p = null;
        if (name != null) {
            try {
                // Enum lookup is exact, so "flame" does not match FLAME.
                p = Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // unknown particle name, handled below
            }
        }
        if (p != null)
            return p;
        String message = "Config value for '" + key + "' is an invalid particle name ('" + name + "').";
        // An absent or unknown name flags the reader as invalid, is logged, and yields FLAME, so
        // the caller always gets a usable particle.
        hadInvalidValue = true;
        Main.main.getLogger().warning(message);
        return Particle.FLAME;
    }

}
