package com.vivo.upslide.navigation.home;

import android.app.ActivityTaskManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.IRecentsAnimationController;
import android.view.IRecentsAnimationRunner;
import android.view.MotionEvent;
import android.view.RemoteAnimationTarget;
import android.view.VelocityTracker;
import android.window.TaskSnapshot;

import com.vivo.upslide.shared.system.AppTarget;
import com.vivo.upslide.shared.system.RecentsAnimationController;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * The home swipe of the bottom gesture bar. A touch down starts the system's recents animation;
 * moves scale the app window through WindowTransformSwipeHelper, and the release ends at home,
 * recents or back in the app.
 */
public class HomeGestureHelper {
    private static final String TAG = "HomeGestureHelper";
    private static HomeGestureHelper instance;

    private Context context;
    private WindowTransformSwipeHelper swipeHelper;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private boolean tracking;

    private HomeGestureHelper(Context context) {
        this.context = context;
    }

    public static HomeGestureHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (HomeGestureHelper.class) {
                if (instance == null) {
                    instance = new HomeGestureHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public WindowTransformSwipeHelper getSwipeHelper() {
        if (swipeHelper == null) {
            swipeHelper = new WindowTransformSwipeHelper(context);
        }
        return swipeHelper;
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleTouchEnd(event);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the gesture with the velocity it had; later calls for the same gesture do nothing.
     */
    public void handleTouchEnd(MotionEvent event) {
        if (!tracking) {
            return;
        }
        tracking = false;
        float velocityX = 0;
        float velocityY = 0;
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = velocityTracker.getXVelocity();
            velocityY = velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
        }
        getSwipeHelper().onGestureEnded(velocityX, velocityY);
        HomeAnimController.getInstance(context).setAnimating(false);
    }

    private void onDown(MotionEvent event) {
        downX = event.getRawX();
        downY = event.getRawY();
        tracking = true;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        HomeAnimController.getInstance(context).setAnimating(true);
        getSwipeHelper().onGestureStarted();
        startRecentsAnimation();
    }

    private void onMove(MotionEvent event) {
        if (!tracking) {
            return;
        }
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000);
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        WindowTransformSwipeHelper helper = getSwipeHelper();
        helper.onTouchMoved(dx, dy, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
        helper.updateTransformForDrag(dx, dy);
    }

    /**
     * Asks the system to bring home up behind the app and hand the app's window over to us.
     */
    private void startRecentsAnimation() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ActivityTaskManager.getService().startRecentsActivity(homeIntent, 0, new RecentsAnimationRunner());
        } catch (RemoteException e) {
            UpSlideLog.logWarn(TAG, "startRecentsActivity failed: " + e);
        }
    }

    private class RecentsAnimationRunner extends IRecentsAnimationRunner.Stub {
        @Override
        public void onAnimationStart(IRecentsAnimationController controller, RemoteAnimationTarget[] apps,
                RemoteAnimationTarget[] wallpapers, Rect homeContentInsets, Rect minimizedHomeBounds,
                Bundle extras) {
            final RecentsAnimationController animationController = new RecentsAnimationController(controller);
            final IconInfoGroup targets = new IconInfoGroup(AppTarget.wrap(apps), RemoteAnimationTarget.MODE_CLOSING);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getSwipeHelper().onRecentsAnimationStart(animationController, targets,
                            homeContentInsets, minimizedHomeBounds, null);
                }
            });
        }

        @Override
        public void onAnimationCanceled(int[] taskIds, TaskSnapshot[] taskSnapshots) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getSwipeHelper().onRecentsAnimationCanceled(null);
                }
            });
        }

        @Override
        public void onTasksAppeared(RemoteAnimationTarget[] apps) {
        }
    }
}
