package com.vivo.upslide.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.vivo.upslide.IUpSlideService;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.utils.DimenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Jobs 33 and 34: the edge gesture bars and the side back gesture. */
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
}
