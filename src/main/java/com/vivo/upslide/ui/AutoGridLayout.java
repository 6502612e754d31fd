/*
 * Grid layout that scrolls its content vertically with its own touch handling. Content height is
 * set from the child count assuming two items per row. Moves past the touch slop scroll with the
 * finger and are clamped to the edges. On lift, the tracked velocity goes to flingOrSettle, which
 * either springs an out-of-range scroll back or flings through the OverScroller. computeScroll
 * then advances the scroller each frame.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.GridLayout;
import android.widget.OverScroller;

import com.vivo.upslide.R;

/**
 * 用于快捷开关编辑界面的网格布局，可滑动。
 */
public class AutoGridLayout extends GridLayout {

    /**
     * Total height of all rows; scrolling is possible only while this exceeds the view height.
     */
    private int contentHeight;
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int itemWidth;
    private int itemHeight;
    private int touchSlop;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Pixels a fling may pass beyond the ends before the scroller pulls back.
     */
    private int overscrollY = 50;

    public AutoGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        loadDimens(context);
        // Eases flings and settle animations along this curve.
        scroller = new OverScroller(context,
                new PathInterpolator(0.159f, 0.004f, 0.101f, 0.988f));
    }

    private void loadDimens(Context context) {
        itemWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_edit_item_width);
        itemHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.vivo_upslide_shortcut_edit_item_height);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never steals touches from children; this layout scrolls only from touches that reach its
        // own onTouchEvent.
        return false;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        final int count = getChildCount();
        // Example: 5 children give 5/2 + 5%2 = 3 rows, times itemHeight.
        contentHeight = (count / 2 + count % 2) * itemHeight;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        final int count = getChildCount();
        contentHeight = (count / 2 + count % 2) * itemHeight;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Returns true while an animation runs; invalidate schedules the next frame, which calls
        // this method again.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ensureVelocityTracker();
        // Every event, including the final up, feeds the tracker before the switch.
        velocityTracker.addMovement(event);

        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // lastX and lastY are stored after every event, so the first move is measured from
                // the down position.
                final int deltaX = (int) (x - lastX);
                final int deltaY = (int) (y - lastY);

                int distanceX = (int) Math.abs(x - downX);
                int distanceY = (int) Math.abs(y - downY);
                int scrollX = 0;
                int scrollY = 0;
                int height = getHeight();
                // Scrolling starts only after the finger passes the slop on either axis, and only
                // when the content is taller than the view.
                if ((distanceX > touchSlop || distanceY > touchSlop)
                        && contentHeight - height > 0) {
                    scrollY = getScrollY();
                    if (isInRange(scrollY)) {
                        // clamp the move to the top or bottom edge
                        if (!isAboveTop(scrollY - deltaY)) {
                            if (isBelowBottom(scrollY - deltaY)) {
                                scrollY = scrollY - (contentHeight - height);
                            } else {
                                scrollY = deltaY;
                            }
                        }
                        scrollBy(scrollX, -scrollY);
                    } else {
                        // Already outside the range, for example after an overscrolled fling: any
                        // move snaps to the nearest edge, 0 above the top or the maximum below the
                        // bottom.
                        int befScrollY = scrollY;
                        if (!isAboveTop(befScrollY)) {
                            if (isBelowBottom(befScrollY)) {
                                scrollY = scrollY - (contentHeight - height);
                            } else {
                                scrollY = deltaY;
                            }
                        }
                        scrollBy(scrollX, -scrollY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second; negated so an upward swipe, which has negative y
                // velocity, scrolls the content further down.
                velocityTracker.computeCurrentVelocity(1000);
                final float velocity = -velocityTracker.getYVelocity();
                flingOrSettle(velocity);
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean isInRange(int y) {
        return !(isAboveTop(y) || isBelowBottom(y));
    }

    private boolean isAboveTop(int y) {
        return y < 0;
    }

    private boolean isBelowBottom(int y) {
        return y > contentHeight - getHeight();
    }

    private void flingOrSettle(float velocity) {
        // Content shorter than the view has nothing to fling or settle.
        if ((contentHeight - getHeight()) < 0) {
            return;
        }
        int height = Math.max(0, contentHeight - getHeight());
        // Out of range springs back to the nearest edge over 320 ms; for example, scrollY -40
        // scrolls by +40 to reach 0.
        if (getScrollY() < 0) {
            scroller.startScroll(0, getScrollY(), 0, -getScrollY(), 320);
        } else if (getScrollY() > height) {
            scroller.startScroll(0, getScrollY(), 0, height - getScrollY(), 320);
        } else {
            // In range: flings between 0 and the maximum scroll, allowing overscrollY pixels past
            // either end.
            scroller.fling(0, getScrollY(), 0, (int) velocity, 0, 0, 0, height, 0, overscrollY);
        }
        // Starts the computeScroll loop that applies the scroller's positions.
        invalidate();
    }
}
