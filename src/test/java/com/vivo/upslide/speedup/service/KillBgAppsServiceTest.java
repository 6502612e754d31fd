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

import com.vivo.upslide.recents.RecentsHost;
import com.vivo.upslide.recents.RecentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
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
        ContentValues values = new ContentValues();
        values.put("pkgname", "com.example.locked");
        values.put("proname", "com.example.locked");
        values.put("app_type", 0);
        app.getContentResolver().insert(
                Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"), values);
        RecentsHost.idle();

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
