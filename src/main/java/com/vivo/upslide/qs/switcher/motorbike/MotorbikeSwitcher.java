/*
 * Runs a quick-settings tile for a motor mode stored in the system setting motor_mode_enabled,
 * where 1 means on. An observer on that setting posts refreshState, which rereads the setting into
 * motorModeOn, passes it to controller.setMotorModeOn and restyles the tile. A click that finds
 * the mode on just writes 0. Otherwise the click opens the motor mode app, choosing a welcome page
 * or the home activity by isNewlyStarted, through a LaunchFromKeyguardEvent when pending or a
 * direct startActivity when not. A long click opens MotorModeActivity in the same two ways, and
 * onBusEvent reports the cached state for data collection.
 */
package com.vivo.upslide.qs.switcher.motorbike;

import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class MotorbikeSwitcher extends BaseSwitcher {

    private ContentObserver observer;
    /**
     * Cached by applyTextLayout and read by onBusEvent, so it reflects the last refresh.
     */
    private boolean motorModeOn = false;

    public MotorbikeSwitcher(Context context, int titleRes, String actionIntent) {
        super(context, titleRes, actionIntent);
    }

    @Override
    public void refreshState() {
        // Runs synchronously on the caller's thread; only the observer path posts it to handler.
        applyTextLayout();
    }

    @Override
    public void initListeners() {
        bindState();
        observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // The observer is built with a null handler, so onChange arrives off handler,
                // hence the post below.
                super.onChange(selfChange);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                    }
                });
            }
        };
        // notifyForDescendants is true, so changes to URIs under this setting's URI also trigger a
        // refresh.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor("motor_mode_enabled"), true, observer);
    }

    @Override
    public void bindState() {
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_motormode_on);
        icon = loadIcon(
                "MotorbikeSwitcher", R.drawable.vivo_upslide_switcher_motormode_off, icon);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentResolver resolver = context.getContentResolver();
                // The click rereads the setting rather than trusting motorModeOn, and an absent
                // value counts as off.
                boolean on = Settings.System.getInt(resolver, "motor_mode_enabled", 0) == 1;
                UpSlideLog.logInfo("MotorbikeSwitcher", "mMotorbikeSwitcher.onClick(), on = " + on);
                notifyStateChanged();
                if (on) {
                    // Turning the mode off only writes the setting; the tile updates when the
                    // observer fires.
                    Settings.System.putInt(resolver, "motor_mode_enabled", 0);
                    reportEvent("MotorbikeSwitcher", "0", "0");
                    return;
                }
                // While pending, launches go through the event bus. Type 2 carries an intent
                // action for the welcome page, and type 3 carries a package and class for the home
                // activity.
                if (pending) {
                    if (isNewlyStarted(context)) {
                        Bundle params = new Bundle();
                        params.putString("action", "com.vivo.motormode.welcome.home.page");
                        params.putInt("flags", 270532608);
                        LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, params);
                        EventBus.getDefault().send(event);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("pkgname", "com.vivo.motormode");
                        params.putString("classname", "com.vivo.motormode.MotorModeHomeActivity");
                        params.putInt("flags", 270532608);
                        LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(3, params);
                        EventBus.getDefault().send(event);
                        // On this path the mode is enabled after the event is sent. The welcome
                        // path does not enable it here.
                        Settings.System.putInt(resolver, "motor_mode_enabled", 1);
                    }
                    reportEvent("MotorbikeSwitcher", "0", "1");
                    return;
                }
                // The same choice without pending: the welcome page is opened by its action alone,
                // while the home path writes 1 before starting the activity.
                if (isNewlyStarted(context)) {
                    Intent intent = new Intent("com.vivo.motormode.welcome.home.page");
                    intent.addFlags(270532608);
                    launchIntent(intent);
                } else {
                    Settings.System.putInt(resolver, "motor_mode_enabled", 1);
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("com.vivo.motormode", "com.vivo.motormode.MotorModeHomeActivity");
                    intent.addFlags(270532608);
                    launchIntent(intent);
                }
                reportEvent("MotorbikeSwitcher", "0", "1");
            }
        };
    }

    private void launchIntent(Intent intent) {
        ActivityOptions options = ActivityOptions.makeBasic();
        context.startActivity(intent, options.toBundle());
    }

    @Override
    public void initData() {
        longClickListener = new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long clicks report "1","1" whatever the current mode. They return true, so the
                // long press is consumed and no click follows it.
                notifyStateChanged();
                if (pending) {
                    Bundle params = new Bundle();
                    params.putString("pkgname", "com.vivo.motormode");
                    params.putString("classname", "com.vivo.motormode.MotorModeActivity");
                    params.putInt("flags", 270532608);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(3, params);
                    EventBus.getDefault().send(event);
                    reportEvent("MotorbikeSwitcher", "1", "1");
                } else {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("com.vivo.motormode", "com.vivo.motormode.MotorModeActivity");
                    intent.addFlags(270532608);
                    launchIntent(intent);
                    reportEvent("MotorbikeSwitcher", "1", "1");
                }
                return true;
            }
        };
    }

    private void applyTextLayout() {
        ContentResolver resolver = context.getContentResolver();
        motorModeOn = Settings.System.getInt(resolver, "motor_mode_enabled", 0) == 1;
        // The controller is told the state on every refresh, before styling, even when the state
        // is unchanged.
        controller.setMotorModeOn(motorModeOn);
        UpSlideLog.logInfo("MotorbikeSwitcher", "update Switcher_" + context.getResources().getString(titleRes) + ", state is " + motorModeOn);
        Drawable drawable = motorModeOn ? normalIcon : icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        SwitcherStyle style = new SwitcherStyle();
        style.color = motorModeOn ? activeColor : textColor;
        style.text = textView.getText();
        style.icon = drawable;
        applyStyle(style);
    }

    /**
     * Static, and reads only the setting. A missing motor_mode_newly_start_or_not defaults to 0
     * and so counts as newly started.
     */
    public static boolean isNewlyStarted(Context context) {
        int value = Settings.System.getInt(context.getContentResolver(), "motor_mode_newly_start_or_not", 0);
        return value == 0;
    }

    public final void onBusEvent(CollectDataEvent event) {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("option", "collectData");
        extras.put("tab", "MotorbikeSwitcher");
        // Status comes from the cached motorModeOn, "1" for on, so a report made before the first
        // refresh sends "0".
        extras.put("status", motorModeOn ? "1" : "0");
        CollectDataHelper.getInstance(context).collect("1063", "106346", extras);
    }
}
