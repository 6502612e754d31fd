/*
 * Keeps the flashlight tile in step with two system settings keys. "back_flashlight_state" drives
 * the torch both ways, while "FlashState" can only force it off. Call registerObservers once after
 * construction. It watches both keys and then replays the "back_flashlight_state" case, so the
 * torch matches the stored value at once. Callbacks arrive on the handler passed to the
 * constructor.
 */
package com.vivo.upslide.qs.switcher.flashlight;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.upslide.utils.UpSlideLog;

public class FlashlightSettingsObserver extends ContentObserver {
    private Context mContext;
    /**
     * Last value read from "back_flashlight_state", with 0 when the key is unset.
     */
    private int flashlightState;
    private FlashlightSwitcher mSwitcher;

    FlashlightSettingsObserver(FlashlightSwitcher switcher, Handler handler, Context context) {
        super(handler);
        mContext = context;
        mSwitcher = switcher;
    }

    public void registerObservers() {
        final ContentResolver resolver = mContext.getContentResolver();
        resolver.registerContentObserver(Settings.System.getUriFor("back_flashlight_state"), false, this);
        resolver.registerContentObserver(Settings.System.getUriFor("FlashState"), false, this);
        // Runs the change logic once by hand, since registration alone does not report the value
        // already stored.
        onChange(false, Settings.System.getUriFor("back_flashlight_state"));
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        UpSlideLog.logInfo("FlashlightSettingsObserver", "onChange >> uri = " + uri.toString());
        // Any URI other than "back_flashlight_state" is treated as a "FlashState" change.
        if (uri.equals(Settings.System.getUriFor("back_flashlight_state"))) {
            flashlightState = Settings.System.getInt(mContext.getContentResolver(), "back_flashlight_state", 0);
            final boolean state = mSwitcher.isFlashlightOn();
            UpSlideLog.logDebug("FlashlightSettingsObserver", "flash settings changed flashlightState = " + flashlightState);
            // A value of 1 turns the torch on only when it is off, and 0 turns it off. Any other
            // value leaves the torch as it is.
            if (flashlightState == 1 && !state)  mSwitcher.turnOn();
            else if (flashlightState == 0)       mSwitcher.turnOff();
        } else {
            int state = Settings.System.getInt(mContext.getContentResolver(), "FlashState", 0);
            final boolean flashVisible = mSwitcher.isFlashlightOn();
            if (state == 0 && flashVisible) {
                mSwitcher.turnOff();
            }
        }
    }
}
