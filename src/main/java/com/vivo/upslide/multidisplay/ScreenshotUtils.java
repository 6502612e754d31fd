package com.vivo.upslide.multidisplay;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.SurfaceControl;

import java.lang.reflect.Method;

public class ScreenshotUtils {
    /**
     * Display 0 uses the public SurfaceControl.screenshot; any other id goes through the reflected
     * nativeScreenshot with that display's token. Returns null if capture fails; exceptions are
     * printed, not thrown.
     */
    public static Bitmap captureScreenshot(int displayId, Rect crop, int width, int height,
            int minLayer, int maxLayer, boolean useIdentityTransform, int rotation) {
        Bitmap bitmap = null;
        if (displayId == 0) {
            bitmap = SurfaceControl.screenshot(crop, width, height,
                    minLayer, maxLayer, useIdentityTransform, rotation);
        } else {
            try {
                IBinder displayToken = SurfaceControl.getBuiltInDisplay(displayId);
                Method screenShot = SurfaceControl.class.getDeclaredMethod("nativeScreenshot", IBinder.class, Rect.class, int.class, int.class, int.class,
                        int.class, boolean.class, boolean.class, int.class);
                if (screenShot != null) {
                    screenShot.setAccessible(true);
                    bitmap = (Bitmap) screenShot.invoke(null, (Object) displayToken, (Object) crop, (Object) width, (Object) height, (Object) minLayer, (Object) maxLayer, (Object) false, (Object) useIdentityTransform, (Object) rotation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
