package com.vivo.upslide.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.recents.icon_recents.IconRecentsItemView;
import com.vivo.upslide.utils.DimenUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The strip of recent-app icons in the control panel. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IconRecentsTest {
    @After
    public void tearDown() {
        RecentsHost.tearDown();
    }

    private Application app;
    private RecentsHost host;
    private PanelHarness panel;

    private ViewGroup expandPanel() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = RecentsHost.reset();
        panel = PanelHarness.start();
        host.attach(app);
        host.addTask(app, 21, "com.example.music", "Music");
        host.addTask(app, 22, "com.example.notes", "Notes");
        // The user opens the panel with a swipe up from the bottom edge.
        View bar = null;
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if ("SideSlideGestureBar-Bottom".contentEquals(
                    ((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) {
                bar = v;
            }
        }
        int height = DimenUtils.getInstance(app).getDisplayHeight();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, height - 2, 0));
        for (int i = 1; i <= 8; i++) {
            RecentsActivityTest.idle(16);
            bar.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, 100f, height - 2 - i * height / 10f, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 100f, height - 2 - 8 * height / 10f, 0));
        RecentsActivityTest.idle(1000);
        return panel.panel.findViewById(R.id.icon_recents_container);
    }

    @Test
    public void expandingThePanelListsTheRecentAppsAndATapLaunchesOne() throws Exception {
        ViewGroup container = expandPanel();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            labels.add(((TextView) container.getChildAt(i).findViewById(R.id.recent_item_label))
                    .getText().toString());
        }
        assertEquals(2, labels.size());
        assertTrue(labels.contains("Music"));
        assertTrue(labels.contains("Notes"));

        item(container, "Music").performClick();
        // The panel collapses, then the task starts.
        RecentsActivityTest.idle(1000);
        RecentsActivityTest.waitFor(() -> host.started.contains(21));
        assertEquals(21, (int) host.started.get(0));
    }

    @Test
    public void draggingAnIconUpRemovesItsTask() throws Exception {
        ViewGroup container = expandPanel();
        dragIcon(item(container, "Notes"), -600);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        RecentsActivityTest.waitFor(
                () -> shadowOf(am).isPackageForceStoppedAsUser("com.example.notes", 0));
        assertTrue(shadowOf(am).isPackageForceStoppedAsUser("com.example.notes", 0));
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void draggingAnIconDownOffersTheLockThatPutsItInTheWhitelist() throws Exception {
        ViewGroup container = expandPanel();
        IconRecentsItemView music = item(container, "Music");
        dragIcon(music, 300);
        View lock = music.findViewById(R.id.add_to_white_list);
        assertEquals(View.VISIBLE, lock.getVisibility());

        lock.performClick();
        Uri uri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");
        BooleanSupplier stored = () -> {
            try (Cursor c = app.getContentResolver().query(uri, new String[]{"pkgname"},
                    "pkgname=?", new String[]{"com.example.music"}, null)) {
                return c != null && c.getCount() == 1;
            }
        };
        RecentsActivityTest.waitFor(stored);
        assertTrue(stored.getAsBoolean());
    }

    /** A finger drags the icon by dy in ten steps and lifts. */
    private void dragIcon(IconRecentsItemView icon, float dy) {
        View scroll = panel.panel.findViewById(R.id.icon_recents_scroll_view);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        int[] s = new int[2];
        scroll.getLocationInWindow(s);
        RecentsActivityTest.drag(scroll, at[0] - s[0] + icon.getWidth() / 2f,
                at[1] - s[1] + icon.getHeight() / 2f, 0, dy);
        RecentsActivityTest.idle(1000);
    }

    private static IconRecentsItemView item(ViewGroup container, String label) {
        for (int i = 0; i < container.getChildCount(); i++) {
            IconRecentsItemView v = (IconRecentsItemView) container.getChildAt(i);
            if (label.equals(v.getBoundTask().title)) {
                return v;
            }
        }
        throw new AssertionError("no icon " + label);
    }
}
