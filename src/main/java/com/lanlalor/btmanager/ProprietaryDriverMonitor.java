/*
 * Finds Android services that answer the IProprietaryDeviceHandler intent, binds to each one, and
 * records which devices each driver handles. The run loop waits retryTime seconds between passes;
 * each pass asks the package manager for matching services, starts a MyServiceConnection for any
 * package not yet bound, and removes drivers whose package no longer resolves. When a binding
 * completes, onServiceConnected reads the driver's PHD descriptions, adds BLE scan filters on
 * btManager, and fills static lookup maps keyed by UUID, name fragment or manufacturer data;
 * getProprietaryDeviceHandler searches these maps. Static maps are guarded by staticLock, and
 * per-instance driver bookkeeping by driverLock.
 */
package com.lanlalor.btmanager;

import android.bluetooth.le.ScanFilter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.proprietary.handler.IIntermediaryCallback;
import com.lanlalor.proprietary.handler.ILogCallback;
import com.lanlalor.proprietary.handler.IProprietaryDeviceHandler;
import com.lanlalor.proprietary.handler.IStatusEventCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Thread that periodically searches for installed proprietary driver services, binds to new ones
 * and removes the ones that have been uninstalled.
 */

final class ProprietaryDriverMonitor extends Thread {

    private static final String TAG = ProprietaryDriverMonitor.class.getName();

    /**
     * Component names of the services this monitor has started binding, at most one per package.
     * Guarded by driverLock. run uses it to skip packages that are already bound and to spot
     * packages that were uninstalled.
     */
    private ArrayList<ComponentName> drivers = new ArrayList<>();
    /**
     * Set to false by unBindServices. It is volatile so the run thread and binder callbacks see
     * the stop request without holding a lock.
     */
    private volatile boolean isRunning = true;
    /**
     * Guards the static maps and list below, which are read from other threads through the static
     * getProprietaryDeviceHandler methods.
     */
    private static final Object staticLock = new Object();
    /**
     * Guards drivers, proprietaryDriverPhdInfoMap and serviceConnections, which the run loop,
     * binder callbacks and unBindServices all share.
     */
    private final Object driverLock = new Object();

    /**
     * The PHD description list each bound service returned, kept so removeDriverInfo can undo that
     * driver's scan filters and lookup entries.
     */
    private HashMap<ComponentName, List<ProprietaryDriverPhdInfo>> proprietaryDriverPhdInfoMap = new HashMap<>();

    private BtManager btManager;
    private Context context;
    /**
     * Seconds to wait between two searches, passed to the latch wait in run.
     */
    private long retryTime;

    // MDS intermediaries received from proprietary drivers, keyed by Bluetooth address
    private static HashMap<String, MdsIntermediary> propMdsMap = new HashMap<>();

    // drivers
    private static HashMap<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> installedProprietaryDrivers = new HashMap<>();
    /**
     * The reverse of installedProprietaryDrivers: each driver handle maps to the full description
     * list it reported.
     */
    static HashMap<IProprietaryDeviceHandler, List<ProprietaryDriverPhdInfo>> proprietaryDriverProperties  = new HashMap<>();

    /**
     * Holds entries only for non-standard UUIDs, because onServiceConnected skips standard ones
     * here.
     */
    static HashMap<UUID, IProprietaryDeviceHandler> uuidToProprietaryDriverMap = new HashMap<>();
    static HashMap<String, IProprietaryDeviceHandler> nameToProprietaryDriverMap = new HashMap<>();
    /**
     * Name fragments in insertion order. getProprietaryDeviceHandler returns the driver for the
     * first fragment contained in a device name, so order decides which driver wins when two
     * fragments match. A fragment added twice appears twice, and List.remove drops only one copy.
     */
    static List<String> containedNameList = new ArrayList<>();
    /**
     * Keyed by manufacturer data as a hex string, so lookups compare content rather than array
     * identity.
     */
    static HashMap<String, IProprietaryDeviceHandler> manufactDataToProprietaryDriverMap = new HashMap<>();

    /**
     * The connection object bound for each component, needed to unbind that exact object later.
     */
    private HashMap<ComponentName, ServiceConnection> serviceConnections = new HashMap<>();

    /**
     * The static maps outlive any one monitor, so a new monitor starts them empty; isRunning
     * starts true so run loops until unBindServices.
     */
    ProprietaryDriverMonitor(BtManager btManager, Context context, long retryTime) {
        this.btManager = btManager;
        this.context = context;
        this.retryTime = retryTime;
        // clear static data in case of restart
        installedProprietaryDrivers.clear();
        proprietaryDriverProperties.clear();
        propMdsMap.clear();
        containedNameList.clear();
        uuidToProprietaryDriverMap.clear();
        nameToProprietaryDriverMap.clear();
        manufactDataToProprietaryDriverMap.clear();
    }

    /**
     * Exact lookup by a description object a driver reported, relying on ProprietaryDriverPhdInfo
     * equality as a HashMap key.
     */
    static IProprietaryDeviceHandler getProprietaryDeviceHandler(ProprietaryDriverPhdInfo ppi) {
        return installedProprietaryDrivers.get(ppi);
    }

    /**
     * Resolves a driver for a discovered device in a fixed order. For each advertised service
     * UUID, a non-standard UUID is looked up directly and a standard one falls back to contained
     * names. If nothing matched and advertising data exists, manufacturer data is tried, then
     * contained names again. Example: a device named "Scale-123" that advertises only a standard
     * UUID, with containedNameList ["Scale"], gets the driver mapped to "Scale" in the first loop.
     * Returns null when no rule matches, for instance when getServices is empty and getAdData is
     * null.
     */
    static IProprietaryDeviceHandler getProprietaryDeviceHandler(PhdInformation phdInformation) {

        // Check if we have a proprietary UUID handler first


        for (UUID uuid : phdInformation.getServices()) {
            // The lock is taken per UUID, so registrations from onServiceConnected can slip in
            // between iterations.
            synchronized (staticLock) {
                if (AndroidBtStatics.isUuidStandard(uuid)) {
                    for (String deviceName : containedNameList) {
                        if (phdInformation.getName() != null) {
                            if (phdInformation.getName().contains(deviceName)) {
                                Log.i(TAG, "Got proprietary driver via name since UUID is standard for device " + phdInformation.getName());
                                return nameToProprietaryDriverMap.get(deviceName);
                            }
                        }
                    }
                } else {
                    if (uuidToProprietaryDriverMap.get(uuid) != null) {
                        Log.i(TAG, "Got proprietary driver via UUID for device " + phdInformation.getName());
                        return uuidToProprietaryDriverMap.get(uuid);
                    }
                }
            }
            }

        // Reached only when no UUID gave a driver. A device with a null name and no manufacturer
        // match falls through to null.
        if (phdInformation.getAdData() != null) {
            AdvertismentDecoder advertismentDecoder = new AdvertismentDecoder(phdInformation.getAdData());
            synchronized (staticLock) {
                // The hex-string key means the whole manufacturer data must equal what the driver
                // registered.
                if (advertismentDecoder.hasManufData
                        && manufactDataToProprietaryDriverMap.get(advertismentDecoder.getManufacturerDataAsHexString()) != null) {
                    Log.i(TAG, "Got proprietary driver via manufacturer data for device " + phdInformation.getName());
                    return manufactDataToProprietaryDriverMap.get(advertismentDecoder.getManufacturerDataAsHexString());
                } else {
                    for (String deviceName : containedNameList) {
                        if (phdInformation.getName() != null) {
                            if (phdInformation.getName().contains(deviceName)) {
                                Log.i(TAG, "Got proprietary driver via name for device " + phdInformation.getName());
                                return nameToProprietaryDriverMap.get(deviceName);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stops the run loop first, so it exits at its next check. Then, under driverLock, it asks
     * each bound driver to shut down and unbinds it. The handle is found through the component's
     * first registered description, since all descriptions from one service map to the same
     * handle. A RemoteException is printed and the service is still unbound. Only per-instance
     * bookkeeping is cleared; the static lookup maps are left as they are.
     */
    void unBindServices() {
        isRunning = false;
        synchronized (driverLock) {
            Log.i(TAG, "Unbinding all the services. There are " + drivers.size() + " bound services.");
            for (ComponentName componentName : drivers) {
                // Shut down the driver

                try {
                    List<ProprietaryDriverPhdInfo> propertiesList = proprietaryDriverPhdInfoMap.get(componentName);
                    if (propertiesList != null) {
                        if (!propertiesList.isEmpty()) {
                            if (propertiesList.get(0) != null) {
                                IProprietaryDeviceHandler driver;
                                synchronized (staticLock) {
                                    driver = installedProprietaryDrivers.get(propertiesList.get(0));
                                }
                                if (driver != null) {
                                    driver.shutDownDriver();
                                }
                            }
                        }
                    }
                }
                catch (RemoteException exc) {
                    exc.printStackTrace();
                }
                // Unbind
                ServiceConnection serviceConnection = this.serviceConnections.get(componentName);
                if (serviceConnection != null) {
                    this.context.unbindService(serviceConnection);
                }
            }

            // Cleared after the loop, because removing entries while iterating drivers would throw
            // ConcurrentModificationException.
            this.drivers.clear();
            this.proprietaryDriverPhdInfoMap.clear();
            this.serviceConnections.clear();
        }
    }

    @Override
    public void run() {
        // Each pass binds new drivers and drops vanished ones under driverLock, then waits outside
        // the lock, so binder callbacks can take driverLock during the wait.
        while (this.isRunning) {
            AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO, "Searching for new proprietary drivers");
            // The action is the interface's fully qualified name, so only services declaring that
            // action are returned.
            Intent serviceCheckIntent = new Intent(IProprietaryDeviceHandler.class.getName());
            // Queried outside driverLock, so the package manager call does not hold up callbacks
            // waiting on the lock.
            List<ResolveInfo> resolveInfos  = context.getPackageManager().queryIntentServices(serviceCheckIntent, 0);

            synchronized (driverLock) {
                // Checked again under the lock because unBindServices may have run during the
                // query; binding now would add drivers after they had been cleared.
                if (!this.isRunning) {
                    break;
                }
                // Bind to every driver service that is not bound yet
                if (resolveInfos.size() > 0) {
                    for (ResolveInfo info : resolveInfos) {
                        String packageName = info.serviceInfo.packageName;
                        Log.i(TAG, "Driver package name is: " + packageName);
                        // check if package in list
                        boolean packageFound = false;
                        // Matching is by package, not component. The constructor below adds to
                        // drivers at once, so a second matching service from the same package is
                        // skipped in the same pass.
                        for (ComponentName driver : this.drivers) {
                            if (packageName.equals(driver.getPackageName())) {
                                packageFound = true;
                                break;
                            }
                        }
                        if (!packageFound) {
                            // The constructor adds the component to drivers, binds, and records
                            // the connection, so no reference is kept here. Its onServiceConnected
                            // runs later, asynchronously.
                            new MyServiceConnection(info);
                        }
                    }
                }

                // Now remove and services and PHD information where the driver has been uninstalled after starting
                for (Iterator<ComponentName> driverIterator = this.drivers.iterator();
                driverIterator.hasNext(); ) {
                    ComponentName driverComponent = driverIterator.next();
                    boolean uninstalled = true;
                    String packageName = driverComponent.getPackageName();
                    for (ResolveInfo info : resolveInfos) {
                        if (packageName.equals(info.serviceInfo.packageName)) {
                            uninstalled = false;
                            break;
                        }
                    }

                    // Now remove the service and the PHDs
                    if (uninstalled) {
                        driverIterator.remove();
                        // Undoes the scan filters and lookup entries for every PHD this driver had
                        // registered.
                        this.removeDriverInfo(driverComponent);
                    }
                }
            }


            try {
                // Nothing counts this latch down, so await works as an interruptible sleep of
                // retryTime seconds; an interrupt ends the loop at once.
                new CountDownLatch(1).await(this.retryTime,  TimeUnit.SECONDS);
            }
            catch (InterruptedException exc) {
                Log.i(TAG, "Proprietary Driver search thread terminated by interrupt");
                break;
            }

        }
    }

    /**
     * For each description the component reported, tries up to three ways to undo its registration
     * and find the matching known device: proprietary UUID (or contained name under a standard
     * UUID), then manufacturer data, then exact device name. Each later step runs only if no
     * PhdInformation was found before it. Callers hold driverLock. Does nothing when the component
     * never reported descriptions.
     */
    private void removeDriverInfo(ComponentName driverComponent) {
        // Find the driver information that needs to be removed
        List<ProprietaryDriverPhdInfo> proprietaryDriverInfos = proprietaryDriverPhdInfoMap.get(driverComponent);
        if (proprietaryDriverInfos != null) {
            Log.i(TAG, "Proprietary Driver " + driverComponent.getPackageName() + " has been uninstalled. Deleting " + proprietaryDriverInfos.size() + " PHD types");
            Iterator<ProprietaryDriverPhdInfo> iterator = proprietaryDriverInfos.iterator();
            while (iterator.hasNext()) {
                ProprietaryDriverPhdInfo driverInfo = iterator.next();
                // Remove from bt manager maps and scanning
                PhdInformation phdInformation = null;
                if (driverInfo.getProprietaryUuid() != null) {
                    // first check if the UUID was proprietary and remove from scanning
                    UUID uuid = driverInfo.getProprietaryUuid().getUuid();
                    Log.i(TAG, "UUID " + uuid.toString() + " being uninstalled");
                    if (!AndroidBtStatics.isUuidStandard(uuid)) {
                        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                        // The builder yields a filter equal to the one added in
                        // onServiceConnected, so List.remove finds it by ScanFilter equality; the
                        // trimmed list is then pushed back to the scanner.
                        this.btManager.getBtleFilters().remove(scanFilterBuilder.setServiceUuid(driverInfo.getProprietaryUuid()).build());
                        this.btManager.getBtScanner().setBtleScanFilters(btManager.getBtleFilters());
                        synchronized (staticLock) {
                            uuidToProprietaryDriverMap.remove(uuid);
                            phdInformation = AndroidBtStatics.getPhdInformationForKnownDevice(uuid);
                        }
                    } else {
                        if (driverInfo.getNameIdentifier() != null) {
                            if (!driverInfo.getNameIdentifier().isEmpty()) {
                                Log.i(TAG, "The supporting PHD contained name info " + driverInfo.getNameIdentifier() + " getting removed");
                                synchronized (staticLock) {
                                    containedNameList.remove(driverInfo.getNameIdentifier());
                                    nameToProprietaryDriverMap.remove(driverInfo.getNameIdentifier());
                                    // Search the contained name device and remove it
                                    for (PhdInformation info : AndroidBtStatics.getPhdInformationList()) {
                                        if (info.getName() != null && info.getName().contains(driverInfo.getNameIdentifier())) {
                                            phdInformation = info;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs only when the UUID branch found no known device, including when the
                // description had no UUID at all.
                if (phdInformation == null && driverInfo.getManufacturerData() != null) {
                    // the proprietary device, using manufacturer data
                    synchronized (staticLock) {
                        // remove the advertising filter
                        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                        this.btManager.getBtleFilters().remove(scanFilterBuilder.setManufacturerData(driverInfo.getManufacturerIdentifier(),
                                driverInfo.getManufacturerData()).build());
                        this.btManager.getBtScanner().setBtleScanFilters(btManager.getBtleFilters());
                        manufactDataToProprietaryDriverMap.remove(driverInfo.getManufacturerDataAsHexString());
                        for (PhdInformation info : AndroidBtStatics.getPhdInformationList()) {
                            AdvertismentDecoder advertismentDecoder = new AdvertismentDecoder(info.getAdData());
                            if (advertismentDecoder.hasManufData) {
                                if (driverInfo.getManufacturerDataAsHexString().equals(advertismentDecoder.getManufacturerDataAsHexString())) {
                                    // same advertising filter
                                    if (advertismentDecoder.getManufacturerId() == driverInfo.getManufacturerIdentifier()) {
                                        Log.i(TAG, "The PHD " + info.getName() + " with manufacturer data filter getting removed");
                                        phdInformation = info;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Uses exact name equality, matching the setDeviceName filter, unlike the contains
                // test used for standard-UUID names.
                if (phdInformation == null && driverInfo.getNameIdentifier() != null) {
                    synchronized (staticLock) {
                        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                        this.btManager.getBtleFilters().remove(scanFilterBuilder.setDeviceName(driverInfo.getNameIdentifier()).build());
                        this.btManager.getBtScanner().setBtleScanFilters(btManager.getBtleFilters());
                        nameToProprietaryDriverMap.remove(driverInfo.getNameIdentifier());
                        containedNameList.remove(driverInfo.getNameIdentifier());
                        for (PhdInformation info : AndroidBtStatics.getPhdInformationList()) {
                            if (driverInfo.getNameIdentifier().equals(info.getName())) {
                                phdInformation = info;
                                break;
                            }
                        }
                    }
                }


                // phdInformation may still be null here if none of the three searches matched.
                BtManager.removeDevice(phdInformation);
                synchronized (staticLock) {
                    // The handle is read before the description's own entry is removed, because it
                    // is the key into proprietaryDriverProperties.
                    proprietaryDriverProperties.remove(installedProprietaryDrivers.get(driverInfo));
                    installedProprietaryDrivers.remove(driverInfo);
                }
                // Removing the map entry does not disturb the loop, which walks the list fetched
                // before it.
                this.proprietaryDriverPhdInfoMap.remove(driverComponent);
            }

        }
    }



    /**
     * Returns the live static map, so later bindings and removals show through to the caller.
     */
    static HashMap<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> getProprietaryDeviceHandlers() {
        return installedProprietaryDrivers;
    }


    /**
     * Creating one starts the bind. The object then serves as the ServiceConnection for its
     * component and unregisters itself on failure or disconnect. Its constructor runs from run
     * while driverLock is held.
     */
    class MyServiceConnection implements ServiceConnection {
        ComponentName componentName;

        MyServiceConnection(ResolveInfo resolveInfo) {
            // The component set below makes the intent explicit, which binding to a service needs.
            Intent intent = new Intent(new Intent(IProprietaryDeviceHandler.class.getName()));
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            componentName = new ComponentName(
                    serviceInfo.applicationInfo.packageName,
                    serviceInfo.name);

            // Added before bindService so the next pass of run treats the package as bound even
            // before onServiceConnected arrives.
            drivers.add(componentName);
            intent.setComponent(componentName);
            context.bindService(
                    intent,
                    this,
                    Context.BIND_AUTO_CREATE
            );
            // Stored so unBindServices and removeDriver can unbind this exact object.
            serviceConnections.put(componentName, this);

        }

        @Override
        public void onServiceConnected(ComponentName driverComponent, IBinder binder) {
            // A binding can complete after unBindServices has already unbound everything.
            if (!isRunning) {
                // The manager was closed and has unbound this driver
                return;
            }
            // Every call on this proxy crosses processes and can throw RemoteException, which
            // unregisters the driver through removeDriver.
            IProprietaryDeviceHandler driver = IProprietaryDeviceHandler.Stub.asInterface(binder);
            try {
                String version = driver.versionExchange("0.1");
                Log.i(TAG, "Version of the Proprietary driver is " + version);

                // When the list is null, the service stays bound and listed in drivers, so later
                // passes of run do not bind it again.
                List<ProprietaryDriverPhdInfo> proprietaryDriverPhdInfo = driver.getProprietaryDriverPhdInfo();
                if (proprietaryDriverPhdInfo == null) {
                    // Bad driver
                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.PROPRIETARY_DRIVER_BAD, null, "");
                    Log.e(TAG, "PROPRIETARY Driver incorrectly implemented. Had no information about the driver");
                }
                else {
                    // save the proprietary driver for uninstall
                    synchronized (driverLock) {
                        proprietaryDriverPhdInfoMap.put(componentName, proprietaryDriverPhdInfo);
                    }
                    Log.i(TAG, "Driver supports " + proprietaryDriverPhdInfo.size() + " PHDs");
                    // Scan through the PHD info and set the scan filters
                    for (ProprietaryDriverPhdInfo info : proprietaryDriverPhdInfo) {
                        ParcelUuid proprietaryUUID = info.getProprietaryUuid();
                        long specialisationCode = info.getMdcSpecializationCode32();
                        boolean connectedByPhdInformation = false;

                        if (proprietaryUUID != null) {
                            // Scan Filterify the proprietary UUID if it is not already a common one
                            if (!AndroidBtStatics.isUuidStandard(proprietaryUUID.getUuid())) {
                                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                                btManager.getBtleFilters().add(scanFilterBuilder.setServiceUuid(proprietaryUUID).build());
                                btManager.getBtScanner().setBtleScanFilters(btManager.getBtleFilters());
                                Log.i(TAG, "PROPRIETARY Driver for device with proprietary UUID: " + proprietaryUUID.getUuid().toString() + " and MDC CODE " + specialisationCode + " has been added");
                                connectedByPhdInformation = true;
                                synchronized (staticLock) {
                                    uuidToProprietaryDriverMap.put(proprietaryUUID.getUuid(), driver);
                                }
                            } else {
                                if (info.getNameIdentifier() != null) {
                                    Log.i(TAG, "PROPRIETARY Driver for device with standard UUID with contained name '" + info.getNameIdentifier() + "' and MDC CODE " + specialisationCode + " has been added");
                                    connectedByPhdInformation = true;
                                    synchronized (staticLock) {
                                        containedNameList.add(info.getNameIdentifier());
                                        nameToProprietaryDriverMap.put(info.getNameIdentifier(), driver);
                                    }
                                }
                            }
                        }


                        if (!connectedByPhdInformation) {
                            // Check to see if there is a manufacturer data field and add a scan filter for that
                            if (info.getManufacturerData() != null) {
                                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                                btManager.getBtleFilters().add(scanFilterBuilder.setManufacturerData(info.getManufacturerIdentifier(),
                                        info.getManufacturerData()).build());
                                btManager.getBtScanner().setBtleScanFilters(btManager.getBtleFilters());
                                Log.i(TAG, "PROPRIETARY Driver for device with Manufacturer data: " + info.getManufacturerDataAsHexString() + " and MDC CODE " + specialisationCode + " has been added");
                                synchronized (staticLock) {
                                    manufactDataToProprietaryDriverMap.put(info.getManufacturerDataAsHexString(), driver);
                                }
                            } else if (info.getNameIdentifier() != null) {
                                Log.i(TAG, "PROPRIETARY Driver for device with contained name '" + info.getNameIdentifier() + "' and MDC CODE " + specialisationCode + " has been added");
                                synchronized (staticLock) {
                                    containedNameList.add(info.getNameIdentifier());
                                    nameToProprietaryDriverMap.put(info.getNameIdentifier(), driver);
                                }

                                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                                btManager.getBtleFilters().add(scanFilterBuilder.setDeviceName(info.getNameIdentifier()).build());
                                btManager.getBtScanner().setBtleScanFilters(btManager.getBtleFilters());
                            }
                        }

                        // Every description is mapped to the driver, whichever route it took
                        // above.
                        synchronized (staticLock) {
                            installedProprietaryDrivers.put(info, driver);
                        }

                    }

                    // Stores the whole list for this driver handle, replacing any earlier list
                    // stored under the same key.
                    synchronized (staticLock) {
                        ProprietaryDriverMonitor.proprietaryDriverProperties.put(driver, proprietaryDriverPhdInfo);
                    }
                    // Assign callbacks
                    driver.setStatusEventCallback(statusEventCallback);
                    driver.setIntermediaryCallback(intermediaryCallback);
                    driver.setLogCallback(logCallback);
                    // Set the auto delete flag
                    driver.deleteStoredDataAfterUpload(AndroidBtStatics.getAutoDelete());

                    AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.PROPRIETARY_DRIVER_INSTALLED, null, driver.getShortDescription());
                    // Whitelisted devices handed over before this driver was bound go to it now
                    for (PhdInformation known : new ArrayList<>(BtManager.getKnownDevices())) {
                        if (BtManager.getWhiteList().contains(known.getBluetoothDevice().getAddress())
                                && getProprietaryDeviceHandler(known) == driver) {
                            btManager.connectToDeviceFromDiscovery(known.getBluetoothDevice(), known);
                        }
                    }
                }


            }
            catch (RemoteException exc) {
                exc.printStackTrace();
                // Any remote failure drops the driver's registrations and unbinds it; if the
                // package is still installed, the next pass of run binds it again.
                removeDriver();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Logs the stored componentName rather than the parameter; removeDriver also works on
            // the stored one.
            Log.i(TAG, "Service " + this.componentName.getPackageName()  + " has disconnected. Removing it.");
            // After this, the package is no longer in drivers, so the next pass of run rebinds it
            // if it still resolves.
            removeDriver();
            AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.PROPRIETARY_DRIVER_REMOVED, null, "");
        }

        /**
         * Drops the driver's PHD information and unbinds this connection if it is still the one in
         * use, so the next search binds the driver again.
         */
        private void removeDriver() {
            synchronized (driverLock) {
                removeDriverInfo(this.componentName);
                drivers.remove(this.componentName);
                // Unbinds only if this object is still the recorded connection, so a newer
                // connection for the same component stays bound.
                if (serviceConnections.remove(this.componentName) == this) {
                    context.unbindService(this);
                }
            }
        }

    }

    /**
     * Converts the driver's integer status code back to a StatusEvent and forwards it with the
     * device and message unchanged.
     */
    private IStatusEventCallback.Stub statusEventCallback = new IStatusEventCallback.Stub() {
        @Override
        public void onStatusEvent(int statusEventInt, PhdInformation phdInformation, String message) throws RemoteException {
            StatusEventCallback.StatusEvent statusEvent = StatusEventCallback.StatusEvent.valueOf(statusEventInt);
            Log.i(TAG, "PROPRIETARY: onStatusEvent called with " + statusEvent.name());

            AndroidBtStatics.sendStatusEvent(statusEvent, phdInformation, message);
        }
    };

    /**
     * Logs locally at info whatever the level, then forwards the message at the level the driver
     * gave.
     */
    private ILogCallback.Stub logCallback = new ILogCallback.Stub() {
        @Override
        public void onLogEvent(int messageLevelInt, String message) throws RemoteException {
            BluetoothLogCallback.LogLevel level = BluetoothLogCallback.LogLevel.valueOf(messageLevelInt);
            Log.i(TAG, "PROPRIETARY: onLogEvent called with " + message);

            AndroidBtStatics.sendMessageToApplication(level, message);
        }
    };

    /**
     * Receives device data from drivers. onMdsIntermediary must arrive before measurements for an
     * address, because onReceiveMetricIntermediaries attaches them to the stored MDS; onDisconnect
     * ends that address's session.
     */
    private IIntermediaryCallback.Stub intermediaryCallback = new IIntermediaryCallback.Stub() {
        @Override
        public void onMdsIntermediary(MdsIntermediary mdsIntermediary) throws RemoteException {
            // Stored by Bluetooth address, replacing any earlier MDS for that address, so later
            // metric callbacks can find it.
            Log.i(TAG, "PROPRIETARY: onMdsIntermediary called for device with address " + mdsIntermediary.getBluetoothAddress());
            mdsIntermediary.setPhgFields(BtManager.getPhgFields());

            synchronized (staticLock) {
                propMdsMap.put(mdsIntermediary.getBluetoothAddress(), mdsIntermediary);
            }

            // Only the first known device with this address is updated.
            for (PhdInformation phdInformation : AndroidBtStatics.getPhdInformationList()) {
                if (phdInformation.getAddress().equals(mdsIntermediary.getBluetoothAddress())) {
                    // A null or empty system ID is replaced by one generated from the Bluetooth
                    // address, and so is one equal to the fixed sixteen-digit string below.
                    if (mdsIntermediary.getSystemId() == null || mdsIntermediary.getSystemId().isEmpty()) {
                        mdsIntermediary.setSystemId(BtStatics.generateSystemIdFromBtAddress(mdsIntermediary.getBluetoothAddress()));
                    }
                    else if (mdsIntermediary.getSystemId().equals("0000000000000000")) {
                        mdsIntermediary.setSystemId(BtStatics.generateSystemIdFromBtAddress(mdsIntermediary.getBluetoothAddress()));
                    }
                    // Copies the device details from the MDS into the known-device record.
                    phdInformation.setModelNumber(mdsIntermediary.getModelNumber());
                    phdInformation.setManufacturer(mdsIntermediary.getManufacturerName());
                    phdInformation.setSerialNumber(mdsIntermediary.getSerialNumber());
                    phdInformation.setFwRevision(mdsIntermediary.getFirmwareRevisionNumber());
                    phdInformation.setHwRevision(mdsIntermediary.getHardwareRevisionNumber());
                    phdInformation.setSwRevision(mdsIntermediary.getSoftwareRevisionNumber());
                    phdInformation.setSystemId(mdsIntermediary.getSystemId());
                    break;
                }
            }

            // Sent whether or not a known device matched the address.
            AndroidBtStatics.sendMdsIntermediary(mdsIntermediary);


        }

        @Override
        public void onReceiveMetricIntermediaries(List<MetricIntermediary> metricIntermediaries, String address) throws RemoteException {
            // Measurements are dropped with an error message when no MDS has arrived for the
            // address. Null entries are not attached to the MDS, but the original list, nulls
            // included, is passed on.
            Log.i(TAG, "PROPRIETARY: onMetricIntermediary called for address " + address);

            MdsIntermediary mdsIntermediary;
            synchronized (staticLock) {
                mdsIntermediary = propMdsMap.get(address);
            }

            if (mdsIntermediary != null) {
                for (MetricIntermediary mi : metricIntermediaries) {
                    if (mi != null) {
                        mdsIntermediary.addMetricIntermediary(mi);
                    }
                }
                AndroidBtStatics.sendMetricIntermediary(metricIntermediaries, mdsIntermediary);
            }
            else {
                AndroidBtStatics.sendMessageToApplication(BluetoothLogCallback.LogLevel.ERROR, "MDS for measurement has not been received!");
            }
        }

        @Override
        public void onDisconnect(String address) throws RemoteException {
            // Sends the close with the stored MDS, which is null if none was received, then drops
            // it so a reconnect needs a fresh MDS.
            Log.i(TAG, "PROPRIETARY: onDisconnect called for address " + address + " removing.");
            synchronized (staticLock) {
                AndroidBtStatics.sendIntermediaryClose(propMdsMap.get(address));
                propMdsMap.remove(address);
            }
        }
    };

}
