/*
 * Shows one-time navigation tips: a switch-gesture tip dialog, a first-launch dialog that opens a
 * gesture demo, and an upgrade dialog with a notification, both leading to navigation settings.
 * The first-launch and upgrade paths share the "first_launch_1" flag in device-protected
 * preferences, and each path clears it once it runs. If the device is not provisioned at
 * construction, a content observer waits for the provisioned setting to change and then shows the
 * first-launch dialog. Otherwise showUpgradeDialogIfNeeded is the entry point. Dialog work from
 * both paths is posted to a main-looper handler with a 400 ms delay.
 */
package com.vivo.upslide.navigation;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.SwitcherOrderManager;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

public class GestureTipManager {

    private Context context;
    private NavigationConfiguration navSettings;
    /**
     * Backed by device-protected storage, so the one-shot first_launch_1 flag can be read before
     * the user unlocks the device.
     */
    private SharedPreferences prefs;

    /**
     * Non-null only while the switch-gesture tip exists; the dismiss listener resets it, which
     * keeps a second copy from being stacked on top.
     */
    private AlertDialog gestureTipDialog;
    private AlertDialog tipDialog;

    /**
     * Captured once, at construction, from whether switchers have been shown; it only gates the
     * upgrade dialog and notification.
     */
    private boolean gestureEnabled;
    private boolean deviceProvisioned;
    /**
     * True only if, at construction, the device was provisioned, has a gesture bar and is not an
     * overseas build; it is never updated afterwards.
     */
    private boolean showUpgradeTip;

    /**
     * Main-looper handler, so the observer callback and the delayed runnables run on the UI thread
     * where the dialogs are built.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver deviceProvisionedObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Re-reads the setting, because the change callback alone doesn't say which way the
            // value went.
            deviceProvisioned = isDeviceProvisioned();
            // The flag defaults to true, so the dialog appears on the first provisioning change
            // only; overseas builds never get it.
            if (deviceProvisioned && !SystemFeatures.isOverseas()
                    && prefs.getBoolean("first_launch_1", true)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFirstLaunchDialog();
                        // Written even when showFirstLaunchDialog returns early in factory or CTS
                        // mode, so the dialog is not retried later.
                        prefs.edit().putBoolean("first_launch_1", false).apply();
                    }
                }, 400);
            }
        }
    };

    public GestureTipManager(Context context) {
        this.context = context;
        this.navSettings = NavigationConfiguration.getInstance(context);
        Context protectedContext = context.createDeviceProtectedStorageContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(protectedContext);
        this.gestureEnabled = SwitcherOrderManager.getInstance(
                this.context).hasShowedSwitchers();
        this.deviceProvisioned = isDeviceProvisioned();
        // Upgrade tips are meant for devices already set up at construction; devices still being
        // provisioned take the first-launch path instead.
        this.showUpgradeTip = this.deviceProvisioned
                && SystemFeatures.hasGestureBar() && !SystemFeatures.isOverseas();
        if (!deviceProvisioned) {
            // Wait for the device to be provisioned before showing the first launch dialog.
            this.context.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED),
                    false, deviceProvisionedObserver);
        }
    }

    /**
     * A missing setting reads as 0, which counts as not provisioned.
     */
    private boolean isDeviceProvisioned() {
        return SettingsUtils.GlobalSettings.getInt(
                context, Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    public void showGestureTipDialog() {
        // Shows only when no tip dialog already exists and the configuration still reports the tip
        // as pending.
        if (gestureTipDialog == null && navSettings.shouldShowSwitchGestureTip()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.vivo_navigation_new_switch_gestrue_title)
                    .setMessage(R.string.vivo_navigation_new_switch_gestrue_tip)
                    .setView(R.layout.vivo_nav_switch_gesture_dialog)
                    .setNegativeButton(R.string.vivo_navigation_new_gestrue_tip_ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            gestureTipDialog = null;
                        }
                    });
            gestureTipDialog = builder.create();
            // A system window type is set because the context here need not be an activity; the
            // keyguard dialog type also lets it sit with the lock screen layer.
            gestureTipDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            gestureTipDialog.show();
            // Marks the tip as consumed as soon as it is shown, so it is not offered again even if
            // the user dismisses it at once.
            navSettings.dismissSwitchGestureTip(context);
        }
    }

    /**
     * Dismisses only dialogs that are currently showing and drops their references; a dialog that
     * exists but is hidden keeps its reference.
     */
    public void dismissDialogs() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        if (gestureTipDialog != null && gestureTipDialog.isShowing()) {
            gestureTipDialog.dismiss();
            gestureTipDialog = null;
        }
    }

    private void openNavigationSettings() {
        // Resolved implicitly by action string; the page extra of 1 is passed to the settings
        // screen as is.
        Intent intent = new Intent("com.vivo.systemui.navigation.settings"
                + ".NavigationSettingsActivity");
        intent.putExtra("page", 1);
        // NEW_TASK is required to start an activity from a non-activity context, and the settings
        // screen is kept out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // If no activity matches or the start fails, the error is logged and otherwise ignored.
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            UpSlideLog.logWarn("NavigationGestureTip", "Start activity error: " + ex.toString());
        }
    }

    private void showFirstLaunchDialog() {
        // Returns early in factory mode or when the CTS adb property is "yes", so those runs never
        // see a blocking dialog.
        String factoryMode = SystemProperties.get("persist.sys.factory.mode");
        if ("yes".equals(factoryMode)) {
            UpSlideLog.logDebug("NavigationGestureTip", "In factory mode, should not show dialog.");
            return;
        }
        String testingDebugEnable = SystemProperties.get("persist.vivo.cts.adb.enable");
        if ("yes".equals(testingDebugEnable)) {
            UpSlideLog.logDebug(
                    "NavigationGestureTip", "CTS testing, should not show dialog.");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.vivo_navigation_first_launch_dialog_tip).setPositiveButton(
                R.string.vivo_navigation_first_launch_dialog_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent();
                        // Explicit component inside systemui, so no intent resolution by action
                        // takes place.
                        intent.setComponent(new ComponentName("com.android.systemui",
                                "com.vivo.systemui.navigation.settings"
                                        + ".export.IndicatorDemoActivity"));
                        Bundle bundle = new Bundle();
                        NavigationConfiguration config = NavigationConfiguration.
                                getInstance(context);
                        // Mode 0 when gesture navigation is the default, otherwise 1; it is sent
                        // together with the default key order "recent;home;back".
                        int defaultMode = config.isGestureNavDefault() ? 0 : 1;
                        bundle.putInt("mode", defaultMode);
                        bundle.putString("order", "recent;home;back");
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            UpSlideLog.logWarn("NavigationGestureTip",
                                    "Start activity error: " + e.toString());
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        // Neither back nor an outside touch closes it, so the only way out is the button, which
        // launches the demo.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showUpgradeDialogIfNeeded() {
        // Runs at most once: the flag is cleared even when gestureEnabled is false and nothing is
        // shown.
        if (showUpgradeTip && prefs.getBoolean("first_launch_1", true)) {
            if (gestureEnabled) {
                // Dialog and notification are posted together, 400 ms later, on the main handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showUpgradeDialog();
                        sendFirstLaunchNotification();
                    }
                }, 400);
            }
            prefs.edit().putBoolean("first_launch_1", false).apply();
        }
    }

    private void showUpgradeDialog() {
        UpSlideLog.logDebug("NavigationGestureTip", "showNavigationGestureDialogWhenUpgrade");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The negative button only closes the dialog; the positive one opens navigation settings.
        builder.setMessage(R.string.vivo_navigation_upgrade_dialog_tip)
                .setNegativeButton(R.string.vivo_navigation_new_gestrue_tip_ok, null)
                .setPositiveButton(R.string.vivo_navigation_upgrade_dialog_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Enter navigation bar settings
                                openNavigationSettings();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void sendFirstLaunchNotification() {
        // Send notification that opens the navigation bar settings
        UpSlideLog.logDebug("NavigationGestureTip", "sendFirstLaunchNotification");
        // Creating an existing channel again with the same ID does not add a duplicate, so calling
        // this more than once is harmless.
        String channelID = "1000";
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelID, "navigation",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
        Intent intent = new Intent("com.vivo.systemui.navigation.settings."
                + "NavigationSettingsActivity");
        // Tapping the notification fires this pending intent, which opens the same settings screen
        // as the dialog button.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(context, channelID);
        Bundle bundle = new Bundle();
        // The navigation-settings icon resource rides along in the extras under this key.
        bundle.putInt("vivo.summaryIconRes",
                R.drawable.vivo_upslide_navigation_settings_icon);
        Notification notification = builder
                .setContentTitle(
                        context.getString(R.string.vivo_navigation_upgrade_notification_title))
                .setContentText(
                        context.getString(R.string.vivo_navigation_upgrade_notification_content))
                .setAutoCancel(true).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.vivo_navigation_first_launch_notification)
                .setExtras(bundle)
                .build();

        // Fixed id 1111: a later call replaces this notification rather than adding a second one.
        notificationManager.notify(1111, notification);
    }
}
