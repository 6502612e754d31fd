/*
 * A FrameLayout panel that slides in from the bottom (panelDirection 0) or from a side (1 or 3)
 * purely by changing its translation, from which panelLength, the visible length, is worked out.
 * After a gesture, fling weighs that length and the release velocity against gestureDivider and
 * the total length from dimenUtils, then runs animateExpand, which drives the panel to the full
 * length while fading the transparent view's background alpha toward 0.25, or animateSettle, which
 * slides it fully out and then collapses the transparent view. Each animator cancels the other
 * before starting, and setTranslationX and setTranslationY report every move to the transparent
 * view through onCollapseToTip.
 */
package com.vivo.upslide.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.utils.AnimInterpolators;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.OvershootPathInterpolator;
import com.vivo.upslide.utils.UpSlideLog;

public class UpSlidePanelView extends FrameLayout {

    private static final String TAG = "UpSlidePanelView";

    private int gestureDivider; //抽屉长度不超过该值且速度较小时，收起抽屉
    private int cornerRadius; //抽屉圆角
    private int outlineMargin;
    /**
     * Width of the edge strip whose touches onTouchEvent consumes when gesture navigation is off,
     * measured from the bottom for direction 0 and from a side edge for 1 and 3.
     */
    private int outlineMarginBottom;

    private int screenWidth;
    private int screenHeight;

    private DimenUtils dimenUtils;
    /**
     * 0 slides up from the bottom and 1 comes in from the right; 3 comes in from the right when
     * NavigationConfiguration.shouldPreventAccident() is true and from the left otherwise, which
     * the length formulas mirror by sign.
     */
    private int panelDirection = 0;

    /**
     * Visible length of the panel, written only by translateX and translateY; it is not clamped,
     * so it can go below 0 or past the total length when the panel is overpulled.
     */
    private float panelLength;
    /**
     * Length the running animator starts from; both animators compute each frame's translation as
     * an offset from it.
     */
    private float startLength;
    private float velocity;

    private long animDuration = 500;
    private float damping = 0.3f;

    private UpSlideTransparentView transparentView;

    private ValueAnimator slideAnimator;
    private ValueAnimator expandAnimator;

    /**
     * True when the pending or running animation takes the panel out rather than expanding it;
     * after a settle it is cleared only once the posted collapse has run.
     */
    private boolean flinging;

    private Context context;

    public UpSlidePanelView(Context context, UpSlideTransparentView transparentView) {
        super(context);
        this.context = context;
        dimenUtils = DimenUtils.getInstance(context);
        this.transparentView = transparentView;
        // Screen size has to be known before any translation can be turned into a length.
        refreshDimens();
        gestureDivider = context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_panel_gesture_divider);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.upslide_panel_corner_radius);
        outlineMargin = context.getResources().getDimensionPixelSize(R.dimen.upslide_panel_outline_margin);
        outlineMarginBottom = context.getResources()
            .getDimensionPixelSize(R.dimen.upslide_panel_outline_margin_bottom);
    }

    /**
     * 设置抽屉滑动方向
     *
     * @param panelDirection 抽屉滑动方向,0为从底部向上滑动,1和3为横向滑动
     */
    public void setPanelDirection(int panelDirection) {
        this.panelDirection = panelDirection;
        refreshDimens();
    }

    /**
     * 刷新屏幕宽高
     */
    public void refreshDimens() {
        // Without dimenUtils the previous screen size stays in use.
        if (null == dimenUtils) {
            UpSlideLog.logWarn(TAG, "refreshDimens error! mDimenUtils is null!");
            return;
        }

        screenWidth = dimenUtils.getDisplayWidth();
        screenHeight = dimenUtils.getDisplayHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true for events with more than one pointer takes them away from the children,
        // so a second finger can't press something inside the panel; those events then go to this
        // view's onTouchEvent.
        if (1 < event.getPointerCount()) {
            UpSlideLog.logInfo(TAG, "Skip multiple finger touch event, pointer count is "
                    + event.getPointerCount());
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With gesture navigation off, touches in the strip along the entry edge are consumed so
        // they don't fall through to what lies behind; every other touch returns false.
        if (!transparentView.getNavigationConfig().isGestureEnabled()) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            if (panelDirection != 1 && panelDirection != 3) {
                if (rawY > screenHeight - outlineMarginBottom) {
                    UpSlideLog.logDebug(TAG, "Eat bottom margin's touch events");
                    return true;
                }
            } else {
                // Direction 3 from the left eats the left strip; otherwise, including direction 3
                // from the left when the left test fails, the else-if eats the right strip, e.g.
                // rawX above 1040 on a 1080 wide screen with a 40 px strip.
                if (panelDirection == 3
                        && !NavigationConfiguration.getInstance(context).shouldPreventAccident()
                        && rawX < outlineMarginBottom) {
                    UpSlideLog.logDebug(TAG, "Eat bottom margin's touch events");
                    return true;
                } else if (rawX > screenWidth - outlineMarginBottom) {
                    UpSlideLog.logDebug(TAG, "Eat bottom margin's touch events");
                    return true;
                }
            }
        }
        UpSlideLog.logInfo(TAG, "UpSlidePanelView, onTouchEvent return false");
        return false;
    }

    @Override
    public void setTranslationX(float translationX) {
        translateX(translationX, true);
    }

    /**
     * Sets the translation, recomputes panelLength for the side directions and, when collapseToTip
     * is true, tells the transparent view; direction 0 leaves panelLength alone here. Example:
     * direction 1, width 1080 and translationX 280 give length 800, while direction 3 from the
     * left needs translationX -280 for the same length.
     */
    public void translateX(float translationX, boolean collapseToTip) {
        super.setTranslationX(translationX);
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);
        if (panelDirection == 1) {
            panelLength = screenWidth - translationX;
        } else if (panelDirection == 3) {
            if (config.shouldPreventAccident()) {
                panelLength = screenWidth - translationX;
            } else {
                panelLength = screenWidth + translationX;
            }
        }
        if (collapseToTip && transparentView != null) {
            transparentView.onCollapseToTip(true);
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        translateY(translationY, true);
    }

    /**
     * Direction 0 length is the distance from the panel's top edge to the screen bottom: height
     * 2000 and translationY 1200 give 800.
     */
    public void translateY(float translationY, boolean collapseToTip) {
        super.setTranslationY(translationY);
        if (panelDirection == 0) {
            panelLength = screenHeight - translationY;
        }

        if (collapseToTip && transparentView != null) {
            transparentView.onCollapseToTip(false);
        }
    }

    /**
     * 抽屉滑动长度,初始值为0,从下向上滑动时为抽屉上边缘距离屏幕下边沿距离
     *
     * @return 抽屉滑动长度
     */
    public int getPanelLength() {
        // Negative lengths read as 0 and the rest round half up, so 799.5 gives 800.
        return panelLength < 0 ? 0 : (int) (panelLength + 0.5f);
    }

    /**
     * 获取抽屉的实际宽高
     */
    public float getRealPanelLength() {
        // Recomputes the length from the view's current translation instead of reading the cached
        // panelLength; any direction other than 0, 1 and 3 yields 0, and negative results are
        // clamped to 0.
        float realLength = 0;
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);
        switch (panelDirection) {
            case 0:
                realLength = screenHeight - getTranslationY();
                break;
            case 1:
                realLength = screenWidth - getTranslationX();
                break;
            case 3:
                if (config.shouldPreventAccident()) {
                    realLength = screenWidth - getTranslationX();
                } else {
                    realLength = screenWidth + getTranslationX();
                }
                break;
        }

        if (realLength < 0) {
            realLength = 0;
        }
        return realLength;
    }

    public boolean isAnimating() {
        // isStarted is also true during a start delay, so this counts a scheduled animator as
        // moving, whereas the two methods below use isRunning.
        boolean isAnimating = false;
        isAnimating = slideAnimator != null
                ? slideAnimator.isStarted()
                : false;
        if (expandAnimator != null) {
            isAnimating = isAnimating
                    ? isAnimating
                    : expandAnimator.isStarted();
        }
        return isAnimating;
    }

    public boolean isSlideAnimating() {
        return slideAnimator != null
                ? slideAnimator.isRunning()
                : false;
    }

    public boolean isExpandAnimating() {
        return expandAnimator != null
                ? expandAnimator.isRunning()
                : false;
    }

    /**
     * 是否由fling动作触发
     */
    public boolean isFlinging() {
        return flinging;
    }

    /**
     * 取消expand/collapse动画
     */
    public void cancelAnimators() {
        UpSlideLog.logInfo(TAG, "Cancel Animator!");
        if (slideAnimator != null && slideAnimator.isStarted()) {
            slideAnimator.cancel();
        }

        if (expandAnimator != null && expandAnimator.isStarted()) {
            expandAnimator.cancel();
        }
    }

    /**
     * 取消expand动画
     */
    public void cancelExpandAnimator() {
        UpSlideLog.logInfo(TAG, "Cancel Expand Animator!");

        if (expandAnimator != null && expandAnimator.isStarted()) {
            expandAnimator.cancel();
        }
    }

    /**
     * Sends the children a CANCEL, so a touch they hold ends without a click.
     */
    public void cancelTouch() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * 初始化控件位置和动画状态
     */
    public void reset() {
        // startLength 0 makes the expand run from fully hidden up to the full length; 1.05 is the
        // velocity-like value animateExpand hands to OvershootPathInterpolator.buildPath.
        damping = 0.3f;
        animDuration = 500;
        startLength = 0;
        flinging = false;
        animateExpand(1.05f);
    }

    public void expandPanel() {
        // Starting from the full length with flinging set, settle slides the panel all the way out
        // with the ease-in curve and no release speed.
        startLength = dimenUtils.getPanelTotalHeight();
        flinging = true;
        settle();
    }

    public void collapsePanel() {
        // Ignored while either animator is started, so a running expand or settle isn't restarted
        // from a mid-animation length.
        if (!isAnimating()) {
            startLength = panelLength;
            flinging = true;
            settle();
        }
    }

    /**
     * Decides from the release velocity and the current length whether to settle the panel out or
     * expand it, then starts that animation; nothing happens while either animator is started.
     */
    public void fling(float velocity) {
        int panelTotalLength = 0;
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);

        if (!isAnimating()) {
            this.velocity = velocity;
            // A positive velocity counts as dismissal, matching the directions where a growing
            // translation shrinks the panel; for direction 3 from the left a negative one does.
            flinging = this.velocity > 0;
            if (panelDirection == 3 && !config.shouldPreventAccident()) {
                flinging = this.velocity < 0;
            }

            // A panel no longer than gestureDivider released with an absolute velocity of at most
            // 0.8 is dismissed whichever way it was moving.
            if (panelLength <= gestureDivider && Math.abs(this.velocity) <= 0.8f) {
                flinging = true;
            }

            // In full screen the halfway mark overrides a slow release: at least half the total
            // length expands even on a slow outward release, and less than half with zero velocity
            // collapses. With total 1200, length 700 and an outward velocity of 0.5 expand.
            if (dimenUtils.isFullScreen()) {
                float quarterHeight = dimenUtils.getPanelTotalHeight() * 0.5f;
                if (panelLength >= quarterHeight
                        && Math.abs(this.velocity) <= 0.8f && flinging) {
                    // 长度不小于一半且速度较小时，展开
                    flinging = false;
                } else if (panelLength < quarterHeight
                        && this.velocity == 0.0f && !flinging) {
                    // 长度小于一半且无速度时，收起
                    flinging = true;
                }
            }

            panelTotalLength = dimenUtils.getPanelTotalHeight();
            // startLength is taken from the current length so either animator begins where the
            // finger left the panel.
            startLength = panelLength;
            animDuration = startLength > panelTotalLength ? 300 : 320;
            if (panelTotalLength != 0 && startLength < panelTotalLength) {
                animDuration = (long) (animDuration * (panelTotalLength - startLength) / panelTotalLength);
            }
            if (animDuration < 300) {
                animDuration = 300;
            }
            damping = startLength < panelTotalLength * 2 / 3 ? 0.3f : 0.8f;
            // Faster releases give a larger scale for the overshoot path, e.g. velocity 20 gives 1
            // + 20 * 0.025 = 1.5.
            float durationScale = computeDurationScale(velocity);

            // Within the total length the flinging decision stands. When overpulled past it, only
            // a fast outward release (velocity above 5, or below -5 for direction 3 from the left)
            // settles out; anything else runs animateExpand, whose negative offset pulls the panel
            // back to exactly the total length.
            if (panelLength <= panelTotalLength) {
                if (flinging) {
                    animateSettle(velocity);
                } else {
                    animateExpand(durationScale);
                }
            } else {
                if (panelDirection == 3 && !config.shouldPreventAccident()) {
                    if (this.velocity < -5) {
                        animateSettle(velocity);
                    } else {
                        animateExpand(durationScale);
                    }
                } else if (this.velocity > 5) {
                    animateSettle(velocity);
                } else {
                    animateExpand(durationScale);
                }
            }
        }
    }

    /**
     * Linear in speed and never below 1, since the sign of velocity is dropped.
     */
    private float computeDurationScale(float velocity) {
        final float value = 1.0f + Math.abs(velocity) * 0.025f;
        return value;
    }

    /**
     * Animates from startLength to the total length from dimenUtils; the velocity argument only
     * shapes the overshoot curve when the transparent view is not full screen.
     */
    private void animateExpand(float velocity) {
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);
        int panelTotalLength = 0;
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        panelTotalLength = dimenUtils.getPanelTotalHeight();
        expandAnimator = ValueAnimator.ofFloat(0f, 1f);
        // A panel already at exactly the total length gets a 0 ms run, jumping straight to the end
        // and still reaching onExpandFinished2; otherwise the run takes 300 ms.
        expandAnimator.setDuration(panelLength == dimenUtils.getPanelTotalHeight() ? 0 : 300);
        final float totalLength = panelTotalLength;
        Interpolator pathInterpolator = null;
        if (transparentView.isFullScreen()) {
            pathInterpolator = AnimInterpolators.DECELERATE_QUINT;
        } else {
            // If building the overshoot interpolator throws, the quint decelerate curve is used
            // instead so the expand still runs.
            Path path = OvershootPathInterpolator.buildPath(velocity);
            try {
                pathInterpolator = new OvershootPathInterpolator(path);
            } catch (Exception e) {
                e.printStackTrace();
                pathInterpolator = AnimInterpolators.DECELERATE_QUINT;
            }
        }

        // The animator runs linearly from 0 to 1 and the chosen curve is applied by hand in the
        // update listener, while the alpha fade follows the plain linear fraction.
        expandAnimator.setInterpolator(AnimInterpolators.LINEAR);

        // The starting alpha is captured once so every frame blends from the same value toward
        // 0.25 instead of compounding on what the previous frame set.
        final float backgroundAlpha = transparentView.getBackgroundAlpha();
        final Interpolator finalInterpolator = pathInterpolator;
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float t = (Float) animation.getAnimatedValue();
                // Each frame adds the curved share of the remaining distance to startLength:
                // screen height 2000, total 1200, startLength 400 and a curve value of 0.5 give an
                // offset of 400 and translationY 2000 - 400 - 400 = 1200, i.e. length 800.
                final float animOffset = finalInterpolator.getInterpolation(t)
                        * (totalLength - startLength);
                final float fraction = animation.getAnimatedFraction();
                final float backgroundFactor = 0.25f;
                float alpha = backgroundAlpha + fraction * (backgroundFactor - backgroundAlpha);

                switch (panelDirection) {
                    case 0:
                        setTranslationY(screenHeight - startLength - animOffset);
                        break;
                    case 1:
                        setTranslationX(screenWidth - startLength - animOffset);
                        break;
                    case 3:
                        if (config.shouldPreventAccident()) {
                            setTranslationX(screenWidth - startLength - animOffset);
                        } else {
                            setTranslationX(animOffset + (-screenWidth + startLength));
                        }
                        break;
                }
                transparentView.setBackgroundAlpha(alpha);
            }

        });
        // onAnimationEnd also follows a cancel, such as the one animateSettle issues, so
        // onExpandFinished2 is called in that case too.
        expandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (transparentView != null) {
                    transparentView.onExpandFinished2();
                }
            }
        });
        expandAnimator.start();
    }

    /**
     * Eases in: f(0) = 0, f(1) = 1 and f(0.5) = 0.375, with the slope rising from 0.5 to 1.5, so
     * the panel leaves slowly and speeds up.
     */
    public static class QuadraticInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float t) {
            float r = (0.5f * t * t) + (0.5f * t);
            return r;
        }
    };

    /**
     * Passing endSpeed 0 picks the ease-in path curve and the distance-scaled duration.
     */
    private void settle() {
        animateSettle(0f);
    }

    /**
     * Slides the panel from startLength down to length 0 and, unless cancelled, collapses the
     * transparent view afterwards.
     */
    private void animateSettle(float endSpeed) {
        NavigationConfiguration config = NavigationConfiguration.getInstance(context);
        long quickAnimDuration = 220;
        final Interpolator quickInterpolator;

        int panelTotalLength = dimenUtils.getPanelTotalHeight();

        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        final long duration;
        // Full screen uses a fixed 270 ms, with the accelerating curve only when the panel starts
        // at exactly the screen height.
        if (dimenUtils.isFullScreen()) {
            if (Float.compare(screenHeight, startLength) == 0) {
                quickInterpolator = AnimInterpolators.ACCELERATE_QUINT;
            } else {
                quickInterpolator = AnimInterpolators.STANDARD;
            }
            duration = 270;
        } else {
            if (Float.compare(endSpeed, 0f) == 0) {
                quickInterpolator = new PathInterpolator(0.4f, 0.0f, 1f, 1f);
            } else {
                quickInterpolator = new QuadraticInterpolator();
            }
            // Without a release speed the duration scales with distance: 220 * 600 / 1200 = 110
            // ms, floored at 50.
            if (panelTotalLength != 0) {
                quickAnimDuration = (long) (quickAnimDuration * startLength / panelTotalLength);
            }
            if (quickAnimDuration < 50) {
                quickAnimDuration = 50;
            }
            // With a release speed the duration becomes startLength / (2 * endSpeed), held to
            // 110..280 ms: 600 / (2 * 5) = 60 is raised to 110, and a negative endSpeed also lands
            // on 110.
            if (Float.compare(endSpeed, 0f) != 0) {
                quickAnimDuration = (long) (startLength / (2 * endSpeed));
                if (quickAnimDuration < 90) {
                    quickAnimDuration = 110;
                } else if (quickAnimDuration > 280) {
                    quickAnimDuration = 280;
                }
            }

            duration = quickAnimDuration;
        }

        slideAnimator = ValueAnimator.ofFloat(0f, 1f);
        slideAnimator.setDuration(duration);
        slideAnimator.setInterpolator(AnimInterpolators.LINEAR);

        final Interpolator settleInterpolator = quickInterpolator;
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float t = (Float) animation.getAnimatedValue();
                final float quickOffset = settleInterpolator.getInterpolation(t);
                switch (panelDirection) {
                    case 0:
                            // quickOffset 0 keeps the length at startLength and 1 moves the
                            // translation to the screen edge, i.e. length 0.
                            setTranslationY(screenHeight - startLength + startLength * quickOffset);
                        break;
                    case 1:
                        setTranslationX(screenWidth - startLength + startLength * quickOffset);
                        break;
                    case 3:
                        if (config.shouldPreventAccident()) {
                            setTranslationX(screenWidth - startLength + startLength * quickOffset);
                        } else {
                            // Mirrored for the left side: the translation runs from -screenWidth +
                            // startLength to -screenWidth.
                            setTranslationX(-screenWidth + startLength - startLength * quickOffset);
                        }
                        break;
                }
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            // Each run gets a fresh listener, so this flag belongs to one animation; it is needed
            // because onAnimationEnd is delivered after a cancel as well.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Posted so the collapse runs after the animator has finished dispatching. A
                // cancelled animation posts nothing. flinging stays true until then.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (transparentView != null) {
                            transparentView.collapseWithoutAnim();
                        }
                        flinging = false;
                    }
                });

            }
        });
        slideAnimator.start();
    }
}
