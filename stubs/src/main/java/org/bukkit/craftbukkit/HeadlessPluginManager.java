// The host's PluginManager (stand-in, written from the plug-in's calls): the loaded plug-ins by name, and the
// @EventHandler methods of registered listeners, called by event type in priority order.
package org.bukkit.craftbukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class HeadlessPluginManager implements PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Logger logger;

    public HeadlessPluginManager(Logger logger) {
        this.logger = logger;
    }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<? extends Event> type,
            EventPriority priority, boolean ignoreCancelled) {
    }

    /** Adds a loaded plug-in under its name and the names it provides. */
    public void addPlugin(Plugin plugin) {
        if (plugins.putIfAbsent(plugin.getName().toLowerCase(Locale.ROOT), plugin) != null) {
            throw new IllegalStateException("A plug-in named " + plugin.getName() + " is already loaded");
        }
        for (String other : plugin.getDescription().getProvides()) {
            plugins.putIfAbsent(other.toLowerCase(Locale.ROOT), plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public Plugin[] getPlugins() {
        return plugins.values().stream().distinct().toArray(Plugin[]::new);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // A listener registered while the plug-in is disabled gets an IllegalStateException
            // here, where Bukkit throws IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                logger.severe(plugin.getName() + " tried to register an invalid @EventHandler " + m);
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0].asSubclass(Event.class),
                    eh.priority(), eh.ignoreCancelled()));
        }
    }

    /** Hands the event to every handler of its type (or a supertype), LOWEST priority first. */
    @Override
    public void callEvent(Event event) {
        // Handlers are matched by isInstance across all registrations, so a handler of a supertype
        // gets every subtype. Bukkit instead looks in the HandlerList of the event class and
        // refuses to register an event type that has none. This stub also does not check an
        // asynchronous event against the calling thread, which Bukkit does.
        List<Handler> matching = handlers.stream().filter(h -> h.type().isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler h : matching) {
            if (!h.plugin().isEnabled()) {
                continue;
            }
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Drops the listeners of a disabled plug-in. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
