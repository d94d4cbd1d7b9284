/*
 * Holds the process-wide static state of the Bluetooth manager: the known device list, the
 * application callbacks, configuration flags and a whitelist of addresses, with most setters
 * guarded by BtManager.staticLock. It maps GATT service UUIDs to specialization codes, builds
 * PhdInformation from BLE scan results, and saves or restores the device list as JSON in the app's
 * private files. Status events and intermediary events pass through unbounded blocking queues to
 * background consumer threads. Each consumer is started lazily by the first event, and it ends
 * when its callback is found null or it is interrupted; the next event then starts a fresh one.
 * setPhdInformationList must run before any method that adds to or searches the device list.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.PhgFields;
import com.lanlalor.codephg.inter.SpecializationStruct;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.WriterConfig;
import com.lanlalor.proprietary.handler.IProprietaryDeviceHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * All members are static, so every caller in the process shares one copy of this state.
 */
class AndroidBtStatics {

    private static final String TAG = AndroidBtStatics.class.getName();

    /**
     * Stays null until setPhdInformationList stores the caller's list by reference.
     * addPhdInformationToList and both getPhdInformationForKnownDevice overloads dereference it,
     * so they need that call first.
     */
    private static List<PhdInformation> phdInformationList;
    /**
     * Filled with the default adapter on first use by resetBluetoothAdapter, if nothing else has
     * set it.
     */
    static BluetoothAdapter bluetoothAdapter;

    // Callbacks and phgFields
    private static IntermediaryCallback intermediaryCallback;
    /**
     * Starts as POPUP_DISCOVERY until setDiscoveryMethod replaces it.
     */
    private static DiscoveryCallback.DiscoveryMethod discoveryMethod = DiscoveryCallback.DiscoveryMethod.POPUP_DISCOVERY;
    private static DiscoveryCallback discoveryCallback = null;
    private static BluetoothLogCallback bluetoothLogCallback = null;
    private static StatusEventCallback statusEventCallback = null;
    private static PhgFields phgFields = null;

    // Intermediary event types
    private static final int MDS_CB = 1;
    /**
     * These codes go in Intermediary.eventType and are switched on by the intermediary consumer
     * thread. Any other value falls to the default branch and is dropped.
     */
    private static final int METRIC_CB = 2;
    private static final int DISCONNECT_CB = 3;

    /**
     * Unbounded queues, so add never blocks the producer. Each queue is drained by at most one
     * consumer thread.
     */
    private static BlockingQueue<StatusEventData> statusEventsQueue = new LinkedBlockingQueue<>();
    private static BlockingQueue<Intermediary> intermediaryEventsQueue = new LinkedBlockingQueue<>();
    /**
     * Null while no consumer is running. Each thread sets its own field back to null as it exits,
     * which lets the next event start a new thread.
     */
    private static Thread statusEventThread = null;
    private static Thread intermediaryEventThread = null;

    // Properties of the stack and device
    private static boolean autoDeleteStoredData = true;
    /**
     * All these flags default to true. The setters below write them under staticLock, and the
     * plain getters at the end of the class read them.
     */
    private static boolean filterFastModality = true;
    private static boolean filterSlowModality = true;
    private static boolean filterStreamingPoData = true;
    private static boolean closeGattOnDisconnect = true;
    private static boolean scannerEnabled = true;

    /**
     * Starts as an empty mutable list. After setWhiteList stores a caller's list,
     * addDeviceToWhiteList and a later null reset modify that caller's list object.
     */
    private static List<String> whiteList = new ArrayList<>();

    /**
     * True for seven specific service UUIDs only. BodyComposition and the vendor-specific UUIDs
     * that getSpecializationFromUuid recognises are not in this set.
     */
    static boolean isUuidStandard(UUID uuid) {
        return (uuid.equals(GattUuids.GattType.BloodPressure.uuid) ||
                uuid.equals(GattUuids.GattType.Glucose.uuid) ||
                uuid.equals(GattUuids.GattType.HealthThermometer.uuid) ||
                uuid.equals(GattUuids.GattType.HardwareRevisionString.uuid) ||
                uuid.equals(GattUuids.GattType.HeartRate.uuid) ||
                uuid.equals(GattUuids.GattType.PulseOxService.uuid) ||
                uuid.equals(GattUuids.GattType.WeightScale.uuid));
    }

    /**
     * Checks the UUID against hard-coded standard and vendor service UUIDs in order and returns a
     * fixed code for each group; a vendor UUID and its standard counterpart share one code. The
     * vendor UUIDs here match even when excludeProprietary is true, because that flag only gates
     * the lookup in the registered driver maps. For example, a WeightScale UUID gives 528399
     * either way. An unknown UUID with excludeProprietary true returns -1 without touching
     * ProprietaryDriverMonitor.
     */
    private static long getSpecializationFromUuid(UUID uuid, boolean excludeProprietary) {
        if (uuid.equals(GattUuids.GattType.AndProprietaryBloodPressure.uuid) ||
            uuid.equals(GattUuids.GattType.BloodPressure.uuid)) {
            return 528391L;
        }
        if (uuid.equals(GattUuids.GattType.AndProprietaryWeightScale.uuid) ||
            uuid.equals(GattUuids.GattType.WeightScale.uuid)) {
            return 528399L;
        }
        if (uuid.equals(GattUuids.GattType.BodyComposition.uuid)) {
            return 528404L;
        }
        if (uuid.equals(GattUuids.GattType.Glucose.uuid)) {
            return 528401L;
        }
        if (uuid.equals(GattUuids.GattType.HeartRate.uuid)) {
            return 528390L;
        }
        if (uuid.equals(GattUuids.GattType.HealthThermometer.uuid)) {
            return 528392L;
        }
        if (uuid.equals(GattUuids.GattType.PulseOxService.uuid) ||
            uuid.equals(GattUuids.GattType.NoninProprietaryPulseOx.uuid)) {
            return 528388L;
        }
        if (!excludeProprietary) {
            // The handler is fetched again after containsKey and checked for null, so a key mapped
            // to a null handler is treated as no match.
            if (ProprietaryDriverMonitor.uuidToProprietaryDriverMap.containsKey(uuid)) {
                IProprietaryDeviceHandler iProprietaryDeviceHandler =
                        ProprietaryDriverMonitor.uuidToProprietaryDriverMap.get(uuid);
                if (iProprietaryDeviceHandler != null) {
                    List<ProprietaryDriverPhdInfo> proprietaryDriverPhdInfoList =
                            ProprietaryDriverMonitor.proprietaryDriverProperties.get(iProprietaryDeviceHandler);
                    if (proprietaryDriverPhdInfoList != null) {
                        // One handler can own several PhdInfo entries. Only the entry whose
                        // proprietary UUID equals uuid supplies the code, and if none matches, the
                        // method falls through to -1.
                        for (ProprietaryDriverPhdInfo proprietaryDriverPhdInfo : proprietaryDriverPhdInfoList) {
                            if (uuid.equals(proprietaryDriverPhdInfo.getProprietaryUuid().getUuid())) {
                                return proprietaryDriverPhdInfo.getMdcSpecializationCode32();
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A null argument is ignored. Duplicates are detected with contains, which relies on
     * PhdInformation.equals, and are not added again.
     */
    static void addPhdInformationToList(PhdInformation phdInformation) {
        if (phdInformation != null) {
            synchronized (BtManager.staticLock) {
                if (!phdInformationList.contains(phdInformation)) {
                    phdInformationList.add(phdInformation);
                }
            }
        }
    }

    static void setPhgFields(PhgFields phgFields) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.phgFields = phgFields;
        }
    }

    static void setIntermediaryCallback(IntermediaryCallback intermediaryCallback) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.intermediaryCallback = intermediaryCallback;
        }
    }

    static void setDiscoveryCallback(DiscoveryCallback discoveryCallback) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.discoveryCallback = discoveryCallback;
        }
    }

    static void setDiscoveryMethod(DiscoveryCallback.DiscoveryMethod discoveryMethod) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.discoveryMethod = discoveryMethod;
        }
    }

    /**
     * Passing null clears the list currently held instead of storing null, so this setter never
     * leaves whiteList null.
     */
    static void setWhiteList(List<String> whiteList) {
        synchronized (BtManager.staticLock) {
            if (whiteList != null) {
                AndroidBtStatics.whiteList = whiteList;
            } else {
                AndroidBtStatics.whiteList.clear();
            }
        }
    }

    static void addDeviceToWhiteList(String address) {
        // Null or empty addresses are ignored, and an address already present is not added twice.
        if (address != null && !address.isEmpty()) {
            synchronized (BtManager.staticLock) {
                if (!AndroidBtStatics.whiteList.contains(address)) {
                    AndroidBtStatics.whiteList.add(address);
                }
            }
        }
    }

    /**
     * Blocks the calling thread while polling the adapter state every 500 ms. With disableFirst
     * set, it waits for the adapter to turn off, pauses one more second, then enables it and waits
     * for it to turn on. Without disableFirst, it only enables an adapter that is off. The loops
     * have no timeout, so the method returns only once the adapter reaches each state or the
     * thread is interrupted.
     */
    static void resetBluetoothAdapter(boolean disableFirst) {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        try {
            if (disableFirst) {
                sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO, "Bluetooth Adapter being reset.");
                bluetoothAdapter.disable();
                while (bluetoothAdapter.isEnabled()) {
                    Thread.sleep(500);
                }
                Thread.sleep(1000);
            }
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                while(!bluetoothAdapter.isEnabled()){
                    Thread.sleep(500);
                }
                sendMessageToApplication(BluetoothLogCallback.LogLevel.INFO, "Bluetooth Adapter now enabled.");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static void setStatusEventCallback(StatusEventCallback statusEventCallback) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.statusEventCallback = statusEventCallback;
        }
    }

    /**
     * Stores the flag under the lock and then pushes it, outside the lock, to each registered
     * proprietary driver handler.
     */
    static void setAutoDelete(boolean autoDeleteStoredData) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.autoDeleteStoredData = autoDeleteStoredData;
        }
        Map<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> handlerMap =
                ProprietaryDriverMonitor.getProprietaryDeviceHandlers();
        if (!handlerMap.isEmpty()) {
            for (Map.Entry<ProprietaryDriverPhdInfo, IProprietaryDeviceHandler> entrySet : handlerMap.entrySet()) {
                // A RemoteException from one handler is logged, and the loop continues with the
                // remaining handlers.
                try {
                    entrySet.getValue().deleteStoredDataAfterUpload(autoDeleteStoredData);
                } catch (RemoteException e) {
                    Log.e(TAG, "Problem setting the auto delete stored data option on the proprietary driver " +
                            entrySet.getKey().toString() + " Remote exception reason " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    static boolean getAutoDelete() {
        synchronized (BtManager.staticLock) {
            return autoDeleteStoredData;
        }
    }

    static void setFilterFastModality(boolean filterFastModality) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.filterFastModality = filterFastModality;
        }
    }

    static void setFilterSlowModality(boolean filterSlowModality) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.filterSlowModality = filterSlowModality;
        }
    }

    static void setFilterStreamingPoData(boolean filterStreamingPoData) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.filterStreamingPoData = filterStreamingPoData;
        }
    }

    public static void setCloseGattOnDisconnect(boolean closeGattOnDisconnect) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.closeGattOnDisconnect = closeGattOnDisconnect;
        }
    }

    public static void setScannerEnabled(boolean scannerEnabled) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.scannerEnabled = scannerEnabled;
        }
    }

    /**
     * Delivers the event synchronously on the caller's thread through the current callback, not
     * through the queue. With no callback set, any queued intermediary events are discarded
     * instead. An InterruptedException raised by the callback is logged and not rethrown.
     */
    static void sendMdsIntermediary(MdsIntermediary mdsIntermediary) {
        IntermediaryCallback cb = getIntermediaryCallback();
        if (cb != null) {
            try {
                cb.onReceiveMdsIntermediary(mdsIntermediary);
            } catch (InterruptedException e) {
                Log.i(TAG, "Intermediary metrics interrupted");
            }
        } else {
            // Clear the event queue
            AndroidBtStatics.intermediaryEventsQueue.clear();
        }
    }

    /**
     * Works the same way as sendMdsIntermediary, passing the metric list together with its MDS to
     * the callback on the caller's thread.
     */
    static void sendMetricIntermediary(List<MetricIntermediary> metricIntermediaries,
                                       MdsIntermediary mdsIntermediary) {
        IntermediaryCallback cb = getIntermediaryCallback();
        if (cb != null) {
            try {
                cb.onReceiveMetricIntermediaries(metricIntermediaries, mdsIntermediary);
            } catch (InterruptedException e) {
                Log.i(TAG, "Intermediary metrics interrupted");
            }
        } else {
            // Clear the event queue
            AndroidBtStatics.intermediaryEventsQueue.clear();
        }
    }

    /**
     * Works the same way as sendMdsIntermediary, calling onDisconnect for the given MDS.
     */
    static void sendIntermediaryClose(MdsIntermediary mdsIntermediary) {
        IntermediaryCallback cb = getIntermediaryCallback();
        if (cb != null) {
            try {
                cb.onDisconnect(mdsIntermediary);
            } catch (InterruptedException e) {
                Log.i(TAG, "Intermediary Disconnect interrupted");
            }
        } else {
            // Clear the event queue
            AndroidBtStatics.intermediaryEventsQueue.clear();
        }
    }

    /**
     * Queues the event and starts a single consumer thread if none is running. The consumer blocks
     * on take and dispatches each event by eventType while holding staticLock, so a slow callback
     * holds up every setter that needs the lock. The thread ends when it finds the callback null
     * or is interrupted.
     */
    private static void sendIntermdiaries(Intermediary intermediary) {
        intermediaryEventsQueue.add(intermediary);
        Log.i(TAG, "Intermediary Event added to queue");
        // Start the event thread to deliver these events
        if (intermediaryEventThread == null) {
            Log.i(TAG, "Intermediary Event Thread created");
            intermediaryEventThread = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            Intermediary i = intermediaryEventsQueue.take();
                            Log.i(TAG, "Intermediary Event taken from queue");
                            // Only deliver the event if the callback is not null
                            synchronized (BtManager.staticLock) {
                                if (intermediaryCallback != null) {
                                    switch (i.eventType) {
                                        default:
                                            break;
                                        case DISCONNECT_CB:
                                            // disconnect event
                                            intermediaryCallback.onDisconnect(i.mds);
                                            break;
                                        case MDS_CB:
                                            // MDS event
                                            intermediaryCallback.onReceiveMdsIntermediary(i.mds);
                                            break;
                                        case METRIC_CB:
                                            // metric event
                                            Log.i(TAG, "Queued metrics being delivered of size " + i.metrics.size());
                                            intermediaryCallback.onReceiveMetricIntermediaries(i.metrics, i.mds);
                                            break;
                                    }
                                } else {
                                    // This break sits outside the switch, so it leaves the while
                                    // loop and ends the thread; the event just taken is dropped.
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                    // Remove this things references
                    Log.i(TAG, "Intermediary Event Thread terminated");
                    // Clearing the field lets the next sendIntermdiaries start a new thread.
                    // Clearing the queue discards events that arrived after the callback was
                    // removed.
                    intermediaryEventThread = null;
                    intermediaryEventsQueue.clear();
                }
            };
            intermediaryEventThread.start();
        }

    }

    /**
     * Queues an event only while a status callback is set; otherwise it drops any backlog. Thread
     * creation here and the thread's own reset both run under the statusEventsQueue monitor, so
     * statusEventThread refers to at most one consumer at a time.
     */
    static void sendStatusEvent(StatusEventCallback.StatusEvent statusEvent, PhdInformation info, String txt) {
        // Only add if the status callback is set
        if (statusEventCallback != null) {
            synchronized (statusEventsQueue) {
                statusEventsQueue.add(new StatusEventData(statusEvent, info, txt));
                // Start the thread if not already started
                if (statusEventThread == null) {
                    statusEventThread = new Thread() {
                        public void run() {
                            try {
                                while(true) {
                                    StatusEventData s = statusEventsQueue.take();
                                    // Only attempt to deliver the data if the callback is still allocated
                                    synchronized (BtManager.staticLock) {
                                        if (statusEventCallback != null) {
                                            // The callback runs while holding staticLock. Java
                                            // monitors are reentrant, so a callback that calls one
                                            // of the setters here on the same thread does not
                                            // deadlock.
                                            statusEventCallback.onStatusEvent(s.statusEvent, s.phdInformation, s.txt);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } catch (InterruptedException e) {
                                // Do nothing
                            }
                            // Remove this things references
                            Log.i(TAG, "Status Event Thread terminated");
                            // The queue is cleared under the same monitor that sendStatusEvent
                            // uses, so once the thread has decided to stop, no new consumer is
                            // created until the field is null.
                            synchronized (statusEventsQueue) {
                                statusEventThread = null;
                                statusEventsQueue.clear();
                            }
                        }
                    };
                    statusEventThread.start();
                }
            }
        } else {
            statusEventsQueue.clear();
        }
    }

    /**
     * Copies the field to a local because the exiting thread sets it to null. Interrupting breaks
     * the blocking take, and join waits until the thread has cleared its field and the queue. A
     * callback that ignores interrupts delays the return until it finishes.
     */
    static void shutDownStatusEventThread() {
        Thread thread = statusEventThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same interrupt-and-join sequence as shutDownStatusEventThread, applied to the intermediary
     * consumer.
     */
    static void shutDownIntermediaryEventThread() {
        Thread thread = intermediaryEventThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    static void setBluetoothLogCallback(BluetoothLogCallback bluetoothLogCallback) {
        synchronized (BtManager.staticLock) {
            AndroidBtStatics.bluetoothLogCallback = bluetoothLogCallback;
        }
    }

    /**
     * Always writes to Log at info level, whatever logLevel is. The unlocked null check is a quick
     * exit; the callback is then read into a local under the lock and checked again, so one
     * cleared in between is not called. The callback itself runs outside the lock.
     */
    static void sendMessageToApplication(BluetoothLogCallback.LogLevel logLevel, String message) {
        // Send to Log
        Log.i(TAG, message);
        if (bluetoothLogCallback != null) {
            BluetoothLogCallback cb;
            synchronized (BtManager.staticLock) {
                cb = bluetoothLogCallback;
            }
            if (cb != null) {
                cb.onReceiveMessage(logLevel, message);
            }
        }
    }

    /**
     * Writes one object per non-null entry. Null entries are skipped and not counted, so entrySize
     * equals the length of the entries array. specSize and uuidSize record the lengths that
     * convertFromJsonToPhdInfoList uses as loop bounds. Enums are stored as ordinals, so
     * reordering the Transport or Pairable constants changes the meaning of files already saved.
     * The output is compact, for example {"entrySize":1,"entries":[{...}]}.
     */
    static String convertPhdInfoListToJson(List<PhdInformation> phdInformationList) {
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        int entries = 0;
        for (PhdInformation p : phdInformationList) {
            if (p != null) {
                JsonObject temp = new JsonObject();
                temp.add("address", p.getAddress());
                temp.add("name", p.getName());
                temp.add("transport", p.getTransport().ordinal());
                temp.add("serialNumber", p.getSerialNumber());
                temp.add("hwRevision", p.getHwRevision());
                temp.add("swRevision", p.getSwRevision());
                temp.add("fwRevision", p.getFwRevision());
                temp.add("manufacturer", p.getManufacturer());
                temp.add("modelNumber", p.getModelNumber());
                temp.add("systemId", p.getSystemId());
                temp.add("specSize", p.getSpecializations().size());
                JsonArray tempArr = new JsonArray();
                for (SpecializationStruct s : p.getSpecializations()) {
                    JsonObject tmp = new JsonObject();
                    tmp.add("specialization", s.getSpecialization());
                    tmp.add("version", s.getVersion());
                    tempArr.add(tmp);
                }
                temp.add("specializations", tempArr);
                temp.add("uuidSize", p.getServices().size());
                tempArr = new JsonArray();
                for (UUID u : p.getServices()) {
                    tempArr.add(u.toString());
                }
                temp.add("services", tempArr);
                temp.add("lastConnected", p.getLastConnected());
                temp.add("pairedState", p.isPaired());
                temp.add("pairable", p.getIsPairable().ordinal());
                // adData is written only when present. The reader treats a missing key as null and
                // leaves adData unset.
                if (p.getAdData() != null) {
                    temp.add("adData", BtStatics.bytesToHex(p.getAdData(), ""));
                }
                entries++;
                // Iterate and add phdInformation
                jsonArray.add(temp);
            }
        }
        jsonObject.add("entrySize", entries);
        jsonObject.add("entries", jsonArray);
        return jsonObject.toString(WriterConfig.MINIMAL);
    }

    /**
     * Converts a Json String to a List of PhdInformation.
     *
     * @param jsonString in the proper format from a previous call to convertPhdInfoListToJson
     * @return List of populated PhdInformation devices.
     * @throws IllegalArgumentException if the Json String is corrupted and/or cannot be parsed.
     */
    static List<PhdInformation> convertFromJsonToPhdInfoList(String jsonString) throws IllegalArgumentException {
        // A null or empty string returns an empty list without touching the Bluetooth adapter.
        // Only ParseException is converted to IllegalArgumentException. A well-formed document
        // with the wrong shape can still throw other runtime exceptions from asObject, asLong or
        // array indexing.
        List<PhdInformation> phdInformationList = new ArrayList<>();
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                JsonValue jsonValue = Json.parse(jsonString);
                if (jsonValue != null && jsonValue.isObject()) {
                    JsonObject topObj = jsonValue.asObject();
                    int entrySize = topObj.getInt("entrySize", 0);
                    JsonValue value = topObj.get("entries");
                    if (value != null && value.isArray()) {
                        JsonArray array = value.asArray();
                        // The loop bound comes from entrySize, not from the array length, so the
                        // two must agree as they do in convertPhdInfoListToJson output.
                        for (int i = 0; i < entrySize; ++i) {
                            JsonObject obj = array.get(i).asObject();
                            if (obj != null) {
                                PhdInformation p = new PhdInformation();
                                p.setAddress(obj.getString("address", ""));
                                // An explicit JSON null restores a null name, while a missing key
                                // gives an empty string.
                                p.setName(obj.get("name") != null && obj.get("name").isNull() ? null : obj.getString("name", ""));
                                // Transport
                                int tmp = obj.getInt("transport",
                                        PhdInformation.Transport.UNKNOWN.ordinal());
                                // The ordinal is compared against each constant in turn. Missing
                                // or unrecognised values become UNKNOWN instead of failing the way
                                // an out-of-range index into values() would.
                                if (tmp == PhdInformation.Transport.BTLE.ordinal()) {
                                    p.setTransport(PhdInformation.Transport.BTLE);
                                } else if(tmp == PhdInformation.Transport.HDP.ordinal()) {
                                    p.setTransport(PhdInformation.Transport.HDP);
                                } else if(tmp == PhdInformation.Transport.SPP.ordinal()) {
                                    p.setTransport(PhdInformation.Transport.SPP);
                                } else if(tmp == PhdInformation.Transport.TCP.ordinal()) {
                                    p.setTransport(PhdInformation.Transport.TCP);
                                } else if(tmp == PhdInformation.Transport.USB.ordinal()) {
                                    p.setTransport(PhdInformation.Transport.USB);
                                } else {
                                    p.setTransport(PhdInformation.Transport.UNKNOWN);
                                }
                                p.setSerialNumber(obj.getString("serialNumber", ""));
                                p.setHwRevision(obj.getString("hwRevision", ""));
                                p.setSwRevision(obj.getString("swRevision", ""));
                                p.setFwRevision(obj.getString("fwRevision", ""));
                                p.setManufacturer(obj.getString("manufacturer", ""));
                                p.setModelNumber(obj.getString("modelNumber", ""));
                                p.setSystemId(obj.getString("systemId", ""));
                                // Specializations
                                int specSize = obj.getInt("specSize", 0);
                                if (specSize > 0) {
                                    JsonValue specValue = obj.get("specializations");
                                    if (specValue.isArray()) {
                                        JsonArray specArray = specValue.asArray();
                                        for (int k = 0; k < specSize; ++k) {
                                            JsonObject specObj = specArray.get(k).asObject();
                                            if (specObj != null) {
                                                p.addSpecialization(new SpecializationStruct(
                                                        specObj.get("specialization").asLong(),
                                                        specObj.get("version").asInt()));
                                            }
                                        }
                                    }
                                }
                                // Services
                                int serviceSize = obj.getInt("uuidSize", 0);
                                if (serviceSize > 0) {
                                    JsonValue uuidValue = obj.get("services");
                                    if (uuidValue.isArray()) {
                                        JsonArray uuidArray = uuidValue.asArray();
                                        for (int k = 0; k < serviceSize; ++k) {
                                            // A malformed UUID string makes UUID.fromString throw
                                            // IllegalArgumentException, which propagates
                                            // unwrapped.
                                            p.addService(UUID.fromString(uuidArray.get(k).asString()));
                                        }
                                    }
                                }
                                p.setLastConnected(obj.getLong("lastConnected", 0L));
                                p.setIsPaired(obj.getBoolean("pairedState", false));
                                tmp = obj.getInt("pairable", PhdInformation.Pairable.UNKNOWN.ordinal());
                                if (tmp == PhdInformation.Pairable.PAIRABLE.ordinal()) {
                                    p.setIsPairable(PhdInformation.Pairable.PAIRABLE);
                                } else if (tmp == PhdInformation.Pairable.UNPAIRABLE.ordinal()) {
                                    p.setIsPairable(PhdInformation.Pairable.UNPAIRABLE);
                                } else {
                                    p.setIsPairable(PhdInformation.Pairable.UNKNOWN);
                                }
                                // A missing adData key leaves adData unset. An empty string gives
                                // a zero-length array rather than null.
                                String adDataString = obj.getString("adData", null);
                                if (adDataString != null) {
                                    if (!adDataString.isEmpty()) {
                                        p.setAdData(BtStatics.hexStringToByteArray(adDataString));
                                    } else {
                                        p.setAdData(new byte[]{});
                                    }
                                }
                                // Attaches a BluetoothDevice to the entry before
                                // removeForgottenAndroidDevices compares entries against the
                                // bonded set.
                                addBluetoothDevice(p);
                                phdInformationList.add(p);
                            }
                        }
                        // Runs only when the entries array was present. It drops restored entries
                        // that are marked paired but whose device is no longer bonded.
                        removeForgottenAndroidDevices(phdInformationList);
                    }
                }
            } catch (ParseException e) {
                throw new IllegalArgumentException("Json parse exception; read string was corrupted " + e.getMessage());
            }
        }
        return phdInformationList;
    }

    /**
     * Looks into the stored file using the passed filename and returns the contents as a string
     * @param context The activity's getApplicationContext();
     * @param filename The filename of the stored file
     * @return The string contained in the file.
     */
    static String readFromFile(Context context, String filename) {
        // Creates the file if it is missing, so on a first run the read succeeds and returns an
        // empty string rather than null. Null comes back only when an exception occurs before the
        // StringBuilder exists. Every line, including the last, gets a trailing newline, so a file
        // holding {} returns "{}\n", which Json.parse accepts as trailing whitespace. An
        // IOException after opening returns the lines read so far.
        String body = null;
        StringBuilder sb = null;

        // Get the file and create if it doesn't exist
        try {
            File f = new File(context.getFilesDir(), filename);
            if (f.createNewFile()) {
                Log.d(TAG, "File " + f.getName() + " created");
            } else {
                Log.d(TAG, "File " + f.getName() + " already exists.");
            }
            FileInputStream inputStream = context.openFileInput(filename);
            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(inputStreamReader);
            try {
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line).append('\n');
                    line = reader.readLine();
                }
            } finally {
                inputStreamReader.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File " + filename + " not found exception. Message " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IO exception when reading file " + filename + ". Message " + e.getMessage());
        } finally {
            if (sb != null) {
                body = sb.toString();
            }
        }
        return body;
    }

    /**
     * Writes the content of the passed string to a file identified by the passed filename.
     * If the file doesn't exist, one will be created by the passed filename.
     *
     * @param context The activity's getApplicationContext();
     * @param filename The filename of the file to store the content to.
     * @param s The string to stored to the specified file.
     * @return True if successfully stored, false otherwise.
     */
    static boolean writeToFile(Context context, String filename, String s) {
        // Get the file and create if it doesn't exist.
        try {
            // openFileOutput with MODE_PRIVATE replaces any existing content; the createNewFile
            // step only decides which log line is written. The method returns true only after both
            // the write and the close succeed, and s must be non-null.
            File f = new File(context.getFilesDir(), filename);
            if (f.createNewFile()) {
                Log.d(TAG, "File " + f.getName() + " created");
            } else {
                Log.d(TAG, "File " + f.getName() + " already exists.");
            }
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                outputStream.write(s.getBytes(StandardCharsets.UTF_8));
            } finally {
                outputStream.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG,"File not found exception. Message " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG,"IO exception when writing file. Message " + e.getMessage());
        }
        return false;
    }

    /**
     * A missing file is created empty and yields an empty list. A corrupted file surfaces as
     * IllegalArgumentException from the converter.
     */
    static List<PhdInformation> getPhdInfoListFromFile(Context context,
                                                              String filename) {
        return convertFromJsonToPhdInfoList(readFromFile(context, filename));
    }

    /**
     * Prefers a bonded device matching both address and name. Otherwise it builds a device from
     * the address by removing the colons and decoding the hex: a colon-separated address becomes
     * twelve hex digits, that is six bytes.
     */
    private static void addBluetoothDevice(PhdInformation p) {
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        for (BluetoothDevice b : bondedDevices) {
            if (p.getAddress().equals(b.getAddress()) &&
                    p.getName().equals(b.getName())) {
                p.setBluetoothDevice(b);
                return;
            }
        }
        p.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                BtStatics.hexStringToByteArray(p.getAddress().replace(":", ""))));
    }

    static boolean savePhdInfoListToFile(Context context, String filename,
                                                List<PhdInformation> phdInformationList) {
        // Overwrites the whole file with the JSON of the given list and returns writeToFile's
        // result.
        return writeToFile(context, filename, convertPhdInfoListToJson(phdInformationList));
    }

    /**
     * Ignores the registered driver maps but still counts the vendor UUIDs hard-coded in
     * getSpecializationFromUuid. An entry with no services returns false.
     */
    static boolean isPhdInfoForPcha(PhdInformation info) throws IllegalArgumentException {
        if (info == null) {
            throw new IllegalArgumentException("PhdInformation was null");
        }
        for (UUID u : info.getServices()) {
            if (getSpecializationFromUuid(u, true) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on address and on name. Objects.equals lets a null stored name match a device that
     * reports no name, and the first match wins.
     */
    static PhdInformation getPhdInformationForKnownDevice(BluetoothDevice device) {
        if (device != null) {
            synchronized (BtManager.staticLock) {
                for (PhdInformation p : phdInformationList) {
                    if (p.getAddress().equals(device.getAddress()) &&
                            Objects.equals(p.getName(), device.getName())) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first known entry whose service list contains the UUID, or null when there is
     * none or uuid is null.
     */
    static PhdInformation getPhdInformationForKnownDevice(UUID uuid) {
        if (uuid != null) {
            for (PhdInformation p : phdInformationList) {
                if (p.getServices().contains(uuid)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static void removeForgottenAndroidDevices(List<PhdInformation> phdInformationList) {
        // When the adapter is off, Android reports an empty bonded set. Returning early here keeps
        // every paired entry from being dropped.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        Iterator<PhdInformation> iterator = phdInformationList.iterator();
        synchronized (BtManager.staticLock) {
            while (iterator.hasNext()) {
                PhdInformation phdInformation = iterator.next();
                // Only entries marked paired are candidates for removal, and unpaired entries are
                // always kept. BluetoothDevice equality compares addresses.
                if (phdInformation.isPaired() &&
                        !bondedDevices.contains(phdInformation.getBluetoothDevice())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Fills address and name from the device. A bonded device is marked paired and PAIRABLE;
     * otherwise those fields keep the PhdInformation defaults. A missing ScanRecord throws after
     * the address and name are already set. A null device name falls back to the name advertised
     * in the record.
     */
    static PhdInformation populatePhdInformationFromScanResult(ScanResult scanResult) throws IllegalArgumentException {
        if (scanResult == null) {
            throw new IllegalArgumentException("Input ScanResult was null");
        }
        PhdInformation phdInformation = new PhdInformation();
        phdInformation.setAddress(scanResult.getDevice().getAddress());
        phdInformation.setName(scanResult.getDevice().getName());
        if (scanResult.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            phdInformation.setIsPaired(true);
            phdInformation.setIsPairable(PhdInformation.Pairable.PAIRABLE);
        }
        if (scanResult.getScanRecord() == null) {
            throw new IllegalArgumentException("ScanResult does not contain UUID or ScanRecord");
        }
        if (phdInformation.getName() == null) {
            phdInformation.setName(scanResult.getScanRecord().getDeviceName());
        }
        long spec = -1;
        if (scanResult.getScanRecord().getServiceUuids() != null) {
            // Each advertised UUID that maps to a code adds both the service and a specialization,
            // so a device advertising two known services gets two of each.
            for (ParcelUuid parcelUuid : scanResult.getScanRecord().getServiceUuids()) {
                spec = getSpecializationFromUuid(parcelUuid.getUuid(), false);
                if (spec != -1) {
                    phdInformation.addService(parcelUuid.getUuid());
                    phdInformation.addSpecialization(new SpecializationStruct(spec));
                }
            }
        }
        // spec holds the result for the last UUID in the loop only. With advertised UUIDs
        // [HeartRate, unknown], spec is -1 after the loop, so the manufacturer-data check also
        // runs even though HeartRate already added a specialization.
        if (spec == -1) {
            AdvertismentDecoder decoder = new AdvertismentDecoder(scanResult.getScanRecord().getBytes());

            // More in depth check for proprietary drivers
            if (decoder.hasManufData) {
                // The driver is located by the record's manufacturer data as a hex string. Its
                // property list is then searched for the same string, and the first match adds a
                // specialization but no service.
                IProprietaryDeviceHandler device = ProprietaryDriverMonitor.manufactDataToProprietaryDriverMap.get(decoder.getManufacturerDataAsHexString());
                if (device != null) {
                    List<ProprietaryDriverPhdInfo> propList = ProprietaryDriverMonitor.proprietaryDriverProperties.get(device);
                    if (propList != null) {
                        for (ProprietaryDriverPhdInfo prop : propList) {
                            if (decoder.getManufacturerDataAsHexString().equals(prop.getManufacturerDataAsHexString())) {
                                spec = prop.getMdcSpecializationCode32();
                                phdInformation.addSpecialization(new SpecializationStruct(spec));
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The raw record bytes are kept as adData, and the transport is always BTLE for entries
        // built from a scan.
        phdInformation.setAdData(scanResult.getScanRecord().getBytes());
        phdInformation.setBluetoothDevice(scanResult.getDevice());
        phdInformation.setTransport(PhdInformation.Transport.BTLE);
        return phdInformation;
    }

    /**
     * Holds the three arguments of one sendStatusEvent call until the status consumer thread
     * delivers them.
     */
    private static class StatusEventData {
        PhdInformation phdInformation;
        StatusEventCallback.StatusEvent statusEvent;
        String txt;
        StatusEventData(StatusEventCallback.StatusEvent statusEvent,
                               PhdInformation info, String txt) {
            this.phdInformation = info;
            this.statusEvent = statusEvent;
            this.txt = txt;
        }
    }

    /**
     * One queued intermediary event. eventType selects which callback method the consumer calls
     * with mds and metrics.
     */
    private static class Intermediary {
        MdsIntermediary mds;
        List<MetricIntermediary> metrics;
        int eventType;
        Intermediary(MdsIntermediary mdsIntermediary,
                     List<MetricIntermediary> metrics,
                     int eventType) {
            this.mds = mdsIntermediary;
            this.metrics = metrics;
            this.eventType = eventType;
        }
    }

    /**
     * These getters read the fields without taking staticLock.
     */
    static DiscoveryCallback getDiscoveryCallback() {
        return discoveryCallback;
    }

    static DiscoveryCallback.DiscoveryMethod getDiscoveryMethod() {
        return discoveryMethod;
    }

    static boolean getFilterFastModality() {
        return filterFastModality;
    }

    static boolean getFilterSlowModality() {
        return filterSlowModality;
    }

    static boolean getFilterStreamingPoData() {
        return filterStreamingPoData;
    }

    static IntermediaryCallback getIntermediaryCallback() {
        return intermediaryCallback;
    }

    /**
     * Returns the stored reference, not a copy. Methods in this class take staticLock around
     * iteration and mutation of this list.
     */
    static List<PhdInformation> getPhdInformationList() {
        return phdInformationList;
    }

    static PhgFields getPhgFields() {
        return phgFields;
    }

    public static boolean getCloseGattOnDisconnect() {
        return closeGattOnDisconnect;
    }

    public static boolean getScannerEnabled() {
        return scannerEnabled;
    }

    /**
     * Returns the live whitelist, so changes made through the returned list affect later reads.
     */
    static List<String> getWhiteList() {
        return whiteList;
    }

    /**
     * A fixed-size list of six codes. Arrays.asList supports set but throws on add or remove.
     */
    static List<Integer> specializations = Arrays.asList(
            4137,
            4100,
            4103,
            4113,
            4111,
            4116
    );

    static void setPhdInformationList(List<PhdInformation> phdInformationList) {
        // Stores the reference without taking staticLock. It must run before any method that reads
        // or adds to the device list.
        AndroidBtStatics.phdInformationList = phdInformationList;
    }
}
