package com.lanlalor.btmanager;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * A static utilities class.
 */

public class BtStatics {
    private final static String TAG = BtStatics.class.getCanonicalName();

    /**
     * Converts a HEX String to a byte array
     *
     * @param hex must have an even number of characters
     * @return a byte array equivalent of the HEX String
     * @throws IllegalArgumentException thrown if the input is null, empty,
     *                                  or the String length is not even
     */
    public static byte[] hexStringToByteArray(String hex)
            throws IllegalArgumentException {
        // The even-length check keeps charAt(i + 1) in range. Character.digit accepts both cases,
        // so "0aFF" gives {0x0A, (byte) 0xFF}.
        if (hex == null || hex.isEmpty() || (hex.length() & 0x01) != 0) {
            throw new IllegalArgumentException("The input string was null, " +
                    "empty, or not of even length");
        }
        int len = hex.length();
        int i = 0;
        byte[] data = new byte[len >> 1];
        int b;
        while (i < len) {
            int x = Character.digit(hex.charAt(i), 16);
            int y = Character.digit(hex.charAt(i + 1), 16);
            if (x < 0) {
                throw new IllegalArgumentException("The character " +
                        hex.charAt(i) + " at position " + i + " is not valid HEX");
            }
            if (y < 0) {
                throw new IllegalArgumentException("The character " +
                        hex.charAt(i + 1) + " at position " + (i + 1) + " is not valid HEX");
            }
            b = (x << 4) + y;
            data[i >> 1] = (byte) b;
            i += 2;
        }

        return data;
    }

    /**
     * reverses the order of a reverse byte array
     *
     * @param byteVal the byte array to reverse
     * @return a reversed byte array or just the input array if null or single/empty
     */
    public static byte[] reverseByteArray(byte[] byteVal) {
        // Null, empty or one-byte input returns the same array, not a copy. Longer input gives a
        // new array, e.g. {1, 2, 3} becomes {3, 2, 1}.
        if (byteVal == null || byteVal.length <= 1) {
            return byteVal;
        }
        int byteSize = byteVal.length;
        byte[] retArray = new byte[byteSize];
        for (byte b : byteVal) {
            retArray[--byteSize] = b;
        }
        return retArray;
    }

    /**
     * Turns a byte array into its hex representation
     *
     * @param bytes         a byte array to convert
     * @param splitByteChar a separator String to use between each byte
     * @return a HEX String of the byte array
     */
    public static String bytesToHex(byte[] bytes, String splitByteChar) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        boolean splitChar = !(splitByteChar == null || splitByteChar.isEmpty());
        int charPerByte = (splitChar) ? 2 + splitByteChar.length() : 2;
        char[] hexChars = new char[bytes.length * charPerByte];
        int counter = 0;
        for (int j = 0; j < bytes.length; j++) {
            // Masking keeps negative bytes in 0..255 so both nibble indexes stay within hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[counter] = hexArray[v >>> 4];
            counter++;
            hexChars[counter] = hexArray[v & 0x0F];
            counter++;
            if (splitChar && j < (bytes.length - 1)) {
                for (int i = 0; i < splitByteChar.length(); i++) {
                    hexChars[counter] = splitByteChar.charAt(i);
                    counter++;
                }
            }
        }
        String retString = new String(hexChars);
        if (splitChar) {
            retString = retString.substring(0,
                    retString.length() - splitByteChar.length());
        }
        return retString;
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a Bluetooth Address to an IEEE 11073-20601 system ID.
     * <p>
     * This method inputs a MAC-48 address and converts it to:
     * OUI - Default assignee - extension.
     * <p>
     * Method only accepts 17 character addresses with colons.
     * <p>
     * Currently we create an FFFF extension value.
     *
     * @param address the Bluetooth address
     * @return the System ID or "" if it was unable to be generated
     */
    public static String generateSystemIdFromBtAddress(String address) {
        // A null address throws NullPointerException. Example: "00:1A:2B:3C:4D:5E" gives
        // "001A2BFFFF3C4D5E".
        if (address.length() != 17) {
            Log.e(TAG, "Bad Bluetooth address " + address + " provided: bad length");
            return "";
        }
        try {
            // Used only as a hex check; the bytes are discarded.
            hexStringToByteArray(address.replace(":", ""));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Bad Bluetooth address " + address + " provided: Not Hex");
            return "";
        }
        String[] vals = address.split(":");
        if (vals.length != 6) {
            Log.e(TAG, "Bad Bluetooth address " + address + " provided: Not proper use of colons");
            return "";
        }
        return vals[0] + vals[1] + vals[2]
                + "FFFF" + vals[3] + vals[4] + vals[5];
    }

    /**
     * A public mutable map shared by all callers. 0x1019, returned by getMdcCodeFromUuid, has no
     * entry here, so get returns null for it.
     */
    public static final HashMap<Integer, Integer> icons = new HashMap<>();

    static {
        icons.put(0x1007, R.drawable.blood_pressure);
        icons.put(0x1029, R.drawable.cardio);
        icons.put(0x1011, R.drawable.glucometer);
        icons.put(0x1004, R.drawable.pulse_oximeter);
        icons.put(0x102A, R.drawable.strength_fitness);
        icons.put(0x1008, R.drawable.thermometer);
        icons.put(0x100F, R.drawable.weigh_scale);
        icons.put(0x1048, R.drawable.med_monitor);
        icons.put(0x1014, R.drawable.bca_image);
        icons.put(0x1015, R.drawable.peak_flow_meter);
        icons.put(0x100D, R.drawable.respiration_rate);
        icons.put(0x1006, R.drawable.ecg);
        icons.put(0x1012, R.drawable.inr);
        icons.put(0x1018, R.drawable.sabte);
    }

    /**
     * Returns a MDC code for a given UUID.
     * <p>
     * Returns -1 if not found
     *
     * @param uuid UUID to search for
     * @return corresponding Long MDC code or -1 if not found
     */
    public static long getMdcCodeFromUuid(UUID uuid) {
        // A null uuid throws NullPointerException at the first equals call.
        if (uuid.equals(GattUuids.GattType.BloodPressure.uuid)) {
            return 0x1007L;
        } else if (uuid.equals(GattUuids.GattType.Glucose.uuid)) {
            return 0x1011L;
        } else if (uuid.equals(GattUuids.GattType.HeartRate.uuid)) {
            return 0x1006L;
        } else if (uuid.equals(GattUuids.GattType.ContinuousGlucose.uuid)) {
            return 0x1019L;
        } else if (uuid.equals(GattUuids.GattType.HealthThermometer.uuid)) {
            return 0x1008L;
        } else if (uuid.equals(GattUuids.GattType.PulseOxService.uuid)) {
            return 0x1004L;
        } else if (uuid.equals(GattUuids.GattType.WeightScale.uuid)) {
            return 0x100FL;
        }
        return -1L;
    }

    /**
     * Converts a Calendar to a BTLE 7 or 10 byte value.
     *
     * @param calendar       the calendar set to the time to return
     * @param add10Byte true if returning the 10 byte value
     * @return a byte array corresponding to the BTLE time standard
     */
    @SuppressWarnings({"PointlessBitwiseExpression", "MagicNumber"})
    static byte[] calendarToBtle(Calendar calendar, boolean add10Byte) {
        int arrayLength = (add10Byte) ? 10 : 7;
        byte[] timeValue = new byte[arrayLength];
        // The year is stored low byte first.
        timeValue[0] = (byte) ((calendar.get(Calendar.YEAR)) & 0xFF);
        timeValue[1] = (byte) ((calendar.get(Calendar.YEAR) >> 8) & 0xFF);
        // Calendar.MONTH is zero-based, hence the +1.
        timeValue[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        timeValue[3] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        timeValue[4] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        timeValue[5] = (byte) (calendar.get(Calendar.MINUTE));
        timeValue[6] = (byte) (calendar.get(Calendar.SECOND));
        if (add10Byte) {
            // Maps Calendar's SUNDAY=1 to SATURDAY=7 onto Monday=1 to Sunday=7. Monday (2) gives
            // (7 % 7) + 1 = 1, and Sunday (1) gives (6 % 7) + 1 = 7.
            timeValue[7] = (byte) (((calendar.get(Calendar.DAY_OF_WEEK) + 5)
                    % 7) + 1);
            // Milliseconds as 1/256 of a second, rounded: 500 ms gives (128000 + 500) / 1000 =
            // 128.
            timeValue[8] = (byte) Math.min(255, (((calendar.get(Calendar.MILLISECOND) * 256)
                    + 500) / 1000));
            timeValue[9] = (byte) (0x00);
        }
        return timeValue;
    }
}
