package com.lanlalor.btmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * An interface that provides a callback method to deal with logs
 */
public interface BluetoothLogCallback {
    /**
     * What to do with the log
     * @param level the level of the log
     * @param message the actual message
     */
    void onReceiveMessage(LogLevel level, String message);

    /**
     * Enumeration for possible levels
     */
    enum LogLevel {
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        ERROR(3),
        TOAST(4),
        DIALOG(5),
        UNSPECIFIED(6);

        private int value;
        private static Map<Integer, LogLevel> map = new HashMap<>();

        /**
         * Fill the map of values to enumerators
         */
        static {
            // The static block runs after all constants exist, so every level is mapped.
            for (LogLevel level : LogLevel.values()) {
                map.put(level.value, level);
            }
        }

        /**
         * Constructor
         * @param value value of enumerator
         */
        LogLevel(int value) {
            this.value = value;
        }

        /**
         * Bring a enumerator from an integer
         * @param level the integer
         * @return the enumerator
         */
        public static LogLevel valueOf(int level) {
            // The range check uses ordinals while the map is keyed by value, which works because
            // each value equals its ordinal. Anything outside 0..5, including 6, returns
            // UNSPECIFIED.
            return (level < LogLevel.UNSPECIFIED.ordinal() && level >= LogLevel.VERBOSE.ordinal()) ?
                    map.get(level) :
                    LogLevel.UNSPECIFIED;
        }

        /**
         *  Getter of value of enumerator
         * @return the integer value associated with enumerator
         */
       public int getValue() {
            return value;
        }

    }
}
