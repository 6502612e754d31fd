package com.vivo.upslide.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.StartIntentDismissKeyguardEvent;
import com.vivo.upslide.recents.events.EventBus;

import java.util.HashMap;

/**
 * Lazy singleton with no locking. The first context passed in is kept, and later contexts are
 * ignored.
 */
public class InstallationHelper {

    private Context context;
    private AlertDialog dialog = null;
    private boolean dismissKeyguard = false;
    private static InstallationHelper instance = null;

    public static InstallationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new InstallationHelper(context);
        }
        return instance;
    }

    private InstallationHelper(Context context) {
        this.context = context;
    }

    public void showUninstallDialog(final String pkgname, final boolean isSysApp, final String label) {
        showUninstallDialogEx(pkgname, isSysApp, label, false, false);
    }

    /**
     * A request made while a dialog is already showing is dropped. isSysApp takes precedence over
     * update: a system app points to app management, a non-system update to the store's update
     * text, and anything else to the store's install text.
     */
    public void showUninstallDialogEx(final String pkgname, final boolean isSysApp, final String label, final boolean update, boolean reportEnable) {
        UpSlideLog.logDebug("InstallationHelper", "showUninstallDialog, pkgname = " + pkgname + " isSysApp = " + isSysApp + " label = " + label + " update = " + update);
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        int msgId;
        if (!isSysApp && update) {
            msgId = R.string.vivo_shortcut_appstore_update_tip;
        } else if (isSysApp) {
            msgId = R.string.vivo_shortcut_appmanagement_install_tip;
        } else {
            msgId = R.string.vivo_shortcut_appstore_install_tip;
        }

        // A null or empty label is formatted as "" rather than as the text "null".
        String text = context.getResources().getString(msgId, TextUtils.isEmpty(label) ? "" : label);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 51314692);
        int title = R.string.vivo_shortcut_app_uninstall_title;
        int setPositiveButton;
        int setNegativeButton = R.string.vivo_upslide_cancel;
        builder.setTitle(title);
        builder.setMessage(text);
        if (!isSysApp && update) {
            setPositiveButton = R.string.vivo_shortcut_appstore_update_ok;
        } else if (isSysApp) {
            setPositiveButton = R.string.vivo_shortcut_appmanagement_install_ok;
        } else {
            setPositiveButton = R.string.vivo_shortcut_appstore_install_ok;
        }
        // reportEnable applies only to the non-system branch, and the report is sent after the
        // store start has been attempted.
        builder.setPositiveButton(setPositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isSysApp) {
                    jumpToSystemAppManager();
                } else {
                    jumpToAppStore(pkgname);
                    if (reportEnable) {
                        reportClick(update, pkgname);
                    }
                }
            }
        });

        builder.setNegativeButton(setNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });
        // Clearing the field here lets the next showUninstallDialogEx call show a new dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog = null;
            }
        });

        dialog = builder.create();
        // System window type, because the held context is not necessarily an Activity.
        if (null != dialog.getWindow()) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
        dialog.show();
    }

    /**
     * With dismissKeyguard set, the start is handed to EventBus as a
     * StartIntentDismissKeyguardEvent; otherwise it is started directly. Errors are only logged.
     */
    public void jumpToSystemAppManager() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.vivo.settings.VivoSubSettings"));
            intent.putExtra(":settings:show_fragment", "com.vivo.settings.applications.InternalAppsManagement");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (dismissKeyguard) {
                EventBus.getDefault().send(new StartIntentDismissKeyguardEvent(intent));
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            UpSlideLog.logWarn("InstallationHelper", "jumpToSystemAppManager error : " + e);
        }
    }

    private void jumpToAppStore(final String pkgname) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + pkgname));
            // Overseas, the market link is pinned to the Play Store package; elsewhere any market
            // handler can resolve it.
            if (SystemFeatures.isOverseas()) {
                intent.setPackage("com.android.vending");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (dismissKeyguard) {
                EventBus.getDefault().send(new StartIntentDismissKeyguardEvent(intent));
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            UpSlideLog.logWarn("InstallationHelper", "start appStore " + pkgname + " error : " + e);
        }
    }

    /**
     * The two event ids keep update clicks apart from download clicks.
     */
    private void reportClick(boolean update, String pkgname) {
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put("app", pkgname);
        if (update) {
            maps.put("click_update", "1");
            CollectDataHelper.getInstance(context).collect("1063", "1063113", maps);
        } else {
            maps.put("click_download", "1");
            CollectDataHelper.getInstance(context).collect("1063", "1063112", maps);
        }
    }

    /**
     * Does nothing when no dialog is held.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
