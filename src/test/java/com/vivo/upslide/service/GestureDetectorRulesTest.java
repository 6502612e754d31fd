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
 * UpSlideGestureDetector sorts a swipe from the bottom edge by the third it starts in (default
 * gesture style: back, home, recents) and by its direction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class GestureDetectorRulesTest {

    @Test
    public void bottomSwipeGoesBackHomeOrOpensPanelByThirdAndDirection() throws Exception {
        NavHarness h = NavHarness.start(1, 0);
        View bottom = NavHarness.window("SideSlideGestureBar-Bottom");
        int width = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayWidth();
        int height = DimenUtils.getInstance(RuntimeEnvironment.getApplication()).getDisplayHeight();

        // Middle third, a quick swipe up: home.
        NavHarness.swipe(bottom, width / 2f, height - 5, width / 2f, height - 600, 6, 60);
        PanelHarness.idleFor(500);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_HOME, -KeyEvent.KEYCODE_HOME), NavHarness.injectedKeys(2));

        // Left third, up: back.
        RecordingInputManager.keys.clear();
        NavHarness.swipe(bottom, width * 0.1f, height - 5, width * 0.1f, height - 400, 8, 160);
        PanelHarness.idleFor(500);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK, -KeyEvent.KEYCODE_BACK), NavHarness.injectedKeys(2));

        // A sideways swipe along the edge is no back and no home.
        RecordingInputManager.keys.clear();
        NavHarness.swipe(bottom, width * 0.1f, height - 5, width * 0.9f, height - 8, 8, 160);
        PanelHarness.idleFor(500);
        assertTrue(NavHarness.injectedKeys(1).isEmpty());
        assertFalse(h.helper.isPanelNotCollapsed());

        // Right third, up: the recents third pulls the panel up.
        NavHarness.swipe(bottom, width * 0.9f, height - 5, width * 0.9f, height - 800, 8, 160);
        PanelHarness.idleFor(1000);
        assertTrue(h.helper.isExpanded());
        assertTrue(NavHarness.injectedKeys(1).isEmpty());
    }
}
