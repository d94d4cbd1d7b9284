/*
 * Runs the heart rate workflow against one GATT service as soon as the object is built. The
 * constructor first checks that the device info already holds a tick resolution, then reads the
 * optional body sensor location and enables measurement notifications through the handler thread.
 * Callers read the outcome afterwards through getResult and getSensorLocation.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lanlalor.btmanager.StatusEventCallback.StatusEvent;

class HeartRateService {
    private final static String TAG = HeartRateService.class.getName();
    private BluetoothGattService hr;
    private MdsInfo mds;
    private ContinuaHandlerThread continua;
    private byte[] sensorLocation = null;
    private boolean result = false;

    HeartRateService(BluetoothGattService hr, MdsInfo mds,
            ContinuaHandlerThread continua)
            throws IllegalArgumentException {
        this.hr = hr;
        this.mds = mds;
        this.continua = continua;
        // mds must be non-null here. The check only asks whether a positive resolution was ever
        // stored, not what its value is, and a failure throws before any GATT call is made.
        if (!mds.isHasTimeTickResolution()) {
            throw new IllegalArgumentException(
                "The tick resolution was not set. "
                + "Needs to be set to 1024 in BTLE Heart Rate Spec");
        }
        doHeartRate();
    }

    // Do the Heart Rate Service. It is simple.
    private void doHeartRate() {
        BluetoothGattCharacteristic bsl;
        BluetoothGattCharacteristic hrm;

        Log.i(TAG, "See if the sensor Location exists.");
        bsl = hr.getCharacteristic(GattUuids.GattType.BodySensorLocation.uuid);
        if (bsl != null) {
            // A missing characteristic or a failed read leaves sensorLocation null, and the
            // workflow carries on.
            if (continua.readCharacteristic(bsl, 10)) {
                sensorLocation = bsl.getValue();
                // Stores the raw bytes in the message handler's shared feature field, the same
                // field the glucose workflow fills with its feature bytes.
                continua.getContinuaBtleMsgHandler().feature = sensorLocation;
            }
        }

        Log.i(TAG, "Enable heart rate measurement notifications.");
        hrm = hr.getCharacteristic(GattUuids.GattType.HeartRateMeasurement.uuid);
        // A failed enable sends no event or message; result simply stays false.
        if (continua.enableNotifications(hrm,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
            PhdInformation phdInfo = null;
            if (mds != null) {
                phdInfo = mds.getPhdInformation();
            }
            result = true;
            AndroidBtStatics.sendStatusEvent(
                    StatusEvent.MEASUREMENT_TRANSFER_READY, phdInfo, "");
        }
    }

    /**
     * Returns the result of the service (whether measurement notifications
     * were enabled).
     *
     * @return <code>true</code> if the result was positive.
     */
    boolean getResult() {
        return result;
    }

    /**
     * Returns the body sensor location read from the device.
     *
     * @return <code>byte[]</code> of the body sensor location Characteristic
     *         or null.
     */
    byte[] getSensorLocation() {
        return sensorLocation;
    }
}
