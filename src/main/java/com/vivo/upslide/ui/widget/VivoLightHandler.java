/*
 * Animates a light icon's ring and ticks on this handler's looper. animateTo picks a target circle
 * and line progress pair for a level and a direction. It then posts frame messages every 16 ms
 * that ease the view's current progress toward that target over 300 ms. jumpTo sets the same kind
 * of target at once, with no frames. Every target choice also switches the view to the night
 * colour when the level is at most 0.08. The view is held only weakly, so once it is gone the
 * calls stop touching it.
 */
package com.vivo.upslide.ui.widget;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.utils.UpSlideLog;

import java.lang.ref.WeakReference;

public class VivoLightHandler extends Handler {
    // circle progress
    private static final float[] circleKeyframes = {0.78f, 1f};
    // line progress
    private static final float[] lineKeyframes = {0.05f, 0.73f, 1f};
    /**
     * The what code of every frame message; stopLoop removes only messages with this code.
     */
    private final int frameMessage = 1024;
    /**
     * Progress sampled from the view when a loop starts or stops; each frame blends from these
     * start values toward the target.
     */
    private float startCircleProgress;
    // 初始进度
    private float startLineProgress;
    /**
     * The To arrays hold the pair last chosen by selectKeyframes; the From arrays hold the pair
     * being animated toward, and index 1 of each is the value the view ends at.
     */
    private float[] circleFrom = new float[2];
    private float[] circleTo = new float[2];
    private float[] lineFrom = new float[2];
    private float[] lineTo = new float[2];
    private WeakReference<VivoLightView> viewRef;
    private long startTime;
    private long duration;
    /**
     * Cubic Bézier easing with control points (0.25, 0.1) and (0.2, 1.0), mapping the elapsed
     * fraction of the duration to a progress fraction.
     */
    private PathInterpolator interpolator;
    /**
     * While true, queued frame messages return without drawing; stopLoop and jumpTo set it and
     * startLoop clears it.
     */
    private boolean finished;

    public VivoLightHandler(@NonNull final VivoLightView view) {
        viewRef = new WeakReference<>(view);
        duration = 300;
        interpolator = new PathInterpolator(0.25f, 0.1f, 0.2f, 1.0f);
    }

    @RequiresApi(api = 21)
    public void animateTo(final float sy, final boolean m) {
        // needsAnimation has already refreshed the To arrays, so the copies make them the new
        // target. stopLoop drops any frame chain in flight before startLoop samples the drawn
        // progress, so a new animation starts from wherever the old one stopped.
        if (needsAnimation(sy, m)) {
            circleFrom[0] = circleTo[0];
            circleFrom[1] = circleTo[1];
            lineFrom[0] = lineTo[0];
            lineFrom[1] = lineTo[1];
            stopLoop();
            startLoop();
        }
    }

    private void selectKeyframes(final float sy, final boolean m) {
        // Growing with sy 0.5 gives circle {0.78, 0.78} and line {0.05, 0.73}; shrinking with 0.5
        // gives circle {1, 0.78} and line {1, 0.73}. Index 1 is the drawn target, and the whole
        // pair lets needsAnimation see that the band changed.
        if (m) {
            // 增大 3 组
            if (sy < 0.33f) {
                circleTo[0] = circleKeyframes[0];
                circleTo[1] = circleKeyframes[0];
                lineTo[0] = lineKeyframes[0];
                lineTo[1] = lineKeyframes[0];
            } else if (sy < 0.66f) {
                circleTo[0] = circleKeyframes[0];
                circleTo[1] = circleKeyframes[0];
                lineTo[0] = lineKeyframes[0];
                lineTo[1] = lineKeyframes[1];
            } else {
                circleTo[0] = circleKeyframes[0];
                circleTo[1] = circleKeyframes[1];
                lineTo[0] = lineKeyframes[1];
                lineTo[1] = lineKeyframes[2];
            }
        } else {
            // 减小 3 组
            if (sy > 0.66f) {
                circleTo[0] = circleKeyframes[1];
                circleTo[1] = circleKeyframes[1];
                lineTo[0] = lineKeyframes[2];
                lineTo[1] = lineKeyframes[2];
            } else if (sy > 0.33f) {
                circleTo[0] = circleKeyframes[1];
                circleTo[1] = circleKeyframes[0];
                lineTo[0] = lineKeyframes[2];
                lineTo[1] = lineKeyframes[1];
            } else {
                circleTo[0] = circleKeyframes[0];
                circleTo[1] = circleKeyframes[0];
                lineTo[0] = lineKeyframes[1];
                lineTo[1] = lineKeyframes[0];
            }
        }

        //change color
        updatePaintColor(sy);
    }

    private void updatePaintColor(final float sy) {
        final VivoLightView view = viewRef.get();
        if (view != null) {
            // setPaintColor stores mode 1 or 2, so repeated calls within one band repaint only
            // once. mode starts at 0, so the first call always repaints.
            final boolean nightModeOn = sy <= 0.08f;
            if (nightModeOn) {
                if (view.getMode() != 1) {
                    view.setPaintColor(true);
                }
            }
            if (!nightModeOn && view.getMode() != 2) {
                view.setPaintColor(false);
            }
        }
    }

    public void jumpTo(final float targetSy) {
        selectKeyframes(targetSy, true);
        circleFrom[0] = circleTo[0];
        circleFrom[1] = circleTo[1];
        lineFrom[0] = lineTo[0];
        lineFrom[1] = lineTo[1];
        // Marks the loop finished so a frame still in the queue returns instead of overwriting the
        // jumped values.
        finished = true;
        final VivoLightView view = viewRef.get();
        if (view != null) {
            view.setCircleProgress(circleFrom[1]);
            view.setLineProgress(lineFrom[1]);
            // Resamples the start values so a later loop blends from the jumped state.
            startCircleProgress = view.getCircleProgress();
            startLineProgress = view.getLineProgress();
            view.invalidate();
        }
    }

    private boolean needsAnimation(final float sy, final boolean isGrowUp) {
        selectKeyframes(sy, isGrowUp);
        final VivoLightView view = viewRef.get();
        if (view == null) {
            return false;
        }
        // Only the line pair is compared, so a band change that leaves both line keyframes within
        // 0.01 starts no animation.
        if (!nearlyEqual(lineFrom[0], lineTo[0]) || !nearlyEqual(lineFrom[1], lineTo[1])) {
            // When the view already shows the target line progress, no frames are needed; the From
            // arrays are still synced so the next comparison is made against this band.
            if (!nearlyEqual(view.getLineProgress(), lineTo[1])) {
                return true;
            } else {
                // 赋值，同步进度
                circleFrom[0] = circleTo[0];
                circleFrom[1] = circleTo[1];
                lineFrom[0] = lineTo[0];
                lineFrom[1] = lineTo[1];
                return false;
            }
        }
        return false;
    }

    private boolean nearlyEqual(final float x, final float y) {
        // Values closer than 0.01 count as equal, so 0.725 matches 0.73.
        return Math.abs(x - y) < 0.01f;
    }

    public void startLoop() {
        startTime = System.currentTimeMillis();
        finished = false;
        final VivoLightView view = viewRef.get();
        if (view != null) {
            startCircleProgress = view.getCircleProgress();
            startLineProgress = view.getLineProgress();
            // The first frame runs immediately; handleMessage posts each later one.
            sendEmptyMessage(frameMessage);
        }
    }

    public void stopLoop() {
        // Drops queued frames. The start values are resampled so a restart continues from what is
        // on screen.
        removeMessages(frameMessage);
        finished = true;
        final VivoLightView view = viewRef.get();
        if (view != null) {
            startCircleProgress = view.getCircleProgress();
            startLineProgress = view.getLineProgress();
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        if (finished) {
            return;
        }
        final VivoLightView view = viewRef.get();
        if (view != null) {
            // Elapsed fraction of the duration: 150 ms into a 300 ms run gives 0.5. Past 1 the
            // animation snaps to its target. Below 0, which happens if the wall clock moved back,
            // it also snaps.
            final float x = (System.currentTimeMillis() - startTime) * 1f / duration;
            if (x > 1.0f) {
                finishAnimation(view);
            } else if (x < 0.0f) {
                finishAnimation(view);
            } else {
                final float factor = interpolator.getInterpolation(x);
                // Linear blend from start to target by the eased factor: start 0.73, target 1 and
                // factor 0.5 give 0.865.
                view.setLineProgress(startLineProgress
                        + (lineFrom[1] - startLineProgress) * factor);
                view.setCircleProgress(startCircleProgress
                        + (circleFrom[1] - startCircleProgress) * factor);
                // The next frame is queued before redrawing; the chain runs until x passes 1 or
                // stopLoop removes it.
                sendEmptyMessageDelayed(frameMessage, 16);
                view.invalidate();
            }
        }
    }

    private void finishAnimation(@NonNull final VivoLightView view) {
        // stopLoop runs first so no later frame overwrites the result. The exact target is then
        // written, because the last eased frame can stop short of it.
        stopLoop();
        UpSlideLog.logDebug("VivoLightHandler", "view invalidate finished" + view.getLineProgress());
        view.setCircleProgress(circleFrom[1]);
        view.setLineProgress(lineFrom[1]);
        view.invalidate();
    }
}
