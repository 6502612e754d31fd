package com.vivo.upslide.recents;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.os.Looper;

import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.gesture.SideGestureHelper;
import com.vivo.upslide.navigation.home.HomeAnimController;
import com.vivo.upslide.navigation.home.HomeGestureHelper;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.navigation.home.RecentsWindowController;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.icon_recents.IconRecentsItemPool;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.speedup.core.SpeedUpManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the system's activity manager for the recents tests: it holds the recent tasks, and
 * records the tasks started from recents and removed.
 */
public class RecentsHost {
    final List<ActivityManager.RecentTaskInfo> recents = new ArrayList<>();
    final List<Integer> started = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> removed = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> pinned = Collections.synchronizedList(new ArrayList<>());
    final List<ActivityTaskManager.RootTaskInfo> rootTasks = new ArrayList<>();

    /** Fresh program singletons, then RecentsManager as UpSlideHelper creates it. */
    public static RecentsHost start(Application app) {
        RecentsHost host = reset();
        host.attach(app);
        return host;
    }

    /** The program's singletons outlive a test; each test starts a fresh program. */
    static RecentsHost reset() {
        for (Class<?> c : new Class<?>[]{RecentsManager.class, SpeedUpManager.class,
                WhiteListHelper.class, IconRecentsItemPool.class, NavigationConfiguration.class,
                SideSlideController.class, HomeNavigationHelper.class, HomeGestureHelper.class,
                SideGestureHelper.class, HomeAnimController.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        for (Class<?> c : new Class<?>[]{SystemServicesProxy.class, RecentsViewController.class,
                RecentsWindowController.class, DisplayUtils.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "sDefaultBus", null);
        ReflectionHelpers.setStaticField(RecentsImpl.class, "lastShowTime", -1L);
        ReflectionHelpers.setStaticField(RecentsManager.class, "recentsActivityStopped", true);
        return new RecentsHost();
    }

    /**
     * Takes the shared recents view out of this test's windows while they are alive, and drops
     * the singletons that hold it, so a later test does not detach it from a dead host.
     */
    static void tearDown() {
        RecentsViewController controller =
                ReflectionHelpers.getStaticField(RecentsViewController.class, "sInstance");
        if (controller != null && controller.getRecentsView().getParent() != null) {
            ((android.view.ViewGroup) controller.getRecentsView().getParent())
                    .removeView(controller.getRecentsView());
        }
        ReflectionHelpers.setStaticField(RecentsViewController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RecentsWindowController.class, "sInstance", null);
    }

    /** Becomes the activity manager of the program's SystemServicesProxy. */
    void attach(Application app) {
        RecentsHost host = this;
        IActivityManager am = (IActivityManager) Proxy.newProxyInstance(
                IActivityManager.class.getClassLoader(), new Class<?>[]{IActivityManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRecentTasks":
                            return new ParceledListSlice<>(new ArrayList<>(host.recents));
                        case "startActivityFromRecents":
                            host.started.add((Integer) args[0]);
                            return 0;
                        case "removeTask":
                            host.removed.add((Integer) args[0]);
                            return true;
                        case "startSystemLockTaskMode":
                            host.pinned.add((Integer) args[0]);
                            return null;
                        case "getAllRootTaskInfos":
                            return new ArrayList<>(host.rootTasks);
                        default:
                            Class<?> t = method.getReturnType();
                            return t == boolean.class ? false : t == int.class ? 0 : null;
                    }
                });
        RecentsManager.getInstance(app);
        ReflectionHelpers.setField(SystemServicesProxy.getInstance(app), "activityManagerService", am);
    }

    /** A recent task of an installed app, newest added last. */
    public ActivityManager.RecentTaskInfo addTask(Application app, int id, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RecentTaskInfo t = new ActivityManager.RecentTaskInfo();
        t.id = id;
        t.persistentId = id;
        t.taskId = id;
        t.affiliatedTaskId = id;
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        t.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(cn);
        t.realActivity = cn;
        t.topActivity = cn;
        t.baseActivity = cn;
        t.configuration.windowConfiguration.setWindowingMode(1);
        t.supportsMultiWindow = true;
        t.isResizeable = true;
        // The system lists the newest task first.
        recents.add(0, t);
        return t;
    }

    /** The task runs in front, above home: the user was in this app. */
    public void bringToFront(Application app, ActivityManager.RecentTaskInfo task) {
        ActivityTaskManager.RootTaskInfo home = new ActivityTaskManager.RootTaskInfo();
        home.configuration.windowConfiguration.setActivityType(2);
        home.visible = true;
        home.position = 0;
        ActivityTaskManager.RootTaskInfo front = new ActivityTaskManager.RootTaskInfo();
        front.configuration.windowConfiguration.setActivityType(1);
        front.configuration.windowConfiguration.setWindowingMode(1);
        front.visible = true;
        front.position = 1;
        front.childTaskIds = new int[]{task.persistentId};
        front.topActivity = task.topActivity;
        rootTasks.add(home);
        rootTasks.add(front);
        ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
        running.id = task.persistentId;
        running.taskId = task.persistentId;
        running.baseActivity = task.baseActivity;
        running.topActivity = task.topActivity;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(running));
    }

    /** Runs what the program queued on the main looper and its worker threads. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            for (Thread th : Thread.getAllStackTraces().keySet()) {
                if (th instanceof android.os.HandlerThread && ((android.os.HandlerThread) th).getLooper() != null) {
                    ShadowLooper l = shadowOf(((android.os.HandlerThread) th).getLooper());
                    l.idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
