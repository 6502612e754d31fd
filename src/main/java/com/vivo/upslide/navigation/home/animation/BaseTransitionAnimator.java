/*
 * Base for the transition animators: it holds the context and the frame callback, and start stores
 * the start rect, end rect and end action, which subclasses read after calling super.start.
 */
package com.vivo.upslide.navigation.home.animation;

import android.content.Context;
import android.graphics.RectF;

import com.vivo.upslide.navigation.home.WindowAnimationHelper;

public abstract class BaseTransitionAnimator {

    protected Context context;
    protected WindowAnimationHelper.AnimationCallback listener;
    protected RectF startRect;
    protected RectF endRect;
    protected Runnable endAction;

    public BaseTransitionAnimator(Context context, WindowAnimationHelper.AnimationCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start(RectF startRect, RectF endRect, Runnable endAction) {
        this.startRect = startRect;
        this.endRect = endRect;
        this.endAction = endAction;
    }

}
