/*
 * Provides a quick-settings tile that toggles ring-vibrate mode through AudioManager. A tap that
 * enters vibrate sets the ringer mode and the ringer vibrate setting, plays a Lottie animation and
 * vibrates the device. A tap that leaves vibrate restores the ringer and vibrate settings held in
 * ringerMode and vibrateMode. Those fields are loaded from default SharedPreferences in the
 * constructor and updated only by saveRingerMode while the ringer is in normal mode. updateState
 * reads the live ringer mode on every call, so the tile follows the device whenever refreshState
 * runs.
 */
package com.vivo.upslide.qs.switcher.ak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class VibrateSwitcher extends BaseSwitcher {
    private static final String TAG = "VibrateSwitcher";
    /**
     * This is the vibrate setting restored together with ringerMode; it defaults to
     * VIBRATE_SETTING_OFF when nothing was saved.
     */
    private int vibrateMode = AudioManager.VIBRATE_SETTING_OFF;

    /**
     * Ringer mode restored when vibrate mode is turned off.
     */
    private int ringerMode = AudioManager.RINGER_MODE_NORMAL;

    public VibrateSwitcher(Context mContext, int layoutId, String tabName) {
        super(mContext, layoutId, tabName);
        // Reads the values that saveRingerMode writes under ringer_mode and vibrate_mode, so the
        // restore target outlives the process.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ringerMode = preferences.getInt("ringer_mode", AudioManager.RINGER_MODE_NORMAL);
        vibrateMode = preferences.getInt("vibrate_mode", AudioManager.VIBRATE_SETTING_OFF);
    }

    @Override
    public void refreshState() {
        updateState();
    }

    @Override
    public void bindState() {
        // normalIcon is the on drawable and icon the off one; updateState chooses between them by
        // whether the ringer is in vibrate mode.
        normalIcon = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_vibrate_on);
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_vibrate_off, icon);
        selectedIcon = null;
    }

    public void loadAnimations() {
        // tabName is reused as the day animation asset and extraName as the night one;
        // enterComposition and enableComposition stay unset until their listeners receive a
        // result.
        tabName = "anim_vibrate_switcher_on.json";
        extraName = "anim_vibrate_switcher_on_night.json";
        opName = null;
        statusName = null;
        enterAnimator = animationView.loadComposition(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                // Each listener removes itself after its first result, so each composition field
                // is set once per loadAnimations call.
                enterAnimator.removeListener(this);
            }
        });
        enableAnimator = animationView.loadComposition(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {

            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.removeListener(this);
            }
        });
    }

    @Override
    public void initListeners() {
        bindState();
        loadAnimations();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap made while the animation runs is ignored, so a second toggle cannot start
                // during it.
                if (isAnimating()) {
                    UpSlideLog.logDebug(TAG, "Click during Animation running, return");
                    return;
                }

                final AudioManager audiomanager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // These locals shadow the saved fields; the fields are reached through
                // VibrateSwitcher.this and hold the state to restore.
                int ringerMode = audiomanager.getRingerMode();
                int vibrateMode = audiomanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                UpSlideLog.logInfo(TAG, "mVibrateClickListener.onClick(), ringerMode = "
                        + ringerMode + ", vibrateMode = " + vibrateMode + ", mRingerMode = "
                        + VibrateSwitcher.this.ringerMode
                        + ", mVibrateMode = " + VibrateSwitcher.this.vibrateMode);
                // Example: with the ringer in vibrate and saved values of normal ringer and
                // vibrate off, a tap returns the ringer to normal with vibrate off and reports
                // status "0"; no animation or vibration plays on this path.
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    audiomanager.setRingerMode(VibrateSwitcher.this.ringerMode);
                    audiomanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, VibrateSwitcher.this.vibrateMode);
                    reportEvent(TAG, "0", "0");
                } else {
                    // Any mode other than vibrate, silent included, switches into vibrate with the
                    // ringer vibrate setting turned on.
                    audiomanager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    audiomanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
                            AudioManager.VIBRATE_SETTING_ON);
                    // The extraName composition plays when controller.isNightModeUsed() is true,
                    // otherwise the tabName one. The device also vibrates for 250 ms as
                    // confirmation.
                    playAnimation(true, (controller.isNightModeUsed()) ? enableComposition : enterComposition);
                    vibrateFeedback();
                    reportEvent(TAG, "0", "1");
                }
                // Repaints at once, so the icon and colour follow the mode that was just set.
                refreshState();
            }
        };
    }

    @Override
    public void initData() {

    }

    public void saveRingerMode(Intent intent) {
        final AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mod = audiomanager.getRingerMode();
        int vibrateMod = audiomanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        // Only normal mode is saved, so entering vibrate or silent never overwrites the values a
        // later tap restores; refreshState runs in every case.
        if (mod == AudioManager.RINGER_MODE_NORMAL) {
            // save ringer state to shared preference.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ringer_mode", mod);
            editor.putInt("vibrate_mode", vibrateMod);
            // apply writes in the background; the fields are also set directly, so the next tap
            // uses the new values without reading preferences again.
            editor.apply();
            ringerMode = mod;
            vibrateMode = vibrateMod;
        }
        refreshState();
    }

    private void updateState() {
        final AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // On means the ringer is exactly in vibrate mode; silent and normal both show the off icon
        // in textColor.
        boolean isOn = (audiomanager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
        UpSlideLog.logInfo(TAG, "update Switcher_"
                + context.getResources().getString(titleRes) + ", on is " + isOn);
        Drawable updatedIcon = (isOn) ? normalIcon : icon;
        if (updatedIcon != null) {
            updatedIcon.setBounds(0, 0, updatedIcon.getIntrinsicWidth(), updatedIcon.getIntrinsicHeight());
        }
        SwitcherStyle state = new SwitcherStyle();
        state.color = (isOn) ? activeColor : textColor;
        state.text = textView.getText();
        state.icon = updatedIcon;
        applyStyle(state);
    }

    private void vibrateFeedback() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(250);
    }

    /**
     * The ringer mode is read inside the Runnable handed to the helper's post, not when the event
     * arrives; status is "1" only if the ringer is in vibrate mode.
     */
    public final void onBusEvent(CollectDataEvent event) {
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                boolean open = audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("option", "collectData");
                map.put("tab", TAG);
                map.put("status", open ? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", map);
            }
        });
    }
}
