/*
 * Preference screen for the upslide feature. It loads the preference XML, restores each option
 * from its own SharedPreferences file, and on a click posts an EventBus event, saves the new value
 * and reports it to data collection. It also exposes a static search provider that describes this
 * screen to the settings search index. The switcher side lives in switcherSelection (0 left, 1
 * right), which drives the dialog's checked row, the preference summary and the saved boolean. The
 * switcher dialog is created once, reused, and dismissed in onPause.
 */
package com.vivo.upslide.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;

import com.vivo.common.BbkTitleView;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.EnableOnAppEvent;
import com.vivo.upslide.event.EnableOnKeyguardEvent;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.search.DefaultSearchSource;
import com.vivo.upslide.search.ResultPayload;
import com.vivo.upslide.search.SearchSource;
import com.vivo.upslide.search.SearchXmlResource;
import com.vivo.upslide.shortcuts.event.MoreShortcutEvent;
import com.vivo.upslide.shortcuts.event.ShortCutSettingChangedEvent;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpSlideSettingsActivity extends PreferenceActivity implements SearchSource {
    /**
     * Static provider read by UpslideSearchIndexablesProvider; it overrides only the XML and
     * non-indexable key queries, so getRawData keeps the inherited null.
     */
    public static final SearchSource.Provider searchProvider = new DefaultSearchSource() {

        // Returns a single resource pointing at this screen's preference XML, with the activity
        // name used as both class name and intent action; the boolean argument is not read.
        @Override
        public List<SearchXmlResource> getXmlResources(Context context, boolean enabled) {
            List<SearchXmlResource> refs = new ArrayList<>();
            SearchXmlResource searchXmlResource = new SearchXmlResource(context);
            searchXmlResource.xmlResId = R.xml.upslide_settings_content;
            searchXmlResource.className = "com.vivo.upslide.settings.UpSlideSettingsActivity";
            searchXmlResource.intentAction = "com.vivo.upslide.settings.UpSlideSettingsActivity";
            searchXmlResource.intentTargetPackage = "com.vivo.upslide";
            HashMap<String, Integer> intValues = new HashMap();
            // The key is the class name with "full_screen" appended, e.g.
            // "com.vivo.upslide.settings.UpSlideSettingsActivityfull_screen" mapped to 0; the
            // string and intent maps are passed as null.
            intValues.put(searchXmlResource.className + "full_screen", 0);
            searchXmlResource.payload = new ResultPayload(null, null, null, intValues);
            refs.add(searchXmlResource);
            return refs;
        }

        // Keys returned here, the two comment entries, are reported as non-indexable.
        @Override
        public List<String> getNonIndexableKeys(Context context) {
            List<String> keys = new ArrayList<>();
            keys.add("upper_comment");
            keys.add("under_comment");
            return keys;
        }
    };
    private Context appContext;
    private CheckBoxPreference enableInAppPreference;
    private CheckBoxPreference enableOnKeyguardPreference;
    private SharedPreferences fullScreenPrefs;
    private CheckBoxPreference fullScreenPreference;
    private SharedPreferences keyguardPrefs;
    private PreferenceScreen shortcutPreference;
    /**
     * Created on the first switcher click and reused for later ones.
     */
    private AlertDialog switcherDialog;
    private Preference switcherLeftPreference;
    private boolean switcherOnLeft = true;
    /**
     * Index into switcherOptions and the dialog's checked row: 0 means left, 1 means right.
     */
    private int switcherSelection;
    private String[] switcherOptions;
    private SharedPreferences switcherPrefs;
    private String switcherTitle;
    private PreferenceCategory upperCommentCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upslide_settings);
        // Preferences must be inflated before any findPreference call below, or those lookups
        // return null.
        addPreferencesFromResource(R.xml.upslide_settings_content);
        this.appContext = getApplicationContext();
        BbkTitleView titleView = (BbkTitleView) findViewById(R.id.bbk_title_view);
        titleView.setCenterText(getResources().getString(R.string.app_name));
        titleView.initLeftButton("", BbkTitleView.TITLE_BTN_BACK, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UpSlideSettingsActivity.this.finish();
            }
        });
        titleView.showLeftButton();
        titleView.setLeftButtonEnable(true);
        this.appContext = getApplicationContext();
        this.enableInAppPreference = (CheckBoxPreference) findPreference("enable_in_app");
        // The in-app option reads the default preferences with a default of true, while the
        // keyguard option below uses its own file with a default of false.
        boolean enableInApp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_in_app", true);
        this.enableInAppPreference.setChecked(enableInApp);
        this.enableOnKeyguardPreference = (CheckBoxPreference) findPreference("enable_on_keyguard");
        this.keyguardPrefs = this.appContext.getSharedPreferences("enable_on_keyguard_name", 0);
        boolean enableOnKeyguard = this.keyguardPrefs.getBoolean("enable_on_keyguard", false);
        this.enableOnKeyguardPreference.setChecked(enableOnKeyguard);
        this.upperCommentCategory = (PreferenceCategory) findPreference("upper_comment");
        // The summary text depends on whether the device reports the second navigation bar type;
        // onResume may replace it again.
        if (SystemFeatures.hasNavigationBar2()) {
            this.enableInAppPreference.setSummary(getApplicationContext().getResources().getString(R.string.vivo_upslide_setting_upper_comment_on_navigation_mode));
        } else {
            this.enableInAppPreference.setSummary(getApplicationContext().getResources().getString(R.string.vivo_upslide_setting_upper_comment));
        }
        // On low-RAM devices the keyguard option is removed from the screen; its field still holds
        // the preference, so its click branch is simply never reached.
        if (SystemFeatures.isLowRam() && getPreferenceScreen() != null) {
            getPreferenceScreen().removePreference(this.enableOnKeyguardPreference);
        }
        this.switcherLeftPreference = findPreference("switcher_on_left");
        // File name and key are both spelled "swither_on_left"; the dialog handler writes the same
        // key, so the spelling must stay identical in both places.
        this.switcherPrefs = this.appContext.getSharedPreferences("swither_on_left", 0);
        this.switcherOnLeft = this.switcherPrefs.getBoolean("swither_on_left", true);
        // Maps the saved boolean to a dialog index: true (the default) gives 0, false gives 1.
        this.switcherSelection = this.switcherOnLeft ? 0 : 1;
        // This needs switcherLeftPreference and appContext set first, which is why it comes after
        // their assignment.
        updateSwitcherSummary();
        this.switcherTitle = this.appContext.getResources().getString(R.string.vivo_upslide_setting_switcher_location);
        this.switcherOptions = this.appContext.getResources().getStringArray(R.array.vivo_switcher_percentage_select_values);
        this.fullScreenPreference = (CheckBoxPreference) findPreference("full_screen");
        this.fullScreenPrefs = this.appContext.getSharedPreferences("full_screen_display", 0);
        this.shortcutPreference = (PreferenceScreen) findPreference("shortcut");
        // The full-screen preference is looked up and then removed from the screen, so its field
        // stays non-null but the option is not shown.
        getPreferenceScreen().removePreference(this.fullScreenPreference);
    }

    @Override // android.preference.PreferenceActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        NavigationConfiguration conf = NavigationConfiguration.getInstance(getApplicationContext());
        // Nothing changes unless gestures are enabled. Standard mode keeps the in-app option
        // usable with the under-comment summary; any other gesture mode disables it and switches
        // both its summary and the upper category title to the gesture texts.
        if (conf.isGestureEnabled()) {
            if (conf.isStandardMode()) {
                this.enableInAppPreference.setEnabled(true);
                this.enableInAppPreference.setSummary(getApplicationContext().getResources().getString(R.string.vivo_upslide_setting_under_comment));
                return;
            }
            this.enableInAppPreference.setEnabled(false);
            this.enableInAppPreference.setSummary(getApplicationContext().getResources().getString(R.string.vivo_upslide_setting_under_comment_use_gesture));
            this.upperCommentCategory.setTitle(R.string.vivo_upslide_setting_upper_comment_use_gesture);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the dialog so it does not stay on screen after the activity is paused; the
        // object is kept for reuse.
        AlertDialog alertDialog = this.switcherDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override // android.preference.PreferenceActivity
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if (preference == this.enableInAppPreference) {
            // The checkbox has already toggled when this runs, so isChecked gives the new value.
            final boolean enabled = this.enableInAppPreference.isChecked();
            EventBus.getDefault().post(new EnableOnAppEvent(enabled));
            // The event is posted at once on the calling thread, while the global setting write
            // and the tracking run on a background thread.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    // Stored in Settings.Global as 1 or 0 so it can be read outside this app's
                    // preferences.
                    Settings.Global.putInt(UpSlideSettingsActivity.this.getContentResolver(), "enable_in_app", enabled ? 1 : 0);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("option", "enableInApp");
                    params.put("status", enabled ? "1" : "0");
                    UpSlideSettingsActivity.this.trackSetting(params);
                }
            });
        } else if (preference == this.enableOnKeyguardPreference) {
            final boolean enabled2 = this.enableOnKeyguardPreference.isChecked();
            EventBus.getDefault().post(new EnableOnKeyguardEvent(enabled2));
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    SharedPreferences.Editor editor = UpSlideSettingsActivity.this.keyguardPrefs.edit();
                    // Clearing first leaves this key as the only entry in the keyguard preferences
                    // file.
                    editor.clear();
                    editor.putBoolean("enable_on_keyguard", enabled2);
                    editor.apply();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("option", "enableOnKeyguard");
                    params.put("status", enabled2 ? "1" : "0");
                    UpSlideSettingsActivity.this.trackSetting(params);
                }
            });
        } else if (preference == this.fullScreenPreference) {
            toggleFullScreen();
        } else if (preference == this.switcherLeftPreference) {
            showSwitcherLocation();
        } else if (preference == this.shortcutPreference) {
            logShortcutClick();
        }
        // Every click is also passed to the superclass, and its result is returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Posts a MoreShortcutEvent, then records the click with fixed event ids and the params
     * set_click=1 and path=sz.
     */
    private void logShortcutClick() {
        EventBus.getDefault().post(new MoreShortcutEvent(true));
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("set_click", "1");
        hashMap.put("path", "sz");
        CollectDataHelper.getInstance(this.appContext).collect("1063", "106391", hashMap);
    }

    /**
     * Publishes the new state as event type 3, writes it to the secure setting as 1 or 0, and
     * saves it as the only key in its preferences file.
     */
    private void toggleFullScreen() {
        boolean fullScreen = this.fullScreenPreference.isChecked();
        EventBus.getDefault().post(new ShortCutSettingChangedEvent(3, true, fullScreen));
        SettingsUtils.SecureSettings.putInt(this.appContext, "vivo_upslide_fullscreen_display", fullScreen ? 1 : 0);
        SharedPreferences.Editor editor = this.fullScreenPrefs.edit();
        editor.clear();
        editor.putBoolean("full_screen_display", fullScreen);
        editor.apply();
    }

    private void showSwitcherLocation() {
        showSwitcherDialog();
    }

    /**
     * A cached dialog is shown again as it is, not rebuilt; only the first call builds it, using
     * the switcherSelection value current at that time as the checked row.
     */
    private void showSwitcherDialog() {
        AlertDialog alertDialog = this.switcherDialog;
        if (alertDialog != null) {
            alertDialog.show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext, 51314792);
        builder.setTitle(this.switcherTitle);
        builder.setSingleChoiceItems(this.switcherOptions, this.switcherSelection, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Handles a row tap: the index becomes switcherSelection, event type 2 is posted
                // with true for the left side, the summary is refreshed, the dialog is dismissed
                // and the side is saved. For example, tapping the second row (which = 1) posts
                // false, shows the right-side summary and saves false under "swither_on_left".
                boolean z = true;
                if (UpSlideSettingsActivity.this.switcherDialog != null) {
                    UpSlideSettingsActivity.this.switcherSelection = which;
                    EventBus.getDefault().post(new ShortCutSettingChangedEvent(2, UpSlideSettingsActivity.this.switcherSelection == 0, true));
                    UpSlideSettingsActivity.this.updateSwitcherSummary();
                    UpSlideSettingsActivity.this.switcherDialog.dismiss();
                    SharedPreferences.Editor editor = UpSlideSettingsActivity.this.switcherPrefs.edit();
                    editor.clear();
                    if (UpSlideSettingsActivity.this.switcherSelection != 0) {
                        z = false;
                    }
                    editor.putBoolean("swither_on_left", z);
                    editor.apply();
                }
            }
        });
        this.switcherDialog = builder.create();
        this.switcherDialog.getWindow().setType(2009);
        // Touching outside closes the dialog without changing switcherSelection.
        this.switcherDialog.setCanceledOnTouchOutside(true);
        this.switcherDialog.show();
    }

    /**
     * Sets the summary for index 0 (left) or 1 (right); any other value leaves the summary as it
     * was.
     */
    private void updateSwitcherSummary() {
        int i = this.switcherSelection;
        if (i == 0) {
            this.switcherLeftPreference.setSummary(this.appContext.getResources().getString(R.string.vivo_upslide_setting_switcher_left));
            this.switcherLeftPreference.setSummary(this.appContext.getResources().getString(R.string.vivo_upslide_setting_switcher_left_summary));
        } else if (i == 1) {
            this.switcherLeftPreference.setSummary(this.appContext.getResources().getString(R.string.vivo_upslide_setting_switcher_right));
            this.switcherLeftPreference.setSummary(this.appContext.getResources().getString(R.string.vivo_upslide_setting_switcher_right_summary));
        }
        // Tells dependent preferences that this one does not disable them.
        this.switcherLeftPreference.notifyDependencyChange(false);
    }

    /**
     * Called from the click handlers' background runnables; sends the option name and its 1 or 0
     * status under fixed event ids.
     */
    private void trackSetting(HashMap<String, String> param) {
        CollectDataHelper.getInstance(getApplicationContext()).collect("1063", "106346", param);
    }
}
