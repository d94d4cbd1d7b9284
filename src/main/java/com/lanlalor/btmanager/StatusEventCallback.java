package com.lanlalor.btmanager;

import java.util.HashMap;
import java.util.Map;

public interface StatusEventCallback {
    enum StatusEvent {

        CONNECTING(0),
        CONNECTED(1),
        SERVICE_DISCOVERY_DONE(2),
        DIS_READ(3),
        DISCONNECTED(4),
        MDS_DONE(5),
        MEASUREMENT_TRANSFER_READY(6),
        RACP_DONE(7),
        PAIRING(8),
        PAIRED(9),
        UNPAIRED(10),
        PASSKEY_PIN(11),
        PASSKEY_REQUEST(12),
        CONFIRMATION_REQUEST(13),
        CLASSIC_SCAN_STARTED(14),
        BTLE_SCAN_STARTED(15),
        SCANNING_PAUSED(16),
        BTLE_SCANNING_FAILED(17),
        PROPRIETARY_DRIVER_INSTALLED(18),
        PROPRIETARY_DRIVER_REMOVED(19),
        PROPRIETARY_DRIVER_BAD(20),
        SPONTANEOUS_BLUETOOTH_SHUTDOWN(21),
        BLUETOOTH_TURNED_ON(22),
        PROPRIETARY(23),
        UNKNOWN(100); // Keep last, as its ordinal is the upper bound used by valueOf(int)
    private final int value;
    /**
     * Filled once by the static block, keyed by each constant's value. If two constants shared a
     * value, only the last one would be kept.
     */
    private static Map<Integer, StatusEvent> map = new HashMap<Integer, StatusEvent>();
    StatusEvent(int value) {
    this.value = value;
    }
    static {
    for (StatusEvent status : StatusEvent.values()) {
    map.put(status.value, status);
    }
    }
    /**
     * The range test uses ordinals while the map is keyed by value, so every constant before
     * UNKNOWN must keep its value equal to its ordinal. With the current list, 0 to 23 map to
     * CONNECTING through PROPRIETARY. Anything else, including 100 and negative values, returns
     * UNKNOWN.
     */
    public static StatusEvent valueOf(int status) {
        if (status < UNKNOWN.ordinal() && status >= CONNECTING.ordinal()) {
            return map.get(status);
        } else {
            return StatusEvent.UNKNOWN;
        }
    }
    public int getValue() {
    return value;
    }
    }

    /**
     * The status of the quest to get bluetooth measurements is given through this callback.
     * This call is to let an application know the nature of a plugin event.
     * @param statusEvent The status of the request
     *
     * @param phdInformation Information about the remote device
     *
     * @param message A string describing the status event. For errors, more information can be
     *                used to let the user know what may be wrong.
     */
    void onStatusEvent(StatusEvent statusEvent, PhdInformation phdInformation, String message);

} // end of StatusEventCallback
