package com.vivo.upslide.speedup.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.HandlerThread;

import com.vivo.upslide.qs.tiles.TileTestSupport;
import com.vivo.upslide.recents.RecentsHost;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.speedup.core.SpeedUpManager;
import com.vivo.upslide.speedup.models.RunningAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = TileTestSupport.TextToastHost.class)
public class KillBgAppsServiceTest {

    @Test
    public void clearAllStopsBackgroundAppsExceptLockedAndFrontOnesAndReportsTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system: recents as the activity manager holds them, the user in one app.
        RecentsHost host = RecentsHost.start(app);
        host.bringToFront(app, host.addTask(app, 7, "com.example.front", "Front"));
        install(app, "com.example.locked", 10050);
        install(app, "com.example.background", 10051);
        launcher(app);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.locked", 10050),
                process("com.example.background", 10051), process("com.example.front", 10052)));

        // The user locked one app in recents (WhiteListHelper's row).
        lockInWhitelist(app, "com.example.locked");

        // Clear all: the helper asks for the service, and the host starts it.
        RecentsManager.getSpeedUpHelper().launchSpeedUp(null, true, false);
        Intent request = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            request = "com.android.KILL_BG_APPS_SERVICE".equals(started.getAction()) ? started : request;
        }
        assertNotNull(request);
        ShadowLog.clear();
        Robolectric.buildService(KillBgAppsService.class, request).create().startCommand(0, 1);

        Intent done = awaitBroadcast(app, "bbk.intent.action.KILL_ALL_APPS_DONE");
        assertNotNull(done);
        assertTrue(done.hasExtra("releaseRam"));
        assertEquals("com.vivo.upslide", done.getStringExtra("PKGNAME"));
        assertNotNull(awaitBroadcast(app, "bbk.intent.action.KILL_ALL_APPS_START"));
        assertTrue(shadowOf(am).isPackageForceStoppedAsUser("com.example.background", 0));
        assertFalse(shadowOf(am).isPackageForceStoppedAsUser("com.example.locked", 0));
        assertFalse(shadowOf(am).isPackageForceStoppedAsUser("com.example.front", 0));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VivoCollectData")) {
            reported |= item.msg.contains("event=1066 label=106634");
        }
        assertTrue(reported);

        // The helper hears the result and is ready for the next clear.
        RecentsHost.idle();
        assertFalse(RecentsManager.getSpeedUpHelper().isInProgress());
    }

    @Test
    public void aRequestThatComesDuringAPassKeepsItsReservedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost.start(app);
        launcher(app);
        install(app, "com.example.kept", 10070);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.kept", 10070)));

        // Two callers ask one after the other, and each keeps the same app.
        KillBgAppsService service = Robolectric.buildService(KillBgAppsService.class).create().get();
        for (String caller : new String[]{"com.example.first", "com.example.second"}) {
            service.onStartCommand(new Intent("com.android.KILL_BG_APPS_SERVICE").putExtra("PKGNAME", caller)
                    .putStringArrayListExtra("reserve_pkgs", new ArrayList<>(Arrays.asList("com.example.kept"))), 0, 1);
        }
        // The one done report follows both passes on the worker.
        assertNotNull(awaitBroadcast(app, "bbk.intent.action.KILL_ALL_APPS_DONE"));
        assertFalse(shadowOf(am).isPackageForceStoppedAsUser("com.example.kept", 0));
    }

    @Test
    public void backgroundAppsAreChosenByUserWhitelistAndTask() {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost.start(app);
        launcher(app);
        String[] pkgs = {"com.android.phone", "com.example.locked", "com.example.task",
                "com.example.clone", "com.example.plain"};
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < pkgs.length; i++) {
            install(app, pkgs[i], 10060 + i);
            processes.add(process(pkgs[i], i == 0 ? 1001 : 10060 + i));
        }
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(processes);
        // A task of the owner, and one of the clone-app user 999 (task ids are not per user).
        shadowOf(am).setTasks(Arrays.asList(task(21, "com.example.task", 0), task(22, "com.example.clone", 999)));
        SpeedUpManager manager = SpeedUpManager.getInstance(app);
        lockInWhitelist(app, "com.example.locked");

        ArrayList<RunningAppInfo> apps = new ArrayList<>();
        manager.computeReleasableMemory(false, "com.vivo.upslide", apps);
        Map<String, RunningAppInfo> chosen = new HashMap<>();
        for (RunningAppInfo info : apps) {
            chosen.put(info.packageName, info);
        }
        assertEquals(new HashSet<>(Arrays.asList("com.example.task", "com.example.clone", "com.example.plain")),
                chosen.keySet());
        assertTrue(chosen.get("com.example.task").isForeground);
        assertEquals(21, chosen.get("com.example.task").taskInfo.taskId);
        assertFalse("the owner's copy has no task", chosen.get("com.example.clone").isForeground);

        apps.clear();
        manager.computeReleasableMemory(true, "com.vivo.upslide", apps);
        assertEquals(4, apps.size());
    }

    @Test
    public void appsWithTasksComeFirst() {
        ArrayList<RunningAppInfo> apps = new ArrayList<>();
        for (boolean foreground : new boolean[]{false, false, true, false, true}) {
            RunningAppInfo info = new RunningAppInfo();
            info.packageName = "app" + apps.size();
            info.isForeground = foreground;
            apps.add(info);
        }
        SpeedUpManager.sortByForeground(apps);
        StringBuilder order = new StringBuilder();
        for (RunningAppInfo info : apps) {
            order.append(info.packageName).append(' ');
        }
        assertEquals("app2 app4 app0 app1 app3 ", order.toString());
    }

    /** Stores the app's row as WhiteListHelper does, and lets the manager's observer read it. */
    private static void lockInWhitelist(Application app, String pkg) {
        ContentValues values = new ContentValues();
        values.put("pkgname", pkg);
        values.put("proname", pkg);
        values.put("app_type", 0);
        app.getContentResolver().insert(
                Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"), values);
        idleThread("observeDbThread");
    }

    private static ActivityManager.RunningTaskInfo task(int id, String pkg, int userId) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.id = id;
        t.taskId = id;
        t.userId = userId;
        t.baseActivity = new ComponentName(pkg, pkg + ".Main");
        t.topActivity = t.baseActivity;
        return t;
    }

    /** The device's launcher. */
    static void launcher(Application app) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.bbk.launcher2";
        launcher.activityInfo.processName = "com.bbk.launcher2";
        launcher.activityInfo.name = "com.bbk.launcher2.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
    }

    static void install(Application app, String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static ActivityManager.RunningAppProcessInfo process(String pkg, int uid) {
        ActivityManager.RunningAppProcessInfo p =
                new ActivityManager.RunningAppProcessInfo(pkg, uid - 10000, new String[]{pkg});
        p.uid = uid;
        return p;
    }

    /** Lets the named worker thread of the program run what it has queued within 200 ms. */
    static void idleThread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && name.equals(t.getName())) {
                shadowOf(((HandlerThread) t).getLooper()).idleFor(Duration.ofMillis(200));
            }
        }
    }

    private static Intent awaitBroadcast(Application app, String action) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
