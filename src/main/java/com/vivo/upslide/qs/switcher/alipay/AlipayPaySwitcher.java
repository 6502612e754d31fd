/*
 * Provides a quick-settings tile that opens a payment app's barcode screen through
 * QuickPayManager, or offers to fetch that app from the store when it is missing. A tap or a long
 * press both run onSwitcherClicked, which either hands the work to the event bus while pending is
 * set or acts at once: startPayFunction leads to applyTextLayout when the package is installed,
 * showSecurityDialog when it is not. The dialog's OK button calls openAppStore, which sets
 * appStoreOpened; onPackageAdded later reads that flag to show a one-time toast and close the
 * dialog. securityDialog is shared by the dialog callbacks, onPackageAdded and
 * dismissSecurityDialog, and is nulled whenever the dialog is dismissed.
 */
package com.vivo.upslide.qs.switcher.alipay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.vivo.quickpaysdk.QuickPayManager;
import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.VHiddenAppHelper;

public class AlipayPaySwitcher extends BaseSwitcher {

    /**
     * Package name used for the hidden check, the installed check, the store URI and the match in
     * onPackageAdded.
     */
    private static final String PAY_PACKAGE = "com.eg.android.AlipayGphone";

    /**
     * Holds the install prompt built by showSecurityDialog; its dismiss listener resets it to
     * null, so a later click can build a new one.
     */
    private AlertDialog securityDialog = null;
    /**
     * Set only after a store launch succeeds and cleared when the package is seen added; it picks
     * the intent flags in openAppStore and gates the toast in onPackageAdded.
     */
    private boolean appStoreOpened = false;

    public AlipayPaySwitcher(Context context, int index, String spec) {
        super(context, index, spec);
    }

    @Override
    public void refreshState() {
        updateView();
    }

    @Override
    public void bindState() {
        // Only the plain icon is loaded; this tile has no separate normal or selected icons.
        normalIcon = null;
        icon = loadIcon("AlipayPaySwitcher", R.drawable.vivo_upslide_switcher_alipay_qrcode, icon);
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
            public void onClick(View v) {
                onSwitcherClicked();
            }
        };
    }

    @Override
    public void initData() {
        // A long press does the same as a tap and returns true so the event is consumed.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onSwitcherClicked();
                return true;
            }
        };
    }

    /**
     * A package hidden for the current user ends the click with a toast, before notifyStateChanged
     * or any report runs.
     */
    private void onSwitcherClicked() {
        if (VHiddenAppHelper.isHiddenApp(context, PAY_PACKAGE, UserHandle.myUserId())) {
            ToastHelper.showToast(context, R.string.vivo_uninstall_app_tip);
            return;
        }
        notifyStateChanged();
        if (DeviceUtils.isPackageInstalled(context, PAY_PACKAGE)) {
            startPayFunction();
        } else {
            // ask for download
            if (pending) {
                // While pending, the missing-app case is passed on as an alipay_pay event and
                // returns early, so no report is made for it.
                Bundle bundle = new Bundle();
                bundle.putString("name", "alipay_pay");
                LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, bundle);
                EventBus.getDefault().send(event);
                return;
            } else {
                showSecurityDialog();
            }
        }
        // Reached after a launch or after the prompt is shown; the hidden-app path and the pending
        // missing-app path return before it.
        reportEvent("AlipayPaySwitcher", "0", "1");
    }

    private void startPayFunction() {
        // Same split as the missing-app case: pending defers the launch as an alipay_pay_func
        // event, otherwise it starts now.
        if (pending) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "alipay_pay_func");
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, bundle);
            EventBus.getDefault().send(event);
        } else {
            applyTextLayout();
        }
    }

    public void applyTextLayout() {
        UpSlideLog.logDebug("AlipayPaySwitcher", "startFunction ALIPAY_BARCODE");
        try {
            // Any exception from the pay call is logged and swallowed, leaving the tile as it was.
            QuickPayManager.create(context).startFunction(-5, false);
        } catch (Exception e) {
            UpSlideLog.logWarn("AlipayPaySwitcher", "start pay service error : " + e);
        }
    }

    public void showSecurityDialog() {
        // Skips building while a prompt is already showing, so repeated taps do not stack dialogs.
        if (securityDialog == null || !securityDialog.isShowing()) {
            AlertDialog.Builder b = new AlertDialog.Builder(context, 51314692);
            b.setTitle(R.string.vivo_switcher_apn_security_dialog_title);
            b.setMessage(R.string.vivo_switcher_dialog_alipay_pay_message);
            b.setPositiveButton(R.string.vivo_upslide_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppStore();
                }
            });
            b.setNegativeButton(R.string.vivo_upslide_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the field here as well as in onDismiss lets the next click build a
                    // fresh dialog.
                    if (securityDialog != null) {
                        securityDialog.dismiss();
                        securityDialog = null;
                    }
                }
            });
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    securityDialog = null;
                }
            });
            securityDialog = b.create();
            // The window type is set before show() so the dialog window is added with the
            // keyguard-dialog type.
            securityDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            securityDialog.show();
        }
    }

    private void openAppStore() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + PAY_PACKAGE));
            // The first store launch uses CLEAR_TOP; after one has succeeded, SINGLE_TOP reuses a
            // store activity already on top instead of stacking another.
            if (!appStoreOpened) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            context.startActivity(intent);
            // Set only when startActivity did not throw, so a failed launch keeps the first-time
            // flags for the next try.
            appStoreOpened = true;
        } catch (Exception e) {
            UpSlideLog.logWarn("AlipayPaySwitcher", "start appStore " + PAY_PACKAGE + " error : " + e);
        }
    }

    /**
     * Runs on the calling thread; it sizes the icon to its intrinsic bounds and reapplies the
     * current text and colour through applyStyle.
     */
    private void updateView() {
        Drawable icon = this.icon;
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight());
        }
        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = textColor;
        style.icon = icon;
        applyStyle(style);
    }

    public void onPackageAdded(Intent intent) {
        Uri uri = intent.getData();
        // For a URI such as package:com.example.app the scheme-specific part is com.example.app.
        String packageName = uri.getSchemeSpecificPart();
        UpSlideLog.logInfo("AlipayPaySwitcher", "ACTION_PACKAGE_ADDED, packageName = " + packageName);
        // Only a matching package added after this tile opened the store triggers the toast;
        // clearing appStoreOpened makes it show once per store visit.
        if (appStoreOpened && PAY_PACKAGE.equals(packageName)) {
            Toast.makeText(context, R.string.vivo_switcher_alipaygphone_pay_available_toast, Toast.LENGTH_SHORT).show();
            appStoreOpened = false;
            if (securityDialog != null) {
                // dismiss() fires the dismiss listener, which nulls securityDialog.
                securityDialog.dismiss();
            }
        }
    }

    /**
     * Leaves nulling the field to the dismiss listener.
     */
    public void dismissSecurityDialog() {
        if (securityDialog != null) {
            securityDialog.dismiss();
        }
    }
}
