package com.vivo.upslide.multidisplay;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.RemoteException;
import android.view.WindowManagerGlobal;
import android.window.ScreenCapture;

public class ScreenshotUtils {
    /**
     * Display 0 is captured directly; any other id inside a try. Returns null if capture fails;
     * exceptions are printed, not thrown.
     */
    public static Bitmap captureScreenshot(int displayId, Rect crop, int width, int height,
            int minLayer, int maxLayer, boolean useIdentityTransform, int rotation) {
        Bitmap bitmap = null;
        if (displayId == 0) {
            bitmap = captureDisplay(displayId, crop, width, height);
        } else {
            try {
                bitmap = captureDisplay(displayId, crop, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Android 15 captures a display through the window manager; the crop is scaled to width x
     * height. Layer range and rotation have no counterpart there.
     */
    private static Bitmap captureDisplay(int displayId, Rect crop, int width, int height) {
        ScreenCapture.CaptureArgs.Builder<?> builder = new ScreenCapture.CaptureArgs.Builder<>();
        if (crop != null && !crop.isEmpty()) {
            builder.setSourceCrop(crop);
            if (width > 0 && height > 0) {
                builder.setFrameScale((float) width / crop.width(), (float) height / crop.height());
            }
        }
        ScreenCapture.SynchronousScreenCaptureListener listener = ScreenCapture.createSyncCaptureListener();
        try {
            WindowManagerGlobal.getWindowManagerService().captureDisplay(displayId, builder.build(), listener);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        ScreenCapture.ScreenshotHardwareBuffer buffer = listener.getBuffer();
        return buffer != null ? buffer.asBitmap() : null;
    }
}
