package com.vivo.upslide.shortcuts;

import static com.vivo.upslide.progress.PanelHarness.find;
import static com.vivo.upslide.progress.PanelHarness.findType;
import static com.vivo.upslide.progress.PanelHarness.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideContentHelper;
import com.vivo.upslide.progress.PanelHarness;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.shortcuts.ui.ShortcutCenterLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShortcutCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static final long HOUR = 60 * 60 * 1000L;

    /** A 2018 model of DeviceWhitelist. */
    private static void whitelistedModel() {
        ShadowSystemProperties.override("ro.product.model.bbk", "PD1814");
    }

    private int fullScreenSetting() {
        return Settings.Secure.getInt(app.getContentResolver(), "vivo_upslide_fullscreen_display", -1);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    public void collapseArrowTogglesCenterAndKeepsState() {
        PanelHarness panel = PanelHarness.start();
        PanelHarness.swipeOpen();
        ShortcutCenterLayout center = findType(panel.panel, ShortcutCenterLayout.class);
        assertTrue(prefs.getBoolean("shortcut_center_expanded", false));

        panel.tapInWindow(center.getCollapseButton());
        idleFor(2000);
        assertFalse(prefs.getBoolean("shortcut_center_expanded", true));
        assertEquals(0, fullScreenSetting());

        panel.tapInWindow(center.getCollapseButton());
        idleFor(2000);
        assertTrue(prefs.getBoolean("shortcut_center_expanded", false));
        assertEquals(1, fullScreenSetting());
    }

    @Test
    public void moreGuideShowsOnceAWeekAfterFirstExpand() {
        PanelHarness panel = PanelHarness.start();
        UpSlideContentHelper content = panel.helper.getNavigationHelper();
        NewGuideManager guides = NewGuideManager.getInstance(app);

        content.showShortcutGuide();
        assertFalse("the first expand only starts the clock", guides.hasGuide(1));
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        prefs.edit().putLong("panel_first_expand_timestamp", eightDaysAgo).commit();

        content.showShortcutGuide();
        assertTrue(guides.hasGuide(1));
        TextView message = find(panel.panel, R.id.bubble_message);
        assertNotNull(message);
        assertEquals(app.getString(R.string.vivo_shortcut_guide_more_tip), message.getText().toString());

        guides.dismissAll();
        content.showShortcutGuide();
        assertFalse(guides.hasGuide(1));
        assertNull(find(panel.panel, R.id.bubble_message));
    }

    @Test
    public void whitelistedModelStartsCollapsed() {
        whitelistedModel();
        PanelHarness.start();
        assertFalse(prefs.getBoolean("shortcut_center_expanded", true));
        assertEquals(0, fullScreenSetting());
    }

    @Test
    public void expandGuideShowsOnceThreeDaysAfterFirstExpand() {
        whitelistedModel();
        PanelHarness panel = PanelHarness.start();
        UpSlideContentHelper content = panel.helper.getNavigationHelper();
        NewGuideManager guides = NewGuideManager.getInstance(app);

        content.showShortcutGuide();
        assertFalse(guides.hasGuide(0));
        prefs.edit().putLong("panel_first_expand_timestamp", System.currentTimeMillis() - 73 * HOUR).commit();

        content.showShortcutGuide();
        idleFor(3000);
        assertTrue(guides.hasGuide(0));
        TextView message = find(panel.panel, R.id.bubble_message);
        assertEquals(app.getString(R.string.vivo_shortcut_guide_expand_tip), message.getText().toString());
        // The guide shows the center open, then closes it again.
        assertFalse(prefs.getBoolean("shortcut_center_expanded", true));

        guides.dismissAll();
        content.showShortcutGuide();
        idleFor(3000);
        assertFalse(guides.hasGuide(0));
    }

    @Test
    public void guidesWaitForTheirClocks() {
        ReflectionHelpers.setStaticField(ShortcutCenterSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(NewGuideManager.class, "instance", null);
        NewGuideManager guides = NewGuideManager.getInstance(app);
        long now = System.currentTimeMillis();
        // Elsewhere the "more" guide counts a week from the first panel expand.
        prefs.edit().putLong("panel_first_expand_timestamp", now - 6 * 24 * HOUR).commit();
        assertFalse(guides.shouldShowGuide(2));
        prefs.edit().putLong("panel_first_expand_timestamp", now - 8 * 24 * HOUR).commit();
        assertTrue(guides.shouldShowGuide(2));
        assertFalse(guides.shouldShowGuide(1));

        // On whitelisted models: 72 hours for the expand guide, and a week from the first
        // shortcut expand for the "more" guide, unless "more" was already clicked.
        whitelistedModel();
        prefs.edit().clear().putBoolean("shortcut_center_expanded", false)
                .putLong("panel_first_expand_timestamp", now - 71 * HOUR).commit();
        assertFalse(guides.shouldShowGuide(0));
        assertFalse(guides.shouldShowGuide(1));
        prefs.edit().putLong("panel_first_expand_timestamp", now - 73 * HOUR)
                .putLong("shortcut_first_expand_timestamp", now - 8 * 24 * HOUR).commit();
        assertFalse("not after the shortcut center was opened", guides.shouldShowGuide(0));
        guides.recordMoreFirstClick();
        assertFalse(guides.shouldShowGuide(1));
        prefs.edit().remove("more_first_click_timestamp").commit();
        assertTrue(guides.shouldShowGuide(1));
    }
}
