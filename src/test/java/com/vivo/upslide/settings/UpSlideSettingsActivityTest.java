package com.vivo.upslide.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vivo.upslide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpSlideSettingsActivityTest {

    @Test
    public void togglingTheSwitchesWritesTheirSettingAndPreferences() throws Exception {
        UpSlideSettingsActivity activity =
                Robolectric.buildActivity(UpSlideSettingsActivity.class).setup().get();
        CheckBoxPreference inApp = (CheckBoxPreference) activity.findPreference("enable_in_app");
        CheckBoxPreference onKeyguard =
                (CheckBoxPreference) activity.findPreference("enable_on_keyguard");
        assertTrue(inApp.isChecked());
        assertFalse(onKeyguard.isChecked());

        // The user taps both rows of the screen.
        inApp.performClick(activity.getPreferenceScreen());
        onKeyguard.performClick(activity.getPreferenceScreen());

        for (int i = 0; i < 100 && Settings.Global.getInt(
                activity.getContentResolver(), "enable_in_app", -1) == -1; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, Settings.Global.getInt(activity.getContentResolver(), "enable_in_app", -1));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("enable_in_app", true));
        for (int i = 0; i < 100 && !activity.getSharedPreferences("enable_on_keyguard_name",
                Context.MODE_PRIVATE).contains("enable_on_keyguard"); i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.getSharedPreferences("enable_on_keyguard_name", Context.MODE_PRIVATE)
                .getBoolean("enable_on_keyguard", false));
    }

    @Test
    public void switcherLocationDialogStoresTheChosenSide() {
        UpSlideSettingsActivity activity =
                Robolectric.buildActivity(UpSlideSettingsActivity.class).setup().get();
        Preference location = activity.findPreference("switcher_on_left");
        assertEquals(activity.getString(R.string.vivo_upslide_setting_switcher_left_summary),
                location.getSummary().toString());

        location.performClick(activity.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The user picks the second row: right.
        shadowOf(dialog).clickOnItem(1);

        assertFalse(dialog.isShowing());
        assertFalse(activity.getSharedPreferences("swither_on_left", Context.MODE_PRIVATE)
                .getBoolean("swither_on_left", true));
        assertFalse(activity.getString(R.string.vivo_upslide_setting_switcher_left_summary)
                .equals(location.getSummary().toString()));
    }
}
