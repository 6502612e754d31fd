/*
 * Bundles mutable animation settings whose defaults are linear interpolation, a 333 ms duration
 * and no start delay.
 */
package com.vivo.upslide.recents.card_recents;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class AnimationConfig {
    public Interpolator mInterpolator = new LinearInterpolator();
    public long mDuration            = 333;
    public long mDelay               = 0;

}
