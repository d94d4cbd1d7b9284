package com.lanlalor.btmanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.lanlalor.codephg.inter.TimeStruct;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs after a device has been connected and performs all steps needed before the device can
 * exchange data:
 *
 * <ul>
 *     <li>Discovers services and waits for pairing where needed.</li>
 *     <li>Checks that a paired device has an encrypted link.</li>
 *     <li>Reads the Device Information Service into the MDS information.</li>
 *     <li>Configures every supported PHD measurement service, and disconnects if none
 *     could be configured.</li>
 * </ul>
 */

class ContinuaHandlerThread extends Thread {

    private static final String TAG = ContinuaHandlerThread.class.getCanonicalName();

    /**
     * In seconds, since handleCountDown waits with TimeUnit.SECONDS.
     */
    final int SERVICE_DISCOVERY_TIMEOUT = 10;

    /**
     * Set by unit tests to skip the service dump and the encryption check. Package access so
     * that it can be changed from unit test classes.
     */
    static boolean isUnitTesting = false;

    /**
     * Context from origin of thread start
     */
    private Context context;

    /**
     * Bluetooth Attribute descriptor
     */
    private android.bluetooth.BluetoothGatt bluetoothGatt;

    /**
     * Class that handles all callbacks and needs a drivers picture of what is happening.
     */
    private ContinuaBtleMsgHandler continuaBtleMsgHandler;

    /**
     * Used to determine that some BtleServices may not be supported causing a disconnect.
     */
    private boolean atLeastOneServiceSupported = false;

    /**
     * True while the thread is running, false otherwise
     */
    private boolean isRunning = false;

    /**
     * Constructs the ContinuaHandlerThread with all attributes needed for processing Bluetooth Messages.
     *
     * @throws IllegalArgumentException will be thrown if any of the parameters are null
     * @param context
     * @param bluetoothGatt
     * @param continuaBtleMsgHandler
     */
    ContinuaHandlerThread(Context context,
                          android.bluetooth.BluetoothGatt bluetoothGatt,
                          ContinuaBtleMsgHandler continuaBtleMsgHandler) throws IllegalArgumentException {
        // All three objects are used without further null checks, so they are rejected here.
        if(               context == null
                || bluetoothGatt == null
                || continuaBtleMsgHandler == null ) {
            throw new IllegalArgumentException ("One or more of the parameters were null");
        }

        this.context = context;
        this.bluetoothGatt = bluetoothGatt;
        this.continuaBtleMsgHandler = continuaBtleMsgHandler;

    }

    /**
     * Will start all the Services for scanning from the GATT server. The Device Information
     * Service is read BEFORE the measurement services, since the Manufacturer changes the way
     * the services are accessed.
     */
    public void run () {

        // run() clears this on every exit.
        isRunning = true;
        // A failed discovery disconnects only while still connected. Otherwise the empty service
        // list below ends the thread.
        if (!performServiceDiscovery() && continuaBtleMsgHandler.deviceConnected) {
            bluetoothGatt.disconnect();
            isRunning = false;
            return;
        }

        // Discovery can report DONE and still leave the list empty, so this is checked separately.
        if (bluetoothGatt.getServices().isEmpty()) {

            AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                    "No services!! Cannot continue");
            bluetoothGatt.disconnect();
            isRunning = false;
            return;

        }

        displayServices();

        // A paired device must have an encrypted link before continuing.
        if (continuaBtleMsgHandler.mdsInfo.getPhdInformation().isPaired() && !isEncrypted()) {
            isRunning = false;
            return;
        }

        // readDis returns false only when the link is gone, so returning here leaves no connection
        // to close.
        if (!readDis()) { isRunning = false; return; }

        // Omron workaround: the manufacturer name contains "OMRON" somewhere in the string.
        int omronIndex = continuaBtleMsgHandler.mdsInfo.getPhdInformation().getManufacturer() != null
                ? continuaBtleMsgHandler.mdsInfo.getPhdInformation().getManufacturer().indexOf("OMRON") : -1;
        // isOmron must be set before the service handlers run, because the BP, weight and battery
        // handling read it.
        if (omronIndex != -1) {
            continuaBtleMsgHandler.isOmron = true;
        }

        // If the Current Time Service exists, it is used; otherwise each measurement service
        // sets the time through its own Date Time characteristic.
        BluetoothGattService basService = bluetoothGatt.getService(GattUuids.GattType.CurrentTimeService.uuid);
        // handleCurrentTime returns false only when disconnected. Each handler below then fails
        // its own connection check and run() stops.
        if (basService != null && !handleCurrentTime(basService, null, continuaBtleMsgHandler.mdsInfo)) {
            isRunning = false;
        }

        // BP is the only service that checks for the IDT 128-bit PE service.
        if (!handleBp(basService)) { isRunning = false; return; }
        if (!handleGlucose(basService)) { isRunning = false; return; }
        // Health Thermometer Service
        if (!handleThermometer(basService)) { isRunning = false; return; }
        // Heart Rate
        if (!handleHeartRate()) { isRunning = false; return; }
        if (!handlePulseOx(basService)) { isRunning = false; return; }
        if (!handleWeightScale(basService)) { isRunning = false; return; }
        // Every handler returned true, so all ran while connected. Only a device with no usable
        // measurement service is disconnected here.
        if (atLeastOneServiceSupported)
            Log.d(TAG, "Waiting for measurements if any");
        else {
            AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                    "Unable to configure any of the PHD measurement services. Disconnecting");
            bluetoothGatt.disconnect();
        }
        isRunning = false;
    }

    /**
     * Discovers the services of the device unless they are already known.
     *
     * @return true if the services are available, false otherwise
     */
    boolean performServiceDiscovery() {

        // Discovery runs only when Android has no cached services; a non-empty cache is used as
        // is.
        if (bluetoothGatt.getServices().isEmpty()) {

            // Waits out any ongoing bonding first, since bonding during discovery makes
            // handleCountDown ask for a repeat.
            checkIfPairing();

            Log.d(TAG, "Service discovery needed");
            if (checkConnected()) {

                // Service discovery is repeated as long as the handler asks to try again,
                // for example after bonding has interrupted it.
                synchronized(ContinuaBtleMsgHandler.countDownLock) {

                    DriverCountDownLatch.LatchReason reason;
                    // Each attempt needs its own latch, because the previous one is cleared after
                    // its wait.
                    do {
                        continuaBtleMsgHandler.handlerCountDown = new DriverCountDownLatch(1,
                                DriverCountDownLatch.Task.SERVICE_DISCOVERY);

                        if (bluetoothGatt.discoverServices()) {

                            reason = handleCountDown(SERVICE_DISCOVERY_TIMEOUT, continuaBtleMsgHandler.handlerCountDown);
                            // Cleared after every wait, so a callback arriving late finds no latch
                            // to count down.
                            continuaBtleMsgHandler.handlerCountDown = null;

                            if (reason == DriverCountDownLatch.LatchReason.DONE) {
                                return true;
                            }
                        } else {
                            Log.e(TAG, "Android method to discover services failed. Disconnecting");
                            return false;
                        }
                    } while (reason == DriverCountDownLatch.LatchReason.TRY_AGAIN);
                    Log.i(TAG,"Process failed for reason " + reason.name());
                    return false;
                }
            }

        } else {
            Log.i(TAG, "Services already discovered; no need to redo");
            return true;
        }
        // Reached only when the device is not connected or is shutting down.
        return false;
    }

    /**
     * The hidden refresh method is reached through reflection. Any failure is logged and reported
     * as false.
     */
    private boolean clearServicesCache() {
        boolean autoReconnect = false;

        try {
            BluetoothGatt localBluetoothGatt = bluetoothGatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");

            if (localMethod != null) {
                autoReconnect = (Boolean) localMethod.invoke(bluetoothGatt);
                // Delay after Service Discovery
                Thread.sleep(500);
            }
        } catch (Exception localException) {
            Log.e(TAG, "ERROR: Could not invoke refresh method");
        }

        return autoReconnect;
    }

    private void displayServices() {

        // Debug Information; these are the various descriptors in key values in the BLE attribute
        // table.
        if (!isUnitTesting) {
            for (BluetoothGattService service : bluetoothGatt.getServices()) {
                Log.i(TAG, "Service UUIDs " + service.getUuid().toString());

                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Log.i(TAG, "    Characteristic UUIDs " + characteristic.getUuid().toString());

                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        Log.i(TAG, "      Descriptor UUIDs " + descriptor.getUuid().toString());
                    }
                }
            }
        }
    }


    /**
     * The service passed in is null when the device has no Device Information Service. The result
     * reflects only whether the device is still connected.
     */
    private boolean readDis() {
        // Constructing the Device Information Service reads the Device Info Service into the
        // MDS information.
        if (checkConnected()) {
            DeviceInformationService deviceInformationService =
                    new DeviceInformationService(
                            bluetoothGatt.getService(GattUuids.GattType.DeviceInformation.uuid),
                            continuaBtleMsgHandler.mdsInfo, this);
        }
        return checkConnected();
    }

    /**
     * Either argument may be null. With both null nothing is written and only the connection state
     * is returned. A decoding IllegalArgumentException is logged and does not stop the caller.
     */
    private boolean handleCurrentTime(BluetoothGattService basService,
                                      BluetoothGattCharacteristic dateTimeCharacteristic,
                                      MdsInfo mdsInfo) {

        if (basService != null || dateTimeCharacteristic != null) {
            if (checkConnected()) {
                try {
                    CurrentTimeService currentTimeService =
                            new CurrentTimeService(basService, dateTimeCharacteristic,
                                    mdsInfo, this, continuaBtleMsgHandler);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Bad input state decoding CTS or DateTime. Message: " + e.getMessage());
                }
            }
        }
        return checkConnected();
    }

    private boolean handleBp(BluetoothGattService basService ) {
        if (checkConnected()) {
            BloodPressureService bloodPressureService = null;
            BluetoothGattService bluetoothGattService =
                    bluetoothGatt.getService(GattUuids.GattType.BloodPressure.uuid);
            if (bluetoothGattService != null) {
                // The IDT 128-bit PE service is not handled here.
                if (bluetoothGattService.getUuid().equals(
                        GattUuids.GattType.IdtPe128Service.uuid)) {
                    return true;
                } else if (basService != null ||
                        handleCurrentTime(null, bluetoothGattService.getCharacteristic(
                                GattUuids.GattType.DateTime.uuid), continuaBtleMsgHandler.mdsInfo)) {

                    // Omron devices skip the MDS update.
                    if (!continuaBtleMsgHandler.isOmron) {
                        continuaBtleMsgHandler.updateMds();
                    }

                    // Battery Service - GATT Service which we will check all sensors for this value
                    handleBatterySerivce();

                    // Runs only when the Current Time Service exists or the service's own Date
                    // Time step ended while connected.
                    bloodPressureService = new BloodPressureService(
                            bluetoothGattService, continuaBtleMsgHandler.mdsInfo, this);
                    if (bloodPressureService.getResult()) {
                        atLeastOneServiceSupported = true;
                    }
                }
            }
        }
        return checkConnected();
    }

    private boolean handleGlucose(BluetoothGattService basService) {
        if (checkConnected()) {
            BluetoothGattService bluetoothGattService =
                    bluetoothGatt.getService(GattUuids.GattType.Glucose.uuid);
            if (bluetoothGattService != null) {

                if (basService != null ||
                        handleCurrentTime(null,
                                bluetoothGattService.getCharacteristic(
                                        GattUuids.GattType.DateTime.uuid), continuaBtleMsgHandler.mdsInfo)) {
                    continuaBtleMsgHandler.updateMds();
                    // Battery Service - GATT Service which we will check all sensors for this value
                    handleBatterySerivce();
                    try {
                        GlucoseService glucoseService = new GlucoseService(
                                bluetoothGattService, continuaBtleMsgHandler.mdsInfo, this);
                        if (glucoseService.getResult()) {
                            atLeastOneServiceSupported = true;
                        }
                    } catch (IllegalArgumentException e) {
                        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                                "Heart Rate not set up propertly - cannot decode; message: " + e.getMessage());
                    }
                }
            }
        }
        return checkConnected();
    }

    private boolean handleHeartRate(){

        if (checkConnected()) {
            BluetoothGattService bluetoothGattService =
                    bluetoothGatt.getService(GattUuids.GattType.HeartRate.uuid);
            if (bluetoothGattService != null){
                // Heart Rate has no Date Time step, so the phone's current time is stored in the
                // MDS before it is updated.
                continuaBtleMsgHandler.mdsInfo.setPhgCurrentTime(TimeStruct.now());
                continuaBtleMsgHandler.updateMds();
                // Battery Service - GATT Service which we will check all sensors for this value
                handleBatterySerivce();
                HeartRateService heartRateService = new HeartRateService(
                        bluetoothGattService, continuaBtleMsgHandler.mdsInfo, this);
                if (heartRateService.getResult()) {
                    atLeastOneServiceSupported = true;
                }
            }
        }
        return checkConnected();
    }

    private boolean handlePulseOx( BluetoothGattService basService ) {
        if (checkConnected()) {
            BluetoothGattService bluetoothGattService =
                    bluetoothGatt.getService(GattUuids.GattType.PulseOxService.uuid);
            BluetoothGattService nonServiceProprietary =
                    bluetoothGatt.getService(GattUuids.GattType.NoninProprietaryPulseOx.uuid);
            if (bluetoothGattService != null || nonServiceProprietary != null) {

                if (basService != null ||
                        handleCurrentTime(
                                null, (bluetoothGattService != null ? bluetoothGattService : nonServiceProprietary)
                                        .getCharacteristic(GattUuids.GattType.DateTime.uuid), continuaBtleMsgHandler.mdsInfo)) {
                    continuaBtleMsgHandler.updateMds();
                    // Battery Service - GATT Service which we will check all sensors for this value
                    handleBatterySerivce();
                    PulseOxService pulseOxService = new PulseOxService(
                            bluetoothGattService, nonServiceProprietary,
                            continuaBtleMsgHandler.mdsInfo, this);

                    if (pulseOxService.getResult()) {
                        atLeastOneServiceSupported = true;
                    }
                }
            }
        }
        return checkConnected();
    }

    private boolean handleThermometer(BluetoothGattService basService) {
        if (checkConnected()) {
            BluetoothGattService bluetoothGattService =
                    bluetoothGatt.getService(GattUuids.GattType.HealthThermometer.uuid);
            if (bluetoothGattService != null) {

                if (basService != null ||
                        handleCurrentTime(
                                null, (bluetoothGattService)
                                        .getCharacteristic(GattUuids.GattType.DateTime.uuid), continuaBtleMsgHandler.mdsInfo)) {
                    Log.d(TAG,"updating Mds");
                    continuaBtleMsgHandler.updateMds();
                    // Battery Service - GATT Service which we will check all sensors for this value
                    handleBatterySerivce();
                    ThermometerService thermometerService = new ThermometerService(
                            bluetoothGattService, continuaBtleMsgHandler.mdsInfo, this);
                    if (thermometerService.getResult()) {
                        atLeastOneServiceSupported = true;
                    }
                }
            }
        }
        return checkConnected();
    }

    private boolean handleWeightScale(BluetoothGattService basService) {
        if (checkConnected()) {
            BluetoothGattService bluetoothGattService
                    = bluetoothGatt.getService(GattUuids.GattType.WeightScale.uuid);
            // The standard Weight Scale service wins; the proprietary one is looked up only as a
            // fallback.
            if (bluetoothGattService == null) {
                bluetoothGattService =
                        bluetoothGatt.getService(GattUuids.GattType.AndProprietaryWeightScale.uuid);
            }
            if (bluetoothGattService != null) {

                if (basService != null ||
                        handleCurrentTime(
                                null, bluetoothGattService
                                        .getCharacteristic(GattUuids.GattType.DateTime.uuid), continuaBtleMsgHandler.mdsInfo)) {

                    if(!continuaBtleMsgHandler.isOmron) {
                        continuaBtleMsgHandler.updateMds();
                    }
                    // Battery Service - GATT Service which we will check all sensors for this value
                    handleBatterySerivce();

                    WeightService weightScaleService = new WeightService(
                            bluetoothGattService, continuaBtleMsgHandler.mdsInfo, this);
                    if (weightScaleService.getResult()) {
                        atLeastOneServiceSupported = true;
                    }
                }
            }
        }
        return checkConnected();
    }

    /**
     * Called once per configured measurement service, so the battery level can be read or
     * subscribed more than once.
     */
    private void handleBatterySerivce() {
        BluetoothGattService bluetoothGattService =
                bluetoothGatt.getService(GattUuids.GattType.BatteryService.uuid);

        if (bluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(
                    GattUuids.GattType.BatteryCharacteristic.uuid);

            if (characteristic != null) {
                // Omron workaround:
                if (continuaBtleMsgHandler.isOmron) {
                    Log.i(TAG, "Battery service Omron workaround.");

                    // Omron devices are subscribed to battery notifications instead of being read,
                    // with a 10-second wait for the descriptor write.
                    enableNotifications(characteristic,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10);
                } else {
                    if (!readCharacteristic(characteristic, 10)) {
                        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                                "Unable to read Battery Level");
                    }
                }
            } else {
                Log.i(TAG, "No Battery Level Characteristic");
            }
        } else {
            Log.i(TAG,"No Battery Service");
        }
    }

    /**
     * Calls the Android API to read a Bluetooth Gatt characteristic
     *
     * @param characteristic
     * @param timeout
     */
    boolean readCharacteristic(BluetoothGattCharacteristic characteristic, int timeout) {

        // Holding countDownLock keeps other GATT requests in this class from sharing
        // handlerCountDown while this read is waiting.
        if ((characteristic != null) && (checkConnected())) {

            synchronized(ContinuaBtleMsgHandler.countDownLock) {
                String errorMsg;
                do {
                    errorMsg = "";
                    String diagnosticMsg = "Reading characteristic " +
                            GattUuids.GattType.findType(characteristic.getUuid());
                    // A latch that already exists is reused, so a caller may set one up before the
                    // request.
                    if (continuaBtleMsgHandler.handlerCountDown == null) {
                        continuaBtleMsgHandler.handlerCountDown = new DriverCountDownLatch(1,
                                DriverCountDownLatch.Task.CHARACTERISTIC_READ).
                                setMsg(diagnosticMsg);
                    }
                    // Pairing Pre-Test: Return false; maybe set some flag? returning false for now.
                    if (!checkIfPairing()) {
                        continuaBtleMsgHandler.handlerCountDown = null;
                        return false;
                    }
                    if (bluetoothGatt == null) {
                        errorMsg = diagnosticMsg + " corrupt - BluetoothGatt object is null";
                        break;
                    }
                    boolean return_value = bluetoothGatt.readCharacteristic(characteristic);

                    // One retry after 200 ms; a second refusal ends the loop with an error.
                    if (!return_value) {
                        Log.e(TAG, "Writing to the control characteristic failed. Retry.");

                        try {
                            Thread.sleep(200)  ;
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        return_value = bluetoothGatt.readCharacteristic(characteristic);

                        if (!return_value) {
                            // Now this is an error case since we do have retries.
                            Log.e(TAG, "Writing to the control characteristic failed again. Need to disconnect.");
                            errorMsg = diagnosticMsg + " method failed";
                        }
                    }
                    if (!errorMsg.isEmpty()) {
                        break;
                    }
                    Log.i(TAG, diagnosticMsg + " method was successful. Waiting for callback");
                    // This will block until timeout or result
                    DriverCountDownLatch.LatchReason reason = handleCountDown(timeout, continuaBtleMsgHandler.handlerCountDown);
                    // Cleared before the result is checked, so TRY_AGAIN starts the next pass with
                    // a new latch.
                    continuaBtleMsgHandler.handlerCountDown = null;

                    Log.i(TAG, "Handler for " + diagnosticMsg + " signaled. Result " + reason.name());
                    if (reason == DriverCountDownLatch.LatchReason.DONE) {
                        return true;
                    } else if (reason != DriverCountDownLatch.LatchReason.TRY_AGAIN) {
                        return false;
                    }
                    // Else we TRY AGAIN
                } while (true);
                Log.e(TAG, errorMsg);
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, errorMsg);
                continuaBtleMsgHandler.handlerCountDown = null;
                return false;
            }
        }
        return false;
    }

    /**
     * Calls the Android API to write a Bluetooth Gatt characteristic. A NullPointerException
     * thrown by Android (seen on Moto E4) is caught and reported as a failure.
     *
     * @param characteristic
     */
    boolean writeCharacteristic (BluetoothGattCharacteristic characteristic, int timeout) {

        // Same locking and latch rules as readCharacteristic.
        if ((characteristic != null) && (checkConnected())) {

            synchronized(ContinuaBtleMsgHandler.countDownLock) {
                String errorMsg;
                do {
                    errorMsg = "";
                    String diagnosticMsg = "Writing characteristic " +
                            GattUuids.GattType.findType(characteristic.getUuid());
                    if (continuaBtleMsgHandler.handlerCountDown == null) {
                        continuaBtleMsgHandler.handlerCountDown = new DriverCountDownLatch(1,
                                DriverCountDownLatch.Task.CHARACTERISTIC_WRITE);
                    }
                    // Pairing Pre-Test: Return false; maybe set some flag? returning false for now.
                    if (!checkIfPairing()) {
                        continuaBtleMsgHandler.handlerCountDown = null;
                        return false;
                    }
                    try {
                        boolean return_value = bluetoothGatt.writeCharacteristic(characteristic);

                        if (!return_value) {
                            Log.e(TAG, "Writing to the control characteristic failed. Retry.");

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            return_value = bluetoothGatt.writeCharacteristic(characteristic);

                            if (!return_value) {
                                // Now this is an error case since we do have retries.
                                Log.e(TAG, "Writing to the control characteristic failed again. Need to disconnect.");
                                errorMsg = diagnosticMsg + " method failed";
                            }
                        }
                        if (!errorMsg.isEmpty()) {
                            break;
                        }
                        Log.i(TAG, diagnosticMsg + " method was successful. Waiting for callback");
                        // This will block until timeout or result
                        DriverCountDownLatch.LatchReason reason = handleCountDown(timeout, continuaBtleMsgHandler.handlerCountDown);
                        continuaBtleMsgHandler.handlerCountDown = null;

                        Log.i(TAG, "Handler for " + diagnosticMsg + "signaled. Result " + reason.name());
                        if (reason == DriverCountDownLatch.LatchReason.DONE) {
                            return true;
                        } else if (reason != DriverCountDownLatch.LatchReason.TRY_AGAIN) {
                            return false;
                        }

                        // Else we TRY AGAIN

                    } catch (NullPointerException bugException) {

                        Log.e(TAG, "NullPointerException: Likely Moto E4 bug. " +
                                bugException.getMessage() + '\n');
                        bugException.printStackTrace();
                        errorMsg =
                                "Internal Android Error in read characteristic. Delay disconnect";
                        try {
                            // Waits 10 seconds before the failure is reported and the caller goes
                            // on.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                } while (true);
                Log.e(TAG, errorMsg);
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, errorMsg);
            }
        }
        // Also reached when the characteristic is null or the device is not connected, clearing
        // any latch left from before the call.
        continuaBtleMsgHandler.handlerCountDown = null;
        return false;
    }


    /**
     * Calls the Android API to enable Characteristic notifications.
     *
     * @param bluetoothGattCharacteristic The characteristic to enable notifications for
     * @param value The value written to the Client Characteristic Configuration descriptor.
     * @param timeout Number of seconds to timeout after if no response is returned.
     */
    boolean enableNotifications (BluetoothGattCharacteristic bluetoothGattCharacteristic,
                                 byte[] value,
                                 int timeout) {

        if ((bluetoothGattCharacteristic != null) && (checkConnected())) {

            BluetoothGattDescriptor descriptor
                    = bluetoothGattCharacteristic.getDescriptor(
                    GattUuids.GattType.ClientCharacteristicConfiguration.uuid);

            // This only enables local delivery. Writing the Client Characteristic Configuration
            // descriptor below is what makes the peripheral send notifications.
            if (descriptor != null
                    && bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true)) {

                synchronized(ContinuaBtleMsgHandler.countDownLock) {
                    do {
                        String diagnosticMsg = "Writing descriptor for " +
                                GattUuids.GattType.findType(bluetoothGattCharacteristic.getUuid());
                        if (continuaBtleMsgHandler.handlerCountDown == null) {
                            continuaBtleMsgHandler.handlerCountDown = new DriverCountDownLatch(1,
                                    DriverCountDownLatch.Task.DESCRIPTOR_WRITE);
                        }

                        // Pairing Pre-Test: Return false; maybe set some flag? returning false for now.
                        if (!checkIfPairing()) {
                            continuaBtleMsgHandler.handlerCountDown = null;
                            return false;
                        }
                        // The value is set on every pass, so a TRY_AGAIN after bonding writes it
                        // again.
                        descriptor.setValue(value);
                        if (bluetoothGatt.writeDescriptor(descriptor)) {
                            Log.i(TAG, diagnosticMsg + " method was successful. Waiting for callback");
                            // This will block until timeout or result
                            DriverCountDownLatch.LatchReason reason = handleCountDown(timeout, continuaBtleMsgHandler.handlerCountDown);
                            continuaBtleMsgHandler.handlerCountDown = null;

                            Log.i(TAG, "Handler for " + diagnosticMsg + " signaled. Result " + reason.name());
                            if (reason == DriverCountDownLatch.LatchReason.DONE) {
                                return true;
                            } else if (reason != DriverCountDownLatch.LatchReason.TRY_AGAIN) {
                                return false;
                            }
                            // Else we TRY AGAIN
                        } else {
                            diagnosticMsg += " method failed";
                            Log.e(TAG, diagnosticMsg);
                            AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, diagnosticMsg);
                            break;
                        }
                    } while (true);
                }
            }
            continuaBtleMsgHandler.handlerCountDown = null;
        }

        return false;
    }


    /**
     * Attempt to transfer all data from peripheral. This will call the Record Access Control Point
     * characteristic.
     * <p>
     * <p>Ask the RACP handler to transfer all records. If successful and autoDelete is set, the
     * delete operation is performed afterwards.
     *
     * @param racpCharacteristic The characteristic being used for RACP
     */
    void startRACP(BluetoothGattCharacteristic racpCharacteristic, boolean autoDelete) {

        Log.i(TAG, "Invoke RACP transfer all data.");

        if ((racpCharacteristic != null) && (checkConnected())) {

            // A non-null racpCountDown means another transfer is still waiting, so a second one is
            // refused.
            if (continuaBtleMsgHandler.racpCountDown != null) {
                Log.e(TAG, "RACP busy. THIS SHOULD NOT HAPPEN!");
                return;
            } else {
                Log.i(TAG, "Set RACP transfer. Delete is set to " + AndroidBtStatics.getAutoDelete());
            }

            // Opcode 1 (report stored records), operator 1 (all records)
            final byte[] value = new byte[]{1, 1};
            // The transfer request is two bytes, opcode then operator.
            racpCharacteristic.setValue(value);

            if (writeCharacteristic(racpCharacteristic, 10)) {

                Log.i(TAG, "Waiting for RACP transfer to finish.");
                // Wait in one-second steps on the record access control point to determine when
                // it is complete.
                int secondsLeft = 120;
                // Up to 120 one-second waits, so a transfer may run for about 2 minutes before it
                // is reported as failed.
                while (secondsLeft > 0) {

                    // A fresh latch is made for every one-second wait.
                    continuaBtleMsgHandler.racpCountDown = new DriverCountDownLatch(1,
                            DriverCountDownLatch.Task.RACP_TRANSFER);

                    try {
                        if (!continuaBtleMsgHandler.racpCountDown.await(1, TimeUnit.SECONDS)) {
                            if (!checkConnected()) {
                                // If the device disconnects for any reason, stop here.
                                Log.i(TAG, "Device disconnected during RACP");
                                continuaBtleMsgHandler.racpCountDown = null;
                                return;
                            }
                            // Counted down only on a plain timeout while still connected. An
                            // interrupt retries without using up time.
                            secondsLeft--;
                            continue;
                        }
                        // Did invoke work?
                        else if (autoDelete) {

                            // The delete is only performed if the transfer succeeded.
                            if (continuaBtleMsgHandler.racpCountDown.getResult()) {
                                Log.i(TAG, "Invoke RACP delete procedure.");
                                continuaBtleMsgHandler.racpCountDown = new DriverCountDownLatch(1,
                                        DriverCountDownLatch.Task.RACP_DELETE);
                                startRACPDelete(racpCharacteristic);
                            }
                            else {
                                Log.i(TAG, "Invoke RACP procedure result: "
                                        + continuaBtleMsgHandler.racpCountDown.getReasonForCountDown().name());
                            }
                        }
                    } catch (InterruptedException e) {
                        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                                "RACP transfer failed. Exception thrown Message: "
                                        + e.getMessage() + " Not performing delete.");
                        e.printStackTrace();
                        // Goes to the next one-second wait with a new latch and the same
                        // secondsLeft.
                        continue;
                    }
                    // The latch was released, so the transfer ended, with or without the delete
                    // step. Leaving here keeps secondsLeft above zero.
                    break;
                }
                // Zero only after all 120 waits timed out.
                if (secondsLeft == 0) {
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                            "RACP transfer failed. Not performing delete.");
                }
                continuaBtleMsgHandler.racpCountDown = null;
            } else {
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                        "Unable to invoke RACP transfer all data");
            }
        }
    }

    /**
     * Attempts to delete all the records from the RACP
     *
     * @param racpCharacteristic The characteristic being used for RACP
     */
    private void startRACPDelete(BluetoothGattCharacteristic racpCharacteristic) {
        Log.i(TAG, "Set RACP delete all.");

        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO,
                "Set RACP delete all data");

        // Opcode 2 (delete stored records), operator 1 (all records)
        final byte[] value = new byte[]{2, 1};
        racpCharacteristic.setValue(value);

        if (!writeCharacteristic(racpCharacteristic, 10)) {
            AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                    "Unable to invoke RACP delete all data.");
            return;
        }

        try {
            // Waits up to 4 seconds on the RACP_DELETE latch created by startRACP. A timeout is
            // not reported as an error.
            continuaBtleMsgHandler.racpCountDown.await(4, TimeUnit.SECONDS);
            Log.d(TAG, "RACP delete has released countdown. Result: "
                    + continuaBtleMsgHandler.racpCountDown.getReasonForCountDown().name());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if device is still connected
     */
    private boolean checkConnected() {
        // Both flags are read again on every call, so a disconnect during a long wait is seen at
        // the next check.
        return ((continuaBtleMsgHandler.deviceConnected)
                && !(continuaBtleMsgHandler.shuttingDown));
    }

    /**
     * Waits on the given latch until a callback signals a result or the wait times out, handling
     * pairing and bonding that happen in between.
     *
     * @param timeout
     * @param handlerCountDown
     * @return Enum with the result
     */
    DriverCountDownLatch.LatchReason handleCountDown(int timeout,
                                                     DriverCountDownLatch handlerCountDown) {

        String errorMessage = "If this error is seen, an error case was missed!";

        DriverCountDownLatch.LatchReason latchReason = DriverCountDownLatch.LatchReason.FAILED;

        try {
            Log.d(TAG, "handleCountDown counts: " + handlerCountDown.getCount()
                    + " task: " + handlerCountDown.getCountDownTask().name());
            // The bond state at the start of the wait is kept, so a timeout counts as
            // bonding-caused only if the state changed to BOND_BONDED during this wait.
            int currentBondState = bluetoothGatt.getDevice().getBondState();

            // Wait again as long as bonding is still going on; otherwise leave on a result,
            // a failure or a timeout.
            do {
                Log.d(TAG, "handleCountDown await: counts: " + handlerCountDown.getCount() + " timeout " + timeout);
                if (!handlerCountDown.await(timeout, TimeUnit.SECONDS)) {

                    if (checkConnected()) {
                        int checkBondState = bluetoothGatt.getDevice().getBondState();
                        // While bonding is in progress the wait restarts with a full new timeout.
                        // There is no limit on how often this repeats.
                        if (checkBondState == BluetoothDevice.BOND_BONDING) {
                            Log.i(TAG, "Bonding still on going. Wait some more");
                            currentBondState = checkBondState;
                            continue;
                        } else if (checkBondState != currentBondState
                                && checkBondState == BluetoothDevice.BOND_BONDED) {
                            // Bonding finished during the wait, which can swallow the pending GATT
                            // callback. The device is recorded as paired and the caller must
                            // reissue its request.
                            continuaBtleMsgHandler.mdsInfo.getPhdInformation()
                                    .setIsPairable(PhdInformation.Pairable.PAIRABLE);
                            continuaBtleMsgHandler.mdsInfo.getPhdInformation().setIsPaired(true);
                            Log.i(TAG, "Timed out due to bonding. We have to redo the attempt.");
                            return DriverCountDownLatch.LatchReason.TRY_AGAIN;
                        }
                    }

                    // Go to failure if we have reached this point anywhere.
                    latchReason = DriverCountDownLatch.LatchReason.WAIT_TIMEDOUT;
                    errorMessage = handlerCountDown.getCountDownTask()
                            + " did not complete after " + timeout + " seconds";
                    break;
                } else if (handlerCountDown.getResult()) {
                    Log.i(TAG, handlerCountDown.getCountDownTask().name() + " successful");
                    // A callback success that arrives after a disconnect is reported as
                    // SENSOR_DISCONNECTED, not DONE.
                    return (checkConnected() ? DriverCountDownLatch.LatchReason.DONE
                            : DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED);
                }  else if (handlerCountDown.getReasonForCountDown()
                                == DriverCountDownLatch.LatchReason.SENSOR_NEEDS_PAIRING) {
                    Log.i(TAG, "Pairing Needed");

                    // The link dropped while pairing was requested. If bonding completed anyway,
                    // this is recorded so a later connection treats the device as paired.
                    if (!checkConnected()) {
                        if (bluetoothGatt != null
                                && bluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                            continuaBtleMsgHandler.mdsInfo.getPhdInformation().setIsPaired(true);
                            continuaBtleMsgHandler.mdsInfo.getPhdInformation()
                                    .setIsPairable(PhdInformation.Pairable.PAIRABLE);
                        }
                        return DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED;
                    }

                    // Give Android up to 20 * 100 ms to start bonding by itself.
                    int retries = 20;
                    // Polls up to 20 times at 100 ms, about 2 seconds, for Android to start
                    // bonding by itself. The loop ends early once the state leaves BOND_NONE.
                    while (bluetoothGatt.getDevice().getBondState()
                            == BluetoothDevice.BOND_NONE) {
                        // Nothing else holds this latch, so await always runs the full 100 ms
                        // unless interrupted; it acts as a timed pause. An interrupt goes to the
                        // outer catch, and handleCountDown then returns FAILED with the default
                        // message.
                        CountDownLatch timer = new CountDownLatch(30);
                        timer.await(100, TimeUnit.MILLISECONDS);
                        if (--retries == 0) {
                            break;
                        }
                    }
                    if (!checkConnected()) {
                        return DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED;
                    }
                    if (bluetoothGatt.getDevice().getBondState()
                            == BluetoothDevice.BOND_NONE) {
                        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.DEBUG,
                                "Pairing needed: Started by Continua Driver");
                        // Android did not start bonding within about 2 seconds, so the driver
                        // starts it. On failure, latchReason stays FAILED.
                        if (BtBroadcastReceiver.pairDevice(bluetoothGatt.getDevice(), context)) {
                            Log.i(TAG, "Auto-Bonding succeeded; retry "
                                    + handlerCountDown.getCountDownTask() + " unless disconnected.");
                            return (checkConnected() ? DriverCountDownLatch.LatchReason.TRY_AGAIN
                                    : DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED);
                        }
                        errorMessage = "Continua Driver Bonding failed";
                        break;
                    }

                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.DEBUG,
                            "Pairing needed: Started by Android");

                    // Android started bonding; checkIfPairing blocks until it ends, for up to
                    // about 62 seconds.
                    boolean isBonded = checkIfPairing();
                    continuaBtleMsgHandler.mdsInfo.getPhdInformation().setIsPaired(isBonded);
                    if (continuaBtleMsgHandler.mdsInfo.getPhdInformation().isPaired()) {
                        continuaBtleMsgHandler.mdsInfo.getPhdInformation().setIsPairable(
                                PhdInformation.Pairable.PAIRABLE);
                        Log.i(TAG, "Pairing succeeded; retry "
                                + handlerCountDown.getCountDownTask() + " unless disconnected.");
                        return (checkConnected() ? DriverCountDownLatch.LatchReason.TRY_AGAIN
                                : DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED);
                    } else {
                        latchReason = DriverCountDownLatch.LatchReason.PAIRING_FAILED;
                        errorMessage = "Pairing failed";
                        break;
                    }
                }
                else if( handlerCountDown.getReasonForCountDown()
                        == DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED) {
                    return DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED;
                }
                else {
                    latchReason = handlerCountDown.getReasonForCountDown();
                    errorMessage = handlerCountDown.getCountDownTask()
                            + " reported " + latchReason.name() + " in callback.";
                    break;
                }
            } while (true);
        } catch (InterruptedException e1) {
            // An interrupt leaves latchReason at its last value, FAILED unless set just before.
            // The default errorMessage is then reported.
            e1.printStackTrace();
        }


        // Every path that leaves the loop with break reports errorMessage to the log and to the
        // application. Early returns report nothing here.
        Log.e(TAG, errorMessage);
        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, errorMessage);

        return latchReason;
    }

    /**
     * Called by various readings and writings for data. If bonding is ongoing, waits up to 31
     * seconds (and once more if still bonding) for it to complete.
     *
     * Returns true if no bonding is ongoing or bonding succeeded, false otherwise.
     */
    boolean checkIfPairing() {
        // Returns at once in BOND_NONE as well as BOND_BONDED; only an ongoing bond blocks.
        if (bluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
            return true;
        }
        // Check if we get a disconnect during this time. Most important that it doesn't hang
        // forever.
        if (!checkConnected()) {
            return false;
        }

        Log.i(TAG, "Pairing ongoing. Waiting 31 seconds for pairing to complete");
        // This thread counts the latch down once per loop pass after a 1-second wait. A count of
        // 31 therefore gives about 31 seconds before await returns true.
        continuaBtleMsgHandler.bondedCountDown
                = new DriverCountDownLatch(31, DriverCountDownLatch.Task.PAIRING);
        int attemptAgain = 0;

        while (true) {
            try {
                // True means the count reached zero, meaning the 31 seconds are spent. The bond
                // state then decides whether to succeed, fail or wait once more.
                if (continuaBtleMsgHandler.bondedCountDown.await(1, TimeUnit.SECONDS)) {
                    if (bluetoothGatt.getDevice().getBondState()
                            == BluetoothDevice.BOND_BONDING) {
                        // Only one extra 31-second period is allowed, so an unfinished bond gives
                        // up after about 62 seconds. A disconnect also ends the wait.
                        if ((attemptAgain == 1) || !continuaBtleMsgHandler.deviceConnected) {
                            continuaBtleMsgHandler.bondedCountDown = null;
                            return false;
                        } else {
                            continuaBtleMsgHandler.bondedCountDown =
                                    new DriverCountDownLatch(31,
                                            DriverCountDownLatch.Task.PAIRING);
                            attemptAgain++;
                            Log.d(TAG, "Bonding still ongoing");
                            continue;
                        }
                    }
                    else if (bluetoothGatt.getDevice().getBondState()
                            == BluetoothDevice.BOND_BONDED) {
                        break;
                    } else {
                        continuaBtleMsgHandler.bondedCountDown = null;
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            // A device that dropped the link but finished bonding still counts as paired, so true
            // is returned.
            if (!checkConnected()) {
                Log.d(TAG, "Device is no longer connected");
                if (bluetoothGatt.getDevice().getBondState()
                        == BluetoothDevice.BOND_BONDED) {
                    break;
                }
                continuaBtleMsgHandler.bondedCountDown = null;
                return false;
            }
            if (bluetoothGatt.getDevice().getBondState()
                    == BluetoothDevice.BOND_BONDED) {
                Log.d(TAG, "Bonding succeeded.");
                break;
            }
            if (bluetoothGatt.getDevice().getBondState()
                    ==BluetoothDevice.BOND_NONE){
                Log.d(TAG,"Bonding failed");
                continuaBtleMsgHandler.bondedCountDown = null;
                return false;
            }
            Log.d(TAG, "Seconds remaining: " + continuaBtleMsgHandler.bondedCountDown.getCount());
            // Counted down only after a full 1-second timed wait, so each count stands for one
            // second.
            continuaBtleMsgHandler.bondedCountDown.countDown();
        }
        continuaBtleMsgHandler.bondedCountDown = null;
        // If we have made this far, the pairing has succeeded.
        return true;
    }// checkIfPairing

    /**
     * Will check if the connection has been encrypted, using the hidden isEncrypted() method
     * through reflection. If encryption is not established, tries to repair the device.
     */
    private boolean isEncrypted() {

        if (!isUnitTesting) {
            try {
                Log.i(TAG, "Using reflection to check if encryption has been established.");
                Method isEncrypted = bluetoothGatt.getDevice().getClass().getMethod(
                        "isEncrypted", null);

                int sleepTime = 10;

                // At most nine checks while connected. sleepTime doubles before each sleep (20,
                // 40, … 5120 ms), so a link that never becomes encrypted is waited on for 10220 ms
                // in total.
                for (int remaining = 9; remaining > 0 && checkConnected(); remaining--) {
                    if ((Boolean) isEncrypted.invoke(bluetoothGatt.getDevice(), null)) {
                        Log.i(TAG, "Encryption has been established.");
                        return true;
                    }
                    Log.i(TAG, "Workaround sleep for Encryption on version 5.");
                    sleepTime += sleepTime;
                    Thread.sleep(sleepTime);
                }

                // Check if we failed because the device disconnected.
                if (checkConnected()) {

                    // sleepTime now holds only the last interval, 5120 ms after nine failed
                    // checks, not the sum of all sleeps.
                    Log.d(TAG, "Encryption has failed after waiting " + sleepTime + " milliseconds. " +
                                    "Assuming peer has lost pairing - trying to repair");

                    // Try to repair the device.
                    if (BtBroadcastReceiver.pairDevice(bluetoothGatt.getDevice(), context)) {
                        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.TOAST,
                                "Device " + bluetoothGatt.getDevice().getName() + " has been repaired");
                        return true;
                    }


                    Log.e(TAG, "Trying to repair failed; unpair and quit");
                    // Reached only while still connected: re-pairing failed, so the device record
                    // is removed before disconnecting.
                    BtManager.removeDevice(continuaBtleMsgHandler.mdsInfo.getPhdInformation());
                    bluetoothGatt.disconnect();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any reflection failure, including a missing isEncrypted method, ends here and
                // returns false, which stops run() without a disconnect.
                Log.e(TAG, "Checking encryption by reflection threw an exception. Message: " +
                        e.getMessage());
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return atLeastOneServiceSupported set during run() method to true if at least one
     *         MedicalDeviceService was supported by this device.
     */
    boolean getAtLeastOneServiceSupported() {
        return atLeastOneServiceSupported;
    }

    ContinuaBtleMsgHandler getContinuaBtleMsgHandler() {
        return continuaBtleMsgHandler;
    }

    boolean getIsRunning() {
        return isRunning;
    }

}
