// Stand-in of Bukkit's MemorySection, written from the plug-in's (and bStats') calls: a tree of nested maps reached by
// dotted paths; a value missing here is read from the defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> data = new LinkedHashMap<>();
    protected MemorySection defaults;

    /** Whether isSet counts the defaults too (a configuration that copies its defaults). */
    protected boolean copiesDefaults() {
        return false;
    }

    /** The value at a path of a tree of maps, or null. */
    @SuppressWarnings("unchecked")
    private static Object lookup(Map<String, Object> tree, String path) {
        Object node = tree;
        // Paths always split at dots; Bukkit uses the configuration's path separator, a dot by
        // default.
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }

    private Object own(String path) {
        return lookup(data, path);
    }

    private Object fromDefaults(String path) {
        return defaults == null ? null : lookup(defaults.data, path);
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return own(path) != null || !ignoreDefault && fromDefaults(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return copiesDefaults() ? contains(path) : own(path) != null;
    }

    @Override
    public Object get(String path) {
        // A section comes back as a plain Map, unlike Bukkit, which returns a
        // ConfigurationSection.
        Object value = own(path);
        return value != null ? value : fromDefaults(path);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        // A section gives null here, unlike Bukkit, which gives the section's text.
        return value == null || value instanceof Map ? null : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        return defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemorySection();
        }
        defaults.set(path, value);
    }

    /** The values of the whole tree, the defaults laid under them when withDefaults is set. */
    protected Map<String, Object> values(boolean withDefaults) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (withDefaults && defaults != null) {
            merge(out, defaults.data);
        }
        merge(out, data);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (e.getValue() instanceof Map) {
                Object there = into.get(e.getKey());
                Map<String, Object> target = there instanceof Map ? (Map<String, Object>) there : new LinkedHashMap<>();
                merge(target, (Map<String, Object>) e.getValue());
                into.put(e.getKey(), target);
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }
}
