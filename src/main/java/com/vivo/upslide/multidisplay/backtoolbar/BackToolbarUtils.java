/*
 * Keeps the back-screen toolbar's two position settings cached and uses them to rewrite a window
 * rectangle for the display with id 4096. init must run once first: it stores the application
 * context, reads both settings and registers observers that refresh the cached values on the main
 * thread when either setting changes. adjustBounds then picks a full-height strip as wide as the
 * scaled data width. It places the strip at the left edge, the right edge or the centre, depending
 * on rotation and the cached position, and writes it into the caller's Rect.
 */
package com.vivo.upslide.multidisplay.backtoolbar;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.utils.UpSlideLog;

public class BackToolbarUtils {

    private static final String TAG = "BackToolbarUtils";

    /**
     * Set on the first init call, so later calls return at once and the observers are registered
     * only once.
     */
    private static boolean initialized = false;

    private static Context appContext;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Cached copies of the two settings; written by init and by the observers on the main looper,
     * read by adjustBounds.
     */
    private static int verticalPosition;
    private static int horizontalPosition;

    /**
     * Re-reads the stored setting instead of using the uri, so the cache holds the current value
     * after each notification.
     */
    private static ContentObserver verticalObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            verticalPosition = BackToolbarSettings.getVerticalPosition(appContext);
            UpSlideLog.logInfo(TAG, "backtoolbar >> V: " + verticalPosition);
        }
    };

    private static ContentObserver horizontalObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            horizontalPosition = BackToolbarSettings.getHorizontalPosition(appContext);
            UpSlideLog.logInfo(TAG, "backtoolbar >> H: " + horizontalPosition);
        }
    };

    /**
     * Until this runs appContext stays null and adjustBounds returns false for every rect.
     */
    public static void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        // The application context is kept because it lives in a static field shared by all
        // callers.
        appContext = context.getApplicationContext();
        verticalPosition = BackToolbarSettings.getVerticalPosition(appContext);
        horizontalPosition = BackToolbarSettings.getHorizontalPosition(appContext);

        // notifyForDescendants is true, so changes under the setting's uri are reported as well.
        appContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(BackToolbarSettings.verticalPosKey), true, verticalObserver);
        appContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(BackToolbarSettings.horizontalPosKey), true, horizontalObserver);
    }

    /**
     * Overwrites rect in place and returns true only when it was changed; it returns false with
     * rect untouched when rect is null, init has not run, the focused display is not 4096, or the
     * display has no letterbox.
     */
    public static boolean adjustBounds(Rect rect, int rotation) {
        if (rect == null) {
            return false;
        }

        if (appContext == null) {
            return false;
        }

        final DisplayUtils displayUtils = DisplayUtils.getInstance(appContext);
        final int focusedDisplayId = displayUtils.getFocusedDisplayId();
        if (focusedDisplayId != 4096) {
            return false;
        }

        if (!displayUtils.hasLetterBox()) {
            return false;
        }

        UpSlideLog.logDebug(TAG,
                "adjustBounds >> rect: " + rect + ", rotation: " + rotation +
                        ", posV: " + verticalPosition +
                        ", posH: " + horizontalPosition);

        final float scale = displayUtils.getSecondaryScaleRatio();
        final int dataWidth = displayUtils.getDataWidth(4096);
        final int dataHeight = displayUtils.getDataHeight(4096);
        // Worked example: dataWidth 1000 and scale 0.8 give scaledDataWidth 800; the strip is then
        // 200..1000 (right), 0..800 (left) or 100..900 (centre), and every case spans
        // 0..dataHeight vertically.
        float scaledDataWidth = scale * dataWidth;

        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                // In rotations 0 and 180, vertical position 0 puts the strip at the right edge, 1
                // (the setting's default) at the left edge, and any other value centres it.
                if (verticalPosition == 0) {
                    rect.left = (int) (dataWidth - scaledDataWidth);
                    rect.right = dataWidth;
                    rect.top = 0;
                    rect.bottom = dataHeight;
                } else if (verticalPosition == 1) {
                    rect.left = 0;
                    rect.right = (int) (scaledDataWidth);
                    rect.top = 0;
                    rect.bottom = dataHeight;
                } else {
                    rect.left = (int) ((dataWidth - scaledDataWidth) / 2);
                    rect.right = (int) ((dataWidth + scaledDataWidth) / 2);
                    rect.top = 0;
                    rect.bottom = dataHeight;
                }
                break;
            // Horizontal position 0 puts the strip at the right edge here; any other value centres
            // it.
            case Surface.ROTATION_90:
                if (horizontalPosition == 0) {
                    rect.left = (int) (dataWidth - scaledDataWidth);
                    rect.right = dataWidth;
                    rect.top = 0;
                    rect.bottom = dataHeight;
                } else {
                    rect.left = (int) ((dataWidth - scaledDataWidth) / 2);
                    rect.right = (int) ((dataWidth + scaledDataWidth) / 2);
                    rect.top = 0;
                    rect.bottom = dataHeight;
                }
                break;
            // Covers ROTATION_270 and any other value; here horizontal position 0 puts the strip
            // at the left edge, the mirror of the 90-degree case.
            default:
                if (horizontalPosition == 0) {
                    rect.left = 0;
                    rect.right = (int) (scaledDataWidth);
                    rect.top = 0;
                    rect.bottom = dataHeight;
                } else {
                    rect.left = (int) ((dataWidth - scaledDataWidth) / 2);
                    rect.right = (int) ((dataWidth + scaledDataWidth) / 2);
                    rect.top = 0;
                    rect.bottom = dataHeight;
                }
                break;
        }

        UpSlideLog.logDebug(TAG, "after adjustBounds >> rect: " + rect);
        return true;
    }
}
