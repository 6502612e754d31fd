package com.vivo.upslide.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.homeindicator.HomeIndicatorController;
import com.vivo.upslide.navigation.homeindicator.HomeIndicatorView;
import com.vivo.upslide.navigation.homeindicator.IndicatorState;
import com.vivo.upslide.progress.PanelHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The home indicator; game do-not-disturb holds edge gestures back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class HomeIndicatorTest {

    private static HomeIndicatorView indicatorOf(NavHarness h) {
        ViewGroup bottom = (ViewGroup) NavHarness.window("SideSlideGestureBar-Bottom");
        return PanelHarness.findType(bottom, HomeIndicatorView.class);
    }

    @Test
    public void indicatorShowsInGestureModeAndHidesByDisableFlag() {
        ReflectionHelpers.setStaticField(IndicatorState.class, "sDisabledFlags", 0);
        NavHarness h = NavHarness.start(1, 2);
        HomeIndicatorView indicator = indicatorOf(h);
        assertNotNull(indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Default order recent;home;back puts home in the center.
        View home = indicator.findViewById(R.id.indicator_center);
        assertEquals(View.VISIBLE, home.getVisibility());

        // The user picks no indicator, then the line again.
        NavHarness.putSecure("navigation_home_indicator_icon_style", 12);
        assertEquals(View.GONE, indicator.getVisibility());
        NavHarness.putSecure("navigation_home_indicator_icon_style", 10);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // The system UI disables home.
        HomeIndicatorController controller = h.systemBarState.getIndicatorController();
        controller.onDisableFlagsChanged(0x00200000, 0);
        PanelHarness.idleFor(50);
        assertEquals(View.INVISIBLE, home.getVisibility());

        NavHarness.putSecure("navigation_gesture_on", 0);
        PanelHarness.idleFor(100);
        assertEquals(View.GONE, indicator.getVisibility());
        controller.onDisableFlagsChanged(0, 0);
    }

    @Test
    public void shieldedGameHoldsEdgeGesturesBack() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, "game_do_not_disturb", 1);
        Settings.System.putString(resolver, "current_game_package", "com.example.game");
        Settings.System.putString(resolver, "enabled_shield_gesture_app", "com.example.game:com.example.other");
        NavHarness h = NavHarness.start(1, 2);
        PanelHarness.waitFor(() -> h.systemBarState.isGameModeOn());
        assertTrue(h.systemBarState.isGameModeOn());
        assertTrue(IndicatorState.isIndicatorDisabled(0x02000000));
        assertFalse(IndicatorState.isIndicatorDisabled(0x00200000));

        // A game off the shielded list comes up, then the list takes it in.
        Settings.System.putString(resolver, "current_game_package", "com.example.puzzle");
        resolver.notifyChange(Settings.System.getUriFor("current_game_package"), null);
        PanelHarness.waitFor(() -> !h.systemBarState.isGameModeOn());
        assertFalse(IndicatorState.isIndicatorDisabled(0x02000000));
        Settings.System.putString(resolver, "enabled_shield_gesture_app", "com.example.game:com.example.puzzle");
        resolver.notifyChange(Settings.System.getUriFor("enabled_shield_gesture_app"), null);
        PanelHarness.waitFor(() -> h.systemBarState.isGameModeOn());
        assertTrue(h.systemBarState.isGameModeOn());

        // The user takes the last apps off the list, then puts the puzzle back.
        Settings.System.putString(resolver, "enabled_shield_gesture_app", "");
        resolver.notifyChange(Settings.System.getUriFor("enabled_shield_gesture_app"), null);
        PanelHarness.waitFor(() -> !h.systemBarState.isGameModeOn());
        assertFalse(h.systemBarState.isGameModeOn());
        Settings.System.putString(resolver, "enabled_shield_gesture_app", "com.example.puzzle");
        resolver.notifyChange(Settings.System.getUriFor("enabled_shield_gesture_app"), null);
        PanelHarness.waitFor(() -> h.systemBarState.isGameModeOn());

        Settings.System.putInt(resolver, "game_do_not_disturb", 0);
        resolver.notifyChange(Settings.System.getUriFor("game_do_not_disturb"), null);
        PanelHarness.waitFor(() -> !h.systemBarState.isGameModeOn());
        assertFalse(IndicatorState.isIndicatorDisabled(0x02000000));
    }
}
