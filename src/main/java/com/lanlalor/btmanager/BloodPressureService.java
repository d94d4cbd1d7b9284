package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * A class that handles blood pressure service
 */

class BloodPressureService {
    private static final String TAG = BloodPressureService.class.getCanonicalName();

    private MdsInfo mds;
    private BluetoothGattService bp;
    private ContinuaHandlerThread continua;
    private byte[] feature = null;
    private boolean result = false;

    /**
     * Constructor
     *
     * @param bp Blood pressure  service
     * @param mds Mds Information Object
     * @param continua continua handler thread
     */
    BloodPressureService(BluetoothGattService bp, MdsInfo mds, ContinuaHandlerThread continua){
        // Constructing the object performs the feature read and the indication setup; getResult
        // reports the outcome afterwards.
        this.bp = bp;
        this.mds = mds;
        this.continua = continua;
        doBp();
    }

    /**
     * Configure a Blood pressure
     */
    private void doBp() {
        // Read the feature characteristic
        Log.i(TAG, "Get Blood pressure feature.");
        BluetoothGattCharacteristic ch
                = bp.getCharacteristic(
                        GattUuids.GattType.BloodPressureFeature.uuid);
        // The feature characteristic is optional; without it, or when the read fails, feature
        // stays null.
        if (ch != null){
            if(continua.readCharacteristic(ch, 10)){
                feature = ch.getValue();
                // The message handler receives the same array reference, not a copy.
                continua.getContinuaBtleMsgHandler().feature = feature;
            }
        }
        Log.i(TAG, "Enable Blood pressure measurement indications.");
        ch = bp.getCharacteristic(
                GattUuids.GattType.BloodPressureMeasurement.uuid
        );
        // result becomes true only when indications are enabled; phdInfo is null when no MdsInfo
        // was given.
        if(continua.enableNotifications(ch, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)){
            PhdInformation phdInfo = null;
            if(mds != null){
                phdInfo = mds.getPhdInformation();
            }
            AndroidBtStatics.sendStatusEvent(
                    StatusEventCallback.StatusEvent.MEASUREMENT_TRANSFER_READY,
                    phdInfo,
                    ""
            );
            result = true;
        }
    }

    /**
     * Get the feature
     * @return feature, null if hasnt been determined
     */
    byte[] getFeature() {
        return feature;
    }

    /**
     * Get the result of handler
     * @return  true if success, false otherwise
     */
    boolean getResult(){
        return result;
    }
}
