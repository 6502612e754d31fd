/*
 * Handles one edge swipe at a time through the down, move and up callbacks, deciding on release
 * whether to send a back key or first show a second-swipe hint. onTouchDown records the raw start
 * point and sets canTrigger only when no hint is showing, the transparent view wants the tip
 * arrow, and the current package is marked for accident prevention. A swipe that is far or fast
 * enough then either shows the hint, which a 3 s timer or the next swipe's move hides, or toggles
 * back. Orientations 1 and 2 also forward the gesture to the DisplayPanelController.
 */
package com.vivo.upslide.navigation.sideslide.gesture;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.sideslide.SideSlideTouchListener;
import com.vivo.upslide.navigation.sideslide.controller.DisplayPanelController;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * 处理后退手势滑动和二次侧滑手势处理逻辑
 */
public class BackGestureProcessor implements SideSlideTouchListener {

    private static final String TAG = "BackGestureProcessor";

    private VelocityTracker velocityTracker;

    private Context context;
    private UpSlideHelper upSlideHelper;
    private DisplayPanelController slideDriver;
    private float downRawX, downRawY;

    private boolean backTriggered;  // 二次侧滑手势提示
    private boolean moved;

    private float density;
    private boolean canTrigger;

    /**
     * 80 dp in pixels, for example 240 px at density 3.
     */
    private float triggerDistance;

    private Handler handler;

    /**
     * Posted for 3000 ms when the hint appears; cancelBackTrigger removes it when the hint is
     * hidden early.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            cancelBackTrigger();
        }
    };

    public  BackGestureProcessor(Context context,
                                 UpSlideHelper upSlideHelper, DisplayPanelController slideDriver) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        this.upSlideHelper = upSlideHelper;
        this.slideDriver = slideDriver;
        triggerDistance = context.getResources().getDisplayMetrics().density * 80.0F;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onTouchDown(int orientation, MotionEvent event) {
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        moved = false;
        NavigationConfiguration navigationConfig = NavigationConfiguration.getInstance(context);
        String pkg = UpSlideHelper.getCurrentPackage();
        // While a hint is showing this is false, so the next swipe's moves hide the hint and its
        // release sends back.
        canTrigger = !backTriggered
                && upSlideHelper.getTransparentView().shouldShowTipArrow(false)
                && navigationConfig.isPackagePreventingAccident(pkg);
        if (orientation == 1 || orientation == 2) {
            slideDriver.onSwipeProgress(orientation == 1, downRawX, downRawY);
        }
    }


    @Override
    public void onTouchUp(int orientation, MotionEvent event) {
        // Acts only after onTouchMove has set moved. The tracker is released after one evaluation,
        // so later calls see vel 0 and depend on distance alone.
        if (moved) {
            // Only horizontal distance from the down point counts toward the trigger.
            float deltaX = Math.abs(event.getRawX() - downRawX);
            boolean backByFling = false;
            float vel = 0;
            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
                // Pixels per second; a fling needs over 100 dp/s toward the screen centre, for
                // example above 300 px/s at density 3, positive for orientation 1 and negative
                // otherwise.
                velocityTracker.computeCurrentVelocity(1000);
                vel = velocityTracker.getXVelocity();
                if (orientation == 1) {
                    backByFling = vel > 100.0F * density;
                } else {
                    backByFling = vel < -100.0F * density;
                }
            }
            releaseVelocityTracker();

            UpSlideLog.logDebug(TAG, "onMotionUpOrCancel: distanceX=" + deltaX + " vel="+ vel);
            // Neither distance nor fling reached: only the panel gesture is ended below.
            if (deltaX < triggerDistance && !backByFling) {
                // pass,
            } else if (canTrigger) {
                startBackTrigger(orientation);
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        NavigationConfiguration.getInstance(context).toggleNavigationFunction(KeyEvent.KEYCODE_BACK);
                    }
                };
                if (context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横屏时返回操作延后250ms
                    handler.postDelayed(runnable, 250);
                } else {
                    runnable.run();
                }
            }
        }
        // Called on every release, moved or not, so the panel always gets the end of the gesture.
        if (orientation == 1 || orientation == 2) {
            slideDriver.endBackGestureToggle();
        }
    }

    @Override
    public void onTouchMove(int orientation, MotionEvent event) {
        if (!moved) {
            ensureVelocityTracker();
            moved = true;
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        // While no hint can be shown, moves go to the panel and any visible hint is hidden on each
        // move.
        if (!canTrigger) {
            if (orientation == 1 || orientation == 2) {
                slideDriver.dispatchTouchEvent(event);
            }
            cancelBackTrigger();
        }
    }

    private void startBackTrigger(int orientation) {
        // Guards against stacking a second hint and a second timer.
        if (!backTriggered) {
            backTriggered = true;
            slideDriver.showSideSlideSecondSwipeTip(orientation, downRawX, downRawY);
            handler.postDelayed(hideRunnable, 3000);
        }
    }

    private void cancelBackTrigger() {
        if (!backTriggered) {
            return;
        }
        backTriggered = false;
        slideDriver.hideSecondSwipeTip();
        // Removes the pending timer so it does not fire after an early hide.
        handler.removeCallbacks(hideRunnable);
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

}
