/*
 * The Bluetooth tile. A click toggles the adapter through a BluetoothStateTracker created in the
 * constructor. A long click opens Bluetooth settings, either directly or through a type 2
 * LaunchFromKeyguardEvent when the inherited pending flag is set. refreshState delegates to
 * applyTextLayout, which maps the tracker's state to icon, colour and label. onBroadcast feeds
 * adapter broadcasts to the tracker and redraws after a state change. Two bus handlers cover the
 * rest: the connection handler swaps the label for a connected device's alias, and the
 * collect-data handler reports on/off status.
 */
package com.vivo.upslide.qs.switcher.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.BluetoothConnectionChangedEvent;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;
import java.util.Set;

public class BluetoothSwitcher extends BaseSwitcher {
    /**
     * Set by a non-pending long click and cleared 1000 ms later. While set, click toggles are
     * ignored.
     */
    private boolean clickSuppressed = false;
    private String label;
    private BluetoothStateTracker tracker = null;

    public BluetoothSwitcher(Context context, int tileId, String tileTitle) {
        super(context, tileId, tileTitle);
        tracker = new BluetoothStateTracker(context);
    }

    @Override
    public void refreshState() {
        applyTextLayout();
    }

    /**
     * Bind state with UI
     *
     */
    @Override
    public void bindState() {
        // normalIcon draws the on state, icon (from loadIcon) the off and unknown states, and
        // selectedIcon the turning states.
        normalIcon = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_bt_on);
        int iconRefId = R.drawable.vivo_upslide_switcher_bt_off;
        String iconRefString = "BluetoothSwitcher";
        icon = loadIcon(iconRefString, iconRefId, icon);

        selectedIcon = context.getResources().getDrawable(R.drawable.vivo_upslide_switcher_bt_on);
        // Alpha 0x4C is 76 of 255, the same value applyTextLayout sets again for the turning
        // states.
        selectedIcon.setAlpha(0x4C);
        label = context.getResources().getString(R.string.vivo_switcher_bluetooth);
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
                if (clickSuppressed) {
                    UpSlideLog.logInfo("BluetoothSwitcher", "click bt during long click, return");
                    return;
                }
                UpSlideLog.logInfo("BluetoothSwitcher", "mBtClickListener.onClick()" +
                        ", state = " + tracker.getState());
                if (tracker != null) {
                    // The third reportEvent argument is "1" only when toggling from STATE_OFF.
                    // Turning and unknown states report "0".
                    if (BluetoothAdapter.STATE_OFF == tracker.getState()) {
                        reportEvent("BluetoothSwitcher", "0", "1");
                    } else {
                        reportEvent("BluetoothSwitcher", "0", "0");
                    }
                    tracker.toggleBluetooth();
                    // toggleBluetooth returns before its background task runs, so this redraw may
                    // still show the previous state. The next ACTION_STATE_CHANGED through
                    // onBroadcast redraws the final one.
                    refreshState();
                }
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The pending path hands the settings action and flags to the event instead of
                // starting an activity, and does not set clickSuppressed.
                if (pending) {
                    UpSlideLog.logInfo("BluetoothSwitcher", "mBtLongClickListener");
                    notifyStateChanged();
                    Bundle params = new Bundle();
                    params.putString("action",
                            Settings.ACTION_BLUETOOTH_SETTINGS);
                    params.putInt("flags",
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                            2, params);
                    EventBus.getDefault().send(event);
                    reportEvent("BluetoothSwitcher", "1", "1");
                    return true;
                }
                try {
                    UpSlideLog.logInfo("BluetoothSwitcher", "mBtLongClickListener");
                    clickSuppressed = true;
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    notifyStateChanged();
                    reportEvent("BluetoothSwitcher", "1", "1");
                } catch (Exception e) {
                    UpSlideLog.logInfo("BluetoothSwitcher",
                            "mBtLongClickListener, e = " + e);
                } finally {
                    // Posting from finally clears the suppression even when startActivity throws.
                    // handler is inherited from BaseSwitcher.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickSuppressed = false;
                        }
                    }, 1000);
                }

                return true;
            }
        };
    }

    /**
     * Update switcher
     *
     */
    private void applyTextLayout() {
        // For example, STATE_TURNING_ON gives selectedIcon at alpha 76, activeColor and the
        // default label. STATE_ON gives normalIcon, activeColor and the text already shown.
        // Integer.MIN_VALUE falls to the default branch and looks like off.
        if (tracker != null) {
            final int state = tracker.getState();
            UpSlideLog.logInfo("BluetoothSwitcher", "update Switcher_"
                    + context.getResources().getString(this.titleRes) + ", state is " + state);
            int textColor = this.textColor;
            Drawable drawable;
            // Local copy shadowing the field. Only the on branch replaces it.
            CharSequence label = this.label;
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    drawable = icon;
                    if (icon != null) {
                        icon.setAlpha(255);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        textColor = this.textColor;
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    drawable = selectedIcon;
                    if (selectedIcon != null) {
                        selectedIcon.setAlpha(76);
                        selectedIcon.setBounds(0, 0, selectedIcon.getIntrinsicWidth(), selectedIcon
                                .getIntrinsicHeight());
                        textColor = activeColor;
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    drawable = normalIcon;
                    if (normalIcon != null) {
                        normalIcon.setAlpha(255);
                        normalIcon.setBounds(0, 0, normalIcon.getIntrinsicWidth(), normalIcon
                                .getIntrinsicHeight());
                        textColor = activeColor;
                        // Keeps whatever the view shows, so a device alias set by
                        // handleConnectionChanged survives a refresh while Bluetooth stays on.
                        label = textView.getText();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    drawable = selectedIcon;
                    if (selectedIcon != null) {
                        selectedIcon.setAlpha(76);
                        selectedIcon.setBounds(0, 0, selectedIcon.getIntrinsicWidth(), selectedIcon
                                .getIntrinsicHeight());
                        textColor = activeColor;
                    }
                    break;
                default:
                    drawable = icon;
                    if (icon != null) {
                        icon.setAlpha(255);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        textColor = this.textColor;
                    }
                    break;
            }
            SwitcherStyle style = new SwitcherStyle();
            style.text = label;
            style.color = textColor;
            style.icon = drawable;
            applyStyle(style);
            // Each on-state redraw asks the tracker for a coalesced RefreshBluetoothDeviceEvent.
            if (state == BluetoothAdapter.STATE_ON) {
                tracker.requestRefresh();
            }
        }
    }

    /**
     * Handle bluetooth broadcast
     */
    public void onBroadcast(Intent intent) {
        if (tracker != null) {
            tracker.handleBroadcast(intent);
            // The tracker is updated first, so refreshState reads the new state. Bond-state
            // broadcasts update the tracker without a redraw.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                refreshState();
            }
        }
    }

    /**
     * Returns early when both arguments are null or the tracker does not report STATE_ON. A new
     * device's alias wins. Otherwise the last device the set iterates over supplies the text, and
     * an empty set leaves the default label.
     */
    public void handleConnectionChanged(Set<BluetoothDevice> mConnectedDevices, BluetoothDevice mNewConnectedDevice) {
        UpSlideLog.logDebug("BluetoothSwitcher", "handleBluetoothConnectionStateChanged");
        if (mConnectedDevices == null && mNewConnectedDevice == null) {
            UpSlideLog.logDebug("BluetoothSwitcher", "Connected device is null, return");
            return;
        }
        if (tracker.getState() != BluetoothAdapter.STATE_ON) {
            UpSlideLog.logDebug("BluetoothSwitcher", "Bluetooth not turned on, return");
            return;
        }
        CharSequence text = label;
        if (mNewConnectedDevice != null) {
            text = mNewConnectedDevice.getAlias();
        } else {
            for (BluetoothDevice device : mConnectedDevices) {
                UpSlideLog.logDebug("BluetoothSwitcher", "device = " + device.getAlias() + " connected = " + device.isConnected());
                text = device.getAlias();
            }
        }
        SwitcherStyle style = new SwitcherStyle();
        style.text = text;
        // Only the text changes. Colour and the top compound drawable (index 1 of left, top,
        // right, bottom) are reused from the view.
        style.color = textView.getCurrentTextColor();
        style.icon = textView.getCompoundDrawables()[1];
        applyStyle(style);
    }


    /**
     * Event handler framework API. Gets called when a {@link CollectDataEvent}
     * is posted to the {@link EventBus}.
     */
    public final void onBusEvent(CollectDataEvent dre) {
        // Runs the collection through CollectDataHelper's post. Status is "1" only for STATE_ON,
        // so turning states report "0".
        CollectDataHelper.getInstance(context).post(new Runnable() {

            @Override
            public void run() {
                int state = tracker.getState();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("option", "collectData");
                params.put("tab", "BluetoothSwitcher");
                params.put("status", state ==
                        BluetoothAdapter.STATE_ON ? "1" : "0");

                CollectDataHelper.getInstance(context).collect("1063",
                        "106346", params);
            }

        });
    }

    /**
     * Event handler framework API. Gets called when a
     * {@link BluetoothConnectionChangedEvent} is posted to the {@link EventBus}.
     */
    public final void onBusEvent(BluetoothConnectionChangedEvent cce) {
        // Unpacks the event's connected set and new device unchanged.
        handleConnectionChanged(cce.connectedDevices, cce.device);
    }
}
