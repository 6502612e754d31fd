package com.vivo.upslide.qs.switcher.WifiSwitcher;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * While started, asks for a fresh Wi-Fi scan every 10 s, so the Wi-Fi tile's results are current
 * when the panel comes back.
 */
public class WifiSwitcherHelper {
    private static final long SCAN_INTERVAL = 10 * 1000;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                wifiManager.startScan();
            }
            handler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    public WifiSwitcherHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void start() {
        handler.removeCallbacks(scan);
        handler.post(scan);
    }

    public void stop() {
        handler.removeCallbacks(scan);
    }
}
