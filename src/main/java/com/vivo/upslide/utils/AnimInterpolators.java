package com.vivo.upslide.utils;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared cubic-bezier curves, given as (x1, y1, x2, y2) with the ends fixed at (0,0) and (1,1).
 * They hold no state, so one instance can serve many animations.
 */
public class AnimInterpolators {
    public static final Interpolator DECELERATE_QUINT = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
    public static final Interpolator ACCELERATE_QUINT = new PathInterpolator(0.4f, 0f, 0.68f, 0.06f);
    public static final Interpolator STANDARD = new PathInterpolator(0f, 0.3f, 0f, 1f);
    public static final Interpolator LINEAR = new LinearInterpolator();
    public static final Interpolator DECELERATE_QUART = new PathInterpolator(0.23f, 0.18f, 0, 1f);
    public static final Interpolator ACCELERATE_DECELERATE = new PathInterpolator(0.28f, 0.07f, 0f, 1f);
    public static final Interpolator EASE_OUT_SMOOTH = new PathInterpolator(0.32f, 0.18f, 0.1f, 0.78f);
    public static final Interpolator DECELERATE_SOFT = new PathInterpolator(0f, 0.12f, 0, 1f);
}
