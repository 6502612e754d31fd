/*
 * Draws the srcRect region of a bitmap scaled into dstRect, using one paint that carries whatever
 * alpha and color filter were set on the drawable.
 */
package com.vivo.upslide.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CroppedBitmapDrawable extends Drawable {

    private Rect srcRect;
    private Rect dstRect;
    private Bitmap bitmap;
    private Paint paint;

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

    /**
     * OPAQUE is reported whatever alpha setAlpha has put on the paint.
     */
    @Override public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
