package com.vivo.upslide.qs;

import static com.vivo.upslide.progress.PanelHarness.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.qs.external.TileLifecycleManager;
import com.vivo.upslide.qs.external.TileRegistry;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.NewSwitcherManager;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.qs.switcher.SwitcherOrderActivity;
import com.vivo.upslide.qs.switcher.SwitcherOrderManager;
import com.vivo.upslide.qs.switcher.customtile.CustomTileSwitcher;
import com.vivo.upslide.ui.HideAreaCustomView;
import com.vivo.upslide.ui.ShownAreaCustomView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() {
        // The app keeps these per process; each test is a fresh process.
        ReflectionHelpers.setStaticField(NewSwitcherManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SwitcherOrderManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(TileRegistry.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SwitcherHelper.class, "switcherMap", new HashMap<>());
        ReflectionHelpers.setStaticField(SwitcherHelper.class, "dynamicSwitcherMap", new HashMap<>());
    }

    private static ViewGroup tiles(PanelHarness panel) {
        Object switchers = ReflectionHelpers.getField(panel.helper, "switcherController");
        return ReflectionHelpers.getField(switchers, "switcherLayout");
    }

    private static List<String> specs(ViewGroup layout) {
        List<String> specs = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            specs.add(((BaseSwitcher) layout.getChildAt(i).getTag()).getSpec());
        }
        return specs;
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tilePanelFillsInStoredOrderWithOrderTileLast() {
        PanelHarness panel = PanelHarness.start();
        ViewGroup layout = tiles(panel);
        SwitcherOrderManager store = SwitcherOrderManager.getInstance(app);
        List<String> stored = store.getShowedSwitchers();
        assertTrue(stored.size() > 1);
        Collections.reverse(stored);
        store.persistOrder(stored, store.getHiddenSwitchers(), false);

        app.sendBroadcast(new Intent("statusbar.finish.order"));
        idleFor(0);

        List<String> shown = specs(layout);
        assertEquals(stored, shown.subList(0, shown.size() - 1));
        assertEquals("system(order)", shown.get(shown.size() - 1));
    }

    @Test
    public void scrollTipShowsOnExpandUntilTheTilesAreScrolled() {
        PanelHarness panel = PanelHarness.start();
        // The panel view reports it has finished expanding.
        panel.helper.onViewStateChanged(2);
        idleFor(0);
        View tip = panel.panel.findViewById(R.id.scroll_tip);
        assertNotNull(tip);
        assertEquals(View.VISIBLE, tip.getVisibility());

        ViewGroup layout = tiles(panel);
        layout.scrollTo(0, 100);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_MOVE, 10, 10));
        idleFor(0);

        assertNull(panel.panel.findViewById(R.id.scroll_tip));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("upslide_switcher_arrow_animation_invisible", false));
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    @Test
    public void editorDragsTileToHiddenAreaAndPersistsAndBroadcastsOrder() {
        PanelHarness.start();
        SwitcherOrderActivity editor = Robolectric.buildActivity(SwitcherOrderActivity.class).setup().get();
        View container = editor.findViewById(R.id.ll_main_layout);
        ShownAreaCustomView grid = editor.findViewById(R.id.gl_shown_area);
        HideAreaCustomView hidden = editor.findViewById(R.id.hide_area);
        View item = grid.getChildAt(0);
        String spec = (String) item.getTag();
        float x = grid.getLeft() + item.getLeft() + item.getWidth() / 2f;
        float y = grid.getTop() + item.getTop() + item.getHeight() / 2f;
        float hiddenX = hidden.getLeft() + hidden.getWidth() / 2f;

        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        idleFor(400);
        container.dispatchTouchEvent(event(t, t + 2000, MotionEvent.ACTION_MOVE, hiddenX, y));
        container.dispatchTouchEvent(event(t, t + 2100, MotionEvent.ACTION_UP, hiddenX, y));
        idleFor(1000);

        SwitcherOrderManager store = SwitcherOrderManager.getInstance(app);
        assertFalse(store.getShowedSwitchers().contains(spec));
        assertTrue(store.getHiddenSwitchers().contains(spec));
        assertTrue(broadcastSent("statusbar.finish.order"));
    }

    @Test
    public void editorTapClicksTheRealTile() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        PanelHarness.start();
        tapLocationInEditor();
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
    }

    @Test
    public void editorTapClicksTheTileWhenNineteenAreShown() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        PanelHarness.start();
        SwitcherOrderManager store = SwitcherOrderManager.getInstance(app);
        List<String> all = new ArrayList<>(store.getShowedSwitchers());
        all.addAll(store.getHiddenSwitchers());
        all.remove("system(location)");
        all.add(0, "system(location)");
        // Balancing leaves more than 20 shown tiles at 19.
        store.persistOrder(new ArrayList<>(all.subList(0, 21)),
                new ArrayList<>(all.subList(21, all.size())), false);
        assertEquals(19, tapLocationInEditor());
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
    }

    /** Taps the location tile in the order editor; returns the number of tiles shown there. */
    private int tapLocationInEditor() {
        SwitcherOrderActivity editor = Robolectric.buildActivity(SwitcherOrderActivity.class).setup().get();
        View container = editor.findViewById(R.id.ll_main_layout);
        ShownAreaCustomView grid = editor.findViewById(R.id.gl_shown_area);
        View item = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("system(location)".equals(grid.getChildAt(i).getTag())) {
                item = grid.getChildAt(i);
            }
        }
        float x = grid.getLeft() + item.getLeft() + item.getWidth() / 2f;
        float y = grid.getTop() + item.getTop() + item.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        container.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, x, y));
        idleFor(100);
        return grid.getChildCount();
    }

    @Test
    public void thirdPartyTileBindsListensAndClicks() {
        ComponentName component = new ComponentName(app, TestTileService.class);
        ServiceInfo info = new ServiceInfo();
        info.packageName = component.getPackageName();
        info.name = component.getClassName();
        info.permission = Manifest.permission.BIND_QUICK_SETTINGS_TILE;
        info.icon = R.drawable.vivo_upslide_switcher_order;
        info.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter(TileService.ACTION_QS_TILE));
        String spec = "custom(" + component.flattenToShortString() + ")";
        PanelHarness panel = PanelHarness.start();
        SwitcherOrderManager store = SwitcherOrderManager.getInstance(app);
        List<String> shown = store.getShowedSwitchers();
        shown.add(0, spec);
        store.persistOrder(shown, store.getHiddenSwitchers(), false);
        app.sendBroadcast(new Intent("statusbar.finish.order"));
        idleFor(0);

        CustomTileSwitcher tile = (CustomTileSwitcher) SwitcherHelper.getDynamicSwitcher(spec);
        assertNotNull(tile);
        assertEquals(tile, tiles(panel).getChildAt(0).getTag());
        // The tile app's side of the bind: its TileService answers the intent the panel binds with.
        TileLifecycleManager lifecycle = ReflectionHelpers.getField(tile.tile, "lifecycle");
        Intent bind = new Intent().setComponent(component)
                .putExtra(TileService.EXTRA_SERVICE, SwitcherHelper.getQsDelegate().getQsService().asBinder())
                .putExtra(TileService.EXTRA_TOKEN, lifecycle.getToken());
        IBinder binder = Robolectric.buildService(TestTileService.class).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        TestTileService.clicks = 0;
        TestTileService.listening = 0;

        tile.getTextView().performClick();
        idleFor(100);

        assertEquals(1, TestTileService.listening);
        assertEquals(1, TestTileService.clicks);
        assertEquals("Tapped", tile.getTextView().getText().toString());

        tile.getTextView().performLongClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiTileTapTurnsWifiOnAndLongPressOpensWifiSettings() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        PanelHarness.start();
        BaseSwitcher tile = SwitcherHelper.getSwitcher("system(wifi)");
        idleFor(500);

        tile.getTextView().performClick();
        idleFor(100);
        assertTrue(wifi.isWifiEnabled());

        tile.getTextView().performLongClick();
        assertEquals("android.settings.VIVO_WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void newSwitcherBadgeShowsOnOrderTileUntilOpened() {
        // An older version stored an order without the later tiles.
        app.getSharedPreferences("upslide_showed_switchers", Context.MODE_PRIVATE).edit()
                .putInt("showed_switcher_count", 1).putString("0", "system(wifi)").commit();
        PanelHarness panel = PanelHarness.start();
        ViewGroup layout = tiles(panel);
        View orderTile = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(View.VISIBLE, orderTile.findViewById(R.id.switcher_new).getVisibility());
        assertTrue(NewSwitcherManager.getInstance(app).isNewStyle());

        // The user opens the panel and taps the tile: the panel closes, then the editor opens.
        PanelHarness.swipeOpen();
        panel.dragInWindow(layout.getChildAt(7), -340);
        panel.tapInWindow(orderTile);

        assertFalse(panel.helper.isPanelNotCollapsed());
        assertEquals(View.GONE, orderTile.findViewById(R.id.switcher_new).getVisibility());
        assertFalse(NewSwitcherManager.getInstance(app).isNewStyle());
        assertEquals(SwitcherOrderActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDeviceShowsNoBadge() {
        PanelHarness panel = PanelHarness.start();
        ViewGroup layout = tiles(panel);
        View orderTile = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(View.GONE, orderTile.findViewById(R.id.switcher_new).getVisibility());
        assertFalse(NewSwitcherManager.getInstance(app).isNewStyle());
    }

    private void storeShown(String... specs) {
        SharedPreferences.Editor shown = app.getSharedPreferences("upslide_showed_switchers",
                Context.MODE_PRIVATE).edit().putInt("showed_switcher_count", specs.length);
        for (int i = 0; i < specs.length; i++) {
            shown.putString(i + "", specs[i]);
        }
        shown.commit();
    }

    /** The order as the next start of the app reads it back. */
    private List<String> storedShown() {
        idleFor(0);
        ReflectionHelpers.setStaticField(SwitcherOrderManager.class, "sInstance", null);
        return SwitcherOrderManager.getInstance(app).getShowedSwitchers();
    }

    @Test
    public void storedOrderKeepsTheUsersOrderDropsGoneTilesAndMergesNewOnes() {
        // An older version stored two tiles in the user's order and one this device lacks.
        storeShown("system(location)", "system(gone)", "system(wifi)");
        PanelHarness.start();

        List<String> shown = storedShown();
        assertFalse(shown.contains("system(gone)"));
        assertTrue(shown.indexOf("system(location)") < shown.indexOf("system(wifi)"));
        assertTrue(shown.contains("system(bluetooth)"));
        assertEquals(20, shown.size());
    }

    @Test
    public void orderStoredUnderClassNamesIsMigratedToSpecs() {
        storeShown("LocationSwitcher", "WifiSwitcher");
        PanelHarness.start();

        List<String> shown = storedShown();
        assertFalse(shown.contains("WifiSwitcher"));
        assertTrue(shown.indexOf("system(location)") < shown.indexOf("system(wifi)"));
        assertEquals(shown.indexOf("system(wifi)"), shown.lastIndexOf("system(wifi)"));
    }
}
