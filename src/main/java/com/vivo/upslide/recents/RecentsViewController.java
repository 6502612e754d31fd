/*
 * Owns a single RecentsView for the process, moves it between parent views, loads task stacks into
 * it and keeps it matched to display rotation. reloadRecents copies an incoming launch state,
 * takes or creates a task stack, loads it and shows it. The rotation watcher later recomputes
 * orientation and bounds in that copy and re-lays the stack. The controller, the view and its task
 * stack view are registered on the event bus at construction. A speed-up event gathers the
 * foreground packages and passes them to the speed-up helper.
 */
package com.vivo.upslide.recents;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.R;
import com.vivo.upslide.event.DismissRecentsWithAnimEvent;
import com.vivo.upslide.event.GestureRecentsInHomeEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.recents.card_recents.RecentsView;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.SpeedUpAnimationFinishedEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.RecentsModel;
import com.vivo.upslide.recents.model.StackSnapshot;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.TaskStack;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the shared RecentsView.
 */
public class RecentsViewController {

    private static final String TAG = "RecentsViewController";

    /**
     * Created lazily under a class lock with the application context, so every caller shares one
     * controller and one view.
     */
    private static RecentsViewController sInstance;

    private Context context;

    private RecentsView recentsView;

    private DisplayUtils multiDisplayController;

    private TaskStack recentsStack;

    private RecentsLaunchState recentsState;

    private VivoRecentsActivityLaunchState launchState;

    /**
     * Last rotation reported by the watcher; updateLaunchState maps it to portrait or landscape.
     */
    private int rotation = Surface.ROTATION_0;

    private Handler handler;

    private RecentsViewController(Context context) {
        recentsState = new RecentsLaunchState();
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        // The theme is set on the context before the view is created with it.
        this.context.setTheme(R.style.RecentsTheme_Wallpaper);

        recentsView = new RecentsView(context);
        multiDisplayController = DisplayUtils.getInstance(this.context);
        EventBus.getDefault().register(this);
        EventBus.getDefault().register(recentsView);
        EventBus.getDefault().register(recentsView.getTaskStackView());
        // A failed registration is only logged, and rotation changes then never reach the view.
        registerRotationWatcher();
    }

    public static RecentsViewController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RecentsViewController.class) {
                if (sInstance == null) {
                    sInstance = new RecentsViewController(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    public RecentsView attachTo(ViewGroup parentView) {
        // The view has one parent at a time: it is removed from its old parent before being added
        // to the new one. Nothing changes when the parent is already the same.
        ViewGroup parent = (ViewGroup) recentsView.getParent();
        if (parent != parentView) {
            UpSlideLog.logDebug(TAG, "Switch parent, new parent is " + parentView);
            if (parent != null) {
                parent.removeView(recentsView);
            }

            parentView.addView(recentsView);
        }

        // Reset the alpha in case the view was faded out before.
        recentsView.setAlpha(1f);

        return recentsView;
    }

    public void detachFrom(ViewGroup parentView) {
        // The view is removed only if this parent actually holds it, so a call with some other
        // parent does nothing.
        if (parentView.indexOfChild(recentsView) != -1) {
            parentView.removeView(recentsView);
        }
    }

    public boolean isShowing() {
        return recentsView.isStackLayoutMode();
    }

    public RecentsView getRecentsView() {
        return recentsView;
    }

    public void onActivityResume() {
    }

    public void resetRecentsView() {
        recentsView.clearTasks();
        recentsView.hideBackground(false);
    }

    public void reloadRecents(RecentsLaunchState state) {
        UpSlideLog.logDebug(TAG, "reloadRecents");
        // recentsStack is cleared first, so the stack always comes from RecentsImpl's pending
        // stack or is newly created.
        recentsStack = null;
        if (state == null || state.vivoLaunchState == null) {
            UpSlideLog.logDebug(TAG, "reloadRecents: state is null.");
            return;
        }
        // Copied into this controller's recentsState, which the rotation handler later updates and
        // passes back to the view.
        recentsState.copyFrom(state);
        launchState = recentsState.vivoLaunchState;
        RecentsModel model = RecentsManager.getRecentsModel();
        if (recentsStack == null || recentsStack.getSnapshot() == null) {
            if (model == null) {
                return;
            }
            recentsStack = RecentsImpl.takePendingStack();
            if (recentsStack == null) {
                recentsStack = model.createTaskStack(context);
            }
            // Preloading runs only when the taken or created stack has not been loaded yet.
            if (!recentsStack.isLoaded()) {
                // Loads the stack
                model.preloadTasks(recentsStack, recentsState.launchedToTaskId,
                  recentsState.launchedFromApp, true);
            }
        }

        // Determine our launch states
        StackSnapshot stackSnapshot = recentsStack.getSnapshot();
        List<Task> tasks = stackSnapshot.getTasks();
        Task launchTarget = stackSnapshot.findTaskWithId(recentsState.launchedToTaskId);
        boolean hasNewLaunchTarget = (launchTarget != null);
        int numVisibleTasks = recentsStack.getSnapshot().indexOfTask(launchTarget);

        TaskStack.StackOptions stackOptions = new TaskStack.StackOptions();
        stackOptions.visibleTaskCount = model.getVisibleTaskCount();
        stackOptions.visibleThumbnailCount = model.getVisibleThumbnailCount();
        stackOptions.onlyLoadForCache = true;
        // Example with 5 tasks: a target at index 4, the last one, gives scrollToIndex 2. A target
        // at index 2 gives 1, and no target gives 5 - 2 = 3.
        if (hasNewLaunchTarget) {
            stackOptions.scrollToIndex = numVisibleTasks == tasks.size() - 1 ?
              numVisibleTasks - 2 : numVisibleTasks - 1;
        } else {
            // Without a launch target, scroll relative to the end of the list
            stackOptions.scrollToIndex = tasks.size() - 2;
        }
        stackOptions.loadTarget = 3;
        model.loadTasks(context, recentsStack, stackOptions);

        // The stack bounds start at the origin and take their size from the copied launch state.
        Rect stackBounds = new Rect(0, 0, launchState.targetStackWidth,
          launchState.targetStackHeight);
        recentsView.showStack(recentsState, stackBounds, 
          recentsStack.getSnapshot(), launchTarget);
    }

    public void showRecentsView(boolean enterAnimComplete) {
        // The blur wallpaper is set only when the view has no background yet. In both cases a
        // finished enter animation resets the background alpha, and otherwise the background fades
        // in.
        if (recentsView.getBackground() == null) {
            recentsView.setBlurWallpaperBackground(
                    SystemServicesProxy.getInstance(context).getDisplayRotation());
            if (enterAnimComplete) {
                recentsView.resetBackgroundAlpha();
            } else {
                recentsView.fadeInBackground();
            }
        } else {
            if (enterAnimComplete) {
                recentsView.resetBackgroundAlpha();
            } else {
                recentsView.fadeInBackground();
            }
        }
    }

    public void setTouchEnabled(boolean enabled) {
        recentsView.hideBackground(enabled);
    }

    private void registerRotationWatcher() {
        IWindowManager wm = WindowManagerGlobal.getWindowManagerService();
        try {
            wm.watchRotation(rotationWatcher, context.getDisplay().getDisplayId());
        } catch (Exception e) {
            UpSlideLog.logWarn(TAG, "registerRotationWatcher error! e : " + e);
        }
    }

    /**
     * Stores the rotation and switches the view mode at once. After 150 ms on the main-looper
     * handler, it clears the tasks, recomputes orientation and bounds in the copied state and
     * re-lays the stack. Nothing is recomputed until reloadRecents has set launchState.
     */
    private final IRotationWatcher rotationWatcher = new IRotationWatcher.Stub() {
        @Override
        public void onRotationChanged(final int rotation) {
            UpSlideLog.logDebug(TAG, "onRotationChanged >> rotation = " + rotation);
            RecentsViewController.this.rotation = rotation;
            if (null != recentsView) {
                recentsView.setMode(rotation);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recentsView.clearTasks();
                        if (null != launchState) {
                            updateLaunchState();

                            Rect stackBounds = new Rect(0, 0, launchState.targetStackWidth,
                                    launchState.targetStackHeight);
                            recentsView.updateStack(recentsState, stackBounds);
                        }
                    }
                }, 150);
            }
        }
    };

    private void updateLaunchState() {
        SystemServicesProxy services = RecentsManager.getLaunchStateHelper();
        if (services == null || launchState == null) {
            return;
        }
        launchState.screenOrientationWhenLaunch = Configuration.ORIENTATION_PORTRAIT;
        // ROTATION_0 and ROTATION_180 map to portrait; any other rotation maps to landscape.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            launchState.screenOrientationWhenLaunch = Configuration.ORIENTATION_PORTRAIT;
        } else {
            launchState.screenOrientationWhenLaunch = Configuration.ORIENTATION_LANDSCAPE;
        }

        Rect stackBounds;
        // On a focused display that is not primary, the display's real size is used; otherwise the
        // system stack bounds are used. A zero-sized result falls back to the DimenUtils display
        // size.
        if (!multiDisplayController.isPrimaryFocused()) {
            stackBounds = getRealDisplayRect();
        } else {
            stackBounds = services.getStackBounds();
        }
        DimenUtils dimenUtils = DimenUtils.getInstance(context);
        if (stackBounds.width() != 0 && stackBounds.height() != 0) {
            int width = stackBounds.width();
            int height = stackBounds.height();
            launchState.targetStackWidth = width;
            launchState.targetStackHeight = height;
        } else {
            launchState.targetStackWidth = dimenUtils.getDisplayWidth();
            launchState.targetStackHeight = dimenUtils.getDisplayHeight();
        }
        UpSlideLog.logDebug(TAG, "checkLaunchState >> mLaunchState = " + launchState.toString());
    }

    private Rect getRealDisplayRect() {
        // Returns an empty rect when no display is focused, which updateLaunchState then treats as
        // zero-sized.
        Rect rect = new Rect();
        Display focusedDisplay = multiDisplayController.getFocusedDisplay();
        if (focusedDisplay != null) {
            Point point = new Point();
            focusedDisplay.getRealSize(point);
            rect = new Rect(0, 0, point.x, point.y);
        }
        return rect;
    }

    /**
     * Animates out recents stack pannel.
     */
    public void animateOutRecents(final Runnable endAction) {
        // Fades the view to alpha 0 over 150 ms and runs endAction at the end; attachTo restores
        // alpha 1 when the view is reused. Navigation mode 0 uses a path curve and other modes a
        // decelerating one. Nothing happens when the view is null.
        if (recentsView != null) {
            final boolean isGestureNavigation =
                    HomeNavigationHelper.getInstance(context).getNavigationMode() == 0;
            BaseInterpolator interpolator = isGestureNavigation
                    ? new PathInterpolator(0.33f, 0, 0.67f, 1)
                    : new DecelerateInterpolator(1.5f);
            recentsView.animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .setInterpolator(interpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (endAction != null) {
                                endAction.run();
                            }
                        }
                    });
        }
    }

    public void setLastTaskBounds(Rect viewBounds) {
        recentsView.getTaskStackView().setLastTaskViewBounds(viewBounds);
    }

    public void updateState(RecentsLaunchState state) {
        // getInstance returns this same singleton, so this is a call to its own reloadRecents.
        RecentsViewController.getInstance(context).reloadRecents(state);
    }

    public void startGestureInHome() {
        // The event goes directly to the task stack view's handler, not through the bus. The flag
        // pairs are (true, false) to start, (false, false) to cancel and (true, true) to start
        // from an app.
        GestureRecentsInHomeEvent event = new GestureRecentsInHomeEvent(true, false);
        recentsView.getTaskStackView().onBusEvent(event);
    }

    public void cancelGestureInHome() {
        GestureRecentsInHomeEvent event = new GestureRecentsInHomeEvent(false, false);
        recentsView.getTaskStackView().onBusEvent(event);
    }

    public void startGestureInHomeFromApp() {
        GestureRecentsInHomeEvent event = new GestureRecentsInHomeEvent(true, true);
        recentsView.getTaskStackView().onBusEvent(event);
    }

    public final void onBusEvent(SpeedUpAnimationFinishedEvent event) {
        // With no loaded stack, a new one is created so the scan below still has a snapshot. This
        // happens when reloadRecents returned early because the model was missing.
        if (recentsStack == null) {
            RecentsModel model = RecentsManager.getRecentsModel();
            if (model == null) {
                return;
            }
            recentsStack = model.createTaskStack(context);
        }
        // Determine our launch states
        StackSnapshot stackSnapshot = recentsStack.getSnapshot();
        List<Task> tasks = stackSnapshot.getTasks();
        Task launchTarget = stackSnapshot.findTaskWithId(recentsState.launchedToTaskId);
        boolean foregroundAppValid = recentsState.launchedFromApp && launchTarget != null;

        // trying to find foreground app
        Task fullscreenTopTask = stackSnapshot.getFrontMostTask(false);
        if (launchState != null && launchState.hasDockedTaskWhenLaunch && fullscreenTopTask != null &&
          fullscreenTopTask.key.id == launchState.fullscreenStackLastTaskId) {
            foregroundAppValid = true;
            launchTarget = fullscreenTopTask;
        }

        // When a foreground app is valid, the last task is not checked. With 4 tasks only indexes
        // 0 to 2 are scanned, and any loaded one sets the flag: there are apps to clear, so the
        // freed memory is shown.
        int maxShowCnt = foregroundAppValid ? tasks.size() - 1 : tasks.size();
        boolean appLoadedValid = false;
        for (int i = 0; i < maxShowCnt; i++) {
            Task task = tasks.get(i);
            if (task.isLoaded) {
                appLoadedValid = true;
                break;
            }
        }

        ArrayList<String> appList = new ArrayList<>();
        if (foregroundAppValid) {
            // The base and top-activity packages are each added at most once, and a hybrid base
            // package is replaced by the task's app id.
            String foregroundAppBase = launchTarget.key.getComponent().getPackageName();
            String foregroundAppTop = launchTarget.key.topActivity.getPackageName();
            UpSlideLog.logDebug(TAG, "foregroundAppBase = " + foregroundAppBase + " foregroundAppTop = " + foregroundAppTop);
            if (MiniProgrammerUtils.isHybridPackage(foregroundAppBase)) {
              foregroundAppBase = MiniProgrammerUtils.getAppIdOfTask(launchTarget);
            }
            if (!appList.contains(foregroundAppBase)) appList.add(foregroundAppBase);
            if (!appList.contains(foregroundAppTop)) appList.add(foregroundAppTop);
        }

        int dockedSide = RecentsManager.getLaunchStateHelper().getDockedStackSide2();
        UpSlideLog.logDebug(TAG, "dockedSide = " + dockedSide);
        // A docked side of -1 means no multi-window. The package list, the loaded flag and this
        // result go to the speed-up helper.
        boolean isInMultiWnd = dockedSide != -1;
        RecentsManager.getSpeedUpHelper().launchSpeedUp(appList, appLoadedValid, isInMultiWnd);
    }

    public final void onBusEvent(DismissRecentsWithAnimEvent event) {
        // Only hides the background with the argument false; the view itself is neither animated
        // nor removed here.
        if (null != recentsView) {
            recentsView.hideBackground(false);
        }
    }
}
