/*
 * Shows and toggles a quick-settings tile for a power mode that counts as on when the system
 * setting power_save_type reads 5. initListeners registers an observer on that setting, and each
 * change is posted onto the inherited handler to run refreshState, which rereads the setting,
 * caches it in monsterModeOn and restyles the tile. A click posts handleClick to the controller.
 * handleClick either sends a keyguard launch event while pending or sends a command to the
 * power-saving service through applyTextLayout.
 */
package com.vivo.upslide.qs.switcher.monster;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

public class MonsterModeSwitcher extends BaseSwitcher {

    private MonsterModeObserver observer;

    /**
     * Holds the result of the last refreshDisplay. The icon choice and applyTextLayout use it, so
     * it can lag the setting until the observer fires.
     */
    private boolean monsterModeOn = false;

    public MonsterModeSwitcher(Context context, int titleRes, String actionIntent) {
        super(context, titleRes, actionIntent);
    }

    @Override
    public void refreshState() {
        refreshDisplay();
    }

    @Override
    public void bindState() {
        // normalIcon gets the "on" artwork and icon gets the "off" artwork, and refreshDisplay
        // picks between them by monsterModeOn.
        normalIcon = loadIcon(
                "MonsterModeSwitcher", R.drawable.vivo_upslide_switcher_monster_on, normalIcon);
        icon = loadIcon(
                "MonsterModeSwitcher", R.drawable.vivo_upslide_switcher_monster_off, icon);
        selectedIcon = null;
    }

    @Override
    public void initListeners() {
        bindState();
        // With a null handler, onChange is delivered on a binder thread, which is why the observer
        // reposts to handler before touching views.
        observer = new MonsterModeObserver(null);
        Uri url = Settings.System.getUriFor("power_save_type");
        context.getContentResolver().registerContentObserver(url, false, observer);
    }

    @Override
    public void initViews() {
        clickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyStateChanged runs at once on the click, and the state-dependent work is
                // then queued through runOnController.
                notifyStateChanged();
                runOnController(new Runnable() {
                    @Override
                    public void run() {
                        handleClick();
                    }
                });
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = null;
    }

    private void refreshDisplay() {
        // power_save_type 5 means monster mode is active
        monsterModeOn = Settings.System.getInt(
                context.getContentResolver(), "power_save_type", -1) == 5;
        UpSlideLog.logDebug("MonsterModeSwitcher", "refreshDisplay >>> mMonsterModeOn = " + monsterModeOn);

        Drawable drawable = monsterModeOn ? normalIcon : icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = monsterModeOn ? activeColor : textColor;
        style.icon = drawable;
        applyStyle(style);
    }

    private void handleClick() {
        // While pending, nothing is toggled here. A keyguard launch event carrying the name
        // monster_mode is sent instead, and the method returns.
        if (pending) {
            Bundle params = new Bundle();
            params.putString("name", "monster_mode");
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(6, params);
            EventBus.getDefault().send(event);
            return;
        }
        applyTextLayout();
    }

    public void applyTextLayout() {
        // The command follows the cached state, 1010 when monsterModeOn is true and 1011
        // otherwise, so it reflects the last refresh rather than a fresh read of the setting.
        int cmd = monsterModeOn ? 1010 : 1011;
        UpSlideLog.logDebug(
                "MonsterModeSwitcher", "switchMonsterMode, mMonsterModeOn = " + monsterModeOn);
        Intent service = new Intent("intent.action.POWER_MODE_CHANGE_SERVICE");
        service.putExtra("command", cmd);
        service.setPackage("com.iqoo.powersaving");
        // An exception from startService is only logged, and the event below is still reported.
        try {
            context.startService(service);
        } catch (Exception e) {
            UpSlideLog.logDebug("MonsterModeSwitcher", "switchMonsterMode error, e = " + e);
        }
        // The third argument is "0" when the cached state is on and "1" when it is off.
        reportEvent("MonsterModeSwitcher", "0", monsterModeOn ? "0" : "1");
    }

    private class MonsterModeObserver extends ContentObserver {

        public MonsterModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Posting moves refreshState, which reads textView, off the observer's thread and onto
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshState();
                }
            });
        }
    }
}
