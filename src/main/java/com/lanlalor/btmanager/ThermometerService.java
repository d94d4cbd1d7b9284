package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * This handles the thermometer service. The service is passed in. If the type characteristic is
 * present, that is read.
 *
 * The temperature measurement indications are subsequently enabled.
 */
class ThermometerService {
    private final static String TAG = ThermometerService.class.getName();
    // The Service sent in which has the thermometer information
    private BluetoothGattService therm;
    // The ContinuaHandlerThread that handles the messages to run Continua
    private ContinuaHandlerThread continua;
    // The mds information. See if there is any backed up data to notify the driver it needs to
    // get.
    private MdsInfo mds;
    // True if everything worked out. Will then go to Continua processing
    private boolean result = false;
    // Save the type if read
    private byte[] temperatureType = null;

    /**
     * The values are set, then doTemperature is run. The type characteristic is first read. Then
     * the temperature measurement indications are enabled.
     */
    ThermometerService(BluetoothGattService therm, MdsInfo mds, ContinuaHandlerThread continua) {
        this.therm = therm;
        this.mds = mds;
        this.continua = continua;

        doTemperature();
    }

    /**
     * therm must be non-null, because its characteristics are looked up without a check. The type
     * is read before indications are enabled, so the message handler already holds it when
     * measurements can start arriving.
     */
    private void doTemperature() {
        BluetoothGattCharacteristic tempMeasurement;
        // This local shadows the temperatureType field: the local is the characteristic, and the
        // field holds the bytes read from it.
        BluetoothGattCharacteristic temperatureType;

        // Read the temperature type. When done, save the feature to Continua
        Log.i(TAG, "See if Temperature Type exists.");
        temperatureType = therm.getCharacteristic(GattUuids.GattType.TemperatureType.uuid);
        if (temperatureType != null) {
            // A failed read leaves the field null and leaves the handler's feature as it was.
            if (continua.readCharacteristic(temperatureType, 10)) {
                this.temperatureType = temperatureType.getValue();
                continua.getContinuaBtleMsgHandler().feature = this.temperatureType;
            }
        }

        // Enable the temperature measurement
        Log.i(TAG, "Enable Temperature measurement indications.");
        tempMeasurement = therm.getCharacteristic(GattUuids.GattType.TemperatureMeasurement.uuid);
        // result and the ready event depend only on this step. A missing or unreadable type does
        // not block them.
        if (continua.enableNotifications(tempMeasurement, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 10)) {
            result = true;
            PhdInformation pi = mds != null ? mds.getPhdInformation() : null;
            AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.MEASUREMENT_TRANSFER_READY, pi, "");
        }
    }

    boolean getResult() { return result; }
    byte[] getTemperatureType() { return temperatureType; }
} // end of ThermometerService
