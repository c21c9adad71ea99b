// Stand-in of Bukkit's Event, written from the plug-in's calls: something that happened, handed to the listeners.
package org.bukkit.event;

public abstract class Event {
    /** Whether the use of an item or block goes ahead. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
