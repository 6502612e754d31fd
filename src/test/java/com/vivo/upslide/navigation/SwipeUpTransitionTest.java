package com.vivo.upslide.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.upslide.event.OnRecentsToHomeEvents;
import com.vivo.upslide.recents.RecentsViewController;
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

/** The swipe up from the bottom bar's middle ends at home or in recents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingInputManager.class, SystemRecentsAnimation.class})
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
        SystemRecentsAnimation.finishes.clear();
        NavHarness.start(1, 2);
        EventBus.getDefault().register(launcher);
        bottom = NavHarness.window("SideSlideGestureBar-Bottom");
        width = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayWidth();
        height = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayHeight();
    }

    private void move(long time, float x, float y) {
        bottom.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + time, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    @Test
    public void fastFlingGoesHome() {
        NavHarness.swipe(bottom, width / 2f, height - 5, width / 2f, height - 800, 6, 90);
        PanelHarness.idleFor(1000);
        assertEquals(1, launcher.homeTransitions.size());
        assertEquals(1, SystemRecentsAnimation.finishes.size());
        assertTrue(SystemRecentsAnimation.finishes.get(0));
    }

    @Test
    public void dragThatPausesOpensRecents() {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        float x = width / 2f;
        float rest = height - 5 - 100 * density;
        bottom.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, x, height - 5, 0));
        PanelHarness.idleFor(10);
        for (int i = 1; i <= 10; i++) {
            move(i * 30, x, height - 5 - i * 10 * density);
        }
        // The finger rests in the middle band.
        for (int i = 1; i <= 10; i++) {
            move(300 + i * 100, x, rest);
        }
        PanelHarness.idleFor(100);
        bottom.dispatchTouchEvent(MotionEvent.obtain(1000, 2400, MotionEvent.ACTION_UP, x, rest, 0));
        PanelHarness.idleFor(500);
        // Recents stays on the home side; the launcher is not animated home.
        assertTrue(launcher.homeTransitions.isEmpty());
        assertNotNull(RecentsViewController.getInstance(RuntimeEnvironment.getApplication())
                .getRecentsView().getBackground());
        assertEquals(1, SystemRecentsAnimation.finishes.size());
    }

    @Test
    public void shortSlowSwipeReturnsToTheApp() {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        NavHarness.swipe(bottom, width / 2f, height - 5, width / 2f, height - 5 - 25 * density, 10, 500);
        PanelHarness.idleFor(1000);
        assertTrue(launcher.homeTransitions.isEmpty());
        assertEquals(1, SystemRecentsAnimation.finishes.size());
        assertFalse(SystemRecentsAnimation.finishes.get(0));
    }
}
