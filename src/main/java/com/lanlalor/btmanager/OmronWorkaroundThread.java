package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.lanlalor.codephg.inter.TimeStruct;

/**
 * Work around for Omron devices: writes the current time characteristic
 * directly (see {@link BtStatics#calendarToBtle}) and, on success, updates
 * the MdsInfo time values.
 */
class OmronWorkaroundThread extends Thread {
    private final static String TAG = OmronWorkaroundThread.class.getName();
    private BluetoothGattCharacteristic currentTimeChar;
    private ContinuaBtleMsgHandler msgHandler;
    private ContinuaHandlerThread continua;

    /**
     * Instantiates the thread.
     *
     * @param currentTimeChar
     *            The characteristic to write to.
     * @param msgHandler
     *            The ContinuaBtleMsgHandler of the application.
     * @param continua
     *            The continua handler thread used to write the characteristic.
     */
    OmronWorkaroundThread(BluetoothGattCharacteristic currentTimeChar,
            ContinuaBtleMsgHandler msgHandler, ContinuaHandlerThread continua) {
        this.currentTimeChar = currentTimeChar;
        this.msgHandler = msgHandler;
        this.continua = continua;
    }

    /**
     * Start the thread. Updates the MdsInfo if the write succeeds.
     */
    @Override
    public void run() {
        Log.d(TAG, "Starting Omron write current time work around pain");
        // The one TimeStruct is both written to the device and stored as PHG and PHD time, so the
        // two stored times are identical.
        TimeStruct ts = TimeStruct.now();
        byte[] data = BtStatics.calendarToBtle(ts.getCalendar(), true);
        // Write current_time
        currentTimeChar.setValue(data);
        if (continua.writeCharacteristic(currentTimeChar, 10)) {
            // Set the MdsInfo in continua
            msgHandler.mdsInfo.setPhgCurrentTime(ts);
            msgHandler.mdsInfo.setPhdCurrentTime(ts);
            // addTimeCapability does not deduplicate, so each successful run appends these two
            // capabilities again.
            msgHandler.mdsInfo.addTimeCapability(MdsInfo.TimeCapability.ABS_CLOCK);
            msgHandler.mdsInfo.addTimeCapability(MdsInfo.TimeCapability.SET_TIME);
            msgHandler.mdsInfo.setPhgSetTime(true);
            // Called only after every MdsInfo field above is set.
            msgHandler.updateMds();
        } else {
            // On failure MdsInfo is left unchanged.
            Log.e(TAG, "Writing Omron current time characteristic failed");
        }
    }
}
