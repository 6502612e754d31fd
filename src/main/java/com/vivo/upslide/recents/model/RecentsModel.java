package com.vivo.upslide.recents.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.LruCache;

import com.vivo.upslide.R;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads recent tasks from the system (through SystemServicesProxy) into task stacks, with their
 * titles, icons and thumbnails, and caches what it loaded.
 */
public class RecentsModel {
    private static final int MAX_TASKS = 50;

    private final Context context;
    private final int visibleTaskCount;
    private final int visibleThumbnailCount;
    private final LruCache<String, String> labelCache = new LruCache<>(MAX_TASKS);
    private final LruCache<String, Drawable> iconCache = new LruCache<>(MAX_TASKS);
    private final LruCache<Integer, ThumbnailData> thumbnailCache = new LruCache<>(6);

    public RecentsModel(Context context) {
        this.context = context;
        // A nonzero svelte level (low-memory device) keeps fewer thumbnails.
        int svelteLevel = context.getResources().getInteger(R.integer.recents_svelte_level);
        visibleTaskCount = 6;
        visibleThumbnailCount = svelteLevel == 0 ? 6 : 2;
    }

    public TaskStack createTaskStack(Context context) {
        return new TaskStack();
    }

    /** A new stack with the current recent tasks. */
    public TaskStack loadTaskStack(Context context) {
        TaskStack stack = createTaskStack(context);
        preloadTasks(stack, -1, false, false);
        return stack;
    }

    public int getVisibleTaskCount() {
        return visibleTaskCount;
    }

    public int getVisibleThumbnailCount() {
        return visibleThumbnailCount;
    }

    public int getNumVisibleTasks() {
        return MAX_TASKS;
    }

    /**
     * Fills the stack with the system's recent tasks, oldest first (right to left, newest
     * first). With includeFrontMostExcludedTask the front-most task stays even if it excludes
     * itself from recents (recents opened over it). With loadTitles the titles are filled in too.
     */
    public void preloadTasks(TaskStack stack, int runningTaskId,
            boolean includeFrontMostExcludedTask, boolean loadTitles) {
        SystemServicesProxy ssp = RecentsManager.getLaunchStateHelper();
        List<ActivityManager.RecentTaskInfo> rawTasks = ssp == null ? null
                : ssp.getRecentTasks2(MAX_TASKS, UserHandle.CURRENT.getIdentifier(),
                        includeFrontMostExcludedTask, new ArraySet<>(), false);
        ArrayList<Task> tasks = new ArrayList<>();
        if (rawTasks != null) {
            for (int i = rawTasks.size() - 1; i >= 0; i--) {
                ActivityManager.RecentTaskInfo t = rawTasks.get(i);
                if (t.baseIntent == null || t.baseIntent.getComponent() == null) {
                    continue;
                }
                ComponentName source = t.origActivity != null ? t.origActivity : t.realActivity;
                Task.TaskKey key = new Task.TaskKey(t.persistentId,
                        t.configuration.windowConfiguration.getWindowingMode(), t.baseIntent,
                        source, t.userId, t.topActivity);
                Task task = new Task(key, t.affiliatedTaskId != -1 ? t.affiliatedTaskId
                        : t.persistentId, null);
                task.supportsMultiWindow = t.supportsMultiWindow;
                task.isDockable = t.supportsMultiWindow;
                task.isResizeable = t.isResizeable;
                if (loadTitles) {
                    task.title = loadTitle(ssp, t.taskDescription, key, task);
                }
                applyListStates(task);
                tasks.add(task);
            }
        }
        // Right to left, the front-most task comes first.
        stack.getSnapshot().frontFirst = DeviceUtils.isRtl(context.getResources());
        if (stack.getSnapshot().frontFirst) {
            Collections.reverse(tasks);
        }
        stack.getSnapshot().setTasks(tasks, true);
        stack.loaded = true;
    }

    /**
     * Loads titles, icons and thumbnails of the stack's tasks, counting from the front-most task
     * as the options say.
     */
    public void loadTasks(Context context, TaskStack stack, TaskStack.StackOptions options) {
        SystemServicesProxy ssp = RecentsManager.getLaunchStateHelper();
        if (!stack.isLoaded()) {
            preloadTasks(stack, options.runningTaskId, false, false);
        }
        List<Task> tasks = stack.getSnapshot().getTasks();
        int iconCount = options.numVisibleTasks > 0 ? options.numVisibleTasks
                : options.visibleTaskCount;
        int count = tasks.size();
        for (int i = count - 1; i >= 0; i--) {
            Task task = tasks.get(i);
            int fromFront = stack.getSnapshot().frontFirst ? i : count - 1 - i;
            if (iconCount == 0 || fromFront < iconCount) {
                if (task.title == null) {
                    task.title = loadTitle(ssp, null, task.key, task);
                }
                if (options.loadIcons && task.icon == null) {
                    task.icon = loadIcon(ssp, task.key);
                }
            }
            boolean wantThumbnail = options.loadThumbnails
                    && (options.visibleThumbnailCount == 0
                            || fromFront < options.visibleThumbnailCount)
                    && (!options.onlyLoadPausedActivities
                            || task.key.id == options.runningTaskId);
            if (wantThumbnail) {
                ThumbnailData data = loadThumbnail(ssp, task.key.id);
                if (options.onlyLoadForCache) {
                    task.isThumbnailCached = true;
                } else {
                    task.thumbnail = data;
                }
            }
        }
    }

    /** Loads one task's icon and thumbnail (cached ones first) and tells its views. */
    public void loadTaskData(Task task, boolean loadThumbnail) {
        if (task == null) {
            return;
        }
        SystemServicesProxy ssp = RecentsManager.getLaunchStateHelper();
        if (task.title == null) {
            task.title = loadTitle(ssp, null, task.key, task);
        }
        Drawable icon = task.icon != null ? task.icon : loadIcon(ssp, task.key);
        ThumbnailData thumbnail = task.thumbnail;
        if (loadThumbnail && (thumbnail == null || thumbnail.thumbnail == null)) {
            ThumbnailData cached = thumbnailCache.get(task.key.id);
            thumbnail = cached != null ? cached : loadThumbnail(ssp, task.key.id);
            task.isThumbnailCached = cached != null;
        }
        task.notifyTaskDataLoaded(thumbnail, icon);
    }

    public void unloadTaskData(Task task) {
        if (task != null) {
            task.notifyTaskDataUnloaded();
        }
    }

    public void onLocaleChanged() {
        labelCache.evictAll();
    }

    public void onThemeChanged() {
        iconCache.evictAll();
    }

    /** Lock (speed-up whitelist) and privacy blur, from the whitelist helper's lists. */
    private void applyListStates(Task task) {
        WhiteListHelper helper = RecentsManager.getWhiteListHelper();
        if (helper == null) {
            return;
        }
        String pkg = task.key.getComponent().getPackageName();
        task.isLocked = helper.isInSpeedUpWhiteList(pkg, task.key.userId);
        task.needsBlur = helper.isPrivacyProtected(pkg);
        task.forceBlur = helper.isBlurAnyway(pkg);
    }

    private ThumbnailData loadThumbnail(SystemServicesProxy ssp, int taskId) {
        if (ssp == null) {
            return new ThumbnailData();
        }
        ThumbnailData data = ssp.getTaskThumbnail(taskId, false);
        if (data.thumbnail != null) {
            thumbnailCache.put(taskId, data);
        }
        return data;
    }

    private String loadTitle(SystemServicesProxy ssp, ActivityManager.TaskDescription td,
            Task.TaskKey key, Task task) {
        if (td != null && !TextUtils.isEmpty(td.getLabel())) {
            return td.getLabel();
        }
        String cacheKey = key.getComponent().flattenToShortString() + "#" + key.userId;
        String label = labelCache.get(cacheKey);
        if (label != null || ssp == null) {
            return label;
        }
        ApplicationInfo appInfo = ssp.getTaskApplicationInfo(key, key.userId);
        task.available = appInfo != null && appInfo.enabled;
        if (appInfo != null) {
            label = ssp.getApplicationLabel(appInfo, key.userId);
        }
        if (label == null) {
            label = key.getComponent().getPackageName();
        }
        labelCache.put(cacheKey, label);
        return label;
    }

    private Drawable loadIcon(SystemServicesProxy ssp, Task.TaskKey key) {
        String cacheKey = key.getComponent().getPackageName() + "#" + key.userId;
        Drawable icon = iconCache.get(cacheKey);
        if (icon != null || ssp == null) {
            return icon;
        }
        icon = ssp.getAppIcon(ssp.getTaskApplicationInfo(key, key.userId), key.userId);
        if (icon != null) {
            iconCache.put(cacheKey, icon);
        }
        return icon;
    }
}
