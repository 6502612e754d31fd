/*
 * Stores whether the shortcut center is expanded, in the default SharedPreferences, and mirrors
 * each write to a secure setting as 1 or 0. When nothing is stored, whitelisted devices default
 * differently from other devices.
 */
package com.vivo.upslide.shortcuts.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vivo.upslide.utils.SettingsUtils;

public class ShortcutCenterSettings {
    private static volatile ShortcutCenterSettings instance;

    /**
     * Fixed once, when the singleton is built.
     */
    private final boolean expandByDefault = DeviceWhitelist.isSupported();

    private SharedPreferences preferences;
    private Context context;

    private ShortcutCenterSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * Keeps the Context from the first call as given, unlike NewGuideManager, which takes the
     * application context.
     */
    public static ShortcutCenterSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (ShortcutCenterSettings.class) {
                if (instance == null) {
                    instance = new ShortcutCenterSettings(context);
                }
            }
        }

        return instance;
    }

    public boolean isExpanded() {
        // With no stored value, whitelisted devices read false and all others read true.
        return preferences.getBoolean("shortcut_center_expanded", !expandByDefault);
    }

    public boolean hasExpandedSetting() {
        return preferences.contains("shortcut_center_expanded");
    }

    /**
     * A stored value always wins. Without one, whitelisted devices get false and others get the
     * argument, and the result is written back, so hasExpandedSetting is true afterwards.
     */
    public void initExpanded(boolean expanded) {
        expanded = preferences.getBoolean("shortcut_center_expanded", expandByDefault ? false : expanded);

        setExpanded(expanded);
    }

    /**
     * Writes to both stores each time; the secure setting gets 1 for expanded and 0 otherwise.
     */
    public void setExpanded(boolean expanded) {
        preferences.edit().putBoolean("shortcut_center_expanded", expanded).apply();

        SettingsUtils.SecureSettings.putInt(context, "vivo_upslide_fullscreen_display", expanded ? 1 : 0);
    }
}
