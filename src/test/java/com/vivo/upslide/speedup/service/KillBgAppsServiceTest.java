package com.vivo.upslide.speedup.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.HandlerThread;

import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.speedup.core.SpeedUpManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class KillBgAppsServiceTest {

    @Before
    public void freshSingletons() {
        // The program's singletons outlive a test; this test needs them built on its application.
        ReflectionHelpers.setStaticField(SpeedUpManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RecentsManager.class, "instance", null);
    }

    @Test
    public void clearAllStopsBackgroundAppsExceptLockedOnesAndReportsTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.example.locked", 10050);
        install(app, "com.example.background", 10051);
        // The device's launcher.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.bbk.launcher2";
        launcher.activityInfo.processName = "com.bbk.launcher2";
        launcher.activityInfo.name = "com.bbk.launcher2.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(
                process("com.example.locked", 10050), process("com.example.background", 10051)));

        RecentsManager.getInstance(app);
        // The user locked one app in recents (WhiteListHelper's row).
        ContentValues values = new ContentValues();
        values.put("pkgname", "com.example.locked");
        values.put("proname", "com.example.locked");
        values.put("app_type", 0);
        app.getContentResolver().insert(
                Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"), values);
        idleThread("observeDbThread");

        // Clear all from recents: the request as SpeedUpHelper.launchSpeedUp sends it.
        Intent request = new Intent("com.android.KILL_BG_APPS_SERVICE");
        request.setPackage("com.vivo.upslide");
        request.putExtra("PKGNAME", "com.vivo.upslide");
        request.putExtra("INCLUDEWHITE", false);
        request.putStringArrayListExtra("reserve_pkgs", new ArrayList<String>());
        Robolectric.buildService(KillBgAppsService.class, request).create().startCommand(0, 1);

        Intent done = awaitBroadcast(app, "bbk.intent.action.KILL_ALL_APPS_DONE");
        assertNotNull(done);
        assertTrue(done.hasExtra("releaseRam"));
        assertEquals("com.vivo.upslide", done.getStringExtra("PKGNAME"));
        assertNotNull(awaitBroadcast(app, "bbk.intent.action.KILL_ALL_APPS_START"));
        assertTrue(shadowOf(am).isPackageForceStoppedAsUser("com.example.background", 0));
        assertFalse(shadowOf(am).isPackageForceStoppedAsUser("com.example.locked", 0));
    }

    private static void install(Application app, String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static ActivityManager.RunningAppProcessInfo process(String pkg, int uid) {
        ActivityManager.RunningAppProcessInfo p =
                new ActivityManager.RunningAppProcessInfo(pkg, uid - 10000, new String[]{pkg});
        p.uid = uid;
        return p;
    }

    /** Lets the named worker thread of the program run what it has queued within 200 ms. */
    private static void idleThread(String name) {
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
