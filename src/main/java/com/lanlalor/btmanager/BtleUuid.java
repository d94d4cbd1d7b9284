/*
 * Builds UUIDs from short Bluetooth forms by padding them into the Bluetooth base UUID.
 */
package com.lanlalor.btmanager;

import java.util.UUID;

class BtleUuid {
    private static final String BluetoothBaseUUID = "00000000-0000-1000-8000-00805F9B34FB";

    static UUID fromString(String stringValue) throws IllegalArgumentException {
        // A 4-character value such as 180D becomes 0000180D-0000-1000-8000-00805F9B34FB, and an
        // 8-character value fills the first group. Any other length goes to UUID.fromString, which
        // may throw IllegalArgumentException.
        if (stringValue.length() == 4) {
            return UUID.fromString(
                    "0000" + stringValue + "-0000-1000-8000-00805F9B34FB");
        } else if (stringValue.length() == 8) {
            return UUID.fromString(
                    stringValue + "-0000-1000-8000-00805F9B34FB");
        } else {
            return UUID.fromString(stringValue);
        }
    }
}
