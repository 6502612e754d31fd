/*
 * Chooses which indicator style to build from a mode number and the current navigation
 * configuration. Mode 12 returns null in both branches, so callers must check for it.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.content.Context;

import com.vivo.upslide.navigation.NavigationConfiguration;

public class HomeIndicatorFactory {
    public static IndicatorStyle create(Context context, int mode) {
        IndicatorStyle output = null;
        final NavigationConfiguration navigationManager = NavigationConfiguration.getInstance(context);
        // With the custom gesture navigation active, mode 11 gets VerticalIndicatorDrawables and
        // any other mode except 12 the long-line style. Otherwise mode 11 gets dots and the rest
        // plain lines.
        final boolean shouldReplaceLine = navigationManager.isGestureNavMode() && navigationManager.isGestureNavCustom();
        if (shouldReplaceLine) {
            switch (mode) {
                case 11:
                    output = new VerticalIndicatorDrawables(context);
                    break;
                case 12:
                    break;
                default:
                    output = new LongLineHomeIndicator(context);
            }
        } else {
            switch (mode) {
                case 11:
                    output = new DotHomeIndicator(context);
                    break;
                default:
                    output = new LineHomeIndicator(context);
                    break;
                // Having default above this case changes nothing, because every case ends with
                // break.
                case 12:
                    break;
            }
        }
        return output;
    }
}
