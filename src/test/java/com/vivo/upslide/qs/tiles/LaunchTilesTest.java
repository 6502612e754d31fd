package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchSplitScreenEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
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
    public void vivoShareTapBindsTheShareService() {
        tap("vivoshare");
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals("com.vivo.share.action.VIVO_SHARE_SERVICE", bound.getAction());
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
    public void splitScreenLongPressOpensItsSettings() {
        longPress("split_screen");
        assertEquals("com.vivo.smartmultiwindow", nextActivity().getComponent().getPackageName());
    }
}
