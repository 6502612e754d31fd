/*
 * Provides a quick-settings tile that restarts the device on tap and has no long-press action. A
 * tap is ignored while ActivityManager reports a monkey test run; otherwise touch is locked, a
 * reboot activity is started and the tap is reported under switcherKey.
 */
package com.vivo.upslide.qs.switcher.reboot;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

public class RebootSwitcher extends BaseSwitcher {

    private String logTag;
    private String switcherKey;

    /**
     * Passes a null context, index 0 and a null spec to the base class.
     */
    protected RebootSwitcher() {
        super(null, 0, null);
    }

    @Override
    public void refreshState() {
        applyTextLayout();
    }

    @Override
    public void bindState() {
        normalIcon = null;
        icon = loadIcon(logTag, R.drawable.vivo_upslide_switcher_reboot, icon);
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
                UpSlideLog.logInfo(logTag, "RebootSwitcher.onClick()");
                // Under the monkey test tool the tap only logs, so automated runs cannot restart
                // the device.
                if (ActivityManager.isUserAMonkey()) {
                    UpSlideLog.logInfo(logTag, "isUserAMonkey");
                } else {
                    lockTouchTemporarily();
                    Intent intent = new Intent(Intent.ACTION_REBOOT);
                    // EXTRA_KEY_CONFIRM set to false requests the reboot without a confirmation
                    // step; NEW_TASK lets the activity start from a non-activity context.
                    intent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    reportEvent(switcherKey, "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
        // With no listener, a long press does nothing on this tile.
        longClickListener = null;
    }

    /**
     * Sizes the icon to its intrinsic bounds and reapplies the current text and colour;
     * refreshState is its only caller here.
     */
    private void applyTextLayout() {
        Drawable icon = this.icon;
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight());
        }
        SwitcherStyle style = new SwitcherStyle();
        style.color = textColor;
        style.text = textView.getText();
        style.icon = icon;
        applyStyle(style);
    }

}
