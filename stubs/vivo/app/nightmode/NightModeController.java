package vivo.app.nightmode;

import android.app.UiModeManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the vendor ROM's night (dark) mode controller (vivo.app.nightmode.NightModeController):
 * switches the stock UiModeManager's night mode and records the state in the ROM's
 * Settings.System "vivo_nightmode_used" (1 on, 0 off), which the app follows.
 */
public class NightModeController {

    private static NightModeController instance;

    private NightModeController() {
    }

    public static synchronized NightModeController getInstance() {
        if (instance == null) {
            instance = new NightModeController();
        }
        return instance;
    }

    public void switchNightMode(Context context, boolean on) {
        UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);
        if (uiModeManager != null) {
            uiModeManager.setNightMode(on ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        }
        Settings.System.putInt(context.getContentResolver(), "vivo_nightmode_used", on ? 1 : 0);
    }
}
