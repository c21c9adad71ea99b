// Part of the host stand-in (after notes/headless-fawe): FAWE's IFawe for a server without Minecraft. FAWE's sync
// tasks run on the host's main thread, its async ones on a daemon pool; what it runs "now" and the chunks it applies
// run on the calling thread.
package org.bukkit.craftbukkit.headless;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import com.fastasyncworldedit.core.FAWEPlatformAdapterImpl;
import com.fastasyncworldedit.core.IFawe;
import com.fastasyncworldedit.core.queue.IQueueChunk;
import com.fastasyncworldedit.core.queue.implementation.QueueHandler;
import com.fastasyncworldedit.core.queue.implementation.preloader.Preloader;
import com.fastasyncworldedit.core.regions.FaweMaskManager;
import com.fastasyncworldedit.core.util.TaskManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class HeadlessFawe implements IFawe {
    private final File dir;
    private final MainThread main;
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FAWE async");
        t.setDaemon(true);
        return t;
    });
    private final TaskManager tasks = new Tasks();

    public HeadlessFawe(File dir, MainThread main) {
        this.dir = dir;
        this.main = main;
    }

    @Override
    public File getDirectory() {
        return dir;
    }

    @Override
    public TaskManager getTaskManager() {
        return tasks;
    }

    @Override
    public Collection<FaweMaskManager> getMaskManagers() {
        return List.of();
    }

    @Override
    public String getPlatform() {
        return "bukkit";
    }

    @Override
    public UUID getUUID(String name) {
        Player p = Bukkit.getPlayer(name);
        return p != null ? p.getUniqueId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        return p != null ? p.getName() : uuid.toString();
    }

    @Override
    public Preloader getPreloader(boolean initialise) {
        return null;
    }

    @Override
    public FAWEPlatformAdapterImpl getPlatformAdapter() {
        return (chunk, mask, lighting) -> { };
    }

    @Override
    public QueueHandler getQueueHandler() {
        return new QueueHandler() {
            @Override
            public void startUnsafe(boolean parallel) {
            }

            @Override
            public void endUnsafe(boolean parallel) {
            }

            /** Applies the chunk on the submitting thread: edits are done when the command returns. */
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T extends Future<T>> T submit(IQueueChunk<T> chunk) {
                T r = chunk.call();
                return r != null ? r : (T) (Future) CompletableFuture.completedFuture(null);
            }
        };
    }

    public void shutdown() {
        async.shutdownNow();
    }

    private final class Tasks extends TaskManager {
        @Override
        public int repeat(@Nonnull Runnable r, int interval) {
            return main.schedule(r, interval, Math.max(1, interval));
        }

        @Override
        public int repeatAsync(@Nonnull Runnable r, int interval) {
            return main.schedule(() -> async.execute(r), interval, Math.max(1, interval));
        }

        @Override
        public void async(@Nonnull Runnable r) {
            async.execute(r);
        }

        /**
         * What FAWE runs "now" (a command that is not queued, for one) runs on the calling thread, so a player's
         * command has done its work when the host reports what the player sees.
         */
        @Override
        public void taskNow(@Nonnull Runnable r, boolean async) {
            r.run();
        }

        @Override
        public void task(@Nonnull Runnable r) {
            main.execute(r);
        }

        @Override
        public void later(@Nonnull Runnable r, int delay) {
            main.schedule(r, delay, 0);
        }

        @Override
        public void laterAsync(@Nonnull Runnable r, int delay) {
            main.schedule(() -> async.execute(r), delay, 0);
        }

        @Override
        public void cancel(int task) {
            main.cancel(task);
        }
    }
}
