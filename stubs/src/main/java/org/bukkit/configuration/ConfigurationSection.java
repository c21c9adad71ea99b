// Stand-in of Bukkit's ConfigurationSection, written from the plug-in's (and bStats') calls: values reached by dotted
// paths ("loft.max-frames"), with defaults behind them.
package org.bukkit.configuration;

public interface ConfigurationSection {
    /** Whether the path has a value here or in the defaults. */
    boolean contains(String path);

    /** Whether the path has a value; with ignoreDefault, the defaults are not looked at. */
    boolean contains(String path, boolean ignoreDefault);

    boolean isSet(String path);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    int getInt(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** The defaults; null when there are none. */
    ConfigurationSection getDefaultSection();

    void addDefault(String path, Object value);
}
