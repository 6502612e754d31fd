/*
 * Holds one shared fixed pool of two worker threads, reached through getInstance; at most two
 * submitted Runnables run at once and the rest wait in the pool's queue.
 */
package com.vivo.upslide.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 耗时任务线程池
 *
 */
public class BackgroundExecutor {

    private static final BackgroundExecutor instance = new BackgroundExecutor();

    private final ExecutorService executor;

    /**
     * The constructor is public, so each extra instance creates its own two-thread pool apart from
     * the shared one.
     */
    public BackgroundExecutor() {
        executor = Executors.newFixedThreadPool(2);
    }

    // 获取自身实例
    public static BackgroundExecutor getInstance() {
        return instance;
    }

    // 提交任务
    public Future<?> submit(Runnable r){
       // The returned Future lets a caller wait for or cancel the task; an exception thrown by the
       // Runnable is held in that Future.
       return executor.submit(r);
    }

}
