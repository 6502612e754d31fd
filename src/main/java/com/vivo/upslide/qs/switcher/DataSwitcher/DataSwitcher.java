/*
 * Drives a quick-settings tile that shows which SIM card carries mobile data and, on a tap, moves
 * data to the other card. Taps, delayed refreshes and tips pass through one Handler as messages
 * 1000, 1002 and 1001. The telephony queries and the switch itself run on BackgroundExecutor and
 * post their results back to that handler, where updateSwitcherButton caches simState and redraws
 * the icon. A long press instead opens the phone settings screen and blocks taps for a short time.
 * bindState must load the icons before any state is drawn, since the chosen icon is dereferenced.
 */
package com.vivo.upslide.qs.switcher.DataSwitcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.FtSubInfo;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.telephony.TelephonyManager;
import android.view.View;

import com.vivo.upslide.BackgroundExecutor;
import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.TelephonyUtils;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

public class DataSwitcher extends BaseSwitcher {

    /**
     * Created with no Looper argument, so it dispatches on the looper of the thread that
     * constructs this switcher. Every tile redraw and toast goes through it, while telephony work
     * is kept on BackgroundExecutor.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A tap only schedules handleClick, which does its checks and the switch on a
                // background thread.
                case 1000: {
                    handleClick();
                    break;
                }
                // Posted with a delay by applyTextLayout; it queries the state again from scratch.
                case 1002: {
                    refreshSimState();
                    break;
                }
                // A non-zero arg1 is a string resource id; otherwise obj holds ready text. A
                // previous tip view that still carries a tag is removed first, so a new tip
                // replaces it instead of stacking on it.
                case 1001: {
                    if (tipView != null && tipView.getTag() != null) {
                        ToastHelper.removeToast(tipView);
                    }
                    if (msg.arg1 != 0) {
                        tipView = inflateViewById(msg.arg1);
                    } else {
                        tipView = inflateViewByName((String) msg.obj);
                    }
                    break;
                }
            }
        }
    };

    /**
     * OFF_2 covers no SIM inserted or no telephony, and OFF_1 any SIM count other than 0 or 2.
     * DISABLED_2 means both radios are off and DISABLED_1 that exactly one is off. ON_1 and ON_2
     * name the slot holding default data, and INVALID means a negative default data phone id.
     */
    enum SimState {
        OFFLINE,
        OFF_2,
        OFF_1,
        DISABLED_1,
        DISABLED_2,
        ON_1,
        ON_2,
        INVALID;
    }

    private FtTelephony telephony = FtTelephonyAdapter.getFtTelephony(context);
    private TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Set during a long press and cleared 1000 ms later, so a tap arriving with the long press is
     * ignored instead of also switching the data SIM.
     */
    private boolean mApnLongClicking = false;
    private Drawable simOffIcon;
    private Drawable sim1OnIcon;
    private Drawable sim2OnIcon;
    private View tipView;
    /**
     * Last state drawn by updateSwitcherButton; refreshState redraws it without querying, so it
     * shows the off icon until the first query completes.
     */
    private SimState simState = SimState.OFF_2;

    /**
     * Schedules the first state query through applyTextLayout, so the tile is drawn 50 ms later on
     * the handler thread rather than during construction.
     */
    public DataSwitcher(Context context, int uid, String klassName) {
        super(context, uid, klassName);
        applyTextLayout();
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
    }

    private boolean isAirplaneModeOn(Context context) {
        return SettingsUtils.SystemSettings
                .getInt(context, "airplane_mode_on", 0) != 0;
    }

    /**
     * Airplane mode wins over any SIM count, and radios and the default data phone are consulted
     * only when two SIMs are inserted. For example, two SIMs with both radios on and default data
     * phone 1 give ON_2, while a single SIM gives OFF_1. Both callers run it on BackgroundExecutor
     * because it makes telephony queries.
     */
    private SimState getSimState() {
        SimState state;
        if (telephony == null) {
            state = SimState.OFF_2;
        } else {
            int simCount = telephony.getInsertedSimCount();
            if (isAirplaneModeOn(context)) {
                state = SimState.OFFLINE;
            } else if (simCount == 2) {
                boolean radioOff0 = telephony
                        .isRadioOn(FtTelephony.SIM_SLOT_1);
                boolean radioOff1 = telephony
                        .isRadioOn(FtTelephony.SIM_SLOT_2);
                // Both values are isRadioOn results, so the default data phone is read only when
                // both radios are on.
                if (radioOff0 && radioOff1) {
                    int dataSub = telephony.getDefaultDataPhoneId();
                    if (dataSub < 0) {
                        state = SimState.INVALID;
                    } else if (dataSub == 0) {
                        state = SimState.ON_1;
                    } else {
                        state = SimState.ON_2;
                    }
                } else if (!radioOff0 && !radioOff1) {
                    state = SimState.DISABLED_2;
                } else {
                    state = SimState.DISABLED_1;
                }
            } else if (simCount == 0) {
                state = SimState.OFF_2;
            } else {
                state = SimState.OFF_1;
            }
        }
        return state;
    }

    /**
     * Redraws the cached simState without querying telephony; applyTextLayout is the path that
     * queries again.
     */
    @Override
    public void refreshState() {
        updateSwitcherButton(simState);
    }

    @Override
    public void initListeners() {
        bindState();
    }

    /**
     * Loads the off, SIM1 and SIM2 icons; updateSwitcherButton calls setBounds on one of them, so
     * this must run before any state is drawn.
     */
    @Override
    public void bindState() {
        simOffIcon = loadIcon("DataSwitcher", R.drawable.vivo_upslide_switchers_sim_off, simOffIcon);
        sim1OnIcon = loadIcon("DataSwitcher", R.drawable.vivo_upslide_switchers_sim1_on, sim1OnIcon);
        sim2OnIcon = loadIcon("DataSwitcher", R.drawable.vivo_upslide_switchers_sim2_on, sim2OnIcon);
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpSlideLog.logInfo("DataSwitcher", " onClick :" + simState);
                // Taps during a long press or its 1000 ms cooldown are dropped.
                if (mApnLongClicking) {
                    UpSlideLog.logInfo("DataSwitcher", "click apn during long click, return");
                    return;
                }
                // Removing a queued tap first collapses taps not yet handled into one switch
                // attempt.
                handler.removeMessages(1000);
                handler.sendEmptyMessage(1000);
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Airplane mode and an empty SIM tray only show a tip; a null telephony skips the
                // SIM check and goes on to open settings.
                if (isAirplaneModeOn(context)) {
                    ToastHelper.showToast(context, R.string.vivo_switcher_offline_forbidden);
                } else if (telephony != null
                        && telephony.getInsertedSimCount() == 0) {
                    ToastHelper.showToast(context, R.string.vivo_switcher_need_sim);
                } else {
                    try {
                        UpSlideLog.logInfo("DataSwitcher", "mApnLongClickListener");
                        // Raised before the activity starts and cleared in the finally block, so
                        // taps are blocked for 1000 ms whether or not the launch throws.
                        mApnLongClicking = true;
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(
                                "com.android.phone", "com.android.phone.Settings"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        notifyStateChanged();
                        reportEvent("DataSwitcher", "1", "1");
                    } catch (Exception e) {
                        UpSlideLog.logError("DataSwitcher", "mApnLongClickListener, e = " + e);
                    } finally {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mApnLongClicking = false;
                            }
                        }, 1000);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Replacing a pending refresh and delaying by 50 ms merges bursts of calls into one background
     * query.
     */
    public void applyTextLayout() {
        handler.removeMessages(1002);
        handler.sendEmptyMessageDelayed(1002, 50L);
    }

    /**
     * The query runs on the background executor and the result is posted back to handler, so
     * simState and the views are only touched on the handler's thread.
     */
    private void refreshSimState() {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                final SimState state = getSimState();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSwitcherButton(state);
                    }
                });
            }
        });
    }

    /**
     * Checks run in priority order: airplane mode, no usable SIM or INVALID, a disabled SIM, then
     * an active call. The first match picks a tip string and data is not switched. On China
     * operator builds, the card types of both slots are checked next.
     */
    private void handleClick() {
        BackgroundExecutor.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                int res = 0;
                SimState state = getSimState();
                if (SimState.OFFLINE == state) {
                    res = R.string.vivo_switcher_offline_forbidden;
                } else if (SimState.OFF_1 == state
                        || SimState.OFF_2 == state
                        || SimState.INVALID == state) {
                    res = R.string.vivo_upslide_no_sim_tip;
                } else if (SimState.DISABLED_1 == state || SimState.DISABLED_2 == state) {
                    res = R.string.vivo_upslide_sim_closed_tip;
                } else if (isInCall()) {
                    res = R.string.vivo_switcher_during_phone_forbidden;
                }
                if (res == 0 &&
                        SystemFeatures.isOperatorChina()) {
                    int ret0 = TelephonyUtils.getSimCardType(telephony, context,
                            FtTelephony.SIM_SLOT_1);
                    int ret1 = TelephonyUtils.getSimCardType(telephony, context,
                            FtTelephony.SIM_SLOT_2);
                    UpSlideLog.logInfo("DataSwitcher", "simState:" + ret0 + "," + ret1);
                    // A type of 0 in either slot is handled like a closed SIM. Otherwise the
                    // switch goes ahead when isCnYdCustomized and the crackdds property are both
                    // true, or when both slots agree on being type 1. For example, types 1 and 2
                    // without those flags show the operator tip and return without switching.
                    if (0 == ret0
                            || 0 == ret1) {
                        res = R.string.vivo_upslide_sim_closed_tip;
                    } else if (!(!SystemFeatures.isCnYdCustomized() || !isCrackDdsEnabled())
                            || ((1 == ret1)
                            == (1 == ret0))) {
                        // Switch allowed: fall through to the normal data switch.
                    } else {
                        // Exactly one card has type 1: show the operator tip instead of switching.
                        String operatorName =
                                TelephonyUtils.getCmccOperatorName(context);
                        String tip = context.getString(
                                R.string.vivo_upslide_switch_data_operator_tip,
                                operatorName);
                        // The ready text goes in obj with arg1 0, which the handler reads as text
                        // rather than a resource id.
                        handler.removeMessages(1001);
                        Message.obtain(handler, 1001, 0, 0, tip)
                                .sendToTarget();
                        return;
                    }
                }
                // res 0 means every check passed; the switch is followed by a fresh query so the
                // tile shows the new data slot.
                if (res != 0) {
                    handler.removeMessages(1001);
                    Message.obtain(handler, 1001, res, 0).sendToTarget();
                } else {
                    switchDataSim(state);
                    refreshSimState();
                }
            }
        });
    }

    /**
     * True only when the property reads exactly "1"; an unset property falls back to "0".
     */
    private boolean isCrackDdsEnabled() {
        String crackdds = SystemProperties.get("persist.sys.ril.crackdds", "0");
        UpSlideLog.logDebug("DataSwitcher", "crackdds = " + crackdds);
        return "1".equals(crackdds);
    }

    /**
     * Any non-idle call state, ringing or off-hook, blocks the switch.
     */
    private boolean isInCall() {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Always targets the slot not holding data: ON_1 moves data to slot 2, and ON_2 moves it to
     * slot 1. The event's last argument is "1" only when data was on slot 1 before the switch.
     */
    private void switchDataSim(SimState state) {
        if (state == SimState.ON_1) {
            reportEvent("DataSwitcher", "0", "1");
        } else {
            reportEvent("DataSwitcher", "0", "0");
        }
        int target = state == SimState.ON_1 ? FtTelephony.SIM_SLOT_2 : FtTelephony.SIM_SLOT_1;
        int subId = telephony.getSubIdBySlot(target);
        telephony.setDataSub(subId);
        showSwitchTip(state);
    }

    /**
     * Falls back to "SIM1" or "SIM2" only when the slot has no subscription info; otherwise the
     * display name is returned as it is, even if empty.
     */
    private String getSimNameBySlot(int slot) {
        String defaultName = slot == FtTelephony.SIM_SLOT_1 ? "SIM1" : "SIM2";
        String simName = defaultName;
        FtSubInfo info = telephony.getSubInfoBySlot(slot);
        if (info != null) {
            simName = info.mDisplayName;
        }
        return simName;
    }

    /**
     * Overseas builds name the new data card only by fixed label. Elsewhere the tip gets the new
     * slot number, 2 after leaving ON_1 and 1 otherwise, plus that slot's display name.
     */
    private void showSwitchTip(SimState state) {
        String res;
        if (SystemFeatures.isOverseas()) {
            String simName = state == SimState.ON_1 ? "SIM2" : "SIM1";
            res = context.getString(R.string.vivo_upslide_switch_data_card_tip_ex,
                    simName);
        } else {
            int slot = state == SimState.ON_1 ?
                    FtTelephony.SIM_SLOT_2 : FtTelephony.SIM_SLOT_1;
            String simName = getSimNameBySlot(slot);
            UpSlideLog.logInfo("DataSwitcher", "simName: " + simName);
            int slotId = state == SimState.ON_1 ? 2 : 1;
            res = context.getString(R.string.vivo_upslide_switch_data_card_tip,
                    slotId, simName);
        }
        // Sent from the background thread, so the tip is shown on the handler's thread and
        // replaces any tip still queued.
        handler.removeMessages(1001);
        Message.obtain(handler, 1001, 0, 0, res).sendToTarget();
    }

    /**
     * Both helpers return the toast view, which the handler keeps so it can remove that toast
     * before showing the next tip.
     */
    private View inflateViewById(int id) {
        return ToastHelper.showToast(context, id);
    }

    private View inflateViewByName(String name) {
        return ToastHelper.showToast(context, name);
    }

    /**
     * Runs on the handler thread and stores state as simState, so a later refreshState redraws the
     * same icon. Only ON_1 and ON_2 show a SIM icon; every other state, INVALID included, shows
     * the off icon.
     */
    private void updateSwitcherButton(SimState state) {
        UpSlideLog.logInfo("DataSwitcher", "updateSwitcherButton " + state);
        simState = state;
        Drawable icon;
        if (state == SimState.ON_1) {
            icon = sim1OnIcon;
        } else if (state == SimState.ON_2) {
            icon = sim2OnIcon;
        } else {
            icon = simOffIcon;
        }
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        SwitcherStyle s = new SwitcherStyle();
        // The label text and color are kept; only the icon changes with state.
        s.text = textView.getText();
        s.color = textColor;
        s.icon = icon;
        applyStyle(s);
    }
}
