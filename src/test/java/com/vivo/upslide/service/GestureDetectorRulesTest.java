package com.vivo.upslide.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.vivo.upslide.navigation.NavHarness;
import com.vivo.upslide.navigation.RecordingInputManager;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.utils.DimenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * UpSlideGestureDetector sorts a swipe from the bottom edge by the third it starts in (gesture
 * style 2: recents, home, back) and by its direction; the back third is GestureBarsTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class GestureDetectorRulesTest {

    @Test
    public void bottomSwipeGoesHomeOrOpensPanelByThirdAndDirection() throws Exception {
        NavHarness h = NavHarness.start(1, 2);
        View bottom = NavHarness.window("SideSlideGestureBar-Bottom");
        int width = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayWidth();
        int height = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayHeight();

        // Middle third, a quick swipe up: home.
        NavHarness.swipe(bottom, width / 2f, height - 5, width / 2f, height - 600, 6, 60);
        PanelHarness.idleFor(500);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_HOME, -KeyEvent.KEYCODE_HOME), NavHarness.injectedKeys(2));

        // Sideways along the edge (app switching is off), or down: neither back nor home.
        RecordingInputManager.keys.clear();
        NavHarness.swipe(bottom, width * 0.9f, height - 5, width * 0.1f, height - 8, 8, 160);
        NavHarness.swipe(bottom, width / 2f, height - 40, width / 2f, height - 2, 4, 80);
        PanelHarness.idleFor(500);
        assertTrue(NavHarness.injectedKeys(1).isEmpty());
        assertFalse(h.helper.isPanelNotCollapsed());

        // Left third, a slow drag up: the recents third pulls the panel up with the finger.
        NavHarness.swipe(bottom, width * 0.1f, height - 5, width * 0.1f, height - 800, 20, 2000);
        PanelHarness.idleFor(1000);
        assertTrue(h.helper.isExpanded());
        assertTrue(NavHarness.injectedKeys(1).isEmpty());
    }
}
