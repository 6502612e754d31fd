/*
 * Quick-settings tile that opens a calculator or, when the package lookup for
 * com.android.bbkcalculator fails, offers to set it up. Click and long-click share one flow: the
 * result of isCalculatorInstalled chooses between launchCalculator and the setup dialog in
 * applyTextLayout. When pending is set, the dialog is replaced by a LaunchFromKeyguardEvent posted
 * on the EventBus. The one dialog field is shared by applyTextLayout, the dialog's button and
 * dismiss callbacks, and dismissDialog, and it goes back to null when the dialog closes, so a
 * later call can build a fresh dialog.
 */
package com.vivo.upslide.qs.switcher.calculator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.InstallationHelper;
import com.vivo.upslide.utils.UpSlideLog;

public class CalculatorSwitcher extends BaseSwitcher {

    /**
     * Holds the setup dialog only while it is open and is null otherwise; applyTextLayout relies
     * on this to decide whether to build a new one.
     */
    private AlertDialog dialog = null;

    public CalculatorSwitcher(Context context, int id, String name) {
        super(context, id, name);
    }

    @Override
    public void refreshState() {
        // The tile has no on/off state, so the icon from bindState is drawn at its intrinsic size
        // and the current text and colour are applied again unchanged.
        final Drawable drawable = icon;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = textColor;
        style.icon = drawable;
        applyStyle(style);
    }

    @Override
    public void initListeners() {
        // Only loads the icon here; the click handlers themselves are created in initViews and
        // initData.
        bindState();
    }

    @Override
    public void bindState() {
        normalIcon = null;
        // Only icon is used by refreshState, so normalIcon and selectedIcon are cleared.
        icon = loadIcon("CalculatorSwitcher",R.drawable.vivo_upslide_switcher_calculator,icon);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True means the package lookup failed, so this branch handles the
                // missing-calculator case. With pending set, the request goes out as a keyguard
                // launch event and the method returns early; otherwise the setup dialog is shown.
                if (isCalculatorInstalled()) {
                    notifyStateChanged();
                    if (pending) {
                        Bundle args = new Bundle();
                        args.putString("name", "calculator");
                        LaunchFromKeyguardEvent event =
                                new LaunchFromKeyguardEvent(6, args);
                        EventBus.getDefault().post(event);
                        // Reported here because the early return skips the shared report at the
                        // end; the click path passes "0" and the long-click path passes "1" as the
                        // second argument.
                        reportEvent("CalculatorSwitcher", "0", "1");
                        return;
                    }

                    applyTextLayout();
                } else {
                    launchCalculator();
                }
                reportEvent("CalculatorSwitcher", "0", "1");
            }
        };
    }
    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same flow as the click handler, except that it passes "1" instead of "0" when
                // reporting and returns true on every path so the long press is consumed.
                if (isCalculatorInstalled()) {
                    notifyStateChanged();
                    if (pending) {
                        Bundle args = new Bundle();
                        args.putString("name", "calculator");
                        LaunchFromKeyguardEvent event =
                                new LaunchFromKeyguardEvent(6, args);
                        EventBus.getDefault().post(event);
                        reportEvent("CalculatorSwitcher", "1", "1");
                        return true;
                    }

                    applyTextLayout();
                } else {
                    launchCalculator();
                }
                reportEvent("CalculatorSwitcher", "1", "1");
                return true;
			}
		};
    }

    /**
     * There are two launch routes. With pending set, an implicit secure-calculator action is sent
     * with NEW_TASK|CLEAR_TOP; otherwise an explicit launcher intent targets the bbkcalculator
     * Calculator activity. NEW_TASK is required because context is not necessarily an Activity.
     */
    private void launchCalculator() {
        notifyStateChanged();
        if (pending) {
          Intent intent =
          new Intent("vivo.intent.action.VIVO_CALCULATOR_SECURE");
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
          context.startActivity(intent);
         } else {
         final ComponentName cn = new ComponentName("com.android.bbkcalculator",
         "com.android.bbkcalculator.Calculator");
          Intent intent = new Intent();
          intent.setComponent(cn);
          intent.setAction(Intent.ACTION_MAIN);
          intent.addCategory(Intent.CATEGORY_LAUNCHER);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (pending) {
                intent.putExtra("secure_calculator", true);
            }
          context.startActivity(intent);
        }
    }

    // Returns true when the calculator package cannot be found.
    private boolean isCalculatorInstalled() {
      PackageInfo packageInfo = null;
      try {
          // Any exception, including NameNotFoundException when the package is absent, leaves
          // packageInfo null.
          packageInfo = context.getPackageManager().getPackageInfo("com.android.bbkcalculator", 0);
      } catch (Exception e) {
      }
      return null == packageInfo;
    }

    /**
     * Shows at most one setup dialog at a time: a call made while the dialog is showing returns
     * after notifyStateChanged without building another.
     */
    public void applyTextLayout() {
        notifyStateChanged();
        if(dialog != null && dialog.isShowing())return;
        AlertDialog.Builder b = new AlertDialog.Builder(context,
                51314692);
        b.setTitle(R.string.vivo_switcher_apn_security_dialog_title);
        b.setMessage(R.string.vivo_switcher_calculator_tip);
        // The positive button sends the user to the system app manager through InstallationHelper,
        // if an instance is available.
        b.setPositiveButton(R.string.vivo_switcher_calculator_setup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InstallationHelper manager = InstallationHelper.getInstance(context);
                if (null != manager) {
                    UpSlideLog.logInfo("CalculatorSwitcher", "calculator uninstalled");
                    manager.jumpToSystemAppManager();
                }
            }
        });
        b.setNegativeButton(R.string.vivo_upslide_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks the field rather than the callback's dialog argument, and nulls it so the
                // next applyTextLayout creates a new dialog.
                if(CalculatorSwitcher.this.dialog != null) {
                    CalculatorSwitcher.this.dialog.dismiss();
                    CalculatorSwitcher.this.dialog = null;
                }
            }
        });
        // Catches the other ways the dialog can close, such as the back key, a button press or
        // dismissDialog, so the field never keeps a closed dialog.
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               CalculatorSwitcher.this.dialog = null;
            }
        });
        dialog = b.create();
        // The window type must be set before show() for it to take effect.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        dialog.show();
    }

    /**
     * The field is not reset here; the dismiss listener clears it.
     */
    public void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
        }
    }
}
