package com.vivo.upslide.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.KeyEvent;

import com.vivo.upslide.navigation.sideslide.SideSlideController;
import com.vivo.upslide.progress.PanelHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The navigation settings mirror. Home and back injected from the bar: service
 * GestureDetectorRulesTest and GestureBarsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class NavigationSettingsTest {

    @Test
    public void gestureSettingsReachTheGestureClasses() {
        NavHarness h = NavHarness.start(0, 2);
        assertTrue(h.config.isStandardMode());
        assertFalse(SideSlideController.getInstance(RuntimeEnvironment.getApplication()).isGestureNavigation());

        NavHarness.putSecure("navigation_gesture_mode", 3);
        NavHarness.putSecure("navigation_gesture_on", 1);

        assertTrue(h.config.isGestureNavStyle3());
        assertTrue(SideSlideController.getInstance(RuntimeEnvironment.getApplication()).isGestureNavigation());
        // Style 3: back, home, recents from left to right.
        assertEquals(KeyEvent.KEYCODE_BACK, h.config.resolveKeyCode(0));
        assertEquals(KeyEvent.KEYCODE_MENU, h.config.resolveKeyCode(2));
    }

    @Test
    public void oldUserStyleIsMigratedFromTheKeyOrder() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "navigation_icon_order", "back;home;recent");
        NavHarness h = NavHarness.start(1, 0);
        assertTrue(h.config.isGestureNavStyle3());
        assertEquals(3, Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "navigation_gesture_mode", -1));
    }

    /** The style picks each third's key; without a style the key order does, reversed by rotation. */
    @Test
    public void keysFollowStyleAndKeyOrder() {
        NavHarness h = NavHarness.start(1, 2);
        assertEquals(KeyEvent.KEYCODE_MENU, h.config.resolveKeyCode(0));
        assertEquals(KeyEvent.KEYCODE_BACK, h.config.resolveKeyCode(2));
        NavHarness.putSecure("navigation_gesture_mode", 4);
        assertEquals(KeyEvent.KEYCODE_MENU, h.config.resolveKeyCode(0));
        assertEquals(KeyEvent.KEYCODE_MENU, h.config.resolveKeyCode(2));
        NavHarness.putSecure("navigation_gesture_mode", 1);
        assertEquals(KeyEvent.KEYCODE_HOME, h.config.resolveKeyCode(0));

        NavHarness.putSecure("navigation_gesture_on", 0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "navigation_icon_order", "back;home;recent");
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                Settings.Secure.getUriFor("navigation_icon_order"), null);
        PanelHarness.idleFor(100);
        assertEquals(KeyEvent.KEYCODE_BACK, h.config.resolveKeyCode(0));
        assertEquals(KeyEvent.KEYCODE_MENU, h.config.resolveKeyCode(2));
        h.config.setKeysOrderMode(1);
        assertEquals(KeyEvent.KEYCODE_MENU, h.config.resolveKeyCode(0));
    }
}
