/*
 * Builds and drives an overlay slider panel made of two inflated layouts: a progress container and
 * a night-mode container, both placed into the transparent view from UpSlideHelper. The
 * constructor binds the host views and then inflates, using layout ids and listeners that the
 * subclass hooks supply. attach adds both containers, positions the progress container at its
 * resting translation, reads the night-mode setting and paints the background. expand enlarges and
 * centers the container while fading the night container in, and collapse reverses this. Both
 * animations report their end through ProgressHandler messages; the message that follows collapse
 * calls detach, which removes the views.
 */
package com.vivo.upslide.progress;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.progress.brightness.BrightnessHelper;
import com.vivo.upslide.progress.media.VolumeHelper;
import com.vivo.upslide.ui.LocaledTextView;
import com.vivo.upslide.ui.UpSlideTransparentView;
import com.vivo.upslide.ui.VivoProgressBar;
import com.vivo.upslide.utils.UpSlideLog;

import java.lang.ref.WeakReference;

public abstract class BaseProgress {

    private static final Interpolator fadeOutInterpolator = new PathInterpolator(0.4F, 0F, 0.6F, 1F);
    private static final Interpolator fadeInInterpolator = new PathInterpolator(0.4F, 0F, 0.6F, 1F);
    /**
     * One curve drives both the 350 ms expand and collapse movements, so the two animations mirror
     * each other.
     */
    private static final Interpolator expandInterpolator = new PathInterpolator(0.19F, 0.15F, 0F, 1F);
    private int progressWidth;
    private boolean attached;
    protected View staticView;
    protected View animateView;
    protected String logTag;
    protected ImageView darkIcon;
    protected TextView darkLabel;
    protected VivoProgressBar progressBar;
    private UpSlideTransparentView parentView;
    protected View overlayView;
    protected int progress;
    protected View backgroundView;
    protected float density;
    protected Context context;
    protected int progressLayoutId;
    public ImageView autoIcon;
    protected TextView autoLabel;
    protected int nightLayoutId;
    protected FrameLayout nightContainer;
    protected VivoProgressBar.SeekBarChangeListener seekBarListener;
    protected View.OnClickListener clickListener;
    protected DisplayUtils displayManager;
    /**
     * Resting x/y offset of the progress container: applied in attach after prepareLayout, and
     * used again as the target of collapse.
     */
    protected int[] translation = new int[2];
    protected boolean animating;
    /**
     * Enlargement factor used by expand; updateLayout resets it on every attach to 2.33 in
     * portrait or 1.66 in landscape.
     */
    private float scale = 2.33f;
    protected LocaledTextView tipView;
    protected int screenWidth;
    protected int progressMarginTop;
    protected int rotation = 0;
    protected boolean portrait = true;
    protected VolumeHelper volumeHelper;
    protected boolean pending;
    private FrameLayout progressContainer;
    protected boolean nightMode;
    protected BrightnessHelper brightnessHelper;
    protected int lightColor = 0xFFFAFAFA;
    protected int darkColor = 0xFF282828;
    protected ProgressHandler handler;

    /**
     * bindEnvironment must run first, because inflateViews needs context, parentView and handler.
     */
    protected BaseProgress(Context context, UpSlideHelper parent) {
        bindEnvironment(context, parent);
        inflateViews();
    }

    protected void applyBackground() {
        nightContainer.setBackgroundColor(nightMode ? darkColor : lightColor);
        applyProgressDrawable();
    }

    private void bindEnvironment(Context context, UpSlideHelper parent) {
        this.context = context;
        parentView = parent.getTransparentView();
        backgroundView = parent.getPanelView();
        overlayView = parent.getBackgroundAlphaView();
        handler = new ProgressHandler(this);
        displayManager = DisplayUtils.getInstance(context);
        density = this.context.getResources().getDisplayMetrics().density;
    }

    /**
     * createViews runs before inflation because the two layout ids are read right after it.
     * bindViews runs after the lookups, so the subclass can use these fields. The listeners are
     * installed after bindViews, so the values present at that point are the ones used.
     */
    private void inflateViews() {
        createViews();
        // The parent is passed only for layout params (attachToRoot false); the view is added
        // later in attach.
        progressContainer = (FrameLayout) LayoutInflater.from(context).inflate(progressLayoutId,
                parentView, false);
        progressBar = (VivoProgressBar) progressContainer.findViewById(R.id.progress_bar);
        tipView = (LocaledTextView) progressContainer.findViewById(R.id.tv_tip);
        animateView = progressContainer.findViewById(R.id.animate_view);
        staticView = progressContainer.findViewById(R.id.static_view);

        nightContainer = (FrameLayout) LayoutInflater.from(
            context).inflate(nightLayoutId, parentView, false);
        autoIcon = (ImageView) nightContainer.findViewById(R.id.iv_auto);
        autoLabel = (TextView) nightContainer.findViewById(R.id.tv_auto);
        darkIcon = (ImageView) nightContainer.findViewById(R.id.iv_dark);
        darkLabel = (TextView) nightContainer.findViewById(R.id.tv_dark);
        bindViews();
        // The auto and dark icons are optional in the night layout, but the night container itself
        // always gets the click listener.
        if (autoIcon != null) {
            autoIcon.setOnClickListener(clickListener);
        }
        if (darkIcon != null) {
            darkIcon.setOnClickListener(clickListener);
        }
        nightContainer.setOnClickListener(clickListener);
        progressBar.setOnSeekBarChangeListener(seekBarListener);
        progressBar.setForceDarkAllowed(false);
        animateView.setLayerType(View.LAYER_TYPE_NONE, null);
        // Turning off force-dark on the night views is deferred by 100 ms through the handler
        // rather than done during inflation.
        handler.postDelayed(this::applyNightMode, 100L);
    }

    private void applyNightMode() {
        nightContainer.setForceDarkAllowed(false);
        if (autoIcon != null && darkIcon != null) {
            autoIcon.setForceDarkAllowed(false);
            darkIcon.setForceDarkAllowed(false);
        }
    }

    public boolean isAttached() {
        return attached;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Must not be called while attached: adding a view that already has a parent throws
     * IllegalStateException.
     */
    public void attach() {
        parentView.addView(nightContainer);
        parentView.addView(progressContainer);
        backgroundView.setAlpha(1.0F);
        // The night container starts transparent; expand fades it to 1.
        nightContainer.setAlpha(0.0F);
        progressContainer.setVisibility(View.VISIBLE);
        setMaxProgress(getMaxProgress());
        // The rotation must be read before updateLayout, which derives portrait, scale and sizes
        // from it. prepareLayout then runs before translation is applied.
        rotation = displayManager.getFocusedRotation();
        updateLayout(rotation);
        prepareLayout();
        progressContainer.setTranslationX(translation[0]);
        progressContainer.setTranslationY(translation[1]);
        attached = true;
        parentView.setFineTuning(true);
        // Night mode is on only when the setting is exactly 1
        nightMode = Settings.System.getInt(context.getContentResolver(), "vivo_nightmode_used",
                -2) == 1;
        // Needs nightMode read first. If the setting is absent, the default -2 gives nightMode
        // false and the light color 0xFFFAFAFA.
        applyBackground();
    }


    public void detach() {
        UpSlideLog.logInfo(logTag, "detach");
        attached = false;
        // Restores progress visibility, which expand hid, so the next attach starts with it shown.
        setProgressVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        parentView.removeView(nightContainer);
        parentView.removeView(progressContainer);
        parentView.setFineTuning(false);
        backgroundView.setAlpha(1.0F);
        // Either helper may be null; only the present ones get their seek bars re-enabled.
        if (brightnessHelper != null) {
            brightnessHelper.setSeekBarEnabled(true);
        }
        if (volumeHelper != null) {
            volumeHelper.setSeekBarEnabled(true);
        }
    }

    public void setLayoutDirection(int direction) {
        progressContainer.setLayoutDirection(direction);
    }

    private void setMaxProgress(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        progressBar.setProgress(progress);
        // postInvalidate queues a redraw of the bar with the new value.
        progressBar.postInvalidate();
    }

    public void applyProgressDrawable() {
        progressBar.setProgressDrawable(context.getDrawable(R.drawable.vivo_upslide_seekbar_progress));
    }

    /**
     * The pivot is set to the top-left, so scaling grows right and down. translationX is computed
     * so that the scaled width ends up centered. For example, screenWidth 1080 and progressWidth
     * 279 give (1080 - 279) / 2.0 = 400.5.
     */
    public void expand() {
        setProgressVisibility(View.GONE);
        float translationX = (this.screenWidth - this.progressWidth) / 2.0F;
        progressContainer.setPivotX(0.0F);
        progressContainer.setPivotY(0.0F);
        // animating becomes true at the start; message 20001 clears it once the 350 ms run ends.
        progressContainer.animate().scaleX(this.scale).scaleY(this.scale)
                .translationX(translationX).translationY((float) progressMarginTop)
            .setInterpolator(expandInterpolator).withStartAction(() -> animating = true)
                .withEndAction(() -> handler.sendEmptyMessage(20001)).setDuration(350L).withLayer()
                .start();
        // The 183 ms fade-in finishes well before the 350 ms expand.
        nightContainer.animate().alpha(1.0F).setInterpolator(fadeInInterpolator)
            .setStartDelay(0L).setDuration(183L).withLayer().start();
    }

    /**
     * Returns to scale 1 at the resting translation. The end message 20002 leads to detach, so a
     * collapse also removes the views. The night fade-out reuses the fade-in curve over 200 ms.
     */
    protected void collapse() {
        nightContainer.animate().alpha(0.0F).setInterpolator(fadeInInterpolator)
            .setStartDelay(0L).setDuration(200L).withLayer().start();
        progressContainer.setPivotX(0.0F);
        progressContainer.setPivotY(0.0F);
        progressContainer.animate().scaleX(1.0F).scaleY(1.0F).translationX(translation[0])
                .translationY(translation[1]).setDuration(350L).setInterpolator(expandInterpolator)
            .withStartAction(() -> animating = true)
                .withEndAction(() -> handler.sendEmptyMessage(20002))
                .withLayer().start();
    }

    private void updateLayout(int rotation) {
        // Rotations 0 and 180 count as portrait; 90 and 270 count as landscape.
        portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        scale = portrait ? 2.33f : 1.66f;
        // The field takes the focused display's width from DisplayUtils. The local screenWidth
        // below, from resources, is only logged.
        screenWidth = displayManager.getFocusedScreenWidth();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        progressMarginTop = context.getResources().getDimensionPixelSize(portrait
                ? R.dimen.vivo_upslide_progress_margin_top_tuning_v
                : R.dimen.vivo_upslide_progress_margin_top_tuning_h);
        // The result is truncated after scaling. For example, a 120 px dimen in portrait gives
        // (int) (120 * 2.33) = 279.
        this.progressWidth = (int) (context.getResources().getDimensionPixelSize(
                R.dimen.vivo_upslide_progress_height) * scale);
        UpSlideLog.logInfo(logTag, "mScreenWidth == " + this.screenWidth + ", screenWidth == "
                + screenWidth + ", mProgressMarginTop == "
                + progressMarginTop + ", mProgressWidth == "
                + progressWidth + ", rotation == " + this.rotation + ", isPortrait == " + portrait
                + ", mScale == " + scale);
    }

    /**
     * Called from the base constructor, so these run before any subclass field initializers have
     * been applied.
     */
    protected abstract void createViews();
    protected abstract void setScale(float f);
    protected abstract void setCollapsed(boolean collapsed);
    protected abstract int getMaxProgress();
    public abstract void setProgressVisibility(int visibility);
    protected abstract void bindViews();
    protected abstract void prepareLayout();

    /**
     * Created with the no-arg Handler constructor, so it runs on the looper of the thread that
     * built the BaseProgress. The weak reference means pending messages do not by themselves keep
     * the owner reachable.
     */
    public static class ProgressHandler extends Handler {
        private WeakReference<BaseProgress> ownerRef;

        ProgressHandler(BaseProgress owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseProgress owner = ownerRef.get();
            switch (msg.what) {
                // End of expand: re-enables fine tuning and hands the final scale to the bar and
                // tip view, which drew at scale 1 during the animation.
                case 20001:
                    owner.animating = false;
                    owner.parentView.setFineTuning(true);
                    owner.progressBar.setScale(owner.scale);
                    owner.tipView.setScale(owner.scale);
                    break;
                // End of collapse: resets both to scale 1, then detaches, which removes both
                // containers.
                case 20002:
                    owner.animating = false;
                    owner.progressBar.setScale(1.0F);
                    owner.tipView.setScale(1.0F);
                    owner.detach();
                    break;
                case 20004:
                    // Restores backgroundView to full opacity.
                    owner.backgroundView.setAlpha(1.0F);
                    break;
                default:
                    break;
            }
        }
    }
}
