package com.vivo.upslide.navigation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vivo.upslide.progress.PanelHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 37: the first-launch tip shows once the device is provisioned, and only once. */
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
}
