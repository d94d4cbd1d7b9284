package dk.jalrolix.phg.device_communication.manager;

/**
 * Receives errors from startDeviceDiscovery's discovery and bonding process.
 */
public interface DeviceDiscoveryErrorCallback {

    /**
     * Handles an error occurring during device discovery or bonding.
     *
     * @param errorCode    Kind of error occurred
     * @param errorMessage A textual description of the occurred error.
     *                     May be null.
     */
    void error(ErrorCode errorCode, String errorMessage);

    /**
     * Code describing the source of the error.
     */
    enum ErrorCode {
        /**
         * The error was caused by Bluetooth or Bluetooth Low Energy being unavailable.
         */
        BLUETOOTH_UNAVAILABLE,
        /**
         * The error was caused by an addition of the given device already being ongoing.
         */
        ONGOING_ADDITION,
        /**
         * The error was caused by the bonding process failing.
         */
        BONDING_FAILED,
        /**
         * The error was caused by the bonding process timing out.
         */
        BONDING_TIMEOUT
    }
}
