// Stand-in of Bukkit's BukkitScheduler, written from the plug-in's (and bStats') calls; the host's scheduler is
// craftbukkit.HeadlessScheduler. Delays and periods are in ticks (1/20 s); sync tasks run on the main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);
}
