/*
 * Lists recent-task rows and keeps each row's lock badge in step with the speed-up white list. The
 * constructor registers this view with the white list helper, whose onSpeedUpChanged callback
 * recomputes every row's Task.isLocked flag; removeTasksNotInWhiteList later reads that flag.
 * While the view is attached to a window, a broadcast receiver listens for the kill-all-apps start
 * action and fades out rows that are neither locked nor showing a foreground package. Call
 * updateLayout after rows are added or removed so that the badges and the first-row highlight
 * match the new children.
 */
package com.vivo.upslide.recents.icon_recents;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.SystemStackInfo;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom view acting as the container of {@link IconRecentsItemView}.
 */
public class IconRecentsContainer extends LinearLayout implements
        WhiteListHelper.WhiteListCallback {

    public IconRecentsContainer(Context context) {
        this(context, null);
    }

    public IconRecentsContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRecentsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconRecentsContainer(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // register listener to white list
        WhiteListHelper whiteListHelper = RecentsManager.getWhiteListHelper();
        // Falls back to the helper's own singleton when the manager has none yet, so registration
        // still happens.
        if (whiteListHelper == null) {
            whiteListHelper = WhiteListHelper.getInstance(context);
        }

        whiteListHelper.addListener(this, this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter();
        filter.addAction("bbk.intent.action.KILL_ALL_APPS_START");
        // The receiver is registered here and unregistered in onDetachedFromWindow, and the two
        // must stay paired: unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getContext().registerReceiver(speedUpReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(speedUpReceiver);

        super.onDetachedFromWindow();
    }

    @Override
    public void onSpeedUpChanged() {
        WhiteListHelper helper = RecentsManager.getWhiteListHelper();
        // Unlike the constructor, this method has no fallback helper, so without one the badges
        // are left as they were.
        if (helper == null) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof IconRecentsItemView)) {
                continue;
            }

            IconRecentsItemView itemView = (IconRecentsItemView) child;
            Task task = itemView.getBoundTask();
            // The white list is keyed by package name and task type; for hybrid tasks both are
            // replaced below by the app id and the hybrid type, and a row whose app id comes back
            // empty keeps its old badge.
            String pkgName = task.key.getComponent().getPackageName();
            int taskType = task.key.type;
            
            if (MiniProgrammerUtils.isHybridTask(task)) {
                if (task == null) {
                    UpSlideLog.logDebug("IconRecentsContainer", "hybrid get appId failed, task is null");
                    continue;
                }
                pkgName = MiniProgrammerUtils.getAppIdOfTask(task);
                if (TextUtils.isEmpty(pkgName)) {
                    UpSlideLog.logDebug("IconRecentsContainer", "hybrid get appId failed, appId is null");
                    continue;
                }
                // white list type of hybrid apps
                taskType = 6;
            }
            
            // The result is stored on the shared Task, where removeTasksNotInWhiteList and the
            // row's white list button read it later.
            task.isLocked = helper.isInSpeedUpWhiteList(pkgName, taskType);
            
            View lockView = child.findViewById(R.id.recent_item_lock);
            // INVISIBLE keeps the badge's layout space, whereas IconRecentsItemView.bind hides it
            // with GONE.
            lockView.setVisibility(task.isLocked ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void onPrivacyChanged() {
        // do nothing
    }

    private BroadcastReceiver speedUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("bbk.intent.action.KILL_ALL_APPS_START".equals(intent.getAction())) {
                // speed up started, fade out tasks that are not in white list
                UpSlideLog.logDebug("IconRecentsContainer", "Speed up is started.");
                removeTasksNotInWhiteList();
            }
        }
    };

    /**
     * Refreshes the items after some were added or removed: their lock badges and the first
     * item's pinning highlight.
     */
    public void updateLayout() {
        // Lock flags are refreshed before the highlight so that both reflect the current children;
        // a layout pass is requested afterwards.
        onSpeedUpChanged();
        updateTopItem();
        requestLayout();
    }

    public void updateTopItem() {
        // When there is no policy helper or locking is disabled, existing highlights are left
        // untouched rather than cleared.
        if (RecentsManager.getRecentsPolicyHelper() == null
                || !RecentsManager.getRecentsPolicyHelper().isLockEnabled()) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IconRecentsItemView) {
                IconRecentsItemView item = (IconRecentsItemView) child;
                // Only child index 0 is highlighted, and this is what
                // IconRecentsItemView.isLaunchable checks. With rows A, B and C, A is highlighted
                // and B and C are cleared. If child 0 is not an item view, no row is highlighted.
                if (i == 0) {
                    item.setHighlighted(true);
                } else {
                    item.setHighlighted(false);
                }
            }
        }
    }

    /**
     * Pushes the keyguard state to every row; each row uses it to choose the keyguard launch path
     * and to refuse screen pinning.
     */
    public void setIsKeyguardShowing(boolean showing) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IconRecentsItemView) {
                IconRecentsItemView item = (IconRecentsItemView) child;
                item.setIsKeyguardShowing(showing);
            }
        }
    }

    private void removeTasksNotInWhiteList() {
        IconRecentsManager iconRecentsManager = RecentsManager.getIconRecentsManager();
        SystemServicesProxy systemServicesProxy = RecentsManager.getLaunchStateHelper();
        if (iconRecentsManager == null || systemServicesProxy == null) {
            return;
        }

        final List<View> viewsToBeRemoved = new ArrayList<>();

        if (getChildCount() >= 1) {
            SystemStackInfo systemStackInfo = new SystemStackInfo();
            systemServicesProxy.queryStackState(systemStackInfo);

            boolean isFullscreenHomePage = systemStackInfo.isHomeStackVisible;
            UpSlideLog.logDebug("IconRecentsContainer", 
                                    "removeAllTaskNotInWhiteList >> homeVisible = "
                                    + isFullscreenHomePage);
        }

        String fullScreenTopPackage = RecentsManager.getLaunchStateHelper().getPrimaryTopPackage();
        String fullScreenTopPackageSecond = null;

        // The home stack's top package is looked up only when a primary top package exists;
        // otherwise it stays null.
        if (fullScreenTopPackage != null) {
            fullScreenTopPackageSecond = RecentsManager.getLaunchStateHelper().getHomeStackTopPackage();

            UpSlideLog.logDebug("IconRecentsContainer",
                    "removeAllTaskNotInWhiteList >> + fullScreenTopPackageSecond = "
                            + fullScreenTopPackageSecond);
        }

        ActivityManager.RunningTaskInfo taskInfo =
                RecentsManager.getLaunchStateHelper().getTopRunningTask();
        String base = null;
        String top = null;
        // The base and top activity packages of the top running task also protect rows, so a task
        // rooted in one app but showing another app's activity spares the rows of both.
        if (taskInfo != null) {
            base = taskInfo.baseActivity.getPackageName();
            top = taskInfo.topActivity.getPackageName();

            UpSlideLog.logDebug("IconRecentsContainer",
                    "removeAllTaskNotInWhiteList >> base = " + base
                            + " top = " + top);
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IconRecentsItemView) {
                IconRecentsItemView item = (IconRecentsItemView) child;
                Task task = item.getBoundTask();

                String pkgName = task.key.getComponent().getPackageName();

                // A row fades unless its task is locked or its package equals one of the four
                // foreground packages. Null entries never match. For example, with pkgName "x",
                // primary top null and top "x", the row is kept.
                boolean immune = task.isLocked
                        || pkgName.equals(fullScreenTopPackage)
                        || pkgName.equals(fullScreenTopPackageSecond)
                        || pkgName.equals(base)
                        || pkgName.equals(top);
                if (!immune) {
                    viewsToBeRemoved.add(child);
                }
            }
        }

        for (View view : viewsToBeRemoved) {
            // Each collected row is faded to full transparency over 200 ms; the views stay in the
            // container, and IconRecentsItemView.reset restores alpha to 1.
            view.animate().alpha(0f).setDuration(200).start();
        }
    }
}
