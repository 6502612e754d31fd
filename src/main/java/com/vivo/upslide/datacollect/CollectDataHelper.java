/*
 * Keeps one process-wide helper that owns a CollectDataUtils writer and a background HandlerThread
 * with a CollectHandler bound to its looper. collect writes at once on the caller's thread. post
 * queues any Runnable onto the background thread. A message whose what is WHAT_COLLECT and whose
 * obj is a DataModel is also written on that thread when it reaches the handler.
 */
package com.vivo.upslide.datacollect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

public class CollectDataHelper {
    private static CollectDataHelper instance;
    private HandlerThread collectThread;
    private final int WHAT_COLLECT = 1000;

    private CollectDataUtils utils;
    private Handler handler;

    /**
     * Runs on the collect thread's looper. Only WHAT_COLLECT with a DataModel payload leads to a
     * write; a null obj, any other payload and any other what are dropped.
     */
    class CollectHandler extends Handler {
        public CollectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case WHAT_COLLECT:
                    if (message.obj instanceof CollectDataUtils.DataModel) {
                        writeModel((CollectDataUtils.DataModel) message.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private CollectDataHelper(Context context) {
        this.utils = new CollectDataUtils(context);
        startThread();
    }

    /**
     * Uses double-checked creation. The context is used only by the first call; later callers get
     * the existing instance whatever context they pass.
     */
    public static CollectDataHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (CollectDataHelper.class) {
                if (instance == null)
                    instance = new CollectDataHelper(context);
            }
        }
        return instance;
    }

    private void startThread() {
        this.collectThread = new HandlerThread("CollectData:Thread");
        this.collectThread.start();
        // getLooper waits until the started thread has its looper, so the handler is ready before
        // the constructor returns and post can be called at once.
        handler = new CollectHandler(this.collectThread.getLooper());
    }

    private void writeModel(CollectDataUtils.DataModel dataModel) {
        this.utils.writeData(dataModel.eventId, dataModel.label, dataModel.params);
    }

    public void collect(String eventId, String label, HashMap<String, String> params) {
        // Not routed through the handler: the write and any error logging happen synchronously on
        // the calling thread.
        utils.writeData(eventId, label, params);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
