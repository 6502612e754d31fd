/*
 * Lazily created singleton that owns one RenderScript context and one intrinsic blur script, takes
 * screenshots of the focused display and blurs bitmaps in place. captureBlurSource returns a
 * software copy of a screenshot sized by a scale factor, and blurBitmap scales a bitmap and then
 * blurs it. Screen size is cached from DimenUtils in the constructor and refreshed when
 * setRotation sees a new value. getInstance does no locking.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.multidisplay.ScreenshotUtils;
import com.vivo.upslide.multidisplay.backtoolbar.BackToolbarUtils;

import java.io.File;
import java.lang.reflect.Method;

public class BlurManager {
    /**
     * Created on the first getInstance call; the Context of that call supplies the application
     * context used from then on.
     */
    private static BlurManager instance = null;

    private Context appContext = null;
    private Resources resources = null;

    private RenderScript renderScript = null;
    private ScriptIntrinsicBlur blurScript = null;

    /**
     * These defaults are replaced in the constructor by values from the display metrics and
     * DimenUtils.
     */
    private float density = 3.0f;
    /**
     * Set to three times the display density, so density 2.75 gives 8.25.
     */
    private float scaledRadius = 9.0f;
    private int rotation = 0;
    private int screenWidth = 1080;
    private int screenHeight = 1920;

    private BlurManager(Context context) {
        // Holding the application context keeps the long-lived singleton from retaining an
        // Activity.
        appContext = context.getApplicationContext();
        resources = appContext.getResources();
        density = resources.getDisplayMetrics().density;
        scaledRadius = density * 3.0f;

        if (renderScript == null) {
            // The disk cache is set up before RenderScript.create, so the new context can find the
            // code cache directory.
            enableRenderScriptDiskCache(context);
            renderScript = RenderScript.create(appContext);
            renderScript.setMessageHandler(new RenderScript.RSMessageHandler());
        }
        if (blurScript == null) {
            // U8_4 is four 8-bit channels per pixel, matching ARGB_8888 bitmaps handed to
            // blurWithRenderScript.
            blurScript =
                    ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        }

        screenWidth = DimenUtils.getInstance(appContext).getDisplayWidth();
        screenHeight = DimenUtils.getInstance(appContext).getDisplayHeight();
    }

    public static BlurManager getInstance(Context context) {
        if (instance == null) {
            instance = new BlurManager(context);
        }
        return instance;
    }


    public void setRotation(int rotation) {
        // Rotation 2 is stored as 0; a later call with 2 therefore still differs from the stored
        // value and refreshes the screen size again.
        if (this.rotation != rotation) {
            this.rotation = rotation;
            if (this.rotation == 2) {
                this.rotation = 0;
            }
            updateScreenSize();
        }
    }

    private void updateScreenSize() {
        screenWidth = DimenUtils.getInstance(appContext).getDisplayWidth();
        screenHeight = DimenUtils.getInstance(appContext).getDisplayHeight();
    }


    public Bitmap captureBlurSource(Rect bounds, float scaleFactor, int maxLayer,
                                    int defaultDisplay) {
        final String TAG = "BlurManager";
        long shotTime = SystemClock.currentThreadTimeMillis();
        // Output size is the cached screen size divided by scaleFactor; 1080x1920 with a factor of
        // 4 gives 270x480.
        int width = (int) (screenWidth / scaleFactor);
        int height = (int) (screenHeight / scaleFactor);

        // A null bounds is replaced with an empty Rect, so the calls below always receive a Rect
        // object.
        if (bounds == null) {
            bounds = new Rect();
        }

        DisplayUtils displayUtils = DisplayUtils.getInstance(appContext);
        int focusedDisplayId = displayUtils.getFocusedDisplayId();
        Bitmap bmp;

        // -1 means capture the focused display as it is; any other value is taken as a rotation
        // code for the capture.
        if (defaultDisplay == -1) {
            //满足条件时以传入的bounds尺寸为准
            if (displayUtils.isSecondaryDisplayPresent() && focusedDisplayId == 4096) {
                if (BackToolbarUtils.adjustBounds(bounds, rotation)) {
                    width = (int) (bounds.width() / scaleFactor);
                    height = (int) (bounds.height() / scaleFactor);
                }
            }

            // The smaller dimension is always passed first and the larger second: a 480x270
            // request is passed as 270, 480.
            if (width > height) {
                bmp = ScreenshotUtils.captureScreenshot(
                        displayUtils.getPhysicalDisplayId(focusedDisplayId), bounds, height, width,
                        0, maxLayer, false, 0);
            } else {
                bmp = ScreenshotUtils.captureScreenshot(
                        displayUtils.getPhysicalDisplayId(focusedDisplayId), bounds, width, height,
                        0, maxLayer, false, 0);
            }
        } else {
            // Codes 1 and 3 are swapped before capture; 0, 2 and any other value pass through
            // unchanged.
            int rotation = defaultDisplay;
            if (defaultDisplay == 1) {
                rotation = 3;
            } else if (defaultDisplay == 3) {
                rotation = 1;
            }

            bmp = ScreenshotUtils.captureScreenshot(
                    displayUtils.getPhysicalDisplayId(focusedDisplayId), bounds, width, height,
                    0, maxLayer, false, rotation);
        }

        Bitmap bitmap = null;
        if (bmp != null) {
            try {
                // HARDWARE bitmaps cannot have their pixels read or be used as a RenderScript
                // input, so they are copied to immutable ARGB_8888; other configs are copied
                // mutable in their own config.
                if (bmp.getConfig() == Bitmap.Config.HARDWARE) {
                    bitmap = bmp.copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    bitmap = bmp.copy(bmp.getConfig(), true);
                }
            } catch (Exception e) {
            }
            // The original screenshot goes to BitmapRecycler for later recycling; the caller only
            // ever gets the copy.
            BitmapRecycler.getInstance(appContext).recycleLater(bmp);
        }

        // currentThreadTimeMillis counts CPU time spent by this thread, not wall-clock time, so
        // time spent waiting during capture is not included.
        shotTime = SystemClock.currentThreadTimeMillis() - shotTime;
        UpSlideLog.logInfo(TAG, "shot time: " + shotTime + " ms");

        return bitmap;
    }

    /**
     * Blurs in place: the bitmap is loaded into an input allocation, blurred into an output of the
     * same type and copied back. ScriptIntrinsicBlur accepts radii above 0 up to 25; a radius
     * outside that range throws, and that exception, like any other here, makes the method return
     * null.
     */
    private Bitmap blurWithRenderScript(Bitmap bitmap, int blurRadius) {
        if (renderScript != null) {
            try {
                Allocation input = Allocation.createFromBitmap(
                        renderScript, bitmap);
                Allocation output = Allocation.createTyped(
                        renderScript, input.getType());
                blurScript.setRadius(blurRadius);
                blurScript.setInput(input);
                blurScript.forEach(output);
                output.copyTo(bitmap);
                input.destroy();
                output.destroy();
            } catch (Exception e) {
                UpSlideLog.logError("BlurManager", "doBlurByRenderScript failed.");
                e.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * 只做模糊
     *
     * @param bitmap     需要的模糊图
     * @param scale      模糊的缩放比例
     * @param blurRadius 模糊半径
     * @return scale缩放并且模糊后的位图
     */
    public Bitmap blurBitmap(Bitmap bitmap, float scale, int blurRadius) {
        if (bitmap == null) {
            return null;
        }

        //缩放
        Matrix matrix = new Matrix();
        // Same factor on both axes with filtering; 1080x1920 at 0.25 gives about 270x480.
        matrix.postScale(scale, scale);
        Bitmap scaledBmp = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        long startTime = SystemClock.elapsedRealtime();
        // scaledBmp is blurred in place, and that same bitmap is what the method returns.
        blurWithRenderScript(scaledBmp, blurRadius);
        long cost = SystemClock.elapsedRealtime() - startTime;
        UpSlideLog.logDebug("BlurManager", "doBlur >>> cost " + cost + " ms");
        return scaledBmp;
    }


    /**
     * Calls the setupDiskCache method of the platform's RenderScriptCacheDir class by reflection,
     * with the app's code cache directory. Any failure, such as the class or method being absent,
     * is ignored, and RenderScript is then created without that call.
     */
    private static void enableRenderScriptDiskCache(Context context) {
        try {
            Class<?> cache = Class.forName("android.renderscript.RenderScriptCacheDir");
            Method setupDiskCache = cache.getMethod("setupDiskCache", File.class);
            setupDiskCache.invoke(null, context.getCodeCacheDir());
        } catch (Exception e) {
        }
    }

}
