/*
 * Recognizes swipes that start in a thin band along the navigation edge and turns them into home,
 * back and recents actions. onInputEvent sees each raw MotionEvent, decides on ACTION_DOWN whether
 * the touch began in the band, and either forwards the stream to the transparent view or passes it
 * to handleTouchEvent. handleTouchEvent classifies the direction on moves, then
 * handlePortraitSwipe or handleLandscapeSwipe acts on it according to the mode resolved from the
 * third of the bar touched at down. A Handler on the constructing thread's looper runs the delayed
 * steps (long press, the stall that opens recents, pinning and trigger resets), and most gesture
 * fields are reset on each ACTION_DOWN.
 */
package com.vivo.upslide;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.vivo.upslide.event.DismissRecentsWithAnimEvent;
import com.vivo.upslide.event.VibrateEvent;
import com.vivo.upslide.navigation.GestureTipManager;
import com.vivo.upslide.navigation.LauncherHelper;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.homeindicator.IndicatorAnimationEvent;
import com.vivo.upslide.navigation.homeindicator.IndicatorState;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchTaskEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.ui.UpSlideTransparentView;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class UpSlideGestureDetector {
    /**
     * Gesture modes. updateGestureMode stores whatever resolveKeyCode returns for the touched
     * region and uses MODE_HOME only when it returns -1.
     */
    private static final int MODE_HOME = 3;
    private static final int MODE_BACK = 4;
    private static final int MODE_RECENT = 82;

    /**
     * Direction decided during ACTION_MOVE. It stays STATE_NONE until a move passes the slop and
     * angle test. RIGHT and DOWN mean a positive x or y delta from the down point; LEFT and UP
     * mean a negative one.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_DOWN = 1;
    private static final int STATE_UP = 2;
    private static final int STATE_LEFT = 3;
    private static final int STATE_RIGHT = 4;

    /**
     * What codes for gestureHandler. MSG_CANCEL_GO_HOME, when it fires, runs handleSwipeRelease
     * and so opens recents.
     */
    private static final int MSG_LONG_PRESS = 1000;
    private static final int MSG_CANCEL_GO_HOME = 1001;
    private static final int MSG_RESET_CANTRIGGER = 1002;
    private static final int MSG_SHOW_GESTURE_TIP = 1004;
    private static final int MSG_RESET_PINNING_SWIPE = 1005;
    private static final String TAG = "UpSlideGestureDetector";
    /**
     * Window for the second swipe under screen pinning. MSG_RESET_PINNING_SWIPE, sent with this
     * delay after each swipe, zeroes the count.
     */
    private static final long TOAST_DELAY = 800;
    /**
     * Angle limits in degrees for calling a move horizontal. In portrait the move must lie within
     * 15 degrees of the x axis (tan about 0.268). In landscape the limit is 75 degrees (tan about
     * 3.73), so most landscape moves count as horizontal.
     */
    private static final int GESTURE_ANGLE_THRESHOLD = 15;
    private static final int GESTURE_ANGLE_THRESHOLD2 = 75;
    /**
     * Pixels a move may travel in x and in y since the previous home-mode move and still count as
     * a stall that schedules recents.
     */
    private static final int DISTANCE_THRESHOLD_GO_HOME = 5;
    /**
     * Delays in milliseconds for MSG_CANCEL_GO_HOME: PENDING after a slow swipe and PENDING2 after
     * a stall.
     */
    private static final long PENDING = 80;
    private static final long PENDING2 = 100;
    /**
     * How long canTrigger stays false after a task is launched from a gesture.
     */
    private static final long CANCEL_TIMEOUT = 5000;
    private View pinningToast;
    private Context context;
    /**
     * Region hit on down: 0, 1 or 2 for the thirds of the bar, or -1. It is passed with every
     * IndicatorAnimationEvent.
     */
    private int downRegion = -1;
    private int gestureState = STATE_NONE;
    private int gestureMode = MODE_HOME;
    /**
     * Copied from isLocked on each ACTION_DOWN. When set, handleGoHomeGesture needs two swipes,
     * counted in pinningSwipeCount.
     */
    private boolean screenPinning = false;
    private int pinningSwipeCount = 0;
    private int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * dx and dy at the previous home-mode move past the threshold. The next move is compared
     * against them to detect a stall, and both are zeroed on down.
     */
    private float pendingX;
    private float pendingY;
    private boolean canTrigger = true;
    /**
     * Set once the tip-arrow step has run for this gesture. It keeps that step from running again
     * and skips the go-home check on release.
     */
    private boolean recentsCancelled;
    /**
     * True when the first directed move began on the showing tip arrow. It is passed along when
     * the down event is replayed in recent mode.
     */
    private boolean wasSplitLike;
    private float velocityX;
    private float velocityY;
    private int minFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * While true, handleSwipeRelease skips toggleRecents for non-empty task lists, and
     * updateRecentsProgress stops scaling.
     */
    private boolean gestureLocked = false;
    /**
     * longPressed is set by MSG_LONG_PRESS and blocks all direction handling until the next down.
     * pendingLongPress stays true while that message may still fire.
     */
    private boolean longPressed;
    private boolean pendingLongPress;
    /**
     * Decided on ACTION_DOWN and kept for the whole stream, so later events follow the routing
     * chosen at the down.
     */
    private boolean inGestureArea = false;
    /**
     * Once gestureHandled is true, later moves skip classification. At release, gestureConsumed
     * true with gestureHandled false triggers handleGoHomeGesture.
     */
    private boolean gestureHandled = false;
    /**
     * Set after the down was replayed in recent mode. From then on, every event is mirrored to the
     * transparent view at the top of handleTouchEvent.
     */
    private boolean forwardedToSlide = false;
    private boolean gestureConsumed;

    /**
     * Read from config on each down. It enables scaling through recentsController and the
     * toggleRecents path in handleSwipeRelease.
     */
    private boolean recentsMode = false;
    private UpSlideTransparentView transparentView;
    private UpSlideHelper config;
    private DimenUtils screenParams;
    private NavigationConfiguration navigationHelper;
    private GestureTipManager homeIndicatorHelper;
    private LauncherHelper recentsController;

    /**
     * Copy of this gesture's down event, replayed to the transparent view when a recent-mode swipe
     * starts.
     */
    private MotionEvent downEvent;
    /**
     * goHomeStarted, once set, skips the release check that marks the gesture for go-home.
     * recentsStarted makes sure at most one IndicatorAnimationEvent is sent per gesture.
     */
    private boolean goHomeStarted;
    private boolean recentsStarted;
    /**
     * Whether the tip arrow logic applies to this gesture, sampled once at down.
     */
    private boolean recentsEnabled;
    private int gestureAreaSize;
    private int edgeSize;
    private static UpSlideGestureDetector sInstance;

    /**
     * Pixel thresholds, fixed in the constructor. Note that moveThresholdY guards horizontal moves
     * in portrait and vertical moves in landscape, while swipeThresholdY guards the start of
     * recent mode.
     */
    private int flingThresholdX;
    private int swipeThresholdX;
    private int swipeThresholdY;
    private int moveThresholdX;
    private int moveThresholdY;
    /**
     * Notified of each home-mode event in handleTouchEvent. The boolean they return is not used
     * here.
     */
    private List<MotionEventListener> motionListeners = new ArrayList<>();
    /**
     * Copies made with MotionEvent.obtain of the current stream: the down always, later events
     * only in home mode. They are recycled on the next down, or on release outside home mode.
     * isSuitableVelocity reads the queue's size.
     */
    private Queue<MotionEvent> pendingEvents = new ArrayDeque<>();
    /**
     * Set through setLauncherState. When both are true and config allows gestures on the keyguard,
     * non-standard mode forwards touches instead of handling them.
     */
    private boolean launcherFlag1 = false;
    private boolean launcherFlag2 = false;

    /**
     * Turns density-independent limits into pixels, with the cast truncating. With density 2.625,
     * flingThresholdX and swipeThresholdX are 52 px and minFlingVelocity is 262 px/s. The other
     * three thresholds equal the system touch slop.
     */
    public UpSlideGestureDetector(Context context, UpSlideHelper upSlideHelper) {
        this.context = context;
        this.config = upSlideHelper;
        transparentView = config.getTransparentView();
        screenParams = DimenUtils.getInstance(context);
        navigationHelper = NavigationConfiguration.getInstance(context);
        homeIndicatorHelper = new GestureTipManager(context);
        recentsController = new LauncherHelper(context, upSlideHelper);
        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        gestureAreaSize = context.getResources().getDimensionPixelSize(R.dimen.upslide_gesture_area_size);
        touchSlop = viewConfig.getScaledTouchSlop();
        flingThresholdX = (int) (20 * screenParams.getDensity());
        swipeThresholdX = (int) (20 * screenParams.getDensity());
        swipeThresholdY = touchSlop;
        moveThresholdX = touchSlop;
        moveThresholdY = touchSlop;
        minFlingVelocity = (int) (100 * screenParams.getDensity());
    }

    /**
     * Returns null until register has run on some instance, and afterwards the last instance
     * registered.
     */
    public static UpSlideGestureDetector getInstance() {
        return sInstance;
    }

    public void lockGestures() {
        gestureLocked = true;
    }

    public void unlockGestures() {
        gestureLocked = false;
    }

    /**
     * Subscribes to the EventBus so onBusEvent receives LaunchTaskEvent, and publishes this object
     * through getInstance.
     */
    public void register() {
        EventBus.getDefault().register(this);
        sInstance = this;
    }

    /**
     * A listener already in the list is not added twice. Listeners only hear events while the
     * gesture mode is MODE_HOME.
     */
    public void addMotionEventListener(MotionEventListener listener) {
        UpSlideLog.logDebug(TAG, "addMotionEventListener");
        if (!motionListeners.contains(listener)) {
            motionListeners.add(listener);
        }
    }

    public void removeMotionEventListener(MotionEventListener listener) {
        UpSlideLog.logDebug(TAG, "removeMotionEventListener");
        if (motionListeners.contains(listener)) {
            motionListeners.remove(listener);
        }
    }

    /**
     * Returns the live queue, not a copy. Its events are recycled and replaced on the next
     * ACTION_DOWN.
     */
    public Queue<MotionEvent> getEventQueue() {
        return pendingEvents;
    }

    /**
     * Picks coordinates per rotation. In rotations 0 and 180, x is view-relative and y is raw. In
     * 90 and 270 it is the reverse. Unknown rotation values fall back to raw.
     */
    public float getTouchX(MotionEvent event) {
        switch (config.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return event.getX();
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return event.getRawX();
            default:
                return event.getRawX();
        }
    }

    public float getTouchY(MotionEvent event) {
        switch (config.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return event.getRawY();
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return event.getY();
            default:
                return event.getRawY();
        }
    }

    /**
     * Entry point for each event. It returns false for streams that began outside the gesture
     * band. Otherwise it returns whatever the forwarding or handling path returns.
     */
    public boolean onInputEvent(MotionEvent event, boolean consumed, boolean isLocked) {
        int action = event.getActionMasked();
        float x = event.getRawX();
        float y = event.getRawY();
        // Routing is settled once per stream on the down: the pinning flag, touch preparation and
        // the band test all use the down's raw position.
        if (action == MotionEvent.ACTION_DOWN) {
            UpSlideLog.logInfo(TAG, "onInputEvent action:" + action + " ,rawY=" + y);
            screenPinning = isLocked;
            transparentView.prepareTouch();
            inGestureArea = isInGestureArea(x, y);
        }
        // ACTION_OUTSIDE always gets through so handleTouchEvent can reset canTrigger.
        if (inGestureArea || action == MotionEvent.ACTION_OUTSIDE) {
            // The flag is cleared on the last event of the stream. That event is still handled,
            // because the test above already passed.
            if (inGestureArea && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                if (UpSlideLog.logCtrlEnabled) {
                    UpSlideLog.logInfo(TAG, "onInputEvent action:" + action + ",rawY:" + y);
                }
                inGestureArea = false;
            }
            // With gestures off, the whole stream goes to the transparent view. In standard mode
            // the detector handles it only when gesture navigation or super power is on.
            if (!navigationHelper.isGestureEnabled()) {
                return forwardToNavigation(event);
            }
            if (navigationHelper.isStandardMode()) {
                if (!config.isUseGestureNav() && !config.isSuperPowerOn()) {
                    return forwardToNavigation(event);
                }
                return handleTouchEvent(event);
            }
            if (launcherFlag1 && launcherFlag2 && config.isEnableOnKeyguard()) {
                return forwardToNavigation(event);
            }
            return handleTouchEvent(event);
        }
        return false;
    }

    private boolean forwardToNavigation(MotionEvent event) {
        return transparentView.dispatchTouchWithFeedback(event);
    }

    /**
     * Tests whether a raw point lies in the band of gestureAreaSize pixels at the navigation edge.
     * In rotations 0 and 180 it is the bottom of the long side; for example, with a long side of
     * 2400 and a band of 60, y must be at least 2340. In landscape, the edge depends on the custom
     * layout and accident-prevention settings.
     */
    public boolean isInGestureArea(float x, float y) {
        edgeSize = gestureAreaSize;
        switch (config.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (y >= screenParams.getLongSide() - edgeSize) {
                    return true;
                }
                break;
            case Surface.ROTATION_90:
                // With the custom layout, the band stays at the bottom of the short side even in
                // landscape.
                if (NavigationConfiguration.getInstance(context).isGestureNavCustom()) {
                    if (y >= screenParams.getShortSide() - edgeSize) {
                        return true;
                    }
                } else if (x >= screenParams.getLongSide() - edgeSize) {
                    return true;
                }
                break;
            case Surface.ROTATION_270:
                if (NavigationConfiguration.getInstance(context).isGestureNavCustom()) {
                    if (y >= screenParams.getShortSide() - edgeSize) {
                        return true;
                    }
                } else if (navigationHelper.shouldPreventAccident()) {
                    if (x >= screenParams.getLongSide() - edgeSize) {
                        return true;
                    }
                } else if (x <= edgeSize) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Runs the state machine for one event. The down resets state and picks the mode. Moves
     * classify the direction and hand off to the portrait or landscape handler. Release decides on
     * go-home and cleans up. It returns true except when a move is still undirected.
     */
    private boolean handleTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = getTouchX(event);
        float y = getTouchY(event);
        // After a recent-mode swipe has started, the transparent view receives every later event
        // as well, including the release.
        if (forwardedToSlide) {
            transparentView.dispatchTouchWithFeedback(event);
        }
        if (action != MotionEvent.ACTION_OUTSIDE) {
            // A down recycles the previous stream's copies before queuing its own. For a down,
            // gestureMode still holds the previous gesture's mode, because updateGestureMode runs
            // later in the switch.
            if (action == MotionEvent.ACTION_DOWN) {
                recycleQueuedEvents();
                pendingEvents.clear();
                pendingEvents.offer(MotionEvent.obtain(event));
            } else if (gestureMode == MODE_HOME) {
                pendingEvents.offer(MotionEvent.obtain(event));
            }
            if (gestureMode == MODE_HOME) {
                for (MotionEventListener listener : motionListeners) {
                    listener.onMotionEvent(event);
                }
            }
        }
        // Velocity is in pixels per second because computeCurrentVelocity gets 1000 units. The
        // tracker is created lazily and freed on release.
        initVelocityTrackerIfNull();
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000);
        velocityX = velocityTracker.getXVelocity();
        velocityY = velocityTracker.getYVelocity();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // Per-gesture reset. pinningSwipeCount and canTrigger are left alone, since they
                // span several gestures.
                gestureState = STATE_NONE;
                pendingLongPress = true;
                longPressed = false;
                gestureHandled = false;
                forwardedToSlide = false;
                gestureConsumed = false;
                recentsCancelled = false;
                wasSplitLike = false;
                recentsStarted = false;
                goHomeStarted = false;
                pendingY = 0.0f;
                pendingX = 0.0f;
                recentsMode = config.isRecentsAllowed();
                recentsEnabled = transparentView.shouldShowTipArrow(false);
                // The mode depends on downX and downY, so it must run after they are set. The
                // long-press timer restarts with the system timeout.
                updateGestureMode();
                downEvent = MotionEvent.obtain(event);
                gestureHandler.removeMessages(MSG_LONG_PRESS);
                gestureHandler.sendEmptyMessageDelayed(MSG_LONG_PRESS, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // deltaUp holds the x difference and deltaDp the y difference from the down point,
                // despite their names.
                float deltaUp = x - downX;
                float deltaDp = y - downY;
                // Any move past the slop on either axis ends the chance of a long press.
                if (Math.abs(deltaUp) >= touchSlop || Math.abs(deltaDp) >= touchSlop) {
                    pendingLongPress = false;
                    if (gestureHandler.hasMessages(MSG_LONG_PRESS)) {
                        gestureHandler.removeMessages(MSG_LONG_PRESS);
                    }
                    if (!gestureHandled && !forwardedToSlide && !longPressed) {
                        // The custom gesture layout is handled like portrait in every rotation
                        int rotation = config.getRotation();
                        boolean isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
                                || NavigationConfiguration.getInstance(context).isGestureNavCustom();
                        // In portrait, an up swipe that turns sideways is reclassified. At density
                        // 3, once |dx| exceeds 120 while |dy| stays under 60, the state returns to
                        // NONE so the angle test can run again.
                        if (gestureState == STATE_UP && isPortrait && Math.abs(deltaUp) > swipeThresholdX * 2 && Math.abs(deltaDp) < swipeThresholdX) {
                            gestureState = STATE_NONE;
                        }
                        // Angle test on the first clear move. For example, dx=100 and dy=20 give a
                        // ratio of 0.2, which is below tan 15 degrees, so the move is horizontal.
                        // With a slop of 24 it also needs |dx| above 72, so the state becomes
                        // RIGHT. When dx is 0 the float ratio is infinite, so the move counts as
                        // vertical.
                        if (gestureState == STATE_NONE && (Math.abs(deltaUp) > touchSlop || Math.abs(deltaDp) > touchSlop)) {
                            boolean valid;
                            boolean horizontal;
                            if (isPortrait) {
                                horizontal = Math.abs(deltaDp) / Math.abs(deltaUp) < Math.tan(Math.toRadians(GESTURE_ANGLE_THRESHOLD));
                                if (horizontal) {
                                    valid = Math.abs(deltaUp) > touchSlop * 3;
                                } else {
                                    valid = true;
                                }
                            } else {
                                horizontal = Math.abs(deltaDp) / Math.abs(deltaUp) < Math.tan(Math.toRadians(GESTURE_ANGLE_THRESHOLD2));
                                valid = horizontal || Math.abs(deltaDp) > touchSlop * 3;
                            }
                            if (valid) {
                                gestureState = horizontal ? (deltaUp > 0 ? STATE_RIGHT : STATE_LEFT) : (deltaDp > 0 ? STATE_DOWN : STATE_UP);
                            }
                        }
                        // handled marks a cross-axis swipe: sideways in portrait, or along the
                        // bar's axis in landscape. It only selects which tip arrow zone is shown
                        // below.
                        boolean handled = false;
                        if (isPortrait) {
                            if (gestureState == STATE_LEFT || gestureState == STATE_RIGHT) {
                                handled = true;
                            }
                        } else if (gestureState == STATE_UP || gestureState == STATE_DOWN) {
                            handled = true;
                        }
                        // Tip-arrow step, run at most once per gesture for packages flagged by
                        // isPackagePreventingAccident. A showing arrow is hidden. If the down
                        // landed on the arrow, the gesture goes on with wasSplitLike set;
                        // otherwise it is consumed. If no arrow is showing, the first directed
                        // move shows one and consumes the gesture.
                        if (recentsEnabled && config.getViewState() == 4
                                && !recentsCancelled && navigationHelper.isPackagePreventingAccident(UpSlideHelper.getCurrentPackage())) {
                            if (transparentView.isTipArrowShowing()) {
                                recentsCancelled = true;
                                if (transparentView.isTouchTipArrow(downX, downY)) {
                                    transparentView.hideTipArrow();
                                    wasSplitLike = true;
                                } else {
                                    transparentView.hideTipArrow();
                                    gestureHandled = true;
                                    // This break leaves the whole switch, so the swipe handlers
                                    // are skipped for this event.
                                    break;
                                }
                            } else if (gestureState != STATE_NONE) {
                                recentsCancelled = true;
                                if (!handled) {
                                    transparentView.showTipArrow(transparentView.getZone(downX, downY));
                                } else if (navigationHelper.isNavigationSwitchOn()) {
                                    transparentView.showTipArrow(1);
                                }
                                gestureHandled = true;
                                break;
                            }
                        }
                        // An undirected move returns early, before lastX and lastY are updated.
                        if (gestureState == STATE_NONE) {
                            return false;
                        }
                        if (isPortrait) {
                            handlePortraitSwipe(event, deltaUp, deltaDp);
                        } else {
                            handleLandscapeSwipe(event, deltaUp, deltaDp);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            // On release in home mode, a pending stall timer is dropped. An up swipe longer than
            // swipeThresholdX (or a sideways one in landscape) that has not already opened recents
            // is then marked for go-home.
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                if (gestureMode == MODE_HOME) {
                    cancelPendingGoHome();
                    if (!goHomeStarted && !recentsCancelled) {
                        switch (config.getRotation()) {
                            case Surface.ROTATION_0:
                            case Surface.ROTATION_180:
                                if (gestureState == STATE_UP && Math.abs(y - downY) > swipeThresholdX) {
                                    gestureConsumed = true;
                                    gestureHandled = false;
                                    break;
                                }
                                break;
                            case Surface.ROTATION_90:
                            case Surface.ROTATION_270:
                            default:
                                if ((gestureState == STATE_RIGHT || gestureState == STATE_LEFT) && Math.abs(x - downX) > swipeThresholdX) {
                                    gestureConsumed = true;
                                    gestureHandled = false;
                                    break;
                                }
                                break;
                        }
                    }
                }
                if (pendingLongPress) {
                    gestureHandler.removeMessages(MSG_LONG_PRESS);
                }
                // Go-home runs only if nothing else claimed the gesture and the indicator flag
                // checked here is not disabled.
                if (gestureMode == MODE_HOME && gestureConsumed && !gestureHandled
                        && !IndicatorState.isIndicatorDisabled(2097152)) {
                    UpSlideLog.logInfo(TAG, "GoHomeEvent");
                    handleGoHomeGesture();
                }
                forwardedToSlide = false;
                inGestureArea = false;
                // In home mode, the recents scale is restored and the queued copies are kept until
                // the next down. In other modes the copies are recycled now.
                if (gestureMode == MODE_HOME) {
                    endRecentsGesture();
                    break;
                }
                recycleQueuedEvents();
                break;
            case MotionEvent.ACTION_OUTSIDE:
                canTrigger = true;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Drains the queue, recycling each copy, until poll returns null.
     */
    private void recycleQueuedEvents() {
        if (pendingEvents.size() > 0) {
            MotionEvent pending;
            do {
                pending = pendingEvents.poll();
                if (pending != null) {
                    pending.recycle();
                }
            } while (pending != null);
        }
    }

    /**
     * Acts on a go-home release, branching on RecentsManager.isRecentsVisible. When that is false,
     * it sends DismissRecentsWithAnimEvent. When it is true and pinning is off, it toggles the
     * home navigation function.
     */
    private void handleGoHomeGesture() {
        if (RecentsManager.isRecentsVisible()) {
            // Under screen pinning, the first swipe shows a toast. A second swipe before the reset
            // fires (800 ms after the first) removes the toast and calls onShow. Earlier reset
            // messages are not removed, so the count can be zeroed early.
            if (screenPinning) {
                pinningSwipeCount++;
                gestureHandler.sendEmptyMessageDelayed(MSG_RESET_PINNING_SWIPE, TOAST_DELAY);
                if (pinningSwipeCount == 2) {
                    UpSlideLog.logDebug(TAG, "handleGoHomeGesture: stop lock task.");
                    pinningSwipeCount = 0;
                    ToastHelper.removeToast(pinningToast);
                    RecentsManager.getInstance(context).onShow();
                } else {
                    UpSlideLog.logDebug(TAG, "handleGoHomeGesture: screen pinning first swipe.");
                    int toastText = NavigationConfiguration.getInstance(context).isStandardMode()
                            ? R.string.vivo_upslide_exit_lock_task_toast_type_1
                            : R.string.vivo_upslide_exit_lock_task_toast_type_2;
                    pinningToast = ToastHelper.showToast(context, toastText);
                }
            } else {
                setNavigationMode(MODE_HOME);
            }
        } else {
            EventBus.getDefault().send(new DismissRecentsWithAnimEvent());
        }
    }

    /**
     * Handles a directed portrait move. Sideways swipes open recents or just consume the gesture.
     * Down swipes are consumed. Up swipes act by gesture mode.
     */
    private void handlePortraitSwipe(MotionEvent event, float dx, float dy) {
        if (gestureState == STATE_RIGHT || gestureState == STATE_LEFT) {
            if (!(Math.abs(dx) > moveThresholdY)) {
                return;
            }
            // When the indicator flag allows it and the navigation switch is on, the swipe
            // direction is passed to showRecents.
            if (!IndicatorState.isIndicatorDisabled(33554432) && navigationHelper.isNavigationSwitchOn()) {
                goHomeStarted = true;
                config.showRecents(true, false, gestureState == STATE_LEFT, null);
                gestureHandled = true;
                gestureConsumed = false;
            } else {
                cancelPendingGoHome();
                gestureHandled = true;
                gestureConsumed = false;
            }
        } else if (gestureState == STATE_DOWN && Math.abs(dy) > moveThresholdX) {
            gestureHandled = true;
            gestureConsumed = false;
        } else if (gestureState == STATE_UP) {
            if (gestureMode == MODE_HOME) {
                // Below swipeThresholdX the swipe only feeds the recents scale. Past it, a slow
                // swipe or a stall schedules recents, while a moving swipe stays marked for
                // go-home on release.
                if (Math.abs(dy) > swipeThresholdX) {
                    // A slow upward velocity, not a fling, counts as suitable. In that case
                    // recents opens PENDING ms later, and gestureHandled stops further moves from
                    // reaching here.
                    boolean velocityOk = isSuitableVelocity(true, false);
                    if (velocityOk || UpSlideLog.logCtrlEnabled) {
                        UpSlideLog.logInfo(TAG, "Portrait home Vel,Y=" + Math.abs(velocityY) + ",X= " + Math.abs(velocityX) + ",suitableVel" + velocityOk);
                    }
                    if (velocityOk) {
                        if (IndicatorState.isIndicatorDisabled(2097152)) {
                            return;
                        }
                        cancelPendingGoHome();
                        UpSlideLog.logInfo(TAG, "Portrait suitableVel, start go recent");
                        gestureHandler.sendEmptyMessageDelayed(MSG_CANCEL_GO_HOME, PENDING);
                        gestureHandled = true;
                        gestureConsumed = false;
                    } else {
                        // Stall check: if both dx and dy changed by less than 5 px since the
                        // previous move, recents is scheduled after PENDING2 unless a timer is
                        // already waiting. Any larger move cancels the timer.
                        if (Math.abs(dy - pendingY) < DISTANCE_THRESHOLD_GO_HOME && Math.abs(dx - pendingX) < DISTANCE_THRESHOLD_GO_HOME) {
                            if (!gestureHandler.hasMessages(MSG_CANCEL_GO_HOME)) {
                                UpSlideLog.logInfo(TAG, "Portrait distance < 5, start pending recent");
                                gestureHandler.sendEmptyMessageDelayed(MSG_CANCEL_GO_HOME, PENDING2);
                            }
                        } else {
                            cancelPendingGoHome();
                        }
                        pendingY = dy;
                        pendingX = dx;
                        updateRecentsProgress(dy);
                        gestureConsumed = true;
                    }
                    // The home indicator animation is sent once per gesture, tagged with the down
                    // region.
                    if (!recentsStarted) {
                        recentsStarted = true;
                        EventBus.getDefault().send(new IndicatorAnimationEvent("home", downRegion));
                    }
                } else {
                    updateRecentsProgress(dy);
                }
            } else if (gestureMode == MODE_BACK) {
                // A back swipe triggers once |dy| passes flingThresholdX. config view state 2 also
                // gets an exit report.
                if (Math.abs(dy) > flingThresholdX) {
                    if (IndicatorState.isIndicatorDisabled(4194304)) {
                        return;
                    }
                    setNavigationMode(MODE_BACK);
                    gestureHandled = true;
                    gestureConsumed = false;
                    if (!recentsStarted) {
                        EventBus.getDefault().send(new IndicatorAnimationEvent("back", downRegion));
                        recentsStarted = true;
                    }
                    if (config.getViewState() == 2) {
                        transparentView.reportExit(MODE_BACK);
                    }
                }
            } else if (gestureMode == MODE_RECENT && Math.abs(dy) > swipeThresholdY) {
                if (IndicatorState.isIndicatorDisabled(16777216)) {
                    return;
                }
                transparentView.dispatchTouch(downEvent, wasSplitLike);
                transparentView.dispatchTouchWithFeedback(event);
                forwardedToSlide = true;
                gestureHandled = true;
                gestureConsumed = false;
                if (!recentsStarted) {
                    recentsStarted = true;
                    EventBus.getDefault().send(new IndicatorAnimationEvent("recent", downRegion));
                }
            }
        }
    }

    /**
     * Landscape counterpart of handlePortraitSwipe. Moves along the bar's axis open recents or are
     * consumed. Horizontal moves away from the screen edge drive home, back and recent modes.
     */
    private void handleLandscapeSwipe(MotionEvent event, float dx, float dy) {
        if (gestureState == STATE_UP || gestureState == STATE_DOWN) {
            if (!(Math.abs(dy) > moveThresholdY)) {
                return;
            }
            if (!IndicatorState.isIndicatorDisabled(33554432) && navigationHelper.isNavigationSwitchOn()) {
                cancelPendingGoHome();
                goHomeStarted = true;
                config.showRecents(true, false, false, null);
                gestureHandled = true;
                gestureConsumed = false;
            } else {
                gestureHandled = true;
                gestureConsumed = false;
                cancelPendingGoHome();
            }
        } else {
            // True when rotation 270 puts the band at the left edge, as tested in isInGestureArea.
            // A swipe into the screen is then RIGHT rather than LEFT.
            boolean isLeftWhenNotLandscape2 = config.getRotation() == Surface.ROTATION_270 && !navigationHelper.shouldPreventAccident();
            // A swipe toward the edge past the slop clears gestureConsumed, so the release does
            // not go home. Any direction other than inward stops here.
            if (gestureState == (isLeftWhenNotLandscape2 ? STATE_LEFT : STATE_RIGHT) && Math.abs(dx) > moveThresholdX) {
                gestureConsumed = false;
                return;
            } else if (gestureState != (isLeftWhenNotLandscape2 ? STATE_RIGHT : STATE_LEFT)) {
                return;
            }
            // Follows the portrait home logic, but it also checks a further indicator flag and
            // never updates the recents scale.
            if (gestureMode == MODE_HOME) {
                if (Math.abs(dx) > swipeThresholdX) {
                    boolean velocityOk = isSuitableVelocity(false, isLeftWhenNotLandscape2);
                    if (velocityOk) {
                        if (IndicatorState.isIndicatorDisabled(2097152)) {
                            return;
                        }
                        if (IndicatorState.isIndicatorDisabled(67108864)) {
                            gestureHandled = true;
                            gestureConsumed = false;
                            return;
                        }
                        cancelPendingGoHome();
                        UpSlideLog.logInfo(TAG, "Landscape suitableVel, start go recent");
                        gestureHandler.sendEmptyMessageDelayed(MSG_CANCEL_GO_HOME, PENDING);
                        gestureHandled = true;
                        gestureConsumed = false;
                    } else {
                        if (Math.abs(dy - pendingY) < DISTANCE_THRESHOLD_GO_HOME && Math.abs(dx - pendingX) < DISTANCE_THRESHOLD_GO_HOME) {
                            if (!gestureHandler.hasMessages(MSG_CANCEL_GO_HOME)) {
                                UpSlideLog.logInfo(TAG, "Landscape distance < 5, start pending recent");
                                gestureHandler.sendEmptyMessageDelayed(MSG_CANCEL_GO_HOME, PENDING2);
                            }
                        } else {
                            cancelPendingGoHome();
                        }
                        pendingY = dy;
                        pendingX = dx;
                        gestureConsumed = true;
                    }
                    if (!recentsStarted) {
                        recentsStarted = true;
                        EventBus.getDefault().send(new IndicatorAnimationEvent("home", downRegion));
                    }
                }
            } else if (gestureMode == MODE_BACK) {
                if (Math.abs(dx) > flingThresholdX) {
                    if (IndicatorState.isIndicatorDisabled(4194304)) {
                        return;
                    }
                    setNavigationMode(MODE_BACK);
                    gestureHandled = true;
                    gestureConsumed = false;
                    if (!recentsStarted) {
                        recentsStarted = true;
                        EventBus.getDefault().send(new IndicatorAnimationEvent("back", downRegion));
                    }
                }
            } else if (gestureMode == MODE_RECENT && Math.abs(dx) > swipeThresholdY) {
                if (IndicatorState.isIndicatorDisabled(16777216)) {
                    return;
                }
                transparentView.dispatchTouch(downEvent, wasSplitLike);
                transparentView.dispatchTouchWithFeedback(event);
                forwardedToSlide = true;
                gestureHandled = true;
                gestureConsumed = false;
                if (!recentsStarted) {
                    recentsStarted = true;
                    EventBus.getDefault().send(new IndicatorAnimationEvent("recent", downRegion));
                }
            }
        }
    }

    /**
     * True for slow movement in the swipe's direction. |vx| must be below minFlingVelocity. For
     * vertical swipes, vy must lie in (-minFling, 0]; for example, at minFling 300, vy=-150 passes
     * and vy=-800 fails. For landscape swipes, vx must be in the inward sign range.
     */
    private boolean isSuitableVelocity(boolean isVertical, boolean isLeft) {
        if (Math.abs(velocityX) < minFlingVelocity) {
            if (isVertical) {
                // A zero velocity with exactly two queued events (the down and one move) returns
                // false.
                if (velocityY != 0 || pendingEvents.size() != 2) {
                    return velocityY <= 0 && velocityY > -minFlingVelocity;
                }
            } else if (velocityX != 0 || pendingEvents.size() != 2) {
                if (isLeft) {
                    return velocityX >= 0 && velocityX < minFlingVelocity;
                }
                return velocityX <= 0 && velocityX > -minFlingVelocity;
            }
        }
        return false;
    }

    /**
     * Maps the down position to a region and the region to a mode, with -1 falling back to
     * MODE_HOME. downRegion keeps the region for the indicator animations.
     */
    private void updateGestureMode() {
        int region = getNavigationRegion(downX, downY);
        int mode = navigationHelper.resolveKeyCode(region);
        gestureMode = mode == -1 ? MODE_HOME : mode;
        downRegion = region;
    }

    /**
     * Splits the bar into thirds at 34% and 66%. On a 1080-wide display, x up to 367.2 is region
     * 0, x up to 712.8 is region 1, and the rest is region 2. Landscape uses y against the height.
     * An unknown rotation gives -1.
     */
    public int getNavigationRegion(float x, float y) {
        if (navigationHelper.isGestureNavCustom()) {
            if (x <= screenParams.getDisplayWidth() * 0.34F) {
                return 0;
            }
            return x <= screenParams.getDisplayWidth() * 0.66F ? 1 : 2;
        }
        switch (config.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (x <= screenParams.getDisplayWidth() * 0.34F) {
                    return 0;
                }
                return x <= screenParams.getDisplayWidth() * 0.66F ? 1 : 2;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (y <= screenParams.getDisplayHeight() * 0.34F) {
                    return 0;
                }
                return y <= screenParams.getDisplayHeight() * 0.66F ? 1 : 2;
        }
        return -1;
    }

    /**
     * Opens recents when the stall timer fires. If the indicator flag is disabled, it only
     * consumes the gesture. In recents mode it vibrates and toggles recents. For an empty task
     * list it toggles even when locked and restores the scale 100 ms later. Otherwise it calls
     * showRecents.
     */
    private void handleSwipeRelease() {
        if (IndicatorState.isIndicatorDisabled(67108864)) {
            gestureHandled = true;
            gestureConsumed = false;
        } else if (recentsMode) {
            EventBus.getDefault().post(new VibrateEvent(1));
            if (SystemServicesProxy.getInstance(context).isRecentTasksEmpty()) {
                config.toggleRecents(true);
                gestureHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpSlideGestureDetector.this.endRecentsGesture();
                    }
                }, 100L);
            } else if (!gestureLocked) {
                cancelPendingGoHome();
                config.toggleRecents(true);
            }
        } else {
            cancelPendingGoHome();
            config.showRecents(true, true, false, null);
        }
    }

    /**
     * Scales the recents view with the swipe distance, only while recents mode is on, gestures are
     * unlocked and recents is visible.
     */
    private void updateRecentsProgress(float value) {
        if (recentsMode && !gestureLocked && RecentsManager.isRecentsVisible()) {
            recentsController.updateScale(value);
        }
    }

    public void endRecentsGesture() {
        if (recentsMode) {
            recentsController.restoreScale();
        }
    }

    /**
     * Drops a pending stall or slow-swipe timer so recents does not open after the gesture has
     * moved on.
     */
    private void cancelPendingGoHome() {
        if (gestureHandler.hasMessages(MSG_CANCEL_GO_HOME)) {
            gestureHandler.removeMessages(MSG_CANCEL_GO_HOME);
        }
    }

    private void initVelocityTrackerIfNull() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Recycled on every release. The next event recreates it through initVelocityTrackerIfNull.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void resetHomeIndicator() {
        homeIndicatorHelper.dismissDialogs();
    }

    private void setNavigationMode(int mode) {
        navigationHelper.toggleNavigationFunction(mode);
    }

    public void setLauncherState(boolean state1, boolean state2) {
        launcherFlag1 = state1;
        launcherFlag2 = state2;
    }

    /**
     * Offers the upgrade dialog when the foreground activity switches to one fixed launcher class
     * name. oldActivity is not used.
     */
    public void onActivityChanged(String oldActivity, String newActivity) {
        if ("com.bbk.launcher2.Launcher".equals(newActivity) && homeIndicatorHelper != null) {
            homeIndicatorHelper.showUpgradeDialogIfNeeded();
        }
    }

    /**
     * After a gesture launches a task, canTrigger is held false for CANCEL_TIMEOUT. A repeat
     * launch restarts the timer instead of stacking messages.
     */
    public final void onBusEvent(LaunchTaskEvent event) {
        if (event.task != null && event.fromGesture) {
            canTrigger = false;
            if (gestureHandler.hasMessages(MSG_RESET_CANTRIGGER)) {
                gestureHandler.removeMessages(MSG_RESET_CANTRIGGER);
            }
            gestureHandler.sendEmptyMessageDelayed(MSG_RESET_CANTRIGGER, CANCEL_TIMEOUT);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the detector, so every delayed step runs
     * on that thread, interleaved with touch handling.
     */
    private Handler gestureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The long press fires only if no move passed the slop within the timeout. After
                // that, the gesture ignores direction until the next down.
                case MSG_LONG_PRESS:
                    longPressed = true;
                    pendingLongPress = false;
                    cancelPendingGoHome();
                    break;
                // Marks the gesture as handled before release, so the release neither goes home
                // nor is reclassified.
                case MSG_CANCEL_GO_HOME:
                    UpSlideLog.logDebug(TAG, "MSG_CANCEL_GO_HOME");
                    goHomeStarted = true;
                    handleSwipeRelease();
                    gestureHandled = true;
                    gestureConsumed = false;
                    break;
                default:
                    break;
                case MSG_RESET_CANTRIGGER:
                    canTrigger = true;
                    break;
                case MSG_SHOW_GESTURE_TIP:
                    homeIndicatorHelper.showGestureTipDialog();
                    break;
                case MSG_RESET_PINNING_SWIPE:
                    pinningSwipeCount = 0;
                    break;
            }
        }
    };

    /**
     * Receives each home-mode event before the detector's own handling. The returned value is
     * ignored.
     */
    public interface MotionEventListener {
        boolean onMotionEvent(MotionEvent event);
    }
}
