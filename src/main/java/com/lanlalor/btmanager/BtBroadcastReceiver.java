/*
 * Turns Android Bluetooth broadcasts into status events and toast messages for the application,
 * and keeps the known-device lists in step with bond changes. pairDevice sets the shared static
 * latch pairCountDown before it calls createBond and then waits on it, while onReceive, on the
 * system's broadcast thread, fills in the result and counts the latch down when the bond state
 * becomes BONDED or drops back to NONE. Only one pairing can run at a time, because a non-null
 * latch blocks new calls. Adapter state changes either re-initialize the BtManager or stop its
 * threads and start a watchdog that re-enables the adapter.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

// Class that receives broadcasts from the Android OS
class BtBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "com.lanlalor.btmanager.BtBroadcastReceiver";
    /**
     * Shared between the thread blocked in pairDevice and the receiver thread; non-null means a
     * pairing is in progress. It is volatile so the receiver sees the latch that pairDevice
     * installed.
     */
    static volatile DriverCountDownLatch pairCountDown;
    /**
     * Used only for adapter state changes: initialize() when the adapter comes on and
     * shutdownThreads() when it starts turning off.
     */
    private BtManager btManager;

    BtBroadcastReceiver(BtManager btManager){
        this.btManager = btManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleBroadcastReceiverEvent(context, intent);
    }

    /**
     * Dispatch first depends on whether the intent carries EXTRA_DEVICE. Adapter-wide actions
     * (discovery, adapter state) are only examined when there is no device extra.
     */
    private void handleBroadcastReceiverEvent(Context context, Intent intent)
     {
        BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String extraString = null;

        if(remoteDevice != null)
        {
            // Null for devices not yet in the known list. The null is passed as is to the status
            // events, except in the BONDED branch, which creates a record.
            PhdInformation info = AndroidBtStatics.getPhdInformationForKnownDevice(remoteDevice);
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
            {
                Log.i(TAG, "BT State Receiver signaled with connected for device " + remoteDevice.getName() + " with bond state " + remoteDevice.getBondState());
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()))
            {
                Log.i(TAG, "BT State Receiver signaled with disconnect for device " + remoteDevice.getName() + " with bond state " + remoteDevice.getBondState());
            }
            else if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            {
                Log.v(TAG, "Device discovered: name " + remoteDevice.getName() + " Bond state " + remoteDevice.getBondState());
            }
            // The three checks above only log. The bond-state and pairing-request branches below
            // are the ones that change state or notify the application.
            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()))
            {
                // Get information about the pairing process that Android has for us. We may need it.
                int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // If an extra is missing, ERROR is used as the default. ERROR matches none of the
                // bond-state checks below, so the intent is only logged.
                int currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                Log.i(TAG, "BT State Receiver called with notification device pairing state changed. Previous " + previousState + " Current " + currentState);
                if(currentState == BluetoothDevice.BOND_BONDING)
                {
                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.PAIRING, info, "");
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.TOAST, "Device " + remoteDevice.getName() + " is pairing");
                }

                // Requiring a previous state other than NONE skips NONE-to-NONE repeats. A failed
                // attempt, BONDING to NONE, lands here too, which is how a waiting pairDevice gets
                // released with failure.
                if(currentState == BluetoothDevice.BOND_NONE && previousState != BluetoothDevice.BOND_NONE)
                {
                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.UNPAIRED, info, remoteDevice.getName());
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.TOAST, "Device " + remoteDevice.getName() + " became unpaired.");
                    Log.i(TAG, "Device became unpaired.");

                    Log.i(TAG, "Removing device from all Lists since it became unpaired.");
                    AdvertisementHandler.removeDevice(remoteDevice);
                    if(info != null)
                    {
                        // The device is removed from the advertisement list unconditionally, but
                        // from the BtManager lists only when a known record exists.
                        BtManager.removeDevice(info);
                    }

                    // A pairing operation may be waiting on the latch. Release it with a failure.
                    DriverCountDownLatch latch = pairCountDown;
                    // The volatile is copied to a local first, so pairDevice clearing the field
                    // between the null check and the calls cannot cause a NullPointerException.
                    // The result and reason are set before countDown so the waiter reads them once
                    // await returns.
                    if(latch != null)
                    {
                        latch.setResult(false);
                        latch.setReasonForCountDown(DriverCountDownLatch.LatchReason.PAIRING_FAILED);
                        latch.countDown();
                    }
                }
                if(currentState == BluetoothDevice.BOND_BONDED)
                {
                    // A device bonded outside a tracked operation is not in the list yet, so a
                    // record is built from the device and added under BtManager.staticLock, which
                    // guards the shared list.
                    if(info == null)
                    {
                        info = new PhdInformation();
                        info.setName(remoteDevice.getName());
                        info.setAddress(remoteDevice.getAddress());
                        info.setBluetoothDevice(remoteDevice);
                        synchronized (BtManager.staticLock)
                        {
                            AndroidBtStatics.addPhdInformationToList(info);
                        }
                    }
                    // The flags are updated before PAIRED is sent, so listeners that read the
                    // record see it as paired.
                    info.setIsPairable(PhdInformation.Pairable.PAIRABLE);
                    info.setIsPaired(true);
                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.PAIRED, info, "");
                    AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.TOAST,"Device became paired");
                    // We may be in a pairing or unpairing operation. If we are, we may be waiting. We can abort the timed wait with the next lines.
                    DriverCountDownLatch latch = pairCountDown;
                    // The same local-copy pattern as in the unpair branch: success is recorded
                    // first, then countDown wakes pairDevice before its 30-second timeout.
                    if(latch != null)
                    {
                        latch.setResult(true);
                        latch.setReasonForCountDown(DriverCountDownLatch.LatchReason.SUCCESS);
                        latch.countDown();
                    }
                }
            }
            else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction()))
            {
                // Report how the user is expected to pair: 2 = passkey, 0 = PIN, 3 = consent.
                Log.i(TAG, "Broadcast receiver handling a PAIRING of some type");
                // A missing extra defaults to 0 and so is reported as a PIN request.
                int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);

                // Any variant other than 2, 0 or 3 sends no status event. extraString then stays
                // null, and only the generic line at the end is logged.
                if(pairingVariant == 2)
                {
                    extraString = "Android Should display a Passkey dialog Now.";

                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.PASSKEY_REQUEST, info, "");
                }
                else if(pairingVariant == 0)
                {
                    extraString = "Android Should display a PIN entry dialog Now.";

                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.PASSKEY_PIN, info, "");
                }
                else if(pairingVariant == 3)
                {
                    extraString = "Android Should display a 'user consents' dialog Now. !!! Swipe from the top down !!!";
                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.CONFIRMATION_REQUEST, info, "");
                }

                // Log which dialog Android is expected to show the user.
                if(extraString != null)
                    Log.i(TAG, extraString);
                Log.i(TAG, "BT State Receiver called with notification pairing request: Method " + pairingVariant);
            }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            Log.i(TAG, "BT State Receiver signaled discovery started");
        }
        else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
        {
            Log.v(TAG, "BT State receiver, discovery stopped");
        }
        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
        {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch(state)
            {
                case BluetoothAdapter.STATE_TURNING_ON:
                {
                    Log.i(TAG, "Bluetooth Adapter TURNING ON");
                    break;
                }
                case BluetoothAdapter.STATE_ON:
                {
                    Log.i(TAG, "Bluetooth Adapter TURNED ON");
                    // notifies the application.
                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.BLUETOOTH_TURNED_ON, null, "");
                    // Rebuilds the manager's state after the adapter comes back, whether it was
                    // turned on by the user or by the watchdog below.
                    btManager.initialize();
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_OFF:
                {
                    Log.e(TAG, "Bluetooth Adapter spontaneously TURNING OFF");
                    // a spontaneous shutdown. Spawn off a thread that restarts the adapter if it is still off after 20 seconds.
                    btManager.shutdownThreads();
                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.SPONTANEOUS_BLUETOOTH_SHUTDOWN, null, "");
                    new Thread(){
                        @Override
                        public void run(){
                            // Polls once per second for at most 20 seconds and returns as soon as
                            // the adapter is enabled again. An interrupt ends the polling early
                            // but still falls through to the final check.
                            for(int secondsWaited = 0; secondsWaited < 20; secondsWaited++)
                            {
                                try {
                                    sleep(1000);
                                    if(BluetoothAdapter.getDefaultAdapter().isEnabled())
                                        return;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
                            {
                                Log.i(TAG, "Bluetooth Adapter still off after 20 seconds, restarting.");
                                // enable() only requests the change. The adapter's STATE_ON
                                // broadcast arrives later through the case above.
                                BluetoothAdapter.getDefaultAdapter().enable();
                            }
                        }
                    }.start();
                    break;
                }
                // A completed shutdown and any unknown state need no action; the cleanup already
                // happened in TURNING_OFF.
                case BluetoothAdapter.STATE_OFF:
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Calls removeBond by reflection, because it is not part of the public BluetoothDevice API.
     * Returns false for a null device, a device that is not bonded, or any reflection failure.
     * True only means the request was accepted: the actual unbond arrives later as a
     * BOND_STATE_CHANGED broadcast, and no latch is used here.
     */
    public static boolean unpairDevice(BluetoothDevice device) {
        boolean didItWork = false;
        if(device != null && device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            try {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                didItWork =  (boolean) m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                Log.e(TAG, "Trying to unpair threw an exception. Message " + e.getMessage());
            }
        }
        return didItWork;
    }

    public static boolean pairDevice(BluetoothDevice device, Context context) {
        // The check and the assignment are locked on the class, so two concurrent callers cannot
        // both install a latch. The second caller returns false.
        synchronized (BtBroadcastReceiver.class) {
            if(BtBroadcastReceiver.pairCountDown != null)
            {
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO, "Pairing or unpairing operation still in progress");
                // This method might fail if we are waiting in another pair() or unpair() operation for its timeout. This is detectable because a countdownlatch is not empty
                return false;
            }
            // A count of 1 means a single countDown from the receiver or from this method releases
            // await.
            BtBroadcastReceiver.pairCountDown =  new DriverCountDownLatch(1, DriverCountDownLatch.Task.PAIRING);
        }
        try {
            if(BluetoothDevice.BOND_NONE == device.getBondState()) {
                // createBond returning false means pairing never started. The latch is counted
                // down at once, and the result is whatever the latch holds.
                if(BtBroadcastReceiver.pairOnly(device)) {
                    Log.i(TAG, "Awaiting Bond.");
                    try {
                        // false means 30 seconds passed without any bond-state broadcast reaching
                        // the latch.
                        if(!BtBroadcastReceiver.pairCountDown.await(30, TimeUnit.SECONDS))
                        {
                            // The device may be bonded even if the pairCountDown.await() returned a timeout.
                            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                Log.e(TAG,"Android error: Bond process timed out but BONDING succeeded! Android did not notify the application.");
                                BtBroadcastReceiver.onPairedInfo(device);
                                // This path returns without reading the latch result, so the latch
                                // is cleared here, not at the end of the method.
                                BtBroadcastReceiver.pairCountDown = null;
                                return true;
                            } else {    // Received a timeout. Make sure we don't bond at some later point and return false.
                                // The latch is not counted down on this path. The method falls
                                // through and reads the latch result that was never set by the
                                // receiver.
                                BtBroadcastReceiver.cancelBondProcess(device);
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG,"Countdown Latch threw an exception. Message " + e.getMessage());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else {
                    BtBroadcastReceiver.pairCountDown.countDown();
                }
            } else if(BluetoothDevice.BOND_BONDING == device.getBondState()) {
                Log.i(TAG, "Device bonding.");
                // No one waits on the latch in these branches. countDown only completes it before
                // the result is read below.
                BtBroadcastReceiver.pairCountDown.countDown();
            } else if(BluetoothDevice.BOND_BONDED == device.getBondState()) {
                Log.i(TAG, "Device already bonded.");
                BtBroadcastReceiver.pairCountDown.countDown();
            } else {
                BtBroadcastReceiver.pairCountDown.countDown();
            }
        } catch (RuntimeException e) {
            BtBroadcastReceiver.pairCountDown = null;
            throw e;
        }
        // The latch is cleared after reading the result so the next pairDevice call can start.
        boolean didItWork = pairCountDown.getResult();
        BtBroadcastReceiver.pairCountDown = null;
        return didItWork;
    }

    // When a pairing call times out, we try to kill off the bond process, if it might still be running in the background.
    static boolean cancelBondProcess(BluetoothDevice device){
        boolean success = false;
        try {
            Log.e(TAG, "Cancelling any ongoing bond attempt");
            // cancelBondProcess is also reached through reflection. Any failure, including a
            // missing method, yields false.
            Method m = device.getClass().getMethod("cancelBondProcess", (Class[]) null);
            success =  (boolean) m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, "Trying to cancel an ongoing bond threw an exception. Message " + e.getMessage());
            success = false;
        }
        return success;
    }

    // Starts the Android Pairing Logic
    // the broadcast receiver will receive notifications about this operation
    static boolean pairOnly(BluetoothDevice device){
        Log.i(TAG, "Calling createBond().");
        // Returns immediately. True means Android accepted the request, and progress is reported
        // through BOND_STATE_CHANGED and PAIRING_REQUEST broadcasts to onReceive.
        return device.createBond();
    }

    // Reports a pairing that succeeded without Android notifying the receiver.
    private static void onPairedInfo(BluetoothDevice device){
        // Only logs and toasts. Unlike the receiver's BONDED branch, it neither updates the device
        // record nor sends a PAIRED status event.
        Log.i(TAG, "Device " + device.getName() + " became paired.");
        AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.TOAST, "Device " + device.getName() + " became paired");
    }
}
