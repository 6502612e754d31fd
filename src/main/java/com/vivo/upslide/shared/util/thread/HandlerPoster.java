package com.vivo.upslide.shared.util.thread;

import android.os.Handler;

/**
 * Runs work on a handler's thread: at once when already there, else posted.
 */
public class HandlerPoster {
    public static void post(Handler handler, Runnable r) {
        if (handler.getLooper().isCurrentThread()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public static void postAtFront(Handler handler, Runnable r) {
        if (handler.getLooper().isCurrentThread()) {
            r.run();
        } else {
            handler.postAtFrontOfQueue(r);
        }
    }
}
