/*
 * Wraps the platform activity, task, package, window and input services behind one process-wide
 * instance that the recents UI calls to list recent tasks, inspect root task layout, load labels
 * and icons, launch tasks and remove or kill them. Task-stack events come in on the system
 * listener, are turned into numbered messages and replayed on the handler's looper to every
 * registered TaskStackCallback. Launch and removal work is posted to background threads, so
 * callers get no result and failures are only logged. Cached state, such as the clone-profile user
 * id, the wallpaper package and the default input method package, is filled at construction or by
 * later reload calls and read by the removal path in deleteTask.
 */
package com.vivo.upslide.recents.misc;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.AppGlobals;
import android.app.IActivityManager;
import android.app.KeyguardManager;
import android.app.TaskStackListener;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.app.WindowConfiguration;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.MutableInt;
import android.view.Display;
import android.view.IWindowManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.window.TaskSnapshot;

import com.android.internal.app.AssistUtils;
import com.android.internal.os.BackgroundThread;
import com.vivo.content.ImageUtil;
import com.vivo.content.VivoTheme;
import com.vivo.services.daemon.VivoDmServiceProxy;
import com.vivo.upslide.R;
import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.SystemStackInfo;
import com.vivo.upslide.recents.model.Task;
import com.vivo.upslide.recents.model.ThumbnailData;
import com.vivo.upslide.recents.model.StackSnapshot;
import com.vivo.upslide.utils.ReflectUtils;
import com.vivo.upslide.utils.FlagHolder;
import com.vivo.upslide.utils.ThemeIconManager;
import com.vivo.upslide.utils.RecentTaskUtils;
import com.vivo.upslide.utils.VHiddenAppHelper;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.AppLists;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.IconBitmapUtils;
import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.MiniProgrammerUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Proxy to the system services used by recents.
 */
public class SystemServicesProxy {
    /**
     * Holds the single instance built by getInstance. The Context passed on that first call is the
     * one every later call works with.
     */
    private static SystemServicesProxy sInstance;

    AccessibilityManager accessibilityManager;
    ActivityManager activityManager;
    /**
     * Binder interface used for root task, recent task and lock-task calls; most methods here
     * check it for null before doing anything.
     */
    IActivityManager activityManagerService;
    PackageManager packageManager;
    IPackageManager packageManagerService;
    WindowManager windowManager;
    WallpaperManager wallpaperManager;
    KeyguardManager keyguardManager;
    UserManager userManager;
    TelephonyManager telephonyManager;
    AssistUtils assistUtils;

    /**
     * Decides which display counts as focused for stack queries, recent-task filtering and
     * launches.
     */
    DisplayUtils displayHelper;
    Display defaultDisplay;
    String packageName;
    Context context;
    boolean safeMode;
    InputMethodManager inputMethodManager;
    /**
     * Thumbnail size in pixels, read from framework dimension resources in the constructor.
     */
    int thumbnailWidth;
    int thumbnailHeight;
    Paint paint;
    Canvas canvas;

    ComponentName assistComponent;

    /**
     * Fallback returned by getAppIcon whenever a real icon can't be built; getDefaultIcon reloads
     * it if it is null.
     */
    Drawable defaultIcon;

    /**
     * Compared with the user id in getAppIcon so that icons for this user skip theming; read again
     * when a user is added.
     */
    int doubleAppUserId;

    /**
     * Only consulted in deleteTask when SystemFeatures.isOverseas() is true; that package then
     * loses its task instead of being force-stopped.
     */
    private static String browserPackage = "com.android.chrome";

    /**
     * Non-null only until the first user-added broadcast, after which the receiver unregisters
     * itself and clears this field.
     */
    UserAddedReceiver userAddedReceiver;

    /**
     * Written by loadWallpaperPackage on a background thread and read by deleteTask; null until
     * that load finds a wallpaper service.
     */
    private String wallpaperPackage;
    private String wallpaperProcessName;
    /**
     * Package part of the default input method setting; deleteTask removes only the task for this
     * package and does not stop it.
     */
    private String defaultImePackage;
    /**
     * Runs launches and wallpaper loading off the caller's thread; closeSystemDialogs uses a
     * different class with the same simple name.
     */
    private final BackgroundExecutor executor = BackgroundExecutor.getInstance();
    /**
     * Cache for removeTaskById: whether the activity manager exposes removeTaskByTaskId(int,
     * boolean) is checked by reflection once, then reused.
     */
    private boolean hasRemoveTaskByIdMethod = false;
    private boolean removeTaskByIdChecked = false;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that first creates the singleton; that thread must have a looper or construction fails.
     */
    private final Handler handler = new MessageHandler();

    /**
     * When true, getAppIcon trims the border of the bitmap it returns; the constructor starts it
     * false.
     */
    private boolean grayscaleIcons;
    
    /**
     * Mutable RGB_565 decode options; RGB_565 stores two bytes per pixel and keeps no alpha
     * channel.
     */
    static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        decodeOptions.inMutable = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * These methods run on binder threads, so each event is only turned into a handler message;
     * the message numbers match the cases in MessageHandler.
     */
    private TaskStackListener taskStackListener = new TaskStackListener() {
        @Override
        public void onTaskStackChanged() {
            // Removing the pending message first merges a burst of stack changes into one callback
            // round, so callbacks only react to the latest state.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onActivityUnpinned() {
        }

        public void onPinnedActivityRestartAttempt(boolean clearedTask) {
            // Same merging as for stack changes: repeated restart attempts before the handler runs
            // give one callback round.
            handler.removeMessages(3);
            handler.sendEmptyMessage(3);
        }

        public void onPinnedStackAnimationStarted() {
        }

        public void onPinnedStackAnimationEnded() {
            // Merged the same way, so several pinned animation ends in a row produce one dispatch.
            handler.removeMessages(4);
            handler.sendEmptyMessage(4);
        }

        @Override
        public void onActivityForcedResizable(String packageName, int taskId, int reason) {
            // The task id travels in arg1 and the package in obj. These messages are not merged,
            // so every event reaches the callbacks.
            handler.obtainMessage(5, taskId, 0, packageName).sendToTarget();
        }

        public void onActivityDismissingDockedStack() {
            // Not merged either: each dismissal becomes its own message.
            handler.sendEmptyMessage(6);
        }

        @Override
        public void onActivityLaunchOnSecondaryDisplayFailed() {
        }

        public void onTaskProfileLocked(int taskId, int userId) {}

        public void onTaskSnapshotChanged(int taskId, TaskSnapshot snapshot) {
            // One message per snapshot change, with the task id in arg1 and the snapshot in obj.
            handler.obtainMessage(7, taskId, 0, snapshot).sendToTarget();
        }
    };

    private class UserAddedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first user-added broadcast is handled. The receiver unregisters itself and
            // reads the clone user id again, so later user additions no longer reach it.
            if(Intent.ACTION_USER_ADDED.equals(intent.getAction())) {
                SystemServicesProxy.this.context.unregisterReceiver(userAddedReceiver);
                userAddedReceiver = null;
                doubleAppUserId = queryDoubleAppUserId();
            }
        }

    }
    
    /**
     * getRecentTasks2 matches each entry against both the task's real activity class name and its
     * package name, so an entry can hide a single activity or a whole package.
     */
    static final List<String> blackList = new ArrayList<>();
    static {
        blackList.add("com.mediatek.mtklogger");
        blackList.add("com.android.systemui.tv.pip.PipOnboardingActivity");
        blackList.add("com.android.systemui.tv.pip.PipMenuActivity");
        blackList.add("com.vivo.settings.secret.PasswordActivity");
        blackList.add("com.vivo.settings.secret.PasswordActivityMultiWindow");
        blackList.add("com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        blackList.add("com.vivo.unionsdk.ui.UnionActivity");
        blackList.add("com.google.android.gms.app.settings.GoogleSettingsActivity");
        blackList.add("com.vivo.scrawl.pair");
        blackList.add("com.vivo.hiboard.ui.TransparentDialogActivity");
        blackList.add("com.android.packageinstaller");
        blackList.add("com.android.internal.app.ChooserActivity");
        blackList.add("com.vivo.permissionmanager");
    }

    /**
     * Activity class names that getRecentTasks2 marks with parentTaskId -10 while a secondary
     * display exists and the primary display has focus.
     */
    static final List<String> secondaryOnlyActivities = new ArrayList<>();
    static {
        secondaryOnlyActivities.add("com.vivo.vivoDress.modeling.activity.BodySecondaryActivity");
    }

    /**
     * Base class with empty defaults, so callers override only the events they need. The methods
     * are called on the handler's thread, not on binder threads.
     */
    public static abstract class TaskStackCallback {
        public void onTaskStackChanged2() {}
        public void onActivityUnpinned2() {}
        public void onPinnedActivityRestartAttempt2() {}
        public void onPinnedStackAnimationEnded2() {}
        public void onActivityForcedResizable2(String packageName, int taskId) {}
        public void onActivityDismissingDockedStack2() {}
        public void onTaskSnapshotChanged2(int taskId, TaskSnapshot snapshot) {}
    }

    private final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each case replays one listener event to all callbacks, iterating from the last added
            // callback to the first; message 5 reads the package from obj and message 7 reads the
            // snapshot from obj, both with the task id in arg1.
            switch (msg.what) {
                case 1:
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i).onTaskStackChanged2();
                    }
                    break;
                case 2:
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i).onActivityUnpinned2();
                    }
                    break;
                case 3:
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i).onPinnedActivityRestartAttempt2();
                    }
                    break;
                case 4:
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i).onPinnedStackAnimationEnded2();
                    }
                    break;
                case 5:
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i).onActivityForcedResizable2((String) msg.obj, msg.arg1);
                    }
                    break;
                case 6:
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i).onActivityDismissingDockedStack2();
                    }
                    break;
                case 7:
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i)
                                .onTaskSnapshotChanged2(msg.arg1, (TaskSnapshot) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Filled by addTaskStackListener; the system listener is registered when this list first holds
     * one entry. It is read on the handler thread.
     */
    private List<TaskStackCallback> callbacks = new ArrayList<>();

    /**
     * Private, so instances come only from getInstance. Every service handle and cached value is
     * captured here once.
     */
    private SystemServicesProxy(Context context) {
        this.context = context;
        displayHelper = DisplayUtils.getInstance(context);
        accessibilityManager = AccessibilityManager.getInstance(context);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManagerService = ActivityManagerNative.getDefault();
        packageManager = context.getPackageManager();
        packageManagerService = AppGlobals.getPackageManager();
        assistUtils = new AssistUtils(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wallpaperManager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        userManager = UserManager.get(context);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        defaultDisplay = windowManager.getDefaultDisplay();
        packageName = context.getPackageName();
        // Safe mode is read once at construction and not refreshed.
        safeMode = packageManager.isSafeMode();
        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Initialize the static configuration resources
        Resources res = context.getResources();
        int width = com.android.internal.R.dimen.thumbnail_width;
        int height = com.android.internal.R.dimen.thumbnail_height;
        thumbnailWidth = res.getDimensionPixelSize(width);
        thumbnailHeight = res.getDimensionPixelSize(height);

        // Configure the canvas for drawing the task view thumbnails for animating
        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        paint.setColor(0xFFffffff);
        canvas = new Canvas();

        // The assistant component is resolved once, for this process's user.
        assistComponent = assistUtils.getAssistComponentForUser(UserHandle.myUserId());

        defaultIcon = loadDefaultIcon();
        // This value is -1 when the call fails, and -10000 when there is no clone profile.
        doubleAppUserId = queryDoubleAppUserId();

        // Listens for user additions so doubleAppUserId can be refreshed if the clone profile is
        // created after this object.
        userAddedReceiver = new UserAddedReceiver();
        IntentFilter intentFilter =new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_ADDED);
        this.context.registerReceiver(userAddedReceiver, intentFilter);

        // The default input method is read synchronously here, but the wallpaper package is only
        // filled when loadWallpaperPackage runs.
        loadDefaultImePackage();
        grayscaleIcons = false;
    }

    /**
     * Wraps the lookup so any exception is logged and the initial result is returned.
     */
    private int queryDoubleAppUserId() {
        int result = -1;
        try {
            // The ROM's UserManager.getDoubleAppUserId: on Android 15, this user's clone profile.
            result = DoubleAppUtils.getInstance(context).queryDoubleAppUserId(context);
        } catch (Exception e) {
            UpSlideLog.logDebug("SystemServicesProxy", "getDoubleAppUserId() occurs an internal error.");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lazy creation with a second null check under the class lock; only the first caller's Context
     * is kept, and later arguments are ignored.
     */
    public static SystemServicesProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SystemServicesProxy.class) {
                if (sInstance == null) {
                    sInstance = new SystemServicesProxy(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Queries up to the system's maximum recent-task count for the current user, with no excluded
     * profiles and without keeping a front-most excluded task. A null or empty filtered list
     * counts as empty.
     */
    public boolean isRecentTasksEmpty() {
        List<ActivityManager.RecentTaskInfo> recentTasks = getRecentTasks2(ActivityManager.getMaxRecentTasksStatic(),
                UserHandle.CURRENT.getIdentifier(), false, new ArraySet<>(), false);
        return recentTasks == null || recentTasks.size() == 0;
    }

    /**
     * Fetches recent tasks for userId and filters them in place: blacklisted tasks go,
     * split-screen primary handling runs, and excluded tasks are dropped unless the task is first
     * and isTopTaskHome asked to keep it. Returns null only when activityManager is missing, and
     * an empty list when the service call fails.
     */
    public List<ActivityManager.RecentTaskInfo> getRecentTasks2(int numTasks,
                                                                int userId, boolean isTopTaskHome,
                                                                ArraySet<Integer> profileIds,
                                                                boolean debug) {
        if (activityManager == null) return null;
        if (debug) {
            UpSlideLog.logDebug("SystemServicesProxy", "------------getRecentTasks() START------------");
            UpSlideLog.logDebug("SystemServicesProxy", "includeFrontMostExcludedTask = " + isTopTaskHome);
        }
        boolean includeFrontMostExcludedTask = isTopTaskHome;
        List<ActivityManager.RecentTaskInfo> tasks = null;
        try {
            // The flags value is 3 when isTopTaskHome is true and 2 otherwise.
            int flags = isTopTaskHome ? 3 : 2;
            tasks = activityManagerService.getRecentTasks(numTasks, flags, userId).getList();
        } catch (Exception e) {
            UpSlideLog.logError("SystemServicesProxy", "Failed to get recent tasks", e);
        }
        if (tasks == null) {
            return new ArrayList<>();
        }

        // Remove any tasks that the user is not currently associated with
        Iterator<ActivityManager.RecentTaskInfo> iter = tasks.iterator();
        boolean isFirstValidTask = true;
        boolean mIsSplitTopTask = true;
        String topPkgName = null;
        while (iter.hasNext()) {
            ActivityManager.RecentTaskInfo t = iter.next();

            // Blacklisted tasks leave before isFirstValidTask is cleared, so they never count as
            // the first task. They also turn off keeping an excluded front-most task for the rest
            // of the loop.
            if (blackList.contains(t.realActivity.getClassName())|| blackList.contains(t.realActivity.getPackageName())) {
                UpSlideLog.logDebug("SystemServicesProxy", "getRecentTasks >> " + t.realActivity.getClassName() + " in black list.");
                includeFrontMostExcludedTask = false;
                iter.remove();
                continue;
            }

            if (displayHelper.isSecondaryDisplayPresent()
                    && displayHelper.isPrimaryFocused()
                    && secondaryOnlyActivities.contains(t.realActivity.getClassName())) {
                UpSlideLog.logDebug("SystemServicesProxy",
                        "getRecentTasks >> " + t.realActivity.getClassName()
                                + " not allow in primary display");
                // -10 marks the task for later code; the task itself stays in the list.
                t.parentTaskId = -10;
            }
            // A task is excluded when its base intent carries FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            // or its user id is in profileIds.
            boolean isExcluded = (t.baseIntent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) == Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    || profileIds.contains(t.userId);
            if (debug) {
                String pkg = t.baseIntent.getComponent().getPackageName();
                UpSlideLog.logDebug("SystemServicesProxy", "pkg = " + pkg + ", isExcluded = " + isExcluded
                        + ", isFirstValidTask = " + isFirstValidTask
                        + ", t.persistentId = " + t.persistentId
                        + ", t.id = " + t.id + ", t.userId = " + t.userId
                        + ", t.stackId" + t.parentTaskId);
            }

            // Once the split-screen primary task has been dropped and the atomic flag is set,
            // every later non-excluded task of the same package is dropped too. Example: tasks [A
            // in mode 3 of package p, B of p, C of q] with the primary display focused give [C].
            if(!mIsSplitTopTask && !isExcluded && FlagHolder.getAtomicFlag()) {
                if(TextUtils.equals(topPkgName, t.baseIntent.getComponent().getPackageName())) {
                    iter.remove();
                }
            }

            // The first task in split-screen primary mode is dropped and remembered by package
            if(mIsSplitTopTask && !isExcluded && displayHelper.isPrimaryFocused()) {
                // Only the first non-excluded task in windowing mode 3 is dropped here. Its
                // package, taken from topActivity when present, is kept in topPkgName for the
                // check above.
                if (t.configuration.windowConfiguration.getWindowingMode() == 3) {
                    iter.remove();
                    mIsSplitTopTask = false;
                    if(t.topActivity != null){
                        topPkgName = t.topActivity.getPackageName();
                    } else {
                        topPkgName = t.realActivity.getPackageName();
                    }
                }
            }

            // An excluded task survives only if it is the first task reached after blacklist
            // removal and includeFrontMostExcludedTask is still true. With isTopTaskHome false,
            // every excluded task goes.
            if (isExcluded && (!isFirstValidTask || !includeFrontMostExcludedTask)) {
                iter.remove();
            }
            // Cleared after any non-blacklisted task, whether or not it was removed.
            isFirstValidTask = false;
        }

        if (debug) {
            UpSlideLog.logDebug("SystemServicesProxy", "------------getRecentTasks() END------------");
        }
        // subList returns a view backed by tasks, capped at numTasks entries.
        return tasks.subList(0, Math.min(tasks.size(), numTasks));
    }

    /**
     * Static variant for callers without the singleton; returns the front running task or null.
     */
    public static ActivityManager.RunningTaskInfo getTopRunningTaskFor(Context context) {
        List<ActivityManager.RunningTaskInfo> tasks = context.getSystemService(ActivityManager.class).getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            return tasks.get(0);
        }
        return null;
    }

    /**
     * getRunningTasks(1) fetches only the front task; the result is null when nothing comes back.
     */
    public ActivityManager.RunningTaskInfo getTopRunningTask() {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            return tasks.get(0);
        }
        return null;
    }

    /**
     * Passes no SystemStackInfo, so only the return value of queryStackState is used.
     */
    public boolean isRecentsOnTop() {
        return queryStackState(null);
    }

    /**
     * Scans root tasks on the focused display and keeps the first match of each kind, by activity
     * type and windowing mode, in list order; the else-if chain puts a root task into one slot at
     * most. When systemStackInfo is given, its fields are set from the visible matches; they are
     * only ever set here, never cleared, so a reused object keeps earlier values. Returns true
     * only when the activity-type-3 root task passes isStackOrderValid and its top activity
     * matches the fixed recents package and class check; any exception yields false.
     */
    public boolean queryStackState(SystemStackInfo systemStackInfo) {
        if (activityManagerService == null) return false;
        try {
            List<ActivityTaskManager.RootTaskInfo> stackInfos = activityManagerService.getAllRootTaskInfos();

            ActivityTaskManager.RootTaskInfo recentsStack = null;
            ActivityTaskManager.RootTaskInfo fullscreenStack = null;
            ActivityTaskManager.RootTaskInfo dockedStack = null;
            ActivityTaskManager.RootTaskInfo freeFormStack = null;
            ActivityTaskManager.RootTaskInfo multiWndLauncherStack = null;
            for (int i = 0; i < stackInfos.size(); i++) {
                ActivityTaskManager.RootTaskInfo info = stackInfos.get(i);
                if (info == null)
                    continue;

                // Root tasks on other displays are skipped, so every result describes the focused
                // display only.
                if (info.displayId != displayHelper.getFocusedDisplayId()) {
                    continue;
                }

                WindowConfiguration windowConfiguration = info.configuration.windowConfiguration;
                int activityType = windowConfiguration.getActivityType();
                int windowingMode = windowConfiguration.getWindowingMode();

                if (recentsStack == null && activityType == 2) {
                    recentsStack = info;
                } else if (fullscreenStack == null &&
                        (windowingMode == 1 || windowingMode == 4) && (activityType == 1)) {
                    fullscreenStack = info;
                } else if (multiWndLauncherStack == null &&
                    (activityType == 3)) {
                    multiWndLauncherStack = info;
                } else if (dockedStack == null && 
                        (windowingMode == 3) && (activityType == 1)) {
                    dockedStack = info;
                } else if (freeFormStack == null &&
                    (windowingMode == 5) && (activityType == 1)) {
                    freeFormStack = info;
                }
            }

            // isStackOrderValid treats a missing stack a as valid. So when the focused display has
            // no stack of activity type 2, isHomeStackVisible is still set true, unless the fullscreen
            // stack check fails.
            final boolean recentsVisibleFullscreen = isStackOrderValid(recentsStack, fullscreenStack);
            final boolean recentsVisibleMultiWndLauncher = isStackOrderValid(multiWndLauncherStack, fullscreenStack);

            // Get primary split-screen stack's top activity
            if (systemStackInfo != null && dockedStack != null && dockedStack.visible) {
                ComponentName cmp = dockedStack.topActivity;
                if (cmp != null) {
                    systemStackInfo.primaryStackTopPkg = cmp.getPackageName();
                    systemStackInfo.primaryStackUserId = dockedStack.userId;
                }
            }
            if (systemStackInfo != null && fullscreenStack != null && fullscreenStack.visible) {
                final int lastId = fullscreenStack.childTaskIds.length - 1;
                if (lastId >= 0) {
                    // The fullscreen stack is initially from the bottom. By this assignment, we make
                    // the top task id in the stack.
                    systemStackInfo.fullscreenStackLastTaskId = fullscreenStack.childTaskIds[lastId];
                }
            }
            if (systemStackInfo != null && freeFormStack != null && freeFormStack.visible) {
                systemStackInfo.isFreeFormStackVisible = true;
            }

            // Fill the isHomeStackVisible variable
            if (systemStackInfo != null) {
                systemStackInfo.isHomeStackVisible = recentsVisibleFullscreen;
            }

            ComponentName topActivity = null;
            if (multiWndLauncherStack != null) {
                topActivity = multiWndLauncherStack.topActivity;
            }

            if (systemStackInfo != null && recentsVisibleMultiWndLauncher &&
                    topActivity != null &&
                    topActivity.getPackageName().equals("com.vivo.smartmultiwindow") &&
                    topActivity.getClassName().equals("com.vivo.smartmultiwindow.minilauncher2.Launcher")) {
                systemStackInfo.isMultiWndLauncherVisible = true;
            }

            if (recentsVisibleMultiWndLauncher && topActivity != null && topActivity.getPackageName().equals("com.vivo.upslide") &&
                "com.vivo.upslide.recents.RecentsActivity".contains(topActivity.getClassName())) {
                return true;
            } else {
                return false;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return true if stack a is visible and stack b is not visible above it.
     */
    private boolean isStackOrderValid(ActivityTaskManager.RootTaskInfo a, ActivityTaskManager.RootTaskInfo b) {
        // Starts true, so a null a returns true for any b. Example: a visible at position 2 and b
        // visible at position 5 gives false, while b hidden at position 5 gives true.
        boolean ret = true;
        if (a != null && !a.visible) {
            ret = false;
        }
        if (b != null && a != null) {
            if (b.visible && b.position > a.position) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns WindowManager.DOCKED_INVALID when the window manager call fails.
     */
    public int getDockedStackSide2() {
        int dockedSide = WindowManager.DOCKED_INVALID;
        try {
            dockedSide = WindowManagerGlobal.getWindowManagerService().getDockedStackSide();
        } catch (RemoteException e) {
            UpSlideLog.logWarn("SystemServicesProxy", "Failed to get dock side: " + e);
        }
        return dockedSide;
    }

    /**
     * Asks getRootTaskInfo for windowing mode 3 and activity type 0. Returns null when the service
     * is missing, the call fails or the root task has no top activity.
     */
    public String getPrimaryTopPackage() {
        String topPkg = null;
        if (activityManagerService != null) {
            ActivityTaskManager.RootTaskInfo stack = null;
            try {
                stack = ActivityTaskManager.getService().getRootTaskInfo(3, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            if (stack != null && stack.topActivity != null) {
                topPkg = stack.topActivity.getPackageName();
            }
        }
        return topPkg;
    }

    /**
     * Picks the first root task in windowing mode 4 across all displays, without the
     * focused-display filter that queryStackState uses; only RemoteException is caught.
     */
    public String getSecondaryDockedTopPackage() {
        String topPkg = null;
        if (activityManagerService != null) {
            try {
                List<ActivityTaskManager.RootTaskInfo> stackInfos = activityManagerService.getAllRootTaskInfos();
                ActivityTaskManager.RootTaskInfo infoResult = null;
                for (int i = 0; i < stackInfos.size(); i++) {
                    ActivityTaskManager.RootTaskInfo info = stackInfos.get(i);
                    if (info.configuration.windowConfiguration
                            .getWindowingMode() == 4) {
                        infoResult = info;
                        break;
                    }
                }
                if (infoResult != null && infoResult.topActivity != null) {
                    topPkg = infoResult.topActivity.getPackageName();
                }
            } catch (RemoteException e) {
                UpSlideLog.logError("SystemServicesProxy",
                        "getDockedTaskTopActivityPackageInSecondary error, e = " + e);
            }
        }
        return topPkg;
    }

    /**
     * Same lookup as getPrimaryTopPackage, but returns the whole component, or null.
     */
    public ComponentName getPrimaryTopComponent() {
        ComponentName topActivity = null;
        ActivityTaskManager.RootTaskInfo taskInfo = null;
        if (activityManagerService != null) {
            try {
                taskInfo = ActivityTaskManager.getService().getRootTaskInfo(3, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (taskInfo != null) {
                topActivity = taskInfo.topActivity;
            }
        }
        return topActivity;
    }

    /**
     * Looks up the root task with windowing mode 1 and activity type 0 and returns its top
     * package, or null.
     */
    public String getHomeStackTopPackage() {
        String topPkg = null;
        if (activityManagerService != null) {
            ActivityTaskManager.RootTaskInfo stack = null;
            try {
                stack = ActivityTaskManager.getService().getRootTaskInfo(1, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            if (stack != null && stack.topActivity != null) {
                topPkg = stack.topActivity.getPackageName();
            }
        }
        return topPkg;
    }

    /**
     * Compares the display of the mode-3 root task with the focused display rather than a fixed
     * display id. Returns false when the task is missing or the call fails.
     */
    public boolean isStackOnDefaultDisplay(MutableInt outStackId) {
        boolean result = false;
        if (activityManagerService != null) {
            ActivityTaskManager.RootTaskInfo stack = null;
            try {
                stack = ActivityTaskManager.getService().getRootTaskInfo(3, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            if (stack != null) {
                if (stack.displayId == displayHelper.getFocusedDisplayId()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Never returns null: a failed or empty snapshot yields an empty ThumbnailData.
     */
    public ThumbnailData getTaskThumbnail(int taskId, boolean reducedMinFpsColor) {
        TaskSnapshot snapshot = null;
        try {
            snapshot = ActivityTaskManager.getService().getTaskSnapshot(taskId,
                    reducedMinFpsColor);
        } catch (RemoteException e) {
            UpSlideLog.logDebugWithThrowable("SystemServicesProxy", "Failed to retrieve task snapshot", e);
        }
        return snapshot != null ? new ThumbnailData(snapshot) : new ThumbnailData();
    }

    /**
     * Collects the ids of every snapshot task that t reports as related and hands them to
     * removeTaskAsync, which also decides whether the package is stopped or killed.
     */
    public void removeRelatedTasks(final Context context, final Task t, final StackSnapshot snapshot) {
        List<Integer> taskIds = new ArrayList<>();
        for (Task t2 : snapshot.getTasks()) {
            if (t.isRelatedTo(t2)) {
                taskIds.add(t2.key.id);
            }
        }

        removeTaskAsync(context, t, taskIds);
    }

    /**
     * A hybrid task removes only itself. Otherwise every snapshot task for which
     * isHybridWithoutAppId is true is removed, and t is removed only if it is one of those.
     */
    public void removeTaskOrGroup(final Task t, final StackSnapshot snapshot) {
            if(MiniProgrammerUtils.isHybridTask(t)) {
                removeTask2(t.key.id);
            } else {
                for (Task t2 : snapshot.getTasks()) {
                    if (MiniProgrammerUtils.isHybridWithoutAppId(t2)) {
                        removeTask2(t2.key.id);
                    }
                }
            }
    }

    /**
     * The binder call runs on the background thread's handler, so the caller returns at once and
     * failures are only logged.
     */
    public void removeTask2(final int taskId) {
        if (activityManager == null) return;
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityManager.getService().removeTask(taskId);
                } catch (RemoteException e) {
                    UpSlideLog.logDebugWithThrowable("SystemServicesProxy", "Failed to remove task=" + taskId, e);
                }
            }
        });
    }

    /**
     * The reflective method takes the killProcess flag; when that method is absent, the fallback
     * removeTask call ignores killProcess.
     */
    public void removeTaskById(final int taskId, final boolean killProcess) {
        if (activityManager == null) return;
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both cache fields are written only on the background thread, so the
                    // reflection check runs once per process.
                    if (!removeTaskByIdChecked) {
                        removeTaskByIdChecked = true;
                        hasRemoveTaskByIdMethod = ReflectUtils.hasMethod(ActivityManager
                                        .getService(), "removeTaskByTaskId",
                                new Class[]{int.class, boolean.class});
                    }

                    if (hasRemoveTaskByIdMethod) {
                        boolean success = (boolean) ReflectUtils.invokeMethod(ActivityManager
                                        .getService(), "removeTaskByTaskId",
                                new Class[]{int.class, boolean.class}, taskId, killProcess);
                        UpSlideLog.logInfo("SystemServicesProxy", "removeTask: taskId = " + taskId
                                + ", killProcess=  " + killProcess + ",success =  " + success);
                    } else {
                        ActivityManager.getService().removeTask(taskId);
                        UpSlideLog.logInfo("SystemServicesProxy", "removeTask: taskId = " + taskId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records a data-collection event with the task title on the calling thread, then runs
     * deleteTask on the background thread, where any exception is printed and dropped.
     */
    public void removeTaskAsync(final Context context, final Task t,
                                final List<Integer> taskIds) {
        if (t == null) return;
        UpSlideLog.logDebug("SystemServicesProxy", "deleteTaskAsync >>> packageName = "
                + t.key.getComponent().getPackageName()
                + ", persistentTaskId = " + t.key.id);

        HashMap<String, String> extraValue = new HashMap<String, String>();
        extraValue.clear();
        extraValue.put("applabel", t.title);
        CollectDataHelper.getInstance(SystemServicesProxy.this.context).collect("1063", "10634", extraValue);
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteTask(context, t, taskIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decides how far to go for the task's package, in this order: hidden-app handling, then
     * broadcast-only packages, packages that only lose one task, a force stop for unlocked
     * packages outside the recent-package list, and otherwise task removal plus killing matching
     * processes.
     */
    private void deleteTask(Context context, Task t, List<Integer> taskIds) {
        if (t == null || activityManager == null || packageManager == null) {
            return;
        }
        UpSlideLog.logDebug("SystemServicesProxy", "deleteTask >>> packageName = "
                + t.key.getComponent().getPackageName()
                + ", persistentTaskId = " + t.key.id);
        String pkgName = t.key.getComponent().getPackageName();
        int userId = t.key.userId;
        // Hidden-app state 4 triggers hideApp for the same user before the branches below run.
        if(VHiddenAppHelper.getHiddenAppState(this.context, pkgName, userId) == 4) {
            UpSlideLog.logInfo("SystemServicesProxy", "set hiddenapp pkgName = " + pkgName + " ret = "
                    + VHiddenAppHelper.hideApp(this.context, pkgName, userId));
        }
        // For these two fixed packages only a broadcast to the current user is sent; this method
        // removes no task for them.
        if("com.iqoo.secure".equals(pkgName)) {
            Intent intent = new Intent("intent.action.remove_recent_task");
            context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        } else if ("com.vivo.assistant".equals(pkgName)) {
            Intent intent = new Intent("intent.action.recent_task_removed");
            intent.putExtra("pkg", pkgName);
            context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        } else if ((wallpaperPackage != null && pkgName.equals(wallpaperPackage))
            || (defaultImePackage != null && pkgName.equals(defaultImePackage))
            || (SystemFeatures.isOverseas() && browserPackage.equals(pkgName))) {
            // Live wallpaper, default IME and the overseas browser only lose their task
            try {
                // Only t.key.id is removed here, not the related ids in taskIds, and the package
                // keeps running; errors are swallowed.
                ActivityManager.getService().removeTask(t.key.id);
            } catch (Exception e) {
            }
        } else if (!t.isLocked && !RecentTaskUtils.getRecentPackages().contains(pkgName)) {
            // This branch is reached only for unlocked tasks whose package is not in
            // RecentTaskUtils.getRecentPackages(). The package is force-stopped for its user
            // first, and a failed stop still lets the task removal below run.
            try {
                activityManager.forceStopPackageAsUser(pkgName, userId);
            } catch (Exception e) {
                UpSlideLog.logError("SystemServicesProxy", "forceStopPackage failed!" + e);
            }
            for (int id : taskIds) {
                try {
                    ActivityManager.getService().removeTask(id);
                } catch (RemoteException e) {
                    UpSlideLog.logDebugWithThrowable("SystemServicesProxy", "Failed to remove task=" + id, e);
                }
            }

        } else {
            // This branch covers locked tasks and packages in the recent-package list. Tasks are
            // removed first, then processes may be killed.
            for (int id : taskIds) {
                try {
                    ActivityManager.getService().removeTask(id);
                } catch (RemoteException e) {
                    UpSlideLog.logDebugWithThrowable("SystemServicesProxy", "Failed to remove task=" + id, e);
                }
            }

            try {
                // shouldKillPackage can veto the kill step; the tasks are already gone at this
                // point.
                if (!shouldKillPackage(pkgName)) {
                    return;
                }
                // Application info is fetched for its uid, which is used below to match processes
                // of the right user.
                ApplicationInfo info = packageManager.getApplicationInfoAsUser(pkgName, PackageManager.GET_ACTIVITIES, userId);
                if (info != null) {
                    List<ActivityManager.RunningAppProcessInfo> proAll = activityManager.getRunningAppProcesses();
                    if (proAll != null) {
                        for (android.app.ActivityManager.RunningAppProcessInfo rapi : proAll) {
                            // Reaching the loop means the task is locked or its package is in the
                            // recent-package list. In the latter case only the process named
                            // exactly like the package is killed, and the method returns after the
                            // first such kill.
                            if (RecentTaskUtils.getRecentPackages().contains(pkgName)) {
                                if (!pkgName.equals(rapi.processName) || rapi.pid == -1) {
                                    continue;
                                }
                                UpSlideLog.logDebug("SystemServicesProxy", "Auto start or Command kill app, kill by command, pkg = " + pkgName);
                                // Builds a signal-9 kill for the process; for example, pid 1234
                                // gives "kill -9 1234".
                                String cmd = "kill -9 "+rapi.pid;
                                // When the daemon feature check is true, a different fixed command
                                // string is used instead, with the pid appended after its question
                                // mark.
                                if(SystemFeatures.isVivoDaemon()) {
                                    cmd = "dfC6JoUJJ13J7zj5U5qgCG4HjSvtm5+/88N7NBJ0kPENYogs9etT7iU2VNyUjK6JYLS3wPBiFWMNzUxhZYJDFWKu2fKMdOMPwlLXoKSSpyntWLjeuAp34TQlEm5r6Xqr9yFgA5FNGfBvdcYAiNbw1qNmYyArAC6oBG7vIZA488KYiooOy9iiErj9O/zR1h5wlsbSa+Ru0+X2FQNCzpMykTC6vBjlXzJHTAOoejpxjPwM1cnuMpCmfipJ014zyo/Jl573rpDqaOk0XnNmrR9l1pyofMbGJtO53TuorxyUedEsLi1KXmqN+1QxWzcRol6BSOMRJJwRNraGOjJkcALXBw==?"+rapi.pid;
                                }
                                runKillCommand(cmd);
                                return;
                            } else if (rapi.pkgList == null || !Arrays.asList(rapi.pkgList).contains(pkgName) || rapi.uid != info.uid
                                    || "com.tencent.mm:push".equals(rapi.processName) || rapi.pid == -1) {
                                continue;
                            }
                            // For a locked task outside the recent-package list, each process
                            // whose package list holds the package and whose uid matches is
                            // killed, skipping pid -1 and one fixed process name.
                            UpSlideLog.logDebug("SystemServicesProxy", "killBackgroundProcesses rapi.pid= " + rapi.pid
                                    + ", processName= " + rapi.processName);
                            String cmd = "kill -9 "+rapi.pid;
                            if(SystemFeatures.isVivoDaemon()) {
                                cmd = "dfC6JoUJJ13J7zj5U5qgCG4HjSvtm5+/88N7NBJ0kPENYogs9etT7iU2VNyUjK6JYLS3wPBiFWMNzUxhZYJDFWKu2fKMdOMPwlLXoKSSpyntWLjeuAp34TQlEm5r6Xqr9yFgA5FNGfBvdcYAiNbw1qNmYyArAC6oBG7vIZA488KYiooOy9iiErj9O/zR1h5wlsbSa+Ru0+X2FQNCzpMykTC6vBjlXzJHTAOoejpxjPwM1cnuMpCmfipJ014zyo/Jl573rpDqaOk0XnNmrR9l1pyofMbGJtO53TuorxyUedEsLi1KXmqN+1QxWzcRol6BSOMRJJwRNraGOjJkcALXBw==?"+rapi.pid;
                            }
                            runKillCommand(cmd);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only for one fixed package when the current front task's package is in
     * AppLists.newsAppList; every other package returns true.
     */
    private boolean shouldKillPackage(String pkgName) {
        boolean ret = true;
        if ("com.google.android.youtube".equals(pkgName)) {
            ActivityManager.RunningTaskInfo topTask = getTopRunningTask();
            if (topTask != null && topTask.topActivity != null) {
                String topAppPkg = topTask.topActivity.getPackageName();
                if (AppLists.newsAppList.contains(topAppPkg)) {
                    ret = false;
                    UpSlideLog.logDebug("SystemServicesProxy", "Running App: " + topAppPkg + ",not kill youtube");
                }
            }
        }
        return ret;
    }

    /**
     * Stops the package for the calling user without touching its tasks; exceptions are logged.
     */
    public void forceStopPackage(final String packageName) {
        if (activityManager == null) return;
        try {
            activityManager.forceStopPackage(packageName);
        } catch (Exception e) {
            UpSlideLog.logError("SystemServicesProxy", "forceStopPackage failed!" + e);
        }
    }

    /**
     * Hands the command string to the daemon service looked up by its fixed name and logs its
     * result. Nothing runs when the service is absent.
     */
    private void runKillCommand(String cmd) {
        UpSlideLog.logDebug("SystemServicesProxy", "killProcessUseCmd cmd = " + cmd);
        VivoDmServiceProxy sdaemonService = VivoDmServiceProxy.asInterface(ServiceManager.getService("vivo_daemon.service"));
        if (sdaemonService != null) {
            try {
                UpSlideLog.logDebug("SystemServicesProxy", "run shell sync cmd sucess, result " + sdaemonService.runShell(cmd));
            } catch (Exception e) {
                UpSlideLog.logError("SystemServicesProxy", "run shell cmd failed!" + e);
            }
        } else {
            UpSlideLog.logError("SystemServicesProxy", "Cannot connect to the vivo_daemon.service");
        }
    }

    /**
     * Runs on the utils-package BackgroundExecutor and does nothing until the activity manager
     * reports that the system is ready; remote errors are dropped.
     */
    public void closeSystemDialogs(final String reason) {
        com.vivo.upslide.utils.BackgroundExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
            if (ActivityManagerNative.isSystemReady()) {
                try {
                    activityManagerService.closeSystemDialogs(reason);
                } catch (RemoteException e) {
                }
            }}
        });
    }

    /**
     * Returns false when no KeyguardManager was obtained.
     */
    public boolean isDeviceLocked(int userId) {
        return (keyguardManager == null) ? false : keyguardManager.isDeviceLocked(userId);
    }

    /**
     * Returns false when no KeyguardManager was obtained.
     */
    public boolean isKeyguardLocked() {
        return (keyguardManager == null) ? false : keyguardManager.isKeyguardLocked();
    }

    /**
     * Asks the package manager service with GET_META_DATA; returns null on a remote failure or
     * when the service is missing.
     */
    public ActivityInfo getActivityInfo(ComponentName cn, int userId) {
        ActivityInfo info = null;
        if (packageManagerService != null) {
            try {
                info = packageManagerService.getActivityInfo(cn, PackageManager.GET_META_DATA, userId);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return info;
    }

    /**
     * A null component gives a null package name, which getApplicationInfoForPackage turns into a
     * null result.
     */
    public ApplicationInfo getTaskApplicationInfo(Task.TaskKey taskInfo, int userId) {
        ApplicationInfo info = null;
        if (packageManagerService == null || taskInfo == null) {
            return info;
        }
        String packageName = taskInfo.getComponent() != null ? taskInfo.getComponent().getPackageName() : null;
        info = getApplicationInfoForPackage(packageName, userId);
        return info;
    }

    /**
     * The flags let the lookup also return packages marked uninstalled and disabled components for
     * that user. Empty names and lookup errors give null.
     */
    public ApplicationInfo getApplicationInfoForPackage(String packageName, int userId) {
        ApplicationInfo info = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                info = packageManager.getApplicationInfoAsUser(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Returns the badged activity label, agnostic of the current running Recents user.
     */
    public String getActivityLabel(ActivityInfo info, int userId) {
        // One fixed package gets a fixed label. Every other activity gets its loaded label, badged
        // when userId is not this process's user.
        String result;
        if (packageManager == null) {
            return null;
        }
        if ("com.google.android.googlequicksearchbox".equals(info.packageName)) {
            result = "Google";
        } else {
            result = info.loadLabel(packageManager).toString();
            result = getBadgedLabel(result, userId);
        }
        return result;
    }

    /**
     * Returns the badged application label, agnostic of the current running Recents user.
     */
    public String getApplicationLabel(ApplicationInfo info, int userId) {
        // The loaded label is badged for users other than this process's user by getBadgedLabel.
        if (packageManager == null) {
            return null;
        }
        String label = info.loadLabel(packageManager).toString();
        label = getBadgedLabel(label, userId);
        return label;
    }

    /**
     * Returns the application icon for the application info and user, falling back to the
     * default icon.
     */
    public Drawable getAppIcon(ApplicationInfo info, int userId) {
        // Falls back to defaultIcon when info is null, the drawable can't be loaded, the app's
        // resources can't be read or the icon id is 0. System icons and icons for the
        // clone-profile user are used as they are; overseas builds may apply the icon theme for
        // listed packages; all others are redrawn by createIconBitmap2.
        Drawable icon = null;
        if (info == null) {
            icon = defaultIcon;
        } else {
            Drawable originDrawable = getAppIconDrawable(info, userId);
            ImageUtil.getInstance(context);
            Resources resources = null;
            try {
                resources = packageManager.getResourcesForApplication(info);
            } catch (Exception e) {
            }
            int resourcesId = info.icon;
            if (originDrawable == null || resources == null || resourcesId == 0) {
                icon = defaultIcon;
            } else {
                try {
                    if (VivoTheme.isSystemIcon(resources, resourcesId) ||
                            userId == doubleAppUserId) {
                        // This path casts to BitmapDrawable. Any other drawable type throws and
                        // lands in the catch below, which gives defaultIcon.
                        Bitmap src = ((BitmapDrawable) originDrawable).getBitmap();
                        if (grayscaleIcons) {
                            src = IconBitmapUtils.trimBorder(src);
                        }
                        return new BitmapDrawable(context.getResources(), src);
                    } else {
                        if (SystemFeatures.isOverseas()) {
                            // The theme is applied only when the theme loads and the package is in
                            // the AppLists list; that result skips border trimming.
                            if (ThemeIconManager.getInstance(context).ensureThemeLoaded()
                                    && AppLists.containsGoogleApp(info.packageName)) {
                                return ThemeIconManager.getInstance(context).applyIconTheme(
                                        originDrawable);
                            }
                        }
                        Bitmap bitmap = IconBitmapUtils.createIconBitmap2(context, originDrawable,
                                resources, resourcesId, false);
                        if (grayscaleIcons) {
                            bitmap = IconBitmapUtils.trimBorder(bitmap);
                        }
                        return new BitmapDrawable(context.getResources(), bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    icon = defaultIcon;
                }
            }
        }
        return icon;
    }

    /**
     * Redraws the task description's icon. Returns null when the description is null or the redraw
     * throws.
     */
    public Drawable getTaskDescriptionIcon(ActivityManager.TaskDescription taskDescription) {
        Drawable taskDescriptionIcon = null;
        if (taskDescription != null) {
            try {
                Bitmap icn = IconBitmapUtils.createRedrawIconBitmap2(context,
                        new BitmapDrawable(context.getResources(), taskDescription.getIcon()), false);
                taskDescriptionIcon = new BitmapDrawable(context.getResources(), icn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return taskDescriptionIcon;
    }

    public Drawable getDefaultIcon() {
        // Reloads the framework default icon if the cached one is null.
        if (defaultIcon == null) {
            defaultIcon = loadDefaultIcon();
        }
        return defaultIcon;
    }

    /**
     * Loads the framework default app icon at the display's density.
     */
    private static Drawable loadDefaultIcon() {
        Resources resources = Resources.getSystem();
        return resources.getDrawableForDensity(com.android.internal.R.mipmap.sym_def_app_icon,
                resources.getDisplayMetrics().densityDpi, null);
    }

    /**
     * Returns the badged application icon for the application info and user, agnostic of the
     * current running Recents user.
     */
    public Drawable getAppIconDrawable(ApplicationInfo info, int userId) {
        // Returns null only when packageManager is missing; otherwise the loaded icon, badged for
        // other users.
        Drawable icon = null;
        if (packageManager == null) {
            return null;
        }
        Drawable loadedIcon = info.loadIcon(packageManager);
        icon = getBadgedIcon(loadedIcon, userId);
        return icon;
    }

    /**
     * Returns the badged icon given an app icon drawable and user, agnostic of the
     * current running Recents user.
     */
    private Drawable getBadgedIcon(Drawable appIcon, int userId) {
        // Only users other than this process's user get a badge; a failing badge call returns the
        // plain icon.
        try {
            if (userId != UserHandle.myUserId()) {
                appIcon = packageManager.getUserBadgedIcon(appIcon, new UserHandle(
                        userId));
            }
        } catch (Exception e) {
            UpSlideLog.logError("SystemServicesProxy", "getBadgedIcon error, e = " + e);
        }
        return appIcon;
    }

    /**
     * Returns the badged label given a label and user id.
     */
    private String getBadgedLabel(String label, int userId) {
        // Same rule as getBadgedIcon, but errors are not caught here.
        if (userId != UserHandle.myUserId()) {
            label = packageManager.getUserBadgedLabel(label, new UserHandle(userId)).toString();
        }
        return label;
    }

    /**
     * Returns whether the device is in lock task mode.
     */
    public boolean isInLockTaskMode() {
        // Returns false when the service is missing or the call fails.
        boolean result = false;
        if (activityManagerService != null) {
            try {
                result = activityManagerService.isInLockTaskMode();
            } catch (RemoteException e) {
                // Nothing
            }
        }
        return result;
    }

    /**
     * Remote failures are only logged, and nothing happens when the service is missing.
     */
    public void startLockTaskMode(int taskId) {
        if (activityManagerService != null) {
            try {
                activityManagerService.startSystemLockTaskMode(taskId);
            } catch (RemoteException e) {
                UpSlideLog.logWarn("SystemServicesProxy", "Unable to reach activity manager" + e);
            }
        }
    }

    public void stopLockTaskMode() {
        if (activityManagerService != null) {
            try {
                // The lock-to-app policy is disabled only after the stop call succeeds; a
                // RemoteException skips it.
                ActivityTaskManager.getService().stopSystemLockTaskMode();

                if (RecentsManager.getRecentsPolicyHelper() != null) {
                    RecentsManager.getRecentsPolicyHelper().disableLockToApp();
                }
            } catch (RemoteException e) {
                UpSlideLog.logWarn("SystemServicesProxy", "Unable to reach activity manager" + e);
            }
        }
    }

    /**
     * Returns 0 when the setting is missing.
     */
    public int getSystemSettingInt(Context context, String constantValue) {
        return Settings.System.getInt(context.getContentResolver(), constantValue, 0);
    }

    /**
     * Returns the x of the smallest size from getCurrentSizeRange, which does not change with
     * rotation; returns 0 when no display is focused.
     */
    public int getDisplayWidth() {
        Display display = displayHelper.getFocusedDisplay();
        if (display == null) return 0;
        Point point = new Point();
        Point point2 = new Point();
        display.getCurrentSizeRange(point, point2);
        return point.x;
    }

    /**
     * The screen's area in display pixels, the part of the blurred wallpaper that recents shows.
     */
    public Rect getCropInScreen() {
        DimenUtils dimenUtils = DimenUtils.getInstance(context);
        return new Rect(0, 0, dimenUtils.getDisplayWidth(), dimenUtils.getDisplayHeight());
    }

    /**
     * Tries the root task with windowing mode 0 and activity type 3, then windowing mode 1 and
     * activity type 1. An empty Rect comes back when neither exists or any error occurs.
     */
    public Rect getStackBounds() {
        Rect bounds = new Rect();

        if (activityManagerService != null) {
            try {
                ActivityTaskManager.RootTaskInfo mainStackInfo = ActivityTaskManager.getService().getRootTaskInfo(0, 3);

                if (mainStackInfo == null) {
                    mainStackInfo = ActivityTaskManager.getService().getRootTaskInfo(1, 1);
                }
                if (mainStackInfo != null) {
                    bounds.set(mainStackInfo.bounds);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                // ignored
            }
        }
        return bounds;
    }

    /**
     * Starts the intent as the current user on the executor; the options become a Bundle, or null.
     */
    public void startActivityAsUser(final Intent intent, final ActivityOptions options) {
        executor.submitTask(() -> {
            context.startActivityAsUser(intent, options != null ? options.toBundle() : null,
                    UserHandle.CURRENT);
        });
    }

    /**
     * Runs on the executor. When launchOptions is non-null, it is the same object that gets the
     * windowing mode and display id set, so the caller's options change. If
     * startActivityFromRecents throws, the base intent is started with launchOptions instead, or
     * with no options if none were given.
     */
    public void launchRecentTask(final Context context, final Task.TaskKey taskInfo,
                                 final String label, final ActivityOptions launchOptions) {
        executor.submitTask(new Runnable() {
            @Override
            public void run() {
            if (activityManagerService != null) {
                try {
                    ActivityOptions options = launchOptions;
                    // Split-screen primary tasks are launched into split-screen secondary mode
                    if (taskInfo.windowingMode == 3) {
                        if (options == null) {
                            options = ActivityOptions.makeBasic();
                        }
                        options.setLaunchWindowingMode(4);
                    }

                    if (options == null) {
                            options = ActivityOptions.makeBasic();
                    }

                    // The display id is set only when a secondary display exists; otherwise the
                    // system picks the display.
                    if (displayHelper.isSecondaryDisplayPresent()) {
                        options.setLaunchDisplayId(displayHelper.getFocusedDisplayId());
                    }

                    activityManagerService.startActivityFromRecents(taskInfo.id,
                            options.toBundle());
                } catch (Exception e) {
                    UpSlideLog.logError("SystemServicesProxy",
                            context.getString(R.string.recents_launch_error_message, label), e);

                    // Fall back to starting the task's base intent
                    startTaskFallback(context, taskInfo, launchOptions);
                }
            }}
        });
    }

    /**
     * Copies the base intent so the task's own Intent object is left as it is, then adds the
     * new-task, single-top and reset-if-needed flags. Failures are printed.
     */
    private void startTaskFallback(Context context, final Task.TaskKey taskInfo,
                                   ActivityOptions launchOptions) {
        try {
            Intent intent = new Intent(taskInfo.baseIntent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent, launchOptions == null ? null : launchOptions.toBundle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Callbacks are kept only when the service exists. The system listener is registered on the
     * first add, and a failed registration leaves the callback in the list with no events
     * arriving.
     */
    public void addTaskStackListener(TaskStackCallback callback) {
        if (activityManagerService != null) {
            callbacks.add(callback);
            if (callbacks.size() == 1) {
                try {
                    activityManagerService.registerTaskStackListener(taskStackListener);
                } catch (Exception e) {
                    UpSlideLog.logDebugWithThrowable("SystemServicesProxy", "Failed to call registerTaskStackListener", e);
                }
            }
        }
    }

    /**
     * Delegates to the focused display's rotation.
     */
    public int getDisplayRotation() {
        return displayHelper.getFocusedRotation();
    }

    /**
     * Goes through getInstance and returns null for a null name, missing app info or an icon that
     * is not a BitmapDrawable.
     */
    public Bitmap getAppIconBitmap(String packageName, int userId) {
        if (packageName == null) {
            return null;
        }
        SystemServicesProxy ssp = SystemServicesProxy.getInstance(context);
        ApplicationInfo appInfo = ssp.getApplicationInfoForPackage(packageName, userId);
        if (appInfo == null) {
            return null;
        }
        Drawable appIcon = ssp.getAppIcon(appInfo, userId);
        return (appIcon instanceof BitmapDrawable) ?
                ((BitmapDrawable) appIcon).getBitmap() : null;
    }

    /**
     * Calls a Window method by reflection; when the method doesn't exist, the exception is logged
     * at info level and nothing changes.
     */
    public static void setHomeIndicatorState(Window window, int state){
        try {
            UpSlideLog.logDebug("SystemServicesProxy", "setHomeIndicatorState >> type = " + state);
            Class<?> popClass = Class.forName("android.view.Window");
            Method method = popClass.getDeclaredMethod("setHomeIndicatorState", int.class);
            method.invoke(window, state);
        } catch (Exception e) {
            UpSlideLog.logInfo("SystemServicesProxy", "setHomeIndicatorState e = " + e.toString());
        }
    }

    /**
     * True only while the call state is ringing.
     */
    public boolean isPhoneRinging() {
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Calls forceHideNavBar on the window manager binder by reflection, passing this process's
     * application thread token; any failure is printed.
     */
    public static void setNavigationBarHidden(boolean hide) {
        UpSlideLog.logDebug("SystemServicesProxy", "changeNavigationBarState >> hide = " + hide);
        IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));

        try {
            Method method = windowManager.getClass().getMethod("forceHideNavBar", new Class[]{IBinder.class, boolean.class});
            method.invoke(windowManager, ActivityThread.currentActivityThread().getApplicationThread(), hide);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by BootCompletedReceiver: the wallpaper and the default input method are settled once
     * the boot completes, so both packages are read again.
     */
    public void onBootCompleted() {
        loadWallpaperPackage();
        loadDefaultImePackage();
    }

    /**
     * Runs on the executor. A null WallpaperInfo or ServiceInfo leaves the previous package and
     * process values in place.
     */
    public void loadWallpaperPackage() {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                WallpaperInfo info = wallpaperManager.getWallpaperInfo();
                if (info != null) {
                    ServiceInfo serviceInfo = info.getServiceInfo();
                    if (serviceInfo != null) {
                        wallpaperPackage = serviceInfo.packageName;
                        wallpaperProcessName = serviceInfo.processName;
                        UpSlideLog.logDebug("SystemServicesProxy", "wall paper pkg name is : " + wallpaperPackage + " ; process name is : " + wallpaperProcessName);
                    }
                }
            }
        });
    }

    /**
     * The setting holds a component string; for example, "com.example.ime/.Ime" gives
     * "com.example.ime". A null setting keeps the previous value.
     */
    public void loadDefaultImePackage() {
        String defaultIme = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultIme != null) {
            defaultImePackage = defaultIme.split("/")[0];
            UpSlideLog.logDebug("SystemServicesProxy", "mDefaultImePkgName changed pkg name is : " + defaultImePackage);
        }

    }

    /**
     * Exact match against blackList entries, whereas getRecentTasks2 tests each entry against both
     * class and package names.
     */
    public boolean isInBlacklist(String pkg) {
        return blackList.contains(pkg);
    }

    /**
     * Uses the view's window token with no flags; does nothing when the manager is missing.
     */
    public void hideKeyboard(View v) {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
