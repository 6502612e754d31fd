/*
 * Shows one recent task as a card with a thumbnail, an icon and label row, and buttons for the
 * whitelist lock, split screen and screen pinning, plus a notice for non-dockable tasks while the
 * screen is pinned. bindTask attaches a Task and registers this view as its callback. The Task
 * then drives onTaskDataLoaded, onTaskInfoUpdated and onTaskDataUnloaded. unbindTask releases the
 * thumbnail and calls reset so the view can be reused. Thumbnails may be blurred on the shared
 * background thread and reach the thumbnail view through applyThumbnail, which runs on the main
 * thread or posts there. Taps become LaunchTaskEvent or TaskMoveDownEnoughEvent objects on the
 * EventBus.
 */
package com.vivo.upslide.recents.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.os.BackgroundThread;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.recents.RecentsConfig;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchTaskEvent;
import com.vivo.upslide.recents.events.TaskMoveDownEnoughEvent;
import com.vivo.upslide.recents.misc.BitmapUtils;
import com.vivo.upslide.recents.misc.ScreenPinningHelper;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.ThumbnailData;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * 多任务单个任务控制器视图
 */
public class TaskView extends LinearLayout implements Task.TaskCallbacks {

    /**
     * Thumbnail view.
     */
    private TaskThumbnailView thumbnailView;

    /**
     * 显示应用图标
     */
    private ImageView iconView;

    /**
     * 显示应用名称
     */
    private TextView labelView;

    /**
     * 显示应用图标在白名单中的锁样式的ImageView
     */
    private ImageView whiteListLockView;

    /**
     * 显示应用锁定样式的ImageView
     */
    private ImageView lockView;

    /**
     * Split-screen button; updateMultiWindowButton shows it only while a task is bound and the
     * screen is not pinned.
     */
    private ImageView multiWindowView;

    /**
     * 关联的Task.
     */
    private Task task;

    /**
     * 应用不兼容提示信息.
     */
    private TextView incompatibleMessageView;

    /**
     * 描述TaskView的icon和label
     */
    private View titleLayout;

    /**
     * Kept for drawable lookups, layout direction and the singleton helpers that take a Context.
     */
    private Context context;

    /**
     * When true, canShowThumbnail lets the first card blur even if the task's blurWhenFirst is
     * false.
     */
    private boolean launchedFromHome = false;

    /**
     * Read from the policy helper at bind time; the lock button can only become visible while this
     * is true.
     */
    private boolean lockAllowed = false;
    /**
     * Read in bindTask; decides which view carries the launch listener and hides the split-screen
     * and lock buttons.
     */
    private boolean screenPinned = false;
    /**
     * Set by shouldLoadThumbnail for an incomplete thumbnail so a second load is refused until a
     * thumbnail is applied.
     */
    private boolean thumbnailLoading;
    /**
     * The first card shows the lock button by default and is blurred only under extra conditions
     * (see canShowThumbnail).
     */
    private boolean isFirstTaskView;
    private int curRotation;
    private int blurRadius;
    /**
     * Whitelist icon images, chosen in bindTaskInfo from task.isLocked.
     */
    private Drawable lockDrawable;
    private Drawable unlockDrawable;

    /**
     * 点击TaskView的listener，点击后打开相应的app.
     */
    OnClickListener launchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            UpSlideLog.logDebug("TaskView", "onClick: " + (task != null ? task.title : "null"));
            // The field task is read at tap time, so the event carries whatever task is bound
            // then.
            LaunchTaskEvent event = new LaunchTaskEvent(task);
            // The split-screen button sends the same event type with launchType 3, so receivers
            // tell the two taps apart by this value.
            event.launchType = 2;
            EventBus.getDefault().send(event);
        }
    };

    public TaskView(Context context) {
        this(context, null);
    }

    public TaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        Resources res = getResources();

        // calculate blur radius
        float density = res.getDisplayMetrics().density;

        // Five dp, clamped to 1..25 px: density 3.0 gives 15, density 6.0 gives 30 clamped to 25,
        // density 0.1 gives 0 raised to 1.
        blurRadius = Math.max(1, Math.min(25, (int) (5 * density)));

        lockDrawable = context.getDrawable(R.drawable.vivo_recent_task_white_list_lock);
        unlockDrawable = context.getDrawable(R.drawable.vivo_recent_task_white_list_unlock);

        // Returning true consumes the long press, so releasing after it does not also fire the
        // click listener.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * 设置TaskView关联的Task数据
     */
    public void bindTask(Task t, boolean isFirst) {
        // Binds only into an empty view. A second bind while a task is bound is logged and
        // ignored, so callers must unbindTask first; a null t does nothing.
        if (task == null && t != null) {
            task = t;
            // Registers for the data-load callbacks below; unbindTask removes the registration.
            task.setCallback(this);
            isFirstTaskView = isFirst;
            thumbnailView.bindTask(t);
            RecentsConfig launchState = RecentsManager.getLaunchStateHolder();
            if (launchState != null) {
                // screenPinned stays false when the launch-state holder is null.
                screenPinned = RecentsManager.getLaunchStateHelper().isInLockTaskMode();
            }

            final ScreenPinningHelper recentsPolicyHelper = RecentsManager.getRecentsPolicyHelper();
            if (recentsPolicyHelper != null) {
                lockAllowed = recentsPolicyHelper.isLockEnabled();
            }
            // Runs after screenPinned and lockAllowed are set, because it reads both for the
            // notice, split-screen and lock visibility.
            bindTaskInfo(t);

            // 设置点击事件
            if (screenPinned) {
                // While pinned only the thumbnail launches the task. Otherwise the thumbnail is
                // made non-clickable so its taps fall through to the whole card.
                thumbnailView.setOnClickListener(launchClickListener);
            } else {
                thumbnailView.setClickable(false);
                setOnClickListener(launchClickListener);
            }
        } else if (task != null && t != null) {
            UpSlideLog.logWarn("TaskView", "bindtask old :" + task.title + ",new task:" + t.title);
        }
    }

    /**
     * 移除TaskView的task，释放资源
     */
    public void unbindTask() {
        // Does nothing when no task is bound.
        if (task != null) {
            // Unbind the thumbnail
            if (task.thumbnail != null) {
                task.thumbnail.release();
            }
            // Dropping the callback first stops later load events from reaching a view about to be
            // reused.
            task.removeCallback(this);
            // Unbind the thumbnail view
            thumbnailView.clearTask();
            setOnClickListener(null);
            thumbnailView.setOnClickListener(null);
            // reset also clears the task and hides the view, so bindTask will accept a new task.
            reset();
        }
    }

    /**
     * Used by bindTask and onTaskInfoUpdated. The incompatible notice is measured and laid out by
     * hand from the current width and height, so before the first layout both are 0. For hybrid
     * tasks the node's icon and name replace the task's own, loading them first if needed; if
     * loading fails the task keeps its values.
     */
    private void bindTaskInfo(Task t) {
        updateIncompatibleMessage();
        updateMultiWindowButton();
        measureIncompatibleMessage();
        layoutIncompatibleMessage();
        if (MiniProgrammerUtils.isHybridTask(t)) {
            MiniProgrammerUtils.HybridNode node = MiniProgrammerUtils.findHybridNode(t);
            if (node != null && !TextUtils.isEmpty(node.appId)) {
                if (node.icon != null) {
                    t.icon = node.icon;
                    t.title = node.name;
                } else {
                    if (MiniProgrammerUtils.getInstance(context).loadIconAndName(node)) {
                        t.icon = node.icon;
                        t.title = node.name;
                    }
                }
            }
        }
        labelView.setTextColor(Color.WHITE);
        labelView.setText(t.title);
        // The dimension is already in pixels, so it is applied with the px unit to avoid
        // rescaling.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.vivo_upslide_recent_text_size_new));
        DeviceUtils.fixTextLocale(labelView);
        iconView.setImageDrawable(t.icon);
        whiteListLockView.setImageDrawable((t.isLocked) ?
                lockDrawable : unlockDrawable);
        // false here means the lock button appears only on the first card, given lockAllowed and
        // not pinned.
        updateLockVisibility(false);
    }

    public void setIsFirstTaskView(boolean isFirstTaskView) {
        this.isFirstTaskView = isFirstTaskView;
    }

    /**
     * 设置当前应用界面是否为首页
     */
    public void setLaunchedFromHome(boolean launchedFromHome) {
        this.launchedFromHome = launchedFromHome;
    }

    /**
     * 设置屏幕旋转角度
     */
    public void setCurRotation(int curRotation) {
        this.curRotation = curRotation;
        // Forwarded so the thumbnail can adapt its drawing to the screen rotation.
        thumbnailView.setViewRotation(curRotation);
    }

    /**
     * 获取当前屏幕旋转角度
     */
    public int getCurRotation() {
        return curRotation;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thumbnail gets the height left under the title row, floored at 0: h = 100 with a 120
        // px title gives 0.
        int maxHeight = Math.max(0, h - titleLayout.getMeasuredHeight());
        thumbnailView.setTaskViewSize(w, maxHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every later method uses these fields, so this must run before bindTask and the layout
        // must contain every id.
        thumbnailView = findViewById(R.id.iv_thumbnail);
        incompatibleMessageView = findViewById(R.id.incompatible_app_message);
        titleLayout = findViewById(R.id.ll_title);
        iconView = findViewById(R.id.iv_icon);
        labelView = findViewById(R.id.tv_label);
        lockView = findViewById(R.id.iv_task_lock);
        whiteListLockView = findViewById(R.id.iv_task_white_list_lock);
        multiWindowView = findViewById(R.id.iv_task_multi_window);

        // Keeps these icons in their own colors when the system forces dark mode.
        whiteListLockView.setForceDarkAllowed(false);
        multiWindowView.setForceDarkAllowed(false);
        iconView.setForceDarkAllowed(false);

        // 白名单图标点击事件
        whiteListLockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Carries the bound task with false; when nothing is bound the task is null.
                EventBus.getDefault().post(new TaskMoveDownEnoughEvent(task, false));
            }
        });

        // 锁定图标点击事件
        lockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchTaskEvent event = new LaunchTaskEvent(task);
                // Runs after the launch and asks the policy helper for the exit dialog of the task
                // id, reading the field task at that moment.
                event.postLaunchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        RecentsManager.getRecentsPolicyHelper().showExitDialog(task.key.id);
                    }
                };
                EventBus.getDefault().post(event);
                // 数据采集
                HashMap<String, String> params = new HashMap<>();
                params.put("option", "screenPinning");
                params.put("position", "1");
                // Records the screen-pinning tap with its option and position parameters.
                CollectDataHelper.getInstance(context).collect("1063",
                        "106347", params);
            }
        });

        // 分屏图标点击事件
        multiWindowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns when no task is bound, or when the task is not dockable or not
                // resizeable while the screen is unpinned; dockable but not resizeable and
                // unpinned therefore returns.
                if ((task == null || (!task.isDockable || !task.isResizeable)
                        && !screenPinned) || task == null) {
                    return;
                }
                LaunchTaskEvent event = new LaunchTaskEvent(task);
                event.launchType = 3;
                EventBus.getDefault().send(event);

                // 数据采集
                HashMap<String, String> params = new HashMap<>();
                params.put("option", "multiWindow");
                // The label goes into the collected data so split-screen use can be counted per
                // app.
                params.put("applabel", task.title);
                CollectDataHelper.getInstance(context).collect("1063",
                        "106347", params);
            }
        });
    }

    /**
     * 获取绑得task数据
     */
    public Task getBoundTask() {
        return task;
    }

    /**
     * 重置TaskView状态
     */
    public void reset() {
        // Restores a pooled view to its empty state. Click listeners are cleared by unbindTask,
        // not here. The view ends GONE, so whoever reuses it must make it visible again.
        task = null;
        thumbnailLoading = false;
        screenPinned = false;
        lockAllowed = false;
        // 清理缩略图资源
        thumbnailView.setThumbnail(null);
        iconView.setImageBitmap(null);
        // 清理文本资源
        labelView.setText("");
        // 清理其他按钮状态
        UpSlideLog.logInfo("TaskView", "clear: set Button GONE");
        lockView.setVisibility(View.GONE);
        multiWindowView.setVisibility(View.GONE);
        // Card animations can leave translation and scale behind; resetting them keeps a reused
        // card from appearing offset.
        setTranslationX(0f);
        setTranslationY(0f);
        setTranslationZ(0f);
        setScaleX(1f);
        setScaleY(1f);
        setVisibility(View.GONE);
    }

    @Override
    public void onTaskDataLoaded(Task t, ThumbnailData data) {
        // A different task with nothing bound means the view went back to the pool, so the result
        // is dropped. A different task with one bound still updates the bound task.
        if (t != task) {
            UpSlideLog.logDebug("TaskView", "Tasks is different. Title = " + t.title);
            if (task == null) {
                UpSlideLog.logDebug("TaskView", "onTaskDataLoaded >> "
                        + "Skip for the TaskView has returned to TaskViewPool.");
                return;
            }
        }
        setIconWhenTaskDataLoaded(task);
        // Only the icon is updated when the loaded task has no thumbnail data.
        if (t.thumbnail == null || t.thumbnail.thumbnail == null) {
            return;
        }
        loadThumbnail(task);
    }

    /**
     * 当调程序完成后设置图标
     *
     * @param mTask 与TaskView关联的task.
     */
    private void setIconWhenTaskDataLoaded(Task mTask) {
        // Repeats the hybrid icon and name lookup from bindTaskInfo, since the icon may have
        // loaded after binding.
        if (mTask == null) {
            return;
        }
        if (MiniProgrammerUtils.isHybridTask(mTask)) {
            MiniProgrammerUtils.HybridNode node =
                    MiniProgrammerUtils.findHybridNode(mTask);
            if (node != null && !TextUtils.isEmpty(node.appId)) {
                if (node.icon != null) {
                    mTask.icon = node.icon;
                    mTask.title = node.name;
                } else {
                    if (MiniProgrammerUtils.getInstance(context).loadIconAndName(node)) {
                        mTask.icon = node.icon;
                        mTask.title = node.name;
                    }
                }
            }
        }
        Drawable icon = mTask.icon;
        if (mTask.icon == null) {
            UpSlideLog.logDebug("TaskView", "The "
                    + mTask.title + " icon is null, so display a default icon.");
            // Falls back to the system default icon; if the helper is null the icon stays null and
            // the view is cleared.
            SystemServicesProxy launchStateHelper = RecentsManager.getLaunchStateHelper();
            if (launchStateHelper != null) {
                icon = launchStateHelper.getDefaultIcon();
            }
        }
        iconView.setImageDrawable(icon);
    }

    /**
     * 判断是否加载缩略图.
     *
     * @return true 加载缩略图，反正不加载.
     */
    private boolean shouldLoadThumbnail(Task t) {
        // Refusal cases, in order: no view or task, no thumbnail, a load already running, or a
        // cached thumbnail that is incomplete, not updated and never requested.
        if (thumbnailView == null || t == null) {
            return false;
        }

        // thumbnailLoading stops a second load from starting. It is cleared once a thumbnail is
        // applied, and by reset() and onTaskDataUnloaded().
        if (!t.hasThumbnail() || thumbnailLoading) {
            return false;
        }

        UpSlideLog.logInfo("TaskView", t.thumbnail + "");

        if (t.isThumbnailCached && !t.thumbnail.isComplete
                && !t.thumbnail.isUpdated && !t.thumbnailRequested) {
            return false;
        }

        // Only incomplete thumbnails set the guard and mark the task as requested; a complete one
        // loads without touching either flag.
        if (!t.thumbnail.isComplete) {
            thumbnailLoading = true;
            t.thumbnailRequested = true;
        }
        return true;
    }

    /**
     * When blurring applies, a background job blurs the bitmap and applies it later. Either way
     * the thumbnail is applied at once with no bitmap, so the data shows immediately and
     * thumbnailLoading is cleared.
     */
    private void loadThumbnail(final Task targetTask) {
        if (!shouldLoadThumbnail(targetTask)) {
            return;
        }

        if (canShowThumbnail()) {
            BackgroundThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap thumbnail = blurBitmap(targetTask.getThumbnailBitmap());
                    applyThumbnail(targetTask, thumbnail);
                }
            });
        }
        UpSlideLog.logDebug("TaskView", "thumbnail is Loaded SUCCESSFULLY. "
                + "Task: " + task + ", thumbnail:" + task.thumbnail);

        applyThumbnail(targetTask, (Bitmap) null);
    }

    /**
     * apply thumbnail
     */
    private void applyThumbnail(final Task task, final Bitmap bitmap) {
        // These checks run when the runnable runs, so a result for a task the view no longer holds
        // is dropped. The parameter task shadows the field, hence TaskView.this.task.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (TaskView.this.task == null || TaskView.this.task != task) {
                    return;
                }
                if (thumbnailView == null) {
                    return;
                }
                if (task == null || !task.hasThumbnail()) {
                    return;
                }

                if (bitmap != null && task.thumbnail != null) {
                    // The blurred copy is stored on the thumbnail data so the thumbnail view can
                    // draw it.
                    task.thumbnail.blurredThumbnail = bitmap;
                }
                thumbnailView.setThumbnail(task.thumbnail);
                thumbnailLoading = false;
            }
        };
        Looper looper = Looper.myLooper();
        if (looper == Looper.getMainLooper()) {
            r.run();
        } else {
            // From the background thread, View.post moves the update onto the main thread.
            post(r);
        }
    }

    private Bitmap blurBitmap(Bitmap src) {
        Bitmap newSrc = null;
        if (null == src) {
            return null;
        }
        // Blurs an ARGB_8888 copy, not the task's own bitmap; null input gives null.
        newSrc = BitmapUtils.copyBitmap(src, Bitmap.Config.ARGB_8888);
        src = BitmapUtils.blurBitmap(getContext(), newSrc, blurRadius);
        return src;
    }

    private boolean canShowThumbnail() {
        if (task == null) {
            return false;
        }
        // && binds tighter than ||, so forceBlur alone suffices. Otherwise needsBlur is required,
        // plus not first, blurWhenFirst or launchedFromHome. A first card not from home with
        // needsBlur true and both other flags false gives false.
        return (!isFirstTaskView || task.blurWhenFirst || launchedFromHome) && task.needsBlur || task.forceBlur;
    }

    public void setScreenShotThumbnail(ThumbnailData thumbnailData) {
        // Replaces the task's thumbnail data and reruns the load; without a bound task it does
        // nothing.
        if (task != null) {
            task.thumbnail = thumbnailData;
            loadThumbnail(task);
        }
    }

    /**
     * 更新锁定button状态
     *
     * @param showByForce 是否强制显示，true显示；false 不强制显示
     */
    public void updateLockVisibility(boolean showByForce) {
        // Visible only if lockAllowed, not pinned, and either the first card or forced. Allowed,
        // unpinned, not first and not forced gives GONE.
        if (lockAllowed && !screenPinned
                && (isFirstTaskView || showByForce)) {
            lockView.setVisibility(View.VISIBLE);
        } else {
            lockView.setVisibility(View.GONE);
        }
    }

    /**
     * 根据task状态显示或隐藏不兼容提示
     */
    private void updateIncompatibleMessage() {
        // The notice shows only for a bound, non-dockable task while the screen is pinned.
        if (task == null || task.isDockable || !screenPinned) {
            incompatibleMessageView.setVisibility(View.GONE);
        } else {
            incompatibleMessageView.setVisibility(View.VISIBLE);
        }
    }

    private void updateMultiWindowButton() {
        if (task == null || screenPinned) {
            multiWindowView.setVisibility(View.GONE);
        } else {
            // Buttons are laid out only when the button goes from hidden to visible, so it never
            // appears unpositioned.
            if (multiWindowView.getVisibility() != View.VISIBLE) {
                layoutTaskButtons();
                multiWindowView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * layout title button
     */
    public void layoutTaskButtons() {
        // Places children by hand; the casts require margin-capable layout params on these three
        // views.
        ViewGroup.LayoutParams wlLockLayoutParams = whiteListLockView.
                getLayoutParams();
        ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
        ViewGroup.LayoutParams labelLayoutParams = labelView.getLayoutParams();

        MarginLayoutParams wlLockParams = (MarginLayoutParams) wlLockLayoutParams;
        MarginLayoutParams iconParams = (MarginLayoutParams) iconLayoutParams;
        MarginLayoutParams labelParams = (MarginLayoutParams) labelLayoutParams;

        int parentWidth = getMeasuredWidth();
        int childWidth = whiteListLockView.getMeasuredWidth();
        int marginLeft = wlLockParams.leftMargin;
        int marginRight = wlLockParams.rightMargin;

        UpSlideLog.logInfo("TaskView", "parentWidth == " + parentWidth
                + ", leftMargin == " + marginLeft
                + ", buttonWidth == " + childWidth
                + "marginRight == " + marginRight);

        if (getSysLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            whiteListLockView.layout(marginRight, whiteListLockView.getTop(),
                    childWidth + marginLeft, whiteListLockView.getBottom());
            multiWindowView.layout(childWidth + marginLeft + marginRight, whiteListLockView.getTop(),
                    childWidth * 2 + marginLeft + marginRight, whiteListLockView.getBottom());
            lockView.layout(childWidth * 2 + marginLeft * 2 + marginRight, whiteListLockView.getTop(),
                    childWidth * 3 + marginLeft * 2 + marginRight, whiteListLockView.getBottom());
            iconView.layout(parentWidth - iconParams.leftMargin - iconView.getMeasuredWidth(),
                    iconView.getTop(), parentWidth - iconParams.leftMargin, iconView.getBottom());
            labelView.layout(parentWidth - iconParams.leftMargin - iconView.getMeasuredWidth()
                    - labelParams.leftMargin - labelView.getMeasuredWidth(),
                    labelView.getTop(), parentWidth - iconParams.leftMargin - iconView.getMeasuredWidth()
                            - labelParams.leftMargin, labelView.getBottom());
        } else {
            // Left to right, buttons stack from the right edge, spaced by leftMargin. With width
            // 1000, button 60, left 10 and right 20, the whitelist spans 920–980, split screen
            // 850–910 and lock 780–840.
            whiteListLockView.layout(parentWidth - marginRight - childWidth,
                    whiteListLockView.getTop(), parentWidth - marginRight,
                    whiteListLockView.getBottom());
            multiWindowView.layout(parentWidth - marginRight - marginLeft - childWidth * 2,
                    whiteListLockView.getTop(), parentWidth - marginRight - marginLeft - childWidth,
                    whiteListLockView.getBottom());
            lockView.layout(parentWidth - marginRight - marginLeft * 2 - childWidth * 3,
                    whiteListLockView.getTop(), parentWidth - marginRight - marginLeft * 2 - childWidth * 2,
                    whiteListLockView.getBottom());
            iconView.layout(iconParams.leftMargin, iconView.getTop(),
                    iconParams.leftMargin + iconView.getMeasuredWidth(),
                    iconView.getBottom());
            labelView.layout(iconParams.leftMargin
                            + iconView.getMeasuredWidth() + labelParams.leftMargin,
                    labelView.getTop(),
                    iconParams.leftMargin + iconView.getMeasuredWidth()
                            + labelParams.leftMargin + labelView.getMeasuredWidth(),
                    labelView.getBottom());
        }
    }

    private int getSysLayoutDirection() {
        // Uses the system configuration direction rather than this view's resolved direction.
        return context.getResources().getConfiguration().getLayoutDirection();
    }

    private void measureIncompatibleMessage() {
        if (incompatibleMessageView.getVisibility() == VISIBLE) {
            // At most the view width minus twice the left padding wide, and at most half the view
            // height tall.
            incompatibleMessageView.measure(
                    MeasureSpec.makeMeasureSpec(getWidth() -
                            incompatibleMessageView.getPaddingLeft() * 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight() / 2, MeasureSpec.AT_MOST));
        }
    }

    private void layoutIncompatibleMessage() {
        if (incompatibleMessageView.getVisibility() == VISIBLE) {
            // Centered horizontally with its bottom 60 dp above the title row: width 1000, message
            // 600 gives left 200, and density 3 lifts it 180 px.
            int left = (getWidth() - incompatibleMessageView.getMeasuredWidth()) / 2;
            int right = left + incompatibleMessageView.getMeasuredWidth();
            int bottom = getHeight() - titleLayout.getHeight()
                    - (int) (60 * DimenUtils.getInstance(context).getDensity()) ;
            int top = bottom - incompatibleMessageView.getMeasuredHeight();
            incompatibleMessageView.layout(left, top, right, bottom);
        }
    }

    public void resetLockState() {
        if (lockView != null) {
            lockView.setVisibility(View.GONE);
        }
        if (screenPinned) {
            // A pinned card also stops rounding its thumbnail corners.
            thumbnailView.disableRoundClip();
        }
    }

    public int getTaskThumbnailViewHeight() {
        if (thumbnailView != null) {
            return thumbnailView.getMeasuredHeight();
        }
        // Without a thumbnail view the whole card's measured height is returned.
        return getMeasuredHeight();
    }

    @Override
    public void onTaskDataUnloaded() {
        if (thumbnailView != null) {
            thumbnailView.setThumbnail(null);
        }
        // Clearing the guard lets the next load start after the data returns.
        thumbnailLoading = false;
    }

    @Override
    public void onTaskInfoUpdated(Task t) {
        // Refreshes title, icon and buttons from t, the task passed by the callback.
        bindTaskInfo(t);
    }


    /**
     * Writes one line per call with the task key, label and thumbnail, or a marker when nothing is
     * bound.
     */
    public void dump(String prefix, PrintWriter writer) {
        if (task != null) {
            writer.print(prefix);
            writer.print("TaskView:" + task.key);
            writer.print(",label: " + labelView.getText());
            writer.print(",thumbnail: " + thumbnailView.getThumbnail());
        } else {
            writer.print(prefix);
            writer.print("mTask is null");
        }
        writer.println();
    }
}
