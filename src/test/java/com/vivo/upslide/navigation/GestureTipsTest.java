package com.vivo.upslide.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vivo.upslide.IUpSlideService;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherOrderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The first-launch and upgrade tips, each shown once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class GestureTipsTest {

    @Test
    public void firstLaunchDialogShowsOnceAfterProvisioning() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0);
        NavHarness.start(1, 2);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1);
        resolver.notifyChange(Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), null);
        PanelHarness.idleFor(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext())
                .getBoolean("first_launch_1", true));

        resolver.notifyChange(Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), null);
        PanelHarness.idleFor(500);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgradeTipAndNotificationShowOnceAtTheLauncher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        SystemProperties.set("persist.vivo.gesture.bar.size", "24");
        // The user had the panel before the upgrade: its tile order is saved.
        ReflectionHelpers.setStaticField(SwitcherOrderManager.class, "sInstance", null);
        app.getSharedPreferences("upslide_showed_switchers", Context.MODE_PRIVATE).edit()
                .putInt("showed_switcher_count", 1).putString("0", BaseSwitcher.buildSpec("wifi", true)).commit();
        NavHarness h = NavHarness.start(1, 2);
        IUpSlideService systemUi = (IUpSlideService) h.panel.service.onBind(new Intent());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The launcher comes on top; the system UI reports the app transition, twice.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.bbk.launcher2", "com.bbk.launcher2.Launcher");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        systemUi.setTiming(0, 0);
        PanelHarness.waitFor(() -> "com.bbk.launcher2.Launcher".equals(h.helper.getCurrentClass()));
        PanelHarness.idleFor(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        Notification notification = shadowOf(notifications).getNotification(1111);
        assertNotNull(notification);
        assertEquals("com.vivo.systemui.navigation.settings.NavigationSettingsActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());

        dialog.dismiss();
        notifications.cancelAll();
        systemUi.setTiming(0, 0);
        PanelHarness.idleFor(100);
        Thread.sleep(100);
        PanelHarness.idleFor(500);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, shadowOf(notifications).size());
    }
}
