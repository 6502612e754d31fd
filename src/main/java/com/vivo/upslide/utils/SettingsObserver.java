package com.vivo.upslide.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Follows the Secure setting that asks for the tip arrow to be shown before the panel opens
 * (a first swipe shows the arrow, a second one acts). Off when the setting is absent.
 */
public class SettingsObserver extends ContentObserver {
    private static final String KEY_TIP_ARROW_FIRST = "upslide_show_tip_arrow_first";

    private final Context context;
    private boolean enabled = false;

    public SettingsObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    public void register() {
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(KEY_TIP_ARROW_FIRST), false, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        enabled = SettingsUtils.SecureSettings.getInt(context, KEY_TIP_ARROW_FIRST, 0) == 1;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
