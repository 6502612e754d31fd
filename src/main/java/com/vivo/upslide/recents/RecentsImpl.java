/*
 * Decides whether a recents request opens recents, closes it or is ignored, and builds the launch
 * state that the recents screen receives. Requests arrive through showRecents, toggleRecents,
 * launchRecentsFromHome and the gesture methods. Each one resets and queries the shared
 * homeStackState, then either sends bus events or fills the primary RecentsLaunchState. It then
 * starts the activity or hands that state to RecentsViewController. A static pendingStack carries
 * a preloaded stack from launchRecentsFromHome to RecentsViewController.reloadRecents, which takes
 * it. A registered task stack listener posts a small task-cache preload to a worker handler on
 * each stack change.
 */
package com.vivo.upslide.recents;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.MutableInt;
import android.view.Display;
import android.window.TaskSnapshot;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.navigation.home.RecentsWindowController;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.GoHomeEvent;
import com.vivo.upslide.recents.events.HorizontalSwipeHomeIndicatorEvent;
import com.vivo.upslide.recents.events.LaunchRecentEvent;
import com.vivo.upslide.recents.events.ResizeStackWindowEvent;
import com.vivo.upslide.recents.events.TaskSnapshotChangedEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.RecentsModel;
import com.vivo.upslide.recents.model.TaskStack;
import com.vivo.upslide.recents.model.ThumbnailData;
import com.vivo.upslide.utils.AppLists;
import com.vivo.upslide.utils.BlurManager;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.DoubleTapDetector;
import com.vivo.upslide.utils.OrientationMapper;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.WallpaperBlurManager;
import com.vivo.upslide.utils.WorkerHandler;

import java.util.HashMap;
import java.util.Map;

public class RecentsImpl {
    private static final String TAG = "RecentsImpl";
    /**
     * Upper bound in milliseconds for two toggles to count as a double press; the lower bound of
     * 40 ms is written inline in toggleRecents.
     */
    private static final int TOGGLE_DOUBLE_PRESS_INTERVAL = 300;

    /**
     * Static, so it is shared across instances. launchRecentsFromHome writes it and
     * takePendingStack empties it, so at most one preloaded stack waits at a time.
     */
    protected static TaskStack pendingStack;
    private Context context;

    private TaskSnapshotListener taskSnapshotListener;

    /**
     * One object reused by every entry point. Each resets it before queryStackState so flags from
     * an earlier request are not read, and buildLaunchState stores this same reference in the
     * launch state.
     */
    private SystemStackInfo homeStackState = new SystemStackInfo();

    /**
     * Elapsed-realtime stamp of the last launch. showRecents and toggleRecents drop any request
     * within 500 ms of it, and the initial -1 lets the first request through.
     */
    protected static long lastShowTime = -1;

    /**
     * Wall-clock time of the previous toggle not triggered from home, -1 before the first one;
     * only double-press detection reads it.
     */
    protected static long lastToggleTime = -1;

    /**
     * Registers the task stack listener and refreshes the cached blur wallpaper.
     */
    public RecentsImpl(Context context) {
        this.context = context;
        taskSnapshotListener = new TaskSnapshotListener();
        // From here on, every task stack change posts startRecentsRunnable, and every snapshot
        // change can reach an open recents screen.
        RecentsManager.getLaunchStateHelper().addTaskStackListener(taskSnapshotListener);
        WallpaperBlurManager.getInstance(context).updateCachedBlurWallpaper();
    }

    /**
     * Prepares the stack before running recents.
     */
    void prepareRecents() {
        // Preloads every task (task id -1, both flags false) and loads them for the cache only,
        // using the model's visible task and thumbnail counts; pendingStack is not touched.
        RecentsModel model = RecentsManager.getRecentsModel();
        TaskStack stack = model.createTaskStack(context);
        model.preloadTasks(stack, -1, false, false);
        TaskStack.StackOptions options = new TaskStack.StackOptions();
        options.visibleTaskCount = model.getVisibleTaskCount();
        options.visibleThumbnailCount = model.getVisibleThumbnailCount();
        options.onlyLoadForCache = true;
        model.loadTasks(context, stack, options);
    }

    /**
     * Builds the pending stack for the top running task.
     */
    void launchRecentsFromHome() {

        // 1. Process the current activity task stack
        SystemServicesProxy services = RecentsManager.getLaunchStateHelper();
        homeStackState.reset();

        boolean queryStackState = services.queryStackState(homeStackState);
        // The stack is built only when queryStackState returns false; a true result leaves
        // pendingStack unchanged.
        if (!queryStackState) {

            // 1.1 topRunningTask
            ActivityManager.RunningTaskInfo topTask = services.getTopRunningTask();
            // With no running task there is nothing to anchor the stack to, so pendingStack keeps
            // whatever it held before.
            if (topTask == null) {
                return;
            }

            // 2. build a recents task stack
            RecentsModel model = RecentsManager.getRecentsModel();
            pendingStack = model.createTaskStack(context);
            // prepareLaunch receives the inverse of home visibility, while preloadTasks on the
            // next line receives home visibility itself.
            pendingStack.prepareLaunch(!homeStackState.isHomeStackVisible, true);
            model.preloadTasks(pendingStack, topTask.id, homeStackState.isHomeStackVisible, true);

            // 3. Load the stack for the task that recents was triggered from
            if (pendingStack.getSnapshot().getTaskCount() > 0) {
                // Thumbnails are skipped. The stack is loaded against the top task id only when
                // preloading produced at least one task.
                launchTaskInStack(topTask.id);
            }
        }
    }

    // clear pending stack
    void clearPendingStack() {
        // Drops whatever takePendingStack returns, so the next RecentsViewController.reloadRecents
        // creates a fresh stack instead of reusing this one.
        takePendingStack();
    }

    private void launchTaskInStack(int topTaskId) {
        TaskStack.StackOptions options = new TaskStack.StackOptions();
        options.runningTaskId = topTaskId;
        options.loadThumbnails = false;
        options.onlyLoadForCache = true;
        RecentsManager.getRecentsModel().loadTasks(context, pendingStack, options);
    }

    // Getter pendingstack
    public static TaskStack takePendingStack() {
        // The caller receives the stack and the field is cleared, so a second call returns null
        // until launchRecentsFromHome runs again.
        TaskStack t = pendingStack;
        pendingStack = null;
        return t;
    }

    /**
     * build launch state and launch recents activity
     */
    void showRecents(boolean triggeredFromAltTab, boolean draggingInRecents,
                     boolean animate, SystemState state) {

        // Debounce: with a launch at 10000 ms, a request at 10400 ms gives 400 < 500 and returns
        // without doing anything.
        if (SystemClock.elapsedRealtime() - lastShowTime < 500) {
            return;
        }

        SystemServicesProxy services = RecentsManager.getLaunchStateHelper();
        boolean isInHomeStack = false;
        homeStackState.reset();
        // Recents counts as showing when the system query returns true or the recents window is on
        // screen.
        if (services.queryStackState(homeStackState) || RecentsWindowController.getInstance(context).isShowing()) {
            isInHomeStack = true;
        }
        UpSlideLog.logDebug(TAG, "showRecents >>> isRecentsActivityVisible = " + isInHomeStack
                + " isHomeStackVisible = " + homeStackState.isHomeStackVisible);
        if (isInHomeStack) {
            // While recents is showing, only gesture requests act: a vertical drag sends
            // GoHomeEvent and a horizontal swipe sends the indicator event. Any other request does
            // nothing.
            if (triggeredFromAltTab) {
                // Send the go home event
                if (draggingInRecents) {
                    EventBus.getDefault().send(new GoHomeEvent());
                } else {
                    EventBus.getDefault().send(new HorizontalSwipeHomeIndicatorEvent(animate));
                }
            }
        } else {
            // A new launch is refused until the previous recents activity reports that it has
            // stopped.
            if (!RecentsManager.isRecentsActivityStopped()) {
                UpSlideLog.logDebug(TAG, "showRecents >> Try to open RecentsActivity too frequently.");
                return;
            }
            // An animated horizontal swipe while home is visible is ignored rather than opening
            // recents.
            if (triggeredFromAltTab && !draggingInRecents && homeStackState.isHomeStackVisible
                    && animate) {
                UpSlideLog.logDebug(TAG, "showRecents >> Left swipe on HOME.");
                return;
            }
            // lastShowTime is updated only on this launch path, so the ignored and event-only
            // paths above do not restart the 500 ms debounce.
            services.closeSystemDialogs("recentapps");
            ActivityManager.RunningTaskInfo topTask = services.getTopRunningTask();
            startRecentsActivity(topTask, triggeredFromAltTab, draggingInRecents, state, false);
            lastShowTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Starts recents activity if it is not already running, otherwise stops it.
     */
    void toggleRecents(boolean triggeredFromHome) {

        boolean isDoublePress = false;
        // Only toggles not triggered from home are checked for a double press. With the previous
        // toggle at 1000 ms and this one at 1250 ms, the interval of 250 lies within 40..300, so
        // isDoublePress is true. The first toggle gives -1 and never counts.
        if (!triggeredFromHome) {
            long curTime = System.currentTimeMillis();
            long interval = lastToggleTime == -1 ?
                    -1 : curTime - lastToggleTime;
            isDoublePress = interval >= 40
                    && interval <= TOGGLE_DOUBLE_PRESS_INTERVAL;
            // Updated before the 500 ms debounce below, so a toggle that is then dropped still
            // becomes the reference for the next double-press check.
            lastToggleTime = curTime;
            DoubleTapDetector.getInstance().setDoublePressed(isDoublePress);
        }

        if (SystemClock.elapsedRealtime() - lastShowTime < 500) {
            return;
        }

        SystemServicesProxy services = RecentsManager.getLaunchStateHelper();
        boolean isInHomeStack = false;
        homeStackState.reset();
        if (services.queryStackState(homeStackState)
                || RecentsWindowController.getInstance(context).isShowing()) {
            isInHomeStack = true;
        }
        UpSlideLog.logDebug(TAG, "toggleRecents >>> isRecentsActivityVisible = " + isInHomeStack
                + " isHomeStackVisible = " + homeStackState.isHomeStackVisible);
        if (isInHomeStack) {
            // Ignore a double press while recents is visible
            if (isDoublePress) {
                return;
            }
            // A showing recents window goes home and returns before lastShowTime is set. Otherwise
            // a close broadcast is sent to the current user, and the debounce stamp is updated
            // afterwards.
            if (RecentsWindowController.getInstance(context).isShowing()) {
                RecentsWindowController.getInstance(context).handleGoHome(true);
                return;
            } else {
                Intent intent = new Intent("vivo.intent.action.CLOSE_RECENT");
                context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
            }
        } else {
            if (!RecentsManager.isRecentsActivityStopped()) {
                UpSlideLog.logDebug(TAG, "toggleRecents >> Try to open RecentsActivity too frequently.");
                return;
            }
            services.closeSystemDialogs("recentapps");
            ActivityManager.RunningTaskInfo topTask = services.getTopRunningTask();
            // Toggle launches carry no gesture flags and a null state, which startRecentsActivity
            // replaces with a new SystemState.
            startRecentsActivity(topTask, false, false, null, triggeredFromHome);
        }

        // Reached after the close broadcast or after any launch attempt, including one that
        // startRecentsActivity ended early under its rules.
        lastShowTime = SystemClock.elapsedRealtime();
    }

    /**
     * Starts recents activity if it is not already running.
     */
    protected void startRecentsActivity(ActivityManager.RunningTaskInfo topTask, boolean triggeredFromAltTab,
            boolean draggingInRecents, SystemState state, boolean triggeredFromHome) {
        DimenUtils dimenUtils = DimenUtils.getInstance(context);
        // Build state and start recents activity
        RecentsLaunchState launchState = buildLaunchState(topTask);
        launchState.vivoLaunchState.launchedWithGesture = triggeredFromAltTab;
        launchState.vivoLaunchState.verticalGesture = draggingInRecents;
        launchState.vivoLaunchState.systemState = state == null ? new SystemState() : state;

        UpSlideLog.logDebug(TAG, "startRecentsActivity >>> state = " +
                launchState.vivoLaunchState.toString());

        // Rules No.1 can not switch app when launching state is split-screen mode.
        if (triggeredFromAltTab && !draggingInRecents && launchState.vivoLaunchState.hasDockedTaskWhenLaunch) {
            UpSlideLog.logDebug(TAG, "startRecentsActivity >>> Can not switch app in split-screen state.");
            ToastHelper.showToast(context, R.string.vivo_can_not_switch_app);
            return;
        }

        // Rules No.2 can not launch from HOME or by gesture when launching state is split-screen mode
        // and the multi-window launcher is visible.
        if (triggeredFromHome || (triggeredFromAltTab && draggingInRecents)) {
            if (launchState.vivoLaunchState.hasDockedTaskWhenLaunch && homeStackState.isMultiWndLauncherVisible) {
                UpSlideLog.logDebug(TAG, "startRecentsActivity >>> Can not" +
                        "in split-screen Launch state.");
                return;
            }
        }

        // Whenever a task is docked, whatever the trigger, ResizeStackWindowEvent is sent before
        // the animations are chosen.
        if (launchState.vivoLaunchState.hasDockedTaskWhenLaunch) {
            EventBus.getDefault().send(new ResizeStackWindowEvent());
        }

        // Determine whether animation is for scale small to large or large to small.
        int entryAnimId = 0;
        int exitAnimId = 0;
        // Navigation mode 0 selects the no-animation enter and exit resources. Other modes use the
        // regular ones, and a launch from home then exits with a fade-out and enter id 0.
        boolean animate = HomeNavigationHelper.getInstance(context).getNavigationMode() == 0;
        if (launchState.launchedFromHome) {
            entryAnimId = animate ? R.anim.recents_from_launcher_enter_no_animation : 0;
            exitAnimId = animate ? R.anim.recents_from_app_exit_no_animation : R.anim.activity_fade_out;
        } else {
            // When launched from an app, a generated placeholder snapshot is built. It uses a
            // blurred screen capture at the current rotation and becomes the launch state's first
            // task snapshot.
            ThumbnailData thumbnailData = new ThumbnailData();
            thumbnailData.isGenerated = true;
            thumbnailData.orientation = launchState.vivoLaunchState.screenOrientationWhenLaunch;
            thumbnailData.windowingMode = launchState.vivoLaunchState.hasDockedTaskWhenLaunch ? 4 : 1;

            thumbnailData.thumbnail = BlurManager.getInstance(context)
                    .captureBlurSource(null, 2.5f,
                            141000, SystemServicesProxy.getInstance(context).getDisplayRotation());
            if (launchState.vivoLaunchState.hasDockedTaskWhenLaunch) {
                if (launchState.vivoLaunchState.screenOrientationWhenLaunch
                        == Configuration.ORIENTATION_PORTRAIT) {
                    // In split screen the thumbnail gets a leading inset equal to the free space
                    // divided by 2.5. For example, display height 2400 and stack height 1200 give
                    // (2400 - 1200) / 2.5 = 480 as the top inset.
                    int centerOffset = (int) ((dimenUtils.getDisplayHeight()
                            - launchState.vivoLaunchState.targetStackHeight) / 2.5);
                    thumbnailData.insets = new Rect(0, centerOffset, 0, 0);
                } else {
                    // 横屏
                    int centerOffset = (int) ((dimenUtils.getDisplayWidth()
                            - launchState.vivoLaunchState.targetStackWidth) / 2.5);
                    thumbnailData.insets = new Rect(centerOffset, 0, 0, 0);
                }
            }
            launchState.vivoLaunchState.firstTaskSnapshot = thumbnailData;
            entryAnimId = animate ? R.anim.recents_from_app_enter_no_animation
                    : R.anim.recents_from_app_enter;
            exitAnimId = animate ? R.anim.recents_from_app_exit_no_animation
                    : R.anim.recents_from_app_exit;
        }

        ActivityOptions options = ActivityOptions.makeCustomAnimation(context,
                entryAnimId, exitAnimId);
        // A failed launch is logged and swallowed. Because data collection sits inside the try,
        // nothing is collected when launching throws.
        try {
            launchActivity(options);
            // Only report and collect data if launched from home or by a vertical gesture
            if (triggeredFromHome
                    || (triggeredFromAltTab && draggingInRecents)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("fromHome", String.valueOf(triggeredFromHome ? 1 : 0));
                CollectDataHelper.getInstance(context).collect(
                        "221",
                        "22114",
                        params);
            }
        } catch (Exception e) {
            UpSlideLog.logDebug(TAG, "startRecentsActivity occurs an internal error.");
        }
    }

    private boolean isAppInSwitchWhitelist(RecentsLaunchState launchState, ActivityManager.RunningTaskInfo topTask) {
        // True only in landscape, with no docked task, and when the top activity's package is in
        // AppLists.musicAppList. A null task or a null top activity yields false.
        boolean support = launchState.vivoLaunchState.screenOrientationWhenLaunch
                        == Configuration.ORIENTATION_LANDSCAPE
                        && !launchState.vivoLaunchState.hasDockedTaskWhenLaunch
                        && topTask != null
                        && topTask.topActivity != null
                        && AppLists.musicAppList.contains(topTask.topActivity.getPackageName());
        return support;
    }

    /**
     * Creates a new recents launch state.
     */
    private RecentsLaunchState buildLaunchState(ActivityManager.RunningTaskInfo topTask) {
        // Without a top task the target id is -1.
        final int launchToTaskId = (topTask != null) ? topTask.id : -1;
        SystemServicesProxy services = RecentsManager.getLaunchStateHelper();
        RecentsLaunchState launchState = RecentsManager.getLaunchStateHolder().getPrimaryState();
        // reset clears the previous launch's values from this reused object before every field is
        // refilled below.
        launchState.reset();
        launchState.launchedFromHome = homeStackState.isHomeStackVisible;
        // Home counts as the origin when either the home stack or the multi-window launcher is
        // visible; launchedFromApp is always the opposite.
        launchState.launchedFromHome = launchState.launchedFromHome ||
                homeStackState.isMultiWndLauncherVisible;
        launchState.launchedFromApp = !launchState.launchedFromHome;
        launchState.launchedToTaskId = launchToTaskId;
        // 选择透传屏幕方向
        launchState.vivoLaunchState.screenOrientationWhenLaunch =
          OrientationMapper.mapOrientation(services.getDisplayRotation());
        // isStackOnDefaultDisplay may write into currentDockSide; if it writes nothing, the value
        // stored below stays -1.
        MutableInt currentDockSide = new MutableInt(-1);
        launchState.vivoLaunchState.hasDockedTaskWhenLaunch =
          services.isStackOnDefaultDisplay(currentDockSide);
        launchState.vivoLaunchState.fullscreenStackLastTaskId = homeStackState.fullscreenStackLastTaskId;
        launchState.vivoLaunchState.dockedStackLastTaskId = currentDockSide.value;
        launchState.vivoLaunchState.isRecentsActivityStopped = RecentsManager.isRecentsActivityStopped();
        // This stores the homeStackState reference itself, so the next reset of homeStackState
        // also changes what this launch state sees.
        launchState.vivoLaunchState.systemStackInfo = homeStackState;
        boolean isOnPrimaryDisplay = DisplayUtils.getInstance(context).getFocusedDisplayId()
                == Display.DEFAULT_DISPLAY;
        launchState.vivoLaunchState.primaryDisplay = isOnPrimaryDisplay;
        // if there is music app foreground, commercial style for rotation is not supported
        launchState.vivoLaunchState.requestedOrientation = isAppInSwitchWhitelist(launchState, topTask);

        // 计算出要传递过去的窗口宽高
        Rect stackBounds = services.getStackBounds();
        DimenUtils dimenUtils = DimenUtils.getInstance(context);
        // If either dimension of the bounds is zero, the full display size is used instead; for
        // example, bounds of 0x1200 fall back to the display's width and height.
        if (stackBounds.width() != 0 && stackBounds.height() != 0) {
            int width = stackBounds.width();
            int height = stackBounds.height();
            launchState.vivoLaunchState.targetStackWidth = width;
            launchState.vivoLaunchState.targetStackHeight = height;
        } else {
            launchState.vivoLaunchState.targetStackWidth = dimenUtils.getDisplayWidth();
            launchState.vivoLaunchState.targetStackHeight = dimenUtils.getDisplayHeight();
        }
        return launchState;
    }

    /**
     * Launches the recents activity with the specified options.
     */
    private void launchActivity(ActivityOptions opts) {
        // Intent description:
        //  - Launch recents in a new task
        //  - Exclude it from the recents list
        EventBus.getDefault().send(new LaunchRecentEvent(true));
        // LaunchRecentEvent has already been sent before the start request, so subscribers receive
        // it even when starting then throws.
        Intent intent = new Intent();
        intent.setClassName("com.vivo.upslide", "com.vivo.upslide.recents.RecentsActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        RecentsManager.getLaunchStateHelper().startActivityAsUser(intent, opts);
    }

    /**
     * Cache preload run after task stack changes. It does nothing when the svelte level is
     * nonzero. Otherwise it loads two tasks and two thumbnails from paused activities only, and
     * stores the stack as the task cache.
     */
    Runnable startRecentsRunnable = new Runnable() {
        public void run() {
            if (RecentsManager.getLaunchStateHolder().svelteLevel != 0) {
                return;
            }
            RecentsModel model = RecentsManager.getRecentsModel();
            ActivityManager.RunningTaskInfo topTask = 
              RecentsManager.getLaunchStateHelper().getTopRunningTask();
            TaskStack stack = model.createTaskStack(context);
            model.preloadTasks(stack, -1, false, false);
            TaskStack.StackOptions options = new TaskStack.StackOptions();
            // Without a running task, runningTaskId keeps its default.
            if (topTask != null) {
                options.runningTaskId = topTask.id;
            }
            options.visibleTaskCount = 2;
            options.visibleThumbnailCount = 2;
            options.onlyLoadForCache = true;
            options.onlyLoadPausedActivities = true;
            model.loadTasks(context, stack, options);
            // Keep the preloaded stack as the task cache
            RecentsManager.setTaskCache(stack);
        }
    };

    private void postStartRecents() {
        // Removing before posting collapses a burst of stack changes into one queued run, as long
        // as the earlier post has not started yet.
        WorkerHandler.getHandler().removeCallbacks(startRecentsRunnable);
        WorkerHandler.getHandler().post(startRecentsRunnable);
    }

    class TaskSnapshotListener extends SystemServicesProxy.TaskStackCallback{
        @Override
        public void onTaskStackChanged2() {
            postStartRecents();
        }

        @Override
        public void onTaskSnapshotChanged2(int taskId, TaskSnapshot snapshot) {
            UpSlideLog.logInfo(TAG, "onTaskSnapshotChanged: " + taskId);
            // Snapshot updates are dropped while the recents activity is stopped; otherwise the
            // snapshot is wrapped in ThumbnailData and sent on the bus.
            if (RecentsManager.isRecentsActivityStopped()) {
                return;
            }
            // Dispatch event to each TaskView.
            TaskSnapshotChangedEvent event = new TaskSnapshotChangedEvent(taskId, 
              new ThumbnailData(snapshot));
            EventBus.getDefault().send(event);
        }
    }

    /*
     * GESTURE INTERFACE
     */
    public void showRecentsWithSnapshot(final Bitmap bitmap, final boolean isByrBlackApp) {
        // Gesture path. Unlike showRecents it has no debounce and ignores the query result, using
        // the query only to fill homeStackState for buildLaunchState. The caller's bitmap becomes
        // the first task snapshot, and the state goes straight to RecentsViewController.
        SystemServicesProxy services = RecentsManager.getLaunchStateHelper();
        ActivityManager.RunningTaskInfo topTask = services.getTopRunningTask();
        homeStackState.reset();
        services.queryStackState(homeStackState);

        RecentsLaunchState launchState = buildLaunchState(topTask);
        launchState.vivoLaunchState.launchedWithGesture = true;
        launchState.vivoLaunchState.showInHome = true;
        launchState.vivoLaunchState.currentAppBlacklisted = isByrBlackApp;

        ThumbnailData thumbnailData = new ThumbnailData();
        thumbnailData.isGenerated = true;
        thumbnailData.orientation = launchState.vivoLaunchState.screenOrientationWhenLaunch;
        thumbnailData.windowingMode = launchState.vivoLaunchState.hasDockedTaskWhenLaunch ? 4 : 1;
        thumbnailData.thumbnail = bitmap;
        // Same split-screen inset rule as startRecentsActivity: the free height in portrait, or
        // the free width otherwise, divided by 2.5.
        if (launchState.vivoLaunchState.hasDockedTaskWhenLaunch) {
            if (launchState.vivoLaunchState.screenOrientationWhenLaunch ==
              Configuration.ORIENTATION_PORTRAIT) {
                int centerOffset = (int) ((DimenUtils.getInstance(context).getDisplayHeight() 
                  - launchState.vivoLaunchState.targetStackHeight) / 2.5);
                thumbnailData.insets = new Rect(0, centerOffset, 0, 0);
            } else {
                // 横屏
                int centerOffset = (int) ((DimenUtils.getInstance(context).getDisplayWidth() 
                  - launchState.vivoLaunchState.targetStackWidth) / 2.5);
                thumbnailData.insets = new Rect(centerOffset, 0, 0, 0);
            }
        }
        launchState.vivoLaunchState.firstTaskSnapshot = thumbnailData;
        // updateState ends in reloadRecents, which copies this state and takes any pendingStack.
        RecentsViewController.getInstance(context).updateState(launchState);
    }

    public void startGestureRecents() {
        // This method and the two below only forward to the controller, which hands a
        // GestureRecentsInHomeEvent straight to the task stack view.
        RecentsViewController.getInstance(context).startGestureInHome();
    }

    public void cancelGestureRecents() {
        RecentsViewController.getInstance(context).cancelGestureInHome();
    }

    public void startGestureRecentsFromHome() {
        RecentsViewController.getInstance(context).startGestureInHomeFromApp();
    }

}
