package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.IBinder;
import android.provider.Settings;

import com.vivo.share.service.IVivoShareBasicService;
import com.vivo.share.service.IVivoShareServiceBinder;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchSplitScreenEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Tiles whose tap or long press starts an app's activity or service or sends a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTilesTest extends TileTestSupport {

    @Test
    public void smartShotTapStartsTheFloatingWindowService() {
        tap("smart_shot");
        Intent service = nextService();
        assertEquals("vivo.action.ACTION_FLOAT_MAIN_WINDOW", service.getAction());
        assertEquals("com.vivo.smartshot", service.getPackage());
    }

    @Test
    public void calculatorTapOpensTheCalculator() {
        tap("calculator");
        assertEquals("com.android.bbkcalculator.Calculator", nextActivity().getComponent().getClassName());
    }

    @Test
    public void cameraTapOpensTheCamera() {
        tap("camera");
        assertEquals("com.android.camera", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void powerOffTapAsksForTheShutdownDialog() {
        tap("power_off");
        assertNotNull(lastBroadcast("android.intent.action.ShutdownGlobalAction"));
    }

    @Test
    public void miniScreenTapShowsTheSmallWindow() {
        tap("mini_screen");
        assertNotNull(lastBroadcast("android.action.multifloatingtask.showsmallwindow"));
    }

    @Test
    public void vivoiceTapOpensTheVoiceAssistant() {
        tap("vivoice");
        assertEquals("com.bbk.VoiceAssistant", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void joviTapWakesTheAgent() {
        tap("jovi");
        assertEquals("com.vivo.intent.action.WAKEUP_AGENT_BY_SLIP_UP", nextService().getAction());
    }

    @Test
    public void upnpTapOpensScreenMirroring() {
        tap("upnp_server");
        assertEquals("vivo.intent.action.EASYSHARE_MIRRORING", nextActivity().getAction());
    }

    @Test
    public void vtouchTapOpensTheSlideMenu() {
        tap("vtouch");
        assertEquals("vivo.intent.action.launcher.slidmenu", nextService().getAction());
    }

    @Test
    public void billEditTapOpensTheNotesBill() {
        tap("bill_edit");
        assertEquals("com.android.notes", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void lowPowerModeTapAsksThePowerServiceToTurnItOn() {
        tap("low_power_mode");
        Intent service = nextService();
        assertEquals("intent.action.POWER_MODE_CHANGE_SERVICE", service.getAction());
        assertEquals(1001, service.getIntExtra("command", -1));
    }

    @Test
    public void scannerTapOpensTheScanner() {
        tap("scanner");
        assertEquals("com.vivo.scanner", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void vivoShareTapBindsTheShareServiceAndOpensSharing() {
        // The share app's service: sharing is off (status 0) until asked for state 100.
        List<Integer> states = new ArrayList<>();
        IVivoShareBasicService.Stub share = new IVivoShareBasicService.Stub() {
            @Override
            public int getStatus() {
                return 0;
            }

            @Override
            public void start() {
            }

            @Override
            public void setState(int state) {
                states.add(state);
            }
        };
        Intent bind = new Intent("com.vivo.share.action.VIVO_SHARE_SERVICE").setPackage("com.vivo.share");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.vivo.share", "com.vivo.share.ShareService"),
                new IVivoShareServiceBinder.Stub() {
                    @Override
                    public IBinder queryBinder(int type) {
                        return share;
                    }
                });
        tap("vivoshare");
        assertEquals("com.vivo.share.action.VIVO_SHARE_SERVICE", shadowOf(app).getNextStartedService().getAction());
        assertEquals(Collections.singletonList(100), states);
    }

    @Test
    public void spsTapStartsSuperPowerSaveAfterTheConfirmation() {
        tap("sps");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PanelHarness.idleFor(100);
        assertEquals("start", lastBroadcast("intent.action.super_power_save").getStringExtra("sps_action"));
        assertEquals("intent.action.SUPER_POWER_SAVE_SERVICE", nextService().getAction());
    }

    @Test
    public void speedUpTapAsksToKillBackgroundAppsButTheTopOne() {
        // The system's task service: no recents, no split screen, only the launcher in front.
        IActivityManager tasks = (IActivityManager) Proxy.newProxyInstance(
                IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAllRootTaskInfos":
                            return new ArrayList<>();
                        case "getRecentTasks":
                            return new ParceledListSlice<>(new ArrayList<>());
                        default:
                            Class<?> t = method.getReturnType();
                            return t == boolean.class ? false : t == int.class ? 0 : null;
                    }
                });
        ReflectionHelpers.setField(SystemServicesProxy.getInstance(app), "activityManagerService", tasks);
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.baseActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        launcher.topActivity = launcher.baseActivity;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(launcher));
        tap("speed_up");
        Intent service = nextService();
        assertEquals("com.android.KILL_BG_APPS_SERVICE", service.getAction());
        assertTrue(service.getStringArrayListExtra("reserve_pkgs").contains("com.android.launcher3"));
    }

    @Test
    public void splitScreenTapAsksForSplitScreen() {
        List<LaunchSplitScreenEvent> seen = new ArrayList<>();
        Object subscriber = new Object() {
            public final void onBusEvent(LaunchSplitScreenEvent event) {
                seen.add(event);
            }
        };
        EventBus.getDefault().register(subscriber);
        tap("split_screen");
        PanelHarness.idleFor(500);
        EventBus.getDefault().unregister(subscriber);
        assertEquals("reas_us", seen.get(0).action);
    }

    @Test
    public void longPressOpensEachTilesSettings() {
        String[][] expected = {
                {"apn", "com.android.phone/.Settings"},
                {"bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"eye", "vivo.intent.action.NightMode"},
                {"night_mode", "vivo.intent.action.InvertedMode"},
                {"smart_shot", "com.vivo.smartshot/.ui.SettingMenuActivity"},
                {"game_dnd", "com.vivo.settings.acticon.GAME_MODE"},
                {"wifi_ap", "android.settings.VIVO_TETHER_SETTINGS"},
                {"location", Settings.ACTION_LOCATION_SOURCE_SETTINGS},
                {"zen_mode", Settings.ACTION_ZEN_MODE_SETTINGS},
                {"low_power_mode", "com.iqoo.powersaving/.PowerSavingManagerActivity"},
                {"sps", "com.iqoo.powersaving/.PowerSavingManagerActivity"},
                {"nfc", Settings.ACTION_NFC_SETTINGS},
                {"floating_ball", "com.vivo.floatingball/.settings.FloatingBallSettingsActivity"},
                {"motor_mode", "com.vivo.motormode/.MotorModeActivity"},
                {"mini_screen", "com.android.settings/.Settings$OneHandSettingsActivity"},
                {"vivoice", "com.bbk.VoiceAssistant/.SettingActivity"},
                {"vtouch", "vivo.intent.action.vtouch.dl.camera"},
                {"vivoshare", "com.vivo.share.settings.Main"},
                {"split_screen", "com.vivo.smartmultiwindow/.activities.aboutSetting.MainActivity"},
                {"data_switch", "com.android.phone/.Settings"},
                {"calculator", "com.android.bbkcalculator/.Calculator"},
                {"camera", "com.android.camera/.CameraActivity"},
                {"scanner", "com.vivo.scanner/.view.CaptureActivity"},
                {"upnp_server", "vivo.intent.action.EASYSHARE_MIRRORING"},
                {"bill_edit", "com.android.notes/.NotesBillEditActivity"}};
        for (String[] pair : expected) {
            longPress(pair[0]);
            Intent started = nextActivity();
            assertNotNull(pair[0], started);
            String target = started.getComponent() != null
                    ? started.getComponent().flattenToShortString() : started.getAction();
            assertEquals(pair[0], pair[1], target);
        }
    }
}
