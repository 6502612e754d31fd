/*
 * Builds and maintains a row of recent-task icon views inside a transparent overlay view. bindView
 * must run before loadRecentTasks, removeItem or refreshLabelsForNightMode, because those use the
 * container, scroll view and empty view that it looks up. loadRecentTasks takes a task stack from
 * the model held by RecentsManager, reverses its order for left-to-right layouts and fills the
 * container with item views from a pool, which unbindView later takes back. Hybrid mini-program
 * tasks can have their icon and name loaded on a background thread and then rebound on the
 * container's thread.
 */
package com.vivo.upslide.recents.icon_recents;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.os.BackgroundThread;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.TaskRemovedInIconRecentsEvent;
import com.vivo.upslide.recents.model.RecentsModel;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.TaskStack;
import com.vivo.upslide.ui.UpSlideTransparentView;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Manages the icon recents list.
 */
public class IconRecentsManager {
    private static final String TAG = "IconRecentsManager";

    private Context context;
    UpSlideTransparentView transparentView;
    private IconRecentsScrollView scrollView;
    private IconRecentsContainer container;
    private ViewGroup layout;
    private TextView emptyView;
    /**
     * Last loaded stack; removal uses it to find group members, and unbindView clears it.
     */
    private TaskStack recentsResult;
    /**
     * Task list from the stack, reversed in place for left-to-right layouts and shrunk as items
     * are dismissed.
     */
    private List<Task> tasks;
    private IconRecentsItemPool viewPool;
    private boolean keyguardShowing = false;
    /**
     * Pixel width forced onto every item view by applyItemWidth.
     */
    private int itemWidth;

    public IconRecentsManager(Context context) {
        this.context = context;
        viewPool = IconRecentsItemPool.getInstance(context);
        itemWidth = context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_recent_item_width_v);
    }

    /**
     * Does nothing when RecentsManager has no model.
     */
    public void loadRecentTasks() {
        RecentsModel model = RecentsManager.getRecentsModel();
        if (model != null) {
            recentsResult = model.createTaskStack(context);

            // Preloads only when the freshly created stack holds no tasks.
            if (!recentsResult.hasTasks()) {
                model.preloadTasks(recentsResult, -1, false, true);
            }

            TaskStack.StackOptions stackOptions = new TaskStack.StackOptions();
            stackOptions.numVisibleTasks = model.getNumVisibleTasks();
            // Only icons are shown here, so thumbnails are not loaded.
            stackOptions.loadThumbnails = false;
            model.loadTasks(context, recentsResult, stackOptions);

            tasks = recentsResult.getStack().getTasks();

            // In left-to-right layouts the order is flipped, so a list [A, B, C] is shown as C, B,
            // A; in right-to-left layouts it stays as is.
            if (!DeviceUtils.isRtl(context.getResources())) {
                Collections.reverse(tasks);
            }
            refreshTaskViews();
        }
    }

    /**
     * Does nothing until bindView has set the container.
     */
    public void unbindView() {
        if (container != null) {
            recentsResult = null;
            if (tasks != null) {
                tasks.clear();
                tasks = null;
            }

            // Views are only reset and recycled in this loop; they leave the container afterwards
            // in one removeAllViews call, so the child indices stay valid while iterating.
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view instanceof IconRecentsItemView) {
                    ((IconRecentsItemView) view).reset();
                    viewPool.recycleItem(((IconRecentsItemView) view));
                }
            }

            container.removeAllViews();
            viewPool.fillPool();
        }
    }

    public void bindView(ViewGroup view) {
        transparentView = (UpSlideTransparentView) view;
        layout = view.findViewById(R.id.icon_recents_layout);
        scrollView = view.findViewById(R.id.icon_recents_scroll_view);
        container = view.findViewById(R.id.icon_recents_container);
        emptyView = view.findViewById(R.id.icon_recents_none);

        scrollView.setIconRecentsManager(this);
    }

    /**
     * When clearingCache is true, only the local list and views change: no task is removed from
     * the system and no event is sent.
     */
    public void removeItem(IconRecentsItemView view, boolean clearingCache) {
        Task task = view.getBoundTask();
        if (!clearingCache) {
            // Hybrid packages are removed as a task or group from the current stack. A null task
            // falls through to removeTaskFromRecents, which ignores it.
            if (task != null && MiniProgrammerUtils.isHybridPackage(task.key.baseIntent.getComponent().getPackageName())) {
                RecentsManager.getLaunchStateHelper().removeTaskOrGroup(task, recentsResult.getStack());
            } else {
                removeTaskFromRecents(task);
            }
        }

        if (tasks != null) {
            tasks.remove(task);
        }
        recycleItemView(view);

        // Showing the empty message hides the scroll view.
        if (tasks == null || tasks.size() == 0) {
            showEmptyView();
        }

        container.updateLayout();

        // Other listeners learn of the removal only for a user dismissal of a real task.
        if (!clearingCache && task != null) {
            EventBus.getDefault().send(new TaskRemovedInIconRecentsEvent(task));
        }
    }

    private void recycleItemView(IconRecentsItemView itemView) {
        container.removeView(itemView);
        itemView.reset();
        viewPool.recycleItem(itemView);
    }

    /**
     * Collects the ids of every task in the stack's full task list that isSameGroup matches, so
     * the whole group is removed together. With no stack loaded, the id list stays empty.
     */
    private void removeTaskFromRecents(Task task) {
        if (task != null) {
            List<Integer> taskIds = new ArrayList<>();
            if (recentsResult != null && recentsResult.getStack() != null) {
                for (Task t : recentsResult.getStack().getAllTasks()) {
                    if (task.isSameGroup(t)) {
                        taskIds.add(t.key.id);
                    }
                }
            }

            RecentsManager.getLaunchStateHelper().removeTaskAsync(context, task, taskIds);

            // Records the removal for data collection; the position is always sent as "0".
            HashMap<String, String> options = new HashMap<>();
            options.put("option", "removetask");
            options.put("position", "0");
            options.put("applabel", task.title);
            CollectDataHelper.getInstance(context).collect("1063", "106347", options);
        }
    }

    /**
     * Rebuilds the container from scratch and then passes on the stored keyguard state; an empty
     * or null list shows the empty message instead.
     */
    private void refreshTaskViews() {
        if (tasks != null && tasks.size() > 0) {
            container.removeAllViews();

            scrollView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            addTaskViews();
            container.updateLayout();
            container.setIsKeyguardShowing(keyguardShowing);
        } else {
            showEmptyView();
        }
    }

    private void showEmptyView() {
        scrollView.setVisibility(View.GONE);
        emptyView.setText(R.string.vivo_up_slide_no_recent_apps);
        // The dimension is in pixels, so the size is set with COMPLEX_UNIT_PX to avoid scaling it
        // again.
        final int textSize = context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_no_recent_apps_text_size);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * A hybrid task with no node gets no view at all. A node with an empty appId keeps the task's
     * own icon and title. A cached node icon is copied straight away; otherwise loading happens
     * off the main thread.
     */
    private void addTaskViews() {
        if (tasks != null) {
            final List<Task> mTasks = tasks;
            for (final Task task : mTasks) {
                if (MiniProgrammerUtils.isHybridTask(task)) {
                    final MiniProgrammerUtils.HybridNode node = MiniProgrammerUtils.findHybridNode(task);
                    if (node == null) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(node.appId)) {
                        if (node.icon != null) {
                            task.icon = node.icon;
                            task.title = node.name;
                        } else {
                            // Load icon and name off the main thread, then update the item view
                            BackgroundThread.getHandler().post(new Runnable() {
                                public void run() {
                                    if (MiniProgrammerUtils.getInstance(IconRecentsManager.this.context)
                                            .loadIconAndName(node)) {
                                        // Task changes and rebinding happen on the container's
                                        // thread. If the item was dismissed in the meantime,
                                        // refreshTask finds no match and only the Task object
                                        // changes.
                                        IconRecentsManager.this.container.post(new Runnable() {
                                            public void run() {
                                                task.icon = node.icon;
                                                task.title = node.name;
                                                refreshTask(task);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
                IconRecentsItemView itemView = obtainItemView(task);
                container.addView(itemView);
                applyItemWidth(itemView);
            }
        }
    }

    /**
     * Pooled views may still carry an earlier task, so they are reset before binding.
     */
    private IconRecentsItemView obtainItemView(Task task) {
        IconRecentsItemView view = viewPool.obtainItem();
        view.reset();
        view.setVisibility(View.VISIBLE);
        view.bind(task);
        return view;
    }

    /**
     * Width is set only when layout params exist, and requestLayout is called only if the width
     * actually changes.
     */
    private void applyItemWidth(IconRecentsItemView itemView) {
        if (itemView != null) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params != null && params.width != itemWidth) {
                params.width = itemWidth;
                itemView.requestLayout();
            }
        }
    }

    /**
     * Rebinds every child whose bound task has the same key id, so the updated icon and title
     * appear.
     */
    private void refreshTask(Task task) {
        if (task != null) {
            UpSlideLog.logDebug(TAG, "Remove " + task.title + " in icon recents.");
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view instanceof IconRecentsItemView) {
                    Task t = ((IconRecentsItemView) view).getBoundTask();
                    if (t != null && t.key.id == task.key.id) {
                        ((IconRecentsItemView) view).bind(task);
                    }
                }
            }
        }
    }

    /**
     * Needs bindView first; walks the current item views only.
     */
    public void refreshLabelsForNightMode() {
        UpSlideLog.logDebug(TAG, "updateLabelForNightMode");
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof IconRecentsItemView) {
                ((IconRecentsItemView) view).applyDarkTextColor();
            }
        }
    }

    /**
     * Only stored here; the container receives it on the next refreshTaskViews.
     */
    public void setKeyguardShowing(boolean keyguardShowing) {
        this.keyguardShowing = keyguardShowing;
    }
}
