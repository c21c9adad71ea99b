// Part of the host stand-in: the server's main thread. It runs what is handed to it, pulses every 50 ms (FAWE's
// timers), and in real-time mode ticks the server on each pulse; otherwise the server ticks only when asked.
package org.bukkit.craftbukkit.headless;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MainThread {
    public static final long PULSE_MILLIS = 50;

    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final List<Timer> timers = new CopyOnWriteArrayList<>();
    private final AtomicInteger timerIds = new AtomicInteger();
    private final Logger logger;
    private final Thread thread;
    private volatile Runnable serverTick;
    private volatile boolean realTime;
    private volatile boolean running = true;
    private long pulses;

    public MainThread(Logger logger) {
        this.logger = logger;
        this.thread = new Thread(this::loop, "Server thread");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /** In real-time mode each pulse also runs serverTick. */
    public void setRealTime(boolean realTime, Runnable serverTick) {
        this.serverTick = serverTick;
        this.realTime = realTime;
    }

    public boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    private record Timer(int id, Runnable task, long period, long[] next) {
    }

    private void loop() {
        long nextPulse = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PULSE_MILLIS);
        while (running) {
            try {
                Runnable r = inbox.poll(Math.max(0, nextPulse - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (r != null) {
                    r.run();
                    continue;
                }
                nextPulse = Math.max(nextPulse + TimeUnit.MILLISECONDS.toNanos(PULSE_MILLIS), System.nanoTime());
                pulse();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception on the main thread", t);
            }
        }
    }

    private void pulse() {
        pulses++;
        for (Timer t : timers) {
            if (t.next()[0] <= pulses) {
                if (t.period() > 0) {
                    t.next()[0] = pulses + t.period();
                } else {
                    timers.remove(t);
                }
                try {
                    t.task().run();
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Exception in a timer of the main thread", e);
                }
            }
        }
        if (realTime && serverTick != null) {
            serverTick.run();
        }
    }

    /** Runs the task on the main thread after delay pulses, then every period pulses (0: once); returns its id. */
    public int schedule(Runnable task, long delay, long period) {
        int id = timerIds.incrementAndGet();
        execute(() -> timers.add(new Timer(id, task, period, new long[] {pulses + Math.max(1, delay)})));
        return id;
    }

    public void cancel(int id) {
        execute(() -> timers.removeIf(t -> t.id() == id));
    }

    /** Runs the task on the main thread soon, after what it is doing. */
    public void execute(Runnable task) {
        inbox.add(task);
    }

    /** Runs the call on the main thread and waits for its result. */
    public <T> T call(Callable<T> call) throws Exception {
        if (isMainThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        inbox.add(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : new IllegalStateException(e.getCause());
        }
    }

    public void shutdown() {
        running = false;
        thread.interrupt();
    }
}
