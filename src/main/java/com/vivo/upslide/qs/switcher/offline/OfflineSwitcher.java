/*
 * Runs a quick-settings tile that toggles airplane mode and shows the change with icons and day or
 * night Lottie animations. A click reads the current state on the UI thread and starts a worker
 * thread that writes the flipped value and broadcasts it. The click then locks the tile in a
 * loading look. After a fixed 2000 ms delay, onAirplaneModeChanged re-reads the real state,
 * unlocks the tile, animates it and restyles it. The disabled flag is shared state: while it is
 * set, clicks, refreshes and external switch requests are all ignored.
 */
package com.vivo.upslide.qs.switcher.offline;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class OfflineSwitcher extends BaseSwitcher {
    private static final String TAG = "OfflineSwitcher";

    public OfflineSwitcher(Context context, int titleRes, String oldSpecArgument) {
        super(context, titleRes, oldSpecArgument);
    }

    @Override
    public void bindState() {
        // Three looks are kept: normalIcon is shown when airplane mode is on, icon when it is off,
        // and selectedIcon while a switch is pending in showLoading.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_offline_on);
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_offline_off, icon);
        selectedIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_offline_ing);
    }

    /**
     * Each composition loads asynchronously, and its field keeps its previous value until the
     * listener fires. The listener then removes itself, so a later load result cannot overwrite
     * the field.
     */
    public void applyTextLayout() {
        tabName = "anim_offline_switcher_on.json";
        opName = "anim_offline_switcher_off.json";
        extraName = "anim_offline_switcher_on_night.json";
        specArgument = "anim_offline_switcher_off_night.json";
        statusName = null;

        enterAnimator = animationLoader.load(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                // Don't invoke again.
                enterAnimator.removeListener(this);
            }
        });

        exitAnimator = animationLoader.load(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                exitComposition = composition;
                // Don't invoke again.
                exitAnimator.removeListener(this);
            }
        });

        enableAnimator = animationLoader.load(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                // Don't invoke again.
                enableAnimator.removeListener(this);
            }
        });

        disableAnimator = animationLoader.load(specArgument);
        disableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                disableComposition = composition;
                // Don't invoke again.
                disableAnimator.removeListener(this);
            }
        });
    }

    /**
     * Setting disabled here makes onClick, updateState and handleAtSwitch return early until
     * onAirplaneModeChanged clears it. The label text is kept and activeColor is used for the
     * pending look.
     */
    public void showLoading() {
        setDisabled(true);
        Drawable loadingIcon = selectedIcon;
        if (loadingIcon != null) {
            // The drawable gets its intrinsic size as bounds before it is handed to applyStyle.
            loadingIcon.setBounds(0, 0, loadingIcon.getIntrinsicWidth(),
                    loadingIcon.getIntrinsicHeight());
        }
        SwitcherStyle s = new SwitcherStyle();
        s.icon = loadingIcon;
        s.text = textView.getText();
        s.color = activeColor;
        applyStyle(s);
    }

    @Override
    public void initListeners() {
        // Icons and animation names must both be set up before the first refresh or animation uses
        // them.
        bindState();
        applyTextLayout();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This blocks a second toggle during the 2000 ms window between the click and
                // onAirplaneModeChanged.
                if(isDisabled()){
                    UpSlideLog.logInfo(TAG, "Switcher_" + context.getResources().getString(titleRes) + " is in intermediate state, forbid click.");
                    return;
                }
                // The state is captured once as a final value, so the worker thread and the report
                // below both act on the same pre-click snapshot.
                final boolean airplaneModeOn = isAirplaneModeOn(context);
                // The settings write and broadcast run off the UI thread, and nothing waits for
                // them to finish.
                Thread thread = new Thread() {
                    public void run() {
                        int airplaneMode;
                        try {
                            ContentResolver contentResolver = context.getContentResolver();
                            String str = "airplane_mode_on";
                            // This flips the value: if the mode was on, 0 is written; if it was
                            // off, 1 is written.
                            if (airplaneModeOn) {
                                airplaneMode = 0;
                            } else {
                                airplaneMode = 1;
                            }
                            Settings.Global.putInt(contentResolver, str, airplaneMode);
                        } catch (SQLiteDiskIOException e) {
                            UpSlideLog.logError(TAG, "putIntGlobalSettings[airplane_mode_on] catch SQLiteDiskIOException");
                        }
                        Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
                        intent.addFlags(536870912);
                        // The extra carries the requested new state. For example, if the mode was
                        // off, this sends true.
                        intent.putExtra("state", !airplaneModeOn);
                        context.sendBroadcast(intent);
                    }
                };
                thread.start();
                // Loading is shown immediately, without waiting for the worker thread.
                showLoading();
                // After the delay the state is read again rather than assumed, so a failed write
                // shows up as an unchanged tile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAirplaneModeChanged();
                    }
                }, 2000);
                // The third value is the requested state: "0" when turning the mode off and "1"
                // when turning it on.
                if (airplaneModeOn) {
                    OfflineSwitcher.this.reportEvent(TAG, "0", "0");
                } else {
                    OfflineSwitcher.this.reportEvent(TAG, "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {

    }

    /**
     * A missing setting defaults to 0, and any nonzero value counts as on. If a disk I/O exception
     * occurs, the value stays 0 and the method returns false.
     */
    private static boolean isAirplaneModeOn(Context context) {
        int airplaneModeOn = 0;
        try {
            airplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                    "airplane_mode_on", 0);
        } catch (SQLiteDiskIOException e) {
            UpSlideLog.logError(TAG, "getIntSystemSettings[airplane_mode_on] catch SQLiteDiskIOException");
        }

        boolean on = airplaneModeOn != 0;
        UpSlideLog.logError(TAG, "airplaneModeOn = " + on);
        return on;
    }

    @Override
    public void refreshState() {
        updateState();
    }

    /**
     * The current label is kept. When the mode is on, normalIcon is shown with activeColor; when
     * it is off, icon is shown with textColor.
     */
    private void updateState() {
        if(isDisabled()){
            UpSlideLog.logInfo(TAG, "Switcher_" + context.getResources().getString(titleRes) + " is in intermediate state, forbid update.");
            return;
        }
        boolean airplaneModeOn = isAirplaneModeOn(context);
        UpSlideLog.logInfo(TAG, "update Switcher_" + context.getResources().getString(titleRes) + ", on is " + airplaneModeOn);
        Drawable changedIcon = airplaneModeOn ? normalIcon : icon;
        if (changedIcon != null) {
            changedIcon.setBounds(0, 0, changedIcon.getIntrinsicWidth(),
                    changedIcon.getIntrinsicHeight());
        }
        SwitcherStyle s = new SwitcherStyle();
        s.color = airplaneModeOn ? activeColor : textColor;
        s.text = textView.getText();
        s.icon = changedIcon;
        applyStyle(s);
    }

    private void onAirplaneModeChanged() {
        boolean airplaneMode = isAirplaneModeOn(context);
        // The tile must be re-enabled before refreshState, because updateState returns without
        // restyling while disabled is set.
        setDisabled(false);
        if(visible) {
            // Turning the mode on plays the enable (night) or enter composition, and turning it
            // off plays the disable (night) or exit composition. This happens only while the tile
            // is visible.
            playAnimation(airplaneMode, airplaneMode ?
                    (controller.isNightModeUsed() ? enableComposition : enterComposition) : (controller.isNightModeUsed() ? disableComposition : exitComposition));
        }
        refreshState();
        context.sendBroadcast(new Intent("status.bar.update.plmn.spn"));
    }

    /**
     * The tile is clicked only when no switch is pending and the requested state differs. For
     * example, newState true, currState false and not switching leads to onClick(null); the
     * listener never reads its view argument. A missing extra counts as false.
     */
    public void handleAtSwitch(Intent aIntent) {
        boolean newState = aIntent.getBooleanExtra("state", false);
        boolean currState = isAirplaneModeOn(context);
        boolean switching = isDisabled();
        UpSlideLog.logInfo(TAG, "try switching airplane mode in AT, newState = " +
                newState + ", currState = " + currState + ", switching = " + switching);
        if (!switching && newState != currState) {
            clickListener.onClick(null);
        }
    }

    public final void onBusEvent(CollectDataEvent event) {
        // The current state is read inside the posted task, so the status recorded is whatever
        // holds when the task runs: "1" for on and "0" for off.
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                boolean airplaneMode = isAirplaneModeOn(context);
                HashMap<String, String> map = new HashMap<>();
                map.put("option", "collectData");
                map.put("tab", TAG);
                map.put("status", airplaneMode ? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", map);
            }
        });
    }
}
