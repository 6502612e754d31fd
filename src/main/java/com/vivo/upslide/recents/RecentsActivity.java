/*
 * Hosts the card-style recents screen. Each setup attaches the shared RecentsView, pulls the
 * current launch state from RecentsManager, sizes the target stack from display rotation and
 * bounds, then reloads tasks. Lifecycle callbacks toggle RecentsManager's stopped flag and send
 * LaunchRecentEvent visibility. onStop clears tasks and launch state, and a restart without a new
 * setup either keeps a landscape launch or sends the user home. Task-launch bus events start a
 * 1200 ms watchdog, and go-home requests run GoHomeRunnable on the BackgroundExecutor, which
 * chooses between the home intent and the multi-window launcher.
 */
package com.vivo.upslide.recents;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.util.MutableInt;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideGestureDetector;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.GestureRecentsInHomeEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.recents.card_recents.RecentsView;
import com.vivo.upslide.recents.events.EmptyRecentEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.GoHomeEvent;
import com.vivo.upslide.recents.events.LaunchLastTaskEvent;
import com.vivo.upslide.recents.events.LaunchRecentEvent;
import com.vivo.upslide.recents.events.LaunchTaskEvent;
import com.vivo.upslide.recents.events.LoadTaskEvent;
import com.vivo.upslide.recents.events.StackLayoutModeEnteredEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The main Recents activity.
 */
public class RecentsActivity extends Activity implements UpSlideGestureDetector.MotionEventListener,
        DisplayUtils.DisplayFocusCallback {

    private static final String TAG = "RecentsActivity";
    /**
     * Watchdog delay after a task launch: 3 * 400 = 1200 ms before resetTimeoutRunnable checks
     * whether the activity has stopped.
     */
    private static final int TIMEOUT_LAUNCH_ANIM = 3 * 400;
    /**
     * ARGB with alpha 0x26 (38 of 255, about 15%) over black; onLaunchTask fades the navigation
     * bar from this value to transparent.
     */
    private static final int STATUS_BAR_SCRIM_COLOR = 0x26000000;

    private DisplayUtils displayManager;
    NavigationConfiguration navigationState;
    private FrameLayout rootView;
    private RecentsView recentsView;

    private View decorView;
    private int displayId;
    private boolean launchedViaDrag;
    /**
     * Holds the display rotation read in refreshLaunchState. checkLaunchState maps 0 and 2 to
     * portrait and any other value to landscape, and GoHomeRunnable forwards it in
     * EmptyRecentEvent.
     */
    private int wallpaperBlurMode = 0;

    /**
     * Replaced by the holder's primary state on each refreshLaunchState. Whenever it is
     * reassigned, vivoLaunchState below must be reassigned to its nested state too, or the two
     * drift apart.
     */
    private RecentsLaunchState launchState = new RecentsLaunchState();
    private VivoRecentsActivityLaunchState vivoLaunchState = launchState.vivoLaunchState;

    /**
     * Fallback value only; onCreate overwrites it with the device's scaled touch slop.
     */
    private int touchSlop = 24;
    /**
     * True from the end of setupRecents until resetRecentsState. onStart and onRestart use it to
     * tell a fresh setup apart from a stop that had no new intent.
     */
    private boolean initialized;
    /**
     * Set at the end of onCreate so that an onNewIntent arriving before onResume does not repeat
     * the setup onCreate just ran; onResume clears it.
     */
    private boolean justCreated = false;
    private boolean needsReload = false;

    /**
     * Set only when forceOrientationIfNeeded locks landscape, so resetRecentsState restores
     * SCREEN_ORIENTATION_BEHIND only for a lock this activity made.
     */
    private boolean orientationLocked = false;
    private Handler handler = new Handler();
    private final Runnable resetTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // If onStop has already run, the launched task took over normally and nothing is done.
            // Otherwise the stopped flag is forced before finishing.
            if (!RecentsManager.isRecentsActivityStopped()) {
                UpSlideLog.logDebug(TAG,
                        "It has taken too long time after launching a task. Force reset.");
                RecentsManager.setRecentsActivityStopped(true);
                finish();
            }
        }
    };

    /**
     * Notifies when the system ui becomes visible or not.
     */
    private View.OnSystemUiVisibilityChangeListener systemUiListener
            = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // A value of 0 means no system UI flags are set, which is the case when the bars have
            // been shown.
            if (visibility == 0) {
                // It has been a while since the system ui became visible, hide it again.
                decorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setImmersiveSticky();
                    }
                }, 3 * 1000);
            }
        }
    };

    /**
     * Requests loading the tasks before the first draw.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener
            = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            UpSlideLog.logInfo(TAG, "onPreDraw");
            // Removing itself first limits the load to one request per registration; onStart adds
            // it again on the next qualifying start. Returning true lets this frame draw.
            recentsView.getViewTreeObserver().removeOnPreDrawListener(this);
            EventBus.getDefault().post(new LoadTaskEvent());
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UpSlideLog.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recents);
        navigationState = NavigationConfiguration.getInstance(getApplicationContext());
        touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        displayManager = DisplayUtils.getInstance(getApplicationContext());

        // homeIntent and multiWindowLauncherIntent are static and rebuilt in every onCreate.
        // GoHomeRunnable reads them, so they are only set once an instance has been created.
        homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        multiWindowLauncherIntent = new Intent();
        multiWindowLauncherIntent.setComponent(new ComponentName(
                "com.vivo.smartmultiwindow", "com.vivo.smartmultiwindow.minilauncher2.Launcher"));
        multiWindowLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        decorView = getWindow().getDecorView();
        rootView = (FrameLayout) findViewById(R.id.root_view);

        decorView.setOnSystemUiVisibilityChangeListener(systemUiListener);

        // Register with the event bus
        EventBus.getDefault().register(this);

        // Registers for display focus changes; onFocusChanged sends the user home, and onDestroy
        // removes this listener.
        DisplayUtils.getInstance(getApplicationContext()).addFocusListener(this);
        setupRecents();
        justCreated = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        UpSlideLog.logDebug(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Skips the first intent right after creation. A later intent means recents was requested
        // again while the activity lives, so the pending launch watchdog is cancelled and the
        // setup runs again.
        if (justCreated) {
            justCreated = false;
        } else {
            handler.removeCallbacks(resetTimeoutRunnable);
            setupRecents();
        }
    }

    /**
     * Order matters: the launch state must be refreshed before updateLaunchFlags,
     * updateBlurBackground and reloadRecents read it, and forceOrientationIfNeeded reads the
     * orientation that checkLaunchState has just derived.
     */
    private void setupRecents() {
        // The RecentsView comes from RecentsViewController and is attached into this activity's
        // root; onDestroy detaches it through the same controller.
        recentsView = RecentsViewController.getInstance(this).attachTo(rootView);
        RecentsManager.setRecentsActivityStopped(false);
        hideSystemUi();
        refreshLaunchState();
        updateLaunchFlags();
        applyNavigationBarColor();
        updateBlurBackground(false);
        reloadRecents();
        forceOrientationIfNeeded();
        initialized = true;
    }

    /**
     * Returns the full physical size of the focused display. When no display is focused it returns
     * an empty 0x0 rect, which checkLaunchState treats as unknown and replaces with the DimenUtils
     * sizes.
     */
    private Rect getRealDisplayRect() {
        Rect rect = new Rect();
        Display display = displayManager.getFocusedDisplay();
        if (display != null) {
            Point point = new Point();
            display.getRealSize(point);
            rect = new Rect(0, 0, point.x, point.y);
        }
        return rect;
    }

    private static Intent homeIntent;
    private static Intent multiWindowLauncherIntent;

    @Override
    protected void onStart() {
        UpSlideLog.logDebug(TAG, "onStart");
        super.onStart();
        // The pre-draw listener posts LoadTaskEvent only when this start follows a completed setup
        // and the launch did not come from home.
        if (!launchState.launchedFromHome && initialized) {
            recentsView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        RecentsManager.setRecentsActivityStopped(false);
        if (initialized) {
            setImmersiveSticky();
        }

        // The gesture may have ended before this listener registered. The detector's queued events
        // are scanned, and the first UP or CANCEL found is replayed once on the main handler, as a
        // copy made with MotionEvent.obtain.
        if (UpSlideGestureDetector.getInstance() != null) {
            UpSlideGestureDetector.getInstance().addMotionEventListener(this);
            for (MotionEvent event : UpSlideGestureDetector.getInstance().getEventQueue()) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMotionEvent(MotionEvent.obtain(event));
                        }
                    });
                    break;
                }
            }
        }

        // Notify recents visibility
        EventBus.getDefault().send(new LaunchRecentEvent(true));
    }

    @Override
    protected void onResume() {
        UpSlideLog.logDebug(TAG, "onResume");
        super.onResume();
        justCreated = false;
        // Notify recents visibility
        EventBus.getDefault().send(new LaunchRecentEvent(true));
    }

    @Override
    protected void onPause() {
        UpSlideLog.logDebug(TAG, "onPause");
        super.onPause();
        // Notify recents visibility
        EventBus.getDefault().send(new LaunchRecentEvent(false));
    }

    @Override
    protected void onStop() {
        UpSlideLog.logDebug(TAG, "onStop");
        super.onStop();
        // Resets before marking the activity stopped. Afterwards initialized is false, which
        // onRestart uses to decide whether a setup is missing.
        resetRecentsState();
        RecentsManager.setRecentsActivityStopped(true);
        if (UpSlideGestureDetector.getInstance() != null) {
            UpSlideGestureDetector.getInstance().removeMotionEventListener(this);
        }
        // Notify recents visibility
        EventBus.getDefault().send(new LaunchRecentEvent(false));
    }

    private void resetRecentsState() {
        handler.removeCallbacks(resetTimeoutRunnable);
        recentsView.clearTasks();
        launchState.reset();
        initialized = false;

        if (orientationLocked) {
            orientationLocked = false;
            // BEHIND takes the orientation of the activity beneath, which undoes the landscape
            // lock.
            setOrientationSafe(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }
    }

    private void forceOrientationIfNeeded() {
        // Locks landscape only when the launch requested an orientation and checkLaunchState
        // recorded a landscape rotation; otherwise the orientation is left as it is.
        if (vivoLaunchState.requestedOrientation
                && vivoLaunchState.screenOrientationWhenLaunch
                == Configuration.ORIENTATION_LANDSCAPE) {
            orientationLocked = true;
            setOrientationSafe(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void setOrientationSafe(final int orientation) {
        // setRequestedOrientation runs as a task on the BackgroundExecutor instead of on the
        // calling thread.
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(orientation);
            }
        });
    }

    @Override
    protected void onDestroy() {
        UpSlideLog.logDebug(TAG, "onDestroy");
        super.onDestroy();
        // If the activity is destroyed while still marked as running, onStop did not reset it, so
        // the reset is done here.
        if (!RecentsManager.isRecentsActivityStopped()) {
            // Destroyed unexpectedly
            resetRecentsState();
        }
        EventBus.getDefault().unregister(this);
        // A null token removes every pending callback and message, including the launch watchdog.
        handler.removeCallbacksAndMessages(null);
        DisplayUtils.getInstance(getApplicationContext()).removeFocusListener(this);

        RecentsManager.setRecentsActivityStopped(true);

        RecentsViewController.getInstance(this).detachFrom(rootView);
    }

    @Override
    protected void onRestart() {
        UpSlideLog.logDebug(TAG, "onRestart");
        super.onRestart();
        // initialized is false after onStop, so a restart without a new intent has no fresh setup
        // to show.
        if (!initialized) {
            // With the keyguard locked the activity just finishes. Otherwise a landscape-requested
            // launch uses up its request flag and stays. Any other launch sends the user home with
            // ignoreVisibility set, which in multi-window mode simply finishes the activity.
            if (!SystemServicesProxy.getInstance(getApplicationContext()).isKeyguardLocked()) {
                refreshLaunchState();
                if (vivoLaunchState.requestedOrientation
                        && vivoLaunchState.screenOrientationWhenLaunch
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    vivoLaunchState.requestedOrientation = false;
                } else {
                    BackgroundExecutor.getInstance().submitTask(
                            new GoHomeRunnable(this, null, true));
                }
            } else {
                UpSlideLog.logWarn(TAG, "error restart , finish!");
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so it never finishes the activity; it only resets the task
        // stack scroll.
        recentsView.resetStackScroll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMovedToDisplay(int displayId, Configuration config) {
        UpSlideLog.logDebug(TAG, "onMovedToDisplay: " + displayId + ",old: " + this.displayId);
        // Only a real change of display matters. While recents is running it is moved to the back,
        // and with nonRoot false this happens only if this activity is the root of its task.
        if (this.displayId != displayId) {
            this.displayId = displayId;
            if (!RecentsManager.isRecentsActivityStopped()) {
                moveTaskToBack(false);
            }
        }
    }

    /**
     * Lays the content out behind the status and navigation bars.
     */
    private void hideSystemUi() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Lays the content out behind the system bars and hides the status bar.
     */
    private void setImmersiveSticky() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void applyNavigationBarColor() {
        // Same value as STATUS_BAR_SCRIM_COLOR, the color onLaunchTask animates away from.
        getWindow().setNavigationBarColor(0x26000000);
    }

    private void updateBlurBackground(boolean animate) {
        recentsView.setBlurWallpaperBackground(wallpaperBlurMode);
        // The fade-in happens only for a non-animated update of a launch from home; setupRecents
        // always passes false.
        if (launchState.launchedFromHome && !animate) {
            recentsView.fadeInBackground();
        }
    }

    private void refreshLaunchState() {
        // The holder is null until a RecentsManager instance exists; in that case the current
        // launch state is kept.
        RecentsConfig holder = RecentsManager.getLaunchStateHolder();
        if (holder != null) {
            launchState = holder.getPrimaryState();
            vivoLaunchState = launchState.vivoLaunchState;
        }
        SystemServicesProxy proxy = SystemServicesProxy.getInstance(getApplicationContext());
        // Must be read before checkLaunchState, which derives the orientation from it.
        wallpaperBlurMode = proxy.getDisplayRotation();
        checkLaunchState();
    }

    private void checkLaunchState() {
        // Without the helper, the orientation and target stack size are left as they were.
        SystemServicesProxy systemServicesProxy = RecentsManager.getLaunchStateHelper();
        if (systemServicesProxy != null) {
            vivoLaunchState.screenOrientationWhenLaunch = Configuration.ORIENTATION_PORTRAIT;
            // Rotations other than 0 and 2 are landscape
            if (wallpaperBlurMode != 0 && wallpaperBlurMode != 2) {
                vivoLaunchState.screenOrientationWhenLaunch
                        = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                vivoLaunchState.screenOrientationWhenLaunch
                        = Configuration.ORIENTATION_PORTRAIT;
            }

            Rect bounds = null;
            // A secondary focused display uses its full real size; the primary display uses the
            // stack bounds from the proxy.
            if (!displayManager.isPrimaryFocused()) {
                bounds = getRealDisplayRect();
            } else {
                bounds = systemServicesProxy.getStackBounds();
            }

            DimenUtils dimenUtils = DimenUtils.getInstance(getApplicationContext());
            // A zero width or height counts as unknown. For example, an empty rect from
            // getRealDisplayRect has width 0, so the target falls back to the DimenUtils display
            // size, while bounds of 1080x2340 are used as they are.
            if (bounds.width() != 0 && bounds.height() != 0) {
                int stackWidth = bounds.width();
                int stackHeight = bounds.height();
                vivoLaunchState.targetStackWidth = stackWidth;
                vivoLaunchState.targetStackHeight = stackHeight;
            } else {
                vivoLaunchState.targetStackWidth = dimenUtils.getDisplayWidth();
                vivoLaunchState.targetStackHeight = dimenUtils.getDisplayHeight();
            }
            UpSlideLog.logDebug(TAG, "checkLaunchState >> mLaunchState = " + vivoLaunchState.toString());
        }
    }

    private void updateLaunchFlags() {
        SystemServicesProxy systemServicesProxy = RecentsManager.getLaunchStateHelper();
        if (systemServicesProxy != null) {
            DimenUtils dimenUtils = DimenUtils.getInstance(getApplicationContext());
            // The proxy is queried only when the state is not already marked docked and the target
            // stack differs from the full display in either dimension. For example, a 1080x1170
            // target on a 1080x2340 display triggers the query, while a full-size target leaves
            // the flag false.
            if (!vivoLaunchState.hasDockedTaskWhenLaunch
                    && (vivoLaunchState.targetStackWidth != dimenUtils.getDisplayWidth()
                    || vivoLaunchState.targetStackHeight != dimenUtils.getDisplayHeight())) {
                vivoLaunchState.hasDockedTaskWhenLaunch
                        = systemServicesProxy.isStackOnDefaultDisplay((MutableInt) null);
            }
            // launchedViaDrag mirrors the docked flag at launch.
            launchedViaDrag = vivoLaunchState.hasDockedTaskWhenLaunch;
        }
    }

    private void reloadRecents() {
        UpSlideLog.logDebug(TAG, "reloadRecents");
        RecentsViewController.getInstance(getApplicationContext()).reloadRecents(launchState);
        needsReload = false;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        UpSlideLog.logDebug(TAG, "onMultiWindowModeChanged >> " + isInMultiWindowMode);
        // A mode change after stop just finishes the activity. On a non-primary focused display
        // the change is ignored, including the call to super.
        if (RecentsManager.isRecentsActivityStopped()) {
            finish();
        } else if (displayManager.isPrimaryFocused()) {
            // Keeps the docked flag from before the change, stores the new mode, then reloads with
            // the refreshed state marked as launched from home. launchedFromHome is set after
            // refreshLaunchState so that it lands on the state object the reload uses.
            launchedViaDrag = vivoLaunchState.hasDockedTaskWhenLaunch;
            vivoLaunchState.hasDockedTaskWhenLaunch = isInMultiWindowMode;
            recentsView.clearTasks();
            refreshLaunchState();
            launchState.launchedFromHome = true;
            reloadRecents();
            super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onFocusChanged(int displayType) {
        if (!RecentsManager.isRecentsActivityStopped()) {
            // Any display focus change while recents runs sends the user home, without
            // ignoreVisibility.
            BackgroundExecutor.getInstance().submitTask(
                    new GoHomeRunnable(this, null, false));
        }
    }

    @Override
    public boolean onMotionEvent(MotionEvent event) {
        // HomeNavigationHelper state 0 is what this code treats as the home screen.
        boolean isInHomeScreen = HomeNavigationHelper.getInstance(this).getState() == 0;
        // An UP from a gesture that opened recents from an app, outside the home screen, is
        // forwarded straight to the task stack view. The method always returns false.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && launchState.launchedFromApp && !isInHomeScreen) {
            recentsView.getTaskStackView().onBusEvent(
                    new GestureRecentsInHomeEvent(true, true));
        }
        return false;
    }

    static class GoHomeRunnable implements Runnable {

        /**
         * Held weakly; once the activity has been collected, run does nothing, and the callback
         * does not run either.
         */
        private WeakReference<RecentsActivity> activityRef;
        private GoHomeEvent homeEvent;
        private boolean ignoreVisibility;

        public GoHomeRunnable(RecentsActivity activity, GoHomeEvent event,
                boolean ignoreVisibility) {
            activityRef = new WeakReference<>(activity);
            homeEvent = event;
            this.ignoreVisibility = ignoreVisibility;
        }

        @Override
        public void run() {
            goToLauncher();
        }

        void goToLauncher() {
            if (activityRef.get() != null) {
                try {
                    RecentsActivity activity = activityRef.get();
                    boolean isInMultiWindowMode = activity.isInMultiWindowMode();
                    UpSlideLog.logDebug(TAG, "goToLauncher >> isInMultiWindowMode = "
                            + isInMultiWindowMode + ",isGoogleTest= " + (homeEvent != null
                            ? homeEvent.isGoogleTest : "homeEvent null") + ",ingore=" + ignoreVisibility);
                    // In multi-window mode, ignoreVisibility finishes the activity, an
                    // emptyRecents event posts EmptyRecentEvent instead of leaving, and
                    // isGoogleTest goes to the normal home. Anything else, including a null event,
                    // goes to the multi-window launcher. Outside multi-window mode it always goes
                    // home.
                    if (isInMultiWindowMode) {
                        if (ignoreVisibility) {
                            // Both early returns skip homeEvent.callback below; every other path
                            // runs it, including one that ends in a caught exception.
                            activity.finish();
                            return;
                        }
                        if (homeEvent != null) {
                            if (homeEvent.emptyRecents) {
                                EventBus.getDefault().post(new EmptyRecentEvent(activity.wallpaperBlurMode));
                                return;
                            }
                            if (homeEvent.isGoogleTest) {
                                dismissToHome(activity);
                            } else {
                                // Go to miniLauncher
                                dismissToMultiWindowLauncher(activity);
                            }
                        } else {
                            // Go to miniLauncher
                            dismissToMultiWindowLauncher(activity);
                        }
                    } else {
                        dismissToHome(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UpSlideLog.logDebug(TAG, "goToLauncher >> Occurs an internal error!");
                }
                if (homeEvent != null && homeEvent.callback != null) {
                    homeEvent.callback.run();
                }
            }
        }

        void dismissToHome(RecentsActivity activity) {

            boolean isRecentsTopMost = RecentsManager.getLaunchStateHelper().isRecentsOnTop();
            UpSlideLog.logDebug(TAG, "dismissRecentsToHomeIfVisible >> recentsVisible = "
                    + isRecentsTopMost);
            // Acts when recents is topmost or the activity is still not stopped; otherwise nothing
            // is started.
            if (isRecentsTopMost || !RecentsManager.isRecentsActivityStopped()) {
                try {
                    ActivityOptions options = null;

                    boolean isHomeScreen = HomeNavigationHelper.getInstance(activity).getState() == 0;

                    // Fades in the home screen. The outgoing recents uses the no-animation
                    // fade-out when the navigation state is 0, and the regular fade-out otherwise.
                    options = ActivityOptions.makeCustomAnimation(activity,
                            R.anim.activity_fade_in, isHomeScreen
                                    ? R.anim.activity_fade_out_no_animation
                                    : R.anim.activity_fade_out);
                    activity.startActivityAsUser(homeIntent, options.toBundle(), UserHandle.CURRENT);
                    //Close system dialogs
                    RecentsManager.getLaunchStateHelper().closeSystemDialogs("homekey");
                } catch (Exception e) {
                    UpSlideLog.logWarn(TAG, "dismissRecentsToHomeIfVisible error!");
                }
            }
        }

        void dismissToMultiWindowLauncher(RecentsActivity activity) {
            boolean isRecentsTopMost = RecentsManager.getLaunchStateHelper().isRecentsOnTop();
            UpSlideLog.logDebug(TAG,
                    "dismissRecentsToMultiWindowLauncherIfVisible >> recentsVisible = "
                            + isRecentsTopMost);
            // Unlike dismissToHome, this acts only when recents is topmost.
            if (isRecentsTopMost) {
                try {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setLaunchActivityType(3);
                    options.setLaunchWindowingMode(4);
                    activity.startActivityAsUser(multiWindowLauncherIntent,
                            options.toBundle(), UserHandle.CURRENT);
                } catch (Exception e) {
                    UpSlideLog.logWarn(TAG,
                            "dismissRecentsToMultiWindowLauncherIfVisible error");
                }
            }
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        // recentsView is null before the first setup, so its state is dumped only once it is
        // attached.
        if (recentsView != null) {
            recentsView.dumpState(prefix, writer);
        }
    }

    private void onLaunchTask(Task task) {
        UpSlideLog.logDebug(TAG, "onLaunchTask >> task = " + task.title);
        handler.removeCallbacks(resetTimeoutRunnable);
        // Restarts the 1200 ms watchdog on every launch, so only the latest launch counts.
        handler.postDelayed(resetTimeoutRunnable, TIMEOUT_LAUNCH_ANIM);

        // The navigation bar fade runs only with standard gesture navigation and no docked task at
        // launch; it takes 250 ms to go from the scrim color to transparent.
        if (navigationState.isGestureEnabled() && navigationState.isStandardMode()
                && !vivoLaunchState.hasDockedTaskWhenLaunch) {
            ValueAnimator va = ValueAnimator.ofArgb(STATUS_BAR_SCRIM_COLOR, Color.TRANSPARENT);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int color = (Integer) animation.getAnimatedValue();
                    getWindow().setNavigationBarColor(color);
                }
            });
            va.setDuration(250);
            va.start();
        }
    }

    // Events
    public final void onBusEvent(LaunchTaskEvent event) {
        // Events without a task are ignored. Launch types 1 and 2 report the task title under
        // different data codes; other types only start the watchdog.
        if (event.task != null) {
            onLaunchTask(event.task);
            HashMap<String, String> map = new HashMap<>();
            map.put("applabel", event.task.title);
            if (event.launchType == 1) {
                CollectDataHelper.getInstance(getApplicationContext()).collect(
                        "221", "22115", map);
            } else if (event.launchType == 2) {
                CollectDataHelper.getInstance(getApplicationContext()).collect(
                        "221", "22117", map);
            }
        }
    }

    public final void onBusEvent(LaunchLastTaskEvent event) {
        if (event.task != null) {
            onLaunchTask(event.task);
        }
    }

    public final void onBusEvent(GoHomeEvent event) {
        goHome(event);
    }

    public final void onBusEvent(StackLayoutModeEnteredEvent event) {
        UpSlideLog.logDebug(TAG, "onBusEvent(StackLayoutModeEnteredEvent)");
        // Color 0 is fully transparent.
        SystemServicesProxy.setHomeIndicatorState(getWindow(), 1);
        getWindow().setStatusBarColor(0);
    }

    private void goHome(GoHomeEvent event) {
        BackgroundExecutor.getInstance().submitTask(new GoHomeRunnable(this, event, false));
    }
}
