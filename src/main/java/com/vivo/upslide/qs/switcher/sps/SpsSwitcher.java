/*
 * Implements a quick-settings tile that starts a power-saving mode. It does this by sending a
 * start broadcast and starting a service in a fixed external package, optionally after a
 * confirmation dialog. A click is refused in lock-task mode (with a toast), while pending, and for
 * one second after a long click. Otherwise the secure setting super_remind decides whether to show
 * the dialog first. The dialog's checkbox drives remindSetting, which is written to that setting
 * only on confirm, so ticking it skips the dialog from then on. A long click opens an external
 * power-saving screen, and onSpsActionReceived and dismissDialog let outside code close the
 * dialog.
 */
package com.vivo.upslide.qs.switcher.sps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

public class SpsSwitcher extends BaseSwitcher {
    /**
     * True from a long click until a reset posted 1 s later, so the tap that ends a long press is
     * ignored.
     */
    private boolean longClicking;

    private ActivityManager activityManager;

    /**
     * Cached dialog; onDismiss sets it back to null, so the next click that needs it builds a
     * fresh one.
     */
    private AlertDialog confirmDialog;
    /**
     * Value to store in super_remind on confirm: 1 shows the dialog again, 0 skips it. It is the
     * inverse of the checkbox.
     */
    private int remindSetting;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public SpsSwitcher(Context context, int titleRes, String spec) {
        super(context, titleRes, spec);

        longClicking = false;
        remindSetting = 1;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();

        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void refreshState() {
        refreshIcon();
    }

    @Override
    public void bindState() {
        normalIcon = null;
        icon = loadIcon("SpsSwitcher", R.drawable.vivo_upslide_switcher_sps, icon);
        selectedIcon = null;
    }

    @Override
    public void initListeners() {
        bindState();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lock-task mode is checked before pending and long-click, so it takes priority
                // and shows a toast instead of silently returning.
                if (activityManager.isInLockTaskMode()) {

                    // The toast text depends on whether the navigation menu mode is enabled.
                    int toastResId = NavigationConfiguration.getInstance(context).isMenuModeEnabled()
                            ? R.string.vivo_upslide_exit_lock_task_toast_type_1
                            : R.string.vivo_upslide_exit_lock_task_toast_type_2;

                    ToastHelper.showToast(context, toastResId);

                } else if (pending) {
                    UpSlideLog.logDebug("SpsSwitcher", "Forbid on keyguard");
                } else if (longClicking) {
                    UpSlideLog.logInfo("SpsSwitcher", "click sps during long click, return");
                } else {

                    // Defaults to 1 when the setting is missing, so the first use always confirms.
                    int remindAgain = Settings.Secure
                            .getInt(context.getContentResolver(), "super_remind", 1);
                    UpSlideLog.logInfo("SpsSwitcher", "mSpsClickListener.onClick(), remind = " + remindAgain);

                    if (remindAgain == 1) {
                        // A dialog still referenced here is reused and shown again, not rebuilt.
                        if (confirmDialog == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, 51314692);
                            builder.setTitle(R.string.vivo_switcher_dialog_title_tips);

                            LayoutInflater inflater = LayoutInflater.from(context);
                            View contentView = inflater.inflate(R.layout.vivo_upslide_sps_dialog, null);

                            TextView tips = (TextView) contentView.findViewById(R.id.tv);
                            // Multi-display devices get their own tip text.
                            int tipStr = controller.isMultiDisplay() ? R.string.vivo_switcher_dialog_sps_tip_multidisplay
                                    : R.string.vivo_switcher_dialog_sps_tip2;
                            tips.setText(context.getResources().getText(tipStr));

                            CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.sps_tip);
                            // Seeds remindSetting from the checkbox's inflated state, so a
                            // pre-checked box already means "don't remind".
                            remindSetting = checkBox.isChecked() ? 0 : 1;

                            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton,
                                        boolean isChecked) {
                                    remindSetting = isChecked ? 0 : 1;
                                }
                            });

                            builder.setView(contentView);
                            builder.setPositiveButton(R.string.vivo_upslide_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The panel is collapsed before power saving is
                                            // started.
                                            stopSps();

                                            // Example: the box is ticked, so remindSetting is 0
                                            // and is stored; the next click reads 0 and takes the
                                            // direct path below without a dialog.
                                            Settings.Secure.putInt(
                                                    context.getContentResolver(),
                                                    "super_remind",
                                                    remindSetting);

                                            // The start sequence is a broadcast to any receiver
                                            // plus a service start limited to one package; the
                                            // no-dialog path below repeats it.
                                            Intent intent = new Intent(
                                                    "intent.action.super_power_save");
                                            intent.putExtra("sps_action", "start");
                                            context.sendBroadcast(intent);
                                            Intent serviceIntent = new Intent(
                                                    "intent.action.SUPER_POWER_SAVE_SERVICE");
                                            serviceIntent.putExtra("service_action", "start");
                                            serviceIntent
                                                    .setPackage("com.bbk.SuperPowerSave");

                                            context.startService(serviceIntent);

                                            if (confirmDialog == null) {
                                                UpSlideLog.logInfo("SpsSwitcher", "mAlertDialog is null");
                                            } else {
                                                confirmDialog.dismiss();
                                                confirmDialog = null;
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.vivo_upslide_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (confirmDialog == null) {
                                                UpSlideLog.logInfo("SpsSwitcher", "mAlertDialog is null");
                                            } else {
                                                // Cancelling writes nothing to super_remind, so the
                                                // checkbox only takes effect on confirm.
                                                prefsEditor.commit();

                                                confirmDialog.dismiss();
                                                confirmDialog = null;
                                            }

                                        }
                                    });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    if (confirmDialog == null) {
                                        UpSlideLog.logInfo("SpsSwitcher", "mAlertDialog is null");
                                    } else {
                                        prefsEditor.commit();

                                        confirmDialog.dismiss();
                                        confirmDialog = null;
                                    }
                                }
                            });
                            // Also covers dismissals from outside the button handlers, such as
                            // onSpsActionReceived, so the stale dialog is never reused.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    confirmDialog = null;
                                }
                            });
                            confirmDialog = builder.create();
                            confirmDialog.getWindow().setType(2009);
                        }

                        confirmDialog.show();

                        // Listeners are notified only on the dialog path; the direct path only
                        // starts power saving.
                        notifyStateChanged();
                    } else {
                        stopSps();
                        Intent intent = new Intent("intent.action.super_power_save");
                        intent.putExtra("sps_action", "start");
                        context.sendBroadcast(intent);

                        Intent serviceIntent = new Intent(
                                "intent.action.SUPER_POWER_SAVE_SERVICE");
                        serviceIntent.putExtra("service_action", "start");
                        serviceIntent.setPackage("com.bbk.SuperPowerSave");
                        context.startService(serviceIntent);
                    }
                    // Reported once for both paths, whether the dialog was shown or not.
                    reportEvent("SpsSwitcher", "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (pending) {
                    UpSlideLog.logDebug("SpsSwitcher", "Forbid on keyguard");
                    // Returning false while pending leaves the long press unconsumed.
                    return false;
                }

                try {
                    UpSlideLog.logInfo("SpsSwitcher", "mSpsLongClickListener");
                    // Set before starting the activity, and cleared in finally after 1000 ms even
                    // if startActivity throws.
                    longClicking = true;
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.iqoo.powersaving",
                            "com.iqoo.powersaving.PowerSavingManagerActivity"));
                    // Opens the external screen on its tab at index 1.
                    intent.putExtra("entry_tab_index", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    notifyStateChanged();

                    reportEvent("SpsSwitcher", "1", "1");
                } catch (Exception e) {
                    UpSlideLog.logError("SpsSwitcher", "mSpsLongClickListener, e = " + e);
                } finally {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            longClicking = false;
                        }
                    }, 1000);
                }

                return true;
            }
        };
    }

    /**
     * Redraws with the single static icon and text colour; the only state shown is the dim alpha
     * while pending.
     */
    private void refreshIcon() {
        Drawable localIcon = icon;
        if (localIcon != null) {
            localIcon.setBounds(0, 0, localIcon.getIntrinsicWidth(),
                    localIcon.getIntrinsicHeight());

            if (pending) {
                textView.setAlpha(0.3f);
            } else {
                textView.setAlpha(1.0f);
            }
        }

        SwitcherStyle state = new SwitcherStyle();
        state.text = textView.getText();
        state.color = textColor;
        state.icon = localIcon;
        applyStyle(state);
    }

    public void onSpsActionReceived(final Intent intent) {
        final String action = intent.getStringExtra("sps_action");
        // "entered" closes any open dialog, and onDismiss then clears the field; any other action
        // value, including a missing one, only refreshes the tile.
        if ("entered".equals(action)) {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        } else {
            refreshState();
        }
    }

    public void dismissDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Collapses the panel through controller; does nothing when there is no controller.
     */
    private void stopSps() {
        if (controller != null) {
            controller.collapsePanel();
        }
    }
}
