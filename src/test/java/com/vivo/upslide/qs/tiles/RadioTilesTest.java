package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ITetheringConnector;
import android.net.TetheringManager;
import android.net.TetheringRequestParcel;
import android.os.Binder;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.vivo.upslide.progress.PanelHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Tiles that switch a radio or a device part through its system service. */
@RunWith(RobolectricTestRunner.class)
public class RadioTilesTest extends TileTestSupport {

    @Test
    public void bluetoothTapEnablesTheAdapter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        tap("bluetooth");
        PanelHarness.waitFor(adapter::isEnabled);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void nfcTapEnablesNfc() {
        Context tileContext = ReflectionHelpers.getField(tap("nfc"), "context");
        assertTrue(NfcAdapter.getNfcAdapter(tileContext).isEnabled());
    }

    @Test
    public void apnTapTurnsMobileDataOn() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDataEnabled(false);
        tap("apn");
        assertTrue(telephony.isDataEnabled());
    }

    @Test
    public void wifiApTapStartsWifiTethering() {
        // The system's tethering service takes the request.
        List<TetheringRequestParcel> requests = new ArrayList<>();
        ITetheringConnector tethering = (ITetheringConnector) Proxy.newProxyInstance(
                ITetheringConnector.class.getClassLoader(), new Class<?>[] {ITetheringConnector.class},
                (proxy, method, args) -> {
                    if ("startTethering".equals(method.getName())) {
                        requests.add((TetheringRequestParcel) args[0]);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(tethering, ITetheringConnector.DESCRIPTOR);
        ConnectivityManager connectivity = ReflectionHelpers.getField(tile("wifi_ap"), "connectivityManager");
        ReflectionHelpers.setField(connectivity, "mTetheringManager", new TetheringManager(app, () -> binder));

        tap("wifi_ap");

        assertEquals(1, requests.size());
        assertEquals(TetheringManager.TETHERING_WIFI, requests.get(0).tetheringType);
    }

    /** The system's subscription service: the default data SIM is the one asked for. */
    @Implements(SubscriptionManager.class)
    public static class DataSubHost extends ShadowSubscriptionManager {
        @Implementation
        protected void setDefaultDataSubId(int subId) {
            setDefaultDataSubscriptionId(subId);
        }
    }

    @Test
    @Config(shadows = {DataSubHost.class, TextToastHost.class})
    public void dataSwitchTapMovesMobileDataToTheOtherSim() throws Exception {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setActiveModemCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(11);

        tap("data_switch");

        // The tile's worker switches, then posts its tip: the test ends once the tip is shown.
        Object tile = tile("data_switch");
        PanelHarness.waitFor(() -> ReflectionHelpers.getField(tile, "tipView") != null);
        assertEquals(12, SubscriptionManager.getDefaultDataSubscriptionId());
    }

    @Test
    @Config(shadows = {DataSubHost.class, TextToastHost.class})
    public void apnTapOnOperatorBuildTurnsDataOnForTheStoredSim() throws Exception {
        ShadowSystemProperties.override("ro.vivo.op.entry", "CMCC_RW");
        startPanel();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setActiveModemCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDataEnabled(false);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(11);
        // The user once chose the second SIM for data in the SIM dialog and kept the choice.
        android.provider.Settings.System.putInt(app.getContentResolver(), "bbk_default_network_sim_id", 1);

        tap("apn");

        PanelHarness.waitFor(() -> SubscriptionManager.getDefaultDataSubscriptionId() == 12
                && telephony.isDataEnabled());
        assertEquals(12, SubscriptionManager.getDefaultDataSubscriptionId());
        assertTrue(telephony.isDataEnabled());
    }

    @Test
    public void moonlightTapLightsTheFrontTorch() throws Exception {
        // The front-torch tile is built on China operator devices; the panel is started again on
        // one.
        ShadowSystemProperties.override("ro.vivo.op.entry", "CMCC");
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(cameras).addCamera("1", front);
        startPanel();
        Object torch = ReflectionHelpers.getField(tile("moonlight"), "controller2");
        PanelHarness.waitFor(() -> ReflectionHelpers.getField(torch, "cameraId") != null);
        tap("moonlight");
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        assertEquals(11, android.provider.Settings.System.getInt(app.getContentResolver(), "front_flashlight_state", 0));
    }

    @Test
    public void flashlightTapLightsTheBackTorch() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", back);
        tap("flashlight");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(1, android.provider.Settings.System.getInt(app.getContentResolver(), "FlashState", 0));
    }
}
