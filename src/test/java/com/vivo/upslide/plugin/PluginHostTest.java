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
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.internal.statusbar.StatusBarIcon;
import com.vivo.shortcutcenter.plugin.upslide.ShortcutPlugin;
import com.vivo.upslide.ICallback;
import com.vivo.upslide.ISystemUIService;
import com.vivo.upslide.IUpSlideService;
import com.vivo.upslide.R;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.shortcuts.ui.ShortcutCenterLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    private static final String PLUGIN = "com.vivo.shortcutcenter";
    private final Application app = RuntimeEnvironment.getApplication();

    private final List<ICallback> keyguardCallbacks = new ArrayList<>();
    private final List<Intent> startedIntents = new ArrayList<>();

    /** The system UI's side: keeps what it must run or start once the keyguard is dismissed. */
    private final ISystemUIService.Stub systemUi = new ISystemUIService.Stub() {
        @Override public IBinder asBinder() { return this; }
        @Override public void handleAction(String action) { }
        @Override public void registerCallback(ICallback callback) { keyguardCallbacks.add(callback); }
        @Override public Bundle request(int what, Bundle data) { return null; }
        @Override public void sendBundle(int what, Bundle data) { }
        @Override public void setStatusBarIcon(String slot, StatusBarIcon icon) { }
        @Override public void startIntent(Intent intent) { startedIntents.add(intent); }
        @Override public boolean isEnabled() { return false; }
        @Override public boolean isVisible() { return false; }
        @Override public boolean setEnabled(boolean enabled) { return false; }
    };

    private void installPlugin() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLUGIN;
        info.applicationInfo.sourceDir = "/data/app/" + PLUGIN + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        ShortcutPlugin.calls.clear();
    }

    @Test
    public void pluginIsLoadedAndFollowsItsBroadcastsAndPackage() {
        installPlugin();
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

        // Installed again: loaded again.
        ShortcutPlugin.calls.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLUGIN)));
        idleFor(600);
        assertEquals(java.util.Arrays.asList("create", "start"), ShortcutPlugin.calls);
    }

    @Test
    public void pluginLaunchesRunOnceTheSystemUiDismissesTheKeyguard() throws Exception {
        installPlugin();
        PanelHarness panel = PanelHarness.start();
        ((IUpSlideService) panel.service.onBind(new Intent())).registerSystemUi(systemUi);
        idleFor(100);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_START_SHORTCUT_DISMISS_KEYGUARD")
                .putExtra("data", "com.example/.Shortcut"));
        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_DISMISS_KEYGUARD")
                .putExtra("from", "plugin"));
        assertFalse(ShortcutPlugin.calls.contains("launch com.example/.Shortcut"));
        // The system UI dismisses the keyguard and calls back.
        assertEquals(2, keyguardCallbacks.size());
        for (ICallback callback : keyguardCallbacks) {
            callback.onCallback();
        }
        assertTrue(ShortcutPlugin.calls.contains("launch com.example/.Shortcut"));
        assertTrue(ShortcutPlugin.calls.contains("state 42 plugin"));

        Intent shortcut = new Intent("com.example.SHORTCUT");
        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_START_INTENT_DISMISS_KEYGUARD")
                .putExtra("data", shortcut));
        assertEquals("com.example.SHORTCUT", startedIntents.get(0).getAction());

        panel.helper.expandPanel();
        idleFor(1000);
        assertEquals(View.VISIBLE, panel.panel.getVisibility());
        broadcasts.sendBroadcastSync(new Intent("com.vivo.shortcutcenter.action.ACTION_UPSLIDE_PANEL")
                .putExtra("data", true));
        assertEquals(View.GONE, panel.panel.getVisibility());
    }
}
