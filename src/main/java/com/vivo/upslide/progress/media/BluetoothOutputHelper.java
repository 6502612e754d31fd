/*
 * Tracks A2DP connections, the active A2DP device and wired-headset plugging to back a media
 * output picker dialog. The constructor calls start, which registers a broadcast receiver and the
 * EventBus and asks for the A2DP profile proxy. The proxy arrives later through profileListener;
 * until then active-device calls fail and getConnectedDevices returns an empty list. The receiver
 * keeps connectedDevices current, posts message 2 to the supplied handler on connection and
 * Bluetooth-off changes, and refreshes an open dialog. The dialog lists connected devices first
 * and the speaker or headset row last, and a pick sets the active device through the proxy.
 */
package com.vivo.upslide.progress.media;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.vivo.upslide.R;
import com.vivo.upslide.event.BluetoothConnectionChangedEvent;
import com.vivo.upslide.event.RefreshBluetoothDeviceEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothOutputHelper {
    private static final String TAG = "BluetoothHelper";

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so plug state and the switching flag are shared by every instance. deviceSwitching
     * is set by a headset plug and cleared by any A2DP connect or disconnect, by an unplug or by a
     * pick in the dialog; while it is true, fillOutputLists does not move the selection onto the
     * active device.
     */
    private static boolean headsetPlugged = false;
    private static boolean deviceSwitching = false;
    /**
     * Newest connection first; the receiver adds and removes entries, and syncConnectedDevices can
     * bulk-fill the list.
     */
    private List<BluetoothDevice> connectedDevices = new ArrayList<>();
    private BluetoothA2dp a2dpProfile = null;
    private AlertDialog outputDialog = null;
    private BluetoothListView outputListView = null;
    private Context context;
    /**
     * Row index checked in the dialog: 0 to count-1 for a device, count for the speaker or headset
     * row. fillOutputLists recomputes it on every build.
     */
    private int mSelectedIndex;
    private Handler handler;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UpSlideLog.logInfo(TAG, "action = " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                UpSlideLog.logInfo(TAG, "currentState = " + currentState);
                if (currentState == BluetoothAdapter.STATE_ON) {  /* Bluetooth is turned on, we start it */
                    // The list is emptied and then rebuilt from later connection broadcasts; a
                    // proxy is requested only if none is held.
                    connectedDevices.clear();
                    connectA2dpProxy();
                } else if (currentState == BluetoothAdapter.STATE_OFF) {
                    // Removing before sending keeps at most one message 2 queued on the handler.
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                    /* Bluetooth is turned off, clear connected device list */
                    connectedDevices.clear();
                }

            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                UpSlideLog.logInfo(TAG, "device.name = " + device.getName() + ",currentState = "
                        + currentState);
                if (currentState == BluetoothProfile.STATE_CONNECTED) {
                    // Insertion at index 0 puts the most recent connection at the top of the
                    // dialog.
                    connectedDevices.add(0, device);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                    deviceSwitching = false;
                    refreshDialogList();
                } else if (currentState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connectedDevices.contains(device)) {
                        connectedDevices.remove(device);
                    }
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                    deviceSwitching = false;
                    refreshDialogList();
                }
            } else if (BluetoothA2dp.ACTION_ACTIVE_DEVICE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                UpSlideLog.logInfo(TAG, "device name = " + (device != null ? device.getName() : "null"));
                // Only the checked row changes: refreshSelection recomputes mSelectedIndex from
                // the new active device and redraws.
                refreshSelection();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A broadcast without a state extra, or with a state other than 0 or 1, leaves the
                // flags unchanged.
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);
                    UpSlideLog.logInfo(TAG, "state = " + state);
                    if (state == 1) {
                        headsetPlugged = true;
                        // With deviceSwitching true, the rebuilt list keeps the selection on the
                        // last row, which now reads as the headset.
                        deviceSwitching = true;
                        refreshDialogList();
                    } else if (state == 0) {
                        headsetPlugged = false;
                        deviceSwitching = false;
                        refreshDialogList();
                    }
                }
            }

        }
    };

    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                UpSlideLog.logInfo(TAG, "onServiceConnected: a2dp");
                // From here on, setActiveDevice, getActiveDevice and getConnectedDevices use this
                // proxy.
                a2dpProfile = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                UpSlideLog.logInfo(TAG, "onServiceDisconnected a2dp");
                a2dpProfile = null;
            }
        }
    };

    public BluetoothOutputHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        start();
    }

    public void start() {
        registerReceivers();
        connectA2dpProxy();
        EventBus.getDefault().register(this);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_ACTIVE_DEVICE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(stateReceiver, filter);
    }

    private void connectA2dpProxy() {
        // Skipped when there is no adapter, when Bluetooth is off or when a proxy is already held;
        // the STATE_ON branch calls it again.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && a2dpProfile == null) {
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        }
    }

    /**
     * Set the input bluetooth device to be active
     *
     * @param device the input bluetooth device
     * @return true if the input device has been set to be active successfully, or return false
     */
    public boolean setActiveDevice(BluetoothDevice device) {
        boolean success = false;
        if (a2dpProfile != null) {
            // The dialog passes null here to move output back to the speaker or headset row.
            success = a2dpProfile.setActiveDevice(device);
        } else {
            UpSlideLog.logError(TAG, "setActiveBluetoothDevice mA2dp == null");
        }
        return success;
    }

    /**
     * Get active output bluetooth device
     *
     * @return active output bluetooth device or null if it does not exist or a2dp profile is null
     */
    public BluetoothDevice getActiveDevice() {
        BluetoothDevice device = null;
        if (a2dpProfile != null) {
            device = a2dpProfile.getActiveDevice();
        } else {
            UpSlideLog.logError(TAG, "getActiveDevice mA2dp == null");
        }
        return device;
    }

    /**
     * Get connected bluetooth devices
     *
     * @return list of connect bluetooth device
     */
    private List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices;
        if (a2dpProfile == null) {
            UpSlideLog.logError(TAG, "getConnectedDevice mA2dp == null");
            devices = new ArrayList<>();
        } else {
            devices = a2dpProfile.getConnectedDevices();
            devices = removeDuplicateTwsDevices(devices);
        }
        return devices;
    }

    /**
     * Remove repetitive tws plus devices
     *
     * @param inputDevices input bluetooth devices
     * @return the input list, keeping only the first tws plus device
     */
    private List<BluetoothDevice> removeDuplicateTwsDevices(List<BluetoothDevice> inputDevices) {
        if (inputDevices == null || inputDevices.size() == 0) {
            return inputDevices;
        }

        // The flag turns true at the first TWS+ device, and every later TWS+ device is removed in
        // place. Example: [A tws, B, C tws] becomes [A tws, B].
        boolean secondTwsExists = false;
        Iterator<BluetoothDevice> iterator = inputDevices.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice device = iterator.next();
            if (secondTwsExists && isTwsPlusDevice(device)) {
                UpSlideLog.logInfo(TAG, "remove repetitive TwsPlus device");
                iterator.remove();
            } else if (isTwsPlusDevice(device)) {
                secondTwsExists = true;
            }
        }

        return inputDevices;
    }

    /**
     * TWS+ pairs were a vendor addition to BluetoothDevice; Android 15 has none, so no device
     * counts as one and nothing is removed.
     */
    private static boolean isTwsPlusDevice(BluetoothDevice device) {
        return false;
    }

    /**
     * Returns whether the A2DP profile reports a connected device, filling the local list
     * from it when the connection broadcasts left it empty.
     */
    public boolean syncConnectedDevices() {
        List<BluetoothDevice> savedConnectedDevices = getConnectedDevices();
        int savedSize = savedConnectedDevices.size();
        // A non-empty local list is left as it is, even if it differs from the profile's list.
        if (savedSize >= 1) {
            if (connectedDevices.size() == 0) {
                UpSlideLog.logInfo(TAG, "ACTION_CONNECTION_STATE_CHANGED is wrong, and" +
                                " connected device size = 0");
                connectedDevices.addAll(savedConnectedDevices);
            }
            return true;
        }
        return false;
    }

    public void showOutputDialog() {
        // A dialog that is already showing is left alone, so repeated calls do not stack dialogs.
        if (outputDialog == null || !outputDialog.isShowing()) {
            // Device count
            int numDevices = getDeviceCount();
            UpSlideLog.logInfo(TAG, "numDevices = " + numDevices);
            // 1 represents itself
            CharSequence[] outputs = new CharSequence[numDevices + 1];
            CharSequence[] values = new CharSequence[numDevices + 1];
            // Build the lists
            BluetoothDevice activeDevice = getCurrentActiveDevice();
            fillOutputLists(outputs, values, activeDevice);
            outputListView = new BluetoothListView(context, outputs, values, mSelectedIndex);
            outputListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String address = (String) parent.getItemAtPosition(position);
                    // The speaker or headset row's value is the dialog title string, not an
                    // address, so that row is recognised by this text.
                    if (TextUtils.equals(address,
                            context.getString(R.string.vivo_upslide_media_output_title))) {
                        mSelectedIndex = getDeviceCount();
                        setActiveDevice(null);
                    } else {
                        int connectedDeviceIndex = findDeviceIndexByAddress(address);
                        UpSlideLog.logInfo(TAG, "position = " + position + " "
                                + "connectedDeviceIndex = " + connectedDeviceIndex);
                        UpSlideLog.logInfo(TAG, "mSelectedIndex = " + mSelectedIndex);
                        // An unknown address, or the row already checked, returns early and leaves
                        // the dialog open.
                        if (connectedDeviceIndex == -1 || connectedDeviceIndex == mSelectedIndex) {
                            return;
                        }
                        BluetoothDevice btDevice = connectedDevices.get(connectedDeviceIndex);
                        UpSlideLog.logInfo(TAG, "btDevice name = " + btDevice.getName());
                        // While a headset plug is pending, the active device is cleared first and
                        // then the chosen one is set.
                        if (deviceSwitching) {
                            setActiveDevice(null);
                            deviceSwitching = false;
                        }
                        mSelectedIndex = connectedDeviceIndex;
                        setActiveDevice(btDevice);
                    }
                    outputListView.setSelectedIndex(mSelectedIndex);
                    outputListView.refresh();
                    if (outputDialog != null) {
                        outputDialog.dismiss();
                    }
                }
            });
            outputDialog = createOutputDialog(outputListView, R.string.vivo_upslide_media_output_title);
            // On dismiss, the list view is detached from its parent and both fields are nulled, so
            // the next showOutputDialog builds a fresh list and dialog.
            outputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (outputListView != null) {
                                ViewGroup parent = (ViewGroup) outputListView.getParent();
                                if (parent != null) {
                                    parent.removeView(outputListView);
                                }
                                outputListView = null;
                            }
                            outputDialog = null;
                        }
                    });
            outputDialog.show();
        }
    }

    private AlertDialog createOutputDialog(View customView, int title) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog
                .setCancelable(true)
                .setTitle(title)
                .setView(customView);
        AlertDialog dialog = alertDialog.create();
        // The window type is set before show so the dialog opens as a keyguard dialog window; the
        // back key and an outside tap both cancel it.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void dismissDialog() {
        if (outputDialog != null) {
            outputDialog.dismiss();
            outputDialog = null;
        }
    }

    private void refreshDialogList() {
        // Runs only while the dialog is showing; otherwise the next showOutputDialog builds the
        // list from scratch.
        if (outputListView != null && outputDialog != null && outputDialog.isShowing()) {
            CharSequence[] outputs, values;
            int numDevices;
            connectedDevices = removeDuplicateTwsDevices(connectedDevices);
            numDevices = getDeviceCount();

            // Both arrays are rebuilt because the device count may have changed since the dialog
            // opened.
            outputs = new CharSequence[numDevices + 1];
            values = new CharSequence[numDevices + 1];
            BluetoothDevice activeDevice = getCurrentActiveDevice();
            fillOutputLists(outputs, values, activeDevice);
            if (outputListView != null) {
                outputListView.setMediaOutputs(outputs);
                outputListView.setMediaValues(values);
                outputListView.setSelectedIndex(mSelectedIndex);
                outputListView.refresh();
            }
        }
    }

    private void refreshSelection() {
        if (outputListView != null && outputDialog != null && outputDialog.isShowing()) {
            int numDevices = getDeviceCount();
            CharSequence[] outputs = new CharSequence[numDevices + 1];
            CharSequence[] values = new CharSequence[numDevices + 1];
            BluetoothDevice activeDevice = getCurrentActiveDevice();
            // The arrays are filled only for the side effect on mSelectedIndex; the list keeps its
            // existing labels and values.
            fillOutputLists(outputs, values, activeDevice);
            if (outputListView != null) {
                outputListView.setSelectedIndex(mSelectedIndex);
                outputListView.refresh();
            }
        }
    }

    private int getDeviceCount() {
        return connectedDevices.size();
    }

    private BluetoothDevice getCurrentActiveDevice() {
        return getActiveDevice();
    }

    /**
     * Find the corresponding connected bluetooth device with given device address
     *
     * @param address the address of device printed on bluetooth list view
     * @return the index of bluetooth device in connected devices list
     */
    private int findDeviceIndexByAddress(String address) {
        // A linear scan that returns the first matching index, or -1 when no connected device has
        // the address.
        if (connectedDevices != null) {
            int size = connectedDevices.size();
            for (int i = 0; i < size; i++) {
                if (TextUtils.equals(connectedDevices.get(i).getAddress(), address)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Accept an array of outputs/values to fill and the current active output
    void fillOutputLists(CharSequence[] outputs, CharSequence[] values,
                         BluetoothDevice deviceActive) {
        // Put speaker at the end of the list
        mSelectedIndex = getDeviceCount();
        // The selection starts on the last row, so both arrays must be at least count+1 long.
        if (headsetPlugged) {
            outputs[mSelectedIndex] = context.getText(R.string.vivo_upslide_media_output_headset);
            values[mSelectedIndex] = context.getText(R.string.vivo_upslide_media_output_title);
        } else {
            outputs[mSelectedIndex] = context.getText(R.string.vivo_upslide_media_output_speaker);
            values[mSelectedIndex] = context.getText(R.string.vivo_upslide_media_output_title);
        }

        // Add the connected device
        int size = connectedDevices.size();
        for (int i = 0; i < size; i++) {
            BluetoothDevice device = connectedDevices.get(i);
            outputs[i] = device.getAlias();
            values[i] = device.getAddress();
            // The match is skipped while deviceSwitching is set. Example: devices [A, B] with B
            // active give mSelectedIndex 1; with no active device it stays at 2.
            if (device.equals(deviceActive) && !deviceSwitching) {
                mSelectedIndex = i;
            }
        }
    }

    public void publishConnectedDevices() {
        // get bonded devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Only bonded devices that report isConnected are kept; the active device is read from the
        // A2DP proxy and may be null.
        final Set<BluetoothDevice> connected = new HashSet<>();
        BluetoothDevice activeDevice = getActiveDevice();
        if (activeDevice != null) {
            UpSlideLog.logInfo(TAG, "activeDevice = " + activeDevice.getAlias());
        }
        for (BluetoothDevice device : pairedDevices) {
            UpSlideLog.logDebug(TAG, "device2 = " + device.getAlias() + " " +
                    "connected = " + device.isConnected());
            if (device.isConnected()) {
                connected.add(device);
            }
        }
        // The set and the active device are captured now and sent later on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().send(new BluetoothConnectionChangedEvent(connected,
                        activeDevice));
            }
        });
    }

    public final void onBusEvent(RefreshBluetoothDeviceEvent event) {
        // Each RefreshBluetoothDeviceEvent triggers a fresh scan and publish.
        publishConnectedDevices();
    }
}
