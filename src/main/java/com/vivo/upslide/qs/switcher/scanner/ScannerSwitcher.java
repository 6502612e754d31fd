/*
 * A quick-settings tile whose tap and long press both open a scanner. If the com.vivo.scanner
 * package is installed it opens that package's capture activity; otherwise it falls back to the
 * scan action of com.vivo.globalsearch. Each route then splits on the inherited pending flag. When
 * the flag is set, the launch is described in a Bundle and sent as a LaunchFromKeyguardEvent on
 * the EventBus; when it is clear, an intent is started directly from this context. The icon is one
 * static drawable with no on/off variant, and every refreshState reapplies it. showInstallDialog
 * separately offers to install a bundled APK, and the dialog field keeps it to one showing dialog.
 */
package com.vivo.upslide.qs.switcher.scanner;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.io.File;

public class ScannerSwitcher extends BaseSwitcher {

    /**
     * Dialog last built by showInstallDialog, or null. The cancel button and the dismiss listener
     * set it back to null, so the next call builds a fresh dialog.
     */
    private AlertDialog dialog = null;

    public ScannerSwitcher(Context context, int index, String spec) {
        super(context, index, spec);
    }

    @Override
    public void refreshState() {
        // The tile has no on/off state to read, so refreshing only redraws the current icon and
        // text.
        updateDisplay();
    }

    @Override
    public void initListeners() {
        // Only binds the icon; the click listeners themselves are created in initViews and
        // initData.
        bindState();
    }

    @Override
    public void bindState() {
        // Only icon gets a drawable; normalIcon and selectedIcon are nulled so that no
        // state-specific drawable exists for this tile.
        normalIcon = null;
        icon = loadIcon("ScannerSwitcher", R.drawable.vivo_upslide_switcher_scanner, icon);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        // Tap handler: notify, launch, then report with second argument "0". The long press below
        // does the same with "1".
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyStateChanged();
                launchScanner();
                reportEvent("ScannerSwitcher", "0", "1");
            }
        };
    }

    @Override
    public void initData() {
        // The long press repeats the tap exactly, except for the "1" passed to reportEvent.
        // Returning true consumes the press.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyStateChanged();
                launchScanner();
                reportEvent("ScannerSwitcher", "1", "1");
                return true;
            }
        };
    }

    private void launchScanner() {
        // The installed check picks the handler. Both fallback branches target
        // com.vivo.globalsearch with its ACTION_SHOW_SCAN action.
        if (DeviceUtils.isPackageInstalled(context, "com.vivo.scanner")) {
            launchScannerActivity();
        } else if (pending) {
            // The event bundle describes the global-search target by package and action rather
            // than by class name, and marks installed as false.
            Bundle bundle = new Bundle();
            bundle.putString("app", "Scanner");
            bundle.putBoolean("installed", false);
            bundle.putString("pkgname", "com.vivo.globalsearch");
            bundle.putString("action", "com.vivo.globalsearch.ACTION_SHOW_SCAN");
            bundle.putInt("flags", 268435456);
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(5, bundle);
            EventBus.getDefault().send(event);
        } else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.vivo.globalsearch");
            intent.setAction("com.vivo.globalsearch.ACTION_SHOW_SCAN");
            intent.putExtra("come_from", "fromHiBoard");
            // Only ActivityNotFoundException is caught, so a missing global-search activity is
            // logged and the tap does nothing more.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                UpSlideLog.logError("ScannerSwitcher", "can not find global search activity, e = " + e);
            }
        }
    }

    private void launchScannerActivity() {
        // When pending is set, the event bundle names the exact CaptureActivity class and marks
        // installed as true, mirroring the global-search bundle above.
        if (pending) {
            Bundle bundle = new Bundle();
            bundle.putString("app", "Scanner");
            bundle.putBoolean("installed", true);
            bundle.putString("pkgname", "com.vivo.scanner");
            bundle.putString("classname", "com.vivo.scanner.view.CaptureActivity");
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(5, bundle);
            EventBus.getDefault().send(event);
        } else {
            // The direct route addresses the activity by explicit component. Unlike the
            // global-search fallback, this startActivity is not inside a try block.
            ComponentName component = new ComponentName("com.vivo.scanner", "com.vivo.scanner.view.CaptureActivity");
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(component);
            Bundle extras = new Bundle();
            // The extras name this package as the caller and set in_search to true.
            extras.putString("come_from", "com.vivo.upslide");
            extras.putBoolean("in_search", true);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    public void showInstallDialog() {
        // Building is skipped while a dialog is already showing, so repeated calls do not stack
        // dialogs. A non-null dialog that is no longer showing is replaced.
        if (dialog == null || !dialog.isShowing()) {
            String quicklyFunctionTxt = context.getResources().getString(R.string.vivo_switcher_scanner);
            // The tip text is the dialog_scanner_tip format string with the scanner label
            // substituted into it.
            String tipString = context.getResources().getString(R.string.vivo_switcher_dialog_scanner_tip,
                    quicklyFunctionTxt);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, 51314692);
            builder.setTitle(R.string.vivo_switcher_apn_security_dialog_title);
            builder.setMessage(tipString);
            builder.setPositiveButton(R.string.vivo_switcher_calculator_setup,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button hands the APK at this fixed system path to
                            // installApk.
                            File apkFile = new File("/system/custom/app/vivoScan/vivoScan.apk");
                            installApk(apkFile);
                        }
                    });
            builder.setNegativeButton(R.string.vivo_upslide_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The null check is needed because the dismiss listener also clears
                            // the field.
                            if (ScannerSwitcher.this.dialog != null) {
                                ScannerSwitcher.this.dialog.dismiss();
                                ScannerSwitcher.this.dialog = null;
                            }
                        }
                    });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ScannerSwitcher.this.dialog = null;
                }
            });

            dialog = builder.create();
            // The window type has to be set after create and before show, while the window has not
            // yet been added.
            dialog.getWindow().setType(2009);
            dialog.show();
        }
    }

    /**
     * Wraps the file in a content URI from this app's FileProvider authority and grants read
     * permission on it, taking the MIME type from the "apk" extension. The absolute path also goes
     * along as the filePath extra. Any exception from building or starting the intent is logged as
     * a warning.
     */
    private void installApk(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.vivo.upslide.fileprovider", apkFile), type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("filePath", apkFile.getAbsolutePath());
            context.startActivity(intent);
        } catch (Exception e) {
            UpSlideLog.logWarn("ScannerSwitcher", "start settings install com.vivo.scanner error : " + e);
        }
    }

    private void updateDisplay() {
        UpSlideLog.logInfo("ScannerSwitcher", "update Switcher_" + context.getResources().getString(titleRes));

        Drawable drawable = this.icon;
        if (drawable != null) {
            // Bounds are set to the drawable's intrinsic size before it goes into the style; a
            // null icon passes through with no bounds set.
            drawable.setBounds(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }

        // The style keeps the current text and always uses textColor, since this tile has no
        // active state.
        BaseSwitcher.SwitcherStyle switcherStyle = new BaseSwitcher.SwitcherStyle();
        switcherStyle.color = textColor;
        switcherStyle.text = textView.getText();
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
    }

}
