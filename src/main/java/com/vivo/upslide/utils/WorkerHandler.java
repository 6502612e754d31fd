/*
 * Lazily creates one shared max-priority HandlerThread and a Handler on its looper, then returns
 * that same Handler on every later call. The method is synchronized, so concurrent first calls
 * create only one thread.
 */
package com.vivo.upslide.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkerHandler {
    private static HandlerThread workerThread = null;
    private static Handler workerHandler = null;
    private static int threadCount = 0;

    public synchronized static Handler getHandler() {
        // The name uses the count before it is incremented, so the first thread is
        // "UpSlideWorkerThread_0".
        final String threadName = "UpSlideWorkerThread_" + threadCount;
        if (workerThread == null) {
            workerThread = new HandlerThread(threadName);
            UpSlideLog.logDebug("UpSlideWorkerThread", "create StatusBarWorkerThread = " + threadName);
            workerThread.setPriority(Thread.MAX_PRIORITY);
            workerThread.start();
            threadCount++;
        }

        if (workerHandler == null) {
            workerHandler = new Handler(workerThread.getLooper());
            UpSlideLog.logDebug("UpSlideWorkerThread", "getHandler: sHandler = " + workerHandler.hashCode());
        }
        return workerHandler;
    }
}
