// Stand-in of Bukkit's Permissible, written from the plug-in's calls: something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();

    void setOp(boolean op);

    boolean hasPermission(String name);
}
