/*
 * Draws a background snapshot bitmap, rotated and scaled about the view's center, and swallows
 * every touch so that nothing underneath receives it. When clipping is on, only a band at the top
 * is drawn, and that band grows as the view is translated upward past a hidden offset that depends
 * on full-screen mode. Press and release are forwarded to the linked IconRecentsScrollView, which
 * then starts its go-home animation or resets.
 */
package com.vivo.upslide.recents.icon_recents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.vivo.upslide.utils.DimenUtils;

/**
 * Dummy ImageView to receive touch event and represent background snapshot.
 *
 */
public class IconRecentsDummyView extends ImageView {
    private boolean clip;
    private int viewWidth;
    private int viewHeight;
    private int hiddenTopOffset;
    private int hiddenBottomOffset;
    /**
     * Taken from the panel width and added into the hidden offset used when the device is not full
     * screen.
     */
    private int bottomInset;
    private float bitmapRotation;
    private float bitmapScale;
    private int centerX;
    private int centerY;
    private Paint paint;
    private Matrix matrix;
    private Bitmap bitmap;
    private IconRecentsScrollView scrollView;
    private DimenUtils deviceConfig;

    private boolean downEnough = false;

    public IconRecentsDummyView(Context context) {
        this(context, null);
    }

    public IconRecentsDummyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRecentsDummyView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconRecentsDummyView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Starts at 1 so the bitmap is drawn unscaled until setBitmapScale is called; the default
        // of 0 would shrink it to nothing.
        bitmapScale = 1;

        matrix = new Matrix();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);

        deviceConfig = DimenUtils.getInstance(context);

        bottomInset = deviceConfig.getPanelWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        viewWidth = w;
        viewHeight = h;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        // In full screen the bitmap is fully shown once the view is translated up by its whole
        // height; otherwise the view must also pass the inset and the collapsed height.
        hiddenTopOffset = -viewHeight;
        hiddenBottomOffset = -(viewHeight + bottomInset +
                deviceConfig.getCollapsedHeightIfHorizontal());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ImageView's own drawing is replaced here, so only the bitmap kept by setImageBitmap is
        // drawn.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        canvas.save();
        if (clip) {
            int hiddenOffset;
            if (deviceConfig.isFullScreen()) {
                hiddenOffset = hiddenTopOffset;
            } else {
                hiddenOffset = hiddenBottomOffset;
            }

            float translationY = getTranslationY();
            int top;
            // Example with height 1000 in full screen, where the offset is -1000: at translationY
            // 0 the top is max(-0.5, 0) = 0 and nothing shows; at -400 it is (int) 399.5 = 399
            // rows; below -1000 the whole height is drawn.
            if (translationY < hiddenOffset) {
                top = viewHeight;
            } else {
                top = (int) Math.max(hiddenOffset + viewHeight - translationY - 0.5f, 0);
            }

            canvas.clipRect(0, 0, getMeasuredWidth(), top);
        }

        // The matrix is reset each frame so rotation and scale do not build up across draws; both
        // are applied about the center, rotation first.
        matrix.reset();
        matrix.setRotate(bitmapRotation, centerX, centerY);
        matrix.postScale(bitmapScale, bitmapScale, centerX, centerY);

        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
    }

    public void setBitmapRotation(float rotation) {
        // Invalidates only on an actual change, which avoids redraws when callers repeat the same
        // value.
        if (bitmapRotation != rotation) {
            bitmapRotation = rotation;
            invalidate();
        }
    }

    public void setBitmapScale(float scale) {
        if (bitmapScale != scale) {
            bitmapScale = scale;
            invalidate();
        }
    }

    public void setClip(boolean clip) {
        if (clip != this.clip) {
            this.clip = clip;
            invalidate();
        }
    }

    public void setIconRecentsScrollView(IconRecentsScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setDownEnoughState(boolean downEnough) {
        this.downEnough = downEnough;
    }

    public boolean isDownEnough() {
        return downEnough;
    }

    public void notifyPressed() {
        if (scrollView != null) {
            scrollView.startGoHomeAnimation();
        }
    }

    public void notifyReleased() {
        if (scrollView != null) {
            scrollView.reset();
        }
    }
}
