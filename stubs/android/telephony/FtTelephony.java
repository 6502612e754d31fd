package android.telephony;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Stand-in for the vendor ROM's dual-SIM telephony helper (android.telephony.FtTelephony): each
 * query hands on to the stock TelephonyManager and SubscriptionManager.
 */
public class FtTelephony {
    private static final String TAG = "FtTelephony";

    public static final int SIM_SLOT_1 = 0;
    public static final int SIM_SLOT_2 = 1;
    /** Sent by the ROM when a SIM slot is switched on or off. */
    public static final String ACTION_SIM_MODE_CHANGED = "android.intent.action.SIM_MODE_CHANGED";

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final SubscriptionManager subscriptionManager;

    FtTelephony(Context context) {
        this.context = context;
        telephonyManager = context.getSystemService(TelephonyManager.class);
        subscriptionManager = context.getSystemService(SubscriptionManager.class);
    }

    public boolean isMultiSimCard() {
        return telephonyManager.getActiveModemCount() > 1;
    }

    public boolean isSimInserted(int slot) {
        int state = telephonyManager.getSimState(slot);
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /** A slot's radio is on when it holds a SIM and airplane mode is off. */
    public boolean isRadioOn(int slot) {
        return isSimInserted(slot) && Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    public int getInsertedSimCount() {
        int count = 0;
        for (int slot = 0; slot < telephonyManager.getActiveModemCount(); slot++) {
            if (isSimInserted(slot)) {
                count++;
            }
        }
        return count;
    }

    public int getDefaultDataPhoneId() {
        return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    public int getSubIdBySlot(int slot) {
        return SubscriptionManager.getSubscriptionId(slot);
    }

    public int getSlotBySubId(int subId) {
        return SubscriptionManager.getSlotIndex(subId);
    }

    /** Makes this subscription the one that carries mobile data. */
    public void setDataSub(int subId) {
        try {
            subscriptionManager.setDefaultDataSubId(subId);
        } catch (RuntimeException e) {
            Log.w(TAG, "setDataSub " + subId + " failed: " + e);
        }
    }

    /** The SIM in this slot, or null when the slot has no active subscription. */
    public FtSubInfo getSubInfoBySlot(int slot) {
        SubscriptionInfo info;
        try {
            info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
        } catch (SecurityException e) {
            Log.w(TAG, "getSubInfoBySlot " + slot + " failed: " + e);
            return null;
        }
        return info == null ? null : new FtSubInfo(info);
    }
}
