/*
 * Builds a version tag of the form v<major>_<minor>_R<n> once, in the static initializer, and
 * answers support and comparison checks against it. The last segment of the server class's package
 * name is used as the tag directly unless it is "craftbukkit"; then the tag is built from the
 * server's version string instead. isAtLeast parses the tag again on every call.
 */
package com.garnetor.core.util;

import com.garnetor.core.Main;

import org.bukkit.Bukkit;

public final class ServerVersion {
    private static String version;
    private static String fallbackVersion = "v26_1_99";
    private static int majorVersion;
    private static int minorVersion;
    private static int patchVersion = 0;
    static {
        String serverName = Bukkit.getServer().getClass().getPackage().getName();
        // A package ending in v1_20_R3 yields that segment as the tag.
        version = serverName.substring(serverName.lastIndexOf('.') + 1);

        // if server is CraftBukkit we infer the needed nms version from the server version
        if (version.equalsIgnoreCase("craftbukkit")) {
            // Takes the text before the first '-' and splits it on dots: a string beginning
            // 1.20.4- gives v1_20_R4, and one beginning 1.21- gives v1_21_R0.
            String[] versionComponents = Bukkit.getServer().getVersion().split("-")[0].split("\\.");
            if (versionComponents.length == 3) {
                version = "v".concat(versionComponents[0]).concat("_").concat(versionComponents[1])
                        .concat("_R").concat(versionComponents[2]);
                majorVersion = Integer.parseInt(versionComponents[0]);
                minorVersion = Integer.parseInt(versionComponents[1]);
                patchVersion = Integer.parseInt(versionComponents[2]);
            } else if (versionComponents.length == 2) {
                version = "v".concat(versionComponents[0]).concat("_").concat(versionComponents[1])
                        .concat("_R0");
                majorVersion = Integer.parseInt(versionComponents[0]);
                minorVersion = Integer.parseInt(versionComponents[1]);
            } else {
                // Any other component count falls back to a fixed tag.
                version = "v100_0_R1";
                majorVersion = 100;
                minorVersion = 1;
                patchVersion = 1;
            }
        }
    }

    /**
     * Disables the plugin below 1.15.1 and at or above 26.2.0 as compared by isAtLeast.
     */
    public static void checkSupport() {
        if (!isAtLeast(1, 15, 1)) {
            Main.main.getLogger().warning("This version is not supported for Garnetor!");
            Main.main.getPluginLoader().disablePlugin(Main.main);
        }
        if (isAtLeast(26, 2, 0)) {
            Main.main.getLogger().warning("This version is not supported for Garnetor!");
            Main.main.getPluginLoader().disablePlugin(Main.main);
        }
    }

    public static String getNmsVersion() {
        return version;
    }

    public static String getFallbackVersion() {
        return fallbackVersion;
    }

    /**
     * Compares the major number, then the minor, then the number after R as the patch. Tag
     * v1_20_R3 against (1,20,4) gives false, and against (1,19,9) gives true. The tag must have
     * three underscore-separated numeric parts, or parsing throws.
     */
    public static boolean isAtLeast(int major, int minor, int patch) {
        String[] vers = version.split("_");

        int majorVer = Integer.parseInt(vers[0].toLowerCase().replace("v", ""));
        int minorVer = Integer.parseInt(vers[1]);
        int patchVer = Integer.parseInt(vers[2].toLowerCase().replace("r", ""));

        if (majorVer > major) {
            return true;
        } else if (majorVer < major) {
            return false;
        } else if (minorVer > minor) {
            return true;
        } else if (minorVer < minor) {
            return false;
        } else return patchVer >= patch;
    }

    public static boolean isLegacy(int major, int minor, int patch) {
        return !isAtLeast(1, minor, 2 );
    }
}
