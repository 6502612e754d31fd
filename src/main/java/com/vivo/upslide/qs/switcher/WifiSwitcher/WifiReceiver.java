package com.vivo.upslide.qs.switcher.WifiSwitcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

/**
 * Keeps the Wi-Fi tile in step with the Wi-Fi broadcasts: state changes, scan results, the
 * supplicant and the network state.
 */
public class WifiReceiver extends BroadcastReceiver {
    /** Set when a tap opened the Wi-Fi settings too; cleared once Wi-Fi has come on. */
    private static boolean settingsLaunched = false;
    private final WifiSwitcher switcher;

    public WifiReceiver(WifiSwitcher switcher) {
        this.switcher = switcher;
    }

    public static void setSettingsLaunched(boolean launched) {
        settingsLaunched = launched;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (switcher.getWifiStateChecker() != null) {
                switcher.getWifiStateChecker().onActualStateChange(state);
            }
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                settingsLaunched = false;
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                switcher.setShowSsid(false);
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            WifiManager wifiManager = switcher.getWifiManager();
            if (wifiManager != null) {
                switcher.setScanResults(wifiManager.getScanResults());
            }
            switcher.setLastScanResultTime(System.currentTimeMillis());
            switcher.setScanPending(false);
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            switcher.setSupplicantState(state);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            switcher.setNetworkInfo(info);
            switcher.setShowSsid(info != null && info.isConnected());
        }
        switcher.refreshState();
    }
}
