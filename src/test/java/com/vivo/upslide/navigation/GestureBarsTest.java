package com.vivo.upslide.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.upslide.IUpSlideService;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.navigation.sideslide.view.SecondSwipeTipView;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.utils.DimenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The edge gesture bars and the side back gesture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class GestureBarsTest {

    @Test
    public void barsAreAddedAndShownByStyleAndSystemUi() throws Exception {
        NavHarness h = NavHarness.start(1, 3);
        View left = NavHarness.window("SideSlideGestureBar-Left");
        View right = NavHarness.window("SideSlideGestureBar-Right");
        View bottom = NavHarness.window("SideSlideGestureBar-Bottom");
        assertNotNull(left);
        assertNotNull(right);
        assertNotNull(bottom);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // The system UI turns the side slide off and on over its binder.
        IUpSlideService service = (IUpSlideService) h.panel.service.onBind(new Intent());
        service.setEnabled(false);
        PanelHarness.idleFor(100);
        assertEquals(View.GONE, bottom.getVisibility());
        service.setEnabled(true);
        PanelHarness.idleFor(100);
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // Keys back on the bar: the side bars go away.
        NavHarness.putSecure("navigation_gesture_on", 0);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void bottomBarBackAreaSwipeGoesBack() throws Exception {
        NavHarness h = NavHarness.start(1, 3);
        View bottom = NavHarness.window("SideSlideGestureBar-Bottom");
        int width = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayWidth();
        int height = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayHeight();
        // Style 3 puts back in the left third.
        NavHarness.swipe(bottom, width * 0.1f, height - 5, width * 0.1f, height - 400, 8, 160);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK, -KeyEvent.KEYCODE_BACK), NavHarness.injectedKeys(2));
    }

    @Test
    public void sideSwipePastItsDistanceGoesBack() throws Exception {
        NavHarness.start(1, 3);
        View left = NavHarness.window("SideSlideGestureBar-Left");
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        NavHarness.swipe(left, 2, 600, 2 + 100 * density, 610, 10, 300);
        PanelHarness.idleFor(300);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK, -KeyEvent.KEYCODE_BACK), NavHarness.injectedKeys(2));
    }

    @Test
    public void shortSideSwipeDoesNotGoBack() throws Exception {
        NavHarness.start(1, 3);
        View left = NavHarness.window("SideSlideGestureBar-Left");
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        NavHarness.swipe(left, 2, 600, 2 + 30 * density, 605, 10, 600);
        PanelHarness.idleFor(300);
        assertTrue(NavHarness.injectedKeys(1).isEmpty());
    }

    @Test
    public void shortFastSideFlingGoesBack() throws Exception {
        NavHarness.start(1, 3);
        View left = NavHarness.window("SideSlideGestureBar-Left");
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        NavHarness.swipe(left, 2, 600, 2 + 40 * density, 605, 4, 40);
        PanelHarness.idleFor(300);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK, -KeyEvent.KEYCODE_BACK), NavHarness.injectedKeys(2));
    }

    /** The system UI's list of full-screen apps that want a second swipe. */
    public static class FullScreenApps extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"pkg", "isOn"});
            cursor.addRow(new Object[]{"com.example.video", 1});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void guardedAppShowsTheSecondSwipeTipThenTheArrowGoesBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FullScreenApps.class, "com.android.systemui.FullScreenAppProvider");
        Settings.Secure.putInt(app.getContentResolver(), "upslide_show_tip_arrow_first", 1);
        NavHarness h = NavHarness.start(1, 3);
        // The video app comes on top; the system UI reports the app transition.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.video", "com.example.video.Player");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        ((IUpSlideService) h.panel.service.onBind(new Intent())).setTiming(0, 0);
        PanelHarness.waitFor(() -> "com.example.video".equals(UpSlideHelper.getCurrentPackage()));

        View left = NavHarness.window("SideSlideGestureBar-Left");
        ViewGroup panel = (ViewGroup) NavHarness.window("SideSlideDisplayPanel");
        float density = app.getResources().getDisplayMetrics().density;
        NavHarness.swipe(left, 2, 600, 2 + 100 * density, 610, 10, 300);
        PanelHarness.idleFor(300);
        assertTrue(NavHarness.injectedKeys(1).isEmpty());
        assertNotNull(PanelHarness.findType(panel, SecondSwipeTipView.class));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The second swipe drags the arrow and goes back; the tip is gone.
        left.dispatchTouchEvent(MotionEvent.obtain(5000, 5000, MotionEvent.ACTION_DOWN, 2, 600, 0));
        for (int i = 1; i <= 10; i++) {
            left.dispatchTouchEvent(MotionEvent.obtain(5000, 5000 + 30 * i, MotionEvent.ACTION_MOVE,
                    2 + 10 * i * density, 610, 0));
        }
        assertNull(PanelHarness.findType(panel, SecondSwipeTipView.class));
        assertEquals(View.VISIBLE, panel.getVisibility());
        left.dispatchTouchEvent(MotionEvent.obtain(5000, 5310, MotionEvent.ACTION_UP, 2 + 100 * density, 610, 0));
        PanelHarness.idleFor(1000);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK, -KeyEvent.KEYCODE_BACK), NavHarness.injectedKeys(2));
        assertEquals(View.GONE, panel.getVisibility());
    }
}
