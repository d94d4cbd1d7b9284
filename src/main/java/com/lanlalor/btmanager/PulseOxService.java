package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * Setup the notifications for a pulse ox. Enables RACP, spot, continuous and Nonin proprietary
 * notifications. Also will read the feature characteristic if it exists. Errors are sent to the
 * application. Once the notifications are set up, the application is told that measurement
 * transfer is ready and stored records are requested via RACP when possible.
 */
class PulseOxService {
    private final static String TAG = PulseOxService.class.getName();
    // The pulse ox service
    private BluetoothGattService po;
    // The pulse ox proprietary service
    BluetoothGattService poProp;
    // The ContinuaHandlerThread that handles the messages to run Continua
    private ContinuaHandlerThread continua;
    // The mds information. See if there is any backed up data to notify the driver it needs to
    // get.
    private MdsInfo mds;
    // Set to true if any of the measurement notifications could be enabled
    private boolean result = false;
    // Save the feature if read
    private byte[] feature = null;

    /**
     * The constructor to send back the values needed for Continua to process the pulse ox. If po or
     * poProp are null, the respective branch is skipped. If they are both null, nothing happens.
     * @param po The Pulse Ox service.
     * @param poProp The Nonin proprietary pulse ox service
     * @param mds The MDS info with the system information and any stored records. Used to notify
     *            the driver that there are some stored records.
     */
    PulseOxService(BluetoothGattService po, BluetoothGattService poProp, MdsInfo mds, ContinuaHandlerThread continua) {
        this.po = po;
        this.poProp = poProp;
        this.mds = mds;
        this.continua = continua;

        doPo();
    }

    /**
     * Order matters: the feature is read first, then notifications are enabled, and only then is
     * the application told transfer is ready and RACP started. A failing step is reported but does
     * not stop the later steps.
     */
    private void doPo() {
        boolean racpResult = false;
        boolean spotResult = false;
        BluetoothGattCharacteristic rcp = null;
        BluetoothGattCharacteristic spot;
        BluetoothGattCharacteristic cont;
        BluetoothGattCharacteristic nonin;

        // Read if the po service exists
        if (po != null) {

            Log.i(TAG, "Get Pulse ox feature.");
            BluetoothGattCharacteristic feature = po.getCharacteristic(GattUuids.GattType.PulseOxFeature.uuid);
            // The feature is read at most once. A failed read leaves it null and leaves the
            // handler's previous feature in place.
            if ((feature != null) && (this.feature == null)) {
                if (continua.readCharacteristic(feature, 10)) {
                    this.feature = feature.getValue();
                    continua.getContinuaBtleMsgHandler().feature = this.feature;
                }
            }

            // Enable RACP if it exists
            Log.i(TAG, "Enable pulseOx characteristics (RACP, spot and continuous");
            rcp = po.getCharacteristic(GattUuids.GattType.RecordAccessControlPoint.uuid);
            // A missing or failing RACP never sets result. Only the measurement characteristics
            // decide whether transfer is reported ready.
            if (rcp != null) {
                if (continua.enableNotifications(rcp, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
                    racpResult = true;
                } else {
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, "Enabling Pulse ox RACP transfer failed");
                    racpResult = false;
                }
            } else {
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO, "Pulse Ox RACP not supported");
            }
            // Enable spot if it exists
            spot = po.getCharacteristic(GattUuids.GattType.PulseOxSpotMeasurement.uuid);
            if (spot != null) {
                // Spot measurements use indications, while continuous measurements below use
                // notifications.
                if (continua.enableNotifications(spot, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
                    result = true;
                    spotResult = true;
                } else {
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, "Trying to enable the Pulse Ox Spot Measurement descriptor failed");
                }
            } else {
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO, "Pulse Ox Spot Measurement not supported");
            }
            // Enable continuous  if it exists
            cont = po.getCharacteristic(GattUuids.GattType.PulseOxContinuousMeasurement.uuid);
            if (cont != null) {
                if (continua.enableNotifications(cont, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                    result = true;
                } else {
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, "Trying to enable the Pulse Ox Continuous Measurement descriptor failed");
                }
            } else {
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO, "Pulse Ox Continuous Measurement not supported");
            }
        } // end of pulse ox not null

        // If the proprietary service exists, enable its measurement only when there is no standard service
        if (poProp != null) {
            // With both services present, only the standard measurements are enabled and the Nonin
            // measurement is skipped.
            if (po == null) {
                nonin = poProp.getCharacteristic(GattUuids.GattType.NoninProprietaryPulseOxMeasurement.uuid);
                if (nonin != null) {
                    if (continua.enableNotifications(nonin, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                        result = true;
                    } else {
                        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, "Trying to enable the Pulse Ox Proprietary descriptor failed");
                    }
                }
            }
            // Try to enable the respiration rate
            nonin = poProp.getCharacteristic(GattUuids.GattType.NoninProprietaryRespirationRate.uuid);
            // Unlike the Nonin measurement above, respiration rate is enabled even when the
            // standard service is present.
            if (nonin != null) {
                if (continua.enableNotifications(nonin, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10)) {
                    result = true;
                } else {
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, "Trying to enable the Pulse Ox Proprietary Respiration Rate descriptor failed");
                }
            }
        }
        if (result) {
            // mds may be null, in which case the status event carries no PHD information.
            PhdInformation pi = mds != null ? mds.getPhdInformation() : null;
            AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.MEASUREMENT_TRANSFER_READY, pi, "");
            // Stored records are requested only when both the RACP and spot indications were
            // enabled. A device with only continuous or Nonin measurements gets the ready event
            // but no RACP request.
            if (racpResult && spotResult) {
                // Get any saved measurements
                continua.startRACP(rcp, AndroidBtStatics.getAutoDelete());
            }
        } else {
            Log.i(TAG, "Nothing to do");
        }
    }

    byte[] getFeature() { return feature; }
    /**
     * True when at least one measurement characteristic was enabled, including either Nonin
     * characteristic.
     */
    boolean getResult() { return result; }
} // end of PulseOxService
