/*
 * Turns BLE GATT callbacks, posted as Messages to a single looper thread, into connection
 * tracking, latch signalling and measurement delivery for one Continua sensor. Callback code posts
 * to the handler from getBtleHandler, and handleMessage switches on msg.what, reading the GATT
 * status from arg1 and the payload from obj. On connect it starts a ContinuaHandlerThread to walk
 * the device and a TimeoutThread that disconnects after an idle period. Each read, write or
 * discovery result is written into bondedCountDown, handlerCountDown or racpCountDown as a result
 * and reason before the latch is counted down. Data arriving before updateMds has built the MDS
 * waits in measurementQueue and is translated later. On disconnect the queue is flushed, the
 * latches are failed, and the GATT is reconnected, closed or kept.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.lanlalor.codephg.inter.Mdc;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.SpecializationStruct;
import com.lanlalor.codephg.inter.TimeStruct;
import com.lanlalor.translators.MdsBtleTranslator;
import com.lanlalor.translators.MetricBtleTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A class to intercept messages from BTLE to start or process the Continua measurements
 */
class ContinuaBtleMsgHandler implements Handler.Callback {
    private static final String TAG = ContinuaBtleMsgHandler.class.getCanonicalName();
    /**
     * Monitor that TimeoutThread waits on in one-second slices; nothing in this class notifies it,
     * so each wait ends by time-out or by interrupt.
     */
    static final Object timeoutLock = new Object();
    /**
     * Guards measurementQueue in the notification path and in sendQueuedMeasurements.
     */
    static final Object measurementQueueLock = new Object();
    static final Object countDownLock = new Object();

    /**
     * Replaced by the GATT carried in each connect message, and set to null when the GATT is
     * closed on disconnect.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds notifications and battery reads captured while mdsSignaled is false; it is emptied
     * after a flush and cleared again on every new connection.
     */
    private ArrayList<QueuedMeasurement> measurementQueue = new ArrayList<>();
    private Handler btleHandler;
    private TimeoutThread timeoutThread = null;
    /**
     * Becomes true only after updateMds has built both the MDS and the translator; it decides
     * whether incoming data is translated at once or queued.
     */
    private boolean mdsSignaled = false;
    private boolean usePendingConnect;

    /**
     * mds and metricBtleTranslator are created together in updateMds and nulled together in reset,
     * so a non-null mds implies a translator exists.
     */
    private MdsIntermediary mds = null;
    private MetricBtleTranslator metricBtleTranslator = null;

    /**
     * Values of msg.what understood by handleMessage; senders must also put the GATT status in
     * arg1, and for a connection change the new state in arg2.
     */
    static final int BTLE_MSG_CONNECTION_STATE_CHANGE = 0;
    static final int BTLE_MSG_PREMATURE_DISCONNECT = 1;
    static final int BTLE_MSG_SERVICE_DISCOVERY_DONE = 2;
    static final int BTLE_MSG_CHARACTERISTIC_CHANGED = 3;
    static final int BTLE_MSG_CHARACTERISTIC_READ = 4;
    static final int BTLE_MSG_CHARACTERISTIC_WRITE = 5;
    static final int BTLE_MSG_DESCRIPTOR_READ = 6;
    static final int BTLE_MSG_DESCRIPTOR_WRITE = 7;

    /**
     * True at construction and set back to true on each disconnect, so the work-around thread
     * starts at most once per connection.
     */
    private boolean doOmronWorkaround = true;
    boolean isOmron = false;
    /**
     * Volatile because TimeoutThread reads it on its own thread while BtleThread and callers of
     * setDeviceToDisconnected write it.
     */
    volatile boolean deviceConnected = false;

    /**
     * Set once by shutDownPermanently and never cleared here; afterwards connection-state messages
     * only report a disconnect and change nothing.
     */
    volatile boolean shuttingDown = false;

    MdsInfo mdsInfo = new MdsInfo();
    /**
     * Volatile because these latches are installed from outside this class and counted down on
     * BtleThread; while one is null the matching callbacks only log and skip the latch.
     */
    volatile DriverCountDownLatch bondedCountDown = null;
    volatile DriverCountDownLatch handlerCountDown = null;
    volatile DriverCountDownLatch racpCountDown = null;
    ContinuaHandlerThread continuaHandlerThread = null;
    /**
     * Handed to the translator with every live measurement and copied into each queued entry; it
     * stays null unless assigned through this package-visible field.
     */
    byte[] feature = null;
    private Context context;

    /**
     * Constructor of the handler
     * @param invokingContext - the context of the caller
     * @param passPhdInfo - the phd information
     * @param usePendingConnection - if true, a disconnected device that has services is re-connected
     * @param doDebugging - not used
     */
    ContinuaBtleMsgHandler(Context invokingContext, PhdInformation passPhdInfo,
                           boolean usePendingConnection, boolean doDebugging) {
        // The PHD information stored here is what updateMds later turns into the MDS and what
        // every status event carries.
        this.mdsInfo.setPhdInformation(passPhdInfo);
        this.context = invokingContext;
        this.usePendingConnect = usePendingConnection;

        // the BTLE messages are handled on their own thread
        HandlerThread handlerThread = new HandlerThread("BtleThread");
        handlerThread.start();
        // Passing this as the callback routes every posted message to handleMessage on BtleThread,
        // so callbacks are processed one at a time in posting order.
        btleHandler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Stops this handler for good, in this order: ignore further connection changes, stop the
     * timer, fail pending latches, disconnect, stop and join the walk thread, then close the GATT.
     */
    void shutDownPermanently() {
        Log.d(TAG, "Shutting down permanently");
        // Set first so that connection-state messages still waiting on BtleThread are ignored from
        // this point on.
        shuttingDown = true;
        // The interrupt ends the timer's wait loop; if the device still counts as connected, the
        // timer then issues its own disconnect.
        if (null != timeoutThread) {timeoutThread.interrupt();}

        //-------------------------------------
        // if a count-down is going, fail it
        //-------------------------------------
        closeCountDowns(DriverCountDownLatch.LatchReason.SHUTDOWN);
        //--------------------------------------------
        // if the gatt is up, go ahead and disconnect
        //--------------------------------------------
        if (deviceConnected) {
            Log.d(TAG, "Disconnecting since PHD is connected");
            bluetoothGatt.disconnect();
        }
        //-------------------------------------
        // if the handler thread is running; stop it and join
        //-------------------------------------
        if ((continuaHandlerThread != null) && (continuaHandlerThread.getIsRunning())) {
            Log.d(TAG, "Shutting down the BTLE handler thread as it is still running");
            // The join blocks the caller until the walk thread ends; an InterruptedException
            // during the join is only printed, and shutdown still goes on to close the GATT.
            continuaHandlerThread.interrupt();
            try {continuaHandlerThread.join();}catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        //----------------------------------
        // if the gatt is up, close it
        //----------------------------------
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = true;
        int status = msg.arg1;
        BtleGattObjects objects;
        DriverCountDownLatch.LatchReason reason;
        String err;

        switch (msg.what) {
            case BTLE_MSG_CONNECTION_STATE_CHANGE:
                // arg2 carries the new connection state only for this message type.
                int newstate = msg.arg2;
                BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                // While shutting down, a device still marked connected is reported as
                // disconnected, but no state, latch or GATT is touched.
                if (shuttingDown) {
                    Log.e(TAG, "A connection indication received but we are shutting down. State "
                            + GattErrors.getConnectionStateAsString(newstate));
                    if (deviceConnected) {
                        AndroidBtStatics.sendStatusEvent(
                                StatusEventCallback.StatusEvent.DISCONNECTED,
                                mdsInfo.getPhdInformation(), "");
                    }
                    break;
                }
                Log.i(TAG, "Connection State change indication received from BTLE device "
                        + gatt.getDevice().getName() + " with address "
                        + gatt.getDevice().getAddress()
                        + " with state " + GattErrors.getConnectionStateAsString(newstate));
                //----------------------------------
                // error during status change
                //----------------------------------
                if ((status != BluetoothGatt.GATT_SUCCESS) && (newstate != BluetoothGatt.STATE_DISCONNECTED)) {
                    AndroidBtStatics.sendMessageToApplication(
                            BluetoothLogCallback.LogLevel.ERROR,
                            "Connection State change indicates error "
                                    + GattErrors.getErrorCodeAsString(status)
                                    + " Connection state " + GattErrors.getConnectionStateAsString(newstate));
                    gatt.disconnect();

                } else {
                    if ((newstate == BluetoothProfile.STATE_CONNECTED)) {
                        // A duplicate connect indication is only logged, so the walk thread and
                        // timer already running are left as they are.
                        if ((deviceConnected)) {
                            Log.e(TAG, "A second connection indication? This event should NOT happen.");
                        } else {
                            // reset drops the MDS, translator and latches left from the previous
                            // connection, so a fresh MDS is built for this one.
                            reset();
                            bluetoothGatt = gatt; // just in case we needed to re-connect
                            mds = null;
                            mdsSignaled = false;
                            deviceConnected = true;
                            // Clearing here keeps data queued under an earlier connection from
                            // being sent with the new MDS.
                            measurementQueue.clear();
                            AndroidBtStatics.sendStatusEvent(
                                    StatusEventCallback.StatusEvent.CONNECTED,
                                    mdsInfo.getPhdInformation(), "");
                            //--------------------------------------------------------
                            // start the thread to walk the device
                            //--------------------------------------------------------

                            continuaHandlerThread = new ContinuaHandlerThread(
                                    context,
                                    bluetoothGatt, this);
                            // The walk thread receives the GATT stored just above and this
                            // handler.
                            continuaHandlerThread.start();
                            //-------------------------------------------------
                            // start the timer
                            //-------------------------------------------------
                            timeoutThread = new TimeoutThread().resetStartTime().setTimeoutPeriod(61000L);
                            timeoutThread.start();
                        }

                    } else if ((newstate == BluetoothProfile.STATE_DISCONNECTED)) {
                        AdvertisementHandler.removeConnectedDevice(gatt.getDevice());
                        // Re-arms the work-around for the next connection.
                        doOmronWorkaround = true;
                        // Flushes before deviceConnected is cleared. If readings were queued but
                        // no MDS exists yet, handleQueuedMeasurements builds one now. Example:
                        // three notifications queued with no MDS lead to updateMds, then three
                        // translations and sends, then an empty queue.
                        handleQueuedMeasurements();
                        // Cleared before the timer is interrupted, so the timer's post-loop check
                        // finds the device disconnected and does not call disconnect again.
                        deviceConnected = false;
                        if (timeoutThread != null) {
                            timeoutThread.interrupt();
                        }
                        // Having services shows that discovery succeeded on an earlier connection,
                        // so connect is asked to reconnect with the same GATT object.
                        if (usePendingConnect && gatt.getServices() != null && !gatt.getServices().isEmpty()) {
                            // use the pending connection only if we have services; if there are
                            //   services, then we have connected at least once to this device
                            Log.i(TAG, "Invoking the pending re-connect attempt for device " +
                                    gatt.getDevice().getAddress());
                            gatt.connect();
                        } else if (AndroidBtStatics.getCloseGattOnDisconnect()) {
                            Log.i(TAG, "Invoking Gatt close for device "
                                    + gatt.getDevice().getAddress());
                            // After close the field is nulled; the next connect message supplies
                            // the GATT to use.
                            gatt.close();
                            AdvertisementHandler.removeConnectedDevice(gatt.getDevice());
                            bluetoothGatt = null;
                        } else {
                            // the Gatt object is kept to be reused on reconnect
                            Log.i(TAG, "Gatt object being saved for device "
                                    + gatt.getDevice().getAddress());
                        }
                        //-------------------------------------------
                        // start to clean up the countdowns
                        //-------------------------------------------
                        Log.i(TAG, "BTLE device has disconnected. Cancelling any remaining countdowns.");
                        // Any thread waiting on the bonding or handler latch is released with
                        // result false and SENSOR_DISCONNECTED.
                        closeCountDowns(DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED);
                        if (mds != null) {
                            // The translator may hold part of a spot measurement;
                            // disconnectOccurred returns whatever it can still deliver.
                            List<MetricIntermediary> miList = metricBtleTranslator.disconnectOccurred();
                            // the disconnect may have happened while receiving a
                            //  spot metric - so check for data
                            if (!miList.isEmpty()) {
                                AndroidBtStatics.sendMetricIntermediary(miList, mds);
                            }
                            // The intermediary close is sent only when an MDS was built on this
                            // connection, while the DISCONNECTED event below is always sent.
                            AndroidBtStatics.sendIntermediaryClose(mds);
                        }
                        AndroidBtStatics.sendStatusEvent(
                                StatusEventCallback.StatusEvent.DISCONNECTED,
                                mdsInfo.getPhdInformation(), "");
                    }
                }
                break;

            case BTLE_MSG_PREMATURE_DISCONNECT:
                Log.e(TAG, "Handling Premature disconnect - ditch it.");
                gatt = (BluetoothGatt)msg.obj;
                //---------------------------------------------------
                // wait a bit to allow the stack to clear before closing
                //---------------------------------------------------
                try {Thread.sleep(2000);}catch (InterruptedException ie) {
                    ie.printStackTrace();}
                AdvertisementHandler.removeFailedConnection(gatt.getDevice());
                // The GATT from this message is closed directly; it is not removed from the
                // connected-device list and no status event is sent.
                gatt.close();
                break;

            case BTLE_MSG_SERVICE_DISCOVERY_DONE:
                // The timer is reset for every event type, so any GATT traffic keeps the
                // connection alive.
                timeoutThread.resetStartTime();
                if (handlerCountDown != null) {
                    // If the device dropped during discovery, the result is false with
                    // SENSOR_DISCONNECTED, whatever the status says.
                    if (!deviceConnected) {
                        handlerCountDown.setResult(false);
                        handlerCountDown.setReasonForCountDown(DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED);

                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(TAG, "Service discovery completed successfully.");
                            handlerCountDown.setResult(true);
                            handlerCountDown.setReasonForCountDown(DriverCountDownLatch.LatchReason.SUCCESS);
                            AndroidBtStatics.sendStatusEvent(
                                    StatusEventCallback.StatusEvent.SERVICE_DISCOVERY_DONE,
                                    mdsInfo.getPhdInformation(), "");
                        } else {
                            err = "Service discovery returned error " + GattErrors.getErrorCodeAsString(status);
                            AndroidBtStatics.sendMessageToApplication(
                                    BluetoothLogCallback.LogLevel.ERROR, err);
                            handlerCountDown.setResult(false);
                            handlerCountDown.setReasonForCountDown(DriverCountDownLatch.LatchReason.SERVICE_DISCOVERY_FAILURE);
                        }
                    }
                    // Counted down once in every branch, so the waiting side always gets a result
                    // and a reason.
                    handlerCountDown.countDown();
                }
                break;

            case BTLE_MSG_CHARACTERISTIC_CHANGED:
                // Notifications arrive as a BtleGattObjects that carries the UUIDs and a copy of
                // the value.
                objects = (BtleGattObjects) msg.obj;
                UUID changedUuid = objects.getCharUuid();
                UUID serviceUuid = objects.getServiceUuid();
                byte[] value = objects.getCharValue();
                // reset the timer
                timeoutThread.resetStartTime();

                Log.i(TAG, "onCharacteristicChanged signaled\nCharacteristic is "
                        + GattUuids.GattType.findType(changedUuid) + " with value "
                        + BtStatics.bytesToHex(value, " "));

                // A change on this UUID, logged as Service Changed, restarts the walk: pending
                // latches fail with SHUTDOWN and a new ContinuaHandlerThread is started over the
                // same GATT.
                if (changedUuid.equals(GattUuids.GattType.GenericAttribute.uuid)) {
                    Log.i(TAG, "!! Service Changed signaled !! Reset and restart.");
                    // reset the countdowns
                    closeCountDowns(DriverCountDownLatch.LatchReason.SHUTDOWN);
                    // restart the service thread
                    continuaHandlerThread = new ContinuaHandlerThread(context, bluetoothGatt, this);
                    continuaHandlerThread.start();

                } else {
                    // With isOmron set, every CurrentTime notification ends at the break below and
                    // never reaches the translator or the queue; only the first one in a
                    // connection starts an OmronWorkaroundThread.
                    if (changedUuid.equals(GattUuids.GattType.CurrentTime.uuid)) {
                        if (isOmron) {
                            Log.i(TAG, "The Annoying Omron bad behavior with the CTS work-a-round. "
                            + "Omron time " + BtStatics.bytesToHex(value, " "));

                            //-----------------------------------------
                            // for the annoying omron work-a-round
                            //-----------------------------------------
                            if (doOmronWorkaround) {
                                //-----------------------------------------------
                                // first time through...do the work-a-round
                                //-----------------------------------------------
                                doOmronWorkaround = false;
                                // The characteristic is looked up in the service that sent the
                                // notification.
                                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(serviceUuid)
                                        .getCharacteristic(GattUuids.GattType.CurrentTime.uuid);
                                OmronWorkaroundThread work = new OmronWorkaroundThread(
                                        characteristic, this, continuaHandlerThread
                                );
                                work.start();
                            }
                            // This break leaves the whole switch, not just the if block.
                            break;
                        }
                    }

                    //---------------------------
                    // if someone is listening as long as we are on the RACP
                    // do something about it.
                    //---------------------------
                    if ((racpCountDown != null) &&
                            (changedUuid.equals(GattUuids.GattType.RecordAccessControlPoint.uuid))) {
                        // The payload needs at least 4 bytes and byte 0 equal to 6; byte 2 picks
                        // the transfer case (1) or the delete case (2), and byte 3 the outcome.
                        // Traces: {6,x,1,1} gives result true with the reason unchanged; {6,x,1,6}
                        // sets true, then RACP_EMPTY and false; {6,x,1,3} leaves the result
                        // untouched but is still translated and counted down.
                        if ((value != null) && (value.length >= 4) && (value[0] == 6) && (value[2] == 1)) {
                            if ((value[3] == 1) || (value[3] == 6)) {
                                if (value[3] == 1) {
                                    Log.i(TAG, "RACP transfer has completed. Start delete if configured");
                                } else {
                                    Log.i(TAG, "RACP transfer has completed but NO records");
                                }
                                racpCountDown.setResult(true); // kicks us off in the handler thread
                                if (value[3] == 6) {
                                    // no records for the delete
                                    AndroidBtStatics.sendMessageToApplication(
                                            BluetoothLogCallback.LogLevel.INFO, "The PHD has no records on it");
                                    racpCountDown.setReasonForCountDown(DriverCountDownLatch.LatchReason.RACP_EMPTY);
                                    racpCountDown.setResult(false);
                                }
                            }
                            // update the mds
                            metricBtleTranslator
                                    .getMetricIntermediaryList(changedUuid, value, mds, feature, TimeStruct.now());
                        } else if ((value != null) && (value.length >= 4) && (value[0] == 6) && (value[2] == 2)) {
                            //-----------------------------
                            // the delete-stored has succeeded or failed
                            //-----------------------------
                            if (value[3] == 1) {
                                Log.i(TAG, "RACP delete has completed.");
                            } else if (value[3] == 2) {
                                Log.i(TAG, "RACP procedure delete unsupported.");
                                racpCountDown.setReasonForCountDown(
                                        DriverCountDownLatch.LatchReason.RACP_UNSUPPORTED);
                            }
                            // the delete procedure shouldn't impact the result
                            racpCountDown.setResult(true);
                       } else {
                            //------------------------------
                            // the record access came back with an error
                            //------------------------------
                            Log.i(TAG, "RACP procedure " + racpCountDown.getCountDownTask().name() +
                                    " has failed");
                            // Any other RACP payload, including a null value or one shorter than 4
                            // bytes, fails the latch with RACP_FAILURE.
                            racpCountDown.setResult(false);
                            racpCountDown.setReasonForCountDown(
                                    DriverCountDownLatch.LatchReason.RACP_FAILURE);
                        }
                        //------------------------------
                        // the count may be 0 or 1, based on delete of previous records
                        // set above or not
                        //------------------------------
                        racpCountDown.countDown();

                    } else {
                        // handle the data; queue it until the MDS exists
                        if (mdsSignaled) {
                            // Earlier queued readings are flushed before the current one so that
                            // they go out in arrival order; when the device has a Glucose service,
                            // the queue is not flushed here.
                            if (bluetoothGatt.getService(GattUuids.GattType.Glucose.uuid) == null) {
                                handleQueuedMeasurements();
                            }
                            try {
                                List<MetricIntermediary> miList =
                                        metricBtleTranslator.getMetricIntermediaryList(changedUuid,
                                                value, mds, feature, TimeStruct.now());
                                if (!miList.isEmpty()) {
                                    AndroidBtStatics.sendMetricIntermediary(miList, mds);
                                }
                            } catch (IllegalArgumentException iae) {
                                // A payload the translator rejects is reported to the application
                                // and dropped; it is not queued.
                                AndroidBtStatics.sendMessageToApplication(
                                        BluetoothLogCallback.LogLevel.ERROR,
                                        "Unable to decode measurements, reason: " + iae.getMessage());
                            }
                        } else {
                            Log.i(TAG, "Adding Measurement to Queue.");
                            synchronized (measurementQueueLock) {
                                // sendQueuedMeasurements later hands each entry's getReceivedTime
                                // to the translator in place of the flush time.
                                measurementQueue.add(new QueuedMeasurement(bluetoothGatt, changedUuid,
                                        serviceUuid, value, feature));
                            }
                        }
                    }
                }
                break;

            case BTLE_MSG_CHARACTERISTIC_READ:
                objects = (BtleGattObjects) msg.obj;
                BluetoothGattCharacteristic characteristic = objects.getCharacteristic();
                err = "";
                reason = DriverCountDownLatch.LatchReason.SUCCESS;
                // The timer is reset for every read result, even when no latch is pending.
                timeoutThread.resetStartTime();

                Log.i(TAG, "onCharacteristicRead signaled.");
                // With no pending latch, a read is only logged: even a battery value is not
                // translated or queued.
                if (handlerCountDown != null) {
                    Log.i(TAG, "Original task: " + handlerCountDown.getMsg());
                    if (!deviceConnected) {
                        err = "Sensor disconnected unexpectedly";
                        reason = DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED;
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // The bytes are decoded as text only for the log line; a null value
                            // shows as "null".
                            String retString = characteristic.getValue() == null ? "null" :
                                    new String(characteristic.getValue());

                            Log.i(TAG, "Characteristic "
                                    + GattUuids.GattType.findType(characteristic.getUuid())
                                    + " has value 0x"
                                    + BtStatics.bytesToHex(characteristic.getValue(), " ")
                                    + " or as String '" + retString + "'");
                            handlerCountDown.setResult(true);
                            // A battery reading is sent at once if the MDS exists, otherwise
                            // queued under the battery service UUID; in both cases the feature is
                            // null.
                            if (characteristic.getUuid().equals(GattUuids.GattType.BatteryCharacteristic.uuid)) {
                                // handle the data
                                if (mdsSignaled) {
                                    List<MetricIntermediary> miList =
                                            metricBtleTranslator.getMetricIntermediaryList(
                                                    GattUuids.GattType.BatteryCharacteristic.uuid,
                                                    characteristic.getValue(), mds, null, TimeStruct.now());
                                    if (!miList.isEmpty()) {
                                        AndroidBtStatics.sendMetricIntermediary(miList, mds);
                                    }
                                } else {
                                    measurementQueue.add(
                                            new QueuedMeasurement(bluetoothGatt,
                                                    GattUuids.GattType.BatteryCharacteristic.uuid,
                                                    GattUuids.GattType.BatteryService.uuid,
                                                    characteristic.getValue(), null));
                                }
                            }

                        } else {
                            // For status 7 the result is never set, the reason stays SUCCESS, and
                            // the latch is still counted down.
                            if (status == 7) {
                                // status 7 is neither reported nor treated as an error
                            } else if (needBonding(status)) {
                                err = "Pairing required " + GattErrors.getErrorCodeAsString(status);
                                reason = DriverCountDownLatch.LatchReason.SENSOR_NEEDS_PAIRING;
                            } else {
                                //------------------------------
                                // some devices report an error and yet the read completed;
                                //   report the error and keep on
                                //------------------------------
                                if ((characteristic != null) && characteristic.getValue() != null
                                        && (characteristic.getValue().length != 0)) {
                                    String warning = "onCharacteristicRead signaled a status failure "
                                            + GattErrors.getErrorCodeAsString(status)
                                            + " but value appears okay.";
                                    AndroidBtStatics.sendMessageToApplication(
                                            BluetoothLogCallback.LogLevel.ERROR, warning);
                                    handlerCountDown.setResult(true);
                                } else {
                                    err = "Characteristic read returned error " +
                                            GattErrors.getErrorCodeAsString(status);
                                    reason = DriverCountDownLatch.LatchReason.READ_FAILURE;
                                }
                            }
                        }
                    }
                    // A non-empty err overrides any earlier setResult(true) with false and is sent
                    // to the application; the reason is applied just after.
                    if (!err.isEmpty()) {
                        handlerCountDown.setResult(false);
                        AndroidBtStatics.sendMessageToApplication(
                                BluetoothLogCallback.LogLevel.ERROR, err);
                    }
                    handlerCountDown.setReasonForCountDown(reason);
                    handlerCountDown.countDown();
                }
                break;

            case BTLE_MSG_CHARACTERISTIC_WRITE:
                err = "";
                reason = DriverCountDownLatch.LatchReason.SUCCESS;
                // The write result follows the same latch pattern as a read, but no value is
                // examined.
                timeoutThread.resetStartTime();

                Log.i(TAG, "onCharacteristicWrite signaled.");
                if (handlerCountDown != null) {
                    if (!deviceConnected) {
                        err = "Sensor disconnected unexpectedly";
                        reason = DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED;
                    } else if (status == BluetoothGatt.GATT_SUCCESS ||
                            status == 128) {
                        if (status == 128) {
                            err = "onCharacteristicWrite signaled error 0x80; Insufficient Resources.";
                        }
                        handlerCountDown.setResult(true);
                    } else {
                        // Authentication, encryption or status 137 failures are reported as a need
                        // for pairing; any other failure becomes WRITE_FAILURE.
                        if (needBonding(status)) {
                            err = "Pairing required " + GattErrors.getErrorCodeAsString(status);
                            reason = DriverCountDownLatch.LatchReason.SENSOR_NEEDS_PAIRING;
                        } else {
                            err = "Characteristic write returned error "
                                    + GattErrors.getErrorCodeAsString(status);
                            reason = DriverCountDownLatch.LatchReason.WRITE_FAILURE;
                        }
                    }
                    if (!err.isEmpty()) {
                        AndroidBtStatics.sendMessageToApplication(
                                BluetoothLogCallback.LogLevel.ERROR, err);
                        handlerCountDown.setResult(false);
                    }
                    handlerCountDown.setReasonForCountDown(reason);
                    handlerCountDown.countDown();
                }
                break;

            case BTLE_MSG_DESCRIPTOR_READ:
                // Errors in a descriptor read only set the result to false and a reason; unlike
                // the other branches, nothing is sent to the application.
                err = "";
                timeoutThread.resetStartTime();
                reason = DriverCountDownLatch.LatchReason.SUCCESS;

                Log.i(TAG, "onDescriptorRead signaled.");
                if (handlerCountDown != null) {
                    if (!deviceConnected) {
                        err = "Sensor disconnected unexpectedly";
                        reason = DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED;
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            handlerCountDown.setResult(true);
                        } else {
                            if (needBonding(status)) {
                                err = "Pairing required " + GattErrors.getErrorCodeAsString(status);
                                reason = DriverCountDownLatch.LatchReason.SENSOR_NEEDS_PAIRING;
                            } else {
                                err = "Descriptor read returned error " +
                                        GattErrors.getErrorCodeAsString(status);
                                reason = DriverCountDownLatch.LatchReason.READ_DESCRIPTOR_FAILURE;
                            }
                        }
                    }
                    if (!err.isEmpty()) {
                        handlerCountDown.setResult(false);
                    }
                    handlerCountDown.setReasonForCountDown(reason);
                    handlerCountDown.countDown();
                }
                break;

            case BTLE_MSG_DESCRIPTOR_WRITE:
            err = "";
            reason = DriverCountDownLatch.LatchReason.SUCCESS;
            // Follows the characteristic-write pattern, but every non-success status, 128
            // included, is treated as a failure.
            timeoutThread.resetStartTime();

            Log.i(TAG, "onDescriptorWrite signaled with status " + status);
            if (handlerCountDown != null) {
                if (!deviceConnected) {
                    err = "Sensor disconnected unexpectedly";
                    reason = DriverCountDownLatch.LatchReason.SENSOR_DISCONNECTED;
                } else {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        handlerCountDown.setResult(true);
                    } else {
                        if (needBonding(status)) {
                            err = "Pairing required " + GattErrors.getErrorCodeAsString(status);
                            reason = DriverCountDownLatch.LatchReason.SENSOR_NEEDS_PAIRING;
                        } else {
                            err = "Descriptor write returned error " +
                                    GattErrors.getErrorCodeAsString(status);
                            reason = DriverCountDownLatch.LatchReason.WRITE_DESCRIPTOR_FAILURE;
                        }
                    }
                }
                if (!err.isEmpty()) {
                    AndroidBtStatics.sendMessageToApplication(
                            BluetoothLogCallback.LogLevel.ERROR, err);
                    handlerCountDown.setResult(false);
                }
                handlerCountDown.setReasonForCountDown(reason);
                // Counted down exactly once, after the result and the reason are both set.
                handlerCountDown.countDown();
            }
            break;
        }
        return isHandled;
    }

    /**
     * Get the Bluetooth Gatt for the device
     * @return the Gatt associated with this handler
     */
    BluetoothGatt getBluetoothGatt() { return bluetoothGatt; }

    /**
     * The handler responsible for processing the BTLE messages
     * @return the Handler for this device
     */
    Handler getBtleHandler() { return btleHandler; }

    /**
     * The connection state of the sensor associated with this handler
     * @return true if the sensor is connected; else false
     */
    boolean getDeviceConnectedState() { return deviceConnected; }

    /**
     * Signal if the MDS for the Gatt has been created
     * @return true if the MDS has been created; else false
     */
    boolean getMdsSignaled() { return mdsSignaled; }

    /**
     * Update the Gatt used by this handler on an iteration
     * @param name the Gatt of the sensor this handler is associated with
     */
    void setBluetoothGatt(BluetoothGatt name) {bluetoothGatt = name;}

    /**
     * Set this handler's BTLE Gatt handling thread when an iteration occurs
     * @param handlerThread the Gatt handler associated with this handler
     */
    void setContinuaHandlerThread(ContinuaHandlerThread handlerThread) {
        // shutDownPermanently interrupts and joins whichever thread is stored here at that time.
        continuaHandlerThread = handlerThread;
    }

    /**
     * Set the connection status to false (disconnected)
     */
    void setDeviceToDisconnected() {deviceConnected = false;}

    /**
     * Builds the MDS and metric translator at most once per connection, because a non-null mds
     * skips everything. It is called by handleQueuedMeasurements and is package-visible for other
     * callers, then announces the MDS and an MDS_DONE event.
     */
    void updateMds() {
        Log.i(TAG, "Creating MdsIntermediary");
        //----------------------------------------
        // ASSURE: MDS has not already been signaled
        //----------------------------------------
        if (mds == null) {
            try {
                // The PHG time is filled in only when no time was set beforehand, so an earlier
                // value is kept.
                if (mdsInfo.getPhgCurrentTime() == null) {
                    mdsInfo.setPhgCurrentTime(TimeStruct.now());
                }

                // The first specialization whose code matches sets a tick resolution of 1024 and
                // ends the loop; with no match, the resolution in mdsInfo stays as it was.
                for (SpecializationStruct specialization : mdsInfo.getPhdInformation().getSpecializations()) {
                    if (specialization.getSpecialization() ==
                            Mdc.get32BitCode(8, 0x1006)) {
                        // set the time resolution to 1/1024
                        mdsInfo.setTimeTickResolution(1024L);
                        break;
                    }
                }


                //-----------------------------------------------
                // create the MDS Intermediary from the received PHD Information and
                //   then create the metric translator
                //-----------------------------------------------
                mds = new MdsBtleTranslator(mdsInfo, AndroidBtStatics.getPhgFields()).getMdsIntermediary();
                // A new translator for each MDS, so no partial data carries over from an earlier
                // connection.
                metricBtleTranslator = new MetricBtleTranslator();
                // The flag is set only after both the MDS and the translator exist, so
                // handleMessage never translates with a null translator.
                mdsSignaled = true;
                //------------------------------------------------------
                // push the mds up the pipe to the application
                //------------------------------------------------------
                AndroidBtStatics.sendMdsIntermediary(mds);
                //---------------------------------------------------
                // broadcast the event of the MDS completion
                //---------------------------------------------------
                AndroidBtStatics
                        .sendStatusEvent(StatusEventCallback.StatusEvent.MDS_DONE, mdsInfo.getPhdInformation(), "");
            } catch (IllegalArgumentException iae) {
                // On failure mds stays null and mdsSignaled false, so later data keeps queueing
                // and the next call tries again.
                Log.e(TAG, "Could not create the MdsIntermediary! Message: " + iae.getMessage());
            }
        }
    }

    /**
     * See if any data was queued and if so, process it
     */
    private void handleQueuedMeasurements() {
        // mdsSignaled is checked again after updateMds because building the MDS can fail, and then
        // the queue is left for a later attempt.
        if (measurementQueue.size() > 0) {
            if (!mdsSignaled) {
                Log.i(TAG, "Dumping queued data.");
                updateMds();
            }
            if (mdsSignaled) {
                sendQueuedMeasurements(mds);
            }
        }
    }

    /**
     * Send the queued measurements.
     */
    private void sendQueuedMeasurements(MdsIntermediary mds) {
        // The callback is fetched once, before taking the lock.
        IntermediaryCallback ic = AndroidBtStatics.getIntermediaryCallback();

        synchronized (measurementQueueLock) {
            if (!measurementQueue.isEmpty()) {
                Log.i(TAG, "Measurement Queue has " + measurementQueue.size() + " entries.");
                //---------------------------------------------
                // the callback can be null; only push up the pipe when it is set
                //---------------------------------------------
                if (ic != null) {
                    for (QueuedMeasurement qm : measurementQueue) {
                        try {
                            // Each entry is translated with its own feature and receive time; a
                            // rejected entry is logged and skipped while the loop goes on.
                            List<MetricIntermediary> miList = metricBtleTranslator.getMetricIntermediaryList(qm.getCharUuid(), qm.getCharValue(), mds, qm.getFeature(), qm.getReceivedTime());
                            if (!miList.isEmpty()) {
                                AndroidBtStatics.sendMetricIntermediary(miList, mds);
                            }
                        } catch (IllegalArgumentException iae) {
                            Log.e(TAG, "A queued measurement was bad. Dumping. Message: " + iae.getMessage());
                        }
                    }
                }
                measurementQueue.clear();
            }
        }
    }

    /**
     * Close any remaining count-down Latches
     */
    void closeCountDowns(DriverCountDownLatch.LatchReason reason) {
        // Fails pending latches with the given reason: the bonding latch is counted all the way to
        // zero, the handler latch once, and racpCountDown is not touched.
        long cnt;
        if (bondedCountDown != null) {
            //-----------------------------
            // count the bonding latch all the way down
            //-----------------------------
            bondedCountDown.setReasonForCountDown(reason);
            bondedCountDown.setResult(false);
            cnt = bondedCountDown.getCount();
            // cnt is read once before the loop. Example: a bonding latch at 2 gets two countDown
            // calls and reaches 0.
            for (int i = 0; i < cnt; i++) {
                bondedCountDown.countDown();
            }
        }
        if (handlerCountDown != null) {
            handlerCountDown.setReasonForCountDown(reason);
            handlerCountDown.setResult(false);
            // A single countDown, unlike the bonding latch above.
            handlerCountDown.countDown();
        }
    }

    /**
     * Interrupts the timer and waits for it to finish, including the disconnect its run issues if
     * the device is still marked connected.
     */
    void killTimer() {
        // kill the timer thread
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            try {
                timeoutThread.join();
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
    }

    private boolean needBonding(int status) {
        //---------------------------------------------------------
        // 0x05 - Need authentication
        // 0x0F - Need encryption
        // 0x89 - also treated as pairing required
        //---------------------------------------------------------
        return ((status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) ||
                (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) ||
                (status == 137));
    }

    //-----------------------------------------------------------------
    // clear the MDS state so that a new MDS is created on connection
    //-----------------------------------------------------------------
    private void reset() {
        // Called from the connect branch; racpCountDown is not cleared here, and the queue is
        // cleared by the caller.
        mds=null;
        mdsSignaled = false;
        bondedCountDown = null;
        handlerCountDown = null;
        metricBtleTranslator = null;
    }

    /**
     * An inner class, so its run reads the enclosing handler's bluetoothGatt and deviceConnected
     * when it decides whether to disconnect.
     */
    class TimeoutThread extends Thread {
        /**
         * Volatile because resetStartTime runs on BtleThread while the loop reads the value on
         * this thread. If the thread is started without resetStartTime, the start of 0 makes the
         * elapsed time exceed any period and the loop exits at once.
         */
        private volatile long timeoutStart = 0;
        private long disconnectPeriod = 60000L;

        /**
         * Returns this so that the creation, reset and period setting can be chained before start.
         */
        TimeoutThread resetStartTime() {
            timeoutStart = System.currentTimeMillis();
            return this;
        }

        @Override
        public void run() {
            // The condition is re-checked after each wait, so a reset made by any GATT event
            // pushes the deadline back by a full period.
            while ((System.currentTimeMillis() - timeoutStart) < disconnectPeriod) {
                try {
                    synchronized (timeoutLock) {
                        // wait needs the monitor held; the one-second bound lets the loop notice
                        // resets and elapsed time without any notify.
                        timeoutLock.wait(1000L);
                    }
                } catch (InterruptedException ie) {
                    Log.i(TAG, "Timeout interrupted");
                    // An interrupt ends the loop early but still falls through to the disconnect
                    // check below.
                    break;
                }
            }
            // Runs both after an idle time-out and after an interrupt; it only disconnects when a
            // GATT exists and the device is still marked connected.
            if (bluetoothGatt != null && deviceConnected) {
                Log.i(TAG, "Auto-disconnecting since idle period was exceeded or timeout was terminated.");
                bluetoothGatt.disconnect();
            }
        }

        TimeoutThread setTimeoutPeriod(long timeoutPeriod) {
            // Replaces the 60000 ms default.
            disconnectPeriod = timeoutPeriod;
            return this;
        }
    }
}
