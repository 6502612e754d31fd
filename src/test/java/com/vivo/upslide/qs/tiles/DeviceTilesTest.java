package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.qs.switcher.SwitcherOrderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tiles built only on some devices. The device flags are read once per process into static
 * fields, so this class stands on one device that has them all before the panel first starts:
 * a Thailand build with VoLTE on both SIMs, a model of set D, car mode, and a secondary display.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTilesTest extends TileTestSupport {
    /**
     * VoLTE per subscription, as the system's telephony service keeps it; the framework holds
     * the first telephony service it meets for the whole process (ImsMmTelManager's cache).
     */
    private static final Map<Integer, Boolean> volte = new ConcurrentHashMap<>();

    @Before
    @Override
    public void startPanel() {
        app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.vivo.product.overseas", "yes");
        ShadowSystemProperties.override("ro.product.customize.bbk", "TH");
        ShadowSystemProperties.override("persist.radio.multi.volte", "2");
        ShadowSystemProperties.override("ro.vivo.product.model", "PD1916");
        ShadowSystemProperties.override("persist.vivo.carmode.support", "1");
        PackageInfo carMode = new PackageInfo();
        carMode.packageName = "com.vivo.carmode";
        carMode.applicationInfo = new ApplicationInfo();
        carMode.applicationInfo.packageName = carMode.packageName;
        shadowOf(app.getPackageManager()).installPackage(carMode);
        // The vendor's secondary display has id 4096.
        Object displays = ReflectionHelpers.getField(Shadow.extract(DisplayManagerGlobal.getInstance()), "mDm");
        ReflectionHelpers.setField(displays, "nextDisplayId", 4096);
        ShadowDisplayManager.addDisplay("w360dp-h640dp");

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setActiveModemCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(
                        SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                        SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        PersistableBundle carrier = new PersistableBundle();
        carrier.putBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL, true);
        CarrierConfigManager carriers = app.getSystemService(CarrierConfigManager.class);
        shadowOf(carriers).setConfigForSubId(11, carrier);
        shadowOf(carriers).setConfigForSubId(12, carrier);
        Binder phoneBinder = new Binder();
        ITelephony phone = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
                new Class<?>[] {ITelephony.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return phoneBinder;
                        case "isAdvancedCallingSettingEnabled":
                            return volte.getOrDefault((Integer) args[0], false);
                        case "setAdvancedCallingSettingEnabled":
                            volte.put((Integer) args[0], (Boolean) args[1]);
                            return null;
                        default:
                            Class<?> t = method.getReturnType();
                            return t == boolean.class ? false : t == int.class ? 0 : null;
                    }
                });
        ShadowServiceManager.addBinderService("phone", ITelephony.class, phone);
        volte.clear();
        super.startPanel();
    }

    @Test
    public void volteTapTurnsVolteOnForTheFirstSim() throws Exception {
        tap("volte");
        PanelHarness.waitFor(() -> volte.containsKey(11));
        assertTrue(volte.get(11));
        assertFalse(volte.containsKey(12));
    }

    @Test
    public void dualVolteTapTurnsVolteOnForTheSecondSim() throws Exception {
        tap("dual_volte");
        PanelHarness.waitFor(() -> volte.containsKey(12));
        assertTrue(volte.get(12));
        assertFalse(volte.containsKey(11));
    }

    @Test
    public void monsterModeTapClosesThePanelThenAsksThePowerServiceToTurnItOn() {
        // The user has put the tile first, opens the panel and taps it.
        SwitcherOrderManager order = SwitcherOrderManager.getInstance(app);
        List<String> shown = order.getShowedSwitchers();
        shown.remove(tile("monster_mode").getSpec());
        shown.add(0, tile("monster_mode").getSpec());
        order.persistOrder(shown, order.getHiddenSwitchers(), false);
        app.sendBroadcast(new Intent("statusbar.finish.order"));
        PanelHarness.swipeOpen();
        panel.tapInWindow(tile("monster_mode").getTextView());

        assertFalse(panel.helper.isPanelNotCollapsed());
        Intent service = nextService();
        assertEquals("intent.action.POWER_MODE_CHANGE_SERVICE", service.getAction());
        assertEquals(1011, service.getIntExtra("command", -1));
    }

    @Test
    public void driveModeTapAsksCarModeToStartAndLongPressOpensIt() {
        tap("drive_mode");
        Intent changed = lastBroadcast("vivo.intent.action.CAR_MODE_CHANGED");
        assertEquals("com.vivo.carmode.CarModeReceiver", changed.getComponent().getClassName());
        assertEquals(1, changed.getIntExtra("state", -1));
        longPress("drive_mode");
        assertEquals("com.vivo.carmode.DriveModeActivity", nextActivity().getComponent().getClassName());
    }

    @Test
    public void changeDisplayTapMovesTheTopTaskToTheOtherDisplay() {
        tap("change_display");
        PanelHarness.idleFor(500);
        Intent service = nextService();
        assertEquals("com.vivo.backtoolbar.multidisplay.TOGGLE_TOP_TASK", service.getAction());
        assertEquals("com.vivo.backtoolbar", service.getComponent().getPackageName());
    }
}
