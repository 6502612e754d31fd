package com.vivo.upslide.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.vivo.upslide.R;
import com.vivo.upslide.recents.settings.RecentSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The recents privacy settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecentSettingsActivityTest {
    @After
    public void tearDown() {
        RecentsHost.tearDown();
    }


    @Test
    public void theSwitchesWriteThePrivacySettingsAndTheAppList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost.start(app);
        installLauncherApp(app, "com.example.bank", "Bank");
        ActivityController<RecentSettingsActivity> controller =
                Robolectric.buildActivity(RecentSettingsActivity.class).setup();
        ListView list = controller.get().getListView();
        // The app rows come from a background load.
        RecentsActivityTest.waitFor(() -> list.getAdapter().getCount() == 4);

        // Rows: spacer, privacy switch, dynamic switch, then the apps.
        row(list, 2).findViewById(R.id.cb).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(),
                "recent_dynamic_privacy_setting", 1));
        row(list, 3).findViewById(R.id.cb).performClick();
        row(list, 1).findViewById(R.id.cb).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(),
                "recent_privacy_setting", 1));

        controller.pause();
        SharedPreferences prefs = app.getSharedPreferences("upslide_self_privacy_apps", 0);
        assertTrue(prefs.getAll().containsValue("com.example.bank"));
    }

    @Test
    public void appsInstalledTogetherAllJoinTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecentsHost.start(app);
        installLauncherApp(app, "com.example.bank", "Bank");
        RecentSettingsActivity activity = Robolectric.buildActivity(RecentSettingsActivity.class).setup().get();
        ListView list = activity.getListView();
        RecentsActivityTest.waitFor(() -> list.getAdapter().getCount() == 4);
        // Robolectric hands the clone user's receiver every user's broadcasts; a device does not.
        Object settings = ReflectionHelpers.getField(activity, "settingsManager");
        app.unregisterReceiver(ReflectionHelpers.getField(settings, "mDuplicateAppReceiver"));

        // Both installs arrive before the screen handles the first.
        installLauncherApp(app, "com.example.mail", "Mail");
        installLauncherApp(app, "com.example.maps", "Maps");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mail")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        RecentsActivityTest.waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals(6, list.getAdapter().getCount());
    }

    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void installLauncherApp(Application app, String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        ri.activityInfo.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, ri);
    }
}
