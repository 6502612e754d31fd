/*
 * Animates the three arcs of a VivoVolumeView toward levels picked from a progress value, one
 * frame message at a time on the Looper this handler was built on. updateArcs maps progress to
 * per-arc states with computeStates and skips the work when those states equal the committed
 * targets or the view already shows them. Otherwise it commits the states as targets and restarts
 * the animation. Each frame eases every arc from the values captured at start toward index 1 of
 * its target over 300 ms, and finishAnimation writes the exact targets. applyTargets jumps
 * straight to the targets without animating.
 */
package com.vivo.upslide.ui.widget;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.animation.PathInterpolator;

import com.vivo.upslide.utils.UpSlideLog;

import java.lang.ref.WeakReference;

/*
* Used to control the sequential and alpha changes of arcs in VivoVolumeView
* */
public class VivoVolumeHandler extends Handler {
    /**
     * A single message code is used for every frame, so stop can remove any pending frame before a
     * restart.
     */
    private final int messageWhat = 0;
    /**
     * Held weakly so the handler does not keep the view alive; each method that needs the view
     * checks for null first.
     */
    private WeakReference<VivoVolumeView> viewRef;
    /**
     * While true, handleMessage drops frame messages without queuing another, which ends the frame
     * loop.
     */
    private boolean paused;

    /**
     * Committed end states: index 1 is the value sent to the view, and index 0 is only ever
     * compared.
     */
    private float[] smallArcTarget = new float[2];
    private float[] middleArcTarget = new float[2];
    private float[] bigArcTarget = new float[2];

    /**
     * Values the view showed when the animation started; each frame interpolates from these and
     * computeStates writes the state arrays below.
     */
    private float startSmallArcAlphaProgress;
    private float startMiddleArcAlphaProgress;
    private float startBigArcProgress;

    private float[] smallArcState = new float[2];
    private float[] middleArcState = new float[2];
    private float[] bigArcState = new float[2];

    private long startTime;
    private long duration;
    private PathInterpolator interpolator;

    public VivoVolumeHandler(VivoVolumeView view) {
        viewRef = new WeakReference(view);
        duration = 300;
        interpolator = new PathInterpolator(0.19f, 0.13f, 0.0f, 1.0f);
    }

    /**
     * stop cancels a pending frame of a running animation before start sends a fresh one.
     * commitTargets must run before start so the new frames head for the new states.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void updateArcs(float progress, boolean n) {
        if (needsAnimation(progress, n)) {
            commitTargets();
            stop();
            start();
        }
    }

    private void commitTargets() {
        smallArcTarget[0] = smallArcState[0];
        smallArcTarget[1] = smallArcState[1];
        middleArcTarget[0] = middleArcState[0];
        middleArcTarget[1] = middleArcState[1];
        bigArcTarget[0] = bigArcState[0];
        bigArcTarget[1] = bigArcState[1];
    }

    /**
     * For n true and progress 0.5, the third branch gives small {1,1}, middle {0,1} and big {0,0},
     * so the small and middle arcs animate to 1 and the big arc to 0. For n false the tests use
     * strict greater-than from the top down, so 0.66 itself falls in the 0.33 branch.
     */
    private void computeStates(float progress, boolean n) {
        if (n) {
            if (progress < 0.01f) {
                smallArcState[0] = 0.0f;
                smallArcState[1] = 0.0f;
                middleArcState[0] = 0.0f;
                middleArcState[1] = 0.0f;
                bigArcState[0] = 0.0f;
                bigArcState[1] = 0.0f;
            } else if (progress < 0.33f) {
                smallArcState[0] = 0.0f;
                smallArcState[1] = 1.0f;
                middleArcState[0] = 0.0f;
                middleArcState[1] = 0.0f;
                bigArcState[0] = 0.0f;
                bigArcState[1] = 0.0f;
            } else if (progress < 0.66f) {
                smallArcState[0] = 1.0f;
                smallArcState[1] = 1.0f;
                middleArcState[0] = 0.0f;
                middleArcState[1] = 1.0f;
                bigArcState[0] = 0.0f;
                bigArcState[1] = 0.0f;
            } else {
                smallArcState[0] = 1.0f;
                smallArcState[1] = 1.0f;
                middleArcState[0] = 1.0f;
                middleArcState[1] = 1.0f;
                bigArcState[0] = 0.0f;
                bigArcState[1] = 1.0f;
            }
        } else {
            if (progress > 0.66f) {
                smallArcState[0] = 1.0f;
                smallArcState[1] = 1.0f;
                middleArcState[0] = 1.0f;
                middleArcState[1] = 1.0f;
                bigArcState[0] = 1.0f;
                bigArcState[1] = 1.0f;
            } else if (progress > 0.33f) {
                smallArcState[0] = 1.0f;
                smallArcState[1] = 1.0f;
                middleArcState[0] = 1.0f;
                middleArcState[1] = 1.0f;
                bigArcState[0] = 1.0f;
                bigArcState[1] = 0.0f;
            } else if (progress > 0.01f) {
                smallArcState[0] = 1.0f;
                smallArcState[1] = 1.0f;
                middleArcState[0] = 1.0f;
                middleArcState[1] = 0.0f;
                bigArcState[0] = 0.0f;
                bigArcState[1] = 0.0f;
            } else {
                smallArcState[0] = 1.0f;
                smallArcState[1] = 0.0f;
                middleArcState[0] = 0.0f;
                middleArcState[1] = 0.0f;
                bigArcState[0] = 0.0f;
                bigArcState[1] = 0.0f;
            }
        }

        updatePaintColor(progress);
    }

    /**
     * At or below 0.08 it calls setPaintColor(true), unless getMode() already returns 1. Above
     * 0.08 it calls setPaintColor(false), unless getMode() returns 2.
     */
    private void updatePaintColor(float progress) {
        VivoVolumeView view = viewRef.get();
        if (view != null) {
            boolean isWhite = progress <= 0.08f;
            if (isWhite && view.getMode() != 1) {
                view.setPaintColor(true);
            }
            if (!isWhite && view.getMode() != 2) {
                view.setPaintColor(false);
            }
        }
    }

    /**
     * Always uses the n true mapping and writes the targets straight into the view. Setting paused
     * makes any frame still queued return without drawing or queuing another.
     */
    public void applyTargets(float progress) {
        computeStates(progress, true);
        commitTargets();
        paused = true;
        VivoVolumeView view = this.viewRef.get();
        if (view != null) {
            view.setSmallArcAlphaProgress(smallArcTarget[1]);
            view.setMiddleArcAlphaProgress(middleArcTarget[1]);
            view.setBigArcProgress(bigArcTarget[1]);
            this.startSmallArcAlphaProgress = view.getSmallArcAlphaProgress();
            this.startMiddleArcAlphaProgress = view.getMiddleArcAlphaProgress();
            this.startBigArcProgress = view.getBigArcProgress();
            view.invalidate();
        }
    }

    /**
     * Returns false when the new states equal the targets or the view is gone. Otherwise any arc
     * whose view value is already within 0.01 of its new state is copied into its target. Example:
     * with target small {0,1}, new state {1,1} and a view value of 1.0, the small arc counts as
     * matching.
     */
    private boolean needsAnimation(float progress, boolean n) {
        computeStates(progress, n);
        boolean smallMatch = valuesMatch(smallArcTarget, smallArcState);
        boolean middleMatch = valuesMatch(middleArcTarget, middleArcState);
        boolean bigMatch = valuesMatch(bigArcTarget, bigArcState);
        if (smallMatch && middleMatch && bigMatch) {
            return false;
        }
        VivoVolumeView view = viewRef.get();
        if (view == null) {
            return false;
        }
        smallMatch = syncIfMatches(view.getSmallArcAlphaProgress(), smallArcTarget, smallArcState);
        middleMatch = syncIfMatches(view.getMiddleArcAlphaProgress(), middleArcTarget, middleArcState);
        bigMatch = syncIfMatches(view.getBigArcProgress(), bigArcTarget, bigArcState);
        return !smallMatch || !middleMatch || !bigMatch;
    }

    private boolean valuesMatch(float[] a, float[] b) {
        if (a != null && b != null && a.length == 2 && b.length == 2) {
            return isNear(a[0], b[0]) && isNear(a[1], b[1]);
        }
        return false;
    }

    // Copies the state into the target when the view already shows the state's value
    private boolean syncIfMatches(float v, float[] a, float[] b) {
        // Only index 1 is compared, because that is the value the view shows; a null state or one
        // without two entries counts as no match.
        if (b != null && b.length == 2) {
            if (isNear(v, b[1])) {
                a[0] = b[0];
                a[1] = b[1];
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isNear(float a, float b) {
        return Math.abs(a - b) < 0.01f;
    }

    /**
     * Re-reads the view's current values as the starting point, so a restart in mid-animation
     * continues from what is drawn.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        paused = false;
        VivoVolumeView view = viewRef.get();
        if (view != null) {
            startSmallArcAlphaProgress = view.getSmallArcAlphaProgress();
            startMiddleArcAlphaProgress = view.getMiddleArcAlphaProgress();
            startBigArcProgress = view.getBigArcProgress();
            sendEmptyMessage(messageWhat);
        }
    }

    public void stop() {
        removeMessages(messageWhat);
        paused = true;
        VivoVolumeView view = viewRef.get();
        if (view != null) {
            startBigArcProgress = view.getBigArcProgress();
            startMiddleArcAlphaProgress = view.getMiddleArcAlphaProgress();
            startSmallArcAlphaProgress = view.getSmallArcAlphaProgress();
        }
    }
    
    /**
     * The fraction is (now - startTime) / 300, so 150 ms gives 0.5, which is then eased. Each arc
     * becomes start + eased * (target - start), and the next frame follows 16 ms later. Above 1,
     * or below 0 when the wall clock moves back, the animation finishes at once.
     */
    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            return;
        }
        VivoVolumeView view = viewRef.get();
        if (view != null) {
            float v = 1.0f * (System.currentTimeMillis() - startTime) / duration;
            if (v > 1.0f) {
                finishAnimation(view);
                return;
            } else if (v < 0.0f) {
                finishAnimation(view);
                return;
            }
            float interpolation = interpolator.getInterpolation(v);
            view.setSmallArcAlphaProgress(startSmallArcAlphaProgress + interpolation * (smallArcTarget[1] - startSmallArcAlphaProgress));
            view.setMiddleArcAlphaProgress(startMiddleArcAlphaProgress + interpolation * (middleArcTarget[1] - startMiddleArcAlphaProgress));
            view.setBigArcProgress(startBigArcProgress + interpolation * (bigArcTarget[1] - startBigArcProgress));
            sendEmptyMessageDelayed(messageWhat, 16);
            view.invalidate();
        }
    }

    /**
     * The last interpolated frame can stop short of the targets, so the exact targets are written
     * after stopping.
     */
    private void finishAnimation(@NonNull VivoVolumeView view) {
        stop();
        UpSlideLog.logDebug("VivoVolumeHandler","view invalidate finished: " + view.getSmallArcAlphaProgress() + " " + view.getMiddleArcAlphaProgress() + " " + view.getBigArcProgress());
        view.setSmallArcAlphaProgress(smallArcTarget[1]);
        view.setMiddleArcAlphaProgress(middleArcTarget[1]);
        view.setBigArcProgress(bigArcTarget[1]);
        view.invalidate();
    }

}
