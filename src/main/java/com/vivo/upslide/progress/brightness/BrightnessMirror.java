/*
 * Provides a floating copy of the brightness row, inflated into the host's transparent view, that
 * stands in for the real row during a drag. showMirror places it at the anchor's window location,
 * shows it, hides the background-alpha view and fades the panel view out. restoreOriginal fades
 * the panel back in; when that animation ends, the mirror is hidden, the background view returns,
 * the showing flag clears and the last mirrored progress goes to the listener. setAnchor creates
 * the views, so other methods depend on it having run. BrightnessHelper keeps progress, max, tint,
 * icon, alpha and tip identical to the real slider.
 */
package com.vivo.upslide.progress.brightness;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.ui.LocaledTextView;
import com.vivo.upslide.ui.VivoProgressBar;
import com.vivo.upslide.ui.widget.VivoLightView;

/**
 * 亮度滑块的镜像副本：拖动亮度滑块时显示该镜像并淡出原面板，结束后淡入原面板并隐藏镜像
 * 使用者是BrightnessHelper
 */
public class BrightnessMirror {

    /**
     * Fade-in and fade-out use the same curve.
     */
    public static final Interpolator FADE_IN_INTERPOLATOR = new PathInterpolator(0.4f, 0.0f, 1, 1);
    public static final Interpolator FADE_OUT_INTERPOLATOR = new PathInterpolator(0.4f, 0.0f, 1, 1);

    private View mMirrorView;
    private VivoLightView mMirrorLight;
    private ImageView mMirrorButton;
    private VivoProgressBar mMirrorSeekBar;
    /**
     * Reused buffer for getLocationInWindow, which avoids an allocation on each show.
     */
    private int[] mLocation = new int[2];
    private LocaledTextView mMirrorTip;

    private ViewGroup mParent;
    private View mPanelView, mOriginalView;
    private Context mContext;
    private View mAnchorView;
    private boolean mMirrorShowing = false;
    /**
     * Last progress pushed to the mirror, handed to the listener when the fade-in completes.
     */
    private int mProgress;
    private ProgressListener mListener;
    /**
     * Attached only by fadeInOriginal. fadeOutOriginal sets a null listener, so a fade-out started
     * after a fade-in does not run these end actions.
     */
    AnimatorListenerAdapter mFadeInListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mMirrorView.setVisibility(View.GONE);
            mPanelView.setVisibility(View.VISIBLE);
            mMirrorShowing = false;
            if (mListener != null) {
                mListener.onProgressChanged(mProgress);
            }
        }
    };

    /**
     * Keeps the host's panel view (faded), transparent view (mirror parent) and background-alpha
     * view (hidden while mirroring).
     */
    public BrightnessMirror(Context context, UpSlideHelper host) {
        mContext = context;
        mOriginalView = host.getPanelView();
        mParent = host.getTransparentView();
        mPanelView = host.getBackgroundAlphaView();
    }

    public void setAnchor(View anchorView) {
        mAnchorView = anchorView;
        createMirror();
    }

    /**
     * Each call inflates and adds one more mirror view to mParent; the fields then point at the
     * newest one.
     */
    public void createMirror() {
        mMirrorView = LayoutInflater.from(mContext).inflate(
                R.layout.vivo_upslide_brightness_mirror_layout, mParent, false);
        mParent.addView(mMirrorView);
        mMirrorLight = (VivoLightView) mMirrorView.findViewById(R.id.vivo_brightness_view);
        mMirrorButton = (ImageView) mMirrorView.findViewById(R.id.brightness_button);
        mMirrorSeekBar = (VivoProgressBar) mMirrorView.findViewById(R.id.brightness_seekbar);
        mMirrorTip = (LocaledTextView) mMirrorView.findViewById(R.id.brightness_tip);
        mMirrorSeekBar.setForceDarkAllowed(false);
    }

    public void setLightValue(float progress, boolean fromUser) {
        mMirrorLight.animateProgress(progress, fromUser);
    }

    /**
     * The flag is set first so BrightnessHelper routes light updates to the mirror from this point
     * on.
     */
    public void showMirror() {
        mMirrorShowing = true;
        alignToView(mAnchorView);
        mMirrorView.setVisibility(View.VISIBLE);
        mPanelView.setVisibility(View.GONE);
        fadeOutOriginal();
    }

    public void alignToView(View targetView) {
        // The target's window coordinates are used directly as the translation inside mParent.
        targetView.getLocationInWindow(mLocation);
        mMirrorView.setTranslationX(mLocation[0]);
        mMirrorView.setTranslationY(mLocation[1]);
    }

    public void restoreOriginal() {
        fadeInOriginal();
    }

    public void refreshTip() {
        mMirrorTip.refreshLocale();
    }

    public void fadeOutOriginal() {
        mOriginalView.animate().alpha(0.0f).setDuration(150).setInterpolator(FADE_OUT_INTERPOLATOR)
                .withLayer().setListener(null);
    }

    public void fadeInOriginal() {
        mOriginalView.animate().alpha(1.0f).setDuration(150).setInterpolator(FADE_IN_INTERPOLATOR)
                .withLayer().setListener(mFadeInListener);
    }

    public boolean isMirrorShowing() {
        return mMirrorShowing;
    }

    /**
     * Stores the value so the fade-in end callback can report it.
     */
    public void setMirrorProgress(int progress) {
        mMirrorSeekBar.setProgress(progress);
        mProgress = progress;
    }

    public void setMirrorProgressDrawable(Drawable drawable) {
        mMirrorSeekBar.setProgressDrawable(drawable);
    }

    public void setMirrorTint(ColorStateList tint) {
        mMirrorSeekBar.setProgressTintList(tint);
    }

    public void setTipVisibility(int visibility) {
        mMirrorTip.setVisibility(visibility);
    }

    public void setMirrorMax(int max) {
        mMirrorSeekBar.setMax(max);
    }

    public void setMirrorButtonIcon(Drawable drawable) {
        mMirrorButton.setImageDrawable(drawable);
    }

    public void setMirrorButtonAlpha(float alpha) {
        mMirrorButton.setAlpha(alpha);
    }

    public void setLayoutDirection(int direction) {
        if (mMirrorView != null) {
            mMirrorView.setLayoutDirection(direction);
        }
    }

    public void setListener2(ProgressListener listener) {
        mListener = listener;
    }

    public interface ProgressListener {
        void onProgressChanged(int progress);
    }

}
