/*
 * Provides a quick-settings tile that opens the screen-mirroring screen on a tap or a long press,
 * and always shows one icon with the normal text colour. Both listeners first call
 * notifyStateChanged. If the inherited pending flag is set, they hand a mirroring intent to the
 * event bus inside a LaunchFromKeyguardEvent. Otherwise they start the activity directly through
 * applyTextLayout, which retries with an explicit component if launching by action throws.
 * refreshState only re-applies the single icon, because the tile keeps no on/off state.
 */
package com.vivo.upslide.qs.switcher.aj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

public class UpnpSwitcher extends BaseSwitcher {
    private static final String TAG = "UpnpSwitcher";

    public UpnpSwitcher(Context mContext, int layoutId, String tabName) {
        super(mContext, layoutId, tabName);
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
        normalIcon = null;
        // Only the plain icon is loaded; normalIcon and selectedIcon stay null, so updateState has
        // just this drawable to show.
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_upnpserver, icon);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyStateChanged();
                // When pending is set, the intent is not started here; it is attached to a
                // LaunchFromKeyguardEvent marked handled and sent on the EventBus.
                if (pending) {
                    Intent intent = new Intent("vivo.intent.action.EASYSHARE_MIRRORING");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("source_package", "com.vivo.upslide");
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(3, null);
                    event.handled = true;
                    event.intent = intent;
                    EventBus.getDefault().send(event);
                    // Both branches report the same values; the second argument "0" marks a tap,
                    // where the long-press listener sends "1".
                    reportEvent(TAG, "0", "1");
                } else {
                    applyTextLayout();
                    reportEvent(TAG, "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
        // Mirrors the tap listener step for step, except that the first report value is "1";
        // returning true consumes the long press so no tap follows it.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyStateChanged();
                if (pending) {
                    Intent intent = new Intent("vivo.intent.action.EASYSHARE_MIRRORING");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("source_package", "com.vivo.upslide");
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(3, null);
                    event.handled = true;
                    event.intent = intent;
                    EventBus.getDefault().send(event);
                    reportEvent(TAG, "1", "1");
                } else {
                    applyTextLayout();
                    reportEvent(TAG, "1", "1");
                }
                return true;
            }
        };
    }

    private void applyTextLayout() {
        Intent upnpIntent = new Intent();
        try {
            upnpIntent.setAction("vivo.intent.action.EASYSHARE_MIRRORING");
            upnpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            upnpIntent.putExtra("source_package", "com.vivo.upslide");
            // If no activity answers the action, startActivity throws, for example
            // ActivityNotFoundException, and the catch below retries with an explicit component.
            context.startActivity(upnpIntent);
        } catch (Exception ae) {
            // Fall back to launching the UPnP server activity directly
            try {
                // The retry keeps the action and adds an explicit component, so only that
                // package's activity can receive it; re-adding the same flags and extra leaves
                // them unchanged.
                upnpIntent.setComponent(new ComponentName("com.vivo.upnpserver",
                        "com.vivo.upnpserver.activity.UpnpMainActivity"));
                upnpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upnpIntent.putExtra("source_package", "com.vivo.upslide");
                context.startActivity(upnpIntent);
            } catch (Exception ae1) {
                // A second failure is only logged, so a tap does nothing visible when neither
                // target can be started.
                UpSlideLog.logInfo(TAG, "jump UpnpMainActivity error");
            }
        }
    }

    private void updateState() {
        Drawable updatedIcon = icon;
        if (updatedIcon != null) {
            // Bounds are set to the intrinsic size so the drawable has a defined size before
            // applyStyle uses it.
            updatedIcon.setBounds(0, 0, updatedIcon.getIntrinsicWidth(), updatedIcon.getIntrinsicHeight());
        }
        SwitcherStyle state = new SwitcherStyle();
        state.text = textView.getText();
        // The text colour is always textColor, never activeColor, since this tile has no on state.
        state.color = textColor;
        state.icon = updatedIcon;
        applyStyle(state);
    }
}
