// Stand-in of Bukkit's PluginDescriptionFile, written from the plug-in's (and bStats') calls: what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend = new ArrayList<>();
    private final List<String> provides = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit rejects a bad plugin.yml with its checked InvalidDescriptionException and also
        // checks the name's characters; this stub throws IllegalArgumentException and checks only
        // that the keys are present.
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null
                || map.get("version") == null) {
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        if (map.get("depend") instanceof List<?> list) {
            list.forEach(d -> depend.add(String.valueOf(d)));
        }
        if (map.get("provides") instanceof List<?> list) {
            list.forEach(d -> provides.add(String.valueOf(d)));
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, spec) -> permissionDefaults.put(String.valueOf(perm),
                    spec instanceof Map<?, ?> s && s.get("default") != null ? String.valueOf(s.get("default")) : "op"));
        }
    }

    public PluginDescriptionFile(String name, String version, String main, List<String> provides) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.provides.addAll(provides);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return depend;
    }

    /** Other names the plug-in can be found by. */
    public List<String> getProvides() {
        return provides;
    }

    /** Declared permissions and their "default:" (true, false, op, not op). */
    public Map<String, String> getPermissionDefaults() {
        // Bukkit has no such map: its getPermissionDefault gives one plug-in-wide default, and
        // declared permissions come from getPermissions.
        return permissionDefaults;
    }
}
