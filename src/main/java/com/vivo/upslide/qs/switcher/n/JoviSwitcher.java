/*
 * Renders a tile with no on/off state that wakes an agent service. It always shows icon in
 * textColor, and both a tap and a long press call notifyStateChanged, start the agent service and
 * report the press.
 */
package com.vivo.upslide.qs.switcher.n;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

public class JoviSwitcher extends BaseSwitcher {
    public JoviSwitcher(Context context, int titleResourceId, String clickAction) {
        super(context, titleResourceId, clickAction);
    }

    @Override
    public void refreshState() {
        updateState();
    }

    @Override
    public void initListeners() {
        bindState();
    }

    @Override
    public void bindState() {
        // There is no active-state drawable, since updateState always uses icon.
        normalIcon = null;

        icon = loadIcon("JoviSwitcher", R.drawable.vivo_upslide_switcher_jovi, icon);

        this.selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyStateChanged();
                wakeUpAgent();
                // In this file's calls, the second argument separates a tap ("0") from a long
                // press ("1").
                reportEvent("JoviSwitcher", "0", "1");
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyStateChanged();
                wakeUpAgent();
                reportEvent("JoviSwitcher", "1", "1");
                // Returning true consumes the press, so releasing it does not also run the click
                // listener and wake the agent a second time.
                return true;
            }
        };
    }

    private void wakeUpAgent() {
        UpSlideLog.logDebug("JoviSwitcher", "wakupAgent");
        Intent intent = new Intent();
        intent.setAction("com.vivo.intent.action.WAKEUP_AGENT_BY_SLIP_UP");
        // setPackage makes the Intent explicit, so startService resolves only services in that
        // package.
        intent.setPackage("com.vivo.agent");
        UpSlideLog.logDebug("JoviSwitcher", "startService" + " action = " + intent.getAction());
        context.startService(intent);
    }

    private void updateState() {
        UpSlideLog.logInfo("JoviSwitcher", "update Switcher_" + context.getResources().getString(titleRes));
        Drawable drawable = icon;
        if (drawable != null) {
            // A null icon from loadIcon skips the bounds step and is applied as null.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        SwitcherStyle switcherStyle = new SwitcherStyle();
        switcherStyle.text = textView.getText();
        // The color never switches to activeColor, because the tile has no on state.
        switcherStyle.color = textColor;
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
    }
}
