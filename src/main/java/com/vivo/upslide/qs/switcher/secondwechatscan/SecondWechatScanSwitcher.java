/*
 * Provides a quick-settings tile that starts a QuickPayManager scan function for the package in
 * PAY_PACKAGE, checking hidden state under the user id from DoubleAppUtils. A tap and a long press
 * both run onSwitcherClicked: a hidden package ends with a toast, an installed one goes through
 * startPayFunction, which defers to the event bus while pending is set, and a missing one gets an
 * install prompt unless one is already showing. The prompt's OK button calls openAppStore, which
 * sets appStoreOpened to choose later intent flags; updateView posts its drawing to handler.
 */
package com.vivo.upslide.qs.switcher.secondwechatscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.vivo.quickpaysdk.QuickPayManager;
import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.VHiddenAppHelper;

public class SecondWechatScanSwitcher extends BaseSwitcher {
    /**
     * Same package for the hidden check, the installed check and the store URI.
     */
    private static final String PAY_PACKAGE = "com.tencent.mm";

    private AlertDialog securityDialog = null;
    /**
     * Becomes true after the first successful store launch and from then on switches openAppStore
     * to SINGLE_TOP.
     */
    private boolean appStoreOpened = false;

    public SecondWechatScanSwitcher(Context context, int index, String spec) {
        super(context, index, spec);
    }

    @Override
    public void refreshState() {
        updateView();
    }

    @Override
    public void bindState() {
        normalIcon = null;
        icon = loadIcon("SWechatScanSwitcher", R.drawable.vivo_upslide_switcher_wechat_scan, icon);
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

    private void onSwitcherClicked() {
        // The package is checked under the user id from DoubleAppUtils.getDoubleAppUserIdValue();
        // if hidden there, the click ends with a toast and no report.
        if (VHiddenAppHelper.isHiddenApp(context, PAY_PACKAGE,
                DoubleAppUtils.getDoubleAppUserIdValue())) {
            ToastHelper.showToast(context, R.string.vivo_uninstall_app_tip);
            return;
        }
        notifyStateChanged();
        if (DeviceUtils.isPackageInstalled(context, PAY_PACKAGE)) {
            startPayFunction();
        } else {
            // A prompt that is already showing makes the click return at once, so no second dialog
            // is built and no report is made.
            if (null != securityDialog && securityDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder b = new AlertDialog.Builder(context, 51314692);
            b.setTitle(R.string.vivo_switcher_apn_security_dialog_title);
            b.setMessage(R.string.vivo_switcher_dialog_wechat_scan_message);
            b.setPositiveButton(R.string.vivo_upslide_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppStore();
                }
            });
            b.setNegativeButton(R.string.vivo_upslide_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nulling here and in onDismiss clears the reference, so the isShowing check
                    // above lets the next click build a new prompt.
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
        // Reported after a launch or after a new prompt; the hidden-app path and the
        // already-showing path return before it.
        reportEvent("SWechatScanSwitcher", "0", "1");
    }

    private void startPayFunction() {
        // While pending, the launch is sent as a swechat_scan_func event instead of running now.
        if (pending) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "swechat_scan_func");
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, bundle);
            EventBus.getDefault().send(event);
        } else {
            applyTextLayout();
        }
    }

    public void applyTextLayout() {
        UpSlideLog.logDebug("SWechatScanSwitcher", "startFunction WECHAT_SCAN");
        try {
            // Exceptions from the scan call are logged and dropped, leaving the tile unchanged.
            QuickPayManager.create(context).startFunction(5, true);
        } catch (Exception e) {
            UpSlideLog.logWarn("SWechatScanSwitcher", "start pay service error : " + e);
        }
    }

    private void openAppStore() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + PAY_PACKAGE));
            // The first store launch uses CLEAR_TOP; after one has succeeded, SINGLE_TOP reuses a
            // store activity already on top.
            if (!appStoreOpened) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            context.startActivity(intent);
            // Set only when startActivity did not throw, so a failed launch keeps the first-time
            // flags.
            appStoreOpened = true;
        } catch (Exception e) {
            UpSlideLog.logWarn("SWechatScanSwitcher", "start appStore " + PAY_PACKAGE + " error : " + e);
        }
    }

    private void updateView() {
        // The work is posted to handler, so it runs after this call returns and reads icon and
        // textColor as they are at that time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                textView.setTextColor(textColor);
                Drawable icon = SecondWechatScanSwitcher.this.icon;
                if (icon != null) {
                    icon.setBounds(0, 0, icon.getIntrinsicHeight(),
                            icon.getIntrinsicHeight());
                    // The sized icon is placed above the text as the top compound drawable before
                    // applyStyle runs.
                    textView.setCompoundDrawables(null, icon, null, null);
                }
                SwitcherStyle style = new SwitcherStyle();
                style.text = textView.getText();
                style.color = textColor;
                style.icon = icon;
                applyStyle(style);
            }
        });
    }
}
