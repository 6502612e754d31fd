package com.vivo.upslide.recents.card_recents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.vivo.upslide.recents.ui.TaskView;

/**
 * Where and how a task view is drawn in the current layout.
 */
public class TaskTransform {

    /** Dimming of a card as it moves away from the front. */
    public static class DimState {
        public float brightnessOffset;
        public float brightness;
        public float saturation;
        public float tint;
        public float overlayAlpha;
    }

    public float translationX;
    public float translationY;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float elevation;
    public float alpha = 1f;
    public boolean visible;
    public final DimState dimState = new DimState();

    public void reset() {
        translationX = 0;
        translationY = 0;
        scaleX = 1f;
        scaleY = 1f;
        elevation = 0;
        alpha = 1f;
        visible = false;
        dimState.brightnessOffset = 0;
        dimState.brightness = 0;
        dimState.saturation = 0;
        dimState.tint = 0;
        dimState.overlayAlpha = 0;
    }

    /**
     * Applies this transform to the view, at once or animated with the config. A running
     * animation is held in AnimatorTracker until it ends, which is how layout switches learn that
     * every card has arrived.
     */
    public void applyToTaskView(final TaskView view, boolean animate, AnimationConfig config) {
        if (view == null) {
            return;
        }
        if (!animate) {
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
            view.setElevation(elevation);
            view.setAlpha(alpha);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (config == null) {
            config = new AnimationConfig();
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
        }
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, translationX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translationY),
                ObjectAnimator.ofFloat(view, View.SCALE_X, scaleX),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, scaleY),
                ObjectAnimator.ofFloat(view, View.ALPHA, alpha),
                ObjectAnimator.ofFloat(view, "elevation", elevation));
        set.setInterpolator(config.mInterpolator);
        set.setDuration(config.mDuration);
        set.setStartDelay(config.mDelay);
        final boolean endVisible = visible;
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!endVisible) {
                    view.setVisibility(View.INVISIBLE);
                }
                AnimatorTracker.getInstance().remove(set);
            }
        });
        AnimatorTracker.getInstance().add(set);
        set.start();
    }
}
