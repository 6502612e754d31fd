/*
 * Shows and toggles the low power mode, which is on when the system setting "power_save_type"
 * equals 2. initListeners loads the icons and the two Lottie animations, then registers an
 * observer on that setting so that every change re-runs refreshState. A click plays an animation
 * and sends an open or close command to the power-saving service. The first time the mode is
 * turned on, it also shows a notice dialog. A long click opens the power-saving manager screen,
 * either through a LaunchFromKeyguardEvent when pending is set or by starting the activity
 * directly.
 */
package com.vivo.upslide.qs.switcher.lowpowermode;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

/**
 * Quick-settings switcher for the low power mode.
 */

public class LowPowerModeSwitcher extends BaseSwitcher {

    /**
     * Holds whether the setting was 2 at the last refreshState. The click handler reads it to pick
     * the command and animation, and onBusEvent reads it to report status. A click does not flip
     * it; only the observer-driven refresh does.
     */
    private boolean modeOn = false;
    private AlertDialog modeDialog;
    /**
     * Starts true and is cleared the first time this instance sees the mode on, so the global flag
     * is written at most once per instance.
     */
    private boolean pendingEyeProtection = true;
    private ModeObserver modeObserver;

    public LowPowerModeSwitcher(Context context, int titleRes, String layoutId) {
        super(context, titleRes, layoutId);
    }

    @Override
    public void refreshState() {
        // An unset setting reads as -1 and counts as off, and only exactly 2 counts as on; for
        // example, a value of 1 leaves modeOn false.
        int modeVal = Settings.System.getInt(context.getContentResolver(), "power_save_type", -1);
        modeOn = (modeVal == 2);
        // Remember once that low power mode has been opened
        if (pendingEyeProtection && modeOn) {
            // Once this is 1, isEyeProtectionOpened returns true, so the click handler stops
            // showing the first-use dialog.
            Settings.Global.putInt(context.getContentResolver(), "low_power_mode_opened", 1);
            pendingEyeProtection = false;
        }

        UpSlideLog.logDebug("LowPowerModeSwitcher",
                "refreshDisplay >>> mModeOn = " + modeOn);

        // The on state uses normalIcon (the _on drawable from bindState), and the off state uses
        // icon. Its bounds are set to its intrinsic size so that it draws at that size once
        // applied.
        Drawable usedIcon = modeOn ? normalIcon : icon;
        if (usedIcon != null) {
            usedIcon.setBounds(0, 0,
                    usedIcon.getIntrinsicWidth(), usedIcon.getIntrinsicHeight());
        }
        BaseSwitcher.SwitcherStyle style = new BaseSwitcher.SwitcherStyle();
        // The label text is kept as it is; only its colour and icon follow the state.
        style.text = textView.getText();
        style.color = modeOn ? activeColor : textColor;
        style.icon = usedIcon;
        applyStyle(style);
    }

    @Override
    public void initListeners() {
        // Icons and animation loading come first, then the observer is registered, so refreshes
        // caused by setting changes find the drawables already set.
        bindState();
        applyTextLayout();
        // With a null Handler the observer does no thread switching itself, so onChange hands
        // refreshState to the base handler instead.
        modeObserver = new ModeObserver(null);
        Uri uri = Settings.System.getUriFor("power_save_type");
        context.getContentResolver().registerContentObserver(uri, false,
                modeObserver);
    }

    @Override
    public void bindState() {
        normalIcon = context.getResources().getDrawable(
                R.drawable.vivo_upslide_switcher_low_power_mode_on, null);
        icon = loadIcon("LowPowerModeSwitcher",
                R.drawable.vivo_upslide_switcher_low_power_mode_off, icon);
        selectedIcon = null;
    }

    public void applyTextLayout() {
        tabName = "anim_low_power_switcher_on.json";
        extraName = "anim_low_power_switcher_on_night.json";
        opName = null;
        statusName = null;

        // Both compositions load asynchronously. Each listener stores its result and then removes
        // itself, so until loading finishes enterComposition and enableComposition can still be
        // null when a click reads them.
        enterAnimator = compositionFactory.fromAsset(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                enterAnimator.removeListener(this);
            }
        });

        enableAnimator = compositionFactory.fromAsset(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.removeListener(this);
            }
        });
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a running animation are dropped, so a second command cannot be sent
                // before the first one's animation ends.
                if (isAnimating()) {
                    UpSlideLog.logDebug("LowPowerModeSwitcher",
                            "Click during Animation running, return");
                    return;
                }

                // 1000 closes, 1001 opens the low power mode
                int commandToService;
                if (modeOn) {
                    commandToService = 1000;
                } else {
                    commandToService = 1001;
                }
                LottieComposition composition = null;
                // The animation follows the current state and night mode: on plays disable (night)
                // or exit, and off plays enable (night) or enter. Only enter and enable are loaded
                // in this class.
                if (modeOn) {
                    LottieComposition st = controller.isNightModeUsed() ? disableComposition : exitComposition;
                    composition = st;
                } else {
                    LottieComposition st = controller.isNightModeUsed() ? enableComposition : enterComposition;
                    composition = st;
                }
                playAnimation(modeOn, composition);

                // The notice appears only when the mode is being turned on and the global flag is
                // not yet 1. It appears alongside sending the command and does not block it.
                if (!isEyeProtectionOpened()
                        && commandToService == 1001) {
                    notifyStateChanged();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.vivo_switcher_low_power_mode)
                            .setMessage(R.string.vivo_switcher_low_power_mode_tip)
                            .setNegativeButton(R.string.vivo_switcher_eye_protection_tip_ok, null);

                    modeDialog = builder.create();
                    // The window type has to be set before show(), because it is applied when the
                    // dialog window is added.
                    modeDialog.getWindow().setType(
                            WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                    modeDialog.show();
                    showUpslideDialog();
                    // Any dismissal, including the OK button whose listener is null, runs
                    // updateDialogSetting.
                    modeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            updateDialogSetting();
                        }
                    });
                }

                // The intent is limited to the power-saving package. It carries the command chosen
                // above and is sent whether or not the dialog was shown.
                final Intent intent = new Intent("intent.action.POWER_MODE_CHANGE_SERVICE");
                intent.putExtra("command", commandToService);
                intent.setPackage("com.iqoo.powersaving");
                context.startService(intent);

                // Status comes from the state before the click: "1" means this click turns the
                // mode on, and "0" means it turns it off.
                reportEvent("LowPowerModeSwitcher", "0", modeOn ? "0" : "1");
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When pending, the launch goes through the event bus as package, class and flags
                // in a Bundle. Otherwise the activity is started directly with entry_tab_index 1.
                // Both paths consume the long click by returning true.
                if (pending) {
                    notifyStateChanged();
                    Bundle data = new Bundle();
                    data.putString("pkgname", "com.iqoo.powersaving");
                    data.putString("classname", "com.iqoo.powersaving.PowerSavingManagerActivity");
                    data.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    LaunchFromKeyguardEvent launchEvent = new LaunchFromKeyguardEvent(
                            3, data);
                    EventBus.getDefault().send(launchEvent);
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(
                                "com.iqoo.powersaving",
                                "com.iqoo.powersaving.PowerSavingManagerActivity"));
                        intent.putExtra("entry_tab_index",
                                1);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                        notifyStateChanged();
                    } catch (Exception e) {
                        // A failed start is printed and swallowed, and the long-click event is
                        // still reported.
                        e.printStackTrace();
                    }
                    reportEvent("LowPowerModeSwitcher", "1", "1");
                }
                return true;
            }
        };
    }

    private boolean isEyeProtectionOpened() {
        // An unset value reads as 0, and only exactly 1 counts as opened.
        int result = Settings.Global.getInt(context.getContentResolver(), "low_power_mode_opened",
                0);
        UpSlideLog.logDebug("LowPowerModeSwitcher",
                "hasEyeProtectionOpened >>> result = " + result);
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    private class ModeObserver extends ContentObserver {

        public ModeObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // refreshState is posted to the base handler, so the icon and colour are updated on
            // that handler's thread whatever thread delivers the change.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshState();
                }
            });
        }
    }

    public void dismissDialog() {
        // Does nothing if no dialog has been created yet.
        if (modeDialog != null) {
            modeDialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return modeDialog != null && modeDialog.isShowing();
    }

    /**
     * Reports the current modeOn as "1" or "0" under the same ids MiniscreenSwitcher uses, with
     * only the tab name differing.
     */
    public final void onBusEvent(final CollectDataEvent data) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("option", "collectData");
        params.put("tab", "LowPowerModeSwitcher");
        params.put("status", modeOn ? "1" : "0");
        CollectDataHelper.getInstance(context).collect(
                "1063", "106346", params);
    }
}
