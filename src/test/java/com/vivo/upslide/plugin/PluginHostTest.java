package com.vivo.upslide.plugin;

import static com.vivo.upslide.progress.PanelHarness.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.vivo.shortcutcenter.plugin.upslide.ShortcutPlugin;
import com.vivo.upslide.progress.PanelHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    private static final String PLUGIN = "com.vivo.shortcutcenter";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pluginIsLoadedAndFollowsItsBroadcastsAndPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLUGIN;
        info.applicationInfo.sourceDir = "/data/app/" + PLUGIN + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        ShortcutPlugin.calls.clear();

        PanelHarness.start();
        assertTrue(ShortcutPlugin.calls.containsAll(java.util.Arrays.asList("create", "start")));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_DISMISS_KEYGUARD"));
        idleFor(100);
        assertTrue(ShortcutPlugin.calls.contains("state 42"));

        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_SHORTCUT_PANEL")
                .putExtra("data", false));
        idleFor(2000);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("shortcut_center_expanded", true));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PLUGIN)));
        idleFor(600);
        assertEquals("destroy", ShortcutPlugin.calls.get(ShortcutPlugin.calls.size() - 1));
    }
}
