/*
 * Keeps Bluetooth connections open for a chosen set of devices and turns what they deliver into
 * metrics for the host. Callers pass a device list through updateSubscriptions, which starts the
 * service. onStartCommand then hands the list to receivedSubscriptions, which compares it with the
 * current set, connects or drops devices, and closes the BtManager once nothing is subscribed.
 * Data arrives through intermediaryCallback. Its handlers post to the main looper, where the
 * static keptMds map holds each device's MDS and unbundled metrics until takeKeptMds drains them.
 * The same main-thread task also forwards the converted metrics to the host.
 */
package dk.jalrolix.phg.device_communication;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lanlalor.btmanager.BtManager;
import com.lanlalor.btmanager.IntermediaryCallback;
import com.lanlalor.btmanager.PhdInformation;
import com.lanlalor.codephg.inter.CompoundEntry;
import com.lanlalor.codephg.inter.EnumEntry;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.NumericEntry;
import com.lanlalor.codephg.inter.PhgFields;

import dk.jalrolix.phg.device_communication.api.DC2HostAPI;
import dk.jalrolix.phg.device_communication.api.Metric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Device communication service managing connections
 */
public class DeviceCommunicationService extends Service {
    private static final String TAG = DeviceCommunicationService.class.getCanonicalName();

    /**
     * Extra field for a list of {@link BluetoothDevice} in intents
     */
    private static final String BLUETOOTH_DEVICES_EXTRA = "BluetoothDevices";

    /**
     * Set by startBtManager and never reset, so it records that a BtManager has been constructed
     * at least once in this process.
     */
    private static boolean phdInfoFileLoaded = false;

    /* Begin - Utility methods */

    /**
     * Initialize the phd info file
     * @param context Context for file access
     */
    public static void ensurePhdInfoFileIsLoaded(Context context) {
        // After the first BtManager has been started, by this method or by a subscription, later
        // calls return at once.
        if (phdInfoFileLoaded) {
            // Already loaded
            return;
        }
        // Start and then close the BT manager
        startBtManager(context).close();
    }

    /**
     * Update the service to keep a set of subscriptions alive
     * @param context The context
     * @param subscriptions The set of subscriptions
     */
    public static void updateSubscriptions(Context context, Set<PhdInformation> subscriptions){
        Intent intent = new Intent(context, DeviceCommunicationService.class);
        // Each subscription is reduced to its BluetoothDevice, and the result is wrapped in an
        // ArrayList because putParcelableArrayListExtra needs that type.
        ArrayList<BluetoothDevice> devices = new ArrayList<>(Arrays.asList(subscriptions.stream().map(PhdInformation::getBluetoothDevice).toArray(BluetoothDevice[]::new)));
        intent.putParcelableArrayListExtra(BLUETOOTH_DEVICES_EXTRA, devices);
        // The list reaches onStartCommand, which creates the service first if it is not running;
        // an empty set leads to every device being dropped.
        context.startService(intent);
    }

    public static void enablePulseOxModalities(boolean instant, boolean fast, boolean slow) {
        // Each flag is inverted before it is stored, so passing true turns filtering off; for
        // example (true, false, false) disables instant filtering and keeps fast and slow
        // filtering on.
        BtManager.setEnableInstantPulseOxDataFiltering(!instant);
        BtManager.setEnableFastModalityFiltering(!fast);
        BtManager.setEnableSlowModalityFiltering(!slow);
    }

    /**
     * Returns a copy of each kept MDS with the metrics received since the last call, which are
     * then dropped. Main thread only.
     */
    static List<MdsIntermediary> takeKeptMds() {
        // Each entry is copied before it is cleared, so the returned copies hold the metrics while
        // the kept MDS starts empty for the next bundle; entries stay in the map, so a device with
        // no new metrics still yields a copy with none.
        List<MdsIntermediary> taken = new ArrayList<>();
        for (MdsIntermediary kept : keptMds.values()) {
            taken.add(new MdsIntermediary(kept));
            kept.clearMetricIntermediaryList();
        }
        return taken;
    }

    /**
     * Copies the MDS without its metrics: the Bluetooth side adds each metric to it, and only the
     * metrics it delivers are kept.
     */
    private static MdsIntermediary withoutMetrics(MdsIntermediary mds) {
        // Relies on clearMetricIntermediaryList returning the MDS it cleared, so the copy is both
        // emptied and returned in one expression.
        return new MdsIntermediary(mds).clearMetricIntermediaryList();
    }

    private static String deviceKey(MdsIntermediary mds) {
        // A device that reconnects with the same system id and address maps to the same key, which
        // lets a reconnect take over that device's kept metrics.
        return mds.getSystemId() + "." + mds.getBluetoothAddress();
    }

    /* End - Utility methods */

    /* Begin - Fields */

    private static final AtomicInteger measurementCounter = new AtomicInteger(1);
    /**
     * Each device's MDS with the metrics for the next bundle, by system id and address.
     */
    private static final Map<String, MdsIntermediary> keptMds = new HashMap<>();
    /**
     * Read on every use rather than once, so it sees the API that the controller's initialize sets
     * up, even when that happens after this service is created.
     */
    private Supplier<DC2HostAPI> dc2hostAPI = () -> DeviceCommunicationController.shared.dc2hostAPI;

    // state
    private final Set<PhdInformation> currentSubscriptions = new HashSet<>();

    // Bluetooth
    private BtManager btManager;
    private final IntermediaryCallback intermediaryCallback = new IntermediaryCallback() {

        // Every change to keptMds runs as a task on this main-looper handler, which keeps the
        // plain HashMap to one thread and keeps the MDS and metric callbacks in the order they
        // were posted.
        private final Handler taskQueue = new Handler(Looper.getMainLooper());

        @Override
        public void onReceiveMdsIntermediary(MdsIntermediary mdsIntermediary) {
            // Copied on the delivering thread, which is the one that adds metrics to it.
            MdsIntermediary kept = withoutMetrics(mdsIntermediary);
            // A reconnect's MDS takes over the metrics not yet bundled.
            taskQueue.post(() -> keptMds.merge(deviceKey(kept), kept, (old, mds) -> {
                // If the key is already present, the old metrics are appended to the new MDS,
                // which replaces the old one; for example, an old entry with 3 unbundled metrics
                // yields a new MDS carrying those 3.
                old.getMetricIntermediaryList().forEach(mds::addMetricIntermediary);
                return mds;
            }));
        }

        @Override
        public void onReceiveMetricIntermediaries(List<MetricIntermediary> metricIntermediaries, MdsIntermediary mdsIntermediary) {
            // The posted task runs later, so it works on a snapshot of the list as it was
            // delivered.
            List<MetricIntermediary> metricsCopy = new ArrayList<>(metricIntermediaries);
            taskQueue.post(() -> handleMetricIntermediaries(metricsCopy, mdsIntermediary));
        }

        @Override
        public void onDisconnect(MdsIntermediary mdsIntermediary) {
            String modelNumber = mdsIntermediary.getModelNumber();
            Log.i(TAG, "Disconnected " + (modelNumber != null ? modelNumber : "unknown"));
        }

        private void handleMetricIntermediaries(List<MetricIntermediary> metricIntermediaries, MdsIntermediary mdsIntermediary){
            // Creates the device's entry when metrics arrive for a key that has no MDS kept yet,
            // so no metric is lost from the next bundle.
            MdsIntermediary kept = keptMds.computeIfAbsent(deviceKey(mdsIntermediary), key -> withoutMetrics(mdsIntermediary));
            metricIntermediaries.forEach(kept::addMetricIntermediary);
            List<Metric> metrics = new LinkedList<>();
            for(MetricIntermediary metricIntermediary : metricIntermediaries){
                // The counter is shared by all instances, starts at 1 and is consumed for every
                // metric, including ones skipped below, so forwarded ids can have gaps.
                String id = String.valueOf(measurementCounter.getAndIncrement());
                int type = (int)metricIntermediary.getMeasurementTypeCode();
                int[] supplementalTypes = metricIntermediary.getSupplementalTypesNomenclatures().stream().mapToInt(x -> x.intValue()).toArray();
                // The host receives null rather than an empty array when there are no supplemental
                // types.
                if(supplementalTypes.length == 0){
                    supplementalTypes = null;
                }
                // -1 stands for no measurement status.
                int status = -1;
                if(metricIntermediary.isHasMeasurementStatus()){
                    status = metricIntermediary.getMeasurementStatus();
                }
                String timeAtSensor = null;
                if(metricIntermediary.getAgentTimeStamp() != null){
                    timeAtSensor = metricIntermediary.getAgentTimeStamp().getFhirString();
                }
                String timeStamp = metricIntermediary.getTimeOfMeasurementReception().getFhirString();
                if(metricIntermediary.isNumeric()){
                    NumericEntry numericEntry = metricIntermediary.getNumericEntry();
                    metrics.add(new Metric.Numeric(id, type, supplementalTypes, timeAtSensor, timeStamp, status, numericEntry.getValue().toPcd01String(), (int)numericEntry.getUnitCode32()));
                } else if (metricIntermediary.isCompoundNumeric()) {
                    List<CompoundEntry> entries = metricIntermediary.getCompoundEntries();
                    metrics.add(new Metric.CompoundNumeric(id, type, supplementalTypes, timeAtSensor, timeStamp, status,
                            entries.stream()
                                    .map(entry -> new Metric.Component((int)entry.getType(), entry.getValue().toPcd01String(), (int)entry.getUnitCode32()))
                                    .collect(Collectors.toList())));
                } else if (metricIntermediary.isEnumeration() && (metricIntermediary.getEnumEntry().isBits16Enum() || metricIntermediary.getEnumEntry().isBits32Enum())) {
                    EnumEntry enumEntry = metricIntermediary.getEnumEntry();
                    metrics.add(new Metric.EnumBits(id, type, supplementalTypes, timeAtSensor, timeStamp, status, enumEntry.getBitsEnum(), enumEntry.isBits32Enum()));
                }
            }
            // No host call is made when none of the delivered metrics could be converted.
            if(metrics.isEmpty()){
                return;
            }
            Log.i(TAG, "Forwarding " + metrics.size() + " metrics to the host.");
            dc2hostAPI.get().metricsReceived(mdsIntermediary.getSystemId(), metrics);
        }

    };

    /* End - Fields state */

    /* Begin - Service life cycle */

    @Override
    public void onCreate() {
        super.onCreate();
        onCreateImpl();
    }

    private void onCreateImpl() {
        BtManager.setPhgFields(createPhgFields());
        BtManager.setIntermediaryCallback(intermediaryCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            if(intent.hasExtra(BLUETOOTH_DEVICES_EXTRA)){
                // From API 33 the typed getter is used; older versions fall back to the untyped
                // one.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    ArrayList<BluetoothDevice> devices =
                            intent.getParcelableArrayListExtra(BLUETOOTH_DEVICES_EXTRA, BluetoothDevice.class);
                    if(devices != null) {
                        receivedSubscriptions(devices);
                    }
                } else {
                    //noinspection deprecation
                    ArrayList<BluetoothDevice> devices =
                            intent.getParcelableArrayListExtra(BLUETOOTH_DEVICES_EXTRA);
                    if(devices != null) {
                        receivedSubscriptions(devices);
                    }
                }
            }
        }
        // With no subscriptions left the service stops for this start id and is not restarted;
        // otherwise START_REDELIVER_INTENT lets the last intent be delivered again after a
        // restart, restoring the device list.
        if(currentSubscriptions.isEmpty()){
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onDestroyImpl();
    }

    private void onDestroyImpl() {
        // Passing an empty list drops every current subscription and closes the BtManager before
        // the callback and fields are cleared.
        receivedSubscriptions(new LinkedList<>());
        BtManager.setIntermediaryCallback(null);
        BtManager.setPhgFields(null);
    }

    private void receivedSubscriptions(List<BluetoothDevice> subscriptions){
        // When both the request and the current set are empty, this returns without starting a
        // BtManager.
        if(!subscriptions.isEmpty() || !currentSubscriptions.isEmpty()){
            if(btManager == null){
                btManager = startBtManager(this);
            }
            // Requested devices that BtManager does not list as known are left out without notice.
            Set<PhdInformation> newSubscriptionCandidates = BtManager.getKnownDevices().stream().filter(phdInfo -> subscriptions.contains(phdInfo.getBluetoothDevice())).collect(Collectors.toSet());
            // Make newSubscriptionCandidates a white list for the connections we are about to make.
            BtManager.setWhiteList(newSubscriptionCandidates.stream()
                    .map(device -> device.getBluetoothDevice().getAddress())
                    .collect(Collectors.toList()));
            // add the new subscriptions
            for (PhdInformation newDevice : newSubscriptionCandidates) {
                // Only devices that are not yet subscribed get a connect call, so existing
                // connections are left as they are.
                if(!currentSubscriptions.contains(newDevice)){
                    currentSubscriptions.add(newDevice);
                    btManager.connectToDeviceFromDiscovery(newDevice.getBluetoothDevice(), newDevice);
                }
            }
            // remove unsubscriptions
            for (Iterator<PhdInformation> iterator = currentSubscriptions.iterator(); iterator.hasNext(); ) {
                PhdInformation currentDevice = iterator.next();
                if(!newSubscriptionCandidates.contains(currentDevice)){
                    // Removing through the iterator keeps the loop valid while entries are taken
                    // out of the set it walks.
                    iterator.remove();
                    BtManager.removeDeviceFromSession(currentDevice.getBluetoothDevice());
                }
            }
            if(currentSubscriptions.isEmpty()){
                // The manager is closed and cleared, so the next non-empty request starts a fresh
                // one.
                btManager.close();
                btManager = null;
            }
        }
    }

    /* End - Service life cycle */

    /* Special abstractions */

    private PhgFields createPhgFields(){
        return new PhgFields(0L);
    }

    private static BtManager startBtManager(Context context){
        // The scanner is turned off before the manager is built, and the load flag is set so that
        // ensurePhdInfoFileIsLoaded skips later calls.
        BtManager.setScannerEnabled(false);
        BtManager newService = new BtManager(context, false, false, true);
        phdInfoFileLoaded = true;
        return newService;
    }

    /* End - Special abstractions */

    /* Begin - Binding life cycle (binding is not supported) */

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service works only through startService calls.
        return null;
    }

    /* End - Binding life cycle */
}
