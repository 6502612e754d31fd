/*
 * Linear layout that loops a frame animation shown as the background of its switch_app_demo image.
 * It grabs the drawable after inflation, starts it when the window gains focus and stops it on
 * detach.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * 演示动画
 */
public class AnimationLinearLayout extends LinearLayout {

    private AnimationDrawable arrowAnimation;

    public AnimationLinearLayout(Context context) {
        this(context, null);
    }

    public AnimationLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AnimationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView arrow = findViewById(R.id.switch_app_demo);
        if (arrow != null) {
            UpSlideLog.logInfo("AnimationLinearLayout", "onFinishInflate : " + arrow);
            // The background of that image must be an AnimationDrawable, or this cast throws.
            arrowAnimation = (AnimationDrawable) arrow.getBackground();
            UpSlideLog.logInfo("AnimationLinearLayout", "mAnimation " + arrowAnimation);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        UpSlideLog.logInfo("AnimationLinearLayout", "onWindowFocusChanged" + hasWindowFocus);
        // Starts only on gaining focus and only when the animation is not already running, so
        // repeated focus changes do not restart it.
        if (hasWindowFocus && arrowAnimation != null && !arrowAnimation.isRunning()) {
            UpSlideLog.logInfo("AnimationLinearLayout", "animation start");
            arrowAnimation.start();
            UpSlideLog.logInfo("AnimationLinearLayout", "animation end");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(arrowAnimation != null){
            // The reference is dropped after stopping, so later focus changes cannot restart it;
            // onFinishInflate does not run again after a reattach, so the animation stays off.
            arrowAnimation.stop();
            arrowAnimation = null;
        }
    }
}
