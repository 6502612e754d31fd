/*
 * Serves as a TypeEvaluator for RectF animations: evaluate casts its arguments and delegates to
 * interpolate, which writes into a single per-instance RectF.
 */
package com.vivo.upslide.recents.misc;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

/**
 * Interpolates linearly between two RectF values. The returned RectF is reused
 * across calls.
 */
public class RectFEvaluator implements TypeEvaluator {

    /**
     * Overwritten on every call, so callers that keep a result must copy it first.
     */
    private RectF tempRect = new RectF();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (RectF) startValue, (RectF) endValue);
    }

    /**
     * Each edge moves by fraction of its distance; for example, left 0 to 100 at fraction 0.25
     * gives 25. Fractions outside 0..1 extrapolate past the ends.
     */
    public RectF interpolate(float fraction, RectF startValue, RectF endValue) {
        float left = startValue.left + (endValue.left - startValue.left) * fraction;
        float top = startValue.top + (endValue.top - startValue.top) * fraction;
        float right = startValue.right + (endValue.right - startValue.right) * fraction;
        float bottom = startValue.bottom + (endValue.bottom - startValue.bottom) * fraction;
        tempRect.set(left, top, right, bottom);
        return tempRect;
    }

}
