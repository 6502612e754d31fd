/*
 * Quick-settings tile whose click broadcasts the shutdown-global-action intent and reports the
 * click, while its refresh only reapplies a fixed icon and text style. bindState loads the icon,
 * initViews builds the click listener, and refreshState pushes text, color and icon through
 * applyStyle.
 */
package com.vivo.upslide.qs.switcher.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

public class PowerOffSwitcher extends BaseSwitcher {

    public PowerOffSwitcher(Context context, int defaultTitleResId, String tag) {
        super(context, defaultTitleResId, tag);
    }

    @Override
    public void refreshState() {
        applyTextLayout();
    }

    @Override
    public void bindState() {
        normalIcon = null;
        icon = loadIcon("PowerOffSwitcher", R.drawable.vivo_upslide_switcher_power_off, icon);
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
            public void onClick(View
                    v) {
                // Under a monkey test run the click is only logged, so no shutdown intent is sent
                // and nothing is reported.
                if (ActivityManager.isUserAMonkey()) {
                    UpSlideLog.logInfo("PowerOffSwitcher", "isUserAMonkey");
                } else {
                    Intent intent = new Intent("android.intent.action.ShutdownGlobalAction");
                    context.sendBroadcast(intent);
                    notifyStateChanged();
                    reportEvent("PowerOffSwitcher", "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {

    }

    private void applyTextLayout() {
        // Bounds are set to the intrinsic size before applyStyle, because a drawable with empty
        // bounds draws nothing.
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }

        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = textColor;
        style.icon = icon;
        applyStyle(style);
    }

}
