/*
 * Drives a quick-settings tile for the system drive mode setting, whose on state always comes from
 * the "drive_mode_enabled" system setting. initListeners registers a ContentObserver on that
 * setting, and each change runs refreshState, which rereads the value and redraws the tile with
 * the on or off icon and color. A tap does not write the setting; it sends a CAR_MODE_CHANGED
 * broadcast asking the car-mode receiver to switch, and the tile catches up once the setting
 * changes. A long press opens the drive mode activity, either directly or through the event bus
 * when pending is set, in the package chosen by attachController.
 */
package com.vivo.upslide.qs.switcher.drivermode;

import android.content.ComponentName;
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
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class DriverModeSwitcher extends BaseSwitcher {
    private static final String TAG = "DriverModeSwitcher";
    /**
     * Last value read from drive_mode_enabled, where 1 means on; it picks the icon, the text
     * color, the state the next tap asks for and the status reported in onBusEvent.
     */
    private boolean driveModeOn = false;
    /**
     * Assigned in initListeners; every read of the setting, in attachController and
     * applyTextLayout, goes through it.
     */
    private ContentResolver resolver;
    private ContentObserver observer;
    /**
     * Result of DeviceUtils.isJoviCarModeSupported(); it is only used to choose carModePackage.
     */
    private boolean useAssistant = false;
    /**
     * Package that receives the broadcast and hosts DriveModeActivity; the receiver and activity
     * class names stay under com.vivo.carmode whichever package is chosen.
     */
    private String carModePackage = "com.vivo.carmode";

    public DriverModeSwitcher(
            Context context, int pageId, String compName) {
        super(context, pageId, compName);
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
        // Seeds the cached state and the target package once when the controller attaches; later
        // changes arrive through the observer.
        driveModeOn = Settings.System.getInt(
                resolver, "drive_mode_enabled", 0) == 1;
        useAssistant = DeviceUtils.isJoviCarModeSupported();
        carModePackage = useAssistant
                ? "com.vivo.assistant" : "com.vivo.carmode";
    }

    @Override
    public void initListeners() {
        // register driver mode status changed listener
        bindState();
        resolver = context.getContentResolver();
        // A ContentObserver built with a Handler delivers onChange on that handler, so
        // refreshState and the tile update run on the handler's thread.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                refreshState();
            }
        };
        // notifyForDescendants is true, so changes to URIs below this one also trigger
        // refreshState.
        resolver.registerContentObserver(
                Settings.System.getUriFor("drive_mode_enabled"),
                true, observer);
    }

    @Override
    public void bindState() {
        // normalIcon is the drive-mode-on drawable and icon the off drawable; applyTextLayout
        // chooses between them by driveModeOn. The current icon is passed to loadIcon along with
        // the resource.
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_drivermode_on);
        icon = loadIcon(TAG,
                R.drawable.vivo_upslide_switcher_drivermode_off, icon);
        selectedIcon = null;
    }

    @Override
    public void refreshState() {
        applyTextLayout();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyStateChanged();
                // The broadcast asks for the opposite of the cached state: on sends 0 and reports
                // status "0", off sends 1 and reports "1". driveModeOn is not changed here; it
                // only updates when the observer sees the setting change.
                UpSlideLog.logInfo(TAG,
                        "DriverModeSwitcher.onClick(), on = " + driveModeOn);
                // open/close the drive mode
                if (driveModeOn) {
                    sendCarModeBroadcast(0);
                    reportEvent(TAG, "0", "0");
                } else {
                    sendCarModeBroadcast(1);
                    reportEvent(TAG, "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
        // open the drive mode activity on long click
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With pending set, the launch goes through the event bus as a
                // LaunchFromKeyguardEvent with the value 3 and a bundle holding package, class and
                // flags; otherwise the activity is started directly. Both paths report option "1"
                // with status "1".
                if (pending) {
                    notifyStateChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("pkgname",
                            carModePackage);
                    bundle.putString("classname",
                            "com.vivo.carmode.DriveModeActivity");
                    bundle.putInt("flags",
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                            3, bundle);
                    EventBus.getDefault().send(event);
                    reportEvent(TAG, "1", "1");
                } else {
                    notifyStateChanged();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(
                            carModePackage,
                            "com.vivo.carmode.DriveModeActivity"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    reportEvent(TAG, "1", "1");
                }
                return true;
            }
        };
    }

    /**
     * Explicit broadcast to the car-mode receiver in carModePackage; state is 1 to enable and 0 to
     * disable, as the click handler passes it.
     */
    private void sendCarModeBroadcast(int state) {
        Intent car = new Intent();
        car.setComponent(new ComponentName(
                carModePackage,
                "com.vivo.carmode.CarModeReceiver"));
        car.setAction("vivo.intent.action.CAR_MODE_CHANGED");
        car.putExtra("state", state);
        context.sendBroadcast(car);
    }

    private void applyTextLayout() {
        // read the drive mode state and update the tile
        driveModeOn = Settings.System.getInt(
                resolver, "drive_mode_enabled", 0) == 1;
        UpSlideLog.logInfo(TAG, "update Switcher_"
                + context.getResources().getString(titleRes)
                + ", state is " + driveModeOn);
        // On shows normalIcon with activeColor, off shows icon with textColor. Bounds are set to
        // the intrinsic size before applyStyle; a null drawable skips this and is passed on as
        // null.
        Drawable drawable = driveModeOn ? normalIcon : icon;
        if (null != drawable) {
            drawable.setBounds(0,
                    0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
        // set specific ui style
        SwitcherStyle style = new SwitcherStyle();
        style.color = driveModeOn ? activeColor : textColor;
        style.text = textView.getText();
        style.icon = drawable;
        applyStyle(style);
    }

    @Override
    protected void reportEvent(String tab, String option, String status) {
        super.reportEvent(tab, option, status);
    }

    /**
     * Bus event callback.
     * Respond to collect data.
     */
    public final void onBusEvent(CollectDataEvent event) {
        // Reports the cached driveModeOn as status "1" or "0"; the setting is not reread here.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("option", "collectData");
        params.put("tab", "DriverModeSwitcher");
        params.put("status", (driveModeOn ? "1" : "0"));
        CollectDataHelper.getInstance(
                context).collect("1063",
                "106346", params);
    }
}
