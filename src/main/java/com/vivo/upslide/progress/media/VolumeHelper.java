/*
 * Binds the upslide panel's volume bar to a single audio stream, with 20 bar units per volume
 * step. A user drag writes the rounded step to the stream on a background executor. A broadcast
 * receiver reads the stream back on that executor and posts bar updates to the UI thread. A long
 * press opens TuningVolumeHelper, which shares maxProgress and calls back into applyVolume,
 * setStreamVolume and setSeekBarProgress. BluetoothOutputHelper decides whether the animated
 * volume view or a clickable Bluetooth icon is shown. attach must run before the methods that
 * touch views.
 */
package com.vivo.upslide.progress.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioFeatures;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.ui.VivoProgressBar;
import com.vivo.upslide.ui.widget.VivoVolumeView;
import com.vivo.upslide.utils.CreateDrawableUtils;
import com.vivo.upslide.utils.RecentTaskUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

/**
 * The volume seek bar
 */
public class VolumeHelper {
    private static final String TAG = "VolumeHelper";
    /**
     * Package-private so the tuning panel can read its window location.
     */
    FrameLayout volumeProgressLayout;
    /**
     * maxStreamVolume * 20, set in setupSeekBar.
     */
    public int maxProgress;

    private VivoProgressBar seekBar;
    private VivoVolumeView volumeView;
    private TextView mediaTip;
    private ImageView settingButton;
    private ImageView tipImage;

    private Context context;
    private UpSlideHelper host;
    private AudioManager audioManager;
    private AudioFeatures audioFeatures;
    private int maxStreamVolume;
    /**
     * Chooses the AudioFeatures delta API over AudioManager for reading the maximum and for
     * getting and setting the volume.
     */
    private boolean useDeltaVolume = false;
    private TuningVolumeHelper tuningHelper;

    /**
     * True from touch start until the tip fade-out ends; adjustSeekBar does nothing while it is
     * set.
     */
    private boolean adjusting = false;
    /**
     * The stream that is read and written; attach replaces it with the caller's stream type.
     */
    private int volumeType = AudioManager.STREAM_RING;

    /**
     * Static, so a value set by readDensityScale stays for later instances.
     */
    private static float densityScale = 0.5f;
    /**
     * Last result of the below-8% test in updateBtIcon; it picks the dark or light Bluetooth
     * drawable.
     */
    private boolean usedDarkIcon = false;
    private boolean textDark = false;
    /**
     * Static: true while a connected Bluetooth output replaces the volume view with a clickable
     * icon.
     */
    private static boolean canBtIconClick = false;
    private BluetoothOutputHelper btController = null;
    private boolean nightMode = false;

    // ----------------- VolumeHelper initialization -----------------

    public VolumeHelper(Context context, UpSlideHelper host) {
        this.context = context;
        this.host = host;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioFeatures = new AudioFeatures(context, null, null);
        useDeltaVolume = SystemFeatures.isDeltaStreamVolumeSupported(audioFeatures);
        // uiHandler is a field initializer, so it has already been created by the time the
        // constructor body passes it here.
        btController = new BluetoothOutputHelper(context, uiHandler);
        tuningHelper = new TuningVolumeHelper(this.context, host, this);
    }

    public void attach(ViewGroup container, int streamType) {
        volumeProgressLayout = (FrameLayout) container.findViewById(R.id.fl_volume_progress);
        seekBar = (VivoProgressBar) container.findViewById(R.id.volume_seekbar);
        volumeView = (VivoVolumeView) container.findViewById(R.id.vivo_volume_view);
        settingButton = (ImageView) container.findViewById(R.id.setting_button);
        tipImage = (ImageView) container.findViewById(R.id.volume_tip_img);
        mediaTip = (TextView) container.findViewById(R.id.media_tip);

        volumeType = streamType;
        // Read after volumeType is assigned, so the maximum belongs to the new stream.
        maxStreamVolume = getMaxStreamVolume();

        settingButton.setOnClickListener(settingClickListener);
        seekBar.setForceDarkAllowed(false);
        settingButton.setForceDarkAllowed(false);
        volumeView.setForceDarkAllowed(false);
        seekBar.setForceDarkAllowed(false);

        setupSeekBar();
        readDensityScale();
        registerVolumeReceiver();
    }

    private void setupSeekBar() {
        // For example, a stream maximum of 15 steps gives a range of 300. The factor 20 matches
        // progressToVolume and adjustSeekBar.
        maxProgress = maxStreamVolume * 20;
        seekBar.setMax(maxProgress);
        seekBar.setOnSeekBarChangeListener(new VolumeSeekListener());
        seekBar.setListener(new VivoProgressBar.ScrubListener() {
            @Override
            public void onScrub(boolean isVertical, float value) {
                volumeView.animateProgress(value, isVertical);
            }
        });
        seekBar.setOnLongPressListener(new VivoProgressBar.LongPressListener() {
            @Override
            public void onLongPress(VivoProgressBar view, int progress) {
                // The long press does nothing when SystemFeatures.isPd1934() is true. Otherwise
                // the tuning panel is attached before the calls below, so isTuningActive is
                // already true and they reach the panel; expand comes last.
                if (!SystemFeatures.isPd1934()) {
                    setSeekBarEnabled(false);
                    tuningHelper.attach();
                    tuningHelper.setProgress(progress);
                    refreshBtIcon();
                    updateProgress(progress);
                    applyVolume(progress, true);
                    tuningHelper.expand();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("longpress_volume", "1");
                    params.put("package_name", RecentTaskUtils.getTopPackageName(context));
                    CollectDataHelper.getInstance(context).collect("1063", "1063138", params);
                }
            }
        });
        // Forced initial sync from the current stream volume; the 0 is not compared when force is
        // true.
        adjustSeekBar(true, 0);
    }

    public void setSeekBarEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    void setPanelVisibility(int mode) {
        volumeProgressLayout.setVisibility(mode);
        // Whichever of the volume view and the tip image shows depends only on canBtIconClick,
        // whatever the mode.
        volumeView.setVisibility(canBtIconClick ? View.GONE : View.VISIBLE);
        tipImage.setVisibility(canBtIconClick ? View.VISIBLE : View.GONE);
    }

    private void readDensityScale() {
        final Resources res = context.getResources();
        final float density = res.getDisplayMetrics().density;
        // Exact comparisons, so any other density, such as 2.75, leaves densityScale as it was.
        if (density == 3f) {
            densityScale = 0.35f;
        } else if (density == 4f) {
            densityScale = 0.3f;
        }
    }

    // ----------------- volume display & text -----------------

    private void updateProgress(int progress) {
        // Nothing is updated while the Bluetooth icon replaces the volume view, and that includes
        // the tuning panel's scale.
        if (volumeView.getVisibility() == View.GONE) {
            return;
        }
        // Clamped to 0..1; for example, progress 150 of 300 gives 0.5.
        float newProgress = (float) progress / maxProgress;
        if (newProgress > 1f) {
            newProgress = 1f;
        }
        if (newProgress < 0f) {
            newProgress = 0f;
        }
        volumeView.animateProgress(newProgress);
        if (isTuningActive()) {
            tuningHelper.setScale(newProgress);
        }
    }

    void applyVolume(int progress, boolean force) {
        float fraction = (float) progress / maxProgress;
        // force affects only the text colour; the icon still changes only when its threshold is
        // crossed.
        updateBtIcon(fraction);
        updateTextColor(fraction, force);
    }

    void updateBtIcon(float progress) {
        // Dark below 8% of the range; for example, 20/300 ≈ 0.067 is dark. It returns early unless
        // the result changed.
        boolean darkIcon = progress < 0.08f;
        if (darkIcon == usedDarkIcon) {
            return;
        }
        usedDarkIcon = darkIcon;
        UpSlideLog.logInfo(TAG, "mUsedDarkIcon ==" + usedDarkIcon + ", mCanBtIconClick == " + canBtIconClick);
        // In Bluetooth mode the image goes to whichever panel is showing: the main one, or the
        // tuning panel while it is attached.
        if (canBtIconClick) {
            int resId = usedDarkIcon ? R.drawable.vivo_upslide_media_bluetooth_dark :
                                       R.drawable.vivo_upslide_media_bluetooth_light;
            if (!isTuningActive()) {
                tipImage.setImageResource(resId);
                setVolumeIconVisible(false);
            } else {
                tuningHelper.setStaticImage(resId);
                tuningHelper.setTuningVisible(false);
            }
        } else {
            if (!isTuningActive()) {
                setVolumeIconVisible(true);
            } else {
                tuningHelper.setTuningVisible(true);
            }
        }
    }

    /**
     * 刷新音乐的蓝牙icon, 并加以判断TuningView是否可见
     */
    private void refreshBtIcon() {
        // Unlike updateBtIcon, this skips the threshold check and only touches the tuning panel,
        // so a panel that was just attached matches the current icon state.
        if (isTuningActive()) {
            if (canBtIconClick) {
                int resId = usedDarkIcon ? R.drawable.vivo_upslide_media_bluetooth_dark :
                                           R.drawable.vivo_upslide_media_bluetooth_light;
                tuningHelper.setStaticImage(resId);
                tuningHelper.setTuningVisible(false);
            } else {
                tuningHelper.setTuningVisible(true);
            }
        }
    }

    private boolean isTuningActive() {
        return (tuningHelper != null && tuningHelper.isAttached());
    }

    private void setVolumeIconVisible(boolean visibility) {
        // Changes views only when the state differs, which keeps volumeView and tipImage mutually
        // exclusive.
        if (visibility && volumeView.getVisibility() == View.GONE) {
            volumeView.setVisibility(View.VISIBLE);
            tipImage.setVisibility(View.GONE);
        }

        if (!visibility && volumeView.getVisibility() == View.VISIBLE) {
            volumeView.setVisibility(View.GONE);
            tipImage.setVisibility(View.VISIBLE);
        }
    }

    void updateTextColor(float progress, boolean force) {
        // Below half the range the text is dark grey, otherwise white; for example, 0.49 is dark
        // and 0.5 is white. force repaints even with no change, which gives a new tuning panel its
        // colour.
        boolean textDark = progress < 0.5f;
        if (textDark != this.textDark || force) {
            this.textDark = textDark;
            final int textColor = this.textDark ? 0xff333333 : 0xffffffff;
            mediaTip.setTextColor(textColor);
            if (isTuningActive()) {
                tuningHelper.updateLayout(textColor);
            }
        }
    }

    // ----------------- volume change listener -----------------

    private void registerVolumeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.VOLUME_CHANGED_ACTION);
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        // The A2DP connection-state action is given as a literal string.
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction(AudioManager.STREAM_DEVICES_CHANGED_ACTION);
        intentFilter.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
        // Each call to attach registers this receiver again.
        context.registerReceiver(volumeReceiver, intentFilter);
    }

    /**
     * Convert a seek bar progress into a volume step, rounded to the nearest step
     */
    protected int progressToVolume(int progress) {
        // Rounds half up; for example, 149 gives 7 rem 9, so 7, while 150 gives 7 rem 10, so 8.
        int vol = progress / 20;
        if (progress % 20 >= 10) {
            vol++;
        }
        return vol;
    }

    void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
    }

    /**
     *  If the receiver gets the volume-related broadcast, update it.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logDebug(TAG, "action: " + action + "," + adjusting);
            if (AudioManager.VOLUME_CHANGED_ACTION.equals(action)) {
                int vt = intent.getIntExtra(AudioManager. EXTRA_VOLUME_STREAM_TYPE, volumeType);
                // The default extra is volumeType, so a missing extra counts as this stream.
                // Another stream's change refreshes only if the read volume differs from the bar's
                // current progress.
                final boolean force = (vt == volumeType);
                adjustSeekBar(force, seekBar.getProgress());
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)
                    || AudioManager.ACTION_HEADSET_PLUG.equals(action)
                    || "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // Ringer, headset and A2DP changes always force a refresh.
                adjustSeekBar(true, 0);
            } else if (AudioManager.STREAM_DEVICES_CHANGED_ACTION.equals(action)) {
                int vt = intent.getIntExtra(AudioManager. EXTRA_VOLUME_STREAM_TYPE, volumeType);
                UpSlideLog.logDebug(TAG, "AudioManager.STREAM_DEVICES_CHANGED_ACTION streamType = "+ vt );
                // A device change refreshes only for this stream.
                if (vt == volumeType) {
                    adjustSeekBar(true, 0);
                }
            } else if (AudioManager.STREAM_MUTE_CHANGED_ACTION.equals(action)) {
                int vt = intent.getIntExtra(AudioManager. EXTRA_VOLUME_STREAM_TYPE, volumeType);
                UpSlideLog.logInfo(TAG, "AudioManager.STREAM_MUTE_CHANGED_ACTION" +
                        ", streamType == " + vt + ", mVolumeType == " + volumeType);
                if (vt == volumeType) {
                    adjustSeekBar(true, 0);
                }
            }
        }
    };

    /**
     * lastVolume keeps the last step written and is reported on release; it stays 0 if the bar
     * never moved under the finger.
     */
    class VolumeSeekListener implements VivoProgressBar.SeekBarChangeListener {
        private int lastVolume;

        @Override
        public void onProgressChanged(VivoProgressBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser) {
                applyVolume(progress, false);
                lastVolume = progressToVolume(progress);
                setStreamVolume(lastVolume);
                UpSlideLog.logInfo(TAG, "onProgressChanged: mCurVolume = " + lastVolume + ", type = " + volumeType);
            }
        }

        @Override
        public void onStartTrackingTouch(VivoProgressBar seekBar) {
            mediaTip.animate().alpha(1f).setDuration(150).withLayer().start();
            // Cleared only after the 150 ms fade ends, so volume broadcasts that arrive during the
            // drag and fade do not move the bar.
            adjusting = true;
        }

        @Override
        public void onStopTrackingTouch(VivoProgressBar seekBar) {
            mediaTip.animate().alpha(0f).setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            adjusting = false;
                        }
                    })
                    .withLayer().start();
            // Report feature click
            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("option", "changeVolume");
            CollectDataHelper.getInstance(context).
                        collect("1063", "106346", params1);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("volume_slide", "1");
            params.put("volume_rate", String.valueOf(lastVolume));
            params.put("package_name", RecentTaskUtils.getTopPackageName(context));
            CollectDataHelper.getInstance(context).collect("1063", "1063139", params);
        }
    }

    /**
     * Get the max volume of the stream
     */
    private int getMaxStreamVolume() {
        // Stays 0 if the delta call throws, which makes maxProgress 0.
        int maxVolume = 0;
        if (useDeltaVolume) {
            try {
                maxVolume = audioFeatures.getDeltaStreamVolumeMax(volumeType);
            } catch (Exception e) {
                UpSlideLog.logDebug(TAG, "getStreamMaxVolume occurs an error!");
            }
        } else {
            maxVolume = audioManager.getStreamMaxVolume(volumeType);
        }
        return maxVolume;
    }

    /**
     * Get the current volume of the stream
     */
    private int getStreamVolume() {
        // Returns 0 if the delta call throws, so the bar would show empty.
        int currentVolume = 0;
        if (useDeltaVolume) {
            try {
                currentVolume = audioFeatures.getDeltaStreamVolume(volumeType);
            } catch (Exception e) {
                UpSlideLog.logDebug(TAG, "getDeltaStreamVolume occurs an error!");
            }
        } else {
            currentVolume = audioManager.getStreamVolume(volumeType);
        }
        return currentVolume;
    }


    /**
     * Set the volume
     */
    protected void setStreamVolume(final int volume) {
        // Runs on the background executor; flags 0 means no system volume UI is requested.
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            public void run() {
                if (useDeltaVolume) {
                    try {
                        audioFeatures.setDeltaStreamVolume(volumeType, volume, 0);
                    } catch (Exception e) {
                        UpSlideLog.logDebug(TAG, "setStreamVolume occurs an error!");
                    }
                } else {
                    audioManager.setStreamVolume(volumeType, volume, 0);
                }
            }
        });
    }

    private void adjustSeekBar(final boolean force, final int volume) {
        // Checked on the caller's thread before queuing, so refreshes are dropped while a drag is
        // in progress.
        if (adjusting) {
            return;
        }

        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            public void run() {
                // Converts the step to bar units; for example, volume 7 gives 140.
                final int progress = getStreamVolume() * 20;
                UpSlideLog.logDebug(TAG, "adjustSeekBar >>> val = " + progress);

                // When not forced, nothing is posted if the read value equals the passed progress.
                if (!force && progress == volume) {
                    UpSlideLog.logInfo(TAG, "adjustSeekBar, not refresh") ;
                    return;
                }

                if (seekBar != null) {
                    // View updates are posted to the seek bar's UI thread because this runs on the
                    // executor.
                    seekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            applyVolume(progress, false);
                            seekBar.setProgress(progress);
                            updateProgress(progress);
                        }
                    });
                }
            }
        });
    }

    // ----------------- BT icon -----------------

    private View.OnClickListener btClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only in Bluetooth mode; it hides the transparent view before showing the output
            // dialog.
            if (canBtIconClick) {
                host.hideTransparentView();
                btController.showOutputDialog();
            }
        }
    };

    /**
     * 有连接的蓝牙时显示蓝牙icon, 点击触发蓝牙切换对话框
     */
    private void setVolumeToBt(boolean volumeToBt) {
        UpSlideLog.logInfo(TAG, "volumeToBt = " + volumeToBt);
        // Static, so every instance sees the same mode.
        canBtIconClick = volumeToBt;
        if (canBtIconClick) {
            setVolumeIconVisible(false);
            tipImage.setImageResource(usedDarkIcon ? R.drawable.vivo_upslide_media_bluetooth_dark : R.drawable.vivo_upslide_media_bluetooth_light);
            tipImage.setOnClickListener(btClickListener);
            tipImage.setClickable(true);
        } else {
            setVolumeIconVisible(true);
        }
    }

    public void onExpandStart() {
        // Also called from uiHandler, so the icon follows device changes as well as expansion.
        boolean hasConnectDevices = btController.syncConnectedDevices();
        setVolumeToBt(hasConnectDevices);
    }

    public void reset() {
        btController.dismissDialog();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // volumeView is null until attach() has run.
        if (volumeView != null) {
            volumeView.setNightModeOn(this.nightMode);
        }
    }

    /**
     * The tuning panel sits outside SwitchersLayout, so it follows the row's layout direction here.
     */
    public void setSwitchersLeft(boolean left) {
        tuningHelper.setLayoutDirection(left ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    }

    public void onConfigurationChanged(Configuration config) {
        applyResources();
    }

    public void reloadResources() {
        // Reapplies the localized tip text to both panels.
        if (tuningHelper != null) {
            mediaTip.setText(R.string.volume_tip);
            tuningHelper.inflateViews();
        }
    }

    private void applyResources() {
        // Reloads drawables and text after a configuration change. This assumes attach() has
        // already run.
        Drawable drawable = CreateDrawableUtils.createDrawableIfNeeded(context, TAG, R.drawable.vivo_upslide_settings_icon, settingButton.getDrawable());
        settingButton.setImageDrawable(drawable);
        // Progress drawable is reloaded from resources together with the settings icon and the
        // text.
        seekBar.setProgressDrawable(context.getDrawable(R.drawable.vivo_upslide_seekbar_progress));

        mediaTip.setText(R.string.volume_tip);
    }

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Jump to the settings
            host.setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    // On the keyguard the settings action and flags are packed into a
                    // LaunchFromKeyguardEvent and sent on the bus, not started here.
                    if (host.isKeyguardShowing()) {
                        Bundle params = new Bundle();
                        params.putString("action", Settings.ACTION_SETTINGS);
                        params.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
                        final LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                                2, params);
                        EventBus.getDefault().send(event);
                        return;
                    }

                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            // The launch is handed to host.setPendingRunnable instead of running in the click;
            // when it runs is up to the host.
            host.collapseTransparentViewPost();
            // Report feature click
            CollectDataHelper.getInstance(context).
                    collect("1063", "10639", null);
        }
    };

    // 处理蓝牙连接回调
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Message 2, logged as an icon refresh, reruns onExpandStart to re-sync connected
                // devices and the Bluetooth icon.
                case 2:
                    UpSlideLog.logInfo(TAG, "MSG_ICON_REFRESH");
                    onExpandStart();
                    break;
                default:
                    break;
            }
        }
    };
}
