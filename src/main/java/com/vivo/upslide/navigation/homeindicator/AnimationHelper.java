/*
 * Plays a short nudge on one home-indicator item and fades the whole row between a dim alpha and a
 * brighter one. An IndicatorAnimationEvent from the EventBus reaches startAnimation. If no
 * sequence is running and the indexed item is visible, playSequence starts the fade-in of the row,
 * then runs an enter animator and an exit animator back to back, which shift the active item and
 * change its alpha. When the sequence ends or is cancelled, a hide runnable is posted 2.5 seconds
 * later and runs the fade-out. The animators, activeItem and lightShown are fields shared by all
 * of these steps.
 */
package com.vivo.upslide.navigation.homeindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;

import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;

public class AnimationHelper {
    private AnimatorSet sequenceAnimator;
    /**
     * The initial empty list is replaced by the caller's list in the constructor.
     */
    private ArrayList<IndicatorItem> items = new ArrayList<IndicatorItem>();
    /**
     * Passed to each OffsetListener, where it picks the axis and direction of the nudge; the item
     * that moves comes from the event's index.
     */
    private int selectedIndex = 0;
    private Context context;
    /**
     * Largest shift of the active item in pixels, 9 dp; with density 3.0 it is 27.
     */
    private int maxOffset;
    /**
     * True from the start of a fade-in until a fade-out begins; it stops a second fade-in and lets
     * only a brightened row fade out.
     */
    private boolean lightShown = false;
    private ValueAnimator lightAnimator;
    private ValueAnimator shallowAnimator;
    /**
     * Item chosen by the last accepted event; the offset listeners move it and the fade-in skips
     * it.
     */
    private IndicatorItem activeItem;
    private boolean animating = false;
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds this
     * helper; hideRunnable is posted here.
     */
    private Handler handler = new Handler();

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            startShallowAnimation();
        }
    };

    public AnimationHelper(Context context, ArrayList<IndicatorItem> items) {
        this.context = context;
        this.items = items;
        updateOffset();
        // Lets onBusEvent receive IndicatorAnimationEvents; release() undoes it.
        EventBus.getDefault().register(this);
    }

    protected void updateOffset() {
        float density = DimenUtils.getInstance(context).getDensity();
        maxOffset = (int) (9.0F * density);
    }

    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            // The cancel callbacks still apply their final alpha, and refreshItems then overwrites
            // it with defaultAlpha and clears every offset.
            cancelAll();
            refreshItems();
        }
    }

    private void refreshItems(){
        for (IndicatorItem item : items) {
            item.resetTranslation();
            item.resetAlpha();
        }
    }

    public final void onBusEvent(IndicatorAnimationEvent event) {
        //动画入口方法
        startAnimation(event.key, event.index);
    }

    private void startAnimation(String key, int index) {
        UpSlideLog.logInfo("AnimationHelper"," startAnimation: " + key);
        // A new event is ignored while a sequence runs, so rapid events do not restart the nudge.
        if (!isSequenceRunning()) {
            activeItem = findItem(key, index);
            if (activeItem != null) {
                // An item whose image or parent view is not VISIBLE is only logged.
                if (!activeItem.isShown()) {
                    UpSlideLog.logInfo("AnimationHelper"," Indicator invisible" + activeItem.key);
                } else {
                    playSequence();
                }
            }
        }
    }

    private void scheduleHide() {
        // Removing first keeps one pending hide at a time, so each new sequence pushes the
        // fade-out to 2500 ms past its own end.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2500L);
    }

    private void playSequence() {
        // Read before startLightAnimation sets lightShown, so it tells whether the row was already
        // bright; if so, the enter curve starts from 0.5 instead of defaultAlpha.
        boolean alphatShown = lightShown;
        startLightAnimation();
        sequenceAnimator = new AnimatorSet();
        // Enter runs time 0 to 1 over 120 ms, pushing the item out to maxOffset; exit runs 1 back
        // to 0 over 120 ms and brings it home. Exit always uses the 0.5 - 0.4t alpha curve, so the
        // item ends at 0.5, the same alpha the fade-in gives the rest of the row.
        ValueAnimator enter = ValueAnimator.ofFloat(0.0f, 1.0f);
        enter.addUpdateListener(new OffsetListener(selectedIndex, alphatShown));
        enter.setDuration(120L);
        enter.setInterpolator(Interpolators.enterInterpolator);

        ValueAnimator exit = ValueAnimator.ofFloat(1.0f, 0.0f);
        exit.addUpdateListener(new OffsetListener(selectedIndex, true));
        exit.setDuration(120L);
        exit.setInterpolator(Interpolators.exitInterpolator);

        // Both cancel and end snap the item back to zero translation and schedule the fade-out, so
        // an interrupted nudge leaves no offset behind.
        sequenceAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (activeItem != null) {
                    activeItem.resetTranslation();
                }
                scheduleHide();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (activeItem != null) {
                    activeItem.resetTranslation();
                }
                scheduleHide();
            }
        });
        sequenceAnimator.playSequentially(enter, exit);
        sequenceAnimator.start();
    }

    public void cancelAll() {
        cancelSequence();
        cancelLightAnimation();
        cancelShallowAnimation();
    }

    private void cancelSequence() {
        // cancel() runs the listeners, which reset the offset and schedule the hide, before
        // removeAllListeners detaches them.
        if (sequenceAnimator != null){
            if (sequenceAnimator.isRunning()) {
                sequenceAnimator.cancel();
            }
            sequenceAnimator.removeAllListeners();
        }
    }


    private void cancelLightAnimation() {
        if (lightAnimator != null) {
            if (lightAnimator.isRunning()) {
                lightAnimator.cancel();
            }
            lightAnimator.removeAllListeners();
        }
    }


    private void cancelShallowAnimation() {
        if (shallowAnimator != null) {
            if (shallowAnimator.isRunning()) {
                shallowAnimator.cancel();
            }
            shallowAnimator.removeAllListeners();
        }
    }

    public boolean isSequenceRunning() {
        return sequenceAnimator != null && sequenceAnimator.isRunning();
    }

    private boolean isLightRunning() {
        return lightAnimator != null && lightAnimator.isRunning();
    }

    private boolean isShallowRunning() {
        return shallowAnimator != null && shallowAnimator.isRunning();
    }

    private IndicatorItem findItem(String key, int index) {
        // Only the index is checked against the list bounds; the key takes no part. An index of -1
        // or of items.size() yields null, and startAnimation then does nothing.
        return index >= 0 && index < items.size() ? (IndicatorItem) items.get(index) : null;
    }

    public void release() {
        cancelAll();
        EventBus.getDefault().unregister(this);
    }

    public void startLightAnimation() {
        // A running fade-in is left alone. A running fade-out is cancelled, and its cancel
        // callback briefly sets the row to defaultAlpha before the new fade-in starts.
        if (isLightRunning()) {
            UpSlideLog.logInfo("AnimationHelper", "startAlphaLightAnimation= " + isLightRunning());
        } else {
            if (isShallowRunning()) {
                UpSlideLog.logInfo("AnimationHelper", "startAlphaLightAnimation， AlphaShallowAnimation" + isLightRunning());
                cancelShallowAnimation();
            }
            if (!lightShown) {
                lightShown = true;
                // Drops any pending fade-out so the row stays bright while the nudge plays.
                handler.removeCallbacks(hideRunnable);
                lightAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                // AlphaListener(true) skips activeItem, whose alpha the offset listeners drive.
                lightAnimator.addUpdateListener(new AlphaListener(true));
                lightAnimator.setInterpolator(Interpolators.lightInterpolator);
                lightAnimator.setDuration(120L);
                lightAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Pins the final state at progress 1: with defaultAlpha 0.3, every other
                        // item ends at 0.5.
                        applyAlpha(1.0F, true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        applyAlpha(1.0F, true);
                    }
                });
                lightAnimator.start();
                UpSlideLog.logInfo("AnimationHelper", "startAlphaLightAnimation");
            }
        }
    }

    public void startShallowAnimation() {
        // Neither animation may be running, and lightShown must be true, so the 400 ms linear
        // fade-out only follows a fade-in.
        if (isShallowRunning() || isLightRunning()) {
            UpSlideLog.logInfo("AnimationHelper", "startAlphaShallowAnimation= " + isShallowRunning() + ",AlphaLightAnimation" + isLightRunning());
        } else if (lightShown) {

            lightShown = false;
            shallowAnimator = ValueAnimator.ofFloat(1.0F, 0.0F);
            shallowAnimator.addUpdateListener(new AlphaListener(false));
            shallowAnimator.setInterpolator(Interpolators.linearInterpolator);
            shallowAnimator.setDuration(400L);
            shallowAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    applyAlpha(0, false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    applyAlpha(0, false);
                }
            });
            shallowAnimator.start();
            UpSlideLog.logInfo("AnimationHelper", "startAlphaShallowAnimation");
        }
    }

    private void applyAlpha(float animProgress, boolean fadingIn) {
        // Interpolates from defaultAlpha at progress 0 to 0.5 at progress 1. With defaultAlpha 0.3
        // and progress 0.5 it gives 0.4; when dimming sets defaultAlpha to 0.5, the value stays
        // 0.5 throughout.
        float alpha = IndicatorItem.defaultAlpha + animProgress * (0.5F - IndicatorItem.defaultAlpha);
        for (IndicatorItem item : items) {
            // The fade-in skips the active item; the fade-out sets every item, the active one
            // included.
            if (!fadingIn || item != activeItem) {
                item.setAlpha(alpha);
            }
        }
    }

    /**
     * Returns the active item's alpha. The exit curve is 0.5 - 0.4t, so t = 1 gives 0.1 and t = 0
     * gives 0.5. The other curve goes from defaultAlpha at t = 0 to 0.1 at t = 1.
     */
    private float computeOffset(float time, boolean exitAnim) {
        return exitAnim ? 0.5F + -0.4F * time : IndicatorItem.defaultAlpha + (0.1F - IndicatorItem.defaultAlpha) * time;
    }

    class AlphaListener implements ValueAnimator.AnimatorUpdateListener {

        private boolean fadingIn = false;

        AlphaListener(boolean alphaIn){
            this.fadingIn = alphaIn;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            applyAlpha((float) animation.getAnimatedValue(), fadingIn);
        }
    }

    class OffsetListener implements ValueAnimator.AnimatorUpdateListener {
        private int itemIndex;
        private boolean useLightCurve;

        public OffsetListener(int index, boolean flag) {
            itemIndex = index;
            useLightCurve = flag;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (activeItem != null) {
                float time = (Float) animation.getAnimatedValue();
                boolean isRtl = false;

                // In IndicatorItem.setTranslation, axis 0 moves along X and 1 along Y. Indexes 1
                // and 3 move on X and the rest on Y, while custom gesture mode forces Y.
                int axis = itemIndex == 3 || itemIndex == 1 ? 0 : 1;

                NavigationConfiguration config = NavigationConfiguration.getInstance(context);
                if (config.isGestureNavMode() && config.isGestureNavCustom()) {
                    axis = 1;
                }
                // Only index 3 with shouldPreventAccident false moves in the positive direction.
                if (itemIndex == 3 && !NavigationConfiguration.getInstance(context).shouldPreventAccident()) {
                    isRtl = true;
                }

                // With maxOffset 27 and time 0.5 the offset is -13.5, or +13.5 when isRtl is set.
                float offset = (isRtl ? 1.0F : -1.0F) * time * maxOffset;
                activeItem.setTranslation(offset, axis);
                activeItem.setAlpha(computeOffset(time, useLightCurve));
            }
        }
    }

}
