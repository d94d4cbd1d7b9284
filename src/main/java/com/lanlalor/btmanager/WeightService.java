package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * This handles the weight service. The service distinguishes between the Bluetooth standard version
 * and the proprietary version. When the feature characteristic is present, that is read.
 *
 * The weight measurement indications are subsequently enabled.
 */
class WeightService {
    private final static String TAG = WeightService.class.getName();
    // The Service sent in which has the weight information
    private BluetoothGattService weight;
    // The ContinuaHandlerThread that handles the messages to run Continua
    private ContinuaHandlerThread continua;
    // The mds information. See if there is any backed up data to notify the driver it needs to
    // get.
    private MdsInfo mds;
    // True if everything worked out. Will then go to Continua processing
    private boolean result = false;
    // Save the feature if read
    private byte[] feature = null;

    /**
     * The values are set, then doWeight is run. The feature characteristic is first read. Then
     * the weight measurement indications are enabled.
     */
    WeightService(BluetoothGattService weight, MdsInfo mds, ContinuaHandlerThread continua) {
        this.weight = weight;
        this.mds = mds;
        this.continua = continua;

        doWeight();
    }

    /**
     * weight must be non-null, because its UUID is read without a check. The feature is read
     * before indications are enabled, so the message handler already holds it when measurements
     * can start arriving.
     */
    private void doWeight() {
        BluetoothGattCharacteristic featureChar;
        BluetoothGattCharacteristic weightChar;
        boolean isBtle;

        // Read the feature. When done, save the feature to Continua
        Log.i(TAG, "See if feature exists.");
        // Only the standard WeightScale service UUID counts as standard. Any other service is
        // searched with the AndProprietary feature and measurement UUIDs.
        isBtle = weight.getUuid().equals(GattUuids.GattType.WeightScale.uuid);
        if (isBtle) {
            featureChar = weight.getCharacteristic(GattUuids.GattType.WeightScaleFeature.uuid);
        } else {
            featureChar = weight.getCharacteristic(GattUuids.GattType.AndProprietaryWeightFeature.uuid);
        }
        if (featureChar != null) {
            // A failed read leaves the field null and leaves the handler's feature as it was.
            if (continua.readCharacteristic(featureChar, 10)) {
                this.feature = featureChar.getValue();
                continua.getContinuaBtleMsgHandler().feature = this.feature;
            }
        }

        // Enable the weight measurement
        Log.i(TAG, "Enable Weight measurement indications.");
        if (isBtle) {
            weightChar = weight.getCharacteristic(GattUuids.GattType.WeightMeasurement.uuid);
        } else {
            weightChar = weight.getCharacteristic(GattUuids.GattType.AndProprietaryWeightMeasurement.uuid);
        }
        // Only enabling indications sets result and sends the ready event. A missing feature
        // characteristic does not block them.
        if (continua.enableNotifications(weightChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
            result = true;
            // Tell the user we are transferring measurements
            PhdInformation pi = mds != null ? mds.getPhdInformation() : null;
            AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.MEASUREMENT_TRANSFER_READY, pi, "");
        }
    }

    byte[] getFeature() { return feature; }
    boolean getResult() { return result; }
} // end of WeightService
