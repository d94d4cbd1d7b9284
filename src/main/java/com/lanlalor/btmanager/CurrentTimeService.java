/*
 * Synchronises a sensor's clock during setup; the constructor does all the work at once, using the
 * Current Time Service when given and otherwise a standalone Date Time characteristic. Each path
 * reads the device time through ContinuaHandlerThread and uses the value as soon as the call
 * returns true. It then records phone time, device time and clock capabilities in MdsInfo. When
 * the characteristic is writable and the clocks differ by more than 10000, it writes the phone's
 * time back and reads it again to confirm. The boolean passed along picks the CTS or Date Time
 * byte layout for parsing and encoding.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lanlalor.codephg.inter.TimeStruct;

/**
 * Reads the device clock from the Current Time Service or a Date Time characteristic
 * and sets it when it differs too much from the phone's time.
 */
class CurrentTimeService {
    private static final String TAG = CurrentTimeService.class.getName();
    private MdsInfo mds;
    private ContinuaBtleMsgHandler msgHandler;

    /**
     * Only one of cts and dateTime is used: cts wins when both are non-null.
     */
    private BluetoothGattService cts;
    private BluetoothGattCharacteristic dateTime;
    private ContinuaHandlerThread continua;

    CurrentTimeService(BluetoothGattService cts, BluetoothGattCharacteristic dateTime, MdsInfo mds,
                       ContinuaHandlerThread cont, ContinuaBtleMsgHandler msgHandler) {
        this.cts = cts;
        this.dateTime = dateTime;
        this.mds = mds;
        continua = cont;
        this.msgHandler = msgHandler;
        if (cts != null) {
            doCts();
        } else if (dateTime != null) {
            doDateTime();
        }
    }

    /**
     * If CurrentTime is missing or its read fails, the Reference Time Information read below still
     * runs.
     */
    private void doCts() {
        BluetoothGattCharacteristic currentTime = cts.getCharacteristic(GattUuids.GattType.CurrentTime.uuid);
        if (currentTime != null) {
            // On the Omron path only notifications are enabled: neither the current time nor the
            // reference time is read here.
            if (doOmronWorkAround(currentTime)) {
                return;
            }
            if (continua.readCharacteristic(currentTime, 10)) {
                // A disconnect during the read returns before anything is recorded and also skips
                // the reference read.
                if (msgHandler.deviceConnected) {
                    // goodtogo.
                } else {
                    return;
                }
                // Phone time is taken after the read returns, so the later difference includes the
                // read's latency.
                mds.setPhgCurrentTime(TimeStruct.now());
                mds.setPhdCurrentTime(TimeStruct.getTimeStructFromBtleTime(currentTime.getValue(), true));
                mds.addTimeCapability(MdsInfo.TimeCapability.ABS_CLOCK);
                checkIfSetTime(currentTime, true);
            }
        }
        BluetoothGattCharacteristic reference = cts.getCharacteristic(GattUuids.GattType.ReferenceTimeInformation.uuid);
        if (reference != null) {
            if (continua.readCharacteristic(reference, 10)) {
                // Byte 0 (the time source) goes through getMdcTimeSyncFromCode, while bytes 2 and
                // 3 are only logged as days and hours, so the value needs at least four bytes.
                mds.setTimeSync(getMdcTimeSyncFromCode(reference.getValue()[0]));
                Log.d(TAG, "Time last set " + (reference.getValue()[2] & 0xFF) + " days and " + (reference.getValue()[3] & 0xFF) + " hours ago.");
            }
        }
    }

    private void doDateTime() {
        if ((dateTime == null) || !continua.readCharacteristic(dateTime, 10)) {
            return;
        }
        mds.setPhgCurrentTime(TimeStruct.now());
        mds.setPhdCurrentTime(TimeStruct.getTimeStructFromBtleTime(dateTime.getValue(), false));
        mds.addTimeCapability(MdsInfo.TimeCapability.ABS_CLOCK);
        checkIfSetTime(dateTime, false);

    }

    /**
     * Without the write property, nothing is recorded here: neither the SET_TIME capability nor a
     * write.
     */
    private void checkIfSetTime(BluetoothGattCharacteristic dtOrCts, boolean cts) {
        if ((dtOrCts.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
            // set set time capability bit
            mds.addTimeCapability(MdsInfo.TimeCapability.SET_TIME);
            // Such devices still get SET_TIME but are never written.
            if (mds.getPhdInformation().getModelNumber().contains("DL8740")) {
                return;
            }

            // Example: phone 1,000,000 and device 985,000 give 15000, beyond 10000, so the time is
            // set; 1,000,000 against 995,000 gives 5000 and returns.
            long diffMs = mds.getPhgCurrentTime().getEpoch() - mds.getPhdCurrentTime().getEpoch();
            if ((diffMs < -10000l) || (diffMs > 10000l)) {
                Log.d(TAG, "Needs time set. Difference is " + diffMs);
            } else {
                Log.d(TAG, "Time does not need to be set. Difference is " + diffMs);
                return;
            }
            TimeStruct now = TimeStruct.now();
            // now is captured once and used both for the written value and for checking the
            // readback.
            dtOrCts.setValue(BtStatics.calendarToBtle(now.getCalendar(), cts));
            if (continua.writeCharacteristic(dtOrCts, 10)) {
                if (continua.readCharacteristic(dtOrCts, 10)) {
                    TimeStruct after = TimeStruct.getTimeStructFromBtleTime(dtOrCts.getValue(), cts);
                    long afterDiffMs = after.getEpoch() - now.getEpoch();
                    mds.setPhgCurrentTime(now);
                    mds.setPhdCurrentTime(after);
                    // Example: now 5,000,000 read back as 5,001,500 gives 1500, so the device time
                    // is recorded as now and phgSetTime is set; 5,002,000 fails the strict bound
                    // and the readback value stays recorded.
                    if ((afterDiffMs > -2000l) && (afterDiffMs < 2000l)) {
                        mds.setPhdCurrentTime(now);
                        mds.setPhgSetTime(true);
                    }
                }
            } else {
                Log.e(TAG, "Attempting to write current time failed");
            }
        }
    }

    /**
     * Returns true when it has taken over, telling doCts to stop.
     */
    private boolean doOmronWorkAround(BluetoothGattCharacteristic currentTime) {
        if (msgHandler.isOmron) {
            continua.enableNotifications(currentTime, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10);
            return true;
        }
        return false;
    }

    // Maps the time source code of the Reference Time Information to an MDC time sync code.
    private long getMdcTimeSyncFromCode(int code) {
        long mdcTimeSync;
        // The caller passes a byte, which sign-extends, so values 0x80 and above arrive negative
        // and fall to the default.
        switch (code) {
            case (0x01):
                mdcTimeSync = 7938L;
                break;
            case (0x03):
                mdcTimeSync = 7942L;
                break;
            case (0x04):
                mdcTimeSync = 7946L;
                break;
            case (0x06):
                mdcTimeSync = 7945L;
                break;
            default:
                mdcTimeSync = 7936L;
                break;

        }
        // Example: code 0x04 gives 7946 + 524288 = 532234; an unlisted code such as 0x02 gives
        // 7936 + 524288 = 532224.
        return mdcTimeSync + 524288L;
    }
}
