/*
 * Replaces the centre animation's target with a zero-size point at the start rect's centre, so the
 * inherited start shrinks the rect from endRect down to that point.
 */
package com.vivo.upslide.navigation.home.animation;

import android.content.Context;
import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.navigation.home.WindowAnimationHelper;

public class CollapseAnimation extends CenterAnimation {
    private static final Interpolator pathInterpolator = new PathInterpolator(0.15f, 0.6f, 0.25f, 1.0f);
    public CollapseAnimation(Context context, WindowAnimationHelper.AnimationCallback listener) {
        super(context, listener);
    }
    @Override
    public void computeBounds(RectF rectF, RectF bounds) {
        // x1 and x2 both equal the centre x, and y2 copies y1, so a start rect 0,0,1000,2000
        // yields the point 500,1000.
        float x1 = startRect.left + startRect.width() / 2;
        float x2 = startRect.right - startRect.width() / 2;
        float y1 = startRect.top + startRect.height() / 2;
        float y2 = y1;
        rectF.set(x1, y1, x2, y2);
        bounds.bottom = 0;
    }
}
