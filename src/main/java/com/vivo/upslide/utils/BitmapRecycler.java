/*
 * Defers Bitmap.recycle() to one background HandlerThread, so callers hand off a bitmap instead of
 * recycling it themselves. getInstance lazily builds one shared instance, and its constructor
 * starts the thread and binds a Handler to it. recycleLater then posts each bitmap as a message
 * with what = 0, and the handler recycles the bitmaps one at a time in the order they were posted.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class BitmapRecycler {
    /**
     * Created on the first getInstance call; the Context passed on any later call is ignored.
     */
    private static BitmapRecycler instance = null;

    private Context context = null;
    private HandlerThread releaseThread = null;
    private Handler releaseHandler = null;

    /**
     * Construction Method
     */
    private BitmapRecycler(Context context) {
        this.context = context;
        // recycleLater posts straight to releaseHandler, so the thread and handler have to exist
        // before any caller can get the instance.
        startReleaseThread();
    }

    /**
     * Start Recycle Thread
     */
    private void startReleaseThread() {
        releaseThread = new HandlerThread("ResourceSettingsManager:ReleaseResourceThread");
        releaseThread.start();

        releaseHandler = new Handler(releaseThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    // Recycle Bitmap
                    case 0:
                        // Messages with any other payload type are dropped without action.
                        if (msg.obj instanceof Bitmap) {
                            Bitmap bitmap = (Bitmap) msg.obj;

                            // Recycle
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Get instance
     */
    public static BitmapRecycler getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapRecycler(context);
        }
        return instance;
    }

    /**
     * Recycle Bitmap Later
     */
    public void recycleLater(Bitmap bitmap) {
        // A null bitmap is skipped, so no message is queued for it.
        if (bitmap != null) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = bitmap;
            releaseHandler.sendMessage(msg);
        }
    }
}
