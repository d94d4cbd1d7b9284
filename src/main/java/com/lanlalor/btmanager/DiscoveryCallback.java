/*
 * Callback receiving each discovered Bluetooth device with its PHD information; the enum names two
 * discovery modes.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothDevice;

public interface DiscoveryCallback {
    enum DiscoveryMethod {
        AUTO_DISCOVERY,
        POPUP_DISCOVERY
    }

    void onDeviceDiscovered(BluetoothDevice device, PhdInformation phdInformation);

}
