package com.vivo.upslide.plugin;

import static com.vivo.upslide.progress.PanelHarness.find;
import static com.vivo.upslide.progress.PanelHarness.findType;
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
import android.view.View;

import com.vivo.shortcutcenter.plugin.upslide.ShortcutPlugin;
import com.vivo.upslide.R;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.shortcuts.ui.ShortcutCenterLayout;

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

        PanelHarness panel = PanelHarness.start();
        assertTrue(ShortcutPlugin.calls.containsAll(java.util.Arrays.asList("create", "start")));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        View newDot = find(findType(panel.panel, ShortcutCenterLayout.class), R.id.shortcut_setting_new);
        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_TIPS")
                .putExtra("data", false));
        assertEquals(View.GONE, newDot.getVisibility());
        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_TIPS")
                .putExtra("data", true));
        assertEquals(View.VISIBLE, newDot.getVisibility());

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
