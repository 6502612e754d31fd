/*
 * Tracks the system screen-pinning setting and offers the dialog that pins a task. The constructor
 * reads the lock_to_app_enabled and close_screen_pinning_when_exit settings and registers an
 * observer, so lockEnabled follows later changes; when pinning is switched off while a task is
 * pinned, the observer stops lock task mode. The dialog lets the user confirm pinning and choose
 * whether leaving should switch pinning off, which disableLockToApp later applies.
 */
package com.vivo.upslide.recents.misc;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.utils.UpSlideLog;

public class ScreenPinningHelper {
    private Context context;
    private boolean lockEnabled = false;
    private ContentResolver resolver;
    /**
     * Mirrors close_screen_pinning_when_exit == 1; it is updated by the dialog checkbox, not by
     * the observer.
     */
    private boolean closeOnExit = false;
    private AlertDialog dialog;

    /**
     * Runs on each change to lock_to_app_enabled, including writes made by disableLockToApp, so
     * turning the setting off also ends any active lock task.
     */
    private ContentObserver lockObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            UpSlideLog.logDebug("ScreenPinningHelper", "LOCK_TO_APP_ENABLED changed");
            refreshLockState(context);
            exitLockTaskIfNeeded();
        }
    };

    public ScreenPinningHelper(Context context) {
        this.context = context;

        refreshLockState(context);
        resolver = this.context.getContentResolver();
        closeOnExit = Settings.System.getInt(resolver, "close_screen_pinning_when_exit", 0) == 1;
        this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("lock_to_app_enabled"), true, lockObserver);
    }

    public boolean isLockEnabled() {
        return lockEnabled;
    }

    private void refreshLockState(Context context) {
        // Any nonzero value counts as enabled; the lookup goes through the shared
        // SystemServicesProxy from RecentsManager.
        lockEnabled =  RecentsManager.getLaunchStateHelper().getSystemSettingInt(context, "lock_to_app_enabled") != 0;
    }

    public void exitLockTaskIfNeeded() {
        SystemServicesProxy systemServicesProxy = RecentsManager.getLaunchStateHelper();
        // Only acts when the setting is off but the device is still in lock task mode, so pinning
        // is left alone while it is allowed.
        if (!lockEnabled && systemServicesProxy.isInLockTaskMode()) {
            systemServicesProxy.stopLockTaskMode();
        }
    }

    public boolean isLockTaskActive() {
        // True only when pinning is enabled in settings and the proxy confirms lock task mode; a
        // null proxy yields false.
        if (lockEnabled) {
            SystemServicesProxy systemServicesProxy = RecentsManager.getLaunchStateHelper();
            if (systemServicesProxy != null && systemServicesProxy.isInLockTaskMode()) {
                return true;
            }
        }
        return false;
    }

    public void disableLockToApp() {
        // Both flags are required. The write is seen by lockObserver, which then refreshes
        // lockEnabled to false and stops lock task mode.
        if (closeOnExit && lockEnabled) {
            Settings.System.putInt(context.getContentResolver(), "lock_to_app_enabled", 0);
        }
    }

    public void showExitDialog(final int taskId) {
        // Closes any showing dialog first, so at most one is on screen.
        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 51314692);
        builder.setTitle(context.getResources().getString(R.string.vivo_upslide_lock_task_dialog_title));
        View layout = LayoutInflater.from(context).inflate(R.layout.vivo_upslide_screen_pinning_dialog, null);
        TextView titleView = layout.findViewById(R.id.tv_pinning);
        // The tip text depends on whether navigation is in standard mode.
        int tipId = NavigationConfiguration.getInstance(context).isStandardMode()
                ? R.string.vivo_upslide_exit_lock_task_tip_type_1
                : R.string.vivo_upslide_exit_lock_task_tip_type_2;
        titleView.setText(context.getResources().getText(tipId));

        CheckBox tipBox = layout.findViewById(R.id.pinning_tip);
        tipBox.setChecked(closeOnExit);
        // Each toggle updates closeOnExit and persists it right away, even if the dialog is then
        // cancelled.
        tipBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                closeOnExit = isChecked;
                Settings.System.putInt(resolver, "close_screen_pinning_when_exit",
                        closeOnExit ? 1 : 0);
            }
        });

        builder.setView(layout);
        builder.setPositiveButton(context.getResources().getString(R.string.vivo_upslide_lock_task_dialog_positive),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming pins taskId; cancelling does nothing beyond closing the dialog.
                RecentsManager.getLaunchStateHelper().startLockTaskMode(taskId);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.vivo_upslide_lock_task_dialog_negative),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the field on any dismissal, including back or outside taps, so
                // dismissDialog sees no stale dialog.
                ScreenPinningHelper.this.dialog = null;
            }
        });

        dialog = builder.create();
        // The window type is set before show(), because the window is added with its type at that
        // point.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
