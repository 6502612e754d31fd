/*
 * Snaps a HorizontalScrollView so that, after the user lets go, its scroll offset lands on a
 * multiple of the first item's width. handleTouch receives the view's touch events. On release it
 * snaps at once if the scroller has stopped; otherwise it sets pendingSnap, and a later call to
 * snapIfIdle or snapIfPending runs the deferred snap. The scroller is read by reflection from the
 * view's private mScroller field, and if that fails isScrollFinished reports false.
 */
package com.vivo.upslide.utils;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import java.lang.reflect.Field;

public class ScrollSnapHelper {
    private HorizontalScrollView scrollView;
    private boolean pendingSnap = false;
    private Object scrollerObject;
    private OverScroller overScroller;

    public ScrollSnapHelper(HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
        try {
            // Any failure here is ignored and leaves both scroller fields null.
            Field declaredField = HorizontalScrollView.class.getDeclaredField("mScroller");
            declaredField.setAccessible(true);
            this.scrollerObject = declaredField.get(scrollView);
            // A typed reference avoids reflection when the object is an OverScroller; otherwise
            // isScrollFinished calls isFinished reflectively.
            if (this.scrollerObject instanceof OverScroller) {
                this.overScroller = (OverScroller) this.scrollerObject;
            }
        } catch (Exception ignored) {
        }
    }

    private boolean isScrollFinished() {
        // Defaults to false, so a scroller that can't be read counts as still moving and the snap
        // stays pending.
        boolean result = false;
        if (overScroller != null) {
            return overScroller.isFinished();
        }
        if (scrollerObject != null) {
            try {
                result = ReflectUtils.invokeTypedMethod(
                        scrollerObject,
                        boolean.class,
                        "isFinished",
                        new Class[0],
                        (Object[]) null);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    public void snapIfIdle() {
        if (isScrollFinished()) {
            snapIfPending();
        }
    }

    public void snapIfPending() {
        // Clears the flag before animating, so each release snaps at most once.
        if (pendingSnap) {
            pendingSnap = false;
            animateSnap();
        }
    }

    private void animateSnap() {
        // Expects the single child to be a ViewGroup whose first child's width serves as the width
        // of every item.
        if (scrollView.getChildCount() > 0) {
            ViewGroup content = (ViewGroup) scrollView.getChildAt(0);
            View childView = content.getChildAt(0);
            if (childView != null && childView.getWidth() != 0) {
                int scrollX = scrollView.getScrollX();
                // Rounds to the nearest item edge. With width 200 and scrollX 530, diff 130 is
                // over 100, so it becomes -70 and the target is 600. With scrollX 450, diff 50
                // gives a target of 400.
                int diff = scrollX % childView.getWidth();
                if (diff > childView.getWidth() / 2) {
                    diff -= childView.getWidth();
                }
                int finalScrollX = scrollX - diff;
                // Animates over 300 ms with deceleration and leaves the vertical scroll unchanged.
                ValueAnimator animator = ValueAnimator.ofInt(scrollView.getScrollX(), finalScrollX);
                animator.setDuration(300L);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animatedValue = (int) animation.getAnimatedValue();
                        scrollView.scrollTo(animatedValue, scrollView.getScrollY());
                    }
                });
                animator.start();
            }
        }
    }

    public void handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isScrollFinished()) {
                    pendingSnap = false;
                    animateSnap();
                } else {
                    pendingSnap = true;
                }
                break;
            // Any other action, such as a new down or move, cancels a pending snap so it can't
            // fire mid-gesture.
            default:
                pendingSnap = false;
        }
    }
}
