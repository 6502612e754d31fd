/*
 * Timing curves for the indicator animations; enter and light share the same cubic Bezier control
 * points, while the fade-out uses the linear one.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

public class Interpolators {
    public static final PathInterpolator enterInterpolator = new PathInterpolator(0.25F, 0.7F, 0.4F, 1.0f);
    public static final PathInterpolator exitInterpolator = new PathInterpolator(0.22F, 0.1F, 0.16F, 1.0f);
    public static final PathInterpolator lightInterpolator = new PathInterpolator(0.25F, 0.7F, 0.4F, 1.0f);
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

}
