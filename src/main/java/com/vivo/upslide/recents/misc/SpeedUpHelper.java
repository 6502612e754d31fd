/*
 * Asks a background-kill service to clear apps while sparing the ones on screen, and reports the
 * result when the service broadcasts that it is done. launchSpeedUp sets the in-progress flag,
 * posts a timeout that clears it, gathers packages to keep and starts the service. onReceive
 * passes the done broadcast to onSpeedUpFinished, which shows a toast, clears the flag and cancels
 * the timeout. hasKillableTasks separately loads the recent task stack to tell whether anything
 * could be cleared.
 */
package com.vivo.upslide.recents.misc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.MutableBoolean;
import android.view.Display;

import com.vivo.upslide.R;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.model.RecentsModel;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.TaskStack;
import com.vivo.upslide.recents.model.TaskStack.StackOptions;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeedUpHelper extends BroadcastReceiver {
    /**
     * Milliseconds after which mInProgress is cleared if no done broadcast arrives.
     */
    private static final int KILL_ALL_APPS_DONE_TIME_OUT = 8000;
    /**
     * Upper bound on the distinct tasks that hasKillableTasks inspects.
     */
    private static final int MAX_RECENT_TASKS = 20;

    private Context mContext;
    /**
     * Chooses the toast wording for the pending request: the message with the freed amount, or the
     * plain message.
     */
    private boolean mShowResult = false;
    private boolean mInProgress = false;
    /**
     * Posts the timeout on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            mInProgress = false;
        }
    };

    public SpeedUpHelper(Context mContext) {
        this.mContext = mContext;
        IntentFilter filter = new IntentFilter();
        filter.addAction("bbk.intent.action.KILL_ALL_APPS_DONE");
        // Stays registered for the lifetime of this object; done broadcasts can answer requests
        // from other packages, and onSpeedUpFinished filters those out.
        mContext.registerReceiver(this, filter);
    }

    public void launchSpeedUp(ArrayList<String> foregroundApps, boolean showResult, boolean onCurrentScreen) {
        // The flag and timeout are set before the proxy null check, so after an early return the
        // flag stays set until the timeout runs.
        mInProgress = true;
        // 设置清理超时定时器，超时后重置清理中标志
        mHandler.postDelayed(mResetRunnable, KILL_ALL_APPS_DONE_TIME_OUT);
        mShowResult = showResult;

        // 被保留不杀后台的应用
        ArrayList<String> reservePackages = new ArrayList<>();
        UpSlideLog.logDebug("SpeedUpHelper", "launchSpeedUp >>> foregroundApps = " + foregroundApps);
        if (foregroundApps != null) {
            reservePackages.addAll(foregroundApps);
        }
        if (RecentsManager.getLaunchStateHelper() == null) {
            UpSlideLog.logError("SpeedUpHelper", "launchSpeedUp error, SystemServicesProxy is null");
            return;
        }

        // 不杀当前运行任务的应用
        ActivityManager.RunningTaskInfo currentTask = RecentsManager.getLaunchStateHelper().getTopRunningTask();
        if (currentTask != null) {
            // Both the task's base and top packages are kept, since a task can hold activities
            // from more than one app.
            String base = currentTask.baseActivity.getPackageName();
            String top = currentTask.topActivity.getPackageName();
            // For hybrid host packages, the app id derived from the activity class name is kept
            // instead of the host package.
            if (MiniProgrammerUtils.isHybridPackage(base)) {
                base = MiniProgrammerUtils.getAppIdByActivity(currentTask.baseActivity.getClassName());
            }
            if (MiniProgrammerUtils.isHybridPackage(top)) {
                top = MiniProgrammerUtils.getAppIdByActivity(currentTask.topActivity.getClassName());
            }
            UpSlideLog.logDebug("SpeedUpHelper", "launchSpeedUp >>> base = " + base + " top = " + top);
            reservePackages.add(base);
            reservePackages.add(top);

            // 天气应用特殊处理
            if ("com.vivo.weather".equals(base) || "com.vivo.weather".equals(top)) {
                reservePackages.add("com.vivo.weather.provider");
            }
        }

        // 默认显示屏上，不杀多窗口相关应用
        if (DisplayUtils.getInstance(mContext).getFocusedDisplayId() == Display.DEFAULT_DISPLAY) {
            String dockedPackage = RecentsManager.getLaunchStateHelper().getPrimaryTopPackage();
            UpSlideLog.logDebug("SpeedUpHelper", "launchSpeedUp >>> dockedPackage = " + dockedPackage);
            int dockedStackSide = RecentsManager.getLaunchStateHelper().getDockedStackSide2();
            UpSlideLog.logDebug("SpeedUpHelper", "launchSpeedUp >>> dockedSide = " + dockedStackSide);
            // Either a primary top package or a docked side other than -1 triggers keeping the
            // multi-window package and any docked packages found.
            if (dockedPackage != null || dockedStackSide != -1) {
                reservePackages.add("com.vivo.smartmultiwindow");
                if (dockedPackage != null) {
                    reservePackages.add(dockedPackage);
                }

                String dockedPackageSide2 = RecentsManager.getLaunchStateHelper().getSecondaryDockedTopPackage();
                UpSlideLog.logDebug("SpeedUpHelper", "launchSpeedUp >>> dockedPackageSecondary = " + dockedPackageSide2);
                if (dockedPackageSide2 != null) {
                    reservePackages.add(dockedPackageSide2);
                }
            }
        }
        // 请求清理后台应用，并传递保留的应用列表
        Intent intent = new Intent();
        intent.setAction("com.android.KILL_BG_APPS_SERVICE");
        intent.setPackage("com.vivo.upslide");
        // onSpeedUpFinished only reacts to a done broadcast that carries this same package name.
        intent.putExtra("PKGNAME", "com.vivo.upslide");
        intent.putExtra("INCLUDEWHITE", false);
        intent.putStringArrayListExtra("reserve_pkgs", reservePackages);
        // Started for the current user rather than the caller's user.
        mContext.startServiceAsUser(intent, UserHandle.CURRENT);
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    private void onSpeedUpFinished(Intent intent) {
        String pkgName = intent.getStringExtra("PKGNAME");
        UpSlideLog.logDebug("SpeedUpHelper", "onSpeedUpFinished >>> pkg = " + pkgName);
        // Broadcasts for other requesters are ignored and leave the flag and timeout as they are.
        if (mContext.getPackageName().equals(pkgName)) {
            // A missing extra defaults to 10, and any value of 0 or below is also replaced by 10,
            // so the toast never shows a zero or negative amount.
            long ramReleased = intent.getLongExtra("releaseRam", 10);
            if (ramReleased <= 0) {
                UpSlideLog.logDebug("SpeedUpHelper", "showSpeedUpResult >>> memSize = " + ramReleased);
                ramReleased = 10;
            }
            String resultTip = mShowResult ? mContext.getResources().getString(R.string.vivo_switcher_clear_up_tip_ram, ramReleased)
                    : mContext.getResources().getString(R.string.vivo_switcher_clear_up_tip_none);
            ToastHelper.showToast(mContext, resultTip);
            mInProgress = false;
            // Cancels every pending reset, including ones from earlier calls, since
            // removeCallbacks removes all queued copies of the runnable.
            mHandler.removeCallbacks(mResetRunnable);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            // The case falls through to default, which only breaks, so nothing else runs.
            case "bbk.intent.action.KILL_ALL_APPS_DONE": {
                onSpeedUpFinished(intent);
            }
            default:
                break;
        }
    }

    /**
     * Returns true when the loader is missing, so callers assume something can be cleared.
     * Otherwise it scans the filtered recents and returns true at the first task that is not
     * locked and whose package is neither the primary top package nor, when one exists, the home
     * stack's top package.
     */
    public boolean hasKillableTasks() {
        // 先默认有可清理任务
        boolean hasTask = true;
        SystemServicesProxy systemServicesProxy = RecentsManager.getLaunchStateHelper();
        MutableBoolean isLoadingRecents = new MutableBoolean(true);
        RecentsModel loader = RecentsManager.getRecentsModel();
        if (loader != null) {
            TaskStack recentTaskStack = loader.loadTaskStack(mContext);
            ActivityManager.RunningTaskInfo currentRunningTask = systemServicesProxy.getTopRunningTask();
            // Preloading needs a non-empty stack and a known running task id.
            if (!recentTaskStack.isEmpty() && currentRunningTask != null) {
                loader.preloadTasks(recentTaskStack, currentRunningTask.id, false, false);
            }
            // Icons and thumbnails are skipped, since only task keys and lock state are read
            // below.
            StackOptions stackOptions = new StackOptions();
            stackOptions.loadIcons = false;
            stackOptions.loadThumbnails = false;
            loader.loadTasks(mContext, recentTaskStack, stackOptions);
            final List<Task> recentTasks = filterRecentTasks(recentTaskStack.getStack().getTasks());
            String topPrimaryPackage = RecentsManager.getLaunchStateHelper().getPrimaryTopPackage();
            String homePackage = topPrimaryPackage != null ? RecentsManager.getLaunchStateHelper().getHomeStackTopPackage() : null;
            // isLoadingRecents is created true and is not changed here, so count is the full list
            // size.
            int count = !isLoadingRecents.value ? recentTasks.size() - 1 : recentTasks.size();
            for (int i = 0; i < count; i++) {
                Task task = recentTasks.get(i);
                String packageName = task.key.getComponent().getPackageName();
                if (!task.isLocked && !packageName.equals(topPrimaryPackage)
                        && !packageName.equals(homePackage)) {
                    return true;
                }
            }
            return false;
        }
        return hasTask;
    }

    /**
     * Walks from the end of the list and keeps a task only if no kept task is similar, stops at
     * MAX_RECENT_TASKS, then reverses to restore list order. Example: 25 distinct tasks keep the
     * last 20, in their original order; among similar tasks, the one nearer the end is kept.
     */
    private List<Task> filterRecentTasks(List<Task> recentTasks) {
        List<Task> filtered = new ArrayList<>();
        // 过滤相似并且重复的Task，只保留20个
        for (int i = recentTasks.size() - 1; i >= 0; i--) {
            Task task = recentTasks.get(i);
            if (!containsSimilarTask(filtered, task)) {
                filtered.add(task);
                if (filtered.size() >= MAX_RECENT_TASKS) {
                    break;
                }
            }
        }
        Collections.reverse(filtered);
        return filtered;
    }

    /**
     * Linear scan using isSimilarTo; the kept list never exceeds 20 tasks, which bounds each scan.
     */
    private boolean containsSimilarTask(List<Task> tasks, Task task) {
        for (Task t : tasks) {
            if (task.isSimilarTo(t)) {
                return true;
            }
        }
        return false;
    }
}
