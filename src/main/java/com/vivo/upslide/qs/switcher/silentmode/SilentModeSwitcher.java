/*
 * A quick-settings tile that toggles silent ringer mode through AudioManager and remembers the
 * last normal ringer and vibrate settings so it can restore them. The constructor seeds ringerMode
 * and vibrateMode from default SharedPreferences. refreshState overwrites them whenever the live
 * ringer mode is normal, and both the tap handler and CloseSilentModeEvent write them back to
 * leave silent mode. A tap is ignored while an animation runs. Otherwise it plays one of four
 * Lottie compositions loaded in loadAnimations, chosen by direction and night mode. A
 * CollectDataEvent reports the current silent state from a background task.
 */
package com.vivo.upslide.qs.switcher.silentmode;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.qs.events.CloseSilentModeEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class SilentModeSwitcher extends BaseSwitcher {

    /**
     * Ringer vibrate setting to restore when silent mode is turned off.
     */
    private int vibrateMode;
    /**
     * Ringer mode to restore when silent mode is turned off; 2 is AudioManager.RINGER_MODE_NORMAL.
     */
    private int ringerMode;

    public SilentModeSwitcher(Context context, int index, String spec) {
        super(context, index, spec);
        // Hard defaults are assigned first and then replaced by the stored values. The preference
        // reads use the same defaults, so with nothing stored the result is a normal ringer with
        // vibrate setting 0.
        vibrateMode = 0;
        ringerMode = 2;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        ringerMode = prefs.getInt("ringer_mode", 2);
        vibrateMode = prefs.getInt("vibrate_mode", 0);
    }

    @Override
    public void refreshState() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentRingerMode = audioManager.getRingerMode();
        int currentVibrateMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        boolean isOn = false;
        // 0 is RINGER_MODE_SILENT, so the tile is on only in silent mode. Vibrate ringer mode (1)
        // counts as off.
        if (currentRingerMode == 0) {
            isOn = true;
        } else {
            isOn = false;
        }
        Drawable drawable;
        if (isOn) {
            // normalIcon holds the silent_mode_on drawable (see bindState), so it is the one shown
            // in the on state.
            drawable = normalIcon;
        } else {
            drawable = icon;
        }

        if (drawable != null) {
            drawable.setBounds(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }

        SwitcherStyle switcherStyle = new SwitcherStyle();
        switcherStyle.text = textView.getText();
        // The label uses activeColor only while silent mode is on.
        switcherStyle.color = isOn ? activeColor : textColor;
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
        UpSlideLog.logInfo("SilentModeSwitcher", "Update Switcher_" + context.getResources().getString(titleRes) + ", on is " + isOn);
        // Remember the last normal ringer state so it can be restored when silent mode is turned off.
        if (currentRingerMode == 2) {
            // For example, a normal ringer with vibrate setting 1 is saved as 2 and 1. In vibrate
            // ringer mode (1) nothing is saved, so the earlier normal values are kept.
            ringerMode = currentRingerMode;
            vibrateMode = currentVibrateMode;
        }
        UpSlideLog.logDebug("SilentModeSwitcher", "refreshDisplay >> mRingerMode = "
                + ringerMode + " mVibrateMode = " + vibrateMode);
    }

    @Override
    public void initListeners() {
        bindState();
        // The icons must be bound here as well as the animations loaded, because refreshState
        // reads normalIcon and icon.
        loadAnimations();
    }

    @Override
    public void bindState() {
        normalIcon = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_silent_mode_on, null);
        icon = loadIcon("SilentModeSwitcher", R.drawable.vivo_upslide_switcher_silent_mode_off, icon);
        selectedIcon = null;
    }

    public void loadAnimations() {
        // The four asset names are kept in inherited fields. The day on/off files feed the
        // enter/exit pair, and the night on/off files feed the enable/disable pair.
        tabName = "anim_silent_switcher_on.json";
        opName = "anim_silent_switcher_off.json";
        extraName = "anim_silent_switcher_on_night.json";
        specArgument = "anim_silent_switcher_off_night.json";
        fallbackSpec = null;
        // Each load is asynchronous. Its one-shot listener stores the composition in the matching
        // field and then removes itself.
        enterAnimator = animationLoader.loadFromAsset(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                enterAnimator.removeListener(this);
            }
        });
        exitAnimator = animationLoader.loadFromAsset(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                exitComposition = composition;
                exitAnimator.removeListener(this);
            }
        });
        enableAnimator = animationLoader.loadFromAsset(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.removeListener(this);
            }
        });
        disableAnimator = animationLoader.loadFromAsset(specArgument);
        disableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                disableComposition = composition;
                disableAnimator.removeListener(this);
            }
        });
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during an animation are dropped, so the audio mode never flips while the
                // previous transition is still playing.
                if (isAnimating()) {
                    UpSlideLog.logDebug("SilentModeSwitcher", "Click during Animation running, return");
                    return;
                }
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int currentRingerMode = audioManager.getRingerMode();
                UpSlideLog.logDebug("SilentModeSwitcher", "onClick >> ringerMode = "
                        + currentRingerMode + " mRingerMode = " + ringerMode + " mVibrateMode = " + vibrateMode);
                // Leaving silent mode plays the off animation (the night file when night mode is
                // used) and restores the saved values. For example, saved values of 2 and 1 give a
                // normal ringer with vibrate setting 1.
                if (currentRingerMode == 0) {
                    playAnimation(false, controller.isNightModeUsed() ? disableComposition : exitComposition);
                    audioManager.setRingerMode(ringerMode);
                    audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateMode);
                    reportEvent("SilentModeSwitcher", "0", "0");
                } else {
                    // Entered from either normal or vibrate mode: plays the on animation, sets the
                    // ringer to silent and turns ringer vibration off. The report's third argument
                    // is "1" here and "0" when leaving.
                    playAnimation(true, controller.isNightModeUsed() ? enableComposition : enterComposition);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                    reportEvent("SilentModeSwitcher", "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
    }

    /**
     * Re-reads the live audio state and redraws the tile.
     */
    public void onRefreshRequest() {
        refreshState();
    }

    /**
     * Runs on the background executor so that the AudioManager read and the collect call stay off
     * the calling thread. The status is "1" only when the ringer is silent.
     */
    public final void onBusEvent(CollectDataEvent event) {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int current_mode = audioManager.getRingerMode();
                boolean isOn = current_mode == AudioManager.RINGER_MODE_SILENT;

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("option", "collectData");
                map.put("tab", "SilentModeSwitcher");
                map.put("status", isOn ? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", map);
            }
        });
    }

    /**
     * Restores the saved ringer and vibrate values without checking the current mode, and does not
     * call refreshState itself.
     */
    public final void onBusEvent(CloseSilentModeEvent event) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(ringerMode);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateMode);
    }
}
