// Stand-in of Bukkit's util.Consumer, written from the plug-in's calls: takes a value.
package org.bukkit.util;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
