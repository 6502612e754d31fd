/*
 * Draws a bitmap as an anti-aliased circle through a clamped bitmap shader and, between start and
 * stop, spins it by redrawing at a growing angle. start creates a TimeAnimator whose per-frame
 * callback bumps angle and calls invalidateSelf, so draw picks up the new angle on the next pass;
 * stop cancels and drops that animator.
 */
package com.vivo.upslide.ui;

import android.animation.TimeAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Circular image that rotates while started.
 */
public class RotatingCircleDrawable extends Drawable {

    private float radius;
    private int size;
    private Bitmap bitmap;
    private Paint paint;

    protected Float angle = 0f;
    private TimeAnimator animator;

    public RotatingCircleDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
        // The circle fits the shorter side: a 200x120 bitmap gives size 120 and radius 60, so only
        // its top-left 120x120 square shows.
        size = Math.min(this.bitmap.getWidth(), this.bitmap.getHeight());
        radius = size / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = canvas.save();
        // Rotation is about the circle's centre, and the save/restore pair keeps it from leaking
        // into later drawing on the same canvas.
        canvas.rotate(angle.floatValue(), radius, radius);
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.restoreToCount(saveCount);
    }

    @Override public int getIntrinsicWidth() {
        return size;
    }

    @Override public int getIntrinsicHeight() {
        return size;
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public void start() {
        // Stopping first leaves at most one animator ticking.
        stop();
        animator = new TimeAnimator();
        angle = 15f;
        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                if (angle > 360) {
                    angle = 15f;
                }
                invalidateSelf();
                angle = angle + 15;
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public boolean isSpinning() {
        return animator == null ? false : animator.isStarted();
    }
}
