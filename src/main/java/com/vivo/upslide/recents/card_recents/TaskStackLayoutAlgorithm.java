/*
 * Positions the cards of a recent-tasks stack for six numbered layout modes (0 to 5) and drives
 * the switches between them. initTaskStackLayout and recomputeTaskStackLayout derive card size,
 * slot spacing and a starting scroll from the visible rectangle, then seed one shared
 * TaskStackState through setLayoutMode. computeVisibleTasks turns that state into a TaskTransform
 * per task, held in a TransformCache, and reports the tasks inside a mode-specific window to the
 * TaskStackCallback. Gestures edit the state in place through scrollStackBy and dragStackBy, while
 * animated changes go through switchLayoutState, which blocks applyLayout until the
 * AnimatorTracker callback runs. Launch helpers animate a card to full size before starting its
 * task.
 */
package com.vivo.upslide.recents.card_recents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.R;
import com.vivo.upslide.event.StartActivityFromRecentsEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.recents.RecentsLaunchState;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchLastTaskEvent;
import com.vivo.upslide.recents.events.LaunchUndockableTaskEvent;
import com.vivo.upslide.recents.events.StackLayoutModeEnteredEvent;
import com.vivo.upslide.recents.events.TaskMoveUpEnoughEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.StackSnapshot;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.ui.TaskView;
import com.vivo.upslide.shared.system.AppTarget;
import com.vivo.upslide.shared.system.RemoteAnimationHelper;
import com.vivo.upslide.shared.system.RemoteAnimationSpec;
import com.vivo.upslide.shared.system.SurfaceTransaction;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.DoubleTapDetector;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskStackLayoutAlgorithm {

    //私有属性
    private Context context;
    /**
     * Bound to the main looper, so deferred layout switches, the one-frame launch delay and the
     * launch-event fallback all run on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    //公开属性
    public Rect stackRect = new Rect();
    /**
     * Same width as the stack rectangle but reaching titleHeight pixels higher, so card titles
     * fit; mode 1 placement and mode 4 centring use its width.
     */
    public Rect visibleRect = new Rect();
    /**
     * Copy of the launch rectangle; modes 4 and 5 divide the clip bounds by its size to get the
     * hidden card's scale.
     */
    public Rect originalRect = new Rect();

    //private属性
    private int titleHeight;
    private int iconWidth;
    private int labelWidth;
    /**
     * Added to the navigation bar height by computeStackTop when a docked task exists, the layout
     * is at a start position and gesture navigation is off.
     */
    private int baseLineMarginV;

    /**
     * Used as the docked stack top when the layout is not at a start position.
     */
    private int baseLineMarginH;
    /**
     * Starting scroll chosen at launch, copied into mScroll and mTaskOffset by setLayoutMode; mode
     * 3 and computeDisplayOneScale measure finger travel from scrollX.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Largest scroll magnitude, (count - 1) slots; with 4 tasks and a 1120 spacing baseOffsetX is
     * 3360. It becomes mMaxScroll, so the valid mode 2 scroll range is [-3360, 0].
     */
    private int baseOffsetX;
    private int baseOffsetY;

    /**
     * Upward offset applied in modes 2, 4 and 5; it is the mTopY those modes start from.
     */
    private int stackTop;
    private int taskWidth;
    private int taskHeight;
    /**
     * Horizontal distance between slots at scale 1, card width plus peekOffset; every x position
     * and scroll value is a multiple of it before scaling.
     */
    private int taskSpacingX;
    private int taskSpacingY;
    /**
     * The resource gap scaled by card width over the screen's short side, so neighbouring cards
     * peek by a proportional amount.
     */
    private int peekOffset;
    /**
     * Static, so one value is shared by every instance; each initTaskStackLayout resets it to 0.56
     * with a docked task and 0.6 otherwise. It is the base card scale of modes 2, 4 and 5 and the
     * floor of computeDisplayScale.
     */
    public static float taskScale = 0.6f;
    /**
     * Read once from resources; vertical spacing adds it whole, horizontal spacing adds it scaled
     * through peekOffset.
     */
    private int taskGap;

    private TransformCache transformCache;
    private StackSnapshot taskStack;

    /**
     * Focus chosen at launch; setLayoutMode and switchToDisplayOneLayoutMode copy it into
     * layoutState.mTask, which later gestures change independently.
     */
    private Task focusedTask;
    /**
     * Set from launchedFromHome; it changes the mode 0 starting scale, the computeTaskScale
     * formula and which task computeFocusedOffset centres.
     */
    private boolean topDownOrder = true;
    /**
     * Raw launch position code; isStartPosition accepts 0 and 2, isLaunchFromRight accepts 3.
     */
    private int launchPosition = 0;
    private RecentsLaunchState launchParams;

    /**
     * True while an animated switch runs; applyLayout is then a no-op and isStackInteractive is
     * false until the tracker callback clears it.
     */
    private boolean layoutSuppressed = false;
    /**
     * Set around the launch and dismiss animations; while true, switchLayoutState lets non-stack
     * switches through even if other animators are still tracked.
     */
    private boolean isAnimating = false;

    private final static String TAG = "TaskStackLayoutAlgorithm";

    /**
     * Set for a horizontal gesture launch; it makes scrolling and dragging work outside mode 2 and
     * stops init from scheduling an automatic mode switch.
     */
    private boolean isPendingTaskSwitch = false;
    private boolean isRtl = false;

    /**
     * One list reused for every layout pass: it is cleared and refilled, and the same instance is
     * handed to the callback, so a receiver that keeps it sees later passes.
     */
    private ArrayList<Task> visibleTasks = new ArrayList<>();
    /**
     * The live layout; gestures mutate it directly and animated switches overwrite it with
     * copyFrom, so references to it always see the latest values.
     */
    private TaskStackState layoutState = new TaskStackState();

    private Runnable launchHomeRunnable = new Runnable() {
        @Override
        public void run() {
            launchHomeActivity();
        }
    };

    /**
     * May be null; every notification checks it first.
     */
    private TaskStackCallback callback;

    /**
     * initDimensions inflates and measures a view here, so the context must support layout
     * inflation, and taskGap and titleHeight are ready before any layout call.
     */
    public TaskStackLayoutAlgorithm(Context context, TaskStackCallback callback) {
        this.context = context;
        this.callback = callback;
        // init dimensions is retrieved from resources.
        initDimensions();
    }
    /**
     * Returns 0 until initTaskStackLayout has supplied a stack.
     */
    public int getTaskCount() {
        return taskStack != null ? taskStack.getTaskCount() : 0;
    }


    /**
     * Must run before other layout calls, as it sets launchParams, taskStack and transformCache
     * that most methods dereference. mode becomes launchPosition; the gesture flags then pick the
     * first layout mode and whether a follow-up switch is scheduled.
     */
    public void initTaskStackLayout(RecentsLaunchState launchState, Rect visibleRc, StackSnapshot stack, Task task, int mode){
        stackRect.set(visibleRc);
        visibleRect.set(visibleRc.left, visibleRc.top - titleHeight, visibleRc.right, visibleRc.bottom);
        originalRect.set(visibleRc);
        this.launchPosition = mode;
        this.launchParams = launchState;
        this.topDownOrder = launchState.launchedFromHome;
        // The scale must be chosen before computeStackTop, whose non-docked result is based on it.
        if (launchParams.vivoLaunchState.hasDockedTaskWhenLaunch) {
            taskScale = 0.56f;
        } else {
            taskScale = 0.6f;
        }
        // computeStackTop reads launchParams and launchPosition, which are assigned just above;
        // calling it earlier would use the previous launch's values.
        stackTop = computeStackTop(stackRect);
        this.taskStack = stack;
        this.transformCache = new TransformCache(stack);
        // Builds one reset transform per task present now; tasks added to the stack later get none
        // and computeVisibleTasks skips them with an error log.
        this.transformCache.updateTransforms();
        isRtl = DeviceUtils.isRtl(context.getResources());
        this.focusedTask = task;
        //1.计算taskWidth
        taskWidth = stackRect.width();
        // Example: gap 40, width 1080 and short side 1080 give a peek of 40, so taskSpacingX is
        // 1120 and taskSpacingY is the card height plus 40.
        peekOffset = (int)((taskGap * taskWidth) / (float) DimenUtils.getInstance(context).getShortSide());
        //2.计算taskSpacingX
        taskSpacingX = taskWidth + peekOffset;
        //3.计算taskHeight
        taskHeight = stackRect.height();
        //4.计算taskSpacingY
        taskSpacingY = taskHeight + taskGap;

        int index = stack.indexOfTask(task);
        // When launched from home, or when the task is missing from the stack (index -1), the
        // scroll starts one slot past the end of the stack and focus moves to that end task;
        // otherwise the given task is centred.
        if (topDownOrder || index == -1) {
            if(isRtl) {
                //栈中第一个任务位移为负
                scrollX = -(stack.getTaskCount() * taskSpacingX);
                // With 3 tasks and a 1120 spacing the scroll is -3360, so computeTaskX puts task 0
                // at (-2240 + 3360) = 1120, one slot right of centre, before scaling.
                scrollY = -(stack.getTaskCount() * taskSpacingY);
                Task newFocus = stack.getTaskCount() - 1 >= 0 ? stack.getTasks().get(0) : null;
                focusedTask = newFocus;
            } else {
                //栈中第一个任务位移为正
                scrollX = taskSpacingX;
                // Here the last task lands at x = -taskSpacingX before scaling, one slot left of
                // centre.
                scrollY = taskSpacingY;
                Task newFocus1 = stack.getTaskCount() - 1 >= 0 ? stack.getTasks().get(stack.getTaskCount() - 1) : null;
                focusedTask = newFocus1;
            }
        } else {
            // Gives computeTaskX a value of 0 for the chosen task; with 5 tasks and index 2 the
            // scroll is -2 * 1120 = -2240.
            scrollX = (index - (stack.getTaskCount() - 1)) * taskSpacingX;
            scrollY = (index - (stack.getTaskCount() - 1)) * taskSpacingY;
        }
        // Needed before setLayoutMode, which copies baseOffsetX and baseOffsetY into the maximum
        // scroll fields.
        updateStackOffsets();

        layoutSuppressed = false;
        isPendingTaskSwitch = false;
        if (launchState.vivoLaunchState.launchedWithGesture) {
            if (launchState.vivoLaunchState.showInHome) {
                if(isRtl) {
                    //栈中第一个任务位移为负
                    scrollX = -(stack.getTaskCount() * taskSpacingX);
                    scrollY = -(stack.getTaskCount() * taskSpacingY);
                } else {
                    // This overrides the scroll chosen above: a negative slot puts the last task
                    // one slot right of centre, ready for mode 4.
                    scrollX = -taskSpacingX;
                    scrollY = -taskSpacingY;
                }
                setLayoutMode(4);
                applyLayout();
            } else {
                int layoutMode = 0;
                if (launchState.vivoLaunchState.verticalGesture) {
                    // With navigation mode 0 the layout stays in mode 0; otherwise launches from
                    // home use mode 0 and others use mode 3.
                    if (HomeNavigationHelper.getInstance(context).getNavigationMode() != 0) {
                        layoutMode = launchState.launchedFromHome ? 0 : 3;
                    }
                } else {
                    // Horizontal gesture: mode 1 when not at a start position, mode 0 otherwise,
                    // and the pending flag keeps scroll and drag input live in those modes.
                    if (!isStartPosition()) {
                        layoutMode = 1;
                    }
                    isPendingTaskSwitch = true;
                }
                setLayoutMode(layoutMode);
                applyLayout();
                // Only the vertical gesture path reaches these switches: mode 3 animates into the
                // display-one layout and on its end into mode 0, while mode 0 schedules the stack
                // layout. Mode 1 stays put.
                if (!isHandlingTask()) {
                    if (layoutMode == 3) {
                        switchToDisplayOneLayoutMode(this::switchToTileLayoutMode);
                    } else if (layoutMode == 0) {
                        // postAtFrontOfQueue runs the switch ahead of messages already queued, yet
                        // after this method returns, so the first applyLayout above reaches the
                        // callback before the transition starts.
                        uiHandler.postAtFrontOfQueue(this::switchToStackLayoutMode);
                    }
                }
            }
        } else {
            // Non-gesture launches always start in mode 0 and move to the stack layout on the next
            // main-looper message.
            setLayoutMode(0);
            applyLayout();
            uiHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    switchToStackLayoutMode();
                }
            });
        }
    }


    /**
     * With a docked task the top is either baseLineMarginH or a navigation-bar-based margin;
     * without one it centres a taskScale card vertically, e.g. height 2000 and scale 0.6 give
     * (2000 * 0.4) / 2 = 400. launchParams must already be set.
     */
    public int computeStackTop(Rect rTaskStackRect) {
        return launchParams.vivoLaunchState.hasDockedTaskWhenLaunch
                ? (!isStartPosition()
                    ? baseLineMarginH
                    : (NavigationConfiguration.getInstance(context).isGestureMode() ? DimenUtils.getInstance(context).getNavBarSize() : DimenUtils.getInstance(context).getNavBarSize() + baseLineMarginV))
                : (int)((float)rTaskStackRect.height() * (1.0f - taskScale) / 2.0f);
    }


    /**
     * Rebuilds geometry for a new rectangle and task while keeping the stack, transforms,
     * launchParams and taskScale, and always ends in mode 2 without animation.
     */
    public void recomputeTaskStackLayout(RecentsLaunchState launchState, Rect visibleRc, Task task, int position) {
        if (layoutState.mType != 2) {
            UpSlideLog.logWarn(TAG, "recomputeTaskStackLayout >> current layoutMode not stack mode! layoutMode: " + layoutState.mType);
            layoutState.mType = 2;
        }

        AnimatorTracker tracker = AnimatorTracker.getInstance();
        // Cancels tracked animators and clears layoutSuppressed so an interrupted switch cannot
        // swallow the applyLayout at the end.
        tracker.cancelAll();
        layoutSuppressed = false;
        tracker.clear();

        stackRect.set(visibleRc);
        visibleRect.set(visibleRc.left, visibleRc.top - titleHeight, visibleRc.right, visibleRc.bottom);
        originalRect.set(visibleRc);
        launchPosition = position;
        topDownOrder = launchState.launchedFromHome;
        stackTop = computeStackTop(stackRect);
        taskWidth = stackRect.width();
        peekOffset = (int)((taskGap * taskWidth) / (float) DimenUtils.getInstance(context).getShortSide());
        taskSpacingX = taskWidth + peekOffset;
        taskHeight = stackRect.height();
        taskSpacingY = taskHeight + taskGap;

        int index = taskStack.indexOfTask(task);
        // Without a docked task this follows initTaskStackLayout; with one, topDownOrder is
        // ignored and a found task is centred.
        if ((!launchState.vivoLaunchState.hasDockedTaskWhenLaunch && topDownOrder) || index == -1) {
            scrollX = taskSpacingX;
            scrollY = taskSpacingY;
            Task newFocus = taskStack.getTaskCount() - 1 >= 0 ? taskStack.getTasks().get(taskStack.getTaskCount() - 1) : null;
            focusedTask = newFocus;
        } else {
            // docked mode does not consider topDownOrder
            scrollX = (index - (taskStack.getTaskCount() - 1)) * taskSpacingX;
            scrollY = (index - (taskStack.getTaskCount() - 1)) * taskSpacingY;
        }
        updateStackOffsets();
        setLayoutMode(2);
        applyLayout();
    }

    /**
     * Only stores the code; stackTop and the start-position checks already applied are not
     * recomputed until the next init or recompute.
     */
    public void setLayoutPosition(int position) {
        this.launchPosition = position;
    }

    /**
     * Resets the whole layoutState from the fields: scroll from scrollX and scrollY, maximum from
     * the base offsets, focus from focusedTask, mElevation 1 and no pull. Top, left and scale then
     * depend on the mode; codes outside 0 to 5 keep the previous three.
     */
    private void setLayoutMode(int layoutMode) {
        layoutState.mType = layoutMode;
        layoutState.mMaxScroll = baseOffsetX;
        layoutState.mScroll = scrollX;
        layoutState.mStackOffset = baseOffsetY;
        layoutState.mTaskOffset = scrollY;

        layoutState.mTask = focusedTask;
        layoutState.mElevation = 1f;
        layoutState.mPullOffset = 0;
        switch (layoutMode) {
            case 1:
                layoutState.mTopY = 0;
                layoutState.mLeftX = 0;
                layoutState.mScale = 1f;
                break;
            case 2:
                layoutState.mTopY = stackTop;
                layoutState.mLeftX = 0;
                layoutState.mScale = taskScale;
                break;
            case 3:
                layoutState.mTopY = 0;
                layoutState.mLeftX = 0;
                layoutState.mScale = 1f;
                break;
            case 4:
            case 5:
                layoutState.mTopY = stackTop;
                layoutState.mLeftX = 0;
                layoutState.mScale = taskScale;
                break;
            case 0:
                // computeTaskScale(0) in its bottom-up branch is 1, so this is a full-size card.
                if (!topDownOrder) {
                    layoutState.mTopY = 0;
                    layoutState.mLeftX = 0;
                    layoutState.mScale = computeTaskScale(layoutState.mTopY);
                } else {
                    // For height 2000 this gives mTopY 100, and computeTaskScale(100) in its
                    // top-down branch gives (2000 - 200) / 2000 = 0.9, matching the scale set
                    // below.
                    layoutState.mTopY = (int) (0.100000024F * stackRect.height() / 2.0F);
                    layoutState.mLeftX = 0;
                    layoutState.mScale = 0.9f;
                }
                break;
        }
    }

    private void updateStackOffsets() {
        // Computed from the stack's current count, so after tasks are removed this must run again
        // before the maximum scroll is reused.
        baseOffsetX = (taskStack.getTaskCount() - 1) * taskSpacingX;
        baseOffsetY = (taskStack.getTaskCount() - 1) * taskSpacingY;
    }


    /**
     * Does nothing while an animated switch runs; otherwise recomputes transforms from layoutState
     * and notifies the callback.
     */
    public void applyLayout() {
        if (!layoutSuppressed) {
            computeVisibleTasks(layoutState, visibleTasks);
            if (callback != null) {
                callback.onVisibleTasksChanged(visibleTasks);
            }
        }
    }

    /**
     * Writes every task's transform for the given layout and collects the tasks whose main-axis
     * offset falls inside a mode-specific window, in stack order. Each branch sets dim state,
     * elevation and alpha again because the transforms are shared across modes.
     */
    private void computeVisibleTasks(TaskStackState layout, List<Task> visibleTasks) {
        visibleTasks.clear();
        if (taskStack == null) {
            UpSlideLog.logWarn(TAG, "mTaskStack is Null");
            return;
        }
        if (layout.mType == 0) {
            // The cast truncates before multiplying: spacing 1120 at scale 0.9 gives 1008 * 4 =
            // 4032 pixels on each side.
            int gap = (int)(taskSpacingX * layout.mScale) * 4;
            for (Task task : taskStack.getTasks()) {
                int index = taskStack.indexOfTask(task);
                TaskTransform transform = transformCache.getTransform(task);
                if (transform == null) {
                    UpSlideLog.logError(TAG, "error: transform is null, current task is " + task);
                    continue;
                }
                transform.translationX = computeTaskX(index, layout);
                transform.translationY = -layout.mTopY;
                transform.elevation = 10.0f;
                transform.scaleX = layout.mScale;
                transform.scaleY = layout.mScale;
                transform.visible = true;
                transform.dimState.brightnessOffset = 0.0f;
                transform.dimState.brightness = 0.0f;
                transform.dimState.saturation = 0.0f;
                transform.dimState.tint = 0.0f;
                transform.dimState.overlayAlpha = 0.0f;
                transform.alpha = 1.0f;
                if (transform.translationX <= gap && transform.translationX >= -gap) {
                    visibleTasks.add(task);
                }
            }
        } else if(layout.mType == 3) {
            int gap = 3 * taskSpacingX;
            for (Task task : taskStack.getTasks()) {
                int index = taskStack.indexOfTask(task);
                TaskTransform transform = transformCache.getTransform(task);
                if (transform == null) {
                    UpSlideLog.logError(TAG, "error: transform is null, current task is " + task);
                    continue;
                }
                transform.visible = true;
                // The focused task follows the layout's scale, top and scroll, using mElevation as
                // its alpha; the others stay full size at slots measured from the starting
                // scrollX, not from mScroll, so scrolling moves only the focused card.
                if (layout.mTask != null && task.equals(layout.mTask)) {
                    transform.translationX = computeTaskX(index, layout);
                    transform.translationY = -layout.mTopY;
                    transform.scaleX = layout.mScale;
                    transform.scaleY = layout.mScale;
                    transform.alpha = layout.mElevation;
                } else {
                    transform.translationX = (index - (taskStack.getTaskCount() - 1)) * taskSpacingX - scrollX;
                    transform.translationY = 0f;
                    transform.scaleX = 1f;
                    transform.scaleY = 1f;
                    transform.alpha = 1f;
                }
                transform.elevation = 10.0f;
                transform.dimState.brightnessOffset = 0.0f;
                transform.dimState.brightness = 0.0f;
                transform.dimState.saturation = 0.0f;
                transform.dimState.tint = 0.0f;
                transform.dimState.overlayAlpha = 0.0f;
                if (transform.translationX <= gap && transform.translationX >= -gap) {
                    visibleTasks.add(task);
                }
            }
        } else if (layout.mType == 2) {
            float offsetScale = layout.mScale;
            Math.max(iconWidth, labelWidth);
            int gap = (int)(taskSpacingX * layout.mScale) * 4;
            for (Task task : taskStack.getTasks()) {
                int index = taskStack.indexOfTask(task);
                TaskTransform transform = transformCache.getTransform(task);
                if (transform == null) {
                    UpSlideLog.logError(TAG, "error: transform is null, current task is " + task);
                    continue;
                }
                transform.visible = true;
                float x = computeTaskX(index, layout);
                // Signed distance from centre in scaled slots, clamped to [-1, 1]; with scale 0.6,
                // spacing 1120 and x = -336 the progress is 336 / 672 = 0.5.
                float progress = -x / (offsetScale * taskSpacingX);
                if (progress > 1f) {
                    progress = 1f;
                } else if (progress < -1f) {
                    progress = -1f;
                }
                // At progress 0 the wave value is 1 and the scale is taskScale * 1.0865, 0.6519
                // for 0.6; from progress 0.68 outward the wave is 0 and the scale is taskScale.
                float scale = computeDisplayScale(Math.abs(progress));
                // Offsets the card by half the height it gains over taskScale; for scale 0.6519
                // and height 2000 that is about 51.9 pixels below -mTopY.
                float y = -layout.mTopY + (scale - taskScale) * stackRect.height() / 2;
                // Only the focused task receives the pull offset, set by setFocusedTask or
                // animateHandledTask; removeTask uses it to slide a card upward.
                if (task == layout.mTask) {
                    y += layout.mPullOffset;
                }
                transform.translationX = x;
                transform.translationY = y;
                // Elevation goes from 60 at the centre to 10 one slot away, through
                // computeEaseOut.
                transform.elevation = computeElevation(Math.abs(progress));
                transform.scaleX = scale;
                transform.scaleY = scale;
                transform.dimState.brightnessOffset = 0.0f;
                // Brightness falls from 1 to 0.8 and saturation from 1 to 0.24 as progress goes
                // from 0 to one slot.
                transform.dimState.brightness = 1.0f - Math.abs(progress) * 0.2f;
                transform.dimState.saturation = 1.0f - Math.abs(progress) * 0.76f;
                transform.dimState.tint = 1.0f;
                // Tasks that are not available get a 0.3 overlay alpha instead of 1.
                transform.dimState.overlayAlpha = task.isAvailable() ? 1.0f : 0.3f;
                transform.alpha = 1.0f;
                if (transform.translationX <= gap && transform.translationX >= -gap) {
                    visibleTasks.add(task);
                }
            }
        } else if (layout.mType == 1) {
            // Mode 1 stacks cards vertically, so the window is three scaled vertical slots and is
            // tested on translationY.
            int gap = (int)(taskSpacingY * layout.mScale) * 3;
            for (Task task : taskStack.getTasks()) {
                int index = taskStack.indexOfTask(task);
                TaskTransform transform = transformCache.getTransform(task);
                if (transform == null) {
                    UpSlideLog.logError(TAG, "error: transform is null, current task is " + task);
                    continue;
                }
                transform.visible = true;
                if (isLaunchFromRight()) {
                    // Shifts by mLeftX less half the width lost to scaling, mirrored when launched
                    // from the right; width 1080, scale 0.7 and mLeftX 0 give -162 from the right
                    // and 162 otherwise.
                    transform.translationX = layout.mLeftX - (visibleRect.width() * (1 - layout.mScale)) / 2;
                } else {
                    transform.translationX = -(layout.mLeftX - (visibleRect.width() * (1 - layout.mScale)) / 2);
                }
                transform.translationY = computeTaskY(index, layout);
                transform.elevation = 10.0f;
                transform.scaleX = layout.mScale;
                transform.scaleY = layout.mScale;
                transform.dimState.brightnessOffset = 0.0f;
                transform.dimState.brightness = 0.0f;
                transform.dimState.saturation = 0.0f;
                transform.dimState.tint = 0.0f;
                transform.dimState.overlayAlpha = 0.0f;
                transform.alpha = 1.0f;
                if (transform.translationY <= gap && transform.translationY >= -gap) {
                    visibleTasks.add(task);
                }
            }
        } else if(layout.mType == 4 || layout.mType == 5){
            int gap = (int) (taskSpacingX * layout.mScale) * 4;
            for (Task task : taskStack.getTasks()) {
                int index = taskStack.indexOfTask(task);
                TaskTransform transform = transformCache.getTransform(task);
                if (transform == null) {
                    UpSlideLog.logError(TAG, "error: transform is null, current task is " + task);
                    continue;
                }
                if(isRtl) {
                    // In right-to-left order task 0 is the edge card; unless dual pane is active
                    // it is hidden and either shaped to the clip bounds or placed like the other
                    // modes.
                    if (index == 0 && !launchParams.vivoLaunchState.hasDualPane) {
                        transform.visible = false;
                        Rect clipBounds = layout.mBounds;
                        if (clipBounds != null && !clipBounds.isEmpty()) {
                            // Scales to the clip size and aligns bottom and horizontal centre; an
                            // original 1080 by 2000 with bounds (100, 500, 640, 1500) gives scale
                            // 0.5, translationY 1500 - height and translationX 100 + 270 - 540 =
                            // -170.
                            float scaleX = (float) (clipBounds.width()) / (float)originalRect.width();
                            float scaleY = (float)clipBounds.height() / (float)originalRect.height();
                            transform.scaleX = scaleX;
                            transform.scaleY = scaleY;
                            transform.translationY = clipBounds.bottom - stackRect.height();
                            transform.translationX = clipBounds.left + clipBounds.width() / 2
                                    - (int)(originalRect.width() / 2);
                        } else {
                            transform.translationX = computeTaskX(index, layout);
                            transform.translationY = -layout.mTopY;
                            transform.scaleX = layout.mScale;
                            transform.scaleY = layout.mScale;
                        }
                        transform.alpha = 1f;
                    } else  {
                        transform.visible = true;
                        // The other cards move back by one scaled slot, two with dual pane, and
                        // are drawn at 0.7 alpha.
                        int addMultiple = launchParams.vivoLaunchState.hasDualPane ? 2 : 1;
                        transform.translationX = computeTaskX(index, layout) - addMultiple * taskSpacingX * layoutState.mScale;
                        // Mode 4 also recentres by half the width left over once a card plus two
                        // peeks is scaled; it is added here and subtracted in the mirrored branch.
                        if (layout.mType == 4) {
                            transform.translationX += (visibleRect.width() - (taskWidth + peekOffset * 2) * layoutState.mScale) / 2;
                        }
                        transform.translationY = -layout.mTopY;
                        transform.scaleX = layout.mScale;
                        transform.scaleY = layout.mScale;
                        transform.alpha = 0.7f;
                    }
                } else{
                    // In left-to-right order the last task is the edge card and gets the same
                    // hide-or-clip treatment.
                    if (index == taskStack.getTaskCount() - 1 && !launchParams.vivoLaunchState.hasDualPane) {
                        transform.visible = false;
                        Rect clipBounds = layout.mBounds;
                        if (clipBounds != null && !clipBounds.isEmpty()) {
                            float scaleX = (float) (clipBounds.width()) / (float)originalRect.width();
                            float scaleY = (float)clipBounds.height() / (float)originalRect.height();
                            transform.scaleX = scaleX;
                            transform.scaleY = scaleY;
                            transform.translationY = clipBounds.bottom - stackRect.height();
                            transform.translationX = clipBounds.left + clipBounds.width() / 2
                                    - (int)(originalRect.width() / 2);
                        } else {
                            transform.translationX = computeTaskX(index, layout);
                            transform.translationY = -layout.mTopY;
                            transform.scaleX = layout.mScale;
                            transform.scaleY = layout.mScale;
                        }
                        transform.alpha = 1f;
                    } else  {
                        transform.visible = true;
                        int addMultiple = launchParams.vivoLaunchState.hasDualPane ? 2 : 1;
                        transform.translationX = computeTaskX(index, layout) - addMultiple * taskSpacingX * layoutState.mScale;
                        if (layout.mType == 4) {
                            transform.translationX -= (visibleRect.width() - (taskWidth + peekOffset * 2) * layoutState.mScale) / 2;
                        }
                        transform.translationY = -layout.mTopY;
                        transform.scaleX = layout.mScale;
                        transform.scaleY = layout.mScale;
                        transform.alpha = 0.7f;
                    }
                }
                transform.elevation = 10.0f;
                transform.dimState.brightnessOffset = 0.0f;
                transform.dimState.brightness = 0.0f;
                transform.dimState.saturation = 0.0f;
                transform.dimState.tint = 0.0f;
                transform.dimState.overlayAlpha = 0.0f;
                if (transform.translationX <= gap && transform.translationX >= -gap) visibleTasks.add(task);
            }
        }
    }

    /**
     * Input applies only when no animated switch runs and the layout is in mode 2 or a
     * horizontal-gesture switch is pending, so modes 0, 1 and 3 react only in the pending case.
     */
    private boolean isStackInteractive() {
        return !layoutSuppressed && (layoutState.mType == 2 || isPendingTaskSwitch);
    }

    public void scrollStackBy(int deltaX) {
        if (!isStackInteractive()) {
            return;
        }
        // Finger travel converted to unscaled scroll units with its sign reversed: deltaX -30 at
        // scale 0.6 gives 50.
        int time = (int)(-deltaX / layoutState.mScale);
        if (layoutState.mType == 0) {
            // Mode 0 moves by the raw deltaX, and only away from a start position does the card
            // shrink with the scroll, never below 0.4, staying vertically centred.
            layoutState.mScroll -= deltaX;
            if (!isStartPosition()) {
                float scale = computeDisplayOneScale(layoutState.mScroll);
                if (scale < 0.4f) scale = 0.4f;
                layoutState.mScale = scale;
                layoutState.mTopY = (int)(stackRect.height() * (1 - layoutState.mScale) / 2);
            }
        } else if (layoutState.mType == 3) {
            // Away from a start position the focused card shrinks with distance from the starting
            // scrollX, floored at 0.4, and mLeftX tracks that distance; at a start position it
            // scrolls plainly.
            if (!isStartPosition()) {
                layoutState.mScroll -= deltaX;
                float scale = computeDisplayOneScale(layoutState.mScroll);
                if (scale < 0.4f) scale = 0.4f;
                if (isLaunchFromRight()) {
                    layoutState.mScale = scale;
                    layoutState.mTopY = (int)(stackRect.height() * (1 - layoutState.mScale) / 2);
                    layoutState.mLeftX = scrollX - layoutState.mScroll;
                } else {
                    layoutState.mScale = scale;
                    layoutState.mTopY = (int)(stackRect.height() * (1 - layoutState.mScale) / 2);
                    layoutState.mLeftX = layoutState.mScroll - scrollX;
                }
            } else {
                setStackScrollX(layoutState.mScroll + time);
            }
        } else if (layoutState.mType == 2) {
            // Inside [-mMaxScroll, 0] the scroll follows fully; outside it moves half as far, so a
            // 50 unit step becomes 25 at the ends.
            if (layoutState.mScroll >= -layoutState.mMaxScroll && layoutState.mScroll <= 0) {
                setStackScrollX(layoutState.mScroll + time);
            } else {
                setStackScrollX(layoutState.mScroll + time / 2);
            }
        } else if (layoutState.mType == 1) {
            // Mode 1 moves horizontally through mLeftX and the scale follows computeStackScale,
            // again floored at 0.4.
            if (isLaunchFromRight()) {
                layoutState.mLeftX -= -deltaX;
            } else {
                layoutState.mLeftX += -deltaX;
            }
            float scale = computeStackScale(layoutState.mLeftX);
            if (scale < 0.4f) scale = 0.4f;
            layoutState.mScale = scale;
        }
    }

    /**
     * Vertical input with the same interactivity gate as scrollStackBy; each mode moves a
     * different field.
     */
    public void dragStackBy(int deltaY) {
        if (!isStackInteractive()) {
            return;
        }
        if (layoutState.mType == 1) {
            // Mode 1 shifts the column's offset, reversed when launched from the right to match
            // computeTaskY.
            if (isLaunchFromRight()) {
                layoutState.mTaskOffset = layoutState.mTaskOffset - deltaY;
            } else {
                layoutState.mTaskOffset = layoutState.mTaskOffset + deltaY;
            }
        } else if (layoutState.mType == 3) {
            // Only at a start position: the card follows the finger while the resulting scale
            // stays at least 0.4, then moves by deltaY over computeDragDivisor with the scale
            // pinned at 0.4.
            if (isStartPosition()) {
                float scale = computeTaskScale(layoutState.mTopY - deltaY);
                if (scale >= 0.4f) {
                    layoutState.mTopY -= deltaY;
                    layoutState.mScale = computeTaskScale(layoutState.mTopY);
                } else {
                    layoutState.mTopY -= deltaY / computeDragDivisor();
                    layoutState.mScale = 0.4f;
                }
            }
        } else if(layoutState.mType == 0) {
            if (isStartPosition()) {
                float scale = computeTaskScale(layoutState.mTopY - deltaY);
                if (topDownOrder) {
                    // Top-down moves only while the candidate scale is strictly between 0.6 and
                    // 0.9; computeTaskScale clamps to that range, so the card stops at either end
                    // instead of being damped.
                    if (!(scale <= 0.6f) && !(scale >= 0.9f)) {
                        layoutState.mTopY -= deltaY;
                        layoutState.mScale = computeTaskScale(layoutState.mTopY);
                    }
                } else {
                    if (scale >= 0.4f) {
                        layoutState.mTopY -= deltaY;
                        layoutState.mScale = computeTaskScale(layoutState.mTopY);
                    } else {
                        // Bottom-up past scale 0.4 the card moves a quarter of the finger travel.
                        layoutState.mTopY -= deltaY / 4;
                        layoutState.mScale = 0.4f;
                    }
                }
            }
        }
    }

    /**
     * Divisor 1 above 40% of the height, then rising linearly to 15 at the bottom; height 2000
     * with mTopY 1400 gives (int)(14 * 600 / 1200 + 1) = 8.
     */
    private int computeDragDivisor() {
        int height = stackRect.height();
        int divisor = 1;
        if (layoutState.mTopY < height * 0.4f) {
            divisor = 1;
        } else {
            divisor = (int) (14.0f * (layoutState.mTopY - height * 0.4f) / (height - height * 0.4f)
                    + 1.0f);
        }
        return divisor;
    }

    /**
     * Stores without clamping or relayout; the new scroll shows on the next applyLayout.
     */
    public void setStackScrollX(int scrollX) {
        layoutState.mScroll = scrollX;
    }

    /**
     * The pull offset is damped so long pulls slow down; see computeDamping.
     */
    public void setFocusedTask(Task task, int pullOffset) {
        layoutState.mTask = task;
        layoutState.mPullOffset = computeDamping(pullOffset);
    }

    public TaskStackState getLayoutState() {
        return layoutState;
    }

    public int getTaskSpacingX() {
        return taskSpacingX;
    }

    /**
     * Counts from layoutState.mTask, not focusedTask; an index outside the stack gives null.
     */
    public Task getAdjacentTask(int indexOffset) {
        int index = taskStack.indexOfTask(layoutState.mTask) + indexOffset;
        if (index < 0 || index >= taskStack.getTaskCount()) {
            return null;
        } else {
            return taskStack.getTasks().get(index);
        }
    }

    /**
     * Tests only the x coordinate against each visible task's scaled bounds, in stack order, so
     * the first horizontal hit wins regardless of y; null when none matches.
     */
    public Task findTaskAt(float x, float y) {
        Task result = null;
        RectF bounds = new RectF();
        int taskCount = visibleTasks.size();
        for (int i = 0; i < taskCount; i++) {
            Task task = visibleTasks.get(i);
            getTaskBounds(task, bounds);
            if ((x <= bounds.right) && (x >= bounds.left)) {
                result = task;
                break;
            }
        }
        return result;
    }

    /**
     * Leaves outRect unchanged when the task has no transform, so callers reusing one RectF keep
     * the previous task's bounds.
     */
    private void getTaskBounds(Task task, RectF outRect) {
        TaskTransform transform = getTaskTransform(task);
        if (transform == null) {
            UpSlideLog.logError(TAG, "error: transform is null, current task is " + task);
            return;
        }

        // get task view bounds.
        outRect.set(stackRect);
        outRect.offset(transform.translationX, transform.translationY);

        // Scaling pivots on the bottom centre: width 1080, height 2000 and scale 0.6 move the left
        // edge in by 216 and the top down by 800, leaving a 648 by 1200 rectangle.
        PointF pivot = new PointF(
                outRect.left + outRect.width() * 0.5f,
                outRect.top + outRect.height() * 1.0f
        );
        float left = outRect.left + (pivot.x - outRect.left) * (1.0f - transform.scaleX);
        float top = outRect.top + (pivot.y - outRect.top) * (1.0f - transform.scaleY);
        float right = left + outRect.width() * transform.scaleX;
        float bottom = top + outRect.height() * transform.scaleY;

        outRect.set(left, top, right, bottom);
    }

    public boolean isTopDown() {
        return this.topDownOrder;
    }

    /**
     * Mode 2 only: focuses the task and animates its pull offset to minus the stack height, then
     * reports it and clears focus.
     */
    public void removeTask(Task task) {
        if (layoutState.mType == 2 && task != null) {
            UpSlideLog.logDebug(TAG, "removeTask >> task = " + task.title);

            setFocusedTask(task, 0);
            final int height = -stackRect.height();
            animateHandledTask(height, () -> {
                // Reads mTask when the animation ends rather than the task passed in, so the event
                // carries whichever task is focused then.
                Task focusedTaskToRemove = layoutState.mTask;
                if (focusedTaskToRemove != null) {
                    EventBus.getDefault().send(new TaskMoveUpEnoughEvent(focusedTaskToRemove));
                }
                setFocusedTask(null, 0);
            });
        }
    }

    /**
     * True when either vertical edge of the scaled card lies strictly inside the stack's
     * horizontal span; equal coordinates do not count.
     */
    public boolean isTaskVisible(Task task) {
        RectF bounds = new RectF();
        Rect screenRect;
        screenRect = new Rect();

        getTaskBounds(task, bounds);
        screenRect.set((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
        if (((screenRect.right > stackRect.left) && (screenRect.right < stackRect.right))
                || ((screenRect.left < stackRect.right) && (screenRect.left > stackRect.left))) {
            return true;
        }
        return false;
    }

    public void launchEdgeTask(int edge) {
        launchEdgeTaskWithCallback(null, edge);
    }

    /**
     * Mode 2 only. It gathers visible tasks with an edge inside the stack and picks the edge-th
     * from the end, or from the start in right-to-left order; nothing happens when fewer than edge
     * such tasks exist.
     */
    public void launchEdgeTaskWithCallback(Runnable callback, int edge) {
        if (layoutState.mType == 2) {
            // Filled in visibleTasks order, which computeVisibleTasks keeps in stack order.
            List<Task> edgeTasks = new ArrayList<Task>(3);
            RectF bounds = new RectF();
            Rect screenRect = new Rect();
            for (Task task : visibleTasks) {
                getTaskBounds(task, bounds);
                screenRect.set((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                if (((screenRect.right > stackRect.left) && (screenRect.right < stackRect.right))
                        || ((screenRect.left < stackRect.right) && (screenRect.left > stackRect.left))) {
                    edgeTasks.add(task);
                }
            }

            if (edgeTasks.size() > 0 && edgeTasks.size() >= edge) {
                Task targetTask;
                if (isRtl) {
                    targetTask = edgeTasks.get(edge - 1);
                } else {
                    targetTask = edgeTasks.get(edgeTasks.size() - edge);
                }
                int index = taskStack.indexOfTask(targetTask);
                // The usual case: the picked task already sits edge-th from the stack's end, or
                // start in right-to-left order, so it launches directly.
                if (isRtl && index == edge - 1
                        || !isRtl && index == taskStack.getTaskCount() - edge) {
                    if (targetTask != null) {
                        launchVisibleTask(targetTask, callback, true, false, 0.0f);
                        EventBus.getDefault().send(new LaunchLastTaskEvent(targetTask));
                    }
                } else {
                    // Otherwise the tasks between the picked one and that position leave the
                    // stack, the maximum scroll shrinks by one slot each and, left to right, the
                    // scroll grows by the same amount so cards at or left of the picked one stay
                    // put; the task now at that position is launched.
                    List<Task> removeList = new ArrayList<>();
                    if(!isRtl) {
                        for (int i = index + 1; i < taskStack.getTaskCount() - edge; i++) {
                            removeList.add(taskStack.getTasks().get(i));
                        }
                        for (Task task : removeList) {
                            taskStack.removeTask(task, false, false);
                        }
                        layoutState.mMaxScroll = layoutState.mMaxScroll - removeList.size() * taskSpacingX;
                        layoutState.mScroll = layoutState.mScroll + removeList.size() * taskSpacingX;
                    } else {
                        for (int i = edge ; i < index; i++) {
                            removeList.add(taskStack.getTasks().get(i));
                        }
                        for (Task task : removeList) {
                            taskStack.removeTask(task, false, false);
                        }
                        layoutState.mMaxScroll = layoutState.mMaxScroll - removeList.size() * taskSpacingX;
                    }
                    applyLayout();
                    removeList.clear();
                    Task lastTask = taskStack.getTasks().get(isRtl ? (edge - 1) : taskStack.getTaskCount() - edge);
                    if (lastTask != null) {
                        launchVisibleTask(lastTask, callback, true, false, 0.0f);
                        EventBus.getDefault().send(new LaunchLastTaskEvent(lastTask));
                    }
                }
            }
        }
    }

    /**
     * Runs the callback before starting the task, and starts it with an empty custom animation
     * pair so the transition comes from the layout rather than the window animation.
     */
    private void launchTaskActivity(Task task, Runnable endCallback) {
        if (endCallback != null) {
            endCallback.run();
        }
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context,
                0, 0);
        SystemServicesProxy.getInstance(context).launchRecentTask(context, task.key, task.title, options);
    }

    /**
     * Without animation the task starts immediately. With animation it handles an undockable task
     * under a docked launch separately, else animates its card to full size and starts the task
     * from LaunchTaskRunnable when the switch ends.
     */
    public void launchVisibleTask(Task task, Runnable finishCallback, boolean useAnim, boolean strictPriority, float clipRatio) {
        if (task != null) {
            UpSlideLog.logDebug(TAG, "launchVisibleTask >> task = " + task.title
                    + ", isSwitchApp = " + strictPriority
                    + ", useAnim = " + useAnim);

            if (!useAnim) {
                launchTaskActivity(task, finishCallback);
            } else {
                // undockable task while docked
                if (launchParams.vivoLaunchState.hasDockedTaskWhenLaunch && !task.isDockable) {
                    EventBus.getDefault().post(new LaunchUndockableTaskEvent(task, new Runnable() {
                        @Override
                        public void run() {
                            launchTaskActivity(task, finishCallback);
                            ToastHelper.showToast(context, R.string.vivo_upslide_multiwindow_unavailable_toast);
                        }
                    }));
                    return;
                }
                final TaskStackState state = new TaskStackState();
                state.copyFrom(layoutState);
                // The target centres the task at full size, in mode 1 through the vertical offset
                // and otherwise in mode 0 through the scroll; with 4 tasks, index 1 and spacing
                // 1120 the scroll is -2240.
                if (layoutState.mType != 1) {
                    state.mType = 0;
                    state.mScroll = (taskStack.indexOfTask(task)
                            - (taskStack.getTaskCount() - 1)) * taskSpacingX;
                    state.mScale = 1f;
                    state.mTopY = 0;
                } else {
                    state.mType = 1;
                    state.mTaskOffset = (taskStack.indexOfTask(task)
                            - (taskStack.getTaskCount() - 1)) * taskSpacingY;
                    state.mScale = 1f;
                    state.mTopY = 0;
                    state.mLeftX = 0;
                }
                state.mTask = task;

                final AnimationConfig config = new AnimationConfig();
                // strictPriority selects a quicker curve and 250 ms instead of 300 ms, and delays
                // the switch by one frame.
                if (strictPriority) {
                    config.mInterpolator = new PathInterpolator(0.28F, 0.85F, 0.36F, 1.0F);
                    config.mDuration = 250L;
                } else {
                    config.mInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
                    config.mDuration = 300L;
                }

                // Lets switchLayoutState pass its running-animator guard; LaunchTaskRunnable
                // clears it when it runs.
                isAnimating = true;
                final LaunchTaskRunnable endAction = new LaunchTaskRunnable(task, finishCallback);
                if (strictPriority) {
                    // delay the switch by one frame
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchLayoutState(state, true, config, endAction);
                        }
                    }, 17);
                } else {
                    switchLayoutState(state, true, config, endAction);
                }
            }
        }
    }

    /**
     * Builds remote-animation options whose runner raises and shows the opening surfaces on the
     * first frame of a 16 ms animator, keeps opening surfaces opaque, and posts
     * StartActivityFromRecentsEvent when it ends.
     */
    public ActivityOptions createLaunchOptions(LaunchTaskRunnable launchTaskRunnable) {
        final TaskAnimationRunner animationRunnerCompat = new TaskAnimationRunner(uiHandler, true) {
            boolean firstFrame = true;

            @Override
            public void applyAnimation(AppTarget[] app, TaskAnimationRunner.PendingAnimation pendingAnimation) {
                AnimatorSet animatorSet = new AnimatorSet();
                ValueAnimator colorAnimato = ValueAnimator.ofFloat(0, 1f);
                colorAnimato.setDuration(16);
                colorAnimato.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        SurfaceTransaction transaction = new SurfaceTransaction();
                        if (firstFrame) {
                            for (AppTarget target : app) {
                                // Targets with mode 0 get the highest possible layer; the rest
                                // keep their own z-order.
                                int layer = target.mode == 0
                                        ? Integer.MAX_VALUE : target.zOrder;
                                transaction.setLayer(target.leashSurface, layer);
                                transaction.show(target.leashSurface);
                            }
                            firstFrame = false;
                        }

                        for (AppTarget target : app) {
                            if (target.mode == 0) {
                                transaction.setAlpha(target.leashSurface, 1f);
                            }
                        }
                        transaction.apply();
                        transaction.close();
                    }
                });
                colorAnimato.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // eventSent is shared with the fallback in LaunchTaskRunnable, so only the
                        // first of the two paths posts the event.
                        if (!launchTaskRunnable.eventSent) {
                            UpSlideLog.logInfo(TAG, "send StartActivityFromRecentsEvent after animation");
                            EventBus.getDefault().post(new StartActivityFromRecentsEvent());
                            launchTaskRunnable.eventSent = true;
                        }
                    }
                });

                animatorSet.play(colorAnimato);
                pendingAnimation.initialize(animatorSet);
            }
        };
        final RemoteAnimationSpec remoteAnimationSpec = new RemoteAnimationSpec(
                animationRunnerCompat, 300, 180);
        return RemoteAnimationHelper.createActivityOptions(remoteAnimationSpec);
    }

    /**
     * End action of the launch animation; it starts the task with remote-animation options and
     * makes sure StartActivityFromRecentsEvent is posted once.
     */
    private class LaunchTaskRunnable implements Runnable {
        private Task task;
        private Runnable finishCallback;
        private boolean eventSent;
        LaunchTaskRunnable(Task task, Runnable finishCallback) {
            this.task = task;
            this.finishCallback = finishCallback;
            this.eventSent = false;
        }

        @Override
        public void run() {
            if (finishCallback != null) finishCallback.run();
            isAnimating = false;
            ActivityOptions options = createLaunchOptions(this);
            // With a docked task the launch asks for windowing mode 4.
            if (launchParams.vivoLaunchState.hasDockedTaskWhenLaunch) {
                options.setLaunchWindowingMode(4);
            }
            SystemServicesProxy.getInstance(context).launchRecentTask(context, task.key, task.title, options);

            //In case events not processed correctly
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!eventSent) {
                        UpSlideLog.logInfo(TAG, "send StartActivityFromRecentsEvent in case");
                        EventBus.getDefault().post(new StartActivityFromRecentsEvent());
                        eventSent = true;
                    }
                }
            }, 500);
        }
    }

    /**
     * Mode 0 only: animates back to full size with the last task one slot left of centre, the same
     * scroll top-down init starts from, then posts a key message.
     */
    public void onSwitchAppFailedOnHome() {
        UpSlideLog.logDebug(TAG, "onSwitchAppFailedOnHome");
        if (layoutState.mType != 0) {
            return;
        }
        final TaskStackState state = new TaskStackState();
        state.copyFrom(layoutState);
        state.mType = 0;
        state.mScroll = taskSpacingX;
        state.mScale = 1f;
        state.mTopY = 0;
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
        config.mDuration = 300L;
        switchLayoutState(state, true, config, new Runnable() {
            @Override
            public void run() {
                NavigationConfiguration.postKeyMessage(3);
            }
        });
    }

    /**
     * Mode 2 at a start position only: true moves the scroll one slot toward 0, false one slot
     * away, and a step that would leave [-mMaxScroll, 0] is ignored; with 3 tasks and spacing 1120
     * a true swipe from -1120 reaches 0, and another is ignored.
     */
    public void onHomeIndicatorSwipe(boolean direction) {
        UpSlideLog.logDebug(TAG, "onHomeIndicatorHorizontalSwipe >> leftSwipe = " + direction);
        if (layoutState.mType != 2) {
            return;
        }
        if (!isStartPosition()) {
            return;
        }
        final TaskStackState state = new TaskStackState();
        state.copyFrom(layoutState);
        if (direction) {
            state.mScroll = state.mScroll + taskSpacingX;
        } else {
            state.mScroll = state.mScroll - taskSpacingX;
        }
        if (state.mScroll <= 0 && state.mScroll >= -state.mMaxScroll) {
            final AnimationConfig config = new AnimationConfig();
            config.mInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
            config.mDuration = 200L;
            switchLayoutState(state, true, config, null);
        }
    }


    /**
     * Mode 2 only. Decides whether the scroll shifts by one slot once the stack is one task
     * shorter: shifting keeps the cards left of the gap in place and pulls the right ones in,
     * while not shifting keeps the right cards and moves the left ones across.
     */
    public void onTaskRemoved(Task removedTask, int isFirstOrLast) {
        if (layoutState.mType != 2) {
            return;
        }

        if (removedTask == null) {
            return;
        }
        UpSlideLog.logDebug(TAG, "onTaskRemoved >> removedTask = " + removedTask + " ,firstOrLastTask " + isFirstOrLast);

        final TaskTransform transform = getTaskTransform(removedTask);
        boolean needMoveOffset = false;
        // Shifts when the removed card was right of centre, or centred while the scroll sat at
        // -mMaxScroll.
        if (transform != null && (transform.translationX > 0
                || (Float.compare(0.0f, transform.translationX) == 0
                && Float.compare(-layoutState.mMaxScroll, layoutState.mScroll) == 0))) {
            needMoveOffset = true;
        }
        if (transform != null) {
            // isFirstOrLast -1 also shifts for a card less than half a scaled slot left of centre;
            // 1 cancels the shift for one less than half a slot right of centre.
            if (isFirstOrLast == -1 && !needMoveOffset
                    && transform.translationX < 0) {
                if (Math.abs(transform.translationX) < taskSpacingX * layoutState.mScale / 2) {
                    needMoveOffset = true;
                }
            } else if (isFirstOrLast == 1 && needMoveOffset
                    && transform.translationX > 0) {
                if (Math.abs(transform.translationX) < taskSpacingX * layoutState.mScale / 2) {
                    needMoveOffset = false;
                }
            }
        }
        updateStackOffsets();
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
        config.mDuration = 300L;
        TaskStackState newLayoutState = new TaskStackState();
        newLayoutState.copyFrom(layoutState);
        newLayoutState.mScroll = needMoveOffset ? (newLayoutState.mScroll + taskSpacingX) : newLayoutState.mScroll;
        newLayoutState.mMaxScroll = baseOffsetX;
        newLayoutState.mStackOffset = baseOffsetY;
        switchLayoutState(newLayoutState, true, config, null);
    }


    /**
     * Mode 2 only: animates the focused card's pull offset to deltaY as given, without the damping
     * setFocusedTask applies.
     */
    public void animateHandledTask(int deltaY, Runnable endAction) {
        if (layoutState.mType != 2) {
            return;
        }

        UpSlideLog.logDebug(TAG, "animateHandledTaskInStackLayoutMode >> targetSpecialDelta = "
                + deltaY);
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
        config.mDuration = 200L;

        final TaskStackState newLayoutState = new TaskStackState();
        newLayoutState.copyFrom(layoutState);
        newLayoutState.mPullOffset = deltaY;
        switchLayoutState(newLayoutState, true, config, endAction);
    }

    public void onStackEnter() {
        switchToStackLayoutMode();
    }

    public void onStackRestore() {
        switchToStackLayoutMode();
    }

    /**
     * A failed start is only logged; system dialogs are closed either way.
     */
    private void launchHomeActivity() {
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context,
                R.anim.activity_fade_in, R.anim.activity_fade_out);
        try {
            context.startActivityAsUser(intent, options.toBundle(), UserHandle.CURRENT);
        } catch (Exception e) {
            e.printStackTrace();
            UpSlideLog.logWarn(TAG, "Failed to launch launcher");
        }
        RecentsManager.getLaunchStateHelper().closeSystemDialogs("homekey");
    }
    /**
     * Top-down centres the focused task; otherwise its neighbour toward the start, or toward the
     * end in right-to-left order, when one exists. With 4 tasks, focus on index 3 and
     * left-to-right order the offset is -1120 for spacing 1120.
     */
    private int computeFocusedOffset() {
        int focusedOffset = 0;
        int index = taskStack.indexOfTask(layoutState.mTask);
        int newIndex = topDownOrder ? index : (getAdjacentTask(isRtl ? 1 : -1) != null
                ? index + (isRtl ? 1 : -1) : index);
        focusedOffset = (newIndex - (taskStack.getTaskCount() - 1)) * taskSpacingX;
        return focusedOffset;
    }

    /**
     * Two and a half unscaled slots to the left, -2800 for spacing 1120.
     */
    public int getDismissOffset() {
        return (int) (-2.5 * taskSpacingX);
    }
    /**
     * Moves to mode 2 at taskScale and stackTop with the computed task centred;
     * StackLayoutModeEnteredEvent is sent immediately, before any animation finishes.
     */
    public void switchToStackLayoutMode() {
        UpSlideLog.logDebug(TAG, "switchToStackLayoutMode");
        int focusedOffset = computeFocusedOffset();
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
        config.mDuration = 320L;
        final TaskStackState state = new TaskStackState();
        state.copyFrom(layoutState);
        state.mScroll = focusedOffset;
        state.mType = 2;
        state.mScale = taskScale;
        state.mTopY = stackTop;
        int mHomeNavigationMode = HomeNavigationHelper.getInstance(context).getNavigationMode();
        // Animates only when the navigation mode is non-zero; otherwise the switch applies at
        // once.
        switchLayoutState(state, mHomeNavigationMode != 0,
                config, null);
        EventBus.getDefault().send(new StackLayoutModeEnteredEvent());
    }
    /**
     * Changes only the type to mode 0, keeping the current scroll, scale and top.
     */
    public void switchToTileLayoutMode() {
        UpSlideLog.logDebug(TAG, "switchToTileLayoutMode");
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator = new PathInterpolator(0.28F, 0.85F, 0.36F, 1.0F);
        config.mDuration = 150L;
        final TaskStackState state = new TaskStackState();
        state.copyFrom(layoutState);
        state.mType = 0;
        switchLayoutState(state, true, config, null);
    }

    public void switchToDisplayOneLayoutMode(final Runnable endCallback) {
        UpSlideLog.logDebug(TAG, "switchToDisplayOneLayoutMode");
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator = new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
        config.mDuration = 200l;

        final TaskStackState state = new TaskStackState();
        state.copyFrom(layoutState);
        state.mType = 3;
        state.mScale = taskScale;
        state.mTopY = stackTop;
        // With one task the card takes the centred mode 2 scale and its top is raised by the same
        // amount computeVisibleTasks adds in mode 2, so it lands where mode 2 will draw it.
        if(getTaskCount() == 1) {
            state.mScale = computeDisplayScale(0);
            state.mTopY -= (state.mScale - taskScale) * stackRect.height() / 2;
        }
        state.mTask = focusedTask;
        switchLayoutState(state, true, config, endCallback);
    }

    /**
     * The single path for layout changes. An animated change writes the target into layoutState at
     * once, blocks applyLayout, and hands the config to the callback; the tracker callback then
     * applies the state again, notifies, runs endAction and checks for a double tap.
     */
    public void switchLayoutState(final TaskStackState newState, boolean animate,
                                  final AnimationConfig config, final Runnable endAction) {
        // A target equal to the current state returns before the callback or endAction runs, so
        // callers cannot rely on endAction always running.
        if (layoutState.isSameAs(newState)) {
            UpSlideLog.logDebug(TAG, "switchLayoutFactorTo >> Same layout factor.");
            return;
        }
        if (animate) {
            final AnimatorTracker tracker = AnimatorTracker.getInstance();

            // Drops the switch while other animators are tracked, unless the target is mode 2, its
            // mElevation is 0, or a launch or dismiss animation has set isAnimating.
            if (tracker.getCount() != 0
                    && newState.mType != 2
                    && Float.compare(newState.mElevation, 0.0f) != 0
                    && !isAnimating) {
                UpSlideLog.logDebug(TAG, "switchLayoutFactorTo >> There are some animtors running.");
                return;
            }

            layoutSuppressed = true;
            tracker.clear();
            tracker.setEmptyCallback(new Runnable() {
                @Override
                public void run() {
                    UpSlideLog.logInfo(TAG, "animation end , layout:" + layoutState.mType);
                    tracker.setEmptyCallback(null);
                    layoutSuppressed = false;
                    layoutState.copyFrom(newState);
                    computeVisibleTasks(layoutState, visibleTasks);
                    if (callback != null) {
                        callback.onVisibleTasksChanged(visibleTasks);
                    }
                    if (endAction != null) {
                        endAction.run();
                    }

                    // After any animated switch, a detected double tap without a docked task
                    // launches the second task from the edge, or the first when launched from home
                    // or with a single task.
                    if (!launchParams.vivoLaunchState.hasDockedTaskWhenLaunch && DoubleTapDetector.getInstance().isDetected()) {
                        if (!launchParams.launchedFromHome && taskStack.getTaskCount() != 1) {
                            launchEdgeTask(2);
                        } else {
                            launchEdgeTask(1);
                        }
                    }
                }
            });
            // Transforms already hold the target values when onTransitionConfigChanged is called
            // below, while the visible-list notification waits for the tracker callback.
            layoutState.copyFrom(newState);
            computeVisibleTasks(newState, visibleTasks);
        } else {
            layoutState.copyFrom(newState);
            computeVisibleTasks(layoutState, visibleTasks);
            if (callback != null) {
                callback.onVisibleTasksChanged(visibleTasks);
            }
        }
        if (callback != null) {
            callback.onTransitionConfigChanged(config);
        }
    }

    public TaskTransform getTaskTransform(Task task) {
        return transformCache.getTransform(task);
    }

    /**
     * Top-down: (height - 2 * topY) / height clamped to [0.6, 0.9]; bottom-up: 1 - 0.6 * topY /
     * (0.4 * height), so height 2000 and topY 400 give 0.7 and topY 800 gives 0.4.
     */
    private float computeTaskScale(int topY) {
        float scale = 1.0f;
        if (topDownOrder) {
            scale = Math.max(Math.min(((float) stackRect.height() - 2 * topY) / stackRect.height(), 0.9f), 0.6f);
        } else {
            int factorY = (int) (stackRect.height() * 0.4f);
            scale = 1.0f - (1.0f - (float) (factorY - topY) / factorY) * 0.6f;
        }
        return scale;
    }

    /**
     * Loses 0.6 over half the width: width 1080 and leftX 270 give 1 - 0.6 * 0.5 = 0.7.
     */
    private float computeStackScale(int leftX) {
        int factor = stackRect.width() / 2;
        float scale = 1.0f - (1.0f - (float) (factor - leftX) / factor) * 0.6f;
        return scale;
    }

    /**
     * Measures scroll travel from the starting scrollX against a third of the width,
     * integer-divided; the scale is 1 at the start and 0.7 after 180 pixels on a 1080 width,
     * mirrored for right-side launches.
     */
    private float computeDisplayOneScale(int scroll) {
        scroll = isLaunchFromRight() ? -(scrollX - (stackRect.width() / 3) - scroll) :
                scrollX + (stackRect.width() / 3) - scroll;
        float scale = 1.0f - (1.0f - (float) scroll / (stackRect.width() / 3)) * 0.6f;
        return scale;
    }

    /**
     * Slot offset from the last task minus the scroll, then scaled; the last task with scroll 0
     * sits at 0.
     */
    private float computeTaskX(int index, TaskStackState layout) {
        float x = (index - (taskStack.getTaskCount() - 1)) * taskSpacingX - layout.mScroll;
        return x * layout.mScale;
    }

    /**
     * Counts slots downward from the last task plus mTaskOffset, negated for right-side launches;
     * with 3 tasks, index 0, offset 0 and spacing 2040 at scale 0.5 this gives 2040.
     */
    private float computeTaskY(int index, TaskStackState layout) {
        float y = ((taskStack.getTaskCount() - 1) - index) * taskSpacingY + layout.mTaskOffset;
        return isLaunchFromRight() ? (-y * layout.mScale) : (y * layout.mScale);
    }

    /**
     * Reads the gap and margins, then measures an inflated card to learn the title row height used
     * by visibleRect.
     */
    private void initDimensions() {
        taskGap = context.getResources().getDimensionPixelSize(R.dimen.original_gap_between_task_views);
        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.task_view_icon_width);
        labelWidth = context.getResources().getDimensionPixelSize(R.dimen.task_view_label_width);
        baseLineMarginV = context.getResources().getDimensionPixelSize(R.dimen.task_view_base_line_margin_bottom_v);
        baseLineMarginH = context.getResources().getDimensionPixelSize(R.dimen.task_view_base_line_margin_bottom_h);
        TaskView taskView = (TaskView) LayoutInflater.from(context)
                .inflate(R.layout.task_view_layout, null, false);
        // (1 << 30) - 1 is the largest size a MeasureSpec can hold, so the title row measures
        // without a size limit.
        taskView.measure(View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.EXACTLY));
        View container = taskView.findViewById(R.id.ll_title);
        titleHeight = container.getMeasuredHeight();
    }

    private int computeElevation(float progress) {
        // Adds 10 to 50 times the eased value, giving 60 at progress 0 and 10 at progress 1.
        return (int) (50.0 * computeEaseOut(1.0f - progress)) + 10;
    }

    /**
     * Scale of a task in the stack layout, truncated to four decimal places.
     */
    private float computeDisplayScale(float progress) {
        // The wave is read from the centre outward; progress 0 gives interpolation 1 and the
        // largest scale.
        double quarticFactor = computeWaveValue(0.32F, 1.0f - progress);
        double midVar = 0.08649999648332596 * quarticFactor + 1.0;
        float number = (float) midVar * taskScale;
        // Truncates toward zero at four decimals, so 0.65190 stays 0.6519.
        float result = (int) (number * 10000.0F) / 10000.0F;
        return result;
    }

    /**
     * @param start [0, 1)
     * @param interpolation [0, 1]
     * @return [0, 1]
     */
    private double computeWaveValue(float start, float interpolation) {
        // Zero below start, then half a sine period up to 1: with start 0.32, 0.66 gives 0.5 and 1
        // gives 1.
        if (interpolation < start) {
            return 0.0;
        }
        return Math.sin((Math.PI / (1.0f - start)) * (interpolation - (1.0f + start) * 0.5)) * 0.5 + 0.5;
    }

    /**
     * @param interpolation [0, 1]
     * @return [0, 1]
     */
    private double computeEaseOut(float interpolation) {
        // Half a sine period from 0 at 0 to 1 at 1, passing 0.5 at 0.5.
        return Math.sin(interpolation * Math.PI - Math.PI * 0.5) * 0.5 + 0.5;
    }

    /**
     * Negative offsets pass through; up to 49 they are kept, above that the square root times 7
     * applies, so 49 stays 49 and 100 becomes 70.
     */
    private int computeDamping(int offset) {
        double damping = offset;
        if (offset < 0) {
            return (int) offset;
        }
        if (offset >= 0 && offset > 49) {
            damping = Math.sqrt(offset) * 7.0;
        } else {
            damping = offset;
        }
        return (int) damping;
    }

    public boolean isStartPosition() {
        boolean isStartPosition = (launchPosition == 0 || launchPosition == 2);
        return isStartPosition;
    }

    public boolean isLaunchFromRight() {
        return (launchPosition == 3
                && !NavigationConfiguration.getInstance(context).isSideSwapped());
    }

    /**
     * True only after a horizontal gesture launch; initTaskStackLayout uses it to skip scheduling
     * an automatic mode switch.
     */
    public boolean isHandlingTask() {
        return isPendingTaskSwitch;
    }

    /**
     * Moves to mode 4 with isAnimating set, so the running-animator guard does not drop the
     * switch; the end action clears it.
     */
    public void switchToDismissLayout() {
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator =  new PathInterpolator(0.25F, 0.1F, 0.25F, 1.0F);
        config.mDuration = 250L;
        final TaskStackState state = new TaskStackState();
        state.copyFrom(layoutState);
        state.mType = 4;
        isAnimating = true;
        switchLayoutState(state, true, config, new Runnable() {
            @Override
            public void run() {
                isAnimating = false;
            }
        });
    }

    /**
     * Moves to mode 5 without setting isAnimating, so this switch can be dropped while other
     * animators are tracked.
     */
    public void switchToRemoveLayout() {
        final AnimationConfig config = new AnimationConfig();
        config.mInterpolator =  new PathInterpolator(0.2f, 0.8f, 0.3f, 1.0f);
        config.mDuration = 250L;
        final TaskStackState state = new TaskStackState();
        state.copyFrom(layoutState);
        state.mType = 5;
        switchLayoutState(state, true, config, null);
    }


    /**
     * Keeps one transform per task of the stack.
     */
    private class TransformCache {

        /**
         * HashMap keyed by the Task, so lookups depend on Task's equals and hashCode.
         */
        private Map<Task, TaskTransform> transforms;

        /**
         * The task list taken from the stack when the cache is built; updateTransforms walks it.
         */
        private ArrayList<Task> tasks;

        public TransformCache(StackSnapshot stack) {
            tasks = stack.getTasks();
            transforms = new HashMap<>(stack.getTaskCount());
        }

        /**
         * Reuses an existing transform for a task and creates one otherwise, resetting each;
         * nothing is removed for tasks no longer present.
         */
        public void updateTransforms() {
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                TaskTransform transform = transforms.get(task);
                if (transform == null) {
                    transform = new TaskTransform();
                    transforms.put(task, transform);
                }
                transform.reset();
            }
        }

        public TaskTransform getTransform(Task task) {
            TaskTransform transform = transforms.get(task);
            return transform;
        }
    }

    /**
     * Receives the new visible list after layout passes and the animation config on every switch
     * that gets past the equality and animator checks.
     */
    public interface TaskStackCallback {
        void onTransitionConfigChanged(AnimationConfig config);
        void onVisibleTasksChanged(List<Task> visibleTasks);
    }

    /**
     * The bounds only affect the hidden edge card in modes 4 and 5, and applyLayout does nothing
     * while an animated switch runs.
     */
    public void setClipRect(Rect clipRect) {
        layoutState.mBounds = clipRect;
        applyLayout();
    }
}
