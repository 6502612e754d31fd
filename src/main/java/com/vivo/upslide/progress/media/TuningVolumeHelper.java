/*
 * Runs the fine-tuning volume panel that opens when the main volume bar is long-pressed. It reuses
 * BaseProgress's attach, expand and collapse handling and hands all audio work back to the
 * VolumeHelper it is given. Its seek listener writes each user-driven progress to the stream
 * through that helper. On release it syncs the main bar and reports a data-collection event. It
 * joins the EventBus in attach and leaves in detach, so HideTuningViewEvent reaches it only while
 * attached.
 */
package com.vivo.upslide.progress.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.HideTuningViewEvent;
import com.vivo.upslide.progress.BaseProgress;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.ui.VivoProgressBar;
import com.vivo.upslide.ui.widget.VivoVolumeView;
import com.vivo.upslide.utils.RecentTaskUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class TuningVolumeHelper extends BaseProgress {
    TuningVolumeHelper(Context context, UpSlideHelper host, VolumeHelper volume) {
        super(context, host);
        volumeHelper = volume;
    }

    @Override
    public void attach() {
        super.attach();
        if (portrait) {
            // In portrait the panel sits 67 units lower, scaled by density; at density 3 that adds
            // 201 px to the top margin.
            progressMarginTop += 67 * density;
        }
        progressBar.setListener((isVertical, value) -> {
            ((VivoVolumeView) animateView).animateProgress(value, isVertical);
        });
        EventBus.getDefault().register(this);
        handler.postDelayed(() -> applyBackground(), 167);
    }

    @Override
    public void detach() {
        super.detach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void createViews() {
        progressLayoutId = R.layout.vivo_upslide_layout_progress_volume_former;
        nightLayoutId = R.layout.vivo_upslide_progress_fine_tuning_volume;
    }

    @Override
    protected int getMaxProgress() {
        // Uses the main bar's range, so progress values pass between the two bars unchanged.
        return volumeHelper.maxProgress;
    }

    @Override
    protected void prepareLayout() {
        // Copies the main volume layout's window position into translation, so the panel starts
        // where the main bar is. This needs VolumeHelper.attach to have set volumeProgressLayout
        // first.
        volumeHelper.volumeProgressLayout.getLocationInWindow(translation);
    }

    @Override
    protected void setCollapsed(boolean collapsed) {
    }

    @Override
    protected void setScale(float scale) {
        ((VivoVolumeView) animateView).animateProgress(scale);
    }

    @Override
    public void setProgressVisibility(int visibility) {
        // The visibility goes to the main volume panel, not to this panel's own views.
        volumeHelper.setPanelVisibility(visibility);
    }

    void setStaticImage(int resId) {
        ((ImageView) staticView).setImageResource(resId);
    }

    /**
     * Swaps the animated volume view for the static icon. The guard acts only when animateView's
     * visibility really changes, so staticView always ends up in the opposite state.
     */
    void setTuningVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        if (visibility != animateView.getVisibility()) {
            animateView.setVisibility(visibility);
            staticView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    void updateLayout(int color) {
        tipView.setTextColor(color);
    }

    void inflateViews() {
        tipView.refreshLocale();
    }

    public final void onBusEvent(HideTuningViewEvent evt) {
        UpSlideLog.logInfo("VolumeTuningHelper", "onBusEvent: HideTuningViewEvent");
        final int visibility = evt.getVisibility();
        // Value 1 detaches, which also unregisters from the bus; value 2 collapses with animation.
        // Any other value is ignored.
        if (visibility == 1) {
            detach();
        } else if (visibility == 2) {
            collapse();
        }
    }

    // Initialize view's listeners
    @Override
    protected void bindViews() {
        clickListener = (view) -> {
            // Taps are ignored while an animation runs or a finger is tracking the bar.
            if (!animating && !pending) {
                collapse();
            }
        };

        seekBarListener = new VivoProgressBar.SeekBarChangeListener() {
            @Override
            public void onProgressChanged(VivoProgressBar seekBar, int progress,
                    boolean fromUser) {
                UpSlideLog.logInfo("VolumeTuningHelper", "onProgressChanged: fromUser= " + fromUser + "," + progress);
                if (fromUser) {
                    // The value is kept in the progress field so onStopTrackingTouch applies the
                    // last value the user dragged to.
                    TuningVolumeHelper.this.progress = progress;
                    volumeHelper.applyVolume(TuningVolumeHelper.this.progress, false);
                    volumeHelper.setStreamVolume(
                            volumeHelper.progressToVolume(TuningVolumeHelper.this.progress));
                }
            }

            @Override
            public void onStartTrackingTouch(VivoProgressBar seekBar) {
                pending = true;
                tipView.animate().alpha(1f).setDuration(150).withLayer().start();
            }

            @Override
            public void onStopTrackingTouch(VivoProgressBar seekBar) {
                pending = false;
                // On release both bars are snapped to the stored progress and the stream is set to
                // the rounded step; for example, progress 150 sets volume 8.
                progressBar.setProgress(progress);
                volumeHelper.setStreamVolume(
                        volumeHelper.progressToVolume(progress));
                volumeHelper.setSeekBarProgress(progress);
                tipView.animate().alpha(0f).setDuration(150).withLayer().start();
                UpSlideLog.logInfo("VolumeTuningHelper", "volume == " + volumeHelper.progressToVolume(progress));
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("longress_volume_slide", "1");
                params.put("volume_rate", String.valueOf(volumeHelper.progressToVolume(progress)));
                params.put("package_name", RecentTaskUtils.getTopPackageName(context));
                CollectDataHelper.getInstance(context).collect("1063", "1063141", params);
            }
        };
    }
}
