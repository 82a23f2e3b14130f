package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {

    // One daemon thread, so work runs in the order it was handed over
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WhisperLinkWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runInWorker(Runnable runnable) {
        worker.execute(runnable);
    }
}
