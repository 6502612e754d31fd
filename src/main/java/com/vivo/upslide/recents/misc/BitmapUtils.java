package com.vivo.upslide.recents.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;

import com.vivo.upslide.utils.BlurManager;
import com.vivo.upslide.utils.DimenUtils;

public class BitmapUtils {
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        BlurManager manager = BlurManager.getInstance(context);
        return manager.blurBitmap(bitmap, 0.8f, radius);
    }

    /**
     * Returns a new bitmap in the requested config with b drawn at 0,0, leaving b untouched. A
     * hardware bitmap is first copied to a mutable ARGB_8888 one, which is recycled after drawing.
     */
    public static Bitmap copyBitmap(Bitmap b, Bitmap.Config config) {
        // Copy a hardware bitmap first so it can be drawn into a software bitmap
        Bitmap swBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), config);
        Bitmap hwBitmap = b.getConfig() == Bitmap.Config.HARDWARE ? b.copy(Bitmap.Config.ARGB_8888, true) : null;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        // Draw the bitmap into the swBitmap
        Canvas c = new Canvas(swBitmap);
        c.drawBitmap(hwBitmap != null ? hwBitmap : b, 0, 0, p);

        // Recycle any hardware bitmap copy
        if (hwBitmap != null) {
            hwBitmap.recycle();
        }

        return swBitmap;
    }

    /**
     * Rotates the bitmap back from the given orientation and crops it to the source rect,
     * scaled from display width to bitmap width. Returns the original bitmap if the
     * scaled rect is empty or does not fit.
     */
    public static Bitmap rotateAndCrop(Context context, Bitmap bm, Rect sourceCrop, int originalOrientation) {
        if (bm != null && sourceCrop != null) {
            int bmWidth = bm.getWidth();
            int bmHeight = bm.getHeight();

            Matrix m;
            float degrees = 0f;
            // Turns the image back from its capture orientation: ROTATION_90 rotates by 270,
            // ROTATION_270 by 90. Any other value, including ROTATION_0, leaves degrees at 0.
            switch (originalOrientation) {
                case Surface.ROTATION_90:
                    degrees = 270;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 90;
                    break;
            }
            m = new Matrix();
            // bmWidth / 2 is integer division before the cast, so an odd size puts the pivot half
            // a pixel short.
            m.setRotate(degrees, (float) (bmWidth / 2), (float) (bmHeight / 2));
            Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, m, true);

            // Scale the thumbnail crop back into bitmap crop
            float displayWidth = DimenUtils.getInstance(context).getDisplayWidth();
            // Crop coordinates are in display pixels. With display width 1080 and rotated width
            // 540, scale is 0.5, so (100, 200, 500, 600) becomes (50, 100, 250, 300).
            float scale = rotated.getWidth() / displayWidth;
            Rect scaledOriginalRect = new Rect(
                    (int) (sourceCrop.left * scale),
                    (int) (sourceCrop.top * scale),
                    (int) (sourceCrop.right * scale),
                    (int) (sourceCrop.bottom * scale));
            Rect bitmapRect = new Rect(0, 0, rotated.getWidth(), rotated.getHeight());
            // Crops only when the scaled rect is non-empty and fully inside the rotated bitmap.
            // Otherwise the unrotated input bm is returned, not the rotated copy.
            if (bitmapRect.contains(scaledOriginalRect) && scaledOriginalRect.width() > 0
                    && scaledOriginalRect.height() > 0) {
                Bitmap cropped = Bitmap.createBitmap(rotated, scaledOriginalRect.left,
                        scaledOriginalRect.top, scaledOriginalRect.width(),
                        scaledOriginalRect.height());
                return cropped;
            }
        }

        return bm;
    }

    /**
     * Returns a weighted sum of the three channels in 0..255; alpha is ignored.
     */
    public static int luminance(int color) {
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;
        return (int) (green * 0.59 + (blue * 0.11 + red * 0.3));
    }
}
