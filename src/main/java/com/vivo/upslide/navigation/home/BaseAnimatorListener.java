package com.vivo.upslide.navigation.home;

import android.animation.Animator;

/**
 * Animator listener with empty defaults, under the short names the home animations override.
 */
public class BaseAnimatorListener implements Animator.AnimatorListener {

    public void onStart(Animator animation) {
    }

    public void onEnd(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        onStart(animation);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
