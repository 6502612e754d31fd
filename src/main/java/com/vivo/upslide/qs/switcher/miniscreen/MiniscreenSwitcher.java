/*
 * Shows the one-handed mini screen switch, with its state taken from the system setting
 * "minscreen_state_switch", where 1 means on. initListeners registers an observer on that setting,
 * and each change runs updateState to redraw the icon and colour. A click broadcasts a request to
 * show the small window on the right side. A long click opens the one-hand settings screen. Both
 * are blocked while pending is set, while refreshRotation reports a rotation other than
 * ROTATION_0, or while the focused display id is 4096. contentResolver is assigned only in
 * initListeners, and attachController, updateState and applyTextLayout read it.
 */
package com.vivo.upslide.qs.switcher.miniscreen;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

/**
 * Quick-settings switcher that opens the one-handed mini screen.
 */
public class MiniscreenSwitcher extends BaseSwitcher {

    private ContentObserver stateObserver;

    /**
     * Holds whether the setting read 1 at the last update. It picks the icon and colour, the click
     * report status and the onBusEvent status.
     */
    private boolean switchOn = false;
    private ContentResolver contentResolver;
    private DisplayUtils displayManager;
    /**
     * Set by refreshRotation. While true, both listeners only log, and updateState dims the label.
     */
    private boolean rotating = false;

    public MiniscreenSwitcher(Context context, int titleRes, String layoutId) {
        super(context, titleRes, layoutId);
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
        // A missing setting reads as 0, so the switch starts off.
        switchOn = Settings.System.getInt(contentResolver,
                "minscreen_state_switch", 0) == 1;
        displayManager = DisplayUtils.getInstance(context);
    }

    @Override
    public void initListeners() {
        bindState();
        contentResolver = context.getContentResolver();
        // The observer is built on the base handler, so refreshState runs on that handler's
        // thread. Registering with notifyForDescendants true also reports changes to URIs under
        // this one.
        stateObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                refreshState();
            }
        };
        contentResolver.registerContentObserver(
                Settings.System.getUriFor("minscreen_state_switch"), true,
                stateObserver);
    }

    @Override
    public void bindState() {
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_miniscreen_on);
        this.icon = loadIcon("MiniscreenSwitcher",
                R.drawable.vivo_upslide_switcher_miniscreen_off, icon);
        selectedIcon = null;
    }

    @Override
    public void refreshState() {
        updateState();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order (pending, then rotation, then focused display)
                // and each of them stops the click without a broadcast or a report.
                if (pending) {
                    UpSlideLog.logInfo("MiniscreenSwitcher", "Forbid on keyguard");
                } else if (rotating) {
                    UpSlideLog.logInfo("MiniscreenSwitcher", "Forbid for rotation");
                } else {
                    // When the focused display id is 4096, the user gets a toast and the click is
                    // not reported.
                    if (displayManager.getFocusedDisplayId() == 4096) {
                        ToastHelper.showToast(context, R.string.vivo_upslide_miniscreen_unavailable_toast);
                        return;
                    }
                    notifyStateChanged();
                    Intent intent = new Intent();
                    intent.setAction("android.action.multifloatingtask.showsmallwindow");
                    intent.putExtra("windowPosValue", "right");
                    intent.addFlags(16777216);
                    // The switcher does not write the setting itself; the displayed state changes
                    // only when the setting changes and the observer fires.
                    context.sendBroadcast(intent);

                    // Status comes from the state before the click: "1" when the switch was off,
                    // "0" when it was on.
                    if (switchOn) {
                        reportEvent("MiniscreenSwitcher", "0", "0");
                    } else {
                        reportEvent("MiniscreenSwitcher", "0", "1");
                    }
                }
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UpSlideLog.logInfo("MiniscreenSwitcher", "mMiniscreenLongClickListener");
                // The long click is consumed (returns true) even when it is blocked by pending,
                // rotation or the display check.
                if (pending) {
                    UpSlideLog.logInfo("MiniscreenSwitcher", "Forbid on keyguard");
                } else if (rotating) {
                    UpSlideLog.logInfo("MiniscreenSwitcher", "Forbid for rotation");
                } else {
                    if (displayManager.getFocusedDisplayId() == 4096) {
                        ToastHelper.showToast(context, R.string.vivo_upslide_miniscreen_unavailable_toast);
                        return true;
                    }
                    notifyStateChanged();
                    if (pending) {
                        notifyStateChanged();
                        Bundle data = new Bundle();
                        data.putString("pkgname", "com.android.settings");
                        data.putString("classname", "com.android.settings.Settings$OneHandSettingsActivity");
                        data.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        LaunchFromKeyguardEvent launchEvent = new LaunchFromKeyguardEvent(
                                3, data);
                        EventBus.getDefault().send(launchEvent);
                        reportEvent("MiniscreenSwitcher", "1", "1");
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(
                                    new ComponentName("com.android.settings",
                                            "com.android.settings.Settings$OneHandSettingsActivity"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // A failed start is logged and swallowed, and the long click is still
                            // reported.
                            context.startActivity(intent);
                        } catch (Exception e) {
                            UpSlideLog.logError("MiniscreenSwitcher",
                                    "mVivoiceLongClickListener, e = " + e);
                        }
                        reportEvent("MiniscreenSwitcher", "1", "1");
                    }
                }
                return true;
            }
        };
    }

    private void updateState() {
        switchOn = Settings.System.getInt(contentResolver,
                "minscreen_state_switch", 0) == 1;

        UpSlideLog.logInfo("MiniscreenSwitcher", "update Switcher_"
                + context.getResources().getString(titleRes) + ", state is " + switchOn);

        Drawable usedIcon = switchOn ? normalIcon : icon;
        if (usedIcon != null) {
            usedIcon.setBounds(0, 0,
                    usedIcon.getIntrinsicWidth(), usedIcon.getIntrinsicHeight());
            // The label is dimmed to 0.3 while pending or rotating and restored to 1.0 otherwise.
            // This happens only when the chosen icon is non-null.
            if (pending || rotating) {
                textView.setAlpha(0.3f);
            } else {
                textView.setAlpha(1.0f);
            }
        }

        BaseSwitcher.SwitcherStyle s = new BaseSwitcher.SwitcherStyle();
        s.color = switchOn ? activeColor : textColor;
        s.text = textView.getText();
        s.icon = usedIcon;
        applyStyle(s);
    }

    public void applyTextLayout() {
        // Writes 0 to the setting, which makes the registered observer redraw the switch as off.
        Settings.System.putInt(contentResolver,
                "minscreen_state_switch", 0);
    }

    /**
     * In landscape, disable miniscreen.
     * In portrait, enable miniscreen.
     */
    public void refreshRotation(int rotation) {
        UpSlideLog.logInfo("MiniscreenSwitcher", "refreshRotation, newRotation = "
                + rotation);
        // Any rotation other than ROTATION_0 blocks the switch; for example, ROTATION_90,
        // ROTATION_180 and ROTATION_270 all set rotating to true.
        if (rotation != Surface.ROTATION_0) {
            rotating = true;
        } else {
            rotating = false;
        }
        // rotating is set immediately on the caller's thread, while the redraw that applies the
        // new alpha is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
               refreshState();
            }
        });
    }

    @Override
    protected void reportEvent(String tab, String option, String status) {
        // Passes the tab, option and status to the base class unchanged.
        super.reportEvent(tab, option, status);
    }

    /**
     * Reports the current switchOn as "1" or "0" under the same ids LowPowerModeSwitcher uses.
     */
    public final void onBusEvent(final CollectDataEvent data) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("option", "collectData");
        params.put("tab", "MiniscreenSwitcher");
        params.put("status", switchOn ? "1" : "0");
        CollectDataHelper.getInstance(context).collect(
                "1063", "106346", params);
    }
}
