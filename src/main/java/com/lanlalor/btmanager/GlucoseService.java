package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lanlalor.btmanager.BluetoothLogCallback.LogLevel;
import com.lanlalor.btmanager.GattUuids.GattType;
import com.lanlalor.btmanager.StatusEventCallback.StatusEvent;

/**
 * Provides the workflow for the Glucose service.
 *
 * @see ContinuaHandlerThread
 */
class GlucoseService {
    private final static String TAG = GlucoseService.class.getName();
    private BluetoothGattService gluc;
    private ContinuaHandlerThread continua;
    private MdsInfo mds;
    private boolean result = false;
    private byte[] feature = null; // TODO App access to features?

    /**
     * Create a Glucose Service listener.
     *
     * @param gluc
     *            The connection to the service.
     * @param mds
     *            The MdsInfo of the device, may be null.
     * @param continua
     *            The continua handler thread to read/write/set notifications.
     */
    GlucoseService(BluetoothGattService gluc, MdsInfo mds, ContinuaHandlerThread continua) {
        this.gluc = gluc;
        this.continua = continua;
        this.mds = mds;
        // The whole workflow runs inside the constructor, so getResult and getFeature are final
        // once construction returns.
        doGlucose();
    }

    // TODO The app needs access to the services that were/weren't read and
    // anything in those services.
    /**
     * Does bluetooth Glucose goodness.
     */
    private void doGlucose() {
        // TODO Get device time?

        BluetoothGattCharacteristic glucoseFeature;
        // Handle features
        Log.i(TAG, "Get Glucose feature.");
        glucoseFeature = gluc
                .getCharacteristic(GattType.GlucoseFeature.uuid);
        // TODO Figure out what we actually want to do with this.
        if (glucoseFeature != null) {
            // feature is only assigned when the read succeeds. On a failed read it stays null and
            // the handler's feature is left untouched.
            if (feature == null) {
                if (continua.readCharacteristic(glucoseFeature, 10)) {
                    feature = glucoseFeature.getValue();
                    // This is the same handler field that HeartRateService fills with the sensor
                    // location.
                    continua.getContinuaBtleMsgHandler().feature = feature;
                }
            }
        }

        BluetoothGattCharacteristic glucoseMeasurement;
        BluetoothGattCharacteristic measurementContext;
        BluetoothGattCharacteristic racp;

        // Enable notifications and indications
        Log.i(TAG,
                "Enable Glucose characteristics (Measurement, measurement context, and RACP");
        // Measurement
        glucoseMeasurement = gluc
              .getCharacteristic(GattType.GlucoseMeasurement.uuid);
        // A missing Measurement characteristic or a failed enable is reported and stops the
        // workflow before Context and RACP are set up, and result stays false.
        if (glucoseMeasurement != null) {
            if (!continua.enableNotifications(
                    glucoseMeasurement,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                AndroidBtStatics.sendMessageToApplication(LogLevel.ERROR,
                        "Trying to enable the Glucose Measurement"
                                + " descriptor failed. Cannot run.");
                return;
            }
        } else {
            AndroidBtStatics.sendMessageToApplication(LogLevel.ERROR,
                    "Glucose Measurement not found! Cannot run");
            return;
        }
        // Context
        measurementContext = gluc
                .getCharacteristic(GattType.GlucoseMeasurementContext.uuid);
        // TODO There may be informative information in here for the continua.
        // TODO We need to pass this into the continua for support for the
        // Glucometer dimension
        if (measurementContext != null) {
            // A failure here is reported only. Context is optional and does not block the RACP
            // transfer.
            if (!continua.enableNotifications(measurementContext,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                AndroidBtStatics.sendMessageToApplication(LogLevel.ERROR, "Trying to "
                        + "enable the Glucose Context Measurement "
                        + "descriptor failed");
            }
        } else {
            AndroidBtStatics.sendMessageToApplication(LogLevel.INFO,
                    "Glucose context Measurement not supported");
        }
        // RACP
        racp = gluc.getCharacteristic(GattType.RecordAccessControlPoint.uuid);
        if (racp != null) {
            // RACP is set up with indications, not notifications, unlike the two characteristics
            // above.
            if (!continua.enableNotifications(racp,
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
                AndroidBtStatics.sendMessageToApplication(LogLevel.ERROR,
                        "Enabling RACP transfer failed. Cannot function.");
                return;
            }
            PhdInformation phdInfo = null;
            if (mds != null) {
                phdInfo = mds.getPhdInformation();
            }
            // The ready event goes out before startRACP. phdInfo is null when no MdsInfo was
            // given.
            AndroidBtStatics.sendStatusEvent(
                    StatusEvent.MEASUREMENT_TRANSFER_READY, phdInfo, "");
            continua.startRACP(racp, AndroidBtStatics.getAutoDelete());
            // This means the RACP transfer was started, not that it completed.
            result = true;
        } else {
            AndroidBtStatics.sendMessageToApplication(LogLevel.ERROR,
                    "No RACP on Glucometer! Can't run");
            // result stays false.
            return;
        }
    }

    /**
     * Returns the result of the service (whether the RACP transfer was started).
     *
     * @return <code>true</code> if the result was positive.
     */
    boolean getResult() {
        return result;
    }

    /**
     * Returns any feature bits so that the application layer can trigger
     * errors.
     *
     * @return <code>byte[]</code> of the result of the feature Characteristic
     *         or null.
     */
    byte[] getFeature() {
        // Returns the stored array itself. It is null when the feature is absent or its read
        // failed.
        return feature;
    }

}
