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
import com.vivo.upslide.shortcuts.ui.ShortcutCenterLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private int fullScreenSetting() {
        return Settings.Secure.getInt(app.getContentResolver(), "vivo_upslide_fullscreen_display", -1);
    }

    @Test
    public void collapseArrowTogglesCenterAndKeepsState() {
        PanelHarness panel = PanelHarness.start();
        ShortcutCenterLayout center = findType(panel.panel, ShortcutCenterLayout.class);
        assertTrue(prefs.getBoolean("shortcut_center_expanded", false));

        center.getCollapseButton().performClick();
        idleFor(2000);
        assertFalse(prefs.getBoolean("shortcut_center_expanded", true));
        assertEquals(0, fullScreenSetting());

        center.getCollapseButton().performClick();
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
}
