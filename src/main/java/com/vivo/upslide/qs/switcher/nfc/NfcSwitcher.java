/*
 * Runs a quick-settings tile that turns the NFC adapter on or off with a click and opens the NFC
 * settings screen with a long press. A click reads NfcAdapter.isEnabled, flips it, and puts the
 * tile into a disabled, dimmed intermediate look. updateNfcState will not repaint while the tile
 * is disabled, so only onNfcStateChanged, on a final STATE_ON or STATE_OFF broadcast, clears that
 * flag and repaints. A long press either hands the launch to the EventBus when pending is set, or
 * starts the activity itself and blocks clicks for one second. bindState must run before any
 * repaint, because both styling paths read the icons it loads.
 */
package com.vivo.upslide.qs.switcher.nfc;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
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

public class NfcSwitcher extends BaseSwitcher {
    private static final String TAG = "NfcSwitcher";

    /**
     * Set only by the direct-launch long-press branch and reset 1000 ms later on handler; while it
     * is true, onClick returns at once, so the tap that ends a long press does not also toggle
     * NFC.
     */
    private boolean longClickActive = false;

    public NfcSwitcher(Context context, int index, String key) {
        super(context, index, key);
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When pending, no activity is started here: the settings action and flags are
                // packed into a Bundle and sent as a LaunchFromKeyguardEvent. longClickActive is
                // not set on this branch, so clicks are not blocked afterwards.
                if (pending) {
                    UpSlideLog.logInfo(TAG, "mNfcLongClickListener");
                    notifyStateChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("action", Settings.ACTION_NFC_SETTINGS);
                    bundle.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, bundle);
                    EventBus.getDefault().send(event);
                    reportEvent(TAG, "1", "1");
                } else {
                    try {
                        UpSlideLog.logInfo(TAG, "mNfcLongClickListener");
                        longClickActive = true;
                        Intent it = new Intent(Settings.ACTION_NFC_SETTINGS);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(it);
                        notifyStateChanged();
                        reportEvent(TAG, "1", "1");
                    } catch (Exception e) {
                        UpSlideLog.logError(TAG, "mNfcLongClickListener, e = " + e);
                    } finally {
                        // Ignore clicks for a short while after the long press
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                longClickActive = false;
                            }
                        }, 1000);
                    }
                }
                // Returning true marks the long press as consumed in both branches.
                return true;
            }
        };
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
                if (longClickActive) {
                    UpSlideLog.logInfo(TAG, "click nfc during long click, return");
                    return;
                }
                // If getNfcAdapter throws, the error is logged and the adapter stays null, so the
                // click falls through to the "adapter is null" branch and changes nothing.
                NfcAdapter nfcAdapter = null;
                try {
                    nfcAdapter = NfcAdapter.getNfcAdapter(context);
                } catch (Exception e) {
                    UpSlideLog.logError(TAG, "getNfcAdapter failed, e = " + e);
                }
                if (nfcAdapter != null) {
                    // The state is read once before toggling, and the third reportEvent argument
                    // is the new state: "0" when turning off, "1" when turning on.
                    final boolean on = nfcAdapter.isEnabled();
                    UpSlideLog.logInfo(TAG, "mNfcClickListener.onClick(), on = " + on);
                    if (on) {
                        nfcAdapter.disable();
                        reportEvent(TAG, "0", "0");
                    } else {
                        nfcAdapter.enable();
                        reportEvent(TAG, "0", "1");
                    }
                    // The dimmed look stays until the adapter broadcasts a final state, which is
                    // handled by onNfcStateChanged.
                    showIntermediateState();
                } else {
                    UpSlideLog.logInfo(TAG, "mNfcClickListener.onClick(d), adapter is null");
                }
            }
        };
    }

    @Override
    public void refreshState() {
        updateNfcState();
    }

    @Override
    public void bindState() {
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_nfc_on);
        icon = loadIcon(TAG, R.drawable.vivo_upslide_switcher_nfc_off, icon);
        selectedIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_nfc_on);
        // Dimmed to the same alpha that showIntermediateState applies.
        selectedIcon.setAlpha(76);
    }

    // Shows the dimmed icon while the adapter is switching
    public void showIntermediateState() {
        // This flag is what makes updateNfcState skip repaints, so the intermediate look is not
        // overwritten before the adapter finishes switching.
        setDisabled(true);
        final Drawable icon = selectedIcon;
        if (icon != null) {
            icon.setAlpha(76);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = activeColor;
        style.icon = icon;
        applyStyle(style);
    }

    private void updateNfcState() {
        if (isDisabled()) {
            UpSlideLog.logInfo(TAG, "Switcher_" + context.getResources().getString(titleRes) + " is in intermediate state, forbid update.");
        } else {
            // Starts as off, so a missing adapter or a failed query paints the tile as off.
            boolean on = false;
            try {
                NfcAdapter nfcAdapter = NfcAdapter.getNfcAdapter(context);
                if (nfcAdapter != null) {
                    on = nfcAdapter.isEnabled();
                }
            } catch (Exception e) {
                UpSlideLog.logError(TAG, "Get NFC status error, e = " + e);
            }
            UpSlideLog.logInfo(TAG, "update Switcher_" + context.getResources().getString(titleRes) + ", on is " + on);

            // On uses normalIcon (the nfc_on drawable) at full alpha 255 with activeColor; off
            // uses the nfc_off icon with textColor.
            final Drawable icon = on ? normalIcon : this.icon;
            if (icon != null) {
                icon.setAlpha(255);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }

            SwitcherStyle style = new SwitcherStyle();
            style.text = textView.getText();
            style.color = on ? activeColor : textColor;
            style.icon = icon;
            applyStyle(style);
        }
    }

    public void onNfcStateChanged(Intent intent) {
        // A missing extra defaults to STATE_OFF, so it ends the intermediate state as "off".
        // Transitional states fail the check below and leave the tile disabled.
        int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
        UpSlideLog.logInfo(TAG, "receive nfc change, state = " + state);
        if (NfcAdapter.STATE_OFF == state || NfcAdapter.STATE_ON == state) {
            setDisabled(false);
            refreshState();
        }
    }

    public final void onBusEvent(CollectDataEvent collectDataEvent) {
        // The adapter is queried inside the posted task, so the reported status is the state at
        // the moment the task runs, sent as "1" or "0".
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                boolean on = false;
                try {
                    NfcAdapter nfcAdapter = NfcAdapter.getNfcAdapter(context);
                    if (nfcAdapter != null) {
                        on = nfcAdapter.isEnabled();
                    }
                } catch (Exception e) {
                    UpSlideLog.logError(TAG, "Get NFC status error, e = " + e);
                }
                HashMap<String, String> map = new HashMap<>();
                map.put("option", "collectData");
                map.put("tab", "NfcSwitcher");
                map.put("status", on ? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", map);
            }
        });
    }
}
