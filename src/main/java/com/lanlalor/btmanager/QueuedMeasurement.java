package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGatt;

import com.lanlalor.codephg.inter.TimeStruct;

import java.util.UUID;

/**
 * A received measurement that is queued up for later processing.
 */
class QueuedMeasurement {
    /**
     * Set from TimeStruct.now() in the constructor, so it marks when the measurement was queued,
     * not when it is later processed.
     */
    private TimeStruct receivedTime;
    private BluetoothGatt btleGatt;
    private UUID charUuid;
    private UUID serviceUuid;
    private byte[] charValue;
    private byte[] feature;

    /**
     * All of the values needed to process the measurements are given in the constructor. The feature
     * is set. The received time is also recorded. 
     * @param btleGatt The BluetoothGatt associated with the driver. For use of sending measurements 
     *                 to the driver via the messaging system
     * @param charUuid The characteristic uuid used to send the measurement
     * @param serviceUuid The corresponding service UUID. 
     * @param charValue The value to send to the driver
     * @param feature The feature value.
     */
    QueuedMeasurement(BluetoothGatt btleGatt, UUID charUuid, UUID serviceUuid, byte[] charValue, byte[] feature) {
        this.btleGatt = btleGatt;
        this.charUuid = charUuid;
        this.serviceUuid = serviceUuid;
        // The arrays are kept by reference, not copied, so changes the caller makes afterwards
        // show through the getters.
        this.charValue = charValue;
        this.feature = feature;
        this.receivedTime = TimeStruct.now();
    }

    BluetoothGatt getBtleGatt() { return btleGatt; }
    UUID getCharUuid() { return charUuid; }
    byte[] getCharValue() { return charValue; }
    byte[] getFeature() { return feature; }
    TimeStruct getReceivedTime() { return receivedTime; }
    UUID getServiceUuid() { return serviceUuid; }
}
