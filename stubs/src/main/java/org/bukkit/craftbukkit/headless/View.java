// Part of the host stand-in: what the player was shown while one line was acted on (and the tick after it).
package org.bukkit.craftbukkit.headless;

import java.util.List;
import java.util.Map;

public record View(String line, List<String> notes, List<String> chat, List<String> actionBar,
        List<String> pluginMessages, Map<String, Integer> particles, String inventory, boolean inventoryClosed,
        String displays, List<BlockStore.Change> changes) {

    /** Block changes printed in full; past this, a count. */
    public static final int MAX_BLOCK_LINES = 100;

    /**
     * The view as lines: host notes, chat, action bar, plug-in messages, particles, inventory, the displays the
     * player sees (when they changed), changed blocks.
     */
    public String text() {
        StringBuilder out = new StringBuilder();
        notes.forEach(n -> out.append("host: ").append(n).append('\n'));
        chat.forEach(m -> out.append("chat: ").append(m).append('\n'));
        actionBar.forEach(m -> out.append("action bar: ").append(m).append('\n'));
        pluginMessages.forEach(m -> out.append("plugin message: ").append(m).append('\n'));
        if (!particles.isEmpty()) {
            out.append("particles:");
            particles.forEach((name, count) -> out.append(' ').append(name).append(" x").append(count));
            out.append('\n');
        }
        if (inventory != null) {
            out.append("inventory ").append(inventory).append('\n');
        }
        if (inventoryClosed) {
            out.append("inventory closed\n");
        }
        if (displays != null) {
            out.append("displays:").append(displays.isEmpty() ? " none" : displays).append('\n');
        }
        if (!changes.isEmpty()) {
            out.append("blocks changed: ").append(changes.size()).append('\n');
            changes.stream().limit(MAX_BLOCK_LINES).forEach(c -> out.append("  ").append(c.position().x()).append(' ')
                    .append(c.position().y()).append(' ').append(c.position().z()).append(": ")
                    .append(c.from().getAsString()).append(" -> ").append(c.to().getAsString()).append('\n'));
            if (changes.size() > MAX_BLOCK_LINES) {
                out.append("  ... ").append(changes.size() - MAX_BLOCK_LINES).append(" more\n");
            }
        }
        return out.toString();
    }
}
