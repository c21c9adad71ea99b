// Stand-in of Bukkit's BukkitTask, written from the plug-in's calls: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
