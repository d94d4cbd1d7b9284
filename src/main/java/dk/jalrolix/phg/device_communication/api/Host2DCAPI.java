package dk.jalrolix.phg.device_communication.api;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

/**
 * Called by DCMessageDispatcher for host requests. An implementation can fail synchronously by
 * throwing NumberedException, whose number is sent back, or it can report the outcome later
 * through the callback.
 */
public interface Host2DCAPI {

    public enum Functions {
        /** Make the device communication layer try to gather data from devices of the desired type */
        SUBSCRIBE_DEVICE_TYPE("subscribeDeviceType"),
        /** Make the device communication layer stop gathering data from devices of the given type */
        UNSUBSCRIBE_DEVICE_TYPE("unsubscribeDeviceType"),
        /** Make the device communication layer try to gather data from the given device */
        SUBSCRIBE_DEVICE("subscribeDevice"),
        /** Remove this device from the device communication layer subscription list */
        UNSUBSCRIBE_DEVICE("unsubscribeDevice"),
        /** Remove all data readings from the device communication layer */
        DELETE_METRIC("deleteMetric"),
        /** Enable the given pulse oximeter modalities */
        ENABLE_PULSE_OX_MODALITIES("enablePulseOxModalities"),
        /** Generate the FHIR bundle */
        GENERATE_FHIR_BUNDLE("generateFhirBundle"),
        /** Returns a set of devices that have been requested by specialization, or are linked/connected. */
        GET_AVAILABLE_DEVICES("getAvailableDevices");

        private final String name;

        /**
         * The string is the name used on the wire. Renaming the constant keeps the protocol
         * unchanged, but changing the string does not.
         */
        Functions(String s) {
            this.name = s;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Looks up by wire name, not by constant name, so "subscribeDeviceType" gives
         * SUBSCRIBE_DEVICE_TYPE. Any other string gives an empty Optional.
         */
        public static Optional<Functions> get(String name) {
            return Arrays.stream(Functions.values()).filter(x -> x.name.equals(name)).findFirst();
        }
    }

    public enum Events {
        FOOBAR("BLA");

        private final String name;

        Events(String s) {
            this.name = s;
        }

        public String getName() {
            return this.name;
        }

        public static Optional<Events> get(String name) {
            return Arrays.stream(Events.values()).filter(x -> x.name.equals(name)).findFirst();
        }
    }

    /**
     * The specialization is an unsigned 32-bit value carried in an int, so values above 2147483647
     * arrive negative.
     */
    void subscribeDeviceType(int specialization, Callback<Void> callback) throws NumberedException;

    void unsubscribeDeviceType(int specialization, Callback<Void> callback) throws NumberedException;

    void subscribeDevice(String persistentDeviceId, Callback<Void> callback) throws NumberedException;

    void unsubscribeDevice(String persistentDeviceId, Callback<Void> callback) throws NumberedException;

    void deleteMetric(Callback<Void> callback) throws NumberedException;

    void enablePulseOxModalities(boolean normalModality, boolean fastModality, boolean slowModality, Callback<Void> callback) throws NumberedException;

    void generateFhirBundle(Callback<Void> callback) throws NumberedException;

    /**
     * prototypeDevice is null when the request leaves it out or when it cannot be parsed.
     */
    void getAvailableDevices(Device prototypeDevice, boolean linked, boolean connected, boolean connectable, Callback<Set<Device>> callback) throws NumberedException;


}
