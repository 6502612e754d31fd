package com.vivo.upslide.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.upslide.event.OnRecentsToHomeEvents;
import com.vivo.upslide.navigation.home.RecentsWindowController;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DimenUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Job 36: the swipe up from the bottom bar's middle ends at home or in recents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class SwipeUpTransitionTest {
    /** The launcher's side of the bus: it animates home on OnRecentsToHomeEvents. */
    public static class Launcher {
        final List<Integer> homeTransitions = new ArrayList<>();

        public final void onBusEvent(OnRecentsToHomeEvents event) {
            homeTransitions.add(event.type);
        }
    }

    private final Launcher launcher = new Launcher();
    private View bottom;
    private int width;
    private int height;

    @Before
    public void setUp() {
        SystemProperties.set("persist.support.return.icon", "true");
        NavHarness.start(1, 2);
        EventBus.getDefault().register(launcher);
        bottom = NavHarness.window("SideSlideGestureBar-Bottom");
        width = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayWidth();
        height = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayHeight();
    }

    @Test
    public void fastFlingGoesHome() {
        NavHarness.swipe(bottom, width / 2f, height - 5, width / 2f, height - 800, 6, 90);
        PanelHarness.idleFor(1000);
        assertEquals(1, launcher.homeTransitions.size());
        assertFalse(RecentsWindowController.getInstance(RuntimeEnvironment.getApplication()).isShowing());
    }

    @Test
    public void dragThatPausesOpensRecents() {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        long t = 1000;
        float x = width / 2f;
        bottom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, height - 5, 0));
        for (int i = 1; i <= 10; i++) {
            bottom.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, height - 5 - i * 10 * density, 0));
        }
        // The finger rests in the middle band.
        for (int i = 1; i <= 10; i++) {
            bottom.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + i * 100, MotionEvent.ACTION_MOVE, x, height - 5 - 100 * density, 0));
        }
        PanelHarness.idleFor(100);
        assertTrue(RecentsWindowController.getInstance(RuntimeEnvironment.getApplication()).isShowing());
        bottom.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, x, height - 5 - 100 * density, 0));
        PanelHarness.idleFor(500);
        assertTrue(launcher.homeTransitions.isEmpty());
        assertTrue(RecentsWindowController.getInstance(RuntimeEnvironment.getApplication()).isShowing());
    }
}
