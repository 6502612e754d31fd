/*
 * Drives the brightness fine-tuning panel: a progress bar plus auto-brightness and night-mode
 * switches, laid over the brightness container owned by the BrightnessHelper passed in. attach
 * reads the night-mode setting, registers with the EventBus and positions the switch layouts, then
 * paints the background and icons a little later; detach unregisters. Dragging the bar hides the
 * panel through fadeOutPanel and pushes each user step to the helper with a false flag. Releasing
 * it restores the panel through fadeInPanel, applies the final value with a true flag and records
 * a data-collection entry. The pending flag, held by the base class, pairs each fade-out with its
 * fade-in and also blocks collapse-on-click during a drag.
 */
package com.vivo.upslide.progress.brightness;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.FineTuningNightModeEvent;
import com.vivo.upslide.event.HideTuningViewEvent;
import com.vivo.upslide.progress.BaseProgress;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.ui.VivoProgressBar;
import com.vivo.upslide.ui.widget.VivoLightView;
import com.vivo.upslide.utils.RecentTaskUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class BrightnessTuningHelper extends BaseProgress {
    private FrameLayout mNightLayout;
    private boolean nightSwitching;

    BrightnessTuningHelper(Context context, UpSlideHelper container, BrightnessHelper callback) {
        super(context, container);
        // The helper is kept in the base-class field brightnessHelper; max progress, auto mode,
        // brightness writes and container visibility all go through it.
        brightnessHelper = callback;
    }

    @Override
    public void attach() {
        super.attach();
        EventBus.getDefault().register(this);
        // nightMode is true only when the system setting reads exactly 1; a missing setting falls
        // back to -2 and counts as off.
        nightMode = (Settings.System.getInt(context.getContentResolver(), "vivo_nightmode_used", -2) == 1);
        // The background and both switch icons are applied 167 ms after attach, on handler, not
        // inline. applyBackground also refreshes the icons.
        handler.postDelayed(this::applyBackground, 167);
        applyLayoutMargins();
    }

    /**
     * Both switch layouts share one top margin, and each has its own left margin. portrait
     * chooses between the _v and _h dimensions.
     */
    private void applyLayoutMargins() {
        FrameLayout llAuto = (FrameLayout) nightContainer.findViewById(R.id.layout_auto);
        mNightLayout = (FrameLayout) nightContainer.findViewById(R.id.layout_night);
        Resources grs = context.getResources();

        // topMargin first holds a dimension resource id and is then replaced by its pixel size;
        // the left margins below follow the same two steps.
        int topMargin = portrait ? R.dimen.vivo_upslide_progress_margin_top_switchers_v :
                                    R.dimen.vivo_upslide_progress_margin_top_switchers_h;
        topMargin = grs.getDimensionPixelSize(topMargin);
        FrameLayout.LayoutParams lp =
            (FrameLayout.LayoutParams) llAuto.getLayoutParams();
        lp.topMargin = topMargin;

        int leftMarginAuto = portrait ? R.dimen.vivo_upslide_progress_margin_left_auto_v :
                                         R.dimen.vivo_upslide_progress_margin_left_auto_h;
        leftMarginAuto = grs.getDimensionPixelSize(leftMarginAuto);
        lp.leftMargin = leftMarginAuto;
        llAuto.setLayoutParams(lp);

        FrameLayout.LayoutParams lpNight =
            (FrameLayout.LayoutParams) mNightLayout.getLayoutParams();
        lpNight.topMargin = topMargin;
        int leftMarginNight = portrait ? R.dimen.vivo_upslide_progress_margin_left_night_v :
                                          R.dimen.vivo_upslide_progress_margin_left_night_h;
        leftMarginNight = grs.getDimensionPixelSize(leftMarginNight);
        lpNight.leftMargin = leftMarginNight;
        mNightLayout.setLayoutParams(lpNight);
    }

    @Override
    public void detach() {
        super.detach();
        EventBus.getDefault().unregister(this);
    }

    private void toggleAutoAdjust() {
        // When mForbid is set the tap is ignored and the icon keeps its state; otherwise the icon
        // is refreshed right after the toggle so it shows the new mode.
        if(!brightnessHelper.mForbid) {
            brightnessHelper.toggleAutoBrightness(true);
            updateAutoIcon();
        }
    }

    private void toggleNightMode() {
        // nightSwitching blocks repeat taps for 700 ms after one is accepted. The event carries
        // nightMode as it was before the flip; the field is then inverted, and 30 ms later the bar
        // is redrawn and applyBackground repaints both icons from the new value.
        if(!nightSwitching) {
            nightSwitching = true;
            EventBus.getDefault().send(new FineTuningNightModeEvent(nightMode));
            nightMode = !nightMode;
            handler.postDelayed(() -> nightSwitching = false, 700);
            handler.postDelayed(() -> {
                progressBar.postInvalidate();
                applyBackground();
            }, 30);
        }
    }

    private void fadeOutPanel() {
        // pending makes this run once per drag. The background is hidden at once, and the
        // container fades with zero duration before message 20003 is sent.
        if(!pending) {
            pending = true;
            backgroundView.setAlpha(0);
            nightContainer.animate()
                    .alpha(0)
                    .setDuration(0)
                    .withLayer()
                    .withEndAction(() -> handler.sendEmptyMessage(20003));
        }
    }

    private void fadeInPanel() {
        // Runs only after fadeOutPanel set pending, so a release without a matching start is
        // ignored; pending is cleared before the container returns to full alpha and message 20004
        // is sent.
        if(pending) {
            pending = false;
            nightContainer.animate()
                    .alpha(1)
                    .setDuration(0)
                    .withLayer()
                    .withEndAction(() -> handler.sendEmptyMessage(20004));
        }
    }

    @Override
    protected void setScale(float scale) {
        ((VivoLightView) animateView).animateProgress(scale);
    }

    @Override
    protected void createViews() {
        // Only the two layout resource ids are recorded here; no view is created in this method.
        progressLayoutId = R.layout.vivo_upslide_layout_progress_brightness_former;
        nightLayoutId = R.layout.vivo_upslide_progress_fine_tuning_brightness;
    }

    @Override
    protected int getMaxProgress() {
        return brightnessHelper.mMaxProgress;
    }

    @Override
    protected void prepareLayout() {
        // Fills translation with the brightness container's x and y in its window.
        brightnessHelper.mContainer.getLocationInWindow(translation);
    }

    @Override
    protected void setCollapsed(boolean collapsed) {
        ((VivoLightView) animateView).setNightModeOn(collapsed);
    }

    @Override
    protected void applyBackground() {
        super.applyBackground();
        // Because of this override, every caller of applyBackground (attach, toggleNightMode,
        // setNightMode) also gets switch icons and labels that match the current state.
        updateAutoIcon();
        updateNightIcon();
    }

    private void updateAutoIcon() {
        boolean isAuto = brightnessHelper.isAutoBrightnessMode(context);
        // Auto on shows the on icon whatever nightMode is; auto off picks the night or the plain
        // off icon. Example: auto off with nightMode true gives svg_auto_adjust_off_night.
        autoIcon.setImageResource(isAuto ? R.drawable.svg_auto_adjust_on :
                nightMode ? R.drawable.svg_auto_adjust_off_night :
                        R.drawable.svg_auto_adjust_off);
        int autoText = isAuto ? R.color.vivo_upslide_text_on :
                R.color.vivo_upslide_switcher_text_color_dark;
        autoLabel.setTextColor(context.getColor(autoText));
    }

    private void updateNightIcon() {
        darkIcon.setImageResource(nightMode ? R.drawable.svg_dark_mode_on :
                R.drawable.svg_dark_mode_off);
        int darkText = nightMode ? R.color.vivo_upslide_text_on :
                R.color.vivo_upslide_switcher_text_color_dark;
        darkLabel.setTextColor(context.getColor(darkText));
    }

    @Override
    public void setProgressVisibility(int visibility) {
        // Visibility is applied to the BrightnessHelper's container, not to a view held by this
        // class.
        brightnessHelper.setContainerVisibility(visibility);
    }

    public final void onBusEvent(HideTuningViewEvent event) {
        UpSlideLog.logInfo("LightTuningHelper", "onBusEvent: HideTuningViewEvent");
        // Values other than 1 and 2 are ignored. Because detach unregisters from the EventBus, a 1
        // also stops later events from reaching this method until attach runs again.
        int v = event.getVisibility();
        // 1 detaches the view, 2 collapses it
        if (v == 1) {
            detach();
        } else if (v == 2) {
            collapse();
        }
    }

    void setNightMode(boolean nightMode) {
        // Updates the field and repaints at once, without sending a FineTuningNightModeEvent,
        // unlike toggleNightMode.
        this.nightMode = nightMode;
        applyBackground();
    }

    void setProgressTint(ColorStateList tint) {
        progressBar.setProgressTintList(tint);
    }

    void setTipVisibility(int visibility) {
        tipView.setVisibility(visibility);
    }

    void updateAutoTextColor(boolean isAuto) {
        // Recolours only the auto label; the auto icon is left as it is.
        autoLabel.setTextColor(context.getColor(isAuto ? R.color.vivo_upslide_text_on : R.color.vivo_upslide_switcher_text_color_dark));
    }

    void inflateViews() {
        // The label text is re-read from resources and the tip refreshes its locale, so both
        // follow the current configuration.
        autoLabel.setText(R.string.vivo_upslide_auto_adjust);
        darkLabel.setText(R.string.vivo_switcher_nightmode);
        tipView.refreshLocale();
    }

    @Override
    protected void bindViews() {
        // Any view other than the two switch icons collapses the panel, but not while an animation
        // runs or a drag is in progress (pending).
        clickListener = v -> {
            switch (v.getId()) {
                case R.id.iv_auto:
                    toggleAutoAdjust();
                    break;
                case R.id.iv_dark:
                    toggleNightMode();
                    break;
                default:
                    if (!animating && !pending) {
                        collapse();
                    }
                    break;
            }
        };

        seekBarListener = new VivoProgressBar.SeekBarChangeListener() {
            @Override
            public void onProgressChanged(VivoProgressBar seekBar, int progress, boolean fromUser) {
                UpSlideLog.logInfo("LightTuningHelper", "onProgressChanged: fromUser= " + fromUser + "," + progress);
                // Only user drags store progress and apply it with the false flag; setProgress
                // calls made from code are just logged.
                if(fromUser) {
                    BrightnessTuningHelper.this.progress = progress;
                    brightnessHelper.applyProgress(progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(VivoProgressBar seekBar) {
                fadeOutPanel();
            }

            @Override
            public void onStopTrackingTouch(VivoProgressBar seekBar) {
                fadeInPanel();
                // The bar is set back to the last user value stored by onProgressChanged, and that
                // value is what gets applied with the true flag.
                progressBar.setProgress(progress);
                brightnessHelper.applyProgress(progressBar.getProgress(), true);
                UpSlideLog.logInfo("LightTuningHelper", "brightness == " + brightnessHelper.getBrightnessSetting());
                // The collected entry reports the brightness setting read after the final apply
                // and the top package name, under the keys shown.
                HashMap<String, String> params = new HashMap<>();
                params.put("longress_volume_slide", "1");
                params.put("volume_rate", String.valueOf(brightnessHelper.getBrightnessSetting()));
                params.put("package_name", RecentTaskUtils.getTopPackageName(context));
                CollectDataHelper.getInstance(context).collect("1063", "1063142", params);
            }
        };
    }
}
