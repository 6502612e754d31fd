package com.vivo.upslide.navigation;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.UpSlideService;
import com.vivo.upslide.navigation.gesture.SideGestureHelper;
import com.vivo.upslide.navigation.home.HomeAnimController;
import com.vivo.upslide.navigation.home.HomeGestureHelper;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.navigation.home.RecentsWindowController;
import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.navigation.sideslide.SideSlideHelper;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.SystemBarState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts UpSlideService as the host does, on a device with a navigation bar, and reaches the
 * navigation objects it builds.
 */
public final class NavHarness {
    public final PanelHarness panel;
    public final UpSlideHelper helper;
    public final SideSlideHelper sideSlideHelper;
    public final SystemBarState systemBarState;
    public final NavigationConfiguration config;

    private NavHarness(PanelHarness panel) {
        this.panel = panel;
        helper = panel.helper;
        sideSlideHelper = ReflectionHelpers.getField(helper, "sideSlideHelper");
        systemBarState = ReflectionHelpers.getField(helper, "edgeGestureHelper");
        config = NavigationConfiguration.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Writes the navigation settings before start, as the system's settings app left them. */
    public static NavHarness start(int gestureOn, int gestureMode) {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Settings.Secure.putInt(resolver, "navigation_gesture_on", gestureOn);
        Settings.Secure.putInt(resolver, "navigation_gesture_mode", gestureMode);
        for (Class<?> c : new Class<?>[]{NavigationConfiguration.class, SideSlideController.class,
                HomeNavigationHelper.class, HomeGestureHelper.class, SideGestureHelper.class,
                HomeAnimController.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(DisplayUtils.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RecentsWindowController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "sDefaultBus", null);
        // The device has a navigation bar (the host's window manager has none).
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);
        ReflectionHelpers.setField(config, "gestureEnabled", true);
        RecordingInputManager.keys.clear();
        NavHarness harness = new NavHarness(PanelHarness.start());
        PanelHarness.idleFor(600);
        return harness;
    }

    /** Changes a Secure setting as the settings provider does: write, then notify. */
    public static void putSecure(String name, int value) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(resolver, name, value);
        resolver.notifyChange(Settings.Secure.getUriFor(name), null);
        PanelHarness.idleFor(100);
    }

    /** The app's window with this title, or null. */
    public static View window(String title) {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && title.contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) {
                return v;
            }
        }
        return null;
    }

    /** Key codes injected so far, waiting for the inject thread to deliver count events. */
    public static List<Integer> injectedKeys(int count) throws InterruptedException {
        for (int i = 0; i < 100 && RecordingInputManager.keys.size() < count; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        List<Integer> codes = new ArrayList<>();
        for (KeyEvent e : RecordingInputManager.keys) {
            codes.add(e.getAction() == KeyEvent.ACTION_DOWN ? e.getKeyCode() : -e.getKeyCode());
        }
        return codes;
    }

    /** A one-finger swipe on a view, in screen coordinates, moving in steps. */
    public static void swipe(View view, float x0, float y0, float x1, float y1, int steps, long durationMs) {
        long t = 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            float f = (float) i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + durationMs * i / steps, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + durationMs + 10, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
