package dk.jalrolix.phg.device_communication.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A struct representing a medical device
 */
public class Device {
    /**
     * @param persistentDeviceId The unique persistent id of this device for identification among all devices in the platform
     * @param name The name of this device
     * @param manufacturer The manufacturer of this device
     * @param modelNumber The model number of this device
     * @param serialNumber The serial number of this device
     * @param specializations The IEEE 11073 device specializations that this specific device supports
     */

    private final String persistentDeviceId;
    private String name;
    private String manufacturer;
    private String modelNumber;
    private String serialNumber;
    private int[] specializations;

    /**
     * The specializations array is stored as given, not copied.
     */
    public Device(String persistentDeviceId, String name, String manufacturer, String modelNumber, String serialNumber, int[] specializations) {
        this.persistentDeviceId = persistentDeviceId;
        this.name = name;
        this.manufacturer = manufacturer;
        this.modelNumber = modelNumber;
        this.serialNumber = serialNumber;
        this.specializations = specializations;
    }

    JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("persistentDeviceId", this.persistentDeviceId);
        obj.put("name", this.name);
        obj.put("manufacturer", this.manufacturer);
        obj.put("modelNumber", this.modelNumber);
        obj.put("serialNumber", this.serialNumber);
        JSONArray sp = new JSONArray();
        // Written as unsigned, so -1 goes out as 4294967295.
        for (int i : this.specializations) {
            sp.put(Integer.toUnsignedLong(i));
        }
        obj.put("specializations", sp);
        return obj;
    }

    public static Device fromJson(JSONObject value) throws JSONException {
        // Only persistentDeviceId is required. The other string fields are optional.
        String persistentDeviceId = value.getString("persistentDeviceId");
        String name = value.optString("name");
        String manufacturer = value.optString("manufacturer");
        String modelNumber = value.optString("modelNumber");
        String serialNumber = value.optString("serialNumber");
        int[] specializations;
        // Without a "specializations" array the device gets an empty array, never null.
        JSONArray spec = value.optJSONArray("specializations");
        if(spec != null) {
            specializations = new int[spec.length()];
            for (int j = 0; j < spec.length(); j++) {
                // The cast keeps the low 32 bits, so 4294967295 becomes -1. This reverses toJson.
                specializations[j] = (int)spec.getLong(j); // NOTE: We risk overflow here, but it is ok
            }
        } else {
            specializations = new int[0];
        }

        return new Device(persistentDeviceId, name, manufacturer, modelNumber, serialNumber, specializations);
    }
}
