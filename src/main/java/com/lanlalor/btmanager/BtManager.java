package com.lanlalor.btmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.lanlalor.codephg.inter.PhgFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bluetooth manager for android devices. This class will setup scanning for a number of devices.
 */
public final class BtManager {

    private static final String TAG = "com.lanlalor.btmanager.BtManager";

    /**
     * Describes the parameters of a bluetooth scan
     */
    public enum BtleScanMode {
        TURBO_SCAN, MEDIUM_SCAN, LOW_SCAN;
    }

    /**
     * Default of 60, handed to the ProprietaryDriverMonitor when initialize() runs.
     */
    private static         int                  propCheckRetryTime = 60;
    /**
     * Shared lock for static state changed through this class; unpairDevice and removeDevice both
     * take it.
     */
    final static           Object               staticLock         = new Object();
    private static         BluetoothAdapter     bluetoothAdapter;
    private                boolean              supportHdp, supportSpp, supportBTLE;
    private                List<ScanFilter>     scanFilters        = new ArrayList<>();
    private                BtBroadcastReceiver  btBroadcastReceiver = null;
    private                Context              context;
    private                BtScanner            btScanner = null;
    private                ProprietaryDriverMonitor proprietaryDriverMonitor;

    /**
     * BtManager helps manage android bluetooth connections.
     * @param context the context calling this method.
     * @param supportHdp set to false if you never want to check for HDP devices
     * @param supportSpp set to false if you never want to check for legacy devices
     * @param supportBtle set to false if you never want to check for BTLE devices
     * @throws IllegalArgumentException if BT is not supported
     * @throws IllegalArgumentException if HDP, SPP and BTLE are all turned off
     */
    public BtManager(Context context, boolean supportHdp, boolean supportSpp, boolean supportBtle)
            throws IllegalArgumentException {
        // The adapter is static and shared by all instances. It is fetched only while null, so a
        // value set through setBluetoothAdpater survives later constructors.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            throw new IllegalArgumentException("Bluetooth not supported on this device");
        }
        // AndroidBtStatics gets the same adapter here and nowhere else in this class, so resetting
        // one side does not change the other.
        AndroidBtStatics.bluetoothAdapter = bluetoothAdapter;

        // Checked after the adapter, so a device without Bluetooth reports that error even when
        // all three transports are off.
        if (!supportHdp && !supportSpp && !supportBtle){
            throw new IllegalArgumentException("Nothing to do. Hdp, Spp, and Btle are all turned off.");
        }
        this.context = context;
        this.supportHdp = supportHdp;
        this.supportSpp = supportSpp;
        this.supportBTLE = supportBtle;

        // The known-device list is loaded before the receiver is registered and initialize()
        // starts threads. The file name must match the one used when saving in shutdownThreads().
        AndroidBtStatics.setPhdInformationList(AndroidBtStatics.getPhdInfoListFromFile(context,
                "phdInfoFile"));

        registerBroadcastReceiver(context);
        initialize();
    }

    /**
     * Resets the {@link BluetoothAdapter} held by {@link AndroidBtStatics}.
     */
    public static void resetBtAdapter(){
        // Only the adapter held by AndroidBtStatics is reset; the static adapter field of this
        // class keeps its value.
        AndroidBtStatics.resetBluetoothAdapter(true);
    }

    /**
     * Hands a device found during discovery to the manager. BTLE devices are passed to the
     * advertisement handler as known devices.
     * @param device the discovered {@link BluetoothDevice}
     * @param phdInformation the {@link PhdInformation} belonging to {@code device}
     * @throws IllegalArgumentException if the transport of the PHD is BTLE or SPP and that transport is not supported
     */
    public void connectToDeviceFromDiscovery(BluetoothDevice device, PhdInformation phdInformation)
            throws IllegalArgumentException {
        if(phdInformation.getTransport() == PhdInformation.Transport.BTLE){
            if(!supportBTLE) {
                throw new IllegalArgumentException("PHD is BTLE and BTLE is not supported");
            }
            // btScanner is null after close(), so this branch must not run once the manager is
            // closed.
            btScanner.getAdvertisementHandler().handleKnownDevice(device, phdInformation);

        } else if (phdInformation.getTransport() == PhdInformation.Transport.SPP){
            if(!supportSpp){
                throw new IllegalArgumentException("SPP is not supported");
            }

        }
    }

    /**
     * Closes the manager: shuts down its threads and unregisters the broadcast receiver.
     */
    public void close(){
        shutdownThreads();
        if(btBroadcastReceiver != null){
            context.unregisterReceiver(btBroadcastReceiver);
        }
        // Clearing the field makes a second close() skip unregisterReceiver, which throws
        // IllegalArgumentException for a receiver that is no longer registered.
        btBroadcastReceiver = null;
    }

    /**
     * Returns the handler of the current scanner, so it fails once close() has cleared the
     * scanner.
     */
    public ScanCallback getAdvertisementHandler(){
        return btScanner.getAdvertisementHandler();
    }

    void shutdownThreads(){
        if(proprietaryDriverMonitor != null){
            // The thread is interrupted and joined before the services are unbound, so it binds
            // no driver after the unbind.
            proprietaryDriverMonitor.interrupt();
            boolean interrupted = false;
            while (proprietaryDriverMonitor.isAlive()) {
                try {
                    proprietaryDriverMonitor.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            proprietaryDriverMonitor.unBindServices();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        AndroidBtStatics.shutDownStatusEventThread();
        AndroidBtStatics.shutDownIntermediaryEventThread();

        // A failed save is reported only through the log callback; shutdown continues and nothing
        // is thrown.
        if(!AndroidBtStatics.savePhdInfoListToFile(context, "phdInfoFile",
                AndroidBtStatics.getPhdInformationList())){
            AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR,
                    "Unable to save PhdInformation to a file");
        }

        // The scan is terminated before its advertisement handler is closed; nulling the field
        // makes a repeated shutdown skip this block.
        if(btScanner != null){
            btScanner.terminateScan();
            btScanner.getAdvertisementHandler().close();
            btScanner = null;
        }
    }

    void initialize(){
        // Filters are installed only when the system reports the BLE feature; otherwise the
        // scanner keeps no BTLE filters from this class.
        boolean btleSupported = checkForBTLESupport(context);


        btScanner = new BtScanner(context, bluetoothAdapter);

        // The monitor is started whether or not scanning is enabled. It reads propCheckRetryTime
        // only here, so a changed retry time applies to later initialize() calls.
        proprietaryDriverMonitor = new ProprietaryDriverMonitor(this, context, propCheckRetryTime);
        proprietaryDriverMonitor.start();
        if(btleSupported) {
            // addAll appends to the instance list, so calling initialize() again on the same
            // instance adds the ten filters a second time.
            scanFilters.addAll(loadContinuaScanFilters());
            btScanner.setBtleScanFilters(scanFilters);
        }

        // The scanner starts only if scanning is enabled at this moment; enabling it later through
        // setScannerEnabled does not start this scanner from here.
        if(getScannerEnabled()){
            btScanner.start();
        }
    }




    private void registerBroadcastReceiver(Context context){
        // Guards against registering the same manager twice, which would deliver each broadcast
        // twice.
        if(btBroadcastReceiver == null){
            btBroadcastReceiver = new BtBroadcastReceiver(this);


            IntentFilter intentFilter = new IntentFilter();
            // Register for all Bluetooth-Related actions
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_UUID);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            // Register to receive Bluetooth-related broadcasts
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(btBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(btBroadcastReceiver, intentFilter);
            }
        }
    }

    private static List<ScanFilter> loadContinuaScanFilters(){
        List<ScanFilter> scanFilters = new ArrayList<>();
        // One builder is reused for every filter; each setServiceUuid replaces the previous UUID,
        // so each build() yields a filter with exactly one service UUID. Android reports a result
        // when any filter in the list matches.
        ScanFilter.Builder builder = new ScanFilter.Builder();


        /* Blood Pressure Monitor */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.BloodPressure.uuid)).build());

        /* Thermometer */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.HealthThermometer.uuid)).build());

        /* Pulse Oximeter */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.PulseOxService.uuid)).build());

        /* Weight Scale */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.WeightScale.uuid)).build());

        /* HeartRate Monitor */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.HeartRate.uuid)).build());


        /* Scales */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.AndProprietaryWeightScale.uuid)).build());


        /* Pulseox */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.NoninProprietaryPulseOx.uuid)).build());


        /* Glucose continuous */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.ContinuousGlucose.uuid)).build());

        /* Glucose Non-continuous */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.Glucose.uuid)).build());

        /* BP */
        scanFilters.add(builder.setServiceUuid(new ParcelUuid(GattUuids.GattType.AndProprietaryBloodPressure.uuid)).build());

        // Ten filters, one per service UUID above.
        return scanFilters;
    }


/*_________________________________________________ Settings Methods __________________________________________________*/
    /**
     * Sets the user defined phgFields.
     *
     * @param phgFields the fields to use, may be null.
     */
    public static void setPhgFields(PhgFields phgFields){
        AndroidBtStatics.setPhgFields(phgFields);
    }

    /**
     * Sets the {@link IntermediaryCallback} used by the library.
     */
    public static void setIntermediaryCallback(
            IntermediaryCallback intermediaryCallback){
        AndroidBtStatics.setIntermediaryCallback(intermediaryCallback);
    }

    /**
     * This sets the discovery method.
     *
     * @param discoveryMethod the discovery method to use
     */
    public static void setDiscoveryMethod(DiscoveryCallback.DiscoveryMethod discoveryMethod){
        AndroidBtStatics.setDiscoveryMethod(discoveryMethod);
    }

    /**
     * Sets the callback that is informed about discoveries.
     * @param listener the implementing class.
     */
    public static void setDiscoveryCallback(DiscoveryCallback listener){
        AndroidBtStatics.setDiscoveryCallback(listener);
    }

    /**
     * You can receive log statements generated by this library using this method.
     * @param receiver the implementing class.
     */
    public static void setBluetoothLogCallback(BluetoothLogCallback receiver){
        AndroidBtStatics.setBluetoothLogCallback(receiver);
    }

    /**
     * Register a status event callback.
     * @param receiver the implementing class.
     */
    public static void setStatusEventCallback(StatusEventCallback receiver) {
        AndroidBtStatics.setStatusEventCallback(receiver);
    }

    /**
     * Supplies the BtManager with an updated list of IEEE 11073 specializations.
     * <br/><b>Note:</b>  List must not be null or empty!!!
     * @param specializations list of 16-bit integers (as {@link Integer})
     *
     * @throws IllegalArgumentException if the list is empty.
     */
    public static void setSpecializations(List<Integer> specializations) throws IllegalArgumentException {
        // A null list throws NullPointerException here before the empty check. The list is stored
        // by reference, so later changes by the caller are seen by the library.
        if(specializations.isEmpty()) {
            throw new IllegalArgumentException("Specialization list was empty");
        }
        synchronized (staticLock) {
            AndroidBtStatics.specializations = specializations;
        }
    }

    /**
     * Sets the scan times of the classic bluetooth discovery and of the BTLE scan.
     * @param hdpSppScanTimeInSeconds the classic bluetooth discovery time in seconds
     * @param btleScanTimeInSeconds the BTLE scan time in seconds
     */
    public static void setScanTimes(int hdpSppScanTimeInSeconds, int btleScanTimeInSeconds){
        BtScanner.setScanTimes(hdpSppScanTimeInSeconds, btleScanTimeInSeconds);
    }

    /**
     * Turns the scanner on or off.
     * @param enableScanner true to enable scanning
     */
    public static void setScannerEnabled(boolean enableScanner){
        AndroidBtStatics.setScannerEnabled(enableScanner);
    }

    /**
     * Configures the bluetooth advertisement scanner. It can have three modes:
     * <ul>
     *     <li>{@link BtleScanMode#LOW_SCAN}</li>
     *     <li>{@link BtleScanMode#MEDIUM_SCAN}</li>
     *     <li>{@link BtleScanMode#TURBO_SCAN}</li>
     * </ul>
     * @param context the context of the application calling this method.
     * @param advInterval the amount of time to wait, in ms, between sweeping the advertisements.
     * @param scannerParameters the mode to use for the scanner.
     */
    public static void setBtleScannerParameters(Context context, int advInterval,
                                                BtleScanMode scannerParameters){
        // Uses the static adapter, which stays null until a BtManager has been constructed or
        // setBluetoothAdpater has been called.
        BtScanner.setBtleScannerParameters(context, advInterval, scannerParameters, bluetoothAdapter);
    }

    /**
     * Sets whether Android's advertisement filters are used when scanning for BTLE devices.
     *
     * @param useAdvertisementFilters true to use the advertisement filters
     */
    public static void setUseAdvertisementFilters(boolean useAdvertisementFilters){
        BtScanner.setUseAdvertisementFilters(useAdvertisementFilters);
        }



    /**
     * Sets whether the BTLE GATT connection is closed on disconnect. This may be set anytime.
     *
     * @param bool true to close the GATT connection on disconnect
     */
    public static void setCloseGattOnDisconnect(boolean bool){
        AndroidBtStatics.setCloseGattOnDisconnect(bool);
    }

    /**
     * Sets whether stored data is deleted automatically.
     * @param enableFilteringDuplicateValues true to enable auto deletion.
     */
    public static void setAutoDeleteStoredData(boolean enableFilteringDuplicateValues){
        AndroidBtStatics.setAutoDelete(enableFilteringDuplicateValues);
    }

    /**
     * Sets whether data from fast modalities is filtered.
     */
    public static void setEnableFastModalityFiltering(boolean enableFastDataFiltering){
        AndroidBtStatics.setFilterFastModality(enableFastDataFiltering);
    }

    /**
     * Sets whether streaming pulse oximeter data is filtered.
     */
    public static void setEnableInstantPulseOxDataFiltering(boolean filterPoStreamingData){
        AndroidBtStatics.setFilterStreamingPoData(filterPoStreamingData);
    }

    /**
     * Sets whether data from slow modalities is filtered.
     */
    public static void setEnableSlowModalityFiltering(boolean enableSlowDataFiltering){
        AndroidBtStatics.setFilterSlowModality(enableSlowDataFiltering);
    }

    /**
     * Sets the white list.
     * @param whiteList the white list to use
     */
    public static void setWhiteList(List<String> whiteList){
        AndroidBtStatics.setWhiteList(whiteList);
    }

    /**
     * Adds a single device name to the white list.
     * @param deviceName the bluetooth device name to add.
     */
    public static void addDeviceToWhiteList(String deviceName){
        AndroidBtStatics.addDeviceToWhiteList(deviceName);

    }

    /**
     * Removes {@code deviceName} from the white list.
     * @param deviceName the name of the device that you want to remove from the white list.
     * @return false if {@code deviceName} is empty, else the result of {@link List#remove(Object)}
     * on the white list.
     */
    public static boolean removeDeviceFromWhiteList(String deviceName){
        // A null name throws NullPointerException; an empty name returns false without touching
        // the list. Only the first equal entry is removed.
        if(!deviceName.isEmpty()){
            return AndroidBtStatics.getWhiteList().remove(deviceName);
        }
        return false;
    }

    /**
     * Clears the devices blacklisted by the {@link AdvertisementHandler}.
     */
    public static void clearBlacklistedDevices(){
        AdvertisementHandler.clearBlacklistedDevices();
    }

    /**
     * Removes a device from the data store, unpairs it if paired, removes it from the advertisement/BLE devices
     * @param phd The PhdInformation object which is associated with the device you are trying to remove.
     */
    public static void removeDevice(PhdInformation phd) {
        if(phd != null) {
            // Unpairing, removal from the advertisement handler and removal from the known list
            // happen under one lock. unpairDevice takes the same lock again, which Java monitors
            // allow because they are reentrant.
            synchronized (staticLock) {
                if (phd.isPaired()) {
                    unpairDevice(phd);
                }
                AdvertisementHandler.removeDevice(phd.getBluetoothDevice());
                // List.remove(Object) uses equals and removes only the first matching entry.
                AndroidBtStatics.getPhdInformationList().remove(phd);
            }
        }
    }

    /**
     * Removes a device from the {@link AdvertisementHandler}.
     * @param device the {@link BluetoothDevice} you want removed.
     */
    public static void removeDeviceFromSession(BluetoothDevice device){
        AdvertisementHandler.removeDevice(device);
    }

    private static boolean unpairDevice(PhdInformation phdInformation){
        synchronized (staticLock) {
            return BtBroadcastReceiver.unpairDevice(phdInformation.getBluetoothDevice());
        }
    }


    /*__________________________________ Management and testing methods _____________________________________________*/

    /**
     * @return Null if the secure settings hold no bluetooth address or only the placeholder
     * 02:00:00:00:00:00, else the bluetooth address of the Phg.
     */
    public static String getPhgBluetoothAddress(Context context){
        String deviceAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        if(deviceAddress == null){
            return null;
        }
        if(!deviceAddress.equals("02:00:00:00:00:00")) {
            return deviceAddress;
        } else {
            return null;
        }
    }


/*_________________________________________________ Getter Methods ___________________________________________________*/
    public static boolean getAutoDeleteStoredData(){
        return AndroidBtStatics.getAutoDelete();
    }

    public static boolean getFilterFastModality(){
        return AndroidBtStatics.getFilterFastModality();
    }

    public static boolean getFilterSlowModality(){
        return AndroidBtStatics.getFilterSlowModality();
    }

    public static boolean getFilterStreamingPulseOxData(){
        return AndroidBtStatics.getFilterStreamingPoData();
    }

    public static boolean getCloseGattOnDisconnect(){
        return AndroidBtStatics.getCloseGattOnDisconnect();
    }

    public static PhgFields getPhgFields(){
        return AndroidBtStatics.getPhgFields();
    }

    public static IntermediaryCallback getIntermediaryCallback(){
        return AndroidBtStatics.getIntermediaryCallback();
    }

    public static List<String> getWhiteList(){
        // Returns a read-only view, not a copy. Later changes to the underlying list show through,
        // and mutating calls on the view throw UnsupportedOperationException.
        return Collections.unmodifiableList(AndroidBtStatics.getWhiteList());
    }

    public static List<PhdInformation> getKnownDevices(){
        // Read-only view of the live known-device list; removeDevice changes what an earlier
        // returned view shows.
        return Collections.unmodifiableList(AndroidBtStatics.getPhdInformationList());
    }

    public static DiscoveryCallback.DiscoveryMethod getDiscoveryMethod(){
        return AndroidBtStatics.getDiscoveryMethod();
    }

    public static DiscoveryCallback getDiscoveryCallback(){
        return AndroidBtStatics.getDiscoveryCallback();
    }

    public static int getBtDiscoveryTime(){
        return BtScanner.getBtDiscoveryTime();
    }

    public static int getBtleScanTime(){
        return BtScanner.getBtleScanTime();
    }

    public static List<Integer> getHdpSpecializations(){
        // Returns the stored list itself, the same reference handed to setSpecializations.
        return AndroidBtStatics.specializations;
    }

    public static boolean checkForBTLESupport(Context context){
        // Returns false when no package manager is available.
        if(context.getPackageManager() != null)
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return false;
    }

    public static boolean getScannerEnabled(){
        return AndroidBtStatics.getScannerEnabled();
    }

/*________________________________________________ Test Methods ______________________________________________________*/
    static void setBluetoothAdpater(BluetoothAdapter bluetoothAdapter){
        // Replaces the adapter used by later constructors, but AndroidBtStatics keeps its old
        // adapter until the next constructor runs.
        BtManager.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Sets the time handed to the {@link ProprietaryDriverMonitor} for checking proprietary drivers.
     * @param retryCount the retry time
     */
    static void setProprietaryCheckRetryTime(int retryCount){
        BtManager.propCheckRetryTime = retryCount;
    }

    BtBroadcastReceiver getBtBroadcastReceiver(){
        return btBroadcastReceiver;
    }

    BtScanner getBtScanner(){
        return btScanner;
    }

    List<ScanFilter> getBtleFilters(){
        return scanFilters;
    }

    ProprietaryDriverMonitor getProprietaryDriverMonitor(){
        return proprietaryDriverMonitor;
    }
}
