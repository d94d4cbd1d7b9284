/*
 * Filters Bluetooth LE scan results and sends each accepted advertiser either to a proprietary
 * handler or to a ContinuaDriver GATT connection. onScanResult drops devices through skipDevice
 * and records the address. It then looks up stored PhdInformation: known devices go to
 * handleKnownDevice, while new ones are parsed and either offered to the discovery callback (popup
 * mode with an empty whitelist) or connected directly. The lists and maps are static, so every
 * instance shares them, and most access is guarded by advLock. Building an instance clears them
 * and starts pending connections to bonded Accu-Chek devices; static helpers let other classes
 * drop devices after failures or disconnects.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.lanlalor.proprietary.handler.IConnectionCallback;
import com.lanlalor.proprietary.handler.IProprietaryDeviceHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AdvertisementHandler extends ScanCallback {
    private final static String TAG = AdvertisementHandler.class.getCanonicalName();
    private BtScanner btScanner;
    private Context context;
    /**
     * Devices offered to the user through the discovery callback; skipDevice ignores them until a
     * proprietary or Continua connection, removeDevice or clearBlacklistedDevices removes them.
     */
    private static ArrayList<BluetoothDevice> blacklistedDevices = new ArrayList<>();
    /**
     * Drivers with a connection in progress or active; an entry here makes skipDevice ignore the
     * device's advertisements.
     */
    private static HashMap<BluetoothDevice, ContinuaDriver> connectedContinuaDrivers = new HashMap<>();
    /**
     * Drivers kept after a disconnect, so a later advertisement reuses the driver and its GATT in
     * handleKnownDevice instead of building a new one.
     */
    private static HashMap<BluetoothDevice, ContinuaDriver> knownContinuaDrivers = new HashMap<>();
    /**
     * Addresses already accepted once; further packets from them are skipped until
     * clearRepeatAddresses or removeDevice.
     */
    private static ArrayList<String> repeatAddresses = new ArrayList<>();
    /**
     * Indexed by scan error code; for example, code 2 gives "Application registration failed".
     */
    private static String[] errors = {"no error", "Scan already started", "Application registration failed", "internal error", "feature unsupported", "out of hardware resources", "scanning too frequently", "unknown"};

    /**
     * Guards the static collections across scan callbacks, discovery threads and static callers.
     */
    final static Object advLock = new Object();

    AdvertisementHandler(Context context, BtScanner btScanner) {
        this.context = context;
        this.btScanner = btScanner;
        // Because the state is static, this resets whatever an earlier instance held; the
        // Accu-Chek workaround runs after the clear so its drivers are kept.
        blacklistedDevices.clear();
        connectedContinuaDrivers.clear();
        knownContinuaDrivers.clear();
        repeatAddresses.clear();
        doAccuCheckWorkAround();
    }

    /**
     * Handed to proprietary handlers so that scanning is paused while their device connects and
     * resumed once it reports connected.
     */
    IConnectionCallback.Stub connectionCallback = new IConnectionCallback.Stub() {
        @Override
        public void onConnecting() {
            Log.i(TAG, "PROPRIETARY: onConnecting called");
            btScanner.pauseScan(61000);
        }

        @Override
        public void onConnected() {
            Log.i(TAG, "PROPRIETARY: onConnected called");
            btScanner.resumeScan();
        }
    };

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // The null checks must come first because skipDevice reads the address. The address is
        // recorded before handling, so later packets are skipped even if parsing fails.
        if (result != null && result.getDevice() != null && result.getDevice().getAddress() != null && result.getScanRecord() != null && !skipDevice(result.getDevice())) { // we have logic to skip known devices etc in this method
            Log.i(TAG, "Accepted Advertisement packet from device " + result.getDevice().getAddress() + " with name " + result.getDevice().getName() + "\n" + BtStatics.bytesToHex(result.getScanRecord().getBytes(), " "));
            synchronized (advLock) {
                repeatAddresses.add(result.getDevice().getAddress());
            }
            try {
                // Stored PhdInformation means the device was seen before, so it bypasses parsing
                // and the discovery popup.
                PhdInformation existingPhdInformation = AndroidBtStatics.getPhdInformationForKnownDevice(result.getDevice());
                if (existingPhdInformation != null) {
                    handleKnownDevice(result.getDevice(), existingPhdInformation);
                } else {
                    handleNewDevice(result.getDevice(), result);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Received advertisement info is unusable: " + e.getMessage());
            }
        }
        super.onScanResult(callbackType, result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The application gets only a status event; the translated error code appears in the log
        // alone.
        AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.BTLE_SCANNING_FAILED, null, "");
        Log.e(TAG, "Btle scanner failed, error " + getScannerErrorString(errorCode));
        super.onScanFailed(errorCode);
    }

    private boolean skipDevice(BluetoothDevice device) {
        String address = device.getAddress();
        synchronized (advLock) {
            // && binds tighter than ||, so the last clause reads "whitelist non-empty and address
            // not in it". An empty whitelist admits every address, while a whitelist of one
            // address rejects all others.
            return repeatAddresses.contains(address) || blacklistedDevices.contains(device) || connectedContinuaDrivers.get(device) != null || !BtManager.getWhiteList().isEmpty() && !BtManager.getWhiteList().contains(address);
        }
    }

    private void handleNewDevice(final BluetoothDevice dev, ScanResult result) {
        PhdInformation phdInfo;
        // parse scan record
        try {
            // A parse failure throws IllegalArgumentException, so nothing is connected, but the
            // address stays in repeatAddresses.
            phdInfo = AndroidBtStatics.populatePhdInformationFromScanResult(result);
            // handle new device
            handleDiscoveryOptions(dev, phdInfo);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ScanResult is unusable. " + e.getMessage());
        }
    }

    private void handleDiscoveryOptions(final BluetoothDevice dev, final PhdInformation phdInfo) {
        Log.i(TAG, "Found a New Device");
        // The popup is used only with an empty whitelist; a whitelisted device has already passed
        // skipDevice and is connected without asking.
        if (BtManager.getWhiteList().isEmpty() && BtManager.getDiscoveryMethod() == DiscoveryCallback.DiscoveryMethod.POPUP_DISCOVERY) {
            if (BtManager.getDiscoveryCallback() != null) {
                // The callback runs on its own thread so the scan callback returns at once.
                // Blacklisting first keeps the device skipped while the user decides, even after
                // clearRepeatAddresses. With no callback registered, the device is left alone.
                new Thread() {
                    public void run() {
                        synchronized (advLock) {
                            blacklistedDevices.add(dev);
                        }
                        BtManager.getDiscoveryCallback().onDeviceDiscovered(dev, phdInfo);
                    }
                }.start();
                Log.i(TAG, "Waiting for user response.");
            }
        } else {
            handleKnownDevice(dev, phdInfo);
        }
    }

    /**
     * Starts autoConnect connections to bonded BTLE devices whose stored name contains
     * "Accu-Chek". The driver goes only into knownContinuaDrivers, so a later advertisement takes
     * the reconnect branch of handleKnownDevice rather than being skipped.
     */
    private void doAccuCheckWorkAround() {
        for (PhdInformation value : AndroidBtStatics.getPhdInformationList()) {
            if (value.getName().contains("Accu-Chek") && value.getTransport() == PhdInformation.Transport.BTLE && value.getBluetoothDevice() != null && value.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i(TAG, "Do pending connect to BTLE device " + value.getName() + " with address " + value.getAddress());
                ContinuaDriver driver = new ContinuaDriver(context, true, btScanner, value);
                knownContinuaDrivers.put(value.getBluetoothDevice(), driver);
                value.getBluetoothDevice().connectGatt(context, true, driver);
            }
        }
    }

    void handleKnownDevice(final BluetoothDevice device, PhdInformation phdInfo) {
        // handleProprietaryDevice returns false once a proprietary handler has taken the device,
        // so Continua handling must stop here.
        if (!handleProprietaryDevice(device, phdInfo)) {
            return;
        }
        if (AndroidBtStatics.isPhdInfoForPcha(phdInfo)) {
            // device is a PHD device
            ContinuaDriver continuaDriver;
            // protect from the case of multiple advertisement packets from the same device
            synchronized (advLock) {
                continuaDriver = knownContinuaDrivers.get(device);
            }
            if (continuaDriver == null) { // device is a new device
                handleNewContinuaConnection(device, phdInfo);
            } else { // device has been recently connected
                // The driver goes back into connectedContinuaDrivers so skipDevice ignores the
                // device while the reconnect runs.
                btScanner.pauseScan(61000);
                synchronized (advLock) { // add this device to the list of currently connected devices
                    connectedContinuaDrivers.put(device, continuaDriver);
                }
                if (continuaDriver.getBluetoothGatt() != null) { // try to connect again, on the existing GATT
                    Log.i(TAG, "Reconnecting on an existing ContinuaDriver");
                    // connect() reuses the existing GATT object and its callback rather than
                    // opening a new client.
                    continuaDriver.getBluetoothGatt().connect();
                } else { // try making a new connection (this may happen in the accuCheck workaround scenario)
                    Log.i(TAG, "Reconnecting on an existing ContinuaDriver but connecting from scratch");
                    connectToDevice(device, continuaDriver, context, pendingConnectCheck(device.getName()));
                }
            }
        } else {
            Log.e(TAG, "Unsupported Device. Cannot work with it.");
            AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.TOAST, "The Device selected is unsupported");
        }
    }

    private void handleNewContinuaConnection(final BluetoothDevice device, PhdInformation phdInformation) {
        // make a new connection
        boolean direct = pendingConnectCheck(device.getName());
        // pause the scan for 61 seconds for this device
        btScanner.pauseScan(61000);
        // custom init of the continuaDriver obj
        ContinuaDriver continuaDriver = new ContinuaDriver(context, direct, btScanner, phdInformation);
        // Both maps are filled before connectGatt is called, so an advertisement arriving
        // meanwhile is skipped. The device also leaves the blacklist because the user's choice has
        // led to a connection.
        synchronized (advLock) {
            blacklistedDevices.remove(device);
            connectedContinuaDrivers.put(device, continuaDriver);
            knownContinuaDrivers.put(device, continuaDriver);
        }
        // make a new connection for the device
        connectToDevice(device, continuaDriver, context, direct);
        // add phdInformation to local list of populated phdInfo devices...
        AndroidBtStatics.addPhdInformationToList(phdInformation);
    }

    /**
     * direct becomes connectGatt's autoConnect argument, and TRANSPORT_LE forces the LE transport
     * on dual-mode devices.
     */
    static void connectToDevice(BluetoothDevice device, ContinuaDriver continuaDriver, Context context, boolean direct) {
        Log.i(TAG, "Using standard call; not reflection");
        device.connectGatt(context, direct, continuaDriver, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Looks up the four-argument connectGatt at runtime; if any caught exception occurs, it falls
     * back to the three-argument overload, which chooses no transport.
     */
    private static void connectUsingReflection(Context context, BluetoothDevice device, boolean direct, ContinuaDriver continuaDriver) {
        Log.i(TAG, "Using reflection call");
        try {
            Method m = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
            m.invoke(device, context, direct, continuaDriver, BluetoothDevice.TRANSPORT_LE);
            return;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No such method Exception; " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal Access Exception; " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal arguement Exception; " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Invocation Target Exception; " + e.getMessage());
        }
        // if we got here, then something went wrong, try to use the standard connect command
        Log.v(TAG, "Problems trying the reflection, using standard connect");
        device.connectGatt(context, direct, continuaDriver);
    }

    /**
     * Returns true when no proprietary handler matches, so the caller carries on. Otherwise the
     * device is attached to the PhdInformation and unblacklisted before the handler runs. A
     * RemoteException skips adding the info to the list but still returns false.
     */
    private boolean handleProprietaryDevice(BluetoothDevice device, PhdInformation phdInformation) {
        IProprietaryDeviceHandler proprietaryDeviceHandler = ProprietaryDriverMonitor.getProprietaryDeviceHandler(phdInformation);
        if (proprietaryDeviceHandler != null) {
            // is a proprietary device
            phdInformation.setBluetoothDevice(device);
            synchronized (advLock) {
                blacklistedDevices.remove(device);
            }
            try {
                proprietaryDeviceHandler.handleProprietaryDevice(device, phdInformation, connectionCallback);
                AndroidBtStatics.addPhdInformationToList(phdInformation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Lets devices seen earlier pass skipDevice again on their next advertisement.
     */
    void clearRepeatAddresses() {
        synchronized (advLock) {
            repeatAddresses.clear();
        }
    }

    /**
     * Connected drivers are shut down permanently, and every known driver with a GATT has it
     * closed; only knownContinuaDrivers is emptied, so connectedContinuaDrivers keeps its entries.
     */
    void close() {
        synchronized (advLock) {
            for (Map.Entry<BluetoothDevice, ContinuaDriver> entry : connectedContinuaDrivers.entrySet()) {
                entry.getValue().getContinuaBtleMsgHandler().shutDownPermanently();
            }
            for (Map.Entry<BluetoothDevice, ContinuaDriver> entry : knownContinuaDrivers.entrySet()) {
                if (entry.getValue().getContinuaBtleMsgHandler().getBluetoothGatt() != null) {
                    entry.getValue().getContinuaBtleMsgHandler().getBluetoothGatt().close();
                }
            }
            knownContinuaDrivers.clear();
        }
    }

    /**
     * True when the scanner is disabled or the name contains "Accu-Chek"; a null name yields true
     * only when the scanner is disabled.
     */
    private static boolean pendingConnectCheck(String deviceName) {
        return !BtManager.getScannerEnabled() || deviceName != null && deviceName.contains("Accu-Chek");
    }

    //------------------- static supporting methods ----------------------------------------------------

    private static String getScannerErrorString(int errorCode) {
        // The table covers codes 0 to 7, so for example code 12 maps to "unknown".
        if (errorCode > 7) {
            errorCode = 7;
        }
        return errors[errorCode];
    }

    /**
     * With both maps cleared, the next advertisement builds a fresh driver in
     * handleNewContinuaConnection, once the address has left repeatAddresses.
     */
    static void removeFailedConnection(BluetoothDevice device) {
        synchronized (advLock) {
            connectedContinuaDrivers.remove(device);
            knownContinuaDrivers.remove(device);
        }
    }

    static void clearBlacklistedDevices() {
        synchronized (advLock) {
            blacklistedDevices.clear();
        }
    }

    /**
     * Only the connected entry is removed; the known driver and its GATT remain for a reconnect
     * through handleKnownDevice.
     */
    static void removeConnectedDevice(BluetoothDevice device) {
        synchronized (advLock) {
            connectedContinuaDrivers.remove(device);
        }
    }

    /**
     * Full cleanup for one device: a connected driver is shut down, the known driver's GATT is
     * closed, and the device leaves every collection, so its next advertisement is treated as new.
     * A null device is ignored.
     */
    static void removeDevice(BluetoothDevice device) {
        if (device != null) {
            synchronized (advLock) {
                ContinuaDriver value = connectedContinuaDrivers.get(device);
                if (value != null) {
                    Log.d(TAG, "Device " + device.getName() + " is still connected; shut down");
                    value.getContinuaBtleMsgHandler().shutDownPermanently();
                    connectedContinuaDrivers.remove(device);
                }
                value = knownContinuaDrivers.get(device);
                if (value != null && value.getBluetoothGatt() != null) {
                    Log.i(TAG, "Closing the Gatt on ContinuaDriver " + value.getBluetoothGatt().getDevice().getName());
                    value.getBluetoothGatt().close();
                }
                knownContinuaDrivers.remove(device);
                blacklistedDevices.remove(device);
                repeatAddresses.remove(device.getAddress());
            }
        }
    }

    /**
     * These getters return the shared static collections themselves, not copies, and take no lock
     * on advLock.
     */
    static List<BluetoothDevice> getBlacklistedDevices() {
        return blacklistedDevices;
    }

    static Map<BluetoothDevice, ContinuaDriver> getConnectedContinuaDrivers() {
        return connectedContinuaDrivers;
    }

    static Map<BluetoothDevice, ContinuaDriver> getKnownContinuaDrivers() {
        return knownContinuaDrivers;
    }

    List<String> getRepeatAddresses() {
        return repeatAddresses;
    }
}
