package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Lottie fork's animation view (com.airbnb.lottie.LottieAnimationView), called
 * under the fork's obfuscated names. It renders nothing: it keeps its composition and runs a
 * plain ValueAnimator of the composition's length, so its listeners hear start, end (later, as the
 * clock runs), cancel and repeat as from the real animation, and isAnimating answers meanwhile.
 * The fork's names: a(String) (and loadComposition) loads a composition from an asset,
 * c(boolean) sets looping, b() drops the animator listeners, c() plays, a(AnimatorListener) adds
 * a listener, d() is isAnimating, e() cancels.
 */
public class LottieAnimationView extends ImageView {
    private static final String TAG = "LottieAnimationView";

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private LottieComposition composition;
    private String imageAssetsFolder;

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the composition in this asset; the task answers nothing when the asset is missing. */
    public k a(String assetName) {
        LottieComposition result = null;
        if (assetName != null) {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                result = new LottieComposition(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "no composition in asset " + assetName + ": " + e);
            }
        }
        return new k(result);
    }

    /** The fork's other name for a(String). */
    public k loadComposition(String assetName) {
        return a(assetName);
    }

    public void setImageAssetsFolder(String folder) {
        imageAssetsFolder = folder;
    }

    public void setComposition(LottieComposition composition) {
        this.composition = composition;
    }

    /** Loops the animation (true) or plays it once (false). */
    public void c(boolean loop) {
        animator.setRepeatCount(loop ? ValueAnimator.INFINITE : 0);
    }

    /** Removes all animator listeners. */
    public void b() {
        animator.removeAllListeners();
    }

    /** Plays the composition from its start. */
    public void c() {
        if (composition != null) {
            animator.setDuration(composition.getDuration());
            animator.start();
        }
    }

    public void a(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    /** Whether the animation is running. */
    public boolean d() {
        return animator.isRunning();
    }

    /** Cancels the animation. */
    public void e() {
        animator.cancel();
    }
}
