package com.vivo.upslide.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.recents.icon_recents.IconRecentsItemView;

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
        PanelHarness.swipeOpen();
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

        panel.tapInWindow(item(container, "Music"));
        // The panel collapses, then the task starts.
        RecentsActivityTest.idle(1000);
        RecentsActivityTest.waitFor(() -> host.started.contains(21));
        assertEquals(21, (int) host.started.get(0));
    }

    @Test
    public void draggingAnIconUpRemovesItsTask() throws Exception {
        ViewGroup container = expandPanel();
        panel.dragInWindow(item(container, "Notes"), -600);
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
        panel.dragInWindow(music, 300);
        View lock = music.findViewById(R.id.add_to_white_list);
        assertEquals(View.VISIBLE, lock.getVisibility());

        panel.tapInWindow(lock);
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
