/*
 * Animates a rect from the end rect toward a shrunken rect centred inside the start rect, and
 * reports each frame to the callback. start lets the superclass record both rects, asks
 * computeBounds for the target, then runs a RectF ValueAnimator. Each update passes the rect, a
 * fraction falling from 1 to 0, and the display round radius. setMode writes the timing into
 * static fields, so the last setMode call on any instance sets the duration and curve that every
 * instance's next start uses.
 */
package com.vivo.upslide.navigation.home.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.navigation.home.WindowAnimationHelper;
import com.vivo.upslide.recents.misc.RectFEvaluator;
import com.vivo.upslide.utils.DimenUtils;

public class CenterAnimation extends BaseTransitionAnimator {
    private static Interpolator interpolator;
    private static long duration;
    public CenterAnimation(Context context, WindowAnimationHelper.AnimationCallback listener) {
        super(context, listener);
    }
    /**
     * Mode 3 gives the longest run (520 ms) and mode 0 the shortest (150 ms) with a steeper curve.
     * Every other value gives 250 ms with mode 3's curve.
     */
    public void setMode(int mode) {
        if (mode == 3) {
            duration = 520;
            interpolator = new PathInterpolator(0.15f, 0.6f, 0.25f, 1.0f);
        } else if (mode == 0) {
            duration = 150;
            interpolator = new PathInterpolator(0.28f, 0.9f, 0.25f, 1.0f);
        } else {
            duration = 250;
            interpolator = new PathInterpolator(0.15f, 0.6f, 0.25f, 1.0f);
        }
    }
    @Override
    public void start(RectF startRect, final RectF endRect, Runnable endAction) {
        super.start(startRect, endRect, endAction);
        RectF animateRectF = new RectF(this.startRect);
        RectF animateBounds = new RectF(0, 0, 0, 0);
        computeBounds(animateRectF, animateBounds);
        // The first frame is endRect and the last is the rect computeBounds produced.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new RectFEvaluator(),
                this.endRect, animateRectF);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectF value = (RectF) animation.getAnimatedValue();
                listener.onUpdate(value, 1 - animation.getAnimatedFraction(),
                        DimenUtils.getInstance(context).getRoundRadius(), null);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (CenterAnimation.this.endAction != null) {
                    CenterAnimation.this.endAction.run();
                }
            }
        });
        valueAnimator.start();
    }
    /**
     * With start 0,0,1000,2000 the default target is a centred half-size rect, 250,500,750,1500.
     * An end rect 200 wide and 300 high is narrower than 500, so the target takes the end size
     * instead: 400,850,600,1150. Of bounds, only bottom is written, always 0.
     */
    public void computeBounds(RectF rectF, RectF bounds) {
        float x1 = startRect.left + (startRect.width() * 0.5f) / 2;
        float x2 = startRect.right - (startRect.width() * 0.5f) / 2;
        float y1 = startRect.top + (startRect.height() * 0.5f) / 2;
        float y2 = startRect.bottom - (startRect.height() * 0.5f) / 2;
        // Shrink to the end rect's size when it is smaller than half of the start rect
        if (endRect.width() < startRect.width() * 0.5f) {
            x1 = startRect.left + (startRect.width() - endRect.width()) / 2;
            x2 = startRect.right - (startRect.width() - endRect.width()) / 2;
            y1 = startRect.top + (startRect.height() - endRect.height()) / 2;
            y2 = startRect.bottom - (startRect.height() - endRect.height()) / 2;
        }
        rectF.set(x1, y1, x2, y2);
        bounds.bottom = 0;
    }
}
