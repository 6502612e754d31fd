/*
 * Runs submitted tasks one at a time, in submission order, on one background thread that is shared
 * through a lazily created instance.
 */
package com.vivo.upslide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BackgroundExecutor {

    private static BackgroundExecutor instance = null;

    /**
     * A single worker thread means a long task delays every task queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BackgroundExecutor() {
    }

    public Future<?> submitTask(Runnable task) {
        return executor.submit(task);
    }

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            synchronized (BackgroundExecutor.class) {
                // The check is repeated under the class lock so two threads that both passed the
                // first check create only one instance.
                if (instance == null) {
                    instance = new BackgroundExecutor();
                }
            }
        }
        return instance;
    }
}
