// The host's Messenger (stand-in, written from the plug-in's calls): which plug-in may send on which channel, and
// the listeners of incoming channels.
package org.bukkit.craftbukkit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class HeadlessMessenger implements Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final Map<String, List<Registration>> incoming = new ConcurrentHashMap<>();
    private final Logger logger;

    public HeadlessMessenger(Logger logger) {
        this.logger = logger;
    }

    private record Registration(Plugin plugin, PluginMessageListener listener) {
    }

    private static String validate(String channel) {
        if (channel == null || !channel.matches("[a-z0-9/._-]+:[a-z0-9/._-]+") || channel.length() > 64) {
            throw new IllegalArgumentException("Invalid channel name " + channel);
        }
        return channel;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(validate(channel));
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Duplicates are added, unlike Bukkit, which rejects a registration already made; no
        // channel is reserved here.
        incoming.computeIfAbsent(validate(channel), c -> new CopyOnWriteArrayList<>())
                .add(new Registration(plugin, listener));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.values().forEach(list -> list.removeIf(r -> r.plugin() == plugin));
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration r : incoming.getOrDefault(channel, List.of())) {
            try {
                r.listener().onPluginMessageReceived(channel, source, message);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Could not pass incoming plugin message to " + r.plugin().getName(), e);
            }
        }
    }
}
