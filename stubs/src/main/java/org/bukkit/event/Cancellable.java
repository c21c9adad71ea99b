// Stand-in of Bukkit's Cancellable, written from the plug-in's calls: an event a listener may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
