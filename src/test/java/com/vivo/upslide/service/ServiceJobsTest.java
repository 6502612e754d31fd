package com.vivo.upslide.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.android.internal.statusbar.StatusBarIcon;
import com.vivo.floatingball.aidl.IFloatingBallService;
import com.vivo.floatingball.aidl.IUpSlideServiceForFloatingBall;
import com.vivo.upslide.ICallback;
import com.vivo.upslide.ISystemUIService;
import com.vivo.upslide.IUpSlideService;
import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.UpSlideService;
import com.vivo.upslide.event.EnableOnKeyguardEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.multidisplay.IChangeDisplayService;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.navigation.gesture.SideGestureHelper;
import com.vivo.upslide.navigation.home.HomeAnimController;
import com.vivo.upslide.navigation.home.HomeGestureHelper;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.navigation.home.RecentsWindowController;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.qs.TestTileService;
import com.vivo.upslide.qs.external.TileLifecycleManager;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.qs.switcher.customtile.CustomTileSwitcher;
import com.vivo.upslide.recents.RecentsImpl;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.aidl.ILauncherServiceForRecents;
import com.vivo.upslide.recents.aidl.IUpSlideServiceForLauncher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchRecentEvent;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.recents.model.TaskStack;
import com.vivo.upslide.shortcuts.NewGuideManager;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.utils.DimenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** UpSlideService started as the host starts it, driven as its callers drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class ServiceJobsTest {
    private Application app;
    private UpSlideService service;
    private UpSlideHelper helper;
    private final List<String> requests = new ArrayList<>();

    /** The system UI's side: records the requests the panel sends it. */
    private final ISystemUIService.Stub systemUi = new ISystemUIService.Stub() {
        @Override public IBinder asBinder() { return this; }
        @Override public void handleAction(String action) { }
        @Override public void registerCallback(ICallback callback) { }
        @Override public Bundle request(int what, Bundle data) {
            requests.add(what + ":" + (data == null ? "" : new java.util.TreeSet<>(data.keySet())));
            return null;
        }
        @Override public void sendBundle(int what, Bundle data) { }
        @Override public void setStatusBarIcon(String slot, StatusBarIcon icon) { }
        @Override public void startIntent(Intent intent) { }
        @Override public boolean isEnabled() { return false; }
        @Override public boolean isVisible() { return false; }
        @Override public boolean setEnabled(boolean enabled) { return false; }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A collapsed shortcut center leaves room above the panel for a tap outside it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("shortcut_center_expanded", false).commit();
        resetProgram();
    }

    /** The program's singletons outlive a test in this process: each test starts a fresh one. */
    @After
    public void resetProgram() {
        ReflectionHelpers.setStaticField(UpSlideService.class, "initialized", false);
        for (Class<?> c : new Class<?>[]{NavigationConfiguration.class, SideSlideController.class,
                HomeNavigationHelper.class, HomeAnimController.class, HomeGestureHelper.class,
                SideGestureHelper.class, RecentsManager.class, DimenUtils.class,
                ShortcutCenterSettings.class, NewGuideManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        for (Class<?> c : new Class<?>[]{DisplayUtils.class, RecentsWindowController.class,
                SystemServicesProxy.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "sDefaultBus", null);
        // Recents launched by an earlier test: its debounce and its running activity are gone.
        ReflectionHelpers.setStaticField(RecentsImpl.class, "lastShowTime", -1L);
        ReflectionHelpers.setStaticField(RecentsManager.class, "recentsActivityStopped", true);
    }

    private void start() {
        service = Robolectric.buildService(UpSlideService.class).create().get();
        idle(600);
        helper = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "panelController"), "controller");
    }

    private IUpSlideService systemUiBinder() {
        IUpSlideService binder = (IUpSlideService) service.onBind(new Intent());
        binder.registerSystemUi(systemUi);
        idle(100);
        return binder;
    }

    @Test
    public void startAddsHiddenPanelWindowAndGestureBarsAndRefusesSecondCreate() {
        start();
        assertEquals(View.GONE, window("UpSlideTransparentView").getVisibility());
        assertEquals(View.VISIBLE, window("SideSlideGestureBar-Bottom").getVisibility());
        UpSlideService second = Robolectric.buildService(UpSlideService.class).create().get();
        assertNull(ReflectionHelpers.getField(second, "panelController"));
        // The launcher may still bind the refused instance: its state call leaves the process up.
        ((IUpSlideServiceForLauncher) second.onBind(new Intent("vivo.intent.action.LAUNCHER_REQUEST_BINDING")))
                .setLauncherState(1);
        idle(100);
    }

    @Test
    public void swipeUpFromBottomOpensPanelAndTapOutsideClosesIt() throws Exception {
        start();
        PanelHarness.swipeOpen();
        View panel = window("UpSlideTransparentView");
        assertTrue(helper.isExpanded());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("expanded", awaitPanelState("expanded"));

        tap(panel, 100f, 5f);
        assertFalse(helper.isPanelNotCollapsed());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("collapsed", awaitPanelState("collapsed"));
    }

    @Test
    public void quickSwipeDownOnOpenPanelClosesIt() {
        start();
        PanelHarness.swipeOpen();
        View panel = window("UpSlideTransparentView");
        int height = DimenUtils.getInstance(app).getDisplayHeight();
        float y = height - DimenUtils.getInstance(app).getPanelTotalHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(panel, down, MotionEvent.ACTION_DOWN, 100f, y);
        for (int i = 1; i <= 3; i++) {
            idle(8);
            send(panel, down, MotionEvent.ACTION_MOVE, 100f, y + i * 40);
        }
        send(panel, down, MotionEvent.ACTION_UP, 100f, y + 120);
        idle(1000);
        assertFalse(helper.isPanelNotCollapsed());
    }

    @Test
    public void systemUiBinderRegistersAndDrivesThePanel() throws Exception {
        start();
        IUpSlideService binder = systemUiBinder();
        // On binding the system UI learns the navigation bar colour of the collapsed panel.
        assertTrue(requests.contains("8:[upslide_state]"));

        binder.setOptions(1103, new Bundle());
        assertTrue(ReflectionHelpers.<Boolean>getField(helper, "inNavigationMode"));
        PanelHarness.swipeOpen();
        // The screen turns off: the system UI's exit reason drops the open panel.
        binder.setOptions(1104, new Bundle());
        idle(500);
        assertFalse(helper.isPanelNotCollapsed());

        binder.setDimensions(120, 2);
        assertTrue(helper.isNavBarExpanded());
    }

    @Test
    public void lockedKeyguardFromSystemUiKeepsPanelClosed() throws Exception {
        start();
        IUpSlideService binder = systemUiBinder();
        Bundle keyguard = new Bundle();
        keyguard.putBoolean("keyguardLocked", true);
        binder.setOptions(1102, keyguard);
        idle(100);
        PanelHarness.swipeOpen();
        assertFalse(helper.isPanelNotCollapsed());

        keyguard.putBoolean("keyguardLocked", false);
        binder.setOptions(1102, keyguard);
        idle(100);
        PanelHarness.swipeOpen();
        assertTrue(helper.isExpanded());
    }

    @Test
    public void launcherBinderGetsRecentsStartAndStop() throws Exception {
        start();
        List<String> calls = new ArrayList<>();
        IUpSlideServiceForLauncher launcher = (IUpSlideServiceForLauncher) service.onBind(
                new Intent("vivo.intent.action.LAUNCHER_REQUEST_BINDING"));
        launcher.setLauncherService(new RecordingLauncher(calls));
        EventBus.getDefault().send(new LaunchRecentEvent(true));
        EventBus.getDefault().send(new LaunchRecentEvent(false));
        assertEquals(List.of("notifyGestureStart", "notifyRecentsHidden"), calls);
    }

    @Test
    public void launcherStateTopActivityAndBackAvailabilityDriveTheSideBars() throws Exception {
        // Custom gesture navigation on a device with a navigation bar.
        Settings.Secure.putInt(app.getContentResolver(), "navigation_gesture_on", 1);
        Settings.Secure.putInt(app.getContentResolver(), "navigation_gesture_mode", 3);
        ReflectionHelpers.setField(NavigationConfiguration.getInstance(app), "gestureEnabled", true);
        start();
        IUpSlideService binder = systemUiBinder();
        View left = window("SideSlideGestureBar-Left");
        assertEquals(View.VISIBLE, left.getVisibility());

        // The vivo launcher comes to the top; the system UI's timing call re-reads the top task.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.bbk.launcher2", "com.bbk.launcher2.Launcher");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(top));
        binder.setTiming(0L, 0L);
        PanelHarness.waitFor(() -> left.getVisibility() == View.GONE);
        assertEquals(View.GONE, left.getVisibility());

        // The launcher leaves its resting state: the side bars come back.
        ((IUpSlideServiceForLauncher) service.onBind(new Intent("vivo.intent.action.LAUNCHER_REQUEST_BINDING")))
                .setLauncherState(1);
        idle(100);
        assertEquals(View.VISIBLE, left.getVisibility());

        // An app turns the side-slide back off for that activity, then on again.
        Intent availability = new Intent("com.vivo.upslide.intent.action_SET_SIDE_SLIDE_BACK_AVAILABILITY")
                .putExtra("package_name", "com.bbk.launcher2")
                .putExtra("activity_name", "com.bbk.launcher2.Launcher");
        app.sendBroadcast(availability.putExtra("available", false));
        idle(100);
        assertEquals(View.GONE, left.getVisibility());
        app.sendBroadcast(availability.putExtra("available", true));
        idle(100);
        assertEquals(View.VISIBLE, left.getVisibility());
    }

    @Test
    public void systemUiDragPullsThePanelDownInGestureNavigation() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), "navigation_gesture_on", 1);
        ReflectionHelpers.setField(NavigationConfiguration.getInstance(app), "gestureEnabled", true);
        start();
        IUpSlideService binder = systemUiBinder();
        long down = SystemClock.uptimeMillis();
        binder.dispatchMotionEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 10f, 0));
        for (int i = 1; i <= 10; i++) {
            binder.dispatchMotionEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, 100f, 10f + i * 40, 0));
        }
        binder.dispatchMotionEvent(MotionEvent.obtain(down, down + 550, MotionEvent.ACTION_UP, 100f, 410f, 0));
        idle(1000);
        assertTrue(helper.isExpanded());
    }

    @Test
    public void fingerprintMessengerHidesAndRestoresNavigationBar() throws Exception {
        start();
        // The device has a navigation bar (the host's window manager has none), in its standard
        // three-key mode.
        ReflectionHelpers.setField(NavigationConfiguration.getInstance(app), "gestureEnabled", true);
        Messenger messenger = new Messenger(service.onBind(
                new Intent("vivo.intent.action.ON_SCREEN_FINGERPRINT_REQUEST_BINDING")));
        Message on = Message.obtain(null, 1);
        on.getData().putBinder("token", new Binder());
        messenger.send(on);
        idle(100);
        assertTrue(helper.isUseGestureNav());

        messenger.send(Message.obtain(null, 0));
        idle(100);
        assertFalse(helper.isUseGestureNav());
    }

    @Test
    public void changeDisplayBinderReportsPanelAndPassesReasons() throws Exception {
        start();
        IChangeDisplayService display = (IChangeDisplayService) service.onBind(
                new Intent("com.vivo.upslide.multidisplay.IChangeDisplayService"));
        assertFalse(display.isSecondaryActive());
        PanelHarness.swipeOpen();
        assertTrue(display.isSecondaryActive());
        Bundle dialog = new Bundle();
        dialog.putBoolean("globalDialogShowing", true);
        display.changeDisplayWithOptions(1105, dialog);
        idle(500);
        assertTrue(display.isToolbarShown());
        assertFalse(helper.isPanelNotCollapsed());
    }

    @Test
    public void toggleRecentsCommandLaunchesRecents() throws Exception {
        start();
        List<String> launcherCalls = homeOnTopWithLauncher();
        service.onStartCommand(new Intent("com.vivo.upslide.recents.TOGGLE_RECENTS"), 0, 1);
        idle(500);
        // Recents is launched: the launcher hears that recents starts.
        assertEquals(List.of("notifyGestureStart"), launcherCalls);
    }

    @Test
    public void floatingBallFollowsSettingAndActsOnItsCalls() throws Exception {
        ShadowSystemProperties.override("sys.boot_completed", "1");
        start();
        systemUiBinder();
        Settings.Secure.putInt(app.getContentResolver(), "floating_ball_enabled", 1);
        idle(100);
        ComponentName ballService = new ComponentName("com.vivo.floatingball",
                "com.vivo.floatingball.FloatingBallService");
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> ballService.equals(intent.getComponent())));

        IUpSlideServiceForFloatingBall ball = (IUpSlideServiceForFloatingBall) service.onBind(
                new Intent("vivo.intent.action.FLOATING_BALL_REQUEST_BINDING"));
        PanelHarness.swipeOpen();
        ball.onSlideUp();
        idle(1000);
        assertTrue(requests.contains("2:[collapse]"));
        assertFalse(helper.isPanelNotCollapsed());
        ball.onFling();
        ball.setDragEnabled(true);
        ball.onPause();
        assertTrue(requests.containsAll(List.of("2:", "3:[floating_ball_expanded]", "4:")));

        // A drag that ends clicks the speed-up tile: background apps are killed.
        homeOnTopWithLauncher();
        ball.onDragEnd();
        idle(100);
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> "com.android.KILL_BG_APPS_SERVICE".equals(intent.getAction())));
    }

    @Test
    public void panelBroadcastsCollapseExpandAndCloseDialogs() {
        start();
        app.sendBroadcast(new Intent("vivo.intent.action.EXPAND_UPSLIDE_PANEL"));
        idle(1000);
        assertTrue(helper.isExpanded());
        app.sendBroadcast(new Intent("vivo.intent.action.COLLAPSE_UPSLIDE_PANEL"));
        idle(1000);
        assertFalse(helper.isPanelNotCollapsed());

        PanelHarness.swipeOpen();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(1000);
        assertFalse(helper.isPanelNotCollapsed());

        app.sendBroadcast(new Intent("intent.action.super_power_save_send").putExtra("sps_action", "entered"));
        idle(100);
        PanelHarness.swipeOpen();
        assertFalse(helper.isExpanded());
    }

    @Test
    public void runningCtsPackageKeepsPanelClosedUntilRemoved() {
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:android.widget.cts")));
        idle(100);
        PanelHarness.swipeOpen();
        assertFalse(helper.isPanelNotCollapsed());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:android.widget.cts")));
        idle(100);
        PanelHarness.swipeOpen();
        assertTrue(helper.isExpanded());
    }

    @Test
    public void themeChangeRestartsTheProcessUnlessOnlyNightModeSwitched() {
        start();
        ShadowProcess.clearKilledProcesses();
        app.sendBroadcast(new Intent("intent.action.theme.changed").putExtra("reason", "switchNightMode"));
        idle(100);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        app.sendBroadcast(new Intent("intent.action.theme.changed").putExtra("reason", "applyTheme"));
        idle(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void screenOffDropsOpenPanel() {
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        PanelHarness.swipeOpen();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(500);
        assertFalse(helper.isPanelNotCollapsed());
        assertEquals(View.GONE, window("UpSlideTransparentView").getVisibility());
    }

    @Test
    public void leavingScreenPinningTurnsPinningOffWhenAsked() throws Exception {
        start();
        IUpSlideService binder = systemUiBinder();
        // Leaving screen pinning turns pinning off when the user asked for it.
        Settings.System.putInt(app.getContentResolver(), "close_screen_pinning_when_exit", 1);
        Settings.System.putInt(app.getContentResolver(), "lock_to_app_enabled", 1);
        binder.setOptions(1109, new Bundle());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "lock_to_app_enabled"));
    }

    @Test
    public void systemUiStateReachesFloatingBallAndImeShowsBottomBar() throws Exception {
        start();
        IUpSlideService binder = systemUiBinder();
        List<String> ball = new ArrayList<>();
        ((IUpSlideServiceForFloatingBall) service.onBind(new Intent("vivo.intent.action.FLOATING_BALL_REQUEST_BINDING")))
                .setFloatingBallService(new RecordingBall(ball));
        ball.clear();
        binder.setEnabled(false);
        idle(100);
        assertEquals(View.GONE, window("SideSlideGestureBar-Bottom").getVisibility());

        binder.setDimensions(120, 2);
        binder.setLocked(true);
        binder.setTiming(5L, 10L);
        Bundle keyguard = new Bundle();
        keyguard.putBoolean("keyguardLocked", true);
        binder.setOptions(1102, keyguard);
        idle(100);
        assertEquals(List.of("setPosition 120 2", "setEnabled true", "setTimestamps 5 10", "setShown true"), ball);
        // setLocked carries the input method's visibility: the bottom bar comes back above it.
        assertEquals(View.VISIBLE, window("SideSlideGestureBar-Bottom").getVisibility());

        // Unlocked, the panel opens and tells the ball how high it reaches.
        keyguard.putBoolean("keyguardLocked", false);
        binder.setOptions(1102, keyguard);
        idle(100);
        PanelHarness.swipeOpen();
        awaitPanelState("expanded");
        assertTrue(ball.contains("sendExtras 1"));
    }

    @Test
    public void systemUiTileCallsAddClickAndRemoveCustomTileAndActionOpensTileDialog() throws Exception {
        ComponentName component = new ComponentName(app, TestTileService.class);
        ServiceInfo info = new ServiceInfo();
        info.packageName = component.getPackageName();
        info.name = component.getClassName();
        info.permission = Manifest.permission.BIND_QUICK_SETTINGS_TILE;
        info.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter(TileService.ACTION_QS_TILE));
        start();
        IUpSlideService binder = systemUiBinder();
        ViewGroup tiles = (ViewGroup) window("UpSlideTransparentView").findViewById(R.id.switcher_host_view);
        String spec = "custom(" + component.flattenToShortString() + ")";

        binder.addComponent(component);
        idle(100);
        CustomTileSwitcher tile = (CustomTileSwitcher) SwitcherHelper.getDynamicSwitcher(spec);
        assertEquals(tile, tiles.getChildAt(0).getTag());
        // The tile app's side of the bind: its TileService counts the clicks it gets.
        TileLifecycleManager lifecycle = ReflectionHelpers.getField(tile.tile, "lifecycle");
        Intent bind = new Intent().setComponent(component)
                .putExtra(TileService.EXTRA_SERVICE, SwitcherHelper.getQsDelegate().getQsService().asBinder())
                .putExtra(TileService.EXTRA_TOKEN, lifecycle.getToken());
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                Robolectric.buildService(TestTileService.class).create().get().onBind(bind));
        ReflectionHelpers.setStaticField(TestTileService.class, "clicks", 0);
        binder.toggleComponent(component);
        idle(100);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getStaticField(TestTileService.class, "clicks"));
        binder.removeComponent(component);
        idle(100);
        assertEquals(-1, tiles.indexOfChild(tile.getContainer()));

        binder.setAction("calculator");
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void systemUiShowsAndPreloadsRecents() throws Exception {
        start();
        IUpSlideService binder = systemUiBinder();
        List<String> launcherCalls = homeOnTopWithLauncher();
        binder.setLockedAnimated(false, false);
        idle(500);
        assertEquals(List.of("notifyGestureStart"), launcherCalls);

        // Once the device is set up, preloading builds the stack for the top task; cancelling
        // drops it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(top));
        binder.reset();
        idle(100);
        assertTrue(ReflectionHelpers.<TaskStack>getStaticField(RecentsImpl.class, "pendingStack") != null);
        binder.expand();
        idle(100);
        assertNull(ReflectionHelpers.getStaticField(RecentsImpl.class, "pendingStack"));
    }

    @Test
    public void expandIsRefusedDuringHomeAnimationAndAllowedOnKeyguardWhenEnabled() throws Exception {
        start();
        IUpSlideService binder = systemUiBinder();
        HomeAnimController.getInstance(app).setAnimating(true);
        PanelHarness.swipeOpen();
        assertFalse(helper.isPanelNotCollapsed());
        HomeAnimController.getInstance(app).setAnimating(false);

        // The user allows the panel on the keyguard in the settings screen; then the keyguard locks.
        EventBus.getDefault().send(new EnableOnKeyguardEvent(true));
        Bundle keyguard = new Bundle();
        keyguard.putBoolean("keyguardLocked", true);
        binder.setOptions(1102, keyguard);
        idle(100);
        PanelHarness.swipeOpen();
        assertTrue(helper.isExpanded());
    }

    @Test
    public void recentsToggleIsRefusedDuringSetupRingingAndForBlockingApp() throws Exception {
        start();
        List<String> launcherCalls = homeOnTopWithLauncher();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(top));
        Intent toggle = new Intent("com.vivo.upslide.recents.TOGGLE_RECENTS");
        // The setup wizard has not run.
        service.onStartCommand(toggle, 0, 1);
        idle(500);
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
        // A call rings.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        service.onStartCommand(toggle, 0, 1);
        idle(500);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The top app blocks the recents key: it hears the key instead.
        app.sendBroadcast(new Intent("vivo.intent.action.SWITCH_RECENTS_BUTTON_STATE")
                .putExtra("disable", true).putExtra("request_activity", "com.example.app.Main"));
        idle(100);
        service.onStartCommand(toggle, 0, 1);
        idle(500);
        assertEquals(List.of(), launcherCalls);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "vivo.intent.action.RECENT_KEY_EVENT".equals(i.getAction())));

        app.sendBroadcast(new Intent("vivo.intent.action.SWITCH_RECENTS_BUTTON_STATE").putExtra("disable", false));
        idle(100);
        service.onStartCommand(toggle, 0, 1);
        idle(500);
        assertEquals(List.of("notifyGestureStart"), launcherCalls);
    }

    /** The system's activity manager shows home (no root tasks); a launcher is bound for recents. */
    private List<String> homeOnTopWithLauncher() throws Exception {
        ReflectionHelpers.setField(SystemServicesProxy.getInstance(app), "activityManagerService",
                Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                        new Class<?>[]{IActivityManager.class}, (proxy, method, args) ->
                                "getAllRootTaskInfos".equals(method.getName()) ? new ArrayList<>()
                                        : method.getReturnType() == boolean.class ? false
                                        : method.getReturnType() == int.class ? 0 : null));
        List<String> launcherCalls = new ArrayList<>();
        ((IUpSlideServiceForLauncher) service.onBind(new Intent("vivo.intent.action.LAUNCHER_REQUEST_BINDING")))
                .setLauncherService(new RecordingLauncher(launcherCalls));
        return launcherCalls;
    }

    private void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, x, y);
        send(view, down, MotionEvent.ACTION_UP, x, y);
        idle(1000);
    }

    private static void send(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The panel state goes out from the worker thread: waits a little for it. */
    private String awaitPanelState(String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(lastPanelState()); i++) {
            Thread.sleep(20);
        }
        return lastPanelState();
    }

    private String lastPanelState() {
        String state = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("vivo.intent.action.UPSLIDE_PANEL_STATE_CHANGED".equals(intent.getAction())) {
                state = intent.getStringExtra("panel_state");
            }
        }
        return state;
    }

    private static View window(String title) {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (title.contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) {
                return v;
            }
        }
        throw new AssertionError("no window " + title);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The floating-ball app's side of its binder. */
    private static class RecordingBall extends IFloatingBallService.Stub {
        private final List<String> calls;

        RecordingBall(List<String> calls) {
            this.calls = calls;
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void setPosition(int side, int top) { calls.add("setPosition " + side + " " + top); }
        @Override public void sendExtras(int what, Bundle extras) { calls.add("sendExtras " + what); }
        @Override public void setTimestamps(long start, long end) { calls.add("setTimestamps " + start + " " + end); }
        @Override public void setEnabled(boolean enabled) { calls.add("setEnabled " + enabled); }
        @Override public void setShown(boolean shown) { calls.add("setShown " + shown); }
    }

    /** The launcher's side of the recents binder. */
    private static class RecordingLauncher extends ILauncherServiceForRecents.Stub {
        private final List<String> calls;

        RecordingLauncher(List<String> calls) {
            this.calls = calls;
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void updateGestureProgress(float progress) { }
        @Override public void notifyGestureStart() { calls.add("notifyGestureStart"); }
        @Override public void setGestureOffset(float offset) { }
        @Override public void flingGesture(float velocityX, float velocityY, long duration) { }
        @Override public Rect getTaskBounds(String pkg, String cls, boolean preLoad) { return null; }
        @Override public void setTaskVisible(String pkg, String cls, boolean visible) { }
        @Override public void setTaskHidden(String pkg, String cls, boolean hidden) { }
        @Override public void notifyRecentsHidden() { calls.add("notifyRecentsHidden"); }
        @Override public Bitmap getTaskThumbnail(String pkg, String cls, boolean preLoad) { return null; }
        @Override public void updateTaskPosition(int taskId, float x, float y, long duration) { }
    }
}
