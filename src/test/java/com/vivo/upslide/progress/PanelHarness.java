package com.vivo.upslide.progress;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.UpSlideService;
import com.vivo.upslide.navigation.NavHarness;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.shortcuts.NewGuideManager;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.ui.UpSlideTransparentView;
import com.vivo.upslide.utils.DimenUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts UpSlideService as the host does and reaches the panel it builds. */
public final class PanelHarness {
    public final UpSlideService service;
    public final UpSlideHelper helper;
    public final ViewGroup panel;

    private PanelHarness(UpSlideService service) {
        this.service = service;
        Object manager = ReflectionHelpers.getField(service, "panelController");
        helper = ReflectionHelpers.getField(manager, "controller");
        ViewGroup found = null;
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v instanceof UpSlideTransparentView) {
                found = (ViewGroup) v;
            }
        }
        panel = found;
    }

    public static PanelHarness start() {
        // The service refuses a second onCreate per process; each test is a fresh host.
        ReflectionHelpers.setStaticField(UpSlideService.class, "initialized", false);
        // Settings singletons keep the first test's context; each test is a fresh host.
        ReflectionHelpers.setStaticField(ShortcutCenterSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(NewGuideManager.class, "instance", null);
        // The bus would still hold the last test's subscribers (its tiles and helpers).
        ReflectionHelpers.setStaticField(EventBus.class, "sDefaultBus", null);
        // The device always has a top task: the launcher.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setTasks(java.util.Collections.singletonList(top));
        UpSlideService service = Robolectric.buildService(UpSlideService.class).create().get();
        idleFor(0);
        return new PanelHarness(service);
    }

    /** The user swipes up from the bottom edge through the bottom gesture bar's window. */
    public static void swipeOpen() {
        View bar = NavHarness.window("SideSlideGestureBar-Bottom");
        int height = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayHeight();
        long down = SystemClock.uptimeMillis();
        send(bar, down, MotionEvent.ACTION_DOWN, 100f, height - 2);
        for (int i = 1; i <= 8; i++) {
            idleFor(16);
            send(bar, down, MotionEvent.ACTION_MOVE, 100f, height - 2 - i * height / 10f);
        }
        send(bar, down, MotionEvent.ACTION_UP, 100f, height - 2 - 8 * height / 10f);
        idleFor(1000);
    }

    /** The user taps the view where it shows: the touch goes to the panel's window. */
    public void tapInWindow(View view) {
        Rect shown = shownRect(view);
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        long down = SystemClock.uptimeMillis();
        send(panel, down, MotionEvent.ACTION_DOWN, x, y);
        send(panel, down, MotionEvent.ACTION_UP, x, y);
        idleFor(1000);
    }

    /** A finger rests on the view past the long-press time, then lifts, in the panel's window. */
    public void longPressInWindow(View view) {
        Rect shown = shownRect(view);
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        long down = SystemClock.uptimeMillis();
        send(panel, down, MotionEvent.ACTION_DOWN, x, y);
        idleFor(600);
        send(panel, down, MotionEvent.ACTION_UP, x, y);
        idleFor(500);
    }

    /** A finger drags the view by dy in ten steps and lifts, in the panel's window. */
    public void dragInWindow(View view, float dy) {
        Rect shown = shownRect(view);
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        long down = SystemClock.uptimeMillis();
        send(panel, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            idleFor(16);
            send(panel, down, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f);
        }
        send(panel, down, MotionEvent.ACTION_UP, x, y + dy);
        idleFor(1000);
    }

    private static Rect shownRect(View view) {
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown)) {
            throw new AssertionError("not on screen: " + view);
        }
        return shown;
    }

    private static void send(View window, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the worker threads (brightness_thread, BackgroundExecutor) finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleFor(10);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, int id) {
        return (T) root.findViewById(id);
    }

    public static <T> T findType(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drags the bar from the bottom to the top. */
    public static void dragUp(View bar) {
        touch(bar, MotionEvent.ACTION_DOWN, 600f);
        touch(bar, MotionEvent.ACTION_MOVE, 300f);
        touch(bar, MotionEvent.ACTION_MOVE, 0f);
        touch(bar, MotionEvent.ACTION_UP, 0f);
        idleFor(0);
    }

    /** A finger rests on the bar past the long-press time, then lifts. */
    public static void longPress(View bar) {
        touch(bar, MotionEvent.ACTION_DOWN, 300f);
        idleFor(600);
        touch(bar, MotionEvent.ACTION_UP, 300f);
        idleFor(500);
    }
}
