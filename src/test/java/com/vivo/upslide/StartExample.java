package com.vivo.upslide;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.statusbar.StatusBarIcon;
import com.vivo.upslide.multidisplay.VendorDisplayService;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.utils.DimenUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the system UI. It starts UpSlideService as the host does, binds it with the
 * default action, registers its own ISystemUIService, swipes up from the bottom edge through the
 * bottom gesture bar window, and prints what the program shows. Then the back key closes it.
 * The system's activity manager is played too, with two apps the user had open lately, and the
 * device's multi-display service is registered as its framework does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartExample.class).wasSuccessful() ? 0 : 1);
    }

    /** The system UI's side of the binder: prints what the panel asks of it. */
    static class SystemUi extends ISystemUIService.Stub {
        @Override public IBinder asBinder() { return this; }
        @Override public void handleAction(String action) { }
        @Override public void registerCallback(ICallback callback) { }
        @Override public Bundle request(int what, Bundle data) {
            StringBuilder extras = new StringBuilder();
            for (String key : data == null ? java.util.Collections.<String>emptySet() : data.keySet()) {
                extras.append(' ').append(key).append('=').append(data.get(key));
            }
            System.out.println("  system UI <- request " + what + extras);
            return null;
        }
        @Override public void sendBundle(int what, Bundle data) { }
        @Override public void setStatusBarIcon(String slot, StatusBarIcon icon) { }
        @Override public void startIntent(Intent intent) { }
        @Override public boolean isEnabled() { return false; }
        @Override public boolean isVisible() { return false; }
        @Override public boolean setEnabled(boolean enabled) { return false; }
    }

    /** The system's activity manager: two apps the user had open lately. */
    private static void recentApps(Application app) {
        List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<>();
        String[][] apps = {{"com.example.notes", "Notes"}, {"com.example.music", "Music"}};
        for (int i = 0; i < apps.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = apps[i][0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = apps[i][0];
            info.applicationInfo.nonLocalizedLabel = apps[i][1];
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
            ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
            task.id = task.persistentId = task.taskId = task.affiliatedTaskId = 21 + i;
            ComponentName main = new ComponentName(apps[i][0], apps[i][0] + ".Main");
            task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(main);
            task.realActivity = task.topActivity = task.baseActivity = main;
            task.configuration.windowConfiguration.setWindowingMode(1);
            tasks.add(task);
        }
        IActivityManager am = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[]{IActivityManager.class}, (proxy, method, args) ->
                        "getRecentTasks".equals(method.getName()) ? new ParceledListSlice<>(tasks)
                                : "getAllRootTaskInfos".equals(method.getName()) ? new ArrayList<>()
                                : method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null);
        ReflectionHelpers.setField(SystemServicesProxy.getInstance(app), "activityManagerService", am);
    }

    @Test
    public void run() throws Exception {
        // The device's framework registers its multi-display service at boot.
        VendorDisplayService.register();
        try {
            show();
        } finally {
            VendorDisplayService.unregister();
        }
    }

    private void show() throws Exception {
        UpSlideService service = Robolectric.buildService(UpSlideService.class).create().get();
        idle(100);
        recentApps(RuntimeEnvironment.getApplication());
        System.out.println("== UpSlideService started; windows added:");
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            System.out.println("  " + lp.getTitle() + " type=" + lp.type + " " + visibility(v));
        }

        // Bind with the default action and register our own ISystemUIService over the binder.
        IBinder binder = service.onBind(new Intent());
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.vivo.upslide.IUpSlideService");
        data.writeStrongBinder(new SystemUi());
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
        idle(600);
        System.out.println("== bound with the default action, system UI registered");

        View bottomBar = window("SideSlideGestureBar-Bottom");
        View panelWindow = window("UpSlideTransparentView");
        int height = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayHeight();
        System.out.println("== swipe up from the bottom edge (screen height " + height + ")");
        long down = SystemClock.uptimeMillis();
        float x = 100f;
        send(bottomBar, down, MotionEvent.ACTION_DOWN, x, height - 2);
        for (int i = 1; i <= 8; i++) {
            idle(16);
            send(bottomBar, down, MotionEvent.ACTION_MOVE, x, height - 2 - i * height / 10f);
        }
        send(bottomBar, down, MotionEvent.ACTION_UP, x, height - 2 - 8 * height / 10f);
        // The recent apps load on a worker thread as the panel expands.
        for (int i = 0; i < 100 && ((ViewGroup) panelWindow.findViewById(R.id.icon_recents_container)).getChildCount() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(1000);
        printPanel(panelWindow);

        System.out.println("== back key");
        panelWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panelWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
        printPanel(panelWindow);
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("vivo.intent.action.UPSLIDE_PANEL_STATE_CHANGED".equals(intent.getAction())) {
                System.out.println("  broadcast panel_state=" + intent.getStringExtra("panel_state"));
            }
        }
    }

    private static void printPanel(View panelWindow) {
        UpSlideHelper helper = ((com.vivo.upslide.ui.UpSlideTransparentView) panelWindow).getUpSlideHelper();
        System.out.println("  panel window " + visibility(panelWindow) + ", state "
                + new String[]{"expand start", "moving", "expanded", "collapse start", "collapsed"}[helper.getViewState()]);
        if (panelWindow.getVisibility() != View.VISIBLE) {
            return;
        }
        ViewGroup tiles = (ViewGroup) panelWindow.findViewById(R.id.switcher_host_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View label = tiles.getChildAt(i).findViewById(R.id.switcher);
            if (label instanceof TextView && tiles.getChildAt(i).getVisibility() == View.VISIBLE) {
                names.add(((TextView) label).getText().toString());
            }
        }
        System.out.println("  tiles: " + String.join(", ", names));
        ProgressBar brightness = (ProgressBar) panelWindow.findViewById(R.id.brightness_seekbar);
        ProgressBar volume = (ProgressBar) panelWindow.findViewById(R.id.volume_seekbar);
        System.out.println("  sliders: brightness " + brightness.getProgress() + "/" + brightness.getMax()
                + ", volume " + volume.getProgress() + "/" + volume.getMax());
        ViewGroup recents = (ViewGroup) panelWindow.findViewById(R.id.icon_recents_container);
        List<String> apps = new ArrayList<>();
        for (int i = 0; i < recents.getChildCount(); i++) {
            View label = recents.getChildAt(i).findViewById(R.id.recent_item_label);
            apps.add(label instanceof TextView ? ((TextView) label).getText().toString() : "?");
        }
        System.out.println("  recent apps: " + (apps.isEmpty() ? "none" : String.join(", ", apps)));
    }

    private static String visibility(View v) {
        return v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
    }

    private static View window(String title) {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (title.contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) {
                return v;
            }
        }
        throw new AssertionError("no window " + title);
    }

    private static void send(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
