/*
 * Quick-settings tile that opens a payment function of the com.tencent.mm package, or offers to
 * install that package when it is missing. Tap and long press share onPayClicked. A hidden app
 * only gets a toast. An installed app gets a LaunchFromKeyguardEvent when pending, or a
 * QuickPayManager call otherwise. A missing app gets an install event when pending, or a
 * keyguard-type dialog whose OK opens the app market. marketVisited links openAppStore to
 * onPackageAdded, which shows a toast and closes the dialog once the package arrives.
 */
package com.vivo.upslide.qs.switcher.wechatpay2;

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

public class WechatPaySwitcher extends BaseSwitcher {
    /**
     * Holds the install dialog while it exists. It is set to null on dismiss or cancel so that
     * showInstallDialog can build a new one.
     */
    private AlertDialog dialog = null;

    /**
     * Set after a successful market launch and cleared when the package is installed. It selects
     * the market intent flags and gates the install toast.
     */
    private boolean marketVisited = false;

    public WechatPaySwitcher(Context context, int position, String spec) {
        super(context, position, spec);
    }

    @Override
    public void refreshState() {
        buildState();
    }

    @Override
    public void bindState() {
        this.normalIcon = null;
        this.icon = loadIcon("WechatPaySwitcher",
                R.drawable.vivo_upslide_switcher_wechat_qrcode, this.icon);
        this.selectedIcon = null;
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
                onPayClicked();
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onPayClicked();
                return true;
            }
        };
    }

    private void onPayClicked() {
        // Checked first, so a hidden copy of the package produces only a toast, with no state
        // change, launch or report.
        if (VHiddenAppHelper.isHiddenApp(context, "com.tencent.mm",
                UserHandle.myUserId())) {
            ToastHelper.showToast(context, R.string.vivo_uninstall_app_tip);
        } else {
            notifyStateChanged();
            if (DeviceUtils.isPackageInstalled(context, "com.tencent.mm")) {
                startPayFunction();
            } else {
                // On the pending path the install prompt is delegated by event and the method
                // returns early, so this case is not reported. The dialog is shown only when not
                // pending.
                if (pending) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "wechat_pay");
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, bundle);
                    EventBus.getDefault().send(event);
                    return;
                }
                showInstallDialog();
            }
            reportEvent("WechatPaySwitcher", "0", "1");
        }
    }

    private void startPayFunction() {
        // Pending sends event code 6 named wechat_pay_func. The install case uses the same code,
        // so the two are told apart only by the name string.
        if (pending) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "wechat_pay_func");
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, bundle);
            EventBus.getDefault().send(event);
        } else {
            applyTextLayout();
        }
    }

    public void applyTextLayout() {
        UpSlideLog.logDebug("WechatPaySwitcher", "startFunction WECHAT_BARCODE");
        try {
            // Failures from the payment SDK, including creating the manager, are logged as
            // warnings instead of propagating to the click handler.
            QuickPayManager.create(context).startFunction(-10, false);
        } catch (Exception e) {
            UpSlideLog.logWarn("WechatPaySwitcher", "start pay service error : " + e);
        }
    }

    public void showInstallDialog() {
        // A dialog that is already showing is not rebuilt, so repeated taps leave only one dialog
        // on screen.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(context, 51314692);
            builder.setTitle(R.string.vivo_switcher_apn_security_dialog_title);
            builder.setMessage(R.string.vivo_switcher_dialog_wechat_pay_message);
            builder.setPositiveButton(R.string.vivo_upslide_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppStore();
                        }
                    });
            builder.setNegativeButton(R.string.vivo_upslide_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (WechatPaySwitcher.this.dialog != null) {
                                WechatPaySwitcher.this.dialog.dismiss();
                                WechatPaySwitcher.this.dialog = null;
                            }
                        }
                    });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WechatPaySwitcher.this.dialog = null;
                }
            });
            dialog = builder.create();
            // The window type is set before show() so the dialog can appear over the keyguard. The
            // window comes from create(), so this call must follow it.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void openAppStore() {
        final String WECHAT = "com.tencent.mm";
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + WECHAT));
                // The first market visit clears any activities above the target in its task. Later
                // visits reuse a target already on top instead of stacking another. For example,
                // tapping OK twice gives CLEAR_TOP and then SINGLE_TOP.
                if (!marketVisited) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                context.startActivity(intent);
                marketVisited = true;
            } catch (Exception e) {
                UpSlideLog.logWarn("WechatPaySwitcher", "start appStore " + WECHAT + " error : " + e);
            }
    }

    private void buildState() {
        Drawable drawable = this.icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = this.textColor;
        style.icon = drawable;
        applyStyle(style);
    }

    public void onPackageAdded(Intent intent) {
        // The package name is the scheme-specific part of a package: URI; for example,
        // package:com.tencent.mm gives com.tencent.mm.
        String packageName = intent.getData().getSchemeSpecificPart();
        UpSlideLog.logInfo("WechatPaySwitcher", "ACTION_PACKAGE_ADDED, packageName = "
                + packageName);
        // Only an install that follows a market visit from this tile shows the toast. Clearing
        // marketVisited keeps later reinstalls silent until the next visit.
        if (marketVisited && "com.tencent.mm".equals(packageName)) {
            Toast.makeText(context, R.string.vivo_switcher_wechat_pay_available_toast,
                    Toast.LENGTH_SHORT).show();
            marketVisited = false;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
