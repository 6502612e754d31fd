/*
 * Bus event holding a set of connected Bluetooth devices and one device. Both are stored by
 * reference as passed and may be null.
 */
package com.vivo.upslide.event;

import android.bluetooth.BluetoothDevice;

import com.vivo.upslide.recents.events.EventBus;

import java.util.Set;

public class BluetoothConnectionChangedEvent extends EventBus.Event {

    public Set<BluetoothDevice> connectedDevices = null;

    public BluetoothDevice device = null;

    public BluetoothConnectionChangedEvent(Set<BluetoothDevice> connectedDevices, BluetoothDevice device) {
        this.connectedDevices = connectedDevices;
        this.device = device;
    }
}
