/*
 * A ProgressBar clipped to a rounded rectangle whose progress the user sets by dragging
 * vertically. A down event records the start point and progress and schedules a long-press
 * message; moving past the touch slop cancels that message and starts a drag, during which each
 * move maps the vertical distance to progress and reports it to the seek-bar and scrub listeners;
 * up applies the last position and ends the drag. If the finger stays within the slop for 500 ms,
 * LongPressHandler calls the long-press listener with the progress recorded at down.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;

import com.vivo.upslide.R;

import java.lang.ref.WeakReference;

public class VivoProgressBar extends ProgressBar {
    // slide相关
    private LongPressHandler longPressHandler;

    private SeekBarChangeListener seekBarListener;
    private LongPressListener longPressListener;
    private ScrubListener scrubListener;

    private boolean pendingLongPress;
    private boolean dragging;

    /**
     * Progress when the finger went down; drag offsets are added to it and the long-press callback
     * receives it.
     */
    int progressAtDown;

    private int touchDownY;
    private int touchSlop;
    private float lastTouchY;

    /**
     * Divides the drag distance, so a scale of 2 needs twice the finger travel for the same
     * change.
     */
    private float scale = 1.0f;
    private Context context;
    private int cornerRadius;
    private int viewWidth;
    private int viewHeight;
    private Path clipPath;

    public VivoProgressBar(Context context) {
        this(context, null);
    }

    public VivoProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, com.android.internal.R.attr.progressBarStyle);
    }

    public VivoProgressBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public VivoProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        readAttributes(attrs);
        init();
    }

    /**
     * Reads the corner radius from attribute index 0, defaulting to 18 dp; without attrs, as with
     * the one-argument constructor, the radius stays 0 and the clip is a plain rectangle.
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            final float density = context.getResources().getDisplayMetrics().density;
            TypedArray array = context
                    .obtainStyledAttributes(attrs, R.styleable.VivoProgressBar);
            cornerRadius = array
                    .getDimensionPixelSize(0,
                            (int) (18.0f * density));
            array.recycle();
        }
    }

    private void init() {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        longPressHandler = new LongPressHandler(this);
        clipPath = new Path();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        // The path is rebuilt on each draw from the size recorded in onSizeChanged and reset
        // afterwards, so rounded rects don't pile up across frames.
        clipPath.addRoundRect(0, 0, viewWidth, viewHeight, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        clipPath.reset();
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    public void cancelLongPress() {
        if (longPressHandler != null && longPressHandler.hasMessages(LongPressHandler.WHAT_LONG_PRESS)) {
            longPressHandler.removeMessages(LongPressHandler.WHAT_LONG_PRESS);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A disabled bar declines the event; every other event, whatever its action, is reported
        // as handled.
        if (!isEnabled()) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = Math.round(event.getRawY());
                lastTouchY = event.getY();
                progressAtDown = getProgress();

                // Keeps the parent from taking over the vertical drag as its own scroll.
                disallowParentIntercept();

                pendingLongPress = true;

                // Any long press still queued from an earlier touch is dropped before a new one is
                // scheduled.
                cancelLongPress();
                longPressHandler.sendEmptyMessageDelayed(LongPressHandler.WHAT_LONG_PRESS, LongPressHandler.DURATION);
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateProgressFromTouch(event);
                } else {
                    // Slop is measured on raw Y from the down point; once it is passed, the drag
                    // starts and progress is applied at once over the whole distance, slop
                    // included.
                    float diffY = Math.abs(event.getRawY() - touchDownY);
                    if (diffY > touchSlop) {
                        onTouchEnd(event);
                        updateProgressFromTouch(event);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without applying the final position.
                if (dragging) {
                    stopDrag();
                } else {
                    cancelLongPress();
                }

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    updateProgressFromTouch(event);
                    stopDrag();
                } else {
                    cancelLongPress();
                }
                invalidate();
                break;
        }
        return true;
    }

    private void onTouchEnd(MotionEvent event) {
        pendingLongPress = false;
        cancelLongPress();
        startDrag();
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener l) {
        seekBarListener = l;
    }

    public void setOnLongPressListener(LongPressListener l) {
        longPressListener = l;
    }

    void startDrag() {
        dragging = true;
        if (seekBarListener != null) {
            seekBarListener.onStartTrackingTouch(this);
        }
    }

    void stopDrag() {
        dragging = false;
        if (seekBarListener != null) {
            seekBarListener.onStopTrackingTouch(this);
        }
    }

    private void disallowParentIntercept() {
        if (mParent != null) {
            mParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    private void updateProgressFromTouch(MotionEvent event) {
        int diffY = Math.round(event.getRawY());
        // Upward movement raises progress relative to the content width times scale: width 300, no
        // padding, scale 1, range 0..100, progressAtDown 40 and 75 px up give 0.25 * 100 + 40 =
        // 65.
        float progress = (touchDownY - diffY) / (float) ((getWidth() - mPaddingLeft - mPaddingRight) * scale);
        progress = progress * (getMax() - getMin()) + progressAtDown;
        // Clamped to 0..getMax(); the unrounded value goes on to the scrub listener as a fraction
        // of the range.
        if (progress < 0) {
            progress = 0;
        } else if (progress > getMax()) {
            progress = getMax();
        }
        applyProgress(Math.round(progress), true);
        notifyScrubProgress(event.getY(), progress / (getMax() - getMin()));
    }

    private void notifyScrubProgress(float newY, float fraction) {
        // Direction compares view-local Y with the previous event, while progress uses raw Y;
        // lastTouchY advances even with no listener set.
        final boolean movingUp = newY - lastTouchY < 0;
        if (scrubListener != null) {
            scrubListener.onScrub(movingUp, fraction);
        }
        lastTouchY = newY;
    }

    void applyProgress(int progress, boolean callListener) {
        setProgress(progress);
        if (seekBarListener != null) {
            // callListener is passed on as triggeredByUser; the drag always passes true.
            seekBarListener.onProgressChanged(this, progress, callListener);
        }
    }

    public static interface SeekBarChangeListener {
        void onProgressChanged(VivoProgressBar seekBar, int progress, boolean triggeredByUser);

        void onStartTrackingTouch(VivoProgressBar seekBar);

        void onStopTrackingTouch(VivoProgressBar seekBar);
    }

    public static interface ScrubListener {
        void onScrub(boolean movingUp, float fraction);
    }

    public static interface LongPressListener {
        void onLongPress(VivoProgressBar seekBar, int progressAtDown);
    }

    private static class LongPressHandler extends Handler {
        static final int DURATION = 500;
        static final int WHAT_LONG_PRESS = 10001;

        /**
         * A weak reference keeps a queued message from holding a discarded bar alive; the bar is
         * cast back to VivoProgressBar to reach its listener.
         */
        private WeakReference<ProgressBar> barRef;

        LongPressHandler(ProgressBar bar) {
            barRef = new WeakReference<>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            VivoProgressBar bar = (VivoProgressBar) barRef.get();
            if (bar == null) {
                return;
            }

            // Only the long-press message is acted on, and only when a listener is set.
            if (msg.what == WHAT_LONG_PRESS && bar.longPressListener != null) {
                bar.longPressListener.onLongPress(bar, bar.progressAtDown);
            }
        }
    }

    public void setListener(ScrubListener l) {
        scrubListener = l;
    }
}
