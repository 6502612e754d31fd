/*
 * Provides a quick-settings tile that opens WeChat's scan feature. A click and a long click both
 * run launchWechatScan. That method either starts the scan through QuickPayManager, hands off to a
 * keyguard launch event when pending is set, or offers an install dialog that opens the market
 * page. The dialog field and the appStoreOpened flag are shared by the dialog callbacks,
 * openAppStore and onPackageAdded. Installing the package after visiting the market therefore
 * shows a toast and closes any open dialog.
 */
package com.vivo.upslide.qs.switcher.wechatscan2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;

import com.vivo.quickpaysdk.QuickPayManager;
import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.VHiddenAppHelper;
import com.vivo.upslide.utils.UpSlideLog;

public class WechatScanSwitcher extends BaseSwitcher {

    private static final String NAME = "WechatScanSwitcher";
    /**
     * Despite its name, this holds the package name that onPackageAdded compares against the newly
     * installed package.
     */
    private static final String APP_STORE = "com.tencent.mm";

    /**
     * Non-null only while an install dialog exists. The dismiss listener and the Cancel handler
     * both clear it, so showInstallDialog can build a new one.
     */
    private AlertDialog dialog = null;
    /**
     * Set after the market page was started without an exception. It picks the intent flags in
     * openAppStore and gates the toast in onPackageAdded.
     */
    private boolean appStoreOpened = false;

    public WechatScanSwitcher(Context context, int index, String plugin) {
        super(context, index, plugin);
    }

    @Override
    public void refreshState() {
        applyDisplayState();
    }

    @Override
    public void bindState() {
        // Only the single plain icon is ever drawn here (see applyDisplayState), so normalIcon and
        // selectedIcon stay null.
        this.normalIcon = null;
        this.icon = loadIcon(NAME, R.drawable.vivo_upslide_switcher_wechat_scan, this.icon);
        this.selectedIcon = null;
    }

    @Override
    public void initListeners() {
        // Only reloads the icon; the click and long-click listeners are assigned in initViews and
        // initData.
        bindState();
    }

    @Override
    public void initViews() {
        // The long click set in initData runs the same launch, so both gestures behave
        // identically.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchWechatScan();
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchWechatScan();
                return true;
            }
        };
    }

    /**
     * A hidden WeChat shows a toast and nothing else runs. Otherwise the state change is announced
     * first. An installed app starts the scan. A pending tile without the app sends a keyguard
     * event named wechat_scan and returns before reporting. Any other case shows the install
     * dialog. reportEvent therefore runs only on the installed and dialog paths.
     */
    private void launchWechatScan() {
        if (VHiddenAppHelper.isHiddenApp(context, "com.tencent.mm", UserHandle.myUserId())) {
            ToastHelper.showToast(context, R.string.vivo_uninstall_app_tip);
        } else {
            notifyStateChanged();
            if (DeviceUtils.isPackageInstalled(context, "com.tencent.mm")) {
                launchWechatScanFunction();
            } else if (pending) {
                Bundle args = new Bundle();
                args.putString("name", "wechat_scan");
                LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, args);
                EventBus.getDefault().send(event);
                return;
            } else {
                showInstallDialog();
            }
            reportEvent(NAME, "0", "1");
        }
    }

    private void launchWechatScanFunction() {
        // When pending, the scan request travels in a keyguard launch event named wechat_scan_func
        // instead of being started here.
        if (pending) {
            Bundle args = new Bundle();
            args.putString("name", "wechat_scan_func");
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, args);
            EventBus.getDefault().send(event);
        } else {
            applyTextLayout();
        }
    }

    /**
     * Any exception from creating the manager or starting the function is logged and swallowed, so
     * a failed launch shows nothing to the user.
     */
    public void applyTextLayout() {
        UpSlideLog.logDebug(NAME, "startFunction WECHAT_SCAN");
        try {
            Context c = context;
            QuickPayManager quickPayManager = QuickPayManager.create(c);
            quickPayManager.startFunction(5, false);
        } catch (Exception e) {
            UpSlideLog.logWarn(NAME, "start pay service error : " + e);
        }
    }

    public void showInstallDialog() {
        // A second tap while the dialog is showing does nothing. A dialog that exists but is not
        // showing is replaced by a new one.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(context, 51314692);
            builder.setTitle(R.string.vivo_switcher_apn_security_dialog_title);
            builder.setMessage(R.string.vivo_switcher_dialog_wechat_scan_message);
            builder.setPositiveButton(R.string.vivo_upslide_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppStore();
                        }
                    });
            builder.setNegativeButton(R.string.vivo_upslide_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing also triggers the dismiss listener, which nulls the field
                            // too, so the field ends up null on either path.
                            if (WechatScanSwitcher.this.dialog != null) {
                                WechatScanSwitcher.this.dialog.dismiss();
                                WechatScanSwitcher.this.dialog = null;
                            }
                        }
                    });
            // Every dismissal, including Back and the positive button, resets dialog to null so
            // the next tap builds a fresh dialog.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface d) {
                            dialog = null;
                        }
                    });
            dialog = builder.create();
            // keyguard dialog window type, so the dialog shows above the lock screen
            dialog.getWindow().setType(2009);
            dialog.show();
        }
    }

    private void openAppStore() {
        try {
            Intent appStoreIntent = new Intent();
            appStoreIntent.setAction("android.intent.action.VIEW");
            appStoreIntent.setData(Uri.parse("market://details?id=" + "com.tencent.mm"));
            // The first launch and later launches use different flag sets, selected by whether the
            // market was opened before.
            if (!appStoreOpened) {
                appStoreIntent.addFlags(335544320);
            } else {
                appStoreIntent.addFlags(805306368);
            }
            context.startActivity(appStoreIntent);
            // Reached only after startActivity returns without an exception. A failed start leaves
            // the flag false, so onPackageAdded will show no toast.
            appStoreOpened = true;
        } catch (Exception e) {
            UpSlideLog.logWarn(NAME, "start appStore " + "com.tencent.mm" + " error : " + e);
        }
    }

    private void applyDisplayState() {
        // The icon is sized to its intrinsic bounds. A null icon is still passed to applyStyle
        // without bounds.
        Drawable iconDrawable = this.icon;
        if (iconDrawable != null) {
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(),
                    iconDrawable.getIntrinsicHeight());
        }

        BaseSwitcher.SwitcherStyle switcherStyle = new BaseSwitcher.SwitcherStyle();
        switcherStyle.text = textView.getText();
        switcherStyle.color = textColor;
        switcherStyle.icon = iconDrawable;

        applyStyle(switcherStyle);
    }

    public void onPackageAdded(Intent intent) {
        // getSchemeSpecificPart turns a package URI such as package:com.tencent.mm into the bare
        // package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        UpSlideLog.logInfo(NAME, "ACTION_PACKAGE_ADDED, packageName = " + packageName);
        // Fires only when this tile opened the market and the matching package arrives. An install
        // started from elsewhere stays silent, and the flag is reset so the toast appears once.
        if (appStoreOpened && APP_STORE.equals(packageName)) {
            ToastHelper.showToast(context, R.string.vivo_switcher_wechat_scan_available_toast);
            appStoreOpened = false;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            // The field itself is cleared by the dismiss listener, not here.
            dialog.dismiss();
        }
    }
}
