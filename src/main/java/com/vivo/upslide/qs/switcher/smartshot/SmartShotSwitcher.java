/*
 * A quick-settings tile whose tap asks the com.vivo.smartshot service to open its floating main
 * window, and whose long press opens a SmartShot settings activity chosen by
 * SystemFeatures.isOverseas. Both gestures are refused while the inherited pending flag is set,
 * which is logged as keyguard. The launching flag is set by a long press and cleared one second
 * later on the handler, and a tap arriving in that window returns early. refreshState redraws the
 * static icon through applyTextLayout, which dims the label while pending.
 */
package com.vivo.upslide.qs.switcher.smartshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

public class SmartShotSwitcher extends BaseSwitcher {

    /**
     * True from a long press until 1000 ms later; only the tap listener reads it.
     */
    private boolean launching = false;

    public SmartShotSwitcher(Context context, int index, String spec) {
        super(context, index, spec);
    }

    @Override
    public void refreshState() {
        // There is no on/off state, so refreshing only redraws icon and label.
        applyTextLayout();
    }

    @Override
    public void bindState() {
        normalIcon = null;
        icon = loadIcon("SmartShotSwitcher", R.drawable.vivo_upslide_switcher_smartshot, icon);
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
            public void onClick(View view) {
                if (pending) {
                    UpSlideLog.logInfo("SmartShotSwitcher", "Forbid on keyguard");
                    return;
                }
                if (launching) {
                    UpSlideLog.logInfo("SmartShotSwitcher", "click SmartShot during long click, return");
                    return;
                }
                // notifyStateChanged runs before the service start. A failed start is logged, and
                // reportEvent still runs afterwards either way.
                notifyStateChanged();
                try {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The service is addressed by action and package, and the extras name this
                    // package as the sender along with the requested operation.
                    intent.setAction("vivo.action.ACTION_FLOAT_MAIN_WINDOW");
                    intent.setPackage("com.vivo.smartshot");
                    bundle.putString("send_package_name_intent", "com.vivo.upslide");
                    bundle.putString("action_intent", "launch_main_floating_window");
                    intent.putExtras(bundle);
                    context.startService(intent);
                } catch (Exception e) {
                    UpSlideLog.logWarn("SmartShotSwitcher", "start smart shot service error : " + e);
                }
                reportEvent("SmartShotSwitcher", "0", "1");
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (pending) {
                    UpSlideLog.logInfo("SmartShotSwitcher", "Forbid on keyguard");
                    // Returning false leaves the press unconsumed; if the tap listener then fires,
                    // it refuses the press too by the same pending check.
                    return false;
                }

                try {
                    // The flag is set before startActivity, so even a failed launch blocks taps
                    // for the full window.
                    launching = true;
                    Intent intent = new Intent();
                    if (SystemFeatures.isOverseas()) {
                        intent.setClassName("com.vivo.smartshot", "com.vivo.smartshot.ui.SmartShotSettings");
                    } else {
                        intent.setClassName("com.vivo.smartshot", "com.vivo.smartshot.ui.SettingMenuActivity");
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // Notify and report run only after startActivity returns, so a failed launch
                    // reports nothing.
                    notifyStateChanged();
                    reportEvent("SmartShotSwitcher", "1", "1");
                    return true;
                } catch (Exception e) {
                    UpSlideLog.logError("SmartShotSwitcher", "mSmartShotLongClickListener, e = " + e);
                    // The long click still counts as handled when the settings screen cannot be opened.
                    return true;
                } finally {
                    // The reset is posted on every non-pending path, success or failure. For
                    // example, a long press at t=0 blocks taps until about t=1000 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launching = false;
                        }
                    }, 1000);
                }
            }
        };
    }

    private void applyTextLayout() {
        // While disabled, the method returns before touching the icon bounds, the label alpha or
        // the style.
        if (isDisabled()) {
            UpSlideLog.logInfo("SmartShotSwitcher", "Switcher_" + context.getResources().getString(titleRes) + " is in intermediate state, forbid update.");
            return;
        }

        Drawable drawable = this.icon;
        if (drawable != null) {
            drawable.setBounds(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            // The alpha is adjusted only when an icon exists; with a null icon the label keeps its
            // previous alpha.
            if (pending) {
                textView.setAlpha(0.3f);
            } else {
                textView.setAlpha(1.0f);
            }
        }

        SwitcherStyle switcherStyle = new SwitcherStyle();
        switcherStyle.text = textView.getText();
        switcherStyle.color = textColor;
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
    }

}
