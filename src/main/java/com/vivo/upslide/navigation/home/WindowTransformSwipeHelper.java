/*
 * Runs the swipe-up gesture that takes the user from an app to home, to recents, or back to the
 * app. onRecentsAnimationStart records the running task, its bounds and the animation controller,
 * and fixes the swipe axis. During the drag, onTouchMoved sorts each displacement into a start,
 * move or end zone, and updateTransformForDrag moves the window rect. onGestureEnded chooses an
 * outcome from velocity and the last zone, and the matching end animation's callback finishes the
 * transition. A main-looper handler shows the recents window once per recents animation, after the
 * finger pauses in the move zone; the flags reset at animation start decide what later callbacks
 * do.
 */
package com.vivo.upslide.navigation.home;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.vivo.upslide.event.LauncherVisibilityEvent;
import com.vivo.upslide.event.OnRecentsToHomeEvents;
import com.vivo.upslide.event.VibrateEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.homeindicator.IndicatorAnimationEvent;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.RecentsViewController;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.shared.recents.model.RecentsTarget;
import com.vivo.upslide.shared.system.ActivityManagerHelper;
import com.vivo.upslide.shared.system.RecentsAnimationController;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * 窗口变换滑动手势助手
 *
 */
public class WindowTransformSwipeHelper {

    private static final String TAG = "WindowTransformSwipeHelper";
    private static final int MSG_SHOW = 0;
    /**
     * Pixel thresholds scaled from dp in the constructor; maxDragDistance is replaced by the task
     * height in each onRecentsAnimationStart.
     */
    private int minSwipeDistance;
    private int moveThreshold;
    private int maxDragDistance;
    private int velocityThreshold;
    
    private Context context;
    private RecentsTransitionHelper transitionHelper = new RecentsTransitionHelper();
    private RecentsWindowController homeController;
    
    /**
     * When forwardSwipe is true, progress is read from dy; otherwise it is read from dx, negated
     * when reversedSwipe is true, so a negative value always means progress along the swipe.
     */
    private boolean forwardSwipe = true;
    private boolean reversedSwipe = false;
    
    private ActivityManager.RunningTaskInfo runningTask;
    private int taskId;
    private int taskIndex;
    
    private Rect homeContentRect;
    
    /**
     * Drag zones: SWIPE_START near the origin, SWIPE_MOVE between minSwipeDistance and
     * maxDragDistance, and SWIPE_END past maxDragDistance.
     */
    private static final int SWIPE_START = 0;
    private static final int SWIPE_MOVE = 1;
    private static final int SWIPE_END = 2;
    private int swipeState = SWIPE_START;
    
    /**
     * Makes enterRecentsArea fetch recentsTarget only on the first entry into the move zone after
     * each animation start.
     */
    private boolean needsEnterCheck;
    
    private WindowAnimationHelper animationController;
    
    private RecentsViewController recentsManager;
    
    /**
     * Reused on every drag update to pass integer bounds to recentsManager.
     */
    private Rect minimizedBounds = new Rect();
    
    private boolean gestureActive = false;
    /**
     * waitingForHome is true from animation start until MSG_SHOW first shows the recents window;
     * gestureEnding is true from gesture end until the end animation's callback clears it.
     */
    private boolean waitingForHome = false;
    private boolean gestureEnding = false;
    
    private RecentsTarget recentsTarget; 

    public WindowTransformSwipeHelper(Context context) {
        this.context = context;
        this.homeController = RecentsWindowController.getInstance(context);
        this.recentsManager = RecentsViewController.getInstance(context);
        this.animationController = new WindowAnimationHelper(context);
        
        // Example at density 3.0: minSwipeDistance 120 px, moveThreshold 300, maxDragDistance 720
        // and velocityThreshold 1200; the casts drop any fraction.
        float density = context.getResources().getDisplayMetrics().density;
        this.minSwipeDistance = (int) (40.0f * density);
        this.moveThreshold = (int) (100.0f * density);
        this.maxDragDistance = (int) (240.0f * density);
        this.velocityThreshold = (int) (400.0f * density);
    }

    public void onRecentsAnimationStart(RecentsAnimationController controller, IconInfoGroup targets,
               Rect homeContentInsets, Rect minimizedHomeBounds, IBinder homeAppToken) {
        UpSlideLog.logDebug(TAG, "onRecentsAnimationStart: controller=" + controller + ", targets=" + targets
                + ", homeContentInsets=" + homeContentInsets + ", minimizedHomeBounds=" + minimizedHomeBounds
                + ", homeAppToken=" + homeAppToken);
        
        // Resets the per-animation flags so that the first MSG_SHOW and the first entry into the
        // move zone act again.
        swipeState = SWIPE_START;
        needsEnterCheck = true;
        waitingForHome = true;
        gestureEnding = false;

        // The swipe axis is fixed here, before any touch move or gesture end reads it.
        updateSwipeDirection();
        
        // If no running task is returned, taskId keeps its previous value, which is -1 after a
        // cancel. taskIndex likewise keeps its old value when the task is not in the cache.
        runningTask = ActivityManagerHelper.getInstance().getRunningTask();
        if (runningTask != null) {
            taskId = runningTask.id;
        }
        if (RecentsManager.getTaskCache() != null) {
            Task _task = RecentsManager.getTaskCache().findTask(taskId);
            if (_task != null) {
                taskIndex = _task.key.index;
            }
        }
        
        Rect contentArea = targets.getBoundsByType(taskId);
        homeContentRect = contentArea;
        
        // 根据任务高度计算最大拖拽距离
        maxDragDistance = (int)(contentArea.height() * 1.0f);
        
        // The animation helper is prepared before the controller is handed over, so drag updates
        // have a start rect. It takes the task's user id (a clone app's is 999).
        animationController.prepare(contentArea, false, targets, runningTask, runningTask != null ? runningTask.userId : 0);

        // Later finish calls in resumeLastTask and finishCurrentTransitionToHome go through the
        // controller stored here.
        transitionHelper.setController(controller, targets);

        homeController.updateHomeAppToken(homeAppToken);
        // The launcher is hidden while dragging; the home and app end callbacks post visibility
        // true again.
        EventBus.getDefault().post(new LauncherVisibilityEvent(false));
    }

    public void onRecentsAnimationCanceled(IBinder homeAppToken) {
        UpSlideLog.logDebug(TAG, "onRecentsAnimationCanceled: homeAppToken=" + homeAppToken);

        // Dropping the controller and task, and setting taskId to -1, leaves no stale task for the
        // next animation start.
        transitionHelper.setController(null, null);
        runningTask = null;
        homeContentRect = null;
        taskId = -1;
    }

    public void onGestureStarted() {
        UpSlideLog.logDebug(TAG, "onGestureStarted");
        gestureActive = true;
        transitionHelper.reset();
        transitionHelper.prepareForGesture();
        // The home indicator animation is posted only in gesture navigation mode.
        if (NavigationConfiguration.getInstance(context).isGestureNavMode()) {
            EventBus.getDefault().post(new IndicatorAnimationEvent("home", 1));
        }
    }

    public void onGestureEnded(final float endXVelocity, float endYVelocity) {
        UpSlideLog.logDebug(TAG, "onGestureEnded: endXVelocity=" + endXVelocity + ", endYVelocity=" + endYVelocity);
        
        // Same axis and sign rule as onTouchMoved. Example at density 3: endYVelocity -2000 is
        // below -1200, so the gesture goes home.
        float velocity = forwardSwipe ? endYVelocity : (reversedSwipe ? -endXVelocity : endXVelocity);
        
        // Checks run in this order: a fling past velocityThreshold decides first; then the zone of
        // the last move; then waitingForHome, which is still true only if MSG_SHOW never showed
        // recents. Any remaining case settles into recents.
        boolean goToApp = false;
        boolean goHome = false;
        // 随着速度将最近临时窗滚出屏幕回到首页
        if (velocity < -velocityThreshold) {
            goHome = true;
            goToApp = false;
        } else if (velocity > velocityThreshold) {
            goHome = false;
            goToApp = true;
        } else if (swipeState == SWIPE_START) {
            // 没有移动，回到应用
            goHome = false;
            goToApp = true;
        } else if (swipeState == SWIPE_END) {
            goHome = true;
            goToApp = false;
        } else if (waitingForHome) {
            goHome = true;
            goToApp = false;
        } else {
            // 平滑回到最近临时窗页面
            goHome = false;
            goToApp = false;
        }
        
        // Set before any end animation starts; each branch clears it in its callback, or at once
        // in the non-excluded recents path.
        gestureEnding = true;

        if (goHome) {
            UpSlideLog.logDebug(TAG, "onGestureEnded: GO HOME");
            // Only portrait disables recents touch and posts the transition event; exitRecentsArea
            // runs in both orientations.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                recentsManager.setTouchEnabled(false);

                int transitionType = NavigationConfiguration.getInstance(context).getTransitionType();
                EventBus.getDefault().post(new OnRecentsToHomeEvents(transitionType));
            }
            exitRecentsArea();
            
            // In the home path, gestureActive stays true until 100 ms after the end animation
            // finishes. Dialogs close with the "homekey" reason at that point.
            animationController.endDragging(0, new Runnable() {
                @Override
                public void run() {
                    finishCurrentTransitionToHome();
                    homeController.hide();
                    gestureEnding = false;
                    
                    // 恢复 Launcher 可见性
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new LauncherVisibilityEvent(true));
                            RecentsManager.getLaunchStateHelper().closeSystemDialogs("homekey");
                            gestureActive = false;
                        }
                    }, 100);
                }
            });
            
            EventBus.getDefault().post(new VibrateEvent(1));
        } else if (goToApp) {
            UpSlideLog.logDebug(TAG, "onGestureEnded: GO APP");
            exitRecentsArea();
            
            // The app path ends with finish(false), which resumes the task, and it clears
            // gestureActive at once rather than in the callback.
            animationController.endDragging(2, new Runnable() {
                @Override
                public void run() {
                    resumeLastTask();
                    homeController.hide();
                    gestureEnding = false;
                    
                    // 恢复 Launcher 可见性
                    EventBus.getDefault().post(new LauncherVisibilityEvent(true));
                }
            });
            
            gestureActive = false;
        } else {
            UpSlideLog.logDebug(TAG, "onGestureEnded: GO RECENTS");
            // In the recents path the recents view is shown animated and the pending MSG_SHOW is
            // dropped, and the transition then finishes toward home.
            recentsManager.showRecentsView(true);
            completelyEnterRecents();

            // 是否排除该任务
            if (isTaskExcluded()) {
                // A blacklisted task plays end animation type 1 before finishing. Any other task
                // finishes 20 ms later, with gestureEnding cleared right away.
                animationController.endDragging(1, new Runnable() {
                    @Override
                    public void run() {
                        finishCurrentTransitionToHome();
                        gestureEnding = false;
                    }
                });
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishCurrentTransitionToHome();
                    }
                }, 20);
                gestureEnding = false;
            }
            
            RecentsManager.getLaunchStateHelper().closeSystemDialogs("recentapps");
            
            gestureActive = false;
        }
    }

    public boolean isGestureEnding() {
        return gestureEnding;
    }

    /**
     * Both finish wrappers lock transitionHelper, so a resume and a go-home finish never run
     * inside each other.
     */
    private void resumeLastTask() {
        UpSlideLog.logDebug(TAG, "resumeLastTask");
        synchronized (transitionHelper) {
            transitionHelper.finish(false, null);
        }
    }

    private void finishCurrentTransitionToHome() {
        UpSlideLog.logDebug(TAG, "finishCurrentTransitionToHome");
        synchronized (transitionHelper) {
            transitionHelper.finish(true, null);
        }
    }

    /**
     * Maps the raw drag to a rect with full alpha and the screen corner radius. The truncated
     * integer copy becomes the recents view's last-task bounds.
     */
    public void updateTransformForDrag(float dx, float dy) {
        RectF newRect = animationController.computeCurrentRect(dx, dy, forwardSwipe, reversedSwipe);
        animationController.applyTransform(newRect, 1.0f, DimenUtils.getInstance(context).getRoundRadius(), null);
        minimizedBounds.set((int) newRect.left, (int) newRect.top, (int) newRect.right, (int) newRect.bottom);
        recentsManager.setLastTaskBounds(minimizedBounds);
    }

    /**
     * Example at density 3 with a 2400 px task: dy -50 stays in SWIPE_START (above -120), -500
     * enters SWIPE_MOVE, and -2500 reaches SWIPE_END. enterRecentsArea or exitRecentsArea runs
     * only when the zone changes.
     */
    public void onTouchMoved(float dx, float dy, float velocityX, float velocityY) {
        int newState = SWIPE_START;
        
        float moveDistance = forwardSwipe ? dy : (reversedSwipe ? -dx : dx);

        if (moveDistance > -minSwipeDistance) {
            newState = SWIPE_START;
        } else if (moveDistance > -maxDragDistance) {
            newState = SWIPE_MOVE;
            // In the move zone, a slow move (both velocity magnitudes under moveThreshold)
            // schedules one MSG_SHOW after 60 ms. A faster move cancels it, so recents appears
            // only after the finger pauses.
            if (Math.abs(velocityY) < moveThreshold && Math.abs(velocityX) < moveThreshold) {
                if (!handler.hasMessages(MSG_SHOW)) {
                    handler.sendEmptyMessageDelayed(MSG_SHOW, 60);
                }
            } else {
                handler.removeMessages(MSG_SHOW);
            }
        } else {
            newState = SWIPE_END;
        }

        if (swipeState != newState) {
            swipeState = newState;
            switch (swipeState) {
                case SWIPE_START:
                    exitRecentsArea();
                    break;
                case SWIPE_MOVE:
                    enterRecentsArea(velocityX, velocityY);
                    break;
                case SWIPE_END:
                    exitRecentsArea();
                    break;
            }
        }
    }

    /**
     * The velocities are only logged. The first call after an animation start takes the recents
     * target for taskId from the controller, if there is one.
     */
    private void enterRecentsArea(float velocityX, float velocityY) {
        UpSlideLog.logDebug(TAG, "enterRecentsArea: xVel=" + velocityX + ", yVel=" + velocityY);
        if (needsEnterCheck) {
            needsEnterCheck = false;
            RecentsAnimationController recentsAnimationController = transitionHelper.getController();
            if (recentsAnimationController != null) {
                recentsTarget = recentsAnimationController.getRecentsTarget(taskId);
            }
        }
    }

    /**
     * Cancels a pending MSG_SHOW so recents does not appear after the finger has left the move
     * zone.
     */
    private void exitRecentsArea() {
        UpSlideLog.logDebug(TAG, "exitRecentsArea");

        handler.removeMessages(MSG_SHOW);
        RecentsManager.getInstance(context).onShowFinish();
    }

    /**
     * Drops any pending MSG_SHOW before requesting the recents system UI, because recents is
     * entered directly here.
     */
    private void completelyEnterRecents() {
        UpSlideLog.logDebug(TAG, "completelyEnterRecents");
        
        handler.removeMessages(MSG_SHOW);
        
        homeController.requestRecentsSystemUi();
        
        RecentsManager.getInstance(context).onHideStart();
    }

    // 滑动方向由导航设置、旋转方向、防误触方向决定
    private void updateSwipeDirection() {
        // Rotation 0 or 180 gives a vertical swipe, as does landscape with custom gesture
        // navigation. Otherwise rotation 90 uses dx unreversed, and any other rotation uses
        // reversed dx unless accidental-touch prevention is on.
        int rotation = DimenUtils.getInstance(context).getRotation();
        boolean preventAccident = false;
        
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
            if (NavigationConfiguration.getInstance(context).isGestureNavCustom()) {
                forwardSwipe = true;
                reversedSwipe = false;
            } else {
                forwardSwipe = false;
                // 防误触方向设置
                if (rotation == Surface.ROTATION_90) {
                    reversedSwipe = false;
                } else {
                    preventAccident = NavigationConfiguration.getInstance(context).shouldPreventAccident();
                    if (preventAccident) {
                        reversedSwipe = false;
                    } else {
                        reversedSwipe = true;
                    }
                }
            }
        } else {
            forwardSwipe = true;
            reversedSwipe = false;
        }
    }

    private boolean isTaskExcluded() {
        // With no running task, nothing counts as excluded; otherwise the base activity's class
        // name is looked up in the blacklist.
        if (runningTask == null) {
            return false;
        }
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(context);
        boolean excluded = ssp.isInBlacklist(runningTask.baseActivity.getClassName());
        return excluded;
    }

    public int getMinSwipeDistance() {
        return minSwipeDistance;
    }

    public int getMoveThreshold() {
        return moveThreshold;
    }

    public boolean isGestureActive() {
        return gestureActive;
    }

    public void setGestureActive(boolean active) {
        this.gestureActive = active;
    }
    
    /**
     * Built on the main looper, so MSG_SHOW work runs on the UI thread. Only the first MSG_SHOW
     * per animation shows the recents window, sets the background and vibrates, but every MSG_SHOW
     * calls onShowStart.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW:
                    if (waitingForHome) {
                        waitingForHome = false;

                        homeController.show();
                        RecentsManager.getInstance(context).setBitmapBackground(
                                (recentsTarget != null) ? recentsTarget.allItems : null, isTaskExcluded());
                        recentsManager.showRecentsView(false);

                        EventBus.getDefault().post(new VibrateEvent(1));
                    }
                    RecentsManager.getInstance(context).onShowStart();
                    break;
            }
        }
    };
}
