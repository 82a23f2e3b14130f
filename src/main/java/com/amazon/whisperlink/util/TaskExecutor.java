package com.amazon.whisperlink.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of worker threads. {@link #initialize(int)} does nothing while the pool runs and
 * makes a new pool after {@link #shutDown(long, long)}.
 */
public class TaskExecutor {
    private static final String TAG = "TaskExecutor";
    private final String name;
    private ThreadPoolExecutor executor;

    public TaskExecutor(String name) {
        this.name = name;
    }

    public synchronized void initialize(int threads) {
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    /**
     * @param threadFactory makes the threads, null for the named daemon threads
     * @param prestart      true to start all the threads now rather than with the first tasks
     */
    public synchronized void initialize(int threads, ThreadFactory threadFactory, boolean prestart) {
        initialize(threads);
        if (threadFactory != null) {
            executor.setThreadFactory(threadFactory);
        }
        if (prestart) {
            executor.prestartAllCoreThreads();
        }
    }

    public synchronized void execute(Runnable task) {
        if (executor == null || executor.isShutdown()) {
            throw new IllegalStateException(name + " is not initialized");
        }
        executor.execute(task);
    }

    /**
     * Drops the tasks still waiting, then queues this one.
     */
    public synchronized void clearQueueAndExecute(Runnable task) {
        if (executor != null) {
            executor.getQueue().clear();
        }
        execute(task);
    }

    public void shutDown(long timeoutBeforeForceMs, long totalTimeoutMs) {
        ThreadPoolExecutor pool;
        synchronized (this) {
            pool = executor;
        }
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(timeoutBeforeForceMs, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow();
                pool.awaitTermination(Math.max(0, totalTimeoutMs - timeoutBeforeForceMs), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.warning(TAG, "Interrupted while shutting down " + name);
            pool.shutdownNow();
        }
    }

    /**
     * A task whose work is in {@link #doRun()}.
     */
    public static abstract class Task implements Runnable {
        @Override
        public final void run() {
            doRun();
        }

        protected abstract void doRun();
    }
}
