/*
 * Backs a switcher tile that starts a payment app's scan function, or offers to install that app
 * when it is missing. A click and a long click both go to handleScanClick. That method first
 * rejects a hidden package, then either starts the scan through QuickPayManager or shows an
 * install dialog. When pending is set, both paths instead post a LaunchFromKeyguardEvent carrying
 * a name, so the launch is handled elsewhere. The alertDialog field and the appStoreOpened flag
 * are shared by the dialog, the store launch and onPackageAdded, which ends the install flow once
 * the package appears.
 */
package com.vivo.upslide.qs.switcher.alipayscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.VHiddenAppHelper;

public class AlipayScanSwitcher extends BaseSwitcher {

    /**
     * Set when the install dialog is created and cleared to null by its dismiss listener, so
     * showInstallDialog can tell whether one is already up.
     */
    private AlertDialog alertDialog = null;

    /**
     * True once the store page has been started. It picks the intent flags for later store
     * launches and makes onPackageAdded react only to an install that follows a store visit.
     */
    private boolean appStoreOpened=false;

    public AlipayScanSwitcher(Context context, int id, String name) {
        super(context, id, name);
    }

    @Override
    public void refreshState() {
        refreshTile();
    }

    @Override
    public void bindState() {
        // Only icon is drawn by refreshTile, so normalIcon and selectedIcon are cleared.
        normalIcon=null;
        icon=this.loadIcon("AlipayScanSwitcher", R.drawable.vivo_upslide_switcher_alipay_scan, icon);
        selectedIcon=null;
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
                handleScanClick();
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                handleScanClick();
                return true;
            }
        };
    }

    /**
     * A hidden package gets only a toast, with no state change and no report. Otherwise: installed
     * leads to launchAlipayFunction; not installed with pending posts an event and returns before
     * reportEvent; not installed otherwise shows the install dialog and then reports.
     */
    private void handleScanClick() {
        if(VHiddenAppHelper.isHiddenApp(mContext,"com.eg.android.AlipayGphone", UserHandle.myUserId())){
            ToastHelper.showToast(mContext, R.string.vivo_uninstall_app_tip);
        }else {
            notifyStateChanged();

            if (DeviceUtils.isPackageInstalled(mContext, "com.eg.android.AlipayGphone")) {
                launchAlipayFunction();
            } else {
                if (pending) {
                    final Bundle bundle = new Bundle(); // 携带要传递的数据
                    bundle.putString("name", "alipay_scan");
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                            6, bundle);
                    EventBus.getDefault().send(event);
                    return;
                } else {
                    showInstallDialog();
                }

            }

                reportEvent("AlipayScanSwitcher", "0", "1");

        }
    }

    /**
     * Any exception from creating the manager or starting the function is caught and logged as a
     * warning, so it never reaches the click handler.
     */
    public void applyTextLayout() {
        UpSlideLog.logDebug("AlipayScanSwitcher","startFunction ALIPAY_SCAN");
        try {
            com.vivo.quickpaysdk.QuickPayManager.create(mContext).startFunction(10, false);
        }catch(Exception e){
            UpSlideLog.logWarn("AlipayScanSwitcher","start pay service error : "+e);
        }
    }

    /**
     * With pending set, the launch is handed off as an event named alipay_scan_func instead of
     * starting here; otherwise applyTextLayout starts it at once.
     */
    private void launchAlipayFunction() {
        if (pending) {
            final Bundle bundle = new Bundle(); // 携带要传递的数据
            bundle.putString("name", "alipay_scan_func");
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                    6, bundle);
            EventBus.getDefault().send(event);
        } else {
            applyTextLayout();
        }

    }

    public void showInstallDialog() {
        // Stops a second dialog from stacking when the tile is tapped while one is already
        // showing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 51314692);
            builder.setTitle(R.string.vivo_switcher_apn_security_dialog_title);
            builder.setMessage(R.string.vivo_switcher_dialog_alipay_scan_message);
            builder.setPositiveButton(R.string.vivo_upslide_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppStore();
                }
            });
            builder.setNegativeButton(R.string.vivo_upslide_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    alertDialog = null;
                }
            });

            alertDialog = builder.create();
            // The window type is set before show(), because a window's type must be fixed before
            // the window is added.
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            alertDialog.show();
        }
    }

    private void openAppStore() {

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.eg.android.AlipayGphone"));
            // The first store launch clears any activities above an existing store task; later
            // launches reuse the top instance through SINGLE_TOP.
            if(!appStoreOpened){
                //第一次打开应用市场,设定Intent
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }else{
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            mContext.startActivity(intent);
            // Set only after startActivity returns, so a failed launch keeps the first-launch
            // flags for the next try.
            appStoreOpened=true;
        }catch(Exception e){
            UpSlideLog.logWarn("AlipayScanSwitcher","start appStore com.eg.android.AlipayGphone error : "+e);
        }
    }

    private void refreshTile() {

        // The drawable gets its intrinsic size as bounds before it is handed to applyStyle; a null
        // icon passes through unchanged.
        if(this.icon!=null) {
            this.icon.setBounds(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
        }
        SwitcherStyle style=new SwitcherStyle();
        style.text = textView.getText();
        style.color=textColor;
        style.icon=this.icon;
        applyStyle(style);
    }

    /**
     * Acts only when the added package is the target one and the store was opened from this tile.
     * It then shows a toast, resets the flag so later installs are ignored until the store is
     * opened again, and closes any open install dialog.
     */
    public void onPackageAdded(Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        UpSlideLog.logInfo("AlipayScanSwitcher","ACTION_PACKAGE_ADDED, packageName = " + packageName);
        if(appStoreOpened && "com.eg.android.AlipayGphone".equals(packageName)){
            Toast.makeText(mContext,R.string.vivo_switcher_alipaygphone_scan_available_toast,Toast.LENGTH_SHORT).show();
            appStoreOpened=false;
            if(alertDialog!=null){
                alertDialog.dismiss();
            }
        }
    }

    public void dismissDialog() {
        if(alertDialog!=null){
            alertDialog.dismiss();
        }
    }
}
