/*
 * Runs a quick-settings tile for a night mode whose state is the system setting
 * "vivo_nightmode_used", where 1 means on and any other value, including the -2 default for a
 * missing entry, means off. Taps and FineTuningNightModeEvent both go through toggleNightMode.
 * That method ignores input while an animation plays, plays the enter or exit Lottie composition,
 * and switches the mode through NightModeController. When the controller reports a whole theme,
 * turning night mode on first asks for confirmation in a dialog. A ContentObserver on the setting
 * repaints the tile through updateState, which also stores the state in the controller and posts a
 * NightModeEvent. initListeners must run before any toggle, because it creates nightModeController
 * and starts loading the compositions.
 */
package com.vivo.upslide.qs.switcher.nightmode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.FineTuningNightModeEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.event.NightModeEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.RecentTaskUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

import vivo.app.nightmode.NightModeController;

public class NightModeSwitcher extends BaseSwitcher {
    private static final String TAG = "NightModeSwitcher";

    /**
     * Assigned in initListeners; toggleNightMode and the dialog's positive button need it.
     */
    private NightModeController nightModeController;
    private ContentObserver nightModeObserver;
    /**
     * Holds the most recent confirmation dialog. It is not cleared on dismiss, so isDialogShowing
     * also checks isShowing.
     */
    private AlertDialog dialog;


    public NightModeSwitcher(Context context, int titleRes, String key) {
        super(context, titleRes, key);
    }

    @Override
    public void initListeners() {
        nightModeController = NightModeController.getInstance();
        bindState();
        loadAnimations();
        // onChange posts again to handler, then runs refreshState before setDarkMode. updateState
        // stores the fresh value with setNightModeUsed first, so isNightModeUsed already reflects
        // the new setting.
        nightModeObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                UpSlideLog.logDebug(TAG, "night mode state has changed!");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                        if(null != controller) {
                            controller.setDarkMode(controller.isNightModeUsed());
                        }
                    }
                });
            }
        };
        // notifyForDescendants is false, so only changes to this exact setting URI trigger the
        // observer.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("vivo_nightmode_used"), false, nightModeObserver);
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNightMode(false);
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
				// Unlike the NFC tile, notifyStateChanged and the report run before the launch on
				// both branches, even if the launch later fails.
				notifyStateChanged();
                UpSlideLog.logDebug(TAG, "mNightModeSwitcher long click");
                reportEvent(TAG, "1", "1");
                if (pending) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "vivo.intent.action.InvertedMode");
                    bundle.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, bundle);
                    EventBus.getDefault().send(event);
                } else {
					try {
						Intent intent = new Intent("vivo.intent.action.InvertedMode");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Limits resolution to the settings package. The pending Bundle path
						// carries no package restriction.
						intent.setPackage("com.android.settings");
						context.startActivity(intent);
					} catch (Exception e) {
						UpSlideLog.logError(TAG, "mNightModeLongClickListener, e = " + e);
					}
                }
                return true;
            }
        };
    }

    @Override
    public void refreshState() {
        updateState();
    }

    @Override
    public void bindState() {
        normalIcon = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_nightmode_on);
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_nightmode_off, icon);
        selectedIcon = null;
    }

    public void loadAnimations() {
        tabName = "anim_night_mode_switcher_on.json";
        opName = "anim_night_mode_switcher_off.json";
        enterAnimator = animationLoader.loadAnimation(tabName);
        // Compositions load asynchronously: enterComposition and exitComposition stay unset until
        // each listener fires, and each listener removes itself after its first result.
        enterAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
                enterComposition = result;
                enterAnimator.removeListener(this);
            }
        });

        exitAnimator = animationLoader.loadAnimation(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
                exitComposition = result;
                exitAnimator.removeListener(this);
            }
        });
    }

    public final void onBusEvent(FineTuningNightModeEvent fineTuningNightModeEvent) {
        toggleNightMode(true);
    }

    private void toggleNightMode(boolean isFineTuning) {
        if (!isAnimating()) {
            // A missing setting reads as -2, which is not 1, so the tile treats it as off and the
            // next tap turns night mode on.
            boolean on = Settings.System.getInt(context.getContentResolver(), "vivo_nightmode_used", -2) == 1;
            if (on) {
                UpSlideLog.logDebug(TAG, "close nightmode");
                playAnimation(false, exitComposition);
                nightModeController.switchNightMode(context, false);
                // Fine-tuning toggles are reported through reportClick, and taps through
                // reportEvent. In both cases the last argument is the new state.
                if (isFineTuning) {
                    reportClick("0");
                } else {
                    reportEvent(TAG, "0", "0");
                }
            } else {
                UpSlideLog.logDebug(TAG, "open nightmode");
                // For a whole theme, nothing is switched or animated here: only the dialog's
                // positive button turns night mode on, and cancel leaves it off.
                if (controller.isWholeTheme()) {
                    notifyStateChanged();
                    showConfirmDialog();
                } else {
                    playAnimation(true, enterComposition);
                    nightModeController.switchNightMode(context, true);
                    if (isFineTuning) {
                        reportClick("1");
                    } else {
                        reportEvent(TAG, "0", "1");
                    }
                }
            }
        } else {
            UpSlideLog.logDebug(TAG, "Click during Animation running, return");
        }
    }

    private void reportClick(String switchedStatus) {
        HashMap<String, String> map = new HashMap<>();
        map.put("longpress_brightness_mode_click", "1");
        map.put("sw_st", switchedStatus);
        // Records the package in the foreground at the moment of the fine-tuning toggle.
        map.put("package_name", RecentTaskUtils.getTopPackageName(context));
        CollectDataHelper.getInstance(context).collect("1063", "1063143", map);
    }

    private void updateState() {
        boolean isEnable = Settings.System.getInt(context.getContentResolver(), "vivo_nightmode_used", -2) == 1;
        // Stored before the style is applied and the event is posted, so readers of the controller
        // and NightModeEvent listeners see the same value as the tile.
        controller.setNightModeUsed(isEnable);
        UpSlideLog.logInfo(TAG, "update Switcher_" + context.getResources().getString(titleRes) + ", state is " + isEnable);
        // Unlike the NFC tile, no alpha is reset here; only the bounds are set to the drawable's
        // intrinsic size.
        final Drawable icon = isEnable ?
                normalIcon : this.icon;
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        SwitcherStyle style = new SwitcherStyle();
        style.color = isEnable ?
                activeColor : textColor;
        style.text = textView.getText();
        style.icon = icon;
        applyStyle(style);

        EventBus bus = EventBus.getDefault();
        NightModeEvent event = new NightModeEvent(isEnable);
        bus.post(event);
    }

    private void showConfirmDialog() {
        String warnName = context.getResources().getString(R.string.vivo_switcher_nightmode);
        String title = context.getResources().getString(R.string.vivo_switcher_nightmode_dialog_title, warnName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(R.string.vivo_switcher_nightmode_dialog_message);
        builder.setPositiveButton(R.string.vivo_switcher_zen_mode_prompt_dialog_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming switches night mode on without playing the enter animation that the
                // direct path uses.
                nightModeController.switchNightMode(context, true);
                reportEvent(TAG, "0", "1");
            }
        });
        builder.setNegativeButton(R.string.vivo_upslide_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog = builder.create();
        // Keyguard dialog window type
        dialog.getWindow().setType(2009);
        dialog.show();
        showUpslideDialog();
        // Registered after show, so updateDialogSetting runs on any dismissal: confirm, cancel, or
        // dismissDialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateDialogSetting();
            }
        });
    }

    public void dismissDialog() {
        // dialog is only created by showConfirmDialog, so it is null until the first confirmation
        // has been shown.
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

}
