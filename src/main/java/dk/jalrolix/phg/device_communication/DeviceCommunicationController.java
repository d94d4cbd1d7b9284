package dk.jalrolix.phg.device_communication;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.room.Room;

import com.lanlalor.codephg.audit.AuditService;
import com.lanlalor.codephg.client.CapabilityExchangeClient;
import com.lanlalor.codephg.client.FhirUploadService;
import com.lanlalor.codephg.client.OAuthCredentials;
import com.lanlalor.codephg.inter.DuplicateFilterService;
import com.lanlalor.codephg.inter.FhirBundleCreator;
import com.lanlalor.codephg.inter.FhirSendPackage;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.patient.ActivePatientMapper;
import com.lanlalor.codephg.patient.PatientIdentity;
import com.lanlalor.codephg.patient.PatientIdentityService;
import com.lanlalor.codephg.queue.FhirDatabase;
import com.lanlalor.codephg.queue.FhirStore;

import dk.jalrolix.phg.device_communication.api.Callback;
import dk.jalrolix.phg.device_communication.api.DC2HostAPI;
import dk.jalrolix.phg.device_communication.api.DCMessageDispatcher;
import dk.jalrolix.phg.device_communication.api.Device;
import dk.jalrolix.phg.device_communication.api.Host2DCAPI;
import dk.jalrolix.phg.device_communication.manager.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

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
     * Log tag of the FHIR audit events
     */
    static final String AUDIT_TAG = "FhirAudit";

    /**
     * FHIR server base URL, from the settings
     */
    private String fhirBaseUrl;

    /**
     * The upload queue's database
     */
    private FhirDatabase fhirDatabase;

    private FhirBundleCreator fhirBundleCreator;

    private FhirUploadService fhirUploadService;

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
        initializeFhir();
        return host2dcHandler;
    }

    /**
     * Builds the FHIR bundle creation and upload from the assets' fhir_settings.json, and stops
     * an earlier upload service.
     */
    private void initializeFhir() {
        if (fhirUploadService != null) {
            fhirUploadService.shutdown();
            fhirDatabase.close();
        }
        try (InputStream in = applicationContext.getAssets().open("fhir_settings.json")) {
            JSONObject settings = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            // The system property kol.endpoints points the server at a local one, as in KOLApplication.
            String endpoints = System.getProperty("kol.endpoints");
            fhirBaseUrl = settings.getString("baseUrl");
            if (endpoints != null) {
                fhirBaseUrl = fhirBaseUrl.replaceFirst("https://", endpoints + "/");
            }
            // Without a patient in the settings, bundles are made for the unknown patient.
            JSONObject patient = settings.optJSONObject("patient");
            PatientIdentity activePatient = patient == null ? null : new PatientIdentity(new PatientIdentity.Identifier(
                    patient.getString("institutionId"), patient.getString("institutionIdType"), patient.getString("patientId")), null, null);
            AuditService auditService = event -> Log.i(AUDIT_TAG, event.toString());
            DuplicateFilterService duplicateFilterService = new DuplicateFilterService(new File(applicationContext.getFilesDir(), "duplicate_filters.json"));
            fhirBundleCreator = new FhirBundleCreator(duplicateFilterService,
                    new PatientIdentityService(new HashSet<>(), new ActivePatientMapper(activePatient)), auditService);
            fhirDatabase = Room.databaseBuilder(applicationContext, FhirDatabase.class, "fhir_queue").build();
            fhirUploadService = new FhirUploadService(new CapabilityExchangeClient(), new FhirStore(fhirDatabase), auditService, duplicateFilterService);
            String clientId = settings.getString("clientId");
            String clientSecret = settings.getString("clientSecret");
            fhirUploadService.configure(fhirBaseUrl, new OAuthCredentials() {
                @Override
                public String getClientId() {
                    return clientId;
                }

                @Override
                public String getClientSecret() {
                    return clientSecret;
                }

                @Override
                public String getBody() {
                    return "grant_type=client_credentials";
                }
            });
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read fhir_settings.json", e);
        }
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

        /**
         * Drops the metrics received since the last bundle
         * @param callback Callback for request completion
         */
        @Override
        public void deleteMetric(Callback<Void> callback) {
            taskQueue.post(() -> {
                DeviceCommunicationService.takeKeptMds();
                callback.success(null);
            });
        }

        /**
         * Queues bundles of the metrics received since the last bundle for upload
         * @param callback Callback for request completion, once the bundles are queued
         */
        @Override
        public void generateFhirBundle(Callback<Void> callback) {
            taskQueue.post(() -> {
                List<MdsIntermediary> kept = DeviceCommunicationService.takeKeptMds();
                // Room refuses queries on the main thread.
                fhirDatabase.getQueryExecutor().execute(() -> {
                    for (MdsIntermediary mds : kept) {
                        for (FhirSendPackage bundle : fhirBundleCreator.createFhirBundleForFhirServer(mds, fhirBaseUrl, null)) {
                            fhirUploadService.queueForUpload(bundle.getBundle(), bundle.getMeasurementIds(), bundle.getDuplicateFilter().getFilterIdentifier());
                        }
                    }
                    taskQueue.post(() -> callback.success(null));
                });
            });
        }
    }
}
