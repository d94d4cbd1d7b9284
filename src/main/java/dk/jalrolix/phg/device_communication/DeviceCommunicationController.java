package dk.jalrolix.phg.device_communication;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import dk.jalrolix.phg.device_communication.api.Callback;
import dk.jalrolix.phg.device_communication.api.DC2HostAPI;
import dk.jalrolix.phg.device_communication.api.DCMessageDispatcher;
import dk.jalrolix.phg.device_communication.api.Device;
import dk.jalrolix.phg.device_communication.api.Host2DCAPI;
import dk.jalrolix.phg.device_communication.manager.DeviceManager;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Input/output controller to initiate and terminate device communication
 */
@SuppressWarnings("unused")
public class DeviceCommunicationController {

    /**
     * The single globally used {@link DeviceCommunicationController}
     */
    public static final DeviceCommunicationController shared = new DeviceCommunicationController();

    /**
     * Handler of messages from the host
     */
    private final Consumer<String> host2dcHandler;

    /**
     * Manager of the {@link DeviceCommunicationService} subscriptions
     */
    private final SubscriptionManager subscriptionManager;

    /**
     * The application context
     */
    private Context applicationContext;

    /**
     * Guard for Bluetooth state
     */
    private BluetoothGuard bluetoothGuard;

    /**
     * DC to host communication API
     */
    DC2HostAPI dc2hostAPI;

    /**
     * DC to host message dispatcher
     */
    private DCMessageDispatcher messageDispatcher;

    /**
     * Private constructor of device communication controller for use as singleton shared instance
     */
    private DeviceCommunicationController(){
        dispatcher = new Dispatcher();
        // messageDispatcher is read on each message, so the handler uses whichever dispatcher the
        // latest initialize installed.
        host2dcHandler = message -> messageDispatcher.receiveFromHost(message, dispatcher);
        // Suppliers are passed because the context and guard are only set in initialize, after
        // this shared instance is built.
        subscriptionManager = new SubscriptionManager(this::getApplicationContext, this::getBluetoothGuard);
    }

    /**
     * Initializes the {@link DeviceCommunicationController} with an application context and a
     * message transmitter
     * @param context The application context
     * @param dc2hostTransmitter The message transmitted
     * @return The host to DC message handler to transmit to the DC to DC function
     */
    public Consumer<String> initialize(Context context, Consumer<String> dc2hostTransmitter){
        // Only the application context is kept, so the passed Activity or Service is not retained.
        applicationContext = context.getApplicationContext();
        messageDispatcher = new DCMessageDispatcher(dc2hostTransmitter);
        dc2hostAPI = new DC2HostAPI(messageDispatcher);
        // Each call creates a fresh guard. Lifecycle callbacks registered from an earlier guard
        // keep feeding that old instance, so register getActivityLifecycleCallbacks() after
        // initialize.
        bluetoothGuard = new BluetoothGuard(applicationContext);
        return host2dcHandler;
    }

    /**
     * @return The bluetooth guard's {@link Application.ActivityLifecycleCallbacks}
     */
    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        // The field is read once, so the null check and the use see the same guard.
        BluetoothGuard bluetoothGuard = this.bluetoothGuard;
        if(bluetoothGuard == null){
            throw new IllegalStateException("DeviceCommunicationController was never initialized");
        }
        return bluetoothGuard.getActivityLifecycleCallbacks();
    }

    /**
     * @param activity The {@link ComponentActivity} making the call
     * @return A {@link DeviceManager} to which UI components can be attached
     */
    public DeviceManager getDeviceManager(@NonNull ComponentActivity activity){
        return new DeviceManager(activity, bluetoothGuard);
    }

    /**
     * Enables access to the {@link DeviceCommunicationController DC}
     * @param callback Callback for checked whether access is given
     */
    public void startDeviceManagerSession(Consumer<Boolean> callback){
        BluetoothGuard bluetoothGuard = this.bluetoothGuard;
        if(bluetoothGuard == null){
            throw new IllegalStateException("DeviceCommunicationController was never initialized");
        }
        // false requests only the permission check. The transceiver may still be off when the
        // session begins.
        bluetoothGuard.bluetoothLEGuard(false, res -> {
            if(res != null && res){
                // The session is started only after the permission is confirmed.
                DeviceManager.beginSessionIfNotStarted(applicationContext);
                callback.accept(true);
            } else {
                callback.accept(false);
            }
        });
    }

    /**
     * Ends a session of using the device manager, see
     * {@link #startDeviceManagerSession(Consumer)}
     */
    public void endDeviceManagerSession(){
        DeviceManager.endSession();
    }

    private Context getApplicationContext() {
        return applicationContext;
    }

    private BluetoothGuard getBluetoothGuard() {
        return bluetoothGuard;
    }

    // Dispatcher //////////////////////////////////////////////////////////////////////////////////

    /**
     * The dispatcher implementation
     */
    private final Dispatcher dispatcher;

    /**
     * Dispatcher to handle host to DC input through DC to DC function
     */
    private class Dispatcher implements Host2DCAPI {

        /**
         * {@link Handler} for handling tasks
         */
        private final Handler taskQueue = new Handler(Looper.getMainLooper());

        /**
         * Subscribe a new type of device
         * @param deviceTypeId Device type to subscribe
         * @param callback Callback for request completion
         */
        @Override
        public void subscribeDeviceType(int deviceTypeId, Callback<Void> callback) {
            // Each request is posted to the main looper, so subscription changes run on the main
            // thread in arrival order. The call returns before the work is done.
            taskQueue.post(() -> subscriptionManager.subscribeDeviceType(deviceTypeId, callback));
        }

        /**
         * Unsubscribe a type of devices
         * @param deviceTypeId Device type to unsubscribe
         * @param callback Callback for request completion
         */
        @Override
        public void unsubscribeDeviceType(int deviceTypeId, Callback<Void> callback) {
            taskQueue.post(() -> subscriptionManager.unsubscribeDeviceType(deviceTypeId, callback));
        }

        /**
         * Subscribe a particular device
         * @param deviceSystemId Device to subscribe to
         * @param callback Callback for request completion
         */
        @Override
        public void subscribeDevice(String deviceSystemId, Callback<Void> callback) {
            taskQueue.post(() -> subscriptionManager.subscribeDevice(deviceSystemId, callback));
        }

        /**
         * Unsubscribe a device
         * @param deviceSystemId Device to unsubscribe from
         * @param callback Callback for request completion
         */
        @Override
        public void unsubscribeDevice(String deviceSystemId, Callback<Void> callback) {
            taskQueue.post(() -> subscriptionManager.unsubscribeDevice(deviceSystemId, callback));
        }

        /**
         * Tell the DC2 service what data to filter
         * @param instantOff True to disable filtering of instant data, false to enable it
         * @param fastOff True to disable filtering of fast modality data, false to enable it
         * @param slowOff True to disable filtering of slow modality data, false to enable it
         * @param callback Callback for request completion
         */
        @Override
        public void enablePulseOxModalities(boolean instantOff, boolean fastOff, boolean slowOff, Callback<Void> callback) {
            // The flags are passed straight through. The service negates them into the filtering
            // settings, so true turns filtering off.
            taskQueue.post(() -> {
                DeviceCommunicationService.enablePulseOxModalities(instantOff, fastOff, slowOff);
                // Success is reported after the settings are applied on the main thread.
                callback.success(null);
            });
        }

        /**
         * Get the devices available to connect/disconnect
         * @param device The specific device to get or null for all devices
         * @param showConnected Whether to show connected (true) or not (false)
         * @param showNotReady Whether to show not ready (true) or not (false)
         * @param showOutOfRange Whether to show out of range (true) or not (false)
         * @param callback The callback to notify of all available matched devices
         */
        @Override
        public void getAvailableDevices(Device device, boolean showConnected, boolean showNotReady, boolean showOutOfRange, Callback<Set<Device>> callback) {
            taskQueue.post(() -> subscriptionManager.getAvailableDevices(device, showConnected, showNotReady, showOutOfRange, callback));
        }

        @Override
        public void deleteMetric(Callback<Void> callback) {

        }

        @Override
        public void generateFhirBundle(Callback<Void> callback) {

        }
    }
}
