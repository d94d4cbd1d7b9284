package dk.jalrolix.phg.device_communication.api;

/**
 * The values are sent to the host as errorCode, so changing a number changes the protocol. 0 is
 * not used here and is what a missing errorCode parses to.
 */
public enum ErrorCodes {
    /** Indicates that an error number has not been defined yet (largely used internally) */
    UNKNOWN(1),
    /** Indicates that the value used as an argument is invalid */
    INVALID_ARGUMENT(2),
    /** Indicates that the operation requested is not supported by the backend (largely used internally) */
    UNSUPPORTED_OPERATION(3),
    /** Indicates that the operation could not be completed because the platform has no Bluetooth permissions */
    BLUETOOTH_PERMISSION_NOT_GRANTED(4),
    /** Indicates that the operation could not be completed because Bluetooth is turned off */
    BLUETOOTH_TURNED_OFF(5);

    public final int value;

    ErrorCodes(int i) {
        this.value = i;
    }
}
