/*
 * Shows and toggles the VoLTE (advanced calling) setting, either for the device as a whole or,
 * after setSlotConfig, for one SIM slot. perSlotMode and phoneId together choose the icons, the
 * subscription and which SIM counts. getVolteState folds airplane mode, an inserted SIM with radio
 * on, carrier availability and the IMS setting into one VoLteState. updateButton maps that state
 * to an icon and a color, and in per-slot mode the label also gains the slot's display name. A tap
 * is queued as message 1000 and checked again before it either shows a tip through message 1001 or
 * flips the setting and queries again.
 */
package com.vivo.upslide.qs.switcher.VoLteSwitcher;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.FtSubInfo;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsMmTelManager;
import android.text.TextUtils;
import android.view.View;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

/**
 * VoLTE tile for either the combined setting or a single slot. Queries run on BackgroundExecutor
 * and reach telephony through ImsMmTelManager and the carrier config (the ROM had
 * vivoTelephonyApi). Results are applied on handler2.
 */
public class VoLteSwitcher extends BaseSwitcher {

    /**
     * NORMAL means the counted card is inserted with its radio on.
     */
    enum SimCardState {
        OFF,
        NORMAL
    }

    /**
     * OFF_DISABLED and ON_DISABLED mean the carrier config does not report VoLTE available, with
     * the IMS setting off or on; taps in these states only show a tip.
     */
    enum VoLteState {
        OFFLINE,
        SIM_OFF,
        OFF,
        ON,
        OFF_DISABLED,
        ON_DISABLED
    }

    /**
     * With perSlotMode false the tile uses the default voice subscription and any usable SIM. With
     * it true, phoneId 0 selects the first slot's icons and SIM checks, and any other value the
     * second slot's.
     */
    private boolean perSlotMode;
    private int phoneId;
    /**
     * icon2 and iconRes hold the icon and the color last chosen by updateButton, and
     * setDisplayName reuses them. iconRes holds a color taken from textColor or activeColor.
     */
    private Drawable icon2;
    private int iconRes;
    private FtTelephony telephony = FtTelephonyAdapter.getFtTelephony(context);
    private TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Handles tap requests (1000) and tip requests (1001, whose arg1 is a string resource id);
     * senders remove any queued duplicate first.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000: {
                    handleClick();
                    break;
                }
                case 1001: {
                    showTip(msg.arg1);
                    break;
                }
            }
        }
    };

    public VoLteSwitcher(Context context, int id, String klassName) {
        super(context, id, klassName);
    }

    /**
     * Without this call the tile stays in combined mode with phoneId 0. It rebinds the icons at
     * once but does not redraw, so a refresh is still needed.
     */
    public void setSlotConfig(boolean perSlot, int slot) {
        perSlotMode = perSlot;
        phoneId = slot;
        bindState();
    }

    /**
     * Queries the state again; the display name is recomputed only in per-slot mode.
     */
    @Override
    public void refreshState() {
        updateStateAsync(perSlotMode);
    }

    public void applyTextLayout() {
        updateStateAsync(perSlotMode);
    }

    /**
     * normalIcon is the on icon and icon the off icon for the current mode and slot.
     */
    @Override
    public void bindState() {
        if (!perSlotMode) {
            normalIcon = context.getResources().getDrawable(
                    R.drawable.vivo_upslide_switcher_volte_on);
            icon = loadIcon("VoLteSwitcher", R.drawable.vivo_upslide_switcher_volte_off, icon);
        } else {
            if (phoneId == 0) {
                normalIcon = context.getResources().getDrawable(
                        R.drawable.vivo_upslide_switcher_volte1_on);
                icon = loadIcon("VoLteSwitcher", R.drawable.vivo_upslide_switcher_volte1_off, icon);
            } else {
                normalIcon = context.getResources().getDrawable(
                        R.drawable.vivo_upslide_switcher_volte2_on);
                icon = loadIcon("VoLteSwitcher", R.drawable.vivo_upslide_switcher_volte2_off, icon);
            }
        }
        selectedIcon = null;
    }

    @Override
    public void initListeners() {
        bindState();
    }

    /**
     * Airplane mode wins, then a missing or radio-off SIM, before any IMS query. For example,
     * carrier VoLTE available with the setting on gives ON, while unavailable with it on gives
     * ON_DISABLED.
     */
    private VoLteState getVolteState() {
        VoLteState state = VoLteState.OFF;
        if (isAirplaneModeOn(context)) {
            state = VoLteState.OFFLINE;
        } else if (getSimCardState(phoneId) == SimCardState.OFF) {
            state = VoLteState.SIM_OFF;
        } else {
            boolean enabled = isVolteMenuShown(phoneId);
            boolean on = isVolteEnabled(phoneId);
            UpSlideLog.logInfo("VoLteSwitcher", "PhoneId" + phoneId + ",volte status: " + " enable" + enabled + ",on:" + on);
            if (enabled) {
                if (on) {
                    state = VoLteState.ON;
                } else {
                    state = VoLteState.OFF;
                }
            } else {
                if (on) {
                    state = VoLteState.ON_DISABLED;
                } else {
                    state = VoLteState.OFF_DISABLED;
                }
            }
            UpSlideLog.logInfo("VoLteSwitcher", "getVoLTESwitchStatus  " + state);
        }
        return state;
    }

    /**
     * When update is true, the display name is read on the background thread and applied only
     * after updateButton, because setDisplayName reuses the icon and color that updateButton just
     * chose.
     */
    private void updateStateAsync(final boolean update) {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                final VoLteState state = getVolteState();
                String displayName = null;
                if (update) {
                    displayName = getOverrideName();
                }

                final String n = displayName;
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        updateButton(state);
                        if (update) {
                            setDisplayName(n);
                        }
                    }
                });

            }
        });
    }

    /**
     * Builds title + "-" + display name; for example, a title reading "HD" and a display name
     * "Work" give "HD-Work". Returns null in combined mode, or when the slot has no info or an
     * empty name.
     */
    private String getOverrideName() {
        String name = null;
        if (perSlotMode) {
            FtSubInfo info = telephony.getSubInfoBySlot(phoneId);
            if (info != null && !TextUtils.isEmpty(info.mDisplayName)) {
                StringBuilder sb = new StringBuilder();
                sb.append(context.getResources().getString(getTitleRes()));
                sb.append("-");
                sb.append(info.mDisplayName);
                name = sb.toString();
            }
            UpSlideLog.logInfo("VoLteSwitcher", "getOverideName id: " + phoneId + ", " + name);
        }
        return name;
    }

    /**
     * A null name is stored as overrideTitle as is; the style is then reapplied with
     * updateButton's icon and color, so relabelling keeps the current look.
     */
    private void setDisplayName(String name) {
        if (perSlotMode) {
            overrideTitle = name;
            updateLabel(false);
            SwitcherStyle s = new SwitcherStyle();
            s.text = textView.getText();
            s.color = iconRes;
            s.icon = icon2;
            applyStyle(s);
        }
    }

    /**
     * Only ON gets activeColor and the on icon; every other state, ON_DISABLED included, gets
     * textColor and the off icon. A null icon is passed on without bounds.
     */
    private void updateButton(VoLteState state) {
        iconRes = textColor;
        icon2 = icon;
        if (VoLteState.OFF == state
                || VoLteState.OFF_DISABLED == state
                || VoLteState.OFFLINE == state
                || VoLteState.SIM_OFF == state
                || VoLteState.ON_DISABLED == state) {
            iconRes = textColor;
            icon2 = icon;
        } else if (VoLteState.ON == state) {
            iconRes = activeColor;
            icon2 = normalIcon;
        }
        if (icon2 != null) {
            icon2.setBounds(0, 0, icon2.getIntrinsicWidth(), icon2.getIntrinsicHeight());
        }
        SwitcherStyle s = new SwitcherStyle();
        s.text = textView.getText();
        s.color = iconRes;
        s.icon = icon2;
        applyStyle(s);
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpSlideLog.logInfo("VoLteSwitcher", " onClick phoneId:" + phoneId);
                // Removing a queued tap first collapses taps not yet handled into one toggle.
                handler2.removeMessages(1000);
                handler2.sendEmptyMessage(1000);
            }
        };
    }

    @Override
    public void initData() {
    }

    /**
     * Checks run in order: airplane mode, SIM off, carrier VoLTE unavailable, then an active call.
     * The first match shows its tip and nothing changes. Past them the state can only be OFF or
     * ON, so enable is true from OFF and false from ON, and the new state is queried without
     * touching the label.
     */
    private void handleClick() {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                int res = 0;
                VoLteState state = getVolteState();
                if (VoLteState.OFFLINE == state) {
                    res = R.string.vivo_switcher_offline_forbidden;
                } else if (VoLteState.SIM_OFF == state) {
                    res = R.string.vivo_switcher_need_sim;
                } else if (VoLteState.OFF_DISABLED == state
                        || VoLteState.ON_DISABLED == state) {
                    res = R.string.vivo_switcher_disabled_volte_tip;
                } else if (isInCall()) {
                    res = R.string.vivo_switcher_during_phone_forbidden;
                }
                if (res != 0) {
                    handler2.removeMessages(1001);
                    Message.obtain(handler2, 1001, res, 0).sendToTarget();
                } else {
                    boolean enable = VoLteState.OFF == state;
                    setVolteEnabled(phoneId, enable);
                    updateStateAsync(false);
                }
            }
        });
    }

    private void showTip(int resId) {
        ToastHelper.showToast(context, resId);
    }

    /**
     * A call on either slot blocks the toggle, even in per-slot mode when the call is on the other
     * slot.
     */
    private boolean isInCall() {
        return telephonyManager.getCallState(telephony.getSubIdBySlot(FtTelephony.SIM_SLOT_1))
                != TelephonyManager.CALL_STATE_IDLE
                || telephonyManager.getCallState(telephony.getSubIdBySlot(FtTelephony.SIM_SLOT_2))
                != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * In per-slot mode, slotId 0 checks the first slot and any other value the second; a card
     * counts only when inserted with its radio on.
     */
    private SimCardState getSimCardState(int slotId) {
        SimCardState stateOverlay;
        boolean sim0Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_1);
        boolean sim1Inserted = telephony.isSimInserted(FtTelephony.SIM_SLOT_2);
        boolean sim0On = telephony.isRadioOn(FtTelephony.SIM_SLOT_1);
        boolean sim1On = telephony.isRadioOn(FtTelephony.SIM_SLOT_2);
        if (!perSlotMode) {
            // Without per-slot mode any inserted card with radio on counts.
            boolean offFlag = !sim0Inserted && !sim1Inserted;
            if (offFlag) {
                stateOverlay = SimCardState.OFF;
            } else {
                boolean on = (sim0Inserted && sim0On) || (sim1Inserted && sim1On);
                if (on) {
                    stateOverlay = SimCardState.NORMAL;
                } else {
                    stateOverlay = SimCardState.OFF;
                }
            }
        } else {
            if (slotId == 0) {
                stateOverlay = (sim0Inserted && sim0On) ? SimCardState.NORMAL : SimCardState.OFF;
            } else {
                stateOverlay = (sim1Inserted && sim1On) ? SimCardState.NORMAL : SimCardState.OFF;
            }
        }
        return stateOverlay;
    }

    /**
     * Writes the IMS advanced-calling setting for the subscription from getSubId; a missing
     * telephony binder is only logged. IllegalArgumentException and NullPointerException from the
     * IMS call are logged and not rethrown.
     */
    public void setVolteEnabled(int slotId, boolean status) {
        IBinder b = ServiceManager.getService(Context.TELEPHONY_SERVICE);
        if (b == null) {
            UpSlideLog.logError("VoLteSwitcher", "binder is null");
        } else {
            VivoTelephonyApiParams params =
                    new VivoTelephonyApiParams("API_TAG_switchVoLTEStatus");
            if (perSlotMode) {
                params.put("phoneId", slotId);
            }
            params.put("status", status);
            ITelephony phone = ITelephony.Stub.asInterface(b);
            try {
                ImsMmTelManager.createForSubscriptionId(getSubId(slotId)).setAdvancedCallingSettingEnabled(status);
            } catch (IllegalArgumentException e) {
                UpSlideLog.logError("VoLteSwitcher", "setVoLTESwitchStatus IllegalArgumentException!");
            } catch (NullPointerException e) {
                UpSlideLog.logError("VoLteSwitcher", "setVoLTESwitchStatus NullPointerException!");
            }
        }
    }

    /**
     * Reads the IMS advanced-calling setting for the subscription from getSubId and returns it
     * through the params map; returns false when the telephony binder is missing.
     */
    public boolean isVolteEnabled(int slotId) {
        boolean enabled = false;
        IBinder b = ServiceManager.getService(Context.TELEPHONY_SERVICE);
        if (b == null) {
            UpSlideLog.logError("VoLteSwitcher", "binder is null");
        } else {
            VivoTelephonyApiParams params =
                    new VivoTelephonyApiParams("API_TAG_isVolteEnable");
            VivoTelephonyApiParams ret = null;
            ITelephony phone = ITelephony.Stub.asInterface(b);
            if (perSlotMode) {
                params.put("phoneId", slotId);
            }
            try {
                ret = params;
                ret.put("enable", ImsMmTelManager.createForSubscriptionId(getSubId(slotId)).isAdvancedCallingSettingEnabled());
            } catch (IllegalArgumentException e) {
                UpSlideLog.logError("VoLteSwitcher", "isVolteOn IllegalArgumentException!");
            } catch (NullPointerException e) {
                UpSlideLog.logError("VoLteSwitcher", "isVolteOn NullPointerException!");
            }
            if (ret == null) {
                UpSlideLog.logError("VoLteSwitcher", "response is null");
            } else {
                enabled = ret.getAsBoolean("enable");
            }
        }
        return enabled;
    }

    /**
     * Reports whether the carrier config for the subscription marks VoLTE available, which
     * getVolteState treats as the tile being usable; returns false when the telephony binder is
     * missing.
     */
    public boolean isVolteMenuShown(int slotId) {
        boolean onOff = false;
        IBinder b = ServiceManager.getService(Context.TELEPHONY_SERVICE);
        if (b == null) {
            UpSlideLog.logError("VoLteSwitcher", "binder is null");
        } else {
            VivoTelephonyApiParams reponse = null;
            VivoTelephonyApiParams params =
                    new VivoTelephonyApiParams("API_TAG_isVolteMenuShowForSettings");
            ITelephony phone = ITelephony.Stub.asInterface(b);
            if (perSlotMode) {
                params.put("slotId", slotId);
            }
            try {
                reponse = params;
                reponse.put("isVolteMenuShowForSettings", ((CarrierConfigManager) context.getSystemService(Context.CARRIER_CONFIG_SERVICE))
                        .getConfigForSubId(getSubId(slotId)).getBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL));
            } catch (IllegalArgumentException e) {
                UpSlideLog.logError("VoLteSwitcher", "isVolteEnabled IllegalArgumentException!");
            } catch (NullPointerException e) {
                UpSlideLog.logError("VoLteSwitcher", "isVolteEnabled NullPointerException!");
            }
            if (reponse == null) {
                UpSlideLog.logError("VoLteSwitcher", "response is null");
            } else {
                onOff = reponse.getAsBoolean("isVolteMenuShowForSettings");
            }
        }
        return onOff;
    }

    /** The slot's subscription in per-slot mode, else the default voice subscription. */
    private int getSubId(int slotId) {
        return perSlotMode ? telephony.getSubIdBySlot(slotId) : SubscriptionManager.getDefaultVoiceSubscriptionId();
    }

    /**
     * A disk I/O error while reading the setting is logged and treated as airplane mode off.
     */
    private static boolean isAirplaneModeOn(Context context) {
        int result = 0;
        try {
            result = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
        } catch (SQLiteDiskIOException e) {
            UpSlideLog.logWarn("VoLteSwitcher", "getIntSystemSettings[airplane_mode_on] catch SQLiteDiskIOException");
        }
        boolean airplaneModeOn = result != 0;
        UpSlideLog.logInfo("VoLteSwitcher", "airplaneModeOn = " + airplaneModeOn);
        return airplaneModeOn;
    }
}
