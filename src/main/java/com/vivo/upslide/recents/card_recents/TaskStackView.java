/*
 * Hosts the card-style recent-task views as a FrameLayout that takes its full measured size and
 * leaves card placement to TaskTransforms computed by a TaskStackLayoutAlgorithm. setupStack binds
 * a StackSnapshot and hands the window rect to the algorithm. The algorithm reports visible tasks
 * through onVisibleTasksChanged, and syncTaskViews reconciles pooled TaskViews with that list
 * through the ViewPool callbacks inflateTaskView, attachTaskView and releaseTaskView. Touch goes
 * to a TaskStackTouchHandler unless motionActive is set, and scrolling runs through a
 * ChoreoScroller that shares the same algorithm. Broadcasts and EventBus events, registered only
 * while attached, drive launching, dismissing, removing and white-list locking of tasks, plus the
 * speed-up sweep.
 */
package com.vivo.upslide.recents.card_recents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.DismissRecentsWithAnimEvent;
import com.vivo.upslide.event.GestureRecentsInHomeEvent;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.recents.RecentsLaunchState;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.SystemState;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.GoHomeEvent;
import com.vivo.upslide.recents.events.HorizontalSwipeHomeIndicatorEvent;
import com.vivo.upslide.recents.events.LaunchLastTaskEvent;
import com.vivo.upslide.recents.events.LaunchTaskEvent;
import com.vivo.upslide.recents.events.LoadTaskEvent;
import com.vivo.upslide.recents.events.SpeedUpAnimationFinishedEvent;
import com.vivo.upslide.recents.events.SpeedUpClickedEvent;
import com.vivo.upslide.recents.events.StackLayoutModeEnteredEvent;
import com.vivo.upslide.recents.events.TaskMoveDownEnoughEvent;
import com.vivo.upslide.recents.events.TaskMoveUpEnoughEvent;
import com.vivo.upslide.recents.events.TaskRemovedInIconRecentsEvent;
import com.vivo.upslide.recents.events.TaskSnapshotChangedEvent;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.StackSnapshot;
import com.vivo.upslide.recents.ui.TaskThumbnailView;
import com.vivo.upslide.recents.ui.TaskView;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.MiniProgrammerUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskStackView extends FrameLayout implements TaskStackLayoutAlgorithm.TaskStackCallback,
        ViewPool.ViewPoolConsumer<TaskView, Task>, WhiteListHelper.WhiteListCallback, StackSnapshot.Callbacks {
    private static final String TAG = "TaskStackView";

    /**
     * Shared with the scroller and touch handler built in the constructor; it owns every card's
     * position and calls back into this view when the visible set or the animation config changes.
     */
    private TaskStackLayoutAlgorithm layoutAlgorithm;

    /**
     * Mirror of the TaskView children in child order, rebuilt by updateTaskViewList after each
     * attach or detach; most lookups here iterate this list rather than the children.
     */
    private ArrayList<TaskView> taskViews = new ArrayList<>();
    /**
     * Rebuilt at the start of each syncTaskViews pass, keyed by task key, holding only views whose
     * task is still in taskList.
     */
    private ArrayMap<Task.TaskKey, TaskView> taskViewMap = new ArrayMap<>();

    /**
     * Stopped before the edge task is launched on dismissal and whenever all views are released.
     */
    private ChoreoScroller scrollHelper;

    /**
     * Recycles TaskViews; this class is its consumer, supplying inflateTaskView, attachTaskView,
     * releaseTaskView and isViewBoundTo.
     */
    private ViewPool<TaskView, Task> viewPool;
    private LayoutInflater inflater;

    /**
     * Bound in setupStack and null until then, so setupStack must run before updateStack or any
     * handler that reads the snapshot.
     */
    private StackSnapshot taskStack;
    private RecentsLaunchState recentsState;
    /**
     * Front-most task captured when the stack was set up; shouldGoHomeDirectly checks whether it
     * is still in the snapshot.
     */
    private Task topTask;

    /**
     * Touch is disabled while a task launches and enabled again in setupStack and after the launch
     * completes.
     */
    private TaskStackTouchHandler touchHandler;
    private Task currentTask;

    /**
     * Tasks the layout algorithm last reported as visible; syncTaskViews keeps one view per entry.
     */
    private List<Task> taskList = new ArrayList<>();

    /**
     * While true, both touch entry points return false so the gesture is neither intercepted nor
     * handled; here only a StackLayoutModeEnteredEvent sets it back to false.
     */
    private boolean motionActive = false;
    /**
     * Copied into the GoHomeEvent sent on screen off.
     */
    private boolean launchedFromHome;
    /**
     * Scratch rect reused by measureTaskView, layoutTaskView and attachTaskView, so its content
     * only holds within a single call.
     */
    private Rect tempRect = new Rect();

    /**
     * Display rotation at the last setupStack, updateStack or setRotation; attachTaskView
     * re-measures a reused view when the rotation stored on it differs.
     */
    private int currentRotation;
    /**
     * Receives the actions registered in onAttachedToWindow: screen off sends a GoHomeEvent
     * carrying launchedFromHome, the speed-up action forwards a SpeedUpClickedEvent, and the close
     * action goes home through dismissRecents(false). Any other action falls to the default branch
     * and does nothing.
     */
    final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logDebug(TAG, "onReceive >> action = " + action);
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    GoHomeEvent event = new GoHomeEvent();
                    event.launchedFromHome = launchedFromHome;
                    EventBus.getDefault().send(event);
                    break;
                case "vivo.intent.action.LAUNCH_SPEED_UP":
                    EventBus.getDefault().send(new SpeedUpClickedEvent());
                    break;
                case "vivo.intent.action.CLOSE_RECENT":
                    goHome();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the collaborators in dependency order: the scroller needs the layout algorithm, and
     * the touch handler needs both the algorithm and the scroller.
     */
    public TaskStackView(Context context) {
        super(context);
        viewPool = new ViewPool<>(context, this);
        layoutAlgorithm = new TaskStackLayoutAlgorithm(context, this);
        scrollHelper = new ChoreoScroller(context, layoutAlgorithm);
        touchHandler = new TaskStackTouchHandler(this, layoutAlgorithm, scrollHelper);
        inflater = LayoutInflater.from(context);

        setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
    }

    /**
     * Takes the full size of both specs whatever their mode and measures no children; each
     * TaskView is measured on its own when it is attached.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Left empty, so a normal layout pass leaves cards where measureTaskView and layoutTaskView
     * put them at attach time; they move only through transforms.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * Every registration here is undone in onDetachedFromWindow. The receiver only accepts
     * broadcasts from senders holding the given permission, and the EventBus delivers the
     * onBusEvent methods only while this view is registered.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (RecentsManager.getSpeedUpHelper() != null) {
            RecentsManager.getWhiteListHelper().addListener(this, this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("vivo.intent.action.CLOSE_RECENT");
        filter.addAction("vivo.intent.action.FINISH_RECENT");
        filter.addAction("vivo.intent.action.LAUNCH_SPEED_UP");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getContext().registerReceiver(closeReceiver, filter, "com.vivo.upslide.permission.SEND_BROADCAST", null);
        EventBus.getDefault().register(this);
    }

    /**
     * Undoes the registrations from onAttachedToWindow. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so attach and detach must
     * stay paired.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (RecentsManager.getWhiteListHelper() != null) {
            RecentsManager.getWhiteListHelper().removeListener(this);
        }
        getContext().unregisterReceiver(closeReceiver);
        EventBus.getDefault().unregister(this);
        // Clear the view pool
        viewPool.clear();
    }

    /**
     * Delegates to the touch handler, which decides whether to take the gesture from the cards;
     * during a motion this view neither intercepts nor consumes it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret;
        if (motionActive) {
            UpSlideLog.logDebug(TAG, "onInterceptTouchEvent >> During motion event.");
            return false;
        } else {
            ret = touchHandler.interceptTouchEvent(ev);
            return ret;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret;
        if (motionActive) {
            UpSlideLog.logDebug(TAG, "onTouchEvent >> During motion event.");
            return false;
        } else {
            ret = touchHandler.handleTouchEvent(ev);
            return ret;
        }
    }

    /**
     * Binds a new snapshot. It recycles every active view, clears the visible list and asks the
     * algorithm for a fresh layout around newFocusedTask; the algorithm's visible-task callback
     * then repopulates the views. A null snapshot leaves all state unchanged, including touch.
     */
    public void setupStack(RecentsLaunchState recentsState, Rect windowRect, StackSnapshot taskStack, Task newFocusedTask) {
        if (null != taskStack) {
            currentRotation = SystemServicesProxy.getInstance(getContext()).getDisplayRotation();
            this.recentsState = recentsState;

            SystemState systemState = this.recentsState.vivoLaunchState.systemState;
            // The flag comes from systemState.isCtsTest and is false when there is no system
            // state.
            this.launchedFromHome = systemState != null ? systemState.isCtsTest : false;
            // Return all the active views to the pool before rebinding
            releaseAllTaskViews();
            taskList.clear();
            this.taskStack = taskStack;
            // Registers this view for onStackTaskRemoved and the other snapshot callbacks.
            this.taskStack.setCallbacks(this);
            currentTask = newFocusedTask;
            topTask = taskStack.getFrontMostTask(false);
            layoutAlgorithm.initTaskStackLayout(recentsState, windowRect, this.taskStack,
                    currentTask, currentRotation);

            touchHandler.enableTouch();
        }
    }

    /**
     * Re-lays out the already bound snapshot, refocused on its front-most task. Unlike setupStack
     * it keeps the current views, so the next visible-task callback can reuse them.
     */
    public void updateStack(RecentsLaunchState recentsState, Rect windowRect) {
        currentRotation = SystemServicesProxy.getInstance(getContext()).getDisplayRotation();
        this.recentsState = recentsState;
        taskList.clear();
        currentTask  = taskStack.getFrontMostTask(false);
        layoutAlgorithm.recomputeTaskStackLayout(recentsState , windowRect,
                currentTask, currentRotation);
    }

    /**
     * Only records the rotation and forwards it to the algorithm; a pooled view picks it up the
     * next time attachTaskView runs for it.
     */
    public void setRotation(int rotation) {
        currentRotation = rotation;
        layoutAlgorithm.setLayoutPosition(rotation);
    }

    /**
     * Iterates a copy because releaseTaskView, the pool's release callback, clears and rebuilds
     * taskViews.
     */
    public void releaseAllTaskViews() {
        List<TaskView> localTaskList = new ArrayList<>();
        localTaskList.addAll(getTaskViews());
        for (TaskView taskView : localTaskList) {
            viewPool.returnViewToPool(taskView);
        }
        // Halts any running fling so no scroll continues after the views have been released.
        if (scrollHelper != null && !scrollHelper.isFinished()) {
            scrollHelper.stop();
        }
    }

    /**
     * Public dismissal uses the deferred variant, which animates the cards away before going home
     * when going home directly applies.
     */
    public void dismiss() {
        dismissRecents(true);
    }

    /**
     * Reconcile the contents with the current task list: views whose tasks are no longer in the
     * list are returned to the pool, the others are reattached and laid out again.
     */
    private void syncTaskViews() {
        // Cleared first so keys from a previous pass can never match a stale view.
        taskViewMap.clear();
        List<TaskView> localTaskList = new ArrayList<>();
        localTaskList.addAll(getTaskViews());
        // First pass: keep views whose bound task is still visible and recycle the rest, including
        // unbound views. It iterates a copy because recycling rebuilds taskViews.
        for (TaskView taskView : localTaskList) {
            Task task = taskView.getBoundTask();
            if (null != task) {
                if (containsTask(taskList, task)) {
                    taskViewMap.put(task.key, taskView);
                } else {
                    viewPool.returnViewToPool(taskView);
                }
            } else {
                viewPool.returnViewToPool(taskView);
            }
        }

        TaskTransform transform;
        // Update the layout for each task
        for (int i = taskList.size() - 1; i >= 0; i--) {
            final Task task = taskList.get(i);
            transform = layoutAlgorithm.getTaskTransform(task);
            TaskView taskView = taskViewMap.get(task.key);

            // Both branches append the view as the last child, so after the loop the children
            // follow the list in reverse: for [A, B, C] the child order is C, B, A, and A draws on
            // top.
            if (null == taskView) {
                // A visible task without a view gets one from the pool, which binds it through
                // attachTaskView.
                taskView = viewPool.pickUpViewFromPool(task, task);
            } else {
                // Detach and re-attach moves the kept view to the top of the z-order without the
                // layout request that removeView and addView would issue.
                detachViewFromParent(taskView);
                attachViewToParent(taskView, -1, taskView.getLayoutParams());
                updateTaskViewList();
            }
            applyTaskLayout(taskView, transform);
        }
    }

    /**
     * A task the algorithm has no transform for keeps its current view properties.
     */
    private void applyTaskLayout(TaskView taskView, TaskTransform transform) {
        if (transform != null) {
            transform.applyToTaskView(taskView, false, null);
        }
    }

    /**
     * Children that are not TaskViews are skipped, so the list holds only cards, in child order.
     */
    void updateTaskViewList(){
        taskViews.clear();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof  TaskView) {
                taskViews.add((TaskView)child);
            }
        }
    }
    /** Returns whether the specified list of tasks contains the given task. */
    private boolean containsTask(List<Task> taskList, Task task) {
        // Compares with Task.equals rather than identity, unlike findTaskView and isViewBoundTo.
        for (Task t : taskList) {
            if (task.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy. It changes on every attach or detach, so a caller that
     * recycles views while iterating must copy it first.
     */
    public List<TaskView> getTaskViews() {
        return taskViews;
    }

    /**
     * Marks the card front-most when its task is the last in the snapshot, for example index 4 of
     * 5 tasks. The task recents was launched over shows the launch-time snapshot at once; both
     * branches then request its data.
     */
    private void bindTaskView(TaskView taskView, Task task) {
        String title = "title = " + (task != null ? task.title : null);
        UpSlideLog.logDebug(TAG, "bindTaskView >> " + title);
        boolean isFrontMost = taskStack.indexOfTask(task) == taskStack.getTaskCount() - 1;
        taskView.bindTask(task, isFrontMost);
        if(hasScreenshot(task)) {
            taskView.setScreenShotThumbnail(recentsState.vivoLaunchState.firstTaskSnapshot);
            task.thumbnail = recentsState.vivoLaunchState.firstTaskSnapshot;
            RecentsManager.getRecentsModel().loadTaskData(task, true);
        }else{
            RecentsManager.getRecentsModel().loadTaskData(task, true);
        }
    }

    /**
     * True only for the task recents was launched over, and only while a launch snapshot exists.
     */
    private boolean hasScreenshot(Task task){

        return task != null && task.key.id == recentsState.launchedToTaskId &&
                recentsState.vivoLaunchState.firstTaskSnapshot != null;
    }

    /**
     * The task data is unloaded even when the view is null.
     */
    private void unbindTaskView(TaskView view, Task task) {
        String title = "title = " + (task != null ? task.title : null);
        UpSlideLog.logDebug(TAG, "unbindTaskView >> " + title);
        if (view!= null) {
            view.unbindTask();
        }
        RecentsManager.getRecentsModel().unloadTaskData(task);
    }

    /**
     * Sizes the card exactly to the algorithm's visibleRect plus its background padding. For a
     * 1000 by 2000 rect and 8 px padding on each side, the specs are 1016 by 2016, EXACTLY.
     */
    private void measureTaskView(TaskView taskView) {
        Rect rect = new Rect();
        if (null != taskView.getBackground()) {
            taskView.getBackground().getPadding(rect);
        }

        tempRect.set(layoutAlgorithm.visibleRect);
        int widthSpec = MeasureSpec.makeMeasureSpec(tempRect.width() + rect.left + rect.right,
                MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(tempRect.height() + rect.top + rect.bottom,
                MeasureSpec.EXACTLY);
        taskView.measure(widthSpec, heightSpec);
    }

    /**
     * With changed, the card is placed at visibleRect without padding; otherwise it is laid out
     * again at its current bounds.
     */
    private void layoutTaskView(boolean changed, TaskView taskView) {
        if (changed) {
            tempRect.set(layoutAlgorithm.visibleRect);
            taskView.layout(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
        } else {
            taskView.layout(taskView.getLeft(), taskView.getTop(), taskView.getRight(),
                    taskView.getBottom());
        }
    }

    /**
     * Matches by reference on the bound task and returns null when the task has no card, for
     * example when it is outside the visible list.
     */
    public TaskView findTaskView(Task task) {
        List<TaskView> taskViews = getTaskViews();
        int taskViewCount = taskViews.size();
        for (int j = 0; j < taskViewCount; j++) {
            TaskView tv = taskViews.get(j);
            if (tv.getBoundTask() == task) {
                return tv;
            }
        }
        return null;
    }

    /**
     * Returns the on-screen rect of the card for launchedToTaskId, or an empty RectF when that
     * task has no card. Width is the scaled measured width and height the scaled thumbnail height.
     * x is shifted by half the width lost to the centred scale, and the rect is centred vertically
     * in this view. Example: width 1000, scaleX 0.8, translationX 50 gives x = 50 + 100 = 150 and
     * width 800.
     */
    public RectF getLastTaskViewBounds() {
        RectF lastTaskViewBounds = new RectF();
        List<TaskView> taskViews = getTaskViews();
        int taskViewCount = taskViews.size();
        for (int j = 0; j < taskViewCount; j++) {
            TaskView tv = taskViews.get(j);
            if (tv.getBoundTask() != null) {
                if (tv.getBoundTask().key.id == recentsState.launchedToTaskId) {
                    float x = tv.getTranslationX();
                    float y = tv.getTranslationY();
                    float width = tv.getMeasuredWidth() * tv.getScaleX();
                    float height = tv.getTaskThumbnailViewHeight() * tv.getScaleY();
                    x += tv.getMeasuredWidth() * (1 - tv.getScaleX()) / 2;
                    float y1 = (getHeight() - height) / 2.0f;
                    lastTaskViewBounds.set(x, y1, x + width, y1 + height);
                }
            }
        }
        return lastTaskViewBounds;
    }

    /**
     * Forwards the rect to the layout algorithm as its clip rect.
     */
    public void setLastTaskViewBounds(Rect clipRect) {
        layoutAlgorithm.setClipRect(clipRect);
    }

    /**
     * Writes the child count, then each TaskView's dump and the snapshot's dump, all with the same
     * prefix.
     */
    public void dump(String prefix, PrintWriter writer) {
        writer.print(prefix);
        writer.print(TAG);
        writer.print(" child count= ");
        int childCount = getChildCount();
        writer.print(childCount + "");
        writer.println();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof  TaskView) {
                ((TaskView)child).dump(prefix, writer);
            }
        }
        if (taskStack!= null) {
            taskStack.dump(prefix, writer);
        }
    }

    /**** StackSnapshot.Callbacks Implementation ****/

    @Override
    public void onStackTaskAdded(StackSnapshot stack, Task t) {
    }

    /**
     * Recycles the removed task's card and tells the algorithm which end the gap is at, then
     * refreshes the lock indicator on the new front-most card.
     */
    @Override
    public void onStackTaskRemoved(StackSnapshot stack, Task removedTask, Task newForegroundTask, boolean userInteraction) {
        UpSlideLog.logDebug(TAG, "onStackTaskRemoved >> removedTask = "
                + (removedTask == null ? null : removedTask.title));
        TaskView tv = findTaskView(removedTask);
        // indexOfChild gives -1 when there is no card. That maps to 0, or to -1 when there are no
        // children at all, since getChildCount() - 1 is then -1.
        int index = indexOfChild(tv);
        // Direction hint for the layout: first child, last child or somewhere in between
        int launchIndex;
        // With three children, index 0 gives 1, index 2 gives -1 and index 1 gives 0.
        if (index == 0) {
            launchIndex = 1;
        } else if (index == getChildCount() - 1) {
            launchIndex = -1;
        } else {
            launchIndex = 0;
        }
        if (tv!= null) {
            viewPool.returnViewToPool(tv);
        }
        layoutAlgorithm.onTaskRemoved(removedTask, launchIndex);

        if (taskStack!= null) {
            tv = findTaskView(taskStack.getFrontMostTask(false));
            if (tv != null) {
                tv.updateLockVisibility(true);
            }
        }
    }

    @Override
    public void onStackChanged(StackSnapshot stack) {
    }

    /**** ViewPool.ViewPoolConsumer Implementation ****/

    @Override
    public TaskView inflateTaskView(Context context) {
        // Passes this view as parent only so layout params are generated; attachToRoot is false,
        // and attachTaskView adds the card.
        final TaskView taskView = (TaskView) inflater.inflate(R.layout.task_view_layout, this, false);
        setupOutline(taskView);
        return taskView;
    }

    @Override
    public void releaseTaskView(final TaskView taskView) {
        unbindTaskView(taskView, taskView.getBoundTask());
        taskView.reset();
        detachViewFromParent(taskView);
        updateTaskViewList();
    }

    @Override
    public void attachTaskView(TaskView taskView, Task task, boolean fromView) {
        if (fromView) {
            taskView.setCurRotation(currentRotation);
            final ViewGroup.LayoutParams lp = taskView.getLayoutParams();
            // addViewInLayout adds the child without requesting a new layout pass; missing params
            // fall back to the defaults.
            addViewInLayout(taskView, -1, lp == null ? generateDefaultLayoutParams(): lp, true/*allowLayout*/);

            measureTaskView(taskView);
            layoutTaskView(true, taskView);
            setupOutline(taskView);
        } else {
            attachViewToParent(taskView, -1, taskView.getLayoutParams());

            Rect oldBound = new Rect(taskView.getLeft(), taskView.getTop(),
                    taskView.getRight(), taskView.getBottom());
            tempRect.set(layoutAlgorithm.visibleRect);
            // Skips measure, layout and outline for a reused card whose bounds already equal
            // visibleRect and whose rotation is unchanged.
            if (!tempRect.equals(oldBound) || currentRotation != taskView.getCurRotation()) {
                taskView.setCurRotation(currentRotation);
                measureTaskView(taskView);
                layoutTaskView(true, taskView);
                setupOutline(taskView);
            }
        }

        taskView.setLaunchedFromHome(recentsState.launchedFromHome);

        // Pivot at bottom-centre, so scaling shrinks toward the bottom edge; for a 1080 by 2000
        // card the pivot is (540, 2000).
        taskView.setPivotX(taskView.getMeasuredWidth() * 0.5f);
        taskView.setPivotY(taskView.getMeasuredHeight() * 1);

        taskView.setVisibility(View.VISIBLE);
        taskView.layoutTaskButtons();
        updateTaskViewList();

        // Bind the views
        bindTaskView(taskView, task);
    }

    @Override
    public boolean isViewBoundTo(TaskView taskView, Task task) {
        return taskView.getBoundTask() == task;
    }

    /**
     * The outline covers only the thumbnail: full width, from the title's height down to title
     * plus thumbnail height, with the thumbnail's lower corner radius. Sizes are read each time
     * the outline is computed; a title 100 high and a thumbnail 1500 high give rows 100 to 1600.
     */
    private void setupOutline(final TaskView taskView) {
        final View titleView = taskView.findViewById(R.id.ll_title);
        final TaskThumbnailView thumbnailView = taskView.findViewById(R.id.iv_thumbnail);
        taskView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int top = titleView.getHeight();
                int right = view.getWidth();
                int bottom = titleView.getHeight() + thumbnailView.getHeight();
                outline.setRoundRect(0, top, right, bottom, thumbnailView.getDownRadius());
            }
        });
        taskView.invalidateOutline();
    }

    /**** TaskStackLayoutAlgorithm.TaskStackCallback Implementation ****/

    @Override
    public void onVisibleTasksChanged(List<Task> visibleTasks) {
        taskList = visibleTasks;
        syncTaskViews();
    }

    @Override
    public void onTransitionConfigChanged(AnimationConfig config) {
        List<TaskView> list = getTaskViews();
        for (TaskView taskView: list) {
            Task task = taskView.getBoundTask();
            TaskTransform transform = layoutAlgorithm.getTaskTransform(task);
            if (transform != null) {
                transform.applyToTaskView(taskView, true, config);
            }
        }
    }

    /**
     * Announces the end of the sweep, then goes home through dismissRecents(false).
     */
    private void onSpeedUpFinished() {
        EventBus.getDefault().send(new SpeedUpAnimationFinishedEvent());
        goHome();
    }

    private void goHome() {
        dismissRecents(false);
    }

    /**
     * If going home directly does not apply, it stops any scroll and asks the algorithm to launch
     * the edge task. Otherwise deferedGoHome chooses between animating the cards away through
     * DismissRecentsWithAnimEvent and an immediate GoHomeEvent(false).
     */
    private void dismissRecents(boolean deferedGoHome) {
        if (!shouldGoHomeDirectly()) {
            // Stop any running scroll and then launch the edge task
            if (scrollHelper != null && !scrollHelper.isFinished()) {
                scrollHelper.stop();
            }
            layoutAlgorithm.launchEdgeTask(1);
        } else if (deferedGoHome) {
            EventBus.getDefault().send(new DismissRecentsWithAnimEvent());
        } else {
            EventBus.getDefault().send(new GoHomeEvent(false));
        }
    }

    /**
     * True if recents started from home, the stack is empty, or the task captured as topTask has
     * left the stack. It is also true when the launched-to task is gone and topTask is not the
     * fullscreen stack's last task. && binds tighter than ||, so the last five conditions form one
     * group.
     */
    private boolean shouldGoHomeDirectly() {
        return recentsState.launchedFromHome || taskStack.getTaskCount() == 0 ||
                taskStack.indexOfTask(topTask) == -1 ||
                topTask != null && recentsState != null &&
                recentsState.vivoLaunchState != null &&
                taskStack.findTaskWithId(recentsState.launchedToTaskId) == null &&
                topTask.key.id != recentsState.vivoLaunchState.fullscreenStackLastTaskId;
    }

    /**
     * Animates the cards away when the navigation helper's state is non-zero; otherwise it goes
     * home at once, passing whether the stack is empty.
     */
    public final void onBusEvent(final DismissRecentsWithAnimEvent event) {
        boolean homeStackIsNotVisible =
                HomeNavigationHelper.getInstance(getContext()).getState() != 0;
        boolean recentStackIsEmpty = taskStack == null || taskStack.getTaskCount() == 0;
        if (homeStackIsNotVisible) {
            animateTasksAway();
        } else {
            EventBus.getDefault().send(new GoHomeEvent(recentStackIsEmpty));
        }
    }

    /**
     * Schedules a GoHomeEvent 450 ms later, the same duration as the slide, with the emptiness
     * flag captured before the delay. Each task with a card slides by the algorithm's dismiss
     * offset; cards the algorithm reports as not visible are hidden first.
     */
    private void animateTasksAway() {
        if (taskStack == null) {
            UpSlideLog.logError(TAG, "error: taskStack is null");
        } else {
            boolean recentStackIsEmpty = taskStack.getTaskCount() == 0;
            postDelayed(() -> {
                    EventBus.getDefault().send(new GoHomeEvent(recentStackIsEmpty));
                    UpSlideLog.logInfo(TAG, "runnable after taskView animation : send GoHomeEvent");
            }, 450);

            int count = taskStack.getTaskCount();
            for (int i = 0; i < count; i++) {
                Task t = (Task) taskStack.getTasks().get(i);
                TaskView tv = findTaskView(t);
                boolean isVisible = layoutAlgorithm.isTaskVisible(t);
                if (tv != null) {
                    tv.setVisibility(isVisible ? VISIBLE : INVISIBLE);
                    tv.animate()
                            .translationXBy(layoutAlgorithm.getDismissOffset())
                            .setDuration(450)
                            .setInterpolator(new PathInterpolator(0.3f, 0.15f, 0.2f,1.f))
                            .withLayer()
                            .start();
                }
            }
        }
    }

    /**
     * Clears the card's lock state and disables touch for the launch. Once the launch completes,
     * the event's own callbacks run and touch is restored 200 ms later.
     */
    public final void onBusEvent(final LaunchTaskEvent event) {
        if (event.task == null) {
            UpSlideLog.logWarn(TAG, " targetTask is null!");
            return;
        }
        TaskView tv = findTaskView(event.task);
        if (tv != null) {
            tv.resetLockState();
        }
        UpSlideLog.logDebug(TAG, "onBusEvent(LaunchTaskEvent) >> task = "
                + event.task.title);
        touchHandler.disableTouch();

        layoutAlgorithm.launchVisibleTask(event.task, new Runnable() {
            @Override
            public void run() {
                if (event.finishedCallback != null) {
                    event.finishedCallback.run();
                }
                // What the launch asked to follow it, e.g. the screen pinning dialog
                if (event.postLaunchRunnable != null) {
                    event.postLaunchRunnable.run();
                }
                // Re-enable touch shortly after the launch animation finished
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        touchHandler.enableTouch();
                    }
                }, 200L);
            }
        }, true, event.lastExitX, event.lastExitY);
    }

    /**
     * Only clears the lock state of the card, if the task has one.
     */
    public final void onBusEvent(final LaunchLastTaskEvent event) {
        if (event.task != null) {
            TaskView tv = findTaskView(event.task);
            if (tv != null) {
                tv.resetLockState();
            }
        }
    }

    /**
     * Toggles the task's speed-up white-list entry: a locked task is removed and an unlocked one
     * added, each reported with the matching action. Hybrid tasks are keyed by their app id and a
     * fixed user id and are skipped when the app id is empty. The task's locked flag is not
     * changed here; onSpeedUpChanged is where this view sets it from the list.
     */
    public final void onBusEvent(TaskMoveDownEnoughEvent event) {
        if (event.task == null) {
            return;
        }
        UpSlideLog.logDebug(TAG, "onBusEvent(TaskMoveDownEnoughEvent) >> task = " + event.task.title);
        String packageName = event.task.key.getComponent().getPackageName();
        int userId = event.task.key.userId;
        if (MiniProgrammerUtils.isHybridTask(event.task)) {
            packageName = MiniProgrammerUtils.getAppIdOfTask(event.task);
            if (TextUtils.isEmpty(packageName)) {
                UpSlideLog.logDebug(TAG,"hybrid get appId failed, appId is null");
                return;
            }
            // User id used for hybrid tasks
            userId = 6;
        }
        WhiteListHelper helper = RecentsManager.getWhiteListHelper();
        if (helper == null) {
            UpSlideLog.logWarn(TAG, "helper is null!");
            return;
        }
        if (event.task.isLocked) {
            helper.removeAppFromSpeedUpWhiteList(packageName,userId);

            HashMap<String,String> map = new HashMap<>();
            map.clear();
            map.put("option", "whiteList");
            map.put("potition", "1");
            map.put("action", "unlock");
            map.put("applabel",event.task.title);
            reportEvent(map);

        } else {
            helper.addAppToSpeedUpWhiteList(packageName, userId);
            HashMap<String,String> map = new HashMap<>();
            map.clear();
            map.put("option", "whiteList");
            map.put("potition", "1");
            map.put("action", "lock");
            map.put("applabel",event.task.title);
            reportEvent(map);
        }
    }

    /**
     * Removes a swiped-up task. Tasks excluded from recents go by id only, hybrid packages as a
     * task or group, and all others together with related tasks. The task is then dropped from the
     * snapshot and the removal is reported; the view goes home once the stack is empty.
     */
    public final void onBusEvent(TaskMoveUpEnoughEvent event) {
        if (event.task == null) {
            return;
        }
        if (taskStack == null) {
            UpSlideLog.logError(TAG, "handle TaskMoveUpEnoughEvent, mTaskStack is null, return.");
            return;
        }
        Task task = event.task;
        // Masked test: true only when FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS is set on the base
        // intent.
        boolean isExcluded = (task.key.baseIntent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                == Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        UpSlideLog.logDebug(TAG, "onBusEvent(TaskMoveUpEnoughEvent)"
                + " >> isExcluded = " + isExcluded + " title = " + task.title);
        if (isExcluded) {
            RecentsManager.getLaunchStateHelper().removeTask2(task.key.id);
        } else if (MiniProgrammerUtils.isHybridPackage(task.key.baseIntent.getComponent().getPackageName()))  {
            RecentsManager.getLaunchStateHelper().removeTaskOrGroup(task, taskStack);
        } else {
            RecentsManager.getLaunchStateHelper().removeRelatedTasks(getContext(), task, taskStack);
        }
        taskStack.removeTask(event.task, false, true);

        HashMap<String,String> map = new HashMap<>();
        map.clear();
        map.put("option", "removetask");
        map.put("potition", "1");
        map.put("applabel",(event.task).title);
        map.put("multiWindow", String.valueOf(recentsState.vivoLaunchState.hasDockedTaskWhenLaunch));
        reportEvent(map);

        // Removing the last task leaves recents through dismissRecents(false).
        if (taskStack.getTaskCount() == 0) {
            goHome();
        }
    }

    /**
     * Lets touches reach the touch handler again.
     */
    public final void onBusEvent(StackLayoutModeEnteredEvent event) {
        motionActive = false;
    }

    /**
     * Requests data for the launched-to task only while it still has no thumbnail.
     */
    public final void onBusEvent(LoadTaskEvent event) {
        Task task = taskStack.findTaskWithId(recentsState.launchedToTaskId);
        UpSlideLog.logInfo(TAG, "LoadTaskEvent: " + task);
        if (task != null && task.thumbnail == null) {
            RecentsManager.getRecentsModel().loadTaskData(task, true);
        }
    }

    /**
     * Ignores snapshots without a thumbnail; otherwise it updates the matching task and keeps its
     * current icon.
     */
    public final void onBusEvent(TaskSnapshotChangedEvent event) {
        if (event.snapshot == null || event.snapshot.thumbnail == null) {
            return;
        }
        UpSlideLog.logInfo(TAG, "TaskSnapshotChangedEvent: " + event.taskId);
        Task task = taskStack.findTaskWithId(event.taskId);
        if (task != null) {
            task.updateSnapshot(event.snapshot, task.icon);
        }
    }

    /**
     * Slides every unlocked card up by the stack height, except the task recents was launched onto
     * from an app and the fullscreen task when a docked task existed at launch. When the
     * AnimatorTracker's empty callback fires, the moved cards are detached and the sweep finishes;
     * with nothing to move, it finishes at once. Exemptions are read from the holder's primary
     * state, not from recentsState.
     */
    public final void onBusEvent(final SpeedUpClickedEvent event) {
        UpSlideLog.logDebug(TAG, "onBusEvent(SpeedUpClickedEvent)");
        final RecentsLaunchState launchState = RecentsManager.getLaunchStateHolder().getPrimaryState();
        final List<TaskView> taskViews = getTaskViews();

        final List<TaskView> animatingViews = new ArrayList<>();
        for (TaskView taskView : taskViews) {
            Task task = taskView.getBoundTask();
            if (!task.isLocked
                    && !(launchState.launchedFromApp &&
                            task.key.id == launchState.launchedToTaskId)
                    && !(launchState.vivoLaunchState.hasDockedTaskWhenLaunch &&
                            task.key.id == launchState.vivoLaunchState.fullscreenStackLastTaskId)) {
                TaskTransform transform = layoutAlgorithm.getTaskTransform(task);
                if (transform!= null) {
                    // Moves the card up by one full stackRect height; a card at translationY 200
                    // with a stack height of 1800 ends at -1600.
                    transform.translationY -= layoutAlgorithm.stackRect.height();
                    transform.applyToTaskView(taskView, true, null);
                    animatingViews.add(taskView);
                }
            }
        }
        if (animatingViews.size() > 0) {
            // The callback clears itself first so it runs once, and each card is detached only if
            // it is still a child.
            AnimatorTracker.getInstance().setEmptyCallback(new Runnable() {
                @Override
                public void run() {
                    AnimatorTracker.getInstance().setEmptyCallback(null);
                    for (TaskView taskView : animatingViews) {
                        if (indexOfChild(taskView) != -1) {
                            detachViewFromParent(taskView);
                        }
                    }
                    updateTaskViewList();
                    onSpeedUpFinished();
                }
            });
        } else {
            onSpeedUpFinished();
        }
    }
    
    /**
     * A visible task is removed through the algorithm using the snapshot's instance with the same
     * key; a task that is not visible is handled like a swipe-up by sending TaskMoveUpEnoughEvent.
     */
    public final void onBusEvent(TaskRemovedInIconRecentsEvent event) {
        if (containsTask(taskList, event.task)) {
            List<Task> tasks = taskStack.getTasks();
            for (Task t : tasks) {
                if (event.task.key.equals(t.key)) {
                    layoutAlgorithm.removeTask(t);
                    break;
                }
            }
        } else {
            EventBus.getDefault().send(new TaskMoveUpEnoughEvent(event.task));
        }
    }

    public final void onBusEvent(HorizontalSwipeHomeIndicatorEvent event) {
        UpSlideLog.logDebug(TAG,
                "onBusEvent(HorizontalSwipeHomeIndicatorEvent) >> leftSwipe = " + event.leftSwipe);
        layoutAlgorithm.onHomeIndicatorSwipe(event.leftSwipe);
    }

    /**
     * On enter, toStackLayout chooses between stack mode and the remove layout; on leaving, the
     * dismiss layout is used.
     */
    public final void onBusEvent(GestureRecentsInHomeEvent event) {
        UpSlideLog.logDebug(TAG, "onBusEvent(GestureRecentsInHomeEvent) >> enter = " + event.enter);
        if (event.enter) {
            if (event.toStackLayout) {
                layoutAlgorithm.switchToStackLayoutMode();
            } else {
                layoutAlgorithm.switchToRemoveLayout();
            }
        } else {
            layoutAlgorithm.switchToDismissLayout();
        }
    }

    @Override
    public void onPrivacyChanged() {
    }

    /**
     * Refreshes each bound card's locked flag from the white list, using the same hybrid key rules
     * as TaskMoveDownEnoughEvent. An empty hybrid app id returns early, so cards later in the list
     * keep their old flag.
     */
    @Override
    public void onSpeedUpChanged() {
        WhiteListHelper helper = RecentsManager.getWhiteListHelper();
        UpSlideLog.logDebug(TAG, "onWhiteListChanged");
        for (TaskView taskView : taskViews) {
            Task task = taskView.getBoundTask();
            if (task != null) {
                String packageName = task.key.getComponent().getPackageName();
                int userId = task.key.userId;
                if (MiniProgrammerUtils.isHybridTask(task)) {
                    if (task != null) {
                        packageName = MiniProgrammerUtils.getAppIdOfTask(task);
                        if (TextUtils.isEmpty(packageName)) {
                            UpSlideLog.logDebug(TAG, "hybrid get appId failed, appId is null");
                            return;
                        }
                        // User id used for hybrid tasks
                        userId = 6;
                    }
                }
                boolean isInSpeedUpWhiteList = helper.isInSpeedUpWhiteList(packageName, userId);
                task.setLocked(isInSpeedUpWhiteList);
            }
        }
    }

    /**
     * Sends the map to CollectDataHelper under the fixed event identifiers.
     */
    private void reportEvent(HashMap<String,String> map){
        CollectDataHelper.getInstance(getContext()).collect("1063","106347",map);
    }
}
