package com.vivo.upslide.qs.switcher.WifiSwitcher;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Reads and toggles the Wi-Fi state for the Wi-Fi tile. Actual states: 0 off, 1 on, 2 turning
 * on, 3 turning off, 4 unknown. Tri-state: 0 off, 1 on, 5 in between (also while a toggle made
 * here has not yet been answered by WIFI_STATE_CHANGED).
 */
public class WifiStateChecker {
    public static final int STATE_DISABLED = 0;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_TURNING_ON = 2;
    public static final int STATE_TURNING_OFF = 3;
    public static final int STATE_UNKNOWN = 4;
    public static final int STATE_INTERMEDIATE = 5;

    private final WifiManager wifiManager;
    private boolean inTransition = false;
    private boolean desiredOn = false;

    public WifiStateChecker(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public int getActualState(Context context) {
        if (wifiManager == null) {
            return STATE_UNKNOWN;
        }
        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:
                return STATE_DISABLED;
            case WifiManager.WIFI_STATE_ENABLED:
                return STATE_ENABLED;
            case WifiManager.WIFI_STATE_ENABLING:
                return STATE_TURNING_ON;
            case WifiManager.WIFI_STATE_DISABLING:
                return STATE_TURNING_OFF;
            default:
                return STATE_UNKNOWN;
        }
    }

    public int getTriState(Context context) {
        if (inTransition) {
            return STATE_INTERMEDIATE;
        }
        switch (getActualState(context)) {
            case STATE_DISABLED:
                return STATE_DISABLED;
            case STATE_ENABLED:
                return STATE_ENABLED;
            default:
                return STATE_INTERMEDIATE;
        }
    }

    public boolean isTurningOn() {
        return inTransition ? desiredOn : wifiManager != null
                && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
    }

    /** Turns Wi-Fi on when it is off and off when it is on; a state in between is left alone. */
    public void toggleState(Context context) {
        int actual = getActualState(context);
        if (actual != STATE_DISABLED && actual != STATE_ENABLED) {
            return;
        }
        desiredOn = actual == STATE_DISABLED;
        inTransition = true;
        if (!wifiManager.setWifiEnabled(desiredOn)) {
            inTransition = false;
        }
    }

    /** WIFI_STATE_CHANGED reached a settled state: the toggle made here is answered. */
    public void onActualStateChange(int wifiState) {
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_DISABLED
                || wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
            inTransition = false;
        }
    }
}
