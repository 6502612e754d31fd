package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.ColorDisplayManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.android.internal.view.RotationPolicy;
import com.vivo.upslide.R;
import com.vivo.upslide.progress.PanelHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Tiles whose tap writes a setting or a system mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingTilesTest extends TileTestSupport {

    @Test
    public void gameDndTapFlipsTheSetting() {
        Settings.System.putInt(app.getContentResolver(), "game_do_not_disturb", 0);
        tap("game_dnd");
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "game_do_not_disturb", -1));
    }

    @Test
    public void locationTapTurnsLocationOn() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        tap("location");
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, Settings.Secure.getInt(
                app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
    }

    @Test
    public void offlineTapTurnsAirplaneModeOnAndBroadcasts() throws Exception {
        tap("offline");
        PanelHarness.waitFor(() -> lastBroadcast("android.intent.action.AIRPLANE_MODE") != null);
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "airplane_mode_on", 0));
        assertTrue(lastBroadcast("android.intent.action.AIRPLANE_MODE").getBooleanExtra("state", false));
    }

    @Test
    public void vibrationTapSetsVibrateRinger() {
        tap("vibration");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void silentTapSetsSilentRinger() {
        tap("silent");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void floatingBallTapEnablesTheBallOnceNetworkIsGranted() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), "floating_ball_has_auth_net_permission", 1);
        Settings.Secure.putInt(app.getContentResolver(), "floating_ball_enabled", 0);
        // The tile takes no tap within 500 ms of the last one (the clock starts near 0).
        PanelHarness.idleFor(600);
        tap("floating_ball");
        PanelHarness.waitFor(() -> Settings.Secure.getInt(app.getContentResolver(),
                "floating_ball_enabled", 0) == 1);
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "floating_ball_enabled", 0));
    }

    @Test
    public void motorModeTapTurnsTheModeOnAndOpensItsHome() {
        Settings.System.putInt(app.getContentResolver(), "motor_mode_newly_start_or_not", 1);
        tap("motor_mode");
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "motor_mode_enabled", 0));
        assertEquals("com.vivo.motormode.MotorModeHomeActivity", nextActivity().getComponent().getClassName());
    }

    @Test
    public void nightModeTapSwitchesTheSystemNightMode() {
        Settings.System.putInt(app.getContentResolver(), "vivo_nightmode_used", 0);
        tap("night_mode");
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "vivo_nightmode_used", 0));
        assertEquals(UiModeManager.MODE_NIGHT_YES, app.getSystemService(UiModeManager.class).getNightMode());
    }

    @Test
    public void eyeTapTurnsEyeCareOnAndBroadcasts() throws Exception {
        PanelHarness.idleFor(500);
        tap("eye");
        PanelHarness.waitFor(() -> lastBroadcast("com.vivo.night.mode.change.intent") != null);
        assertNotNull(lastBroadcast("com.vivo.night.mode.change.intent"));
        assertTrue(app.getSystemService(ColorDisplayManager.class).isNightDisplayActivated());
    }

    @Test
    public void zenModeFirstTapPromptsAndRemembersTheOptOut() {
        tap("zen_mode");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) prompt.findViewById(R.id.cb_do_not_prompt)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PanelHarness.idleFor(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("zen_mode_do_not_prompt", false));
    }

    @Test
    public void zenModeTapTurnsDoNotDisturbOn() {
        // The system's notification service takes the mode.
        List<Integer> modes = new ArrayList<>();
        INotificationManager notifications = (INotificationManager) Proxy.newProxyInstance(
                INotificationManager.class.getClassLoader(), new Class<?>[] {INotificationManager.class},
                (proxy, method, args) -> {
                    if ("setZenMode".equals(method.getName())) {
                        modes.add((Integer) args[0]);
                    }
                    Class<?> t = method.getReturnType();
                    return t == boolean.class ? false : t == int.class ? 0 : null;
                });
        INotificationManager system = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", notifications);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("zen_mode_do_not_prompt", true).commit();
        try {
            tap("zen_mode");
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", system);
        }
        assertEquals(Collections.singletonList(Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS), modes);
    }

    @Test
    public void portraitTapLocksRotationAndBroadcasts() {
        boolean locked = RotationPolicy.isRotationLocked(app);
        tap("portrait");
        Intent changed = lastBroadcast("status.bar.portrait.changed");
        assertNotNull(changed);
        assertEquals(locked ? 1 : 0, changed.getIntExtra("state", -1));
    }
}
