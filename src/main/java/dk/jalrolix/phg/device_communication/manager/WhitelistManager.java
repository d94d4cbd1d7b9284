package dk.jalrolix.phg.device_communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.lanlalor.btmanager.BtManager;
import com.lanlalor.btmanager.PhdInformation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The WhitelistManager is responsible for the device whitelist (part of the library functionality).
 * This includes:
 * 1) Making sure that stored instances survive process restarts, reboots etc. This is done by
 *    'associating' the devices to use android.companion.CompanionDeviceManager.
 * 2) Establishing persistent connections to all devices on the whitelist, and notifying the
 *    listeners of device connection states.
 * 3) Handle the workflow for adding an association, including initiating the pairing process and
 *    getting the DeviceMetadata.
 * 4) Handling of removal of devices from the whitelist
 */
public class WhitelistManager extends BroadcastReceiver {
    /**
     * The delay in milliseconds before a failed connection attempt is retried.
     */
    private static final int BACKOFF_MILLISECONDS = 1000;

    /**
     * A timeout managed by us - there is a built-in timeout too, but that depends on the target
     * SDK level.
     */
    private static final int BONDING_TIMEOUT_SECONDS = 30;

    /**
     * Timeout for reading services after bonding, before giving up on it and starting over
     */
    private static final int READ_TIMEOUT_SECONDS = 10;

    private final WhitelistListenerHandler whitelistListenerHandler;

    /**
     * Tracks the state of the process of associating a device with us
     */
    private enum DeviceState {
        /**
         * Ongoing bonding
         */
        BONDING,

        /**
         * Bonding was successful, device information is being read
         */
        READING_DEVICE_INFO,

        /**
         * Devices is somewhere in the process of bonding, but was removed from the session
         * after timing out
         */
        TIMED_OUT,

        /**
         * The device is on the whitelist
         */
        ON_WHITELIST
    }

    /**
     * Tracks state for the individual devices.
     */
    private static class DeviceContext {
        /**
         * Tracks progress towards creating and storing an association for this device.
         */
        DeviceState state = DeviceState.ON_WHITELIST;

        /**
         * Number of remaining attempts to recover from a lost bonding while bonding, by opening
         * a temporary GATT connection to the remote device so the Bluetooth link layer can sort
         * out stale bonding information. When it reaches zero, the addition is given up.
         */
        int limboCount = 0;

        /**
         * The scheduled timeout for the bonding process, which we manually deploy to keep
         * ourselves from being at the mercy of the default system timeout, which seems to vary
         * by device/version/whatever.
         */
        Runnable timeoutTask = null;

        /**
         * A scheduled retry of establishing the sticky connection after a failed attempt
         */
        Runnable backoffTask = null;

        /**
         * A reference to the scan result, needed by AdvertisementHandler for getting DeviceMetadata.
         */
        ScanResult scanResult = null;

        /**
         * Association ID used with the CDM
         */
        int id;

        /**
         * BluetoothGatt reference for tracking connection state
         */
        BluetoothGatt bluetoothGatt = null;
        /**
         * connecting is true from the start of an attempt until it succeeds or fails, and
         * connected is true while the link is up.
         */
        boolean connected = false;
        boolean connecting = false;

        /**
         * Reference to the PHDInformation object held inside the internal device library code.
         */
        PhdInformation phdInformation = null;

        DeviceContext(PhdInformation phdInfo, int id) {
            this.phdInformation = phdInfo;
            this.id = id;
        }

        DeviceContext(DeviceState state, int limboCount, Runnable timeoutTask, ScanResult scanResult, int id) {
            this.state = state;
            this.limboCount = limboCount;
            this.timeoutTask = timeoutTask;
            this.scanResult = scanResult;
            this.id = id;
        }
    }

    /**
     * Holds both whitelisted devices and additions in progress, keyed by device. DeviceState tells
     * them apart.
     */
    private final HashMap<BluetoothDevice, DeviceContext> deviceContexts;

    private final ManagerSession parentSession;

    static Set<PhdInformation> getWhitelist(Context context) {
        return buildWhitelist(context).map(p -> p.first).collect(Collectors.toSet());
    }

    private static Stream<Pair<PhdInformation, AssociationInfo>> buildWhitelist(Context context) {
        final CompanionDeviceManager cdm = (CompanionDeviceManager)context.getSystemService(Context.COMPANION_DEVICE_SERVICE);

        final List<PhdInformation> pairedDevices;
        try {
            // If the known devices cannot be read, the whitelist is empty and no connections are
            // set up.
            pairedDevices = BtManager.getKnownDevices();
        } catch (NullPointerException e) {
            /*
              BTManager.getKnownDevices can result in a null-pointer exception. We do _not_ want
              to crash if this happens, so if we do, we just return an empty list.
             */
            return Stream.empty();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            List<AssociationInfo> myAssociations = cdm.getMyAssociations();

            // Each known device is paired with at most one association, the first whose MAC
            // matches its address ignoring case. Associations without a MAC are skipped, and
            // devices with no match are dropped.
            return pairedDevices.stream()
                    .flatMap(phdi -> myAssociations.stream()
                            .map(a -> Pair.create(phdi, a))
                            .filter(p -> p.second.getDeviceMacAddress() != null && p.second.getDeviceMacAddress().toString().equalsIgnoreCase(p.first.getAddress()))
                            .limit(1));
        } else {
            // Below UPSIDE_DOWN_CAKE, a plain string lookup is used and the pair holds no
            // AssociationInfo. The match is exact, so case matters here.
            List<String> myAssociations = cdm.getAssociations();

            return pairedDevices.stream()
                    .filter(x -> myAssociations.contains(x.getAddress()))
                    .map(phdi -> Pair.create(phdi, null));
        }
    }

    /**
     * Set up the manager for this session.
     * @param whitelistListenerHandler The WhitelistListenerHandler to tell when new devices are
     *                                 available or removed.
     * @param bluetoothAdapter A reference to the central BluetoothAdapter.
     */
    WhitelistManager(WhitelistListenerHandler whitelistListenerHandler, BluetoothAdapter bluetoothAdapter, ManagerSession parentSession) {
        this.whitelistListenerHandler = whitelistListenerHandler;
        this.parentSession = parentSession;

        //Initialize the BtManager to definitely not accidentally bond to anything if such a thing gets through the advertisement filtering
        List<String> tmp = new LinkedList<>();
        tmp.add("");
        BtManager.setWhiteList(tmp);

        this.deviceContexts = new HashMap<>();
        // The whitelist is read once, and every device on it gets a context and a sticky
        // connection.
        WhitelistManager.buildWhitelist(parentSession.context).forEach(p -> {
            final PhdInformation phdi = p.first;
            final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(phdi.getAddress());

            // The pair has no AssociationInfo below UPSIDE_DOWN_CAKE, so the id stays 0. On those
            // versions removeDevice disassociates by address instead.
            final int id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? p.second.getId(): 0;

            final DeviceContext deviceContext = new DeviceContext(phdi, id);
            this.deviceContexts.put(bluetoothDevice, deviceContext);

            // Establish a persistent connection to each device already on the whitelist.
            setupStickyConnection(bluetoothDevice, phdi, deviceContext);
        });
    }

    Map<PhdInformation, Boolean> getWhitelistWithConnectionState() {
        final Map<PhdInformation, Boolean> toReturn = new HashMap<>();
        // Only devices fully on the whitelist are reported. Additions in progress and timed-out
        // devices are left out.
        this.deviceContexts.values().stream()
                .filter(dc -> DeviceState.ON_WHITELIST.equals(dc.state))
                .forEach(dc -> {
                    toReturn.put(dc.phdInformation, dc.connected);
                });
        return toReturn;
    }

    void removeDevice(PhdInformation phdInformation, CompanionDeviceManager cdm) {
        final BluetoothDevice bluetoothDevice = phdInformation.getBluetoothDevice();
        if(bluetoothDevice != null) {
            final DeviceContext deviceContext = this.deviceContexts.get(bluetoothDevice);
            // Only whitelisted devices are disassociated. On UPSIDE_DOWN_CAKE and later this is
            // done by association id, otherwise by address.
            if(deviceContext != null && DeviceState.ON_WHITELIST.equals(deviceContext.state)) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    cdm.disassociate(deviceContext.id);
                } else {
                    cdm.disassociate(bluetoothDevice.getAddress());
                }
                BtManager.removeDeviceFromWhiteList(bluetoothDevice.getAddress());
                if(deviceContext.backoffTask != null) {
                    this.parentSession.taskQueue.removeCallbacks(deviceContext.backoffTask);
                    deviceContext.backoffTask = null;
                }
                if(deviceContext.bluetoothGatt != null) {
                    deviceContext.bluetoothGatt.close();
                    deviceContext.bluetoothGatt = null;
                }
            }
            // The context is dropped in every state, including an addition in progress.
            this.deviceContexts.remove(bluetoothDevice);
        }

        // These run even when the device or its context is unknown, so listeners are always told
        // of the deletion.
        BtManager.removeDevice(phdInformation);
        whitelistListenerHandler.signalPhdDeleted(phdInformation);
    }

    void addDevice(ScanResult scanResult, AssociationInfo associationInfo, AssociationHandler.AssociationResult cb) {
        BluetoothDevice device = scanResult.getDevice();

        /*
          The current API is a bit limited in that it can only track a single ongoing addition.
          This could be remedied, but in practice there is no real use-case that needs more than
          one at once, so the code complexity and risk of errors doesn't seem to be worth it.
         */
        if(this.associationContinuation != null) {
            // Only one addition can be pending, and a second one is rejected without touching the
            // first.
            cb.error(DeviceDiscoveryErrorCallback.ErrorCode.ONGOING_ADDITION, device.getName());
            return;
        }

        // Only allow adding devices that are not already on the whitelist, but _do_ allow adding
        // if that just means waiting for the user to do something, instead of making them press
        // the pairing button _and_ the "Add device" button in the app
        DeviceContext dc = this.deviceContexts.get(device);
        // An existing context that is not TIMED_OUT blocks the addition. A device already on the
        // whitelist resumes at once, while one still being added returns without calling cb.
        if(dc != null && !DeviceState.TIMED_OUT.equals(dc.state)) {
            if(DeviceState.ON_WHITELIST.equals(dc.state)) {
                cb.resume();
            }
            return;
        }

        // Stored before the timeout is posted and bonding starts, so every later error path can
        // report through it.
        this.associationContinuation = cb;

        Runnable timeoutTask = () -> this.timeoutHandler(device);

        // Example: 30 * 1000 gives a 30000 ms bonding deadline.
        this.parentSession.taskQueue.postDelayed(timeoutTask, BONDING_TIMEOUT_SECONDS * 1000);

        int associationId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && associationInfo != null ? associationInfo.getId() : 0;

        /*
          We start out in limbo - for the same reason as described under DeviceContext.limboCount:
          someone may be trying to force a rewrite of the bonding table.
         */
        DeviceContext deviceContext = new DeviceContext(DeviceState.BONDING, 2, timeoutTask, scanResult, associationId);
        this.deviceContexts.put(device, deviceContext);

        // If the device is already bonded, which it could well be, onDeviceBonded wouldn't be called.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            if (!device.createBond()) {
                // Cleanup order: cancel the timeout and drop the device from the session, forget
                // the context, then clear associationContinuation before reporting, so later
                // callbacks do not report a second time.
                finishAssociation(device, deviceContext);
                this.deviceContexts.remove(device);
                this.associationContinuation = null;
                cb.error(DeviceDiscoveryErrorCallback.ErrorCode.BONDING_FAILED, device.getName());
            }
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            readPhdInfo(device, deviceContext);
        }
    }

    private boolean parentSessionEnded() {
            // If the parent session has been shut down, these should be considered invalid from now on
        return DeviceManager.getSession() != this.parentSession;
    }

    /**
     * Callback used to notify the WhitelistManager when the bonding process is complete.
     * @param phdInformation The built-in library object for the target device.
     */
    void onDeviceBonded(PhdInformation phdInformation) {
        if(parentSessionEnded()) {
            return;
        }

        phdInformation.setIsPaired(false);
        /*
          It seems the BTManager immediately adds the device to the persistent storage. This is strange, as it doesn't make sense without the MDS. We remove it here.
        */
        BtManager.removeDevice(phdInformation);

        final BluetoothDevice bluetoothDevice = phdInformation.getBluetoothDevice();
        final DeviceContext deviceContext = this.deviceContexts.get(bluetoothDevice);

        if(deviceContext == null) {
            return;
        }

        // The bonding timeout is replaced by a read timeout using the same Runnable, so
        // timeoutHandler still covers the read phase. Example: 1000 * 10 gives 10000 ms. This runs
        // only from BONDING with a pending timeout, so a repeated bonded event does not restart
        // reading.
        if (deviceContext.timeoutTask != null && DeviceState.BONDING.equals(deviceContext.state)) {
            this.parentSession.taskQueue.removeCallbacks(deviceContext.timeoutTask);
            this.parentSession.taskQueue.postDelayed(deviceContext.timeoutTask, 1000 * READ_TIMEOUT_SECONDS);
            readPhdInfo(bluetoothDevice, deviceContext);
        } else if (DeviceState.TIMED_OUT.equals(deviceContext.state)) {
            // A device that finishes bonding after timing out gets a temporary connection. Its
            // later failure or disconnect leads to bailOut.
            openLimboConnection(bluetoothDevice);
        }
    }

    /**
     * Handles loss of a bonding: devices already added are removed, while for devices being
     * bonded, either a limbo connection is attempted or the addition is given up.
     * @param bluetoothDevice Device that lost its bonding.
     */
    void onDeviceUnBonded(BluetoothDevice bluetoothDevice) {
        if(parentSessionEnded()) {
            return;
        }

        final DeviceContext deviceContext = this.deviceContexts.get(bluetoothDevice);
        if(deviceContext == null) {
            return;
        }

        // Covers READING_DEVICE_INFO, TIMED_OUT and ON_WHITELIST. Only contexts that carry a
        // phdInformation, which is set when they reach the whitelist, are removed. Other contexts
        // are left in the map.
        if(!DeviceState.BONDING.equals(deviceContext.state)) {
            // In this case, the device was already fully bonded, and the usual operating mode. Just remove it from the whitelist.
            // This should normally not happen, but might in case another library is also messing with Bluetooth on the phone in question.
            CompanionDeviceManager cdm = (CompanionDeviceManager)this.parentSession.context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
            if (deviceContext.phdInformation != null) {
                removeDevice(deviceContext.phdInformation, cdm);
            }
            return;
        }

        // addDevice starts limboCount at 2, so two unbond events open temporary connections and
        // the third gives up the addition.
        if (deviceContext.limboCount == 0) {
            bailOut(bluetoothDevice, deviceContext);
        } else {
            deviceContext.limboCount--;
            openLimboConnection(bluetoothDevice);
        }
    }

    private void openLimboConnection(BluetoothDevice device) {
        // Short-lived, non-autoconnect connection used to let the Bluetooth link layer resolve the bonding state.
        device.connectGatt(this.parentSession.context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if(parentSessionEnded()) {
                    return;
                }

                final BluetoothDevice bluetoothDevice = gatt.getDevice();
                final DeviceContext deviceContext = WhitelistManager.this.deviceContexts.get(bluetoothDevice);
                if(deviceContext == null) {
                    return;
                }

                if (!DeviceState.BONDING.equals(deviceContext.state) && !DeviceState.TIMED_OUT.equals(deviceContext.state)) {
                    return;
                }

                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // The temporary connection is never stored in the DeviceContext, so it does
                    // not touch the sticky bluetoothGatt. If the link then drops, onReceive sends
                    // ACL_DISCONNECTED to deviceDisconnected, which retries bonding or bails out.
                    WhitelistManager.this.parentSession.taskQueue.postDelayed(gatt::close, 2 * 1000);
                } else if(status != BluetoothGatt.GATT_SUCCESS) {
                    // The error is reported while associationContinuation is still set. bailOut
                    // may then resume and clear it, unless the state is TIMED_OUT.
                    gatt.close();
                    WhitelistManager.this.parentSession.taskQueue.post(() -> {
                        if(WhitelistManager.this.associationContinuation != null) {
                            WhitelistManager.this.associationContinuation.error(DeviceDiscoveryErrorCallback.ErrorCode.BONDING_FAILED, bluetoothDevice.getName());
                        }
                        bailOut(bluetoothDevice, deviceContext);
                    });
                }
            }
        }, BluetoothDevice.TRANSPORT_LE, 0, this.parentSession.taskQueue);
    }

    private void timeoutHandler(BluetoothDevice device) {
        if(parentSessionEnded()) {
            return;
        }

        DeviceContext deviceContext = deviceContexts.get(device);
        if(deviceContext == null) {
            return;
        }

        // Cleared because this task has already run, so finishAssociation will not try to remove
        // it.
        deviceContext.timeoutTask = null;
        if(DeviceState.BONDING.equals(deviceContext.state) || DeviceState.READING_DEVICE_INFO.equals(deviceContext.state)) {
            deviceContext.state = DeviceState.TIMED_OUT;
            // The context stays in the map as TIMED_OUT, so later bond, unbond and disconnect
            // events can still clean it up. addDevice also accepts a new addition for it.
            BtManager.removeDeviceFromSession(device);
            if(this.associationContinuation != null) {
                this.associationContinuation.error(DeviceDiscoveryErrorCallback.ErrorCode.BONDING_TIMEOUT, device.getName());
                resumeScanning();
            }
        }
    }

    private AssociationHandler.AssociationResult associationContinuation = null;

    /**
     * Handler for Bluetooth state changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(parentSessionEnded()) {
            return;
        }

        final BluetoothDevice bluetoothDevice;
        // From TIRAMISU on, the typed overload of getParcelableExtra is used.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
            bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }

        if(bluetoothDevice == null) {
            return;
        }

        if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            DeviceContext deviceContext = this.deviceContexts.get(bluetoothDevice);
            if(deviceContext != null) {
                deviceDisconnected(bluetoothDevice, deviceContext);
            }
        } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as 0. Only a change into BOND_NONE from another state counts
            // as an unbond.
            int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

            if(bondState == BluetoothDevice.BOND_NONE && previousBondState != BluetoothDevice.BOND_NONE) {
                onDeviceUnBonded(bluetoothDevice);
            }
        }
    }

    private void deviceDisconnected(BluetoothDevice bluetoothDevice, DeviceContext deviceContext) {
        // Only additions in progress react to ACL drops. Whitelisted devices are handled through
        // their GATT callbacks.
        if (!DeviceState.BONDING.equals(deviceContext.state) && !DeviceState.TIMED_OUT.equals(deviceContext.state)) {
            return;
        }

        if(DeviceState.BONDING.equals(deviceContext.state)) {
            // While still bonding, a dropped link restarts bonding. The result of createBond is
            // not checked.
            bluetoothDevice.createBond();
        } else {
            bailOut(bluetoothDevice, deviceContext);
        }
    }

    /**
     * Terminates the process of adding a device, by gracefully removing all trace that it was
     * ever there once we have received the signal to do so.
     * @param bluetoothDevice Device whose trail should be erased.
     * @param deviceContext The associated DeviceContext from the deviceContexts map.
     */
    private void bailOut(BluetoothDevice bluetoothDevice, DeviceContext deviceContext) {
        this.deviceContexts.remove(bluetoothDevice);
        finishAssociation(bluetoothDevice, deviceContext);
        // A TIMED_OUT addition has already reported its error and resumed scanning in
        // timeoutHandler, so it is not resumed twice.
        if (!DeviceState.TIMED_OUT.equals(deviceContext.state)) {
            resumeScanning();
        }
    }

    /**
     * Responsible for initiating the DeviceMetadata reading, which works by pretending to be a scan
     * result from another scan, as that code path is the same whether the device is being added
     * or is already on the whitelist.
     * @param bluetoothDevice Where to read the DeviceMetadata from.
     * @param deviceContext The associated DeviceContext from the deviceContexts map.
     */
    private void readPhdInfo(BluetoothDevice bluetoothDevice, DeviceContext deviceContext) {
        if(parentSessionEnded()) {
            return;
        }

        deviceContext.state = DeviceState.READING_DEVICE_INFO;
        // The address is added only while the DeviceMetadata is read, so the advertisement
        // handling acts on this device. mdsUpdated takes it off again.
        BtManager.addDeviceToWhiteList(bluetoothDevice.getAddress());
        // Call AdvertisementHandler as if this were a normal advertisement, to activate the process of reading DeviceMetadata:
        this.parentSession.btManager.getAdvertisementHandler().onScanResult(0, deviceContext.scanResult);
    }

    private void finishAssociation(BluetoothDevice bluetoothDevice, DeviceContext deviceContext) {
        deviceContext.scanResult = null;
        BtManager.removeDeviceFromSession(bluetoothDevice);
        if(deviceContext.timeoutTask != null) {
            this.parentSession.taskQueue.removeCallbacks(deviceContext.timeoutTask);
            deviceContext.timeoutTask = null;
        }
    }

    /**
     * Resumes the delayed scanning (delayed whenever we might be adding a new device).
     */
    private void resumeScanning() {
        if(this.associationContinuation != null) {
            this.associationContinuation.resume();
            this.associationContinuation = null;
        }
    }

    /**
     * Completes adding a device once its DeviceMetadata has been read, by moving it onto the
     * whitelist and notifying the listeners.
     * @param phdInformation Discovered DeviceMetadata in the form of a PhdInformation object.
     */
    void mdsUpdated(PhdInformation phdInformation) {
        BluetoothDevice bluetoothDevice = phdInformation.getBluetoothDevice();
        if(bluetoothDevice == null) {
            return;
        }

        DeviceContext deviceContext = this.deviceContexts.get(bluetoothDevice);
        // Metadata that arrives after a timeout, or for a device that is not being added, is
        // ignored.
        if(deviceContext == null || !DeviceState.READING_DEVICE_INFO.equals(deviceContext.state)) {
            return;
        }

        // The state must change before the update below, so that the update takes the ON_WHITELIST
        // path rather than only being recorded.
        deviceContext.state = DeviceState.ON_WHITELIST;
        deviceContext.phdInformation = phdInformation;

        BtManager.removeDeviceFromWhiteList(bluetoothDevice.getAddress());
        finishAssociation(bluetoothDevice, deviceContext);

        /*
          While it is technically correct to set it to "connected" here, we cheat a bit and use
          the async updates, to avoid having to deal with a ton of race conditions.
         */
        connectionStateUpdate(phdInformation, false);

        // After the update above, connected is always false here, so listeners see the new device
        // as disconnected until an asynchronous update arrives.
        this.parentSession.whitelistListenerHandler.signalPhdAdded(phdInformation, deviceContext.connected);
        resumeScanning();
    }

    void connectionStateUpdate(PhdInformation phd, boolean connected) {
        connectionStateUpdate(phd, connected, 0);
    }

    private void connectionStateUpdate(PhdInformation phdInformation, boolean connected, int bluetoothErrorCode) {
        BluetoothDevice bluetoothDevice = phdInformation.getBluetoothDevice();
        if(bluetoothDevice == null) {
            return;
        }

        DeviceContext deviceContext = this.deviceContexts.get(bluetoothDevice);
        if(deviceContext == null) {
            return;
        }

        /*
          We may receive an update while the device is still being added; in that case the
          connection state is only recorded.
         */
        if(DeviceState.ON_WHITELIST.equals(deviceContext.state)) {
            // 0 is the success code; the public overload always passes 0.
            if(bluetoothErrorCode == 0) {
                connectionStateUpdateSuccess(bluetoothDevice, phdInformation, deviceContext, connected);
            } else {
                connectionStateUpdateFailed(bluetoothDevice, phdInformation, deviceContext, bluetoothErrorCode);
            }
        } else {
            // During an addition, the state is only recorded, with no reconnect and no listener
            // call.
            deviceContext.connected = connected;
        }
    }

    private void connectionStateUpdateSuccess(BluetoothDevice bluetoothDevice, PhdInformation phd, DeviceContext deviceContext, boolean connected) {
        /*
          We may receive multiple async updates; only those that change the tracked state are
          acted upon.
         */
        if (connected && deviceContext.connecting) {
            deviceContext.connected = true;
            deviceContext.connecting = false;

            this.parentSession.whitelistListenerHandler.signalPhdUpdated(phd, true);

        } else if(!connected && deviceContext.connected) {
            deviceContext.connected = false;
            setupStickyConnection(bluetoothDevice, phd, deviceContext);

            this.parentSession.whitelistListenerHandler.signalPhdUpdated(phd, false);

        } else if(!connected && deviceContext.connecting) {
            deviceContext.connecting = false;
            delayedSetupStickyConnection(bluetoothDevice, phd, deviceContext);
        }
    }

    private void connectionStateUpdateFailed(BluetoothDevice bluetoothDevice, PhdInformation phd, DeviceContext deviceContext, int bluetoothErrorCode) {
        // && binds tighter than ||, so this reads (code is neither 19 nor 8) || not connected. An
        // immediate retry happens only when an established connection drops with code 19 or 8;
        // every other failure waits BACKOFF_MILLISECONDS.
        boolean delay = bluetoothErrorCode != 19 && bluetoothErrorCode != 8
                || !deviceContext.connected;

        if(deviceContext.connected) {
            deviceContext.connected = false;
            this.parentSession.whitelistListenerHandler.signalPhdUpdated(phd, false);
        }

        if(delay) {
            delayedSetupStickyConnection(bluetoothDevice, phd, deviceContext);
        } else {
            setupStickyConnection(bluetoothDevice, phd, deviceContext);
        }
    }

    private void delayedSetupStickyConnection(BluetoothDevice bluetoothDevice, PhdInformation phdInformation, DeviceContext deviceContext) {
        // Only the latest backoff is kept in backoffTask, which cleanup cancels. It clears itself
        // before reconnecting.
        deviceContext.backoffTask = () -> {
            deviceContext.backoffTask = null;
            setupStickyConnection(bluetoothDevice, phdInformation, deviceContext);
        };
        this.parentSession.taskQueue.postDelayed(deviceContext.backoffTask, BACKOFF_MILLISECONDS);
    }

    /**
     * This method takes care of some of the logic for auto-establishing and reestablishing connections
     * to devices. When an established connection is lost, it tries again immediately, while a failed
     * connection attempt leads to a back-off, waiting a fixed number of milliseconds before giving
     * it another shot.
     * @param bluetoothDevice Target device.
     * @param phdInformation The PhdInformation for the device, passed on to connection state updates.
     * @param deviceContext Tracks the state of this device - should always be on the whitelist.
     */
    private void setupStickyConnection(BluetoothDevice bluetoothDevice, PhdInformation phdInformation, DeviceContext deviceContext) {
        // Connected devices need no new attempt, and nothing new is started once cleanup has
        // begun.
        if(deviceContext.connected || shuttingDown) {
            return;
        }

        deviceContext.connecting = true;

        // One autoConnect BluetoothGatt is kept per device and reused through connect() on later
        // attempts.
        if(deviceContext.bluetoothGatt == null) {
            deviceContext.bluetoothGatt = bluetoothDevice.connectGatt(this.parentSession.context.getApplicationContext(), true, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // Only successful events and disconnections get through, so an error code
                    // reaches connectionStateUpdate only together with STATE_DISCONNECTED.
                    if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
                        return;
                    }

                    // Posted to taskQueue so that connection state is only changed on the same
                    // queue as the bonding and timeout handlers.
                    WhitelistManager.this.parentSession.taskQueue.post(() -> connectionStateUpdate(phdInformation, newState == BluetoothProfile.STATE_CONNECTED, status));
                }
            });
        } else {
            deviceContext.bluetoothGatt.connect();
        }
    }

    private boolean shuttingDown = false;

    void cleanup() {
        // Set first, so queued callbacks that reach setupStickyConnection after this point return
        // early.
        shuttingDown = true;

        for(Map.Entry<BluetoothDevice, DeviceContext> e: this.deviceContexts.entrySet()) {
            DeviceContext dc = e.getValue();
            if(dc.backoffTask != null) {
                this.parentSession.taskQueue.removeCallbacks(dc.backoffTask);
                dc.backoffTask = null;
            }
            if(dc.bluetoothGatt != null) {
                dc.bluetoothGatt.close();
                dc.bluetoothGatt = null;
            }
        }
    }
}
