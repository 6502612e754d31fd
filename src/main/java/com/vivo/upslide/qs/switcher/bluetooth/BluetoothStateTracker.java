/*
 * Caches the Bluetooth adapter's on/off state and whether any device is bonded, and turns
 * connection-related broadcasts into RefreshBluetoothDeviceEvent posts on the main thread. The
 * state field uses Integer.MIN_VALUE for unknown. getState fills it lazily from the adapter,
 * toggleBluetooth writes the turning states from a pool thread, and handleBroadcast overwrites it
 * from adapter broadcasts passed in by the caller. The receiver registered in the constructor only
 * triggers refresh messages and never touches state. The bonded flag is static, restored from
 * default shared preferences in the constructor and rewritten on a worker handler when the bonded
 * set turns empty or non-empty.
 */
package com.vivo.upslide.qs.switcher.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.vivo.upslide.event.RefreshBluetoothDeviceEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.WorkerHandler;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.Set;

public final class BluetoothStateTracker {
    private static final String TAG = "BluetoothStateTracker";

    /**
     * Sent both by the receiver and by requestRefresh. Any pending copy is removed first, so a
     * burst of triggers yields one event.
     */
    static final int MSG_REFRESH_CONNECTION_STATE = 1001;

    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Integer.MIN_VALUE marks an unknown state. It also stays in place while there is no adapter.
     */
    private int state = Integer.MIN_VALUE;

    private Context context;

    /**
     * Static, so every tracker instance shares and overwrites the same flag.
     */
    private static boolean hasBondedDevice = false;
    private static final String EXIST_BONDED_BLUETOOTH_KEY = "exist_bonded_bluetooth_key";

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_CONNECTION_STATE:
                    UpSlideLog.logInfo(TAG, "MSG_REFRESH_CONNECTION_STATE") ;
                    // handleMessage already runs on the main looper. The post defers the event
                    // send to a later turn of the same queue.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().send(new RefreshBluetoothDeviceEvent());
                        }
                    });
                    break;
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            UpSlideLog.logInfo(TAG, "action = " + action) ;
            // Matches exactly the five actions added in registerReceiver. Anything else is logged
            // and ignored.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothA2dp.ACTION_ACTIVE_DEVICE_CHANGED.equals(action) ||
                    BluetoothDevice.ACTION_ALIAS_CHANGED.equals(action)) {
                handler.removeMessages(MSG_REFRESH_CONNECTION_STATE);
                handler.sendEmptyMessage(MSG_REFRESH_CONNECTION_STATE);
            }
        }
    };

    public BluetoothStateTracker(Context mContext) {
        this.context = mContext;
        // The persisted value is restored before any adapter query, so the flag is usable
        // immediately after construction.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        hasBondedDevice = preferences.getBoolean(EXIST_BONDED_BLUETOOTH_KEY, false);
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_ACTIVE_DEVICE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ALIAS_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Distinguishes only on and off. The turning states come from toggleBluetooth or
     * handleBroadcast.
     */
    private void refreshState() {
        if (adapter != null) {
            state = adapter.isEnabled() ?
                    BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        } else {
            state = Integer.MIN_VALUE;
        }
    }

    /**
     * @return current bluetooth state
     */
    public int getState() {
        // With no adapter, refreshState writes the sentinel back, so every call retries and
        // returns Integer.MIN_VALUE.
        if (state == Integer.MIN_VALUE) {
            refreshState();
        }
        return state;
    }

    /**
     * Toggles bluetooth on or off in the background.
     */
    public void toggleBluetooth() {
        // enable and disable run on the thread pool rather than the caller's thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return toggle(params);
            }

            protected Void toggle(Void... params) {
                if (adapter == null) {
                    return null;
                }
                boolean wasOn = adapter.isEnabled();
                boolean result = wasOn ?
                        adapter.disable() : adapter.enable();
                // A successful request has not finished yet, so the transitional state is stored
                // until an ACTION_STATE_CHANGED broadcast reports the final one. A refused request
                // re-reads the real state instead.
                if (result) {
                    state = wasOn ?
                            BluetoothAdapter.STATE_TURNING_OFF :
                            BluetoothAdapter.STATE_TURNING_ON;
                } else {
                    refreshState();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Handle bluetooth broadcast
     */
    public void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Bonded devices are rechecked only when the adapter reports STATE_ON.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)
                    == BluetoothAdapter.STATE_ON) {
                updateBondedFlag();
            }
            // A missing extra stores -1. That is not the sentinel, so getState returns it without
            // re-reading the adapter.
            state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            // Only the final bond states trigger a recheck. BOND_BONDING is ignored.
            if (bondState == BluetoothDevice.BOND_NONE
                    || bondState == BluetoothDevice.BOND_BONDED) {
                updateBondedFlag();
            }
        }
    }

    private void updateBondedFlag() {
        if (adapter != null) {
            WorkerHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    boolean preResult = hasBondedDevice;
                    Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                    // For example, two bonded devices give true, while an empty or null set gives
                    // false.
                    hasBondedDevice = bondedDevices != null && bondedDevices.size() >= 1;
                    // Preferences are written only on a change, and apply commits asynchronously.
                    if (preResult != hasBondedDevice) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(EXIST_BONDED_BLUETOOTH_KEY, hasBondedDevice);
                        editor.apply();
                    }
                }
            });
        }
    }

    /**
     * Same coalescing as the receiver. The switcher calls this each time it draws the on state.
     */
    public void requestRefresh() {
        handler.removeMessages(MSG_REFRESH_CONNECTION_STATE);
        handler.sendEmptyMessage(MSG_REFRESH_CONNECTION_STATE);
    }
}
