/*
 * Receives the Android GATT callbacks for one sensor connection and turns each into a Message on
 * the handler of its own ContinuaBtleMsgHandler, so the work is done on that handler's thread and
 * not in the callback. The Message's what code names the event, arg1 carries the GATT status, and
 * obj carries the BluetoothGatt or a BtleGattObjects wrapper. Connection handling reads and clears
 * the handler's deviceConnected flag. A disconnect that comes before that flag is set gets one
 * delayed reconnect with this same callback object, and the next such disconnect is reported as a
 * sensor disconnect.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Gatt callback that forwards every event as a message to the handler of the
 * ContinuaBtleMsgHandler.
 */
class ContinuaDriver extends BluetoothGattCallback {

    private static final String TAG = ContinuaDriver.class.getName();

    static final int CONNECTION_TIMEOUT = 61000;

    // Counts disconnects that arrive before the device was marked as connected.
    private int prematureDisconnectCount = 0;

    /**
     * Kept so the delayed reconnect in onConnectionStateChange can pass it to connectGatt.
     */
    private Context context;

    /**
     * Scanning is resumed on a fresh connect and when reconnect attempts are given up.
     */
    private BtScanner btScanner;

    /**
     * Created by the constructor, one per driver; it supplies both the target Handler and the
     * deviceConnected flag that onConnectionStateChange depends on.
     */
    private ContinuaBtleMsgHandler continuaBtleMsgHandler;

    /**
     * isOmron and phdInfo are not stored here; they are only handed to the new
     * ContinuaBtleMsgHandler.
     */
    ContinuaDriver(Context context, boolean isOmron, BtScanner btScanner,
                   PhdInformation phdInfo) {
        this.btScanner = btScanner;
        this.context = context;
        this.continuaBtleMsgHandler = new ContinuaBtleMsgHandler(context, phdInfo, isOmron, false);
    }

    /**
     * Delegates to the message handler, which holds the BluetoothGatt.
     */
    BluetoothGatt getBluetoothGatt() {
        return continuaBtleMsgHandler.getBluetoothGatt();
    }

    /**
     * MTU changes are not forwarded to the handler.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // States other than connected and disconnected skip both branches and are still forwarded
        // as a code 0 message with the raw newState.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A second connect event for a live link returns without any message, so the handler
            // sees only one connect per connection.
            if (continuaBtleMsgHandler.deviceConnected) {
                Log.e(TAG, "A connection event was received for an already connected device - " +
                        "ignoring");
                return;
            }
            // Resetting here gives every new session its one retry again.
            prematureDisconnectCount = 0;
            btScanner.resumeScan();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Disconnect of an established link: clear the flag and fall through to the generic
            // state-change message.
            if (continuaBtleMsgHandler.deviceConnected) {
                continuaBtleMsgHandler.deviceConnected = false;
            } else {
                // Example: first early disconnect makes the count 1, so a reconnect is scheduled;
                // the second makes it 2 and is reported as a sensor disconnect (code 1).
                if (++prematureDisconnectCount < 2) {
                    final ContinuaDriver driver = this;
                    final Context appContext = context;
                    // The retry runs on the main looper 1000 after posting, with autoConnect false
                    // and this driver as callback, so the count survives across the retry.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "H@H: Trying a delayed reconnect on a premature disconnect" +
                                    ".");
                            gatt.getDevice().connectGatt(appContext, false, driver);
                        }
                    }, 1000);
                    // The old client is closed at once, before the delayed reconnect; returning
                    // here means the handler never sees this premature disconnect.
                    gatt.close();
                    return;
                } else {
                    // sensor disconnected
                    continuaBtleMsgHandler.getBtleHandler().obtainMessage(
                            1, status, newState,
                            gatt).sendToTarget();
                    // The count is not reset on this path, so later early disconnects also land
                    // here until a connect event resets it.
                    btScanner.resumeScan();
                    return;
                }
            }
        }
        // connection state change
        continuaBtleMsgHandler.getBtleHandler().obtainMessage(
                0, status, newState,
                gatt).sendToTarget();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {

        // Copy the value before handing it to the handler thread.
        int asize = characteristic.getValue().length;
        // The copy gives the handler this notification's bytes even if the characteristic's value
        // is replaced by a later event; only the UUIDs and the copy are sent, not the
        // characteristic itself.
        byte b[] = new byte[asize];
        System.arraycopy(characteristic.getValue(), 0, b, 0, asize);
        // characteristic changed
        continuaBtleMsgHandler.getBtleHandler().obtainMessage(3, 0, 0, new BtleGattObjects(gatt,
                characteristic.getUuid(), characteristic.getService().getUuid(), b)).
                sendToTarget();
    }

    /**
     * Read, write and descriptor callbacks pass the object itself, so the handler takes the value
     * from it when it processes the message.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        // characteristic read
        continuaBtleMsgHandler.getBtleHandler().obtainMessage(4, status, 0, new BtleGattObjects(gatt,
                characteristic)).sendToTarget();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // characteristic write
        continuaBtleMsgHandler.getBtleHandler().obtainMessage(5, status, 0, new BtleGattObjects(gatt,
                characteristic)).sendToTarget();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        // descriptor write
        continuaBtleMsgHandler.getBtleHandler().obtainMessage(7, status, 0, new BtleGattObjects(gatt,
                descriptor)).sendToTarget();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        // descriptor read
        continuaBtleMsgHandler.getBtleHandler().obtainMessage(6, status, 0,
                new BtleGattObjects(gatt, descriptor)).sendToTarget();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // services discovered
        continuaBtleMsgHandler.getBtleHandler().obtainMessage(2, status, 0, gatt).sendToTarget();
    }

    ContinuaBtleMsgHandler getContinuaBtleMsgHandler() {
        return continuaBtleMsgHandler;
    }
}
