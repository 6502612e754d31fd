/*
 * Reads the back-screen toolbar's vertical and horizontal position from system settings, using 1
 * for vertical and 0 for horizontal when a key is unset.
 */
package com.vivo.upslide.multidisplay.backtoolbar;

import android.content.Context;
import android.provider.Settings;

public class BackToolbarSettings {
    public static String verticalPosKey = "backscreen_toolbar_position_vertical";
    public static String horizontalPosKey = "backscreen_toolbar_position_horizontal";

    public static int getVerticalPosition(Context context) {
        return Settings.System.getInt(context.getContentResolver(), verticalPosKey, 1);
    }

    public static int getHorizontalPosition(Context context) {
        return Settings.System.getInt(context.getContentResolver(), horizontalPosKey, 0);
    }
}
