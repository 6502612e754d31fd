/*
 * Implements a split-screen quick-settings tile. A click notifies listeners and then, through
 * runOnController, posts a LaunchSplitScreenEvent on the default event bus; a long click opens an
 * external settings activity. The tile shows as on when splitScreenActive or externalModeOn is
 * true. splitScreenActive is set from outside through setSplitScreenActive, while externalModeOn
 * mirrors a system setting through a content observer. Both paths post refreshState to the
 * handler, and onBusEvent reports the same combined state for data collection.
 */
package com.vivo.upslide.qs.switcher.splitscreen;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.events.LaunchSplitScreenEvent;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class SplitScreenSwitcher extends BaseSwitcher {
    /**
     * Set only through setSplitScreenActive; one of the two flags that decide the on look.
     */
    private boolean splitScreenActive;
    /**
     * Mirror of the system setting smartmultiwindow_freeform_external_mode, where 1 means on.
     */
    private boolean externalModeOn;
    private StatusBarManager statusBarManager;

    private ContentObserver settingObserver;

    public SplitScreenSwitcher(Context context, int titleRes, String spec) {
        super(context, titleRes, spec);
        splitScreenActive = false;
        statusBarManager = (StatusBarManager) this.context.getSystemService("statusbar");
    }

    @Override
    public void refreshState() {
        updateSwitcher();
    }

    @Override
    public void initListeners() {
        bindState();

        // With a null handler, onChange runs off the UI thread, so the flag is re-read there and
        // the view refresh is posted to handler.
        settingObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                ContentResolver contentResolver = context.getContentResolver();

                externalModeOn = Settings.System.getInt(contentResolver, "smartmultiwindow_freeform_external_mode", 0) == 1;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                    }
                });
            }
        };

        // The initial read happens before registration so the tile is correct before any change
        // arrives.
        externalModeOn = Settings.System.getInt(context.getContentResolver(), "smartmultiwindow_freeform_external_mode", 0) == 1;

        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("smartmultiwindow_freeform_external_mode"),
                true, settingObserver);
    }

    @Override
    public void bindState() {
        // normalIcon is the drawable shown when the tile is on; icon is shown when it is off.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_split_screen_on);

        icon = loadIcon("SplitScreenSwitcher", R.drawable.vivo_upslide_switcher_split_screen, icon);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While pending, the click only logs and does nothing.
                if (pending) {
                    UpSlideLog.logDebug("SplitScreenSwitcher", "Forbid on keyguard");
                    return;
                }

                notifyStateChanged();

                runOnController(new Runnable() {
                    @Override
                    public void run() {
                        launchSplitScreen();
                    }
                });

                // The reported value is the inverse of splitScreenActive at click time;
                // externalModeOn is not included.
                reportEvent("SplitScreenSwitcher", "0", splitScreenActive ? "0" : "1");
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false while pending leaves the long press unconsumed.
                if (pending) {
                    UpSlideLog.logDebug("SplitScreenSwitcher", "Forbid on keyguard");
                    return false;
                }

                try {
                    UpSlideLog.logInfo("SplitScreenSwitcher", "mSplitScreenLongClickListener");
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.vivo.smartmultiwindow", "com.vivo.smartmultiwindow" +
                            ".activities.aboutSetting.MainActivity"));
                    intent.addFlags(0x10000000);
                    context.startActivity(intent);

                    notifyStateChanged();

                    reportEvent("SplitScreenSwitcher", "1", "1");
                } catch (Exception e) {
                    UpSlideLog.logError("SplitScreenSwitcher", "mSplitScreenLongClickListener, e = " + e);
                }
                // Returns true even after a caught failure, so the long press is consumed either
                // way.
                return true;
            }
        };
    }

    private void updateSwitcher() {
        // On when either source is on; for example, external mode on with no split screen still
        // shows normalIcon and activeColor.
        boolean state = splitScreenActive || externalModeOn;

        UpSlideLog.logInfo("SplitScreenSwitcher", "update Switcher_" + context.getResources().getString(titleRes)
                + ", state is " + state);

        Drawable iconLocal = state ? normalIcon : icon;
        if (iconLocal != null) {
            iconLocal.setBounds(0, 0, iconLocal.getIntrinsicWidth(), iconLocal.getIntrinsicHeight());

            // The 0.3 alpha dims the tile while pending; this is applied only when there is an
            // icon.
            if (pending) {
                textView.setAlpha(0.3f);
            } else {
                textView.setAlpha(1.0f);
            }
        }

        SwitcherStyle state2 = new SwitcherStyle();
        state2.text = textView.getText();
        state2.color = state ? activeColor : textColor;
        state2.icon = iconLocal;

        applyStyle(state2);
    }

    private void launchSplitScreen() {
        final EventBus bus = EventBus.getDefault();
        bus.send(new LaunchSplitScreenEvent("reas_us"));
    }

    public void setSplitScreenActive(boolean active) {
        // The flag is written at once, but the redraw is posted to handler so it runs on that
        // thread.
        splitScreenActive = active;
        handler.post(new Runnable() {
            public void run() {
                refreshState();
            }
        });
    }

    public final void onBusEvent(CollectDataEvent event) {
        boolean state = splitScreenActive || externalModeOn;

        HashMap<String, String> param = new HashMap<>();
        param.put("option", "collectData");
        param.put("tab", "SplitScreenSwitcher");
        param.put("status", state ? "1" : "0");

        // Reports the combined on state as "1" or "0" under fixed collection ids.
        CollectDataHelper.getInstance(context).collect("1063", "106346", param);
    }
}
