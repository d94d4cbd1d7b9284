/*
 * Bundles a GATT connection with one target: a characteristic, a descriptor, or a characteristic
 * UUID with its service UUID and value bytes. Each constructor sets only its own fields and leaves
 * the rest null, so callers can tell which kind they hold by which getter returns non-null.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

class BtleGattObjects {
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic = null;
    private BluetoothGattDescriptor descriptor = null;
    private UUID charUuid = null;
    private UUID serviceUuid = null;
    private byte[] charValue = null;

    BtleGattObjects(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    BtleGattObjects(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        this.gatt = gatt;
        this.descriptor = descriptor;
    }

    /**
     * Characteristic and descriptor stay null here, and the value array is stored as passed, so
     * later changes by the caller show through getCharValue.
     */
    BtleGattObjects(BluetoothGatt gatt, UUID charUuid, UUID serviceUuid, byte[] value) {
        this.gatt = gatt;
        this.charUuid = charUuid;
        this.serviceUuid = serviceUuid;
        charValue = value;
    }

    UUID getCharUuid() {
        return charUuid;
    }

    byte[] getCharValue() {
        return charValue;
    }

    BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }
}
