/*
 * Forwards event-bus messages about launcher visibility, recents-to-home transitions, app icon
 * lookups and task overlays to the UpSlideHelper callback. It also drives the launcher panel's
 * scale while the user drags. The constructor registers with the default EventBus, so the
 * onBusEvent overloads receive events as soon as an instance exists. During a drag, updateScale
 * maps the distance to a scale and cancels any running restore animation. restoreScale then
 * animates currentScale back to 1, pushing each frame to the callback.
 */
package com.vivo.upslide.navigation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.event.AppIconPositionRetrieveEvent;
import com.vivo.upslide.event.AppIconRetrieveEvent;
import com.vivo.upslide.event.DismissRecentsWithAnimEvent;
import com.vivo.upslide.event.LauncherAppEvent;
import com.vivo.upslide.event.LauncherVisibilityEvent;
import com.vivo.upslide.event.OnRecentsToHomeEvents;
import com.vivo.upslide.navigation.home.HomeNavigationHelper;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DimenUtils;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * Handles launcher related bus events and the launcher scale animation.
 */
public class LauncherHelper {

    private UpSlideHelper launcherCallback;
    private Context context;

    public LauncherHelper(Context context, UpSlideHelper launcherCallback) {
        this.context = context;
        this.launcherCallback = launcherCallback;
        EventBus.getDefault().register(this);
    }

    /**
     * Cubic-bezier easing for restoreScale's 250 ms return to full size.
     */
    private static final Interpolator easeInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f,
            1f);
    private static final Interpolator swipeInterpolator = new PathInterpolator(0.25f, 0.45f, 0.34f,
            1f);

    /**
     * Last scale pushed to the callback; 1 is full size, and this is where the restore animation
     * starts.
     */
    private float currentScale = 1;
    private ValueAnimator animator;

    // Distances above 256 grow with the square root.
    public int compressDistance(int distance) {
        // Negatives and values up to 256 pass through unchanged. Beyond that, 16*sqrt(d) joins the
        // curve without a jump, since 16*sqrt(256) = 256; for example 1024 gives 512 and 4096
        // gives 1024.
        if (distance < 0) {
            return (int) distance;
        } else if (distance < 0 || distance <= 256) {
            return (int) distance;
        } else {
            return (int) (16.0 * Math.sqrt(distance));
        }
    }

    public void updateScale(final float distance) {
        // A new drag takes over from any running restore so the two don't fight over the panel
        // progress.
        if (isAnimating()) {
            animator.cancel();
        }
        // scale = 1 - compressed|distance| / longSide * 0.5, so drag direction is ignored. For
        // example, distance 1024 on a 2400 px long side gives 1 - 512/2400*0.5 ≈ 0.893.
        float scale = 1 - (float) compressDistance((int) Math.abs(distance)) /
                DimenUtils.getInstance(context).getLongSide() * 0.5f;
        launcherCallback.setPanelProgress(scale);
        currentScale = scale;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public void animateScaleTo(int duration, Interpolator interpolator) {
        // At exactly 1 no animator is built; the current value is just reapplied, so the callback
        // still receives the final scale.
        if (Float.compare(currentScale, 1) != 0) {
            animator = ValueAnimator.ofFloat(currentScale, 1);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Tracked each frame, so a cancelled restore leaves currentScale at the value
                    // last shown.
                    currentScale = (float) animation.getAnimatedValue();
                    launcherCallback.setPanelProgress(currentScale);
                }
            });
            animator.start();
        } else {
            launcherCallback.setPanelProgress(currentScale);
        }
    }

    public void restoreScale() {
        animateScaleTo(250, easeInterpolator);
    }

    public final void onBusEvent(LauncherVisibilityEvent event) {
        UpSlideLog.logDebug("VivoLauncherHelper",
                "LauncherVisibilityEvent: visible=" + event.visible);
        // Visible maps to full alpha and hidden to zero; there are no in-between values.
        if (event.visible) {
            launcherCallback.setPanelAlpha(1.0f);
        } else {
            launcherCallback.setPanelAlpha(0.0f);
        }
    }

    public final void onBusEvent(OnRecentsToHomeEvents event) {
        UpSlideLog.logInfo("VivoLauncherHelper",
                "animationType == " + event.type + ", fromAlpha == " + event.alpha + ", fromScale == " +
				event.scale + ", duration == " + event.duration);
        launcherCallback.animateToPosition(event.type, event.alpha, event.scale, event.duration);
    }

    /**
     * Send DismissRecentsWithAnimEvent with true, it will close the recents without animation.
     */
    public final void onBusEvent(DismissRecentsWithAnimEvent event) {
        int currentMode = HomeNavigationHelper.getInstance(context).getCurrentMode();
        // In mode 0 no recents-to-home animation is played at all.
        boolean noAnimation = currentMode == 0;
        UpSlideLog.logInfo("VivoLauncherHelper",
                "DismissRecentsWithAnimEvent: onRecentsToHome, noAnimation == " + noAnimation);
        // Only when the event asks for no dismiss animation and the mode allows one, a 450 ms home
        // transition is built and handed straight to the handler above instead of going through
        // the bus.
        if (!event.withAnim && !noAnimation) {
            OnRecentsToHomeEvents homeEvent = new OnRecentsToHomeEvents(currentMode);
            homeEvent.duration = 450;
            onBusEvent(homeEvent);
        }
    }

    public final void onBusEvent(AppIconPositionRetrieveEvent event) {
        Rect targetRect = launcherCallback.getTaskRect(event.component, event.fromRecents);
        // The callback is optional; the rect lookup still runs when none is given.
        if (event.callback != null) {
            event.callback.onPositionRetrieved(targetRect);
        }
    }

    public final void onBusEvent(AppIconRetrieveEvent event) {
        Bitmap targetIcon = launcherCallback.getTaskBitmap(event.component, event.fromRecents);
        // As with the position lookup, the bitmap is fetched even when no callback will receive
        // it.
        if (event.callback != null) {
            event.callback.onIconRetrieved(targetIcon);
        }
    }

    public final void onBusEvent(LauncherAppEvent event) {
        launcherCallback.updateTaskOverlay(event.launcherVisible, event.component,
                event.fromLauncher);
    }
}
