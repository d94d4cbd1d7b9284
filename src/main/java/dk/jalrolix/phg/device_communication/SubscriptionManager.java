/*
 * Keeps the host's subscriptions as a set of device specializations and a set of device ids, and
 * turns them into the set of whitelisted devices handed to DeviceCommunicationService. Each
 * subscribe or unsubscribe call wraps its set change in a Runnable and sends it through three
 * steps. First a permission check runs. Then the current sets are snapshotted, the change is
 * applied and the sets are resolved against the whitelist. Finally, when anything matches, a
 * second guard call must bring Bluetooth up before the service is updated. A failure after the
 * change restores the snapshot and is reported through the callback. getAvailableDevices reads the
 * same whitelist and turns each entry into a Device.
 */
package dk.jalrolix.phg.device_communication;

import android.content.Context;
import android.util.Log;

import com.lanlalor.btmanager.PhdInformation;

import dk.jalrolix.phg.device_communication.api.Callback;
import dk.jalrolix.phg.device_communication.api.Device;
import dk.jalrolix.phg.device_communication.api.ErrorCodes;
import dk.jalrolix.phg.device_communication.api.NumberedException;
import dk.jalrolix.phg.device_communication.manager.DeviceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class SubscriptionManager {
    private static final String TAG = SubscriptionManager.class.getCanonicalName();

    private final Supplier<Context> applicationContextSupplier;
    private final Supplier<BluetoothGuard> bluetoothGuardSupplier;
    /**
     * Specializations are kept as int. Values above Integer.MAX_VALUE arrive wrapped to negative
     * numbers and are widened back with Integer.toUnsignedLong when matched. These fields are not
     * final because a failed update replaces them with the snapshots.
     */
    private Set<Integer> subscribedTypes = new HashSet<Integer>();
    private Set<String> subscribedDevices = new HashSet<String>();

    SubscriptionManager(Supplier<Context> applicationContextSupplier,
            Supplier<BluetoothGuard> bluetoothGuardSupplier) {
        this.applicationContextSupplier = applicationContextSupplier;
        this.bluetoothGuardSupplier = bluetoothGuardSupplier;
    }

    /**
     * Because the change is a set add or remove, subscribing twice or unsubscribing an absent
     * entry changes nothing, but it still refreshes the service and reports success.
     */
    void subscribeDeviceType(int specialization, final Callback<Void> callback) {
        updateSubscriptions(() -> this.subscribedTypes.add(specialization), callback);
    }

    void unsubscribeDeviceType(int specialization, final Callback<Void> callback) {
        updateSubscriptions(() -> this.subscribedTypes.remove(specialization), callback);
    }

    void subscribeDevice(String persistentDeviceId, final Callback<Void> callback) {
        updateSubscriptions(() -> this.subscribedDevices.add(persistentDeviceId), callback);
    }

    void unsubscribeDevice(String persistentDeviceId, final Callback<Void> callback) {
        updateSubscriptions(() -> this.subscribedDevices.remove(persistentDeviceId), callback);
    }

    void getAvailableDevices(Device prototypeDevice, boolean linked, boolean connected, boolean connectable, final Callback<Set<Device>> callback) {
        // The guard's Boolean is read as whether Bluetooth permission was granted, and null counts
        // as denied.
        this.bluetoothGuardSupplier.get().bluetoothLEGuard(false, permissionGranted -> {
            if (permissionGranted != null && permissionGranted) {
                // Only listing all linked devices is supported
                if(prototypeDevice != null || !linked || connected || connectable) {
                    // The only accepted request is a null prototype with linked true and connected
                    // and connectable both false. Any other combination is rejected before the
                    // whitelist is read.
                    Log.e(TAG, "getAvailableDevices(): Search request is currently unsupported");
                    callback.error(new NumberedException.UnsupportedOperation("Search request is currently unsupported"));
                    return;
                }
                // Each whitelist entry becomes a Device whose id is its system id. Specializations
                // come back as long values and are narrowed to int, so 4294967295 becomes -1,
                // which Device.toJson widens back to 4294967295.
                callback.success(this.getWhitelist().stream()
                    .map(x -> new Device(x.getSystemId(), x.getName(), x.getManufacturer(), x.getModelNumber(), x.getSerialNumber(), x.getSpecializations().stream().mapToInt(y -> (int) y.getSpecialization()).toArray()))
                    .collect(Collectors.toSet()));
            } else {
                Log.e(TAG, "No Bluetooth permissions when loading whitelist");
                callback.error(new NumberedException.BluetoothPermissionNotGranted("No Bluetooth permissions when loading whitelist"));
            }
        });
    }

    /**
     * The whitelist is read on each use, so devices added or removed in the device setup are seen.
     * The phd info file has to be loaded before DeviceManager reads the whitelist.
     */
    private Set<PhdInformation> getWhitelist() {
        Context applicationContext = this.applicationContextSupplier.get();
        DeviceCommunicationService.ensurePhdInfoFileIsLoaded(applicationContext);
        return DeviceManager.getWhitelist(applicationContext);
    }

    private void updateSubscriptions(Runnable change, final Callback<Void> callback) {
        this.bluetoothGuardSupplier.get().bluetoothLEGuard(false, permissionGranted -> {
            if (permissionGranted != null && permissionGranted) {
                updateSubscriptionsWithBluetoothPermissions(change, callback);
            } else {
                Log.e(TAG, "No Bluetooth permissions when updating subscriptions");
                callback.error(new NumberedException.BluetoothPermissionNotGranted("No Bluetooth permissions when updating subscriptions"));
            }
        });
    }

    private void updateSubscriptionsWithBluetoothPermissions(Runnable change, final Callback<Void> callback) {
        // These are copies taken before the change runs, so the prior subscriptions can be put
        // back when Bluetooth cannot be turned on or the service update fails.
        Set<Integer> oldSubscribedTypes = new HashSet<Integer>(this.subscribedTypes);
        Set<String> oldSubscribedDevices = new HashSet<String>(this.subscribedDevices);
        change.run();
        Set<PhdInformation> phdInfoToSubscribe = new HashSet<PhdInformation>();
        // An entry matches when any of its specializations equals the subscribed value read as
        // unsigned, so a stored int of -1 matches specialization 4294967295. The whitelist is
        // loaded again for each subscribed type and once more for the id pass.
        for (Integer specialization : this.subscribedTypes) {
            phdInfoToSubscribe.addAll(this.getWhitelist().stream().filter(phdInfo -> phdInfo.getSpecializations().stream().anyMatch(sp -> sp.getSpecialization() == Integer.toUnsignedLong(specialization))).collect(Collectors.toSet()));
        }
        // Device subscriptions match on system id, which is the same value getAvailableDevices
        // reports as persistentDeviceId.
        phdInfoToSubscribe.addAll(this.getWhitelist().stream().filter(phdInfo -> this.subscribedDevices.contains(phdInfo.getSystemId())).collect(Collectors.toSet()));

        // When nothing matches, Bluetooth is not requested, but the service still receives the
        // empty set, so removing the last subscription is passed on.
        if (!phdInfoToSubscribe.isEmpty()) {
            // Here the guard is called with true, and a false or null result is reported as
            // Bluetooth not being turned on, after the snapshots are restored.
            this.bluetoothGuardSupplier.get().bluetoothLEGuard(true, entered -> {
                if (entered != null && entered) {
                    updateSubscriptionsWithBluetoothOn(phdInfoToSubscribe, oldSubscribedTypes, oldSubscribedDevices, callback);
                } else {
                    this.subscribedTypes = oldSubscribedTypes;
                    this.subscribedDevices = oldSubscribedDevices;
                    Log.e(TAG, "Bluetooth could not be turned on");
                    callback.error(new NumberedException.BluetoothTurnedOff("Bluetooth could not be turned on"));
                }
            });
        } else {
            updateSubscriptionsWithBluetoothOn(phdInfoToSubscribe, oldSubscribedTypes, oldSubscribedDevices, callback);
        }
    }

    private void updateSubscriptionsWithBluetoothOn(Set<PhdInformation> phdInfoToSubscribe, Set<Integer> oldSubscribedTypes, Set<String> oldSubscribedDevices, final Callback<Void> callback) {
        try {
            // The service is given the full resolved set each time, not just the change, and
            // success is reported only after it returns.
            DeviceCommunicationService.updateSubscriptions(this.applicationContextSupplier.get(), phdInfoToSubscribe);
            callback.success(null);
        } catch (IllegalStateException e) {
            this.subscribedTypes = oldSubscribedTypes;
            this.subscribedDevices = oldSubscribedDevices;
            Log.e(TAG, "Attempt to start background service not allowed when the app is in the background");
            callback.error(ErrorCodes.UNKNOWN.value, "Attempt to start background service not allowed when the app is in the background");
        }
    }
}
