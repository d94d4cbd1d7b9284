package com.lanlalor.codephg.inter;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.WriterConfig;

/**
 * Provides an implementation of Duplicate Filter and internal management data
 **/
public class DuplicateFilter {

    /**
     * Duplicate filter identifier, the concatenation of patient ID, PHD device ID and server URL
     */
    private String filterIdentifier;

    /**
     * Observation submittal server base URL
     */
    private String serverUrl;

    /**
     * Flag indicating that the filter has been set for Patient, PHG Device and PHD Device
     */
    private boolean isSet = false;

    /**
     * Flag indicating that Observation Filter has been set
     */
    private boolean observationFilterSet = false;

    /**
     * Patient ID stored in the filter
     */
    private String patientId = "";

    /**
     * PHG DeviceID stored by the filter
     */
    private String phgDeviceId = "";

    /**
     * PHD DeviceID in the filter
     */
    private String phdDeviceId = "";

    /**
     * Observation submittal timestamp for the latest msmt sent to the observation server
     */
    private long latestMsmtTime = 0;

    /**
     * Temporary Observation submittal timestamp for the latest msmt sent to the observation server
     */
    private long temporaryMsmtTime = 0;

    /**
     * The private default empty constructor is to prevent this instance being
     * created by itself as a standalone object. Instead, the static deSerialize() method
     * ensures that only a legitimate filter object can be created from the persisted
     * form.
     */
    private DuplicateFilter()
    {
        // do nothing
    }

    /**
     * A constructor that creates a duplicate filter instance with the given identifier
     * @param patientId The patient ID
     * @param phdDeviceId The PHD device ID
     * @param URL The server url for this filter instance
     */
    DuplicateFilter(String patientId, String phdDeviceId, String URL)
    {
        // Only the concatenation is kept, so ("ab", "c", url) and ("a", "bc", url) give the same
        // identifier and match the same filter.
        filterIdentifier = patientId + phdDeviceId + URL;
        serverUrl = URL;
    }

    /**
     * Checks if the given paramaters match this filter instance's concatenated identifier
     * @param patientID
     * @param phdDeviceID
     * @param URL
     * @return True if there's a match
     */
    boolean isMatch( String patientID, String phdDeviceID, String URL )
    {
        String newIdentifier = patientID + phdDeviceID + URL;
        return filterIdentifier.equals( newIdentifier );
    }

    /**
     * Checks if the given parameter matches this filter instance's identifier
     * @param ID
     * @return True if there's a match
     */
    boolean isMatch( String ID ){
        return filterIdentifier.equals( ID );
    }

    /**
     * Sets the filter with the latest msmt time and the Observation filter flag
     */
    synchronized void updateObservationFilterOnly()
    {
        observationFilterSet = true;
        // Commits the time staged by setLatestMsmtTime. Until a commit, getLatestMsmtTime keeps
        // returning the previously committed value.
        latestMsmtTime = temporaryMsmtTime;
    }

    /**
     * JSON parsing to extract the patient ID, PHG device ID and PHD device ID
     * from the input response and update the filter with the IDs as well as
     * the latest msmt timestamp
     */
    synchronized void updateFilter(String JsonResponse) throws IllegalArgumentException{
        // check if filter has already been set
        if (isSet)
        {
            // Once all three IDs are known, a later response is not parsed again; it only commits
            // the staged time.
            latestMsmtTime = temporaryMsmtTime;
            return;
        }

        // check if the input is empty or null
        if (JsonResponse == null || JsonResponse.isEmpty())
        {
            return;
        }

        JsonValue jsonThing;
        try{
            jsonThing = Json.parse(JsonResponse);
        } catch (ParseException e) {
            // Parse failures surface as IllegalArgumentException carrying the parser message; the
            // filter is left unchanged.
            throw new IllegalArgumentException("JSON ParseException " + e.getMessage());
        }

        // process only if the json was parsed OK and exists
        if (jsonThing == null || !jsonThing.isObject())
        {
            return;
        }

        // the json must be a Bundle with type transaction-response; otherwise return
        JsonObject jsonBundle = jsonThing.asObject();
        // A response that is not a transaction-response Bundle with a non-empty entry array is
        // ignored without error and commits no time.
        String resourceType = jsonBundle.getString("resourceType","");
        if (!resourceType.equals("Bundle"))
        {
            return;
        }
        String bundleType = jsonBundle.getString("type","");
        if ( ! bundleType.equals("transaction-response"))
        {
            return;
        }

        JsonValue jsonEntries = jsonBundle.get("entry");
        if (jsonEntries == null || !jsonEntries.isArray())
        {
            return;
        }

        JsonArray jsonEntriesArray = jsonEntries.asArray();
        if (jsonEntriesArray == null || jsonEntriesArray.isEmpty())
        {
            return;
        }

        // find the entries that contain the locations of the Patient, PHG and PHD Device objects
        // the ID is taken as the second segment of the location path
        for ( JsonValue entryValue : jsonEntriesArray )
        {
            if (entryValue.isObject())
            {
                JsonValue responseValue = entryValue.asObject().get("response");
                if (responseValue != null && responseValue.isObject())
                {
                    String locationString = responseValue.asObject().getString("location", "");
                    if (!locationString.isEmpty())
                    {
                        // For a location such as "Patient/123/_history/1" the split gives
                        // ["Patient", "123", "_history", "1"], so the ID is "123".
                        String subdirs[] = locationString.split( "/" );
                        if (locationString.contains( "Patient" ))
                        {
                            // A later Patient entry overwrites an earlier one. A location without
                            // a slash leaves patientId unchanged.
                            if (subdirs.length >= 2)
                                patientId = subdirs[1];

                        }
                        else if (locationString.contains( "Device" )
                                || locationString.contains( "DeviceComponent" ))
                        {
                            // Device locations are assigned in the order the entries appear. The
                            // first becomes the PHG device ID, the second the PHD device ID, and
                            // any later ones are ignored.
                            if (phgDeviceId.isEmpty())
                                phgDeviceId = subdirs[1];
                            else if (phdDeviceId.isEmpty())
                            {
                                phdDeviceId = subdirs[1];
                                // The filter counts as set only when the PHD device ID is found,
                                // and that same step commits the staged time. A response naming a
                                // single device leaves isSet false and commits nothing.
                                isSet = true;
                                observationFilterSet = true;
                                latestMsmtTime = temporaryMsmtTime;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Produces a JSON formatted String using the filter instance
     * @param configuration The writer configuration described in the Class WriterConfig
     * @return JSON-formatted String of the filter
     */
    String serializeFilter(WriterConfig configuration)
    {
        // first create the JSON object using createJsonObject method
        JsonObject jsonFilter = createJsonObject();
        // if the createJsonObject returned null then return empty string
        if (jsonFilter == null)
            return "";
        // if the JSON object is created, call the toString method with config as the argument
        // which returns the formatted String accordingly
        else
            return jsonFilter.toString(configuration);
    }

    /**
     * Produces a JSON object using the fields of the filter object
     * @return JSON object
     */
    JsonObject createJsonObject()
    {
        // create a JSON object
        JsonObject json = new JsonObject();
        // add all filter's fields to the newly created JSON object
        json.add("filterIdentifier", filterIdentifier);
        // The staged time is not written, so only committed times survive a save and restore.
        // These keys must stay in step with the ones deSerialize reads, or a field falls back to
        // its default on restore.
        json.add("isSet", isSet);
        json.add("observationFilterSet", observationFilterSet);
        json.add("patientId", patientId);
        json.add("phgDeviceId", phgDeviceId);
        json.add("phdDeviceId", phdDeviceId);
        json.add("serverUrl", serverUrl);
        json.add("latestMsmtTime", latestMsmtTime );
        return json;
    }

    /**
     * Creates a filter object initialized with the JSON-formatted String
     * @param jsonString as input comes from Json's toString() method
     * @return Filter object extracted from the jsonString
     */
    static DuplicateFilter deSerialize(String jsonString) {
        JsonValue jsonThing;
        try {
            jsonThing = Json.parse(jsonString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("JSON ParseException " + e.getMessage());
        }
        return deSerialize(jsonThing.asObject());
    }

    /**
     * Creates a filter object initialized with the JSON object
     * @param obj as input using Json.parse(String json) method
     * @return Filter object extracted from the JSON obj
     */
    static DuplicateFilter deSerialize(JsonObject obj) {
        DuplicateFilter metadata = new DuplicateFilter(); // default constructor
        // A null or empty object yields an instance whose fields keep their initial values.
        if (obj == null || obj.isEmpty())
            return metadata;

        // retrieve each field from the JSON object and initialize the filter
        metadata.filterIdentifier = obj.getString("filterIdentifier", "");
        // Missing keys fall back to empty strings, false or 0.
        metadata.isSet = obj.getBoolean("isSet", false);
        metadata.observationFilterSet = obj.getBoolean("observationFilterSet", false);
        metadata.patientId = obj.getString("patientId", "");
        metadata.phgDeviceId = obj.getString("phgDeviceId", "");
        metadata.phdDeviceId = obj.getString("phdDeviceId", "");
        metadata.serverUrl = obj.getString("serverUrl", "");
        // The staged time starts at the persisted value, so setLatestMsmtTime only stages times
        // later than the last committed one.
        metadata.latestMsmtTime = metadata.temporaryMsmtTime = obj.getLong("latestMsmtTime", 0);

        return metadata;
    }

    /**
     * Returns the filter identifier
     * @return String identifier
     */
    public String getFilterIdentifier() {
        return filterIdentifier;
    }

    /**
     * Gets the timestamp of the latest msmt sent to the server
     * @return timestamp in ms
     */
    long getLatestMsmtTime() {
        return latestMsmtTime;
    }

    /**
     * Gets the current Patient ID
     * @return String Patient ID
     */
    String getPatientId() {
        return patientId;
    }

    /**
     * Gets the current PHD Device ID
     * @return String PHD deviceID
     */
    String getPhdDeviceId() {
        return phdDeviceId;
    }

    /**
     * Gets the current PHG Device ID
     * @return String PHG deviceID
     */
    String getPhgDeviceId() {
        return phgDeviceId;
    }

    /**
     * Gets the server base url
     * @return String URL
     */
    String getServerUrl() {
        return serverUrl;
    }

    boolean isObservationFilterSet() {
        return observationFilterSet;
    }

    /**
     * Clears out flags and IDs
     */
    void resetFilter()
    {
        // filterIdentifier and the staged time are kept. isMatch still finds this filter after a
        // reset, and the next commit brings back the staged time.
        isSet  = false;
        observationFilterSet = false;
        patientId = "";
        phgDeviceId = "";
        phdDeviceId = "";
        serverUrl = "";
        latestMsmtTime = 0;
    }

    /**
     * Updates the temporary latest msmt time, if the given time is later than the stored temporary time
     * @param newMsmtTime
     */
    void setLatestMsmtTime(long newMsmtTime) {
        // Keeps the largest time seen: staging 1000 then 900 leaves 1000 staged.
        if (temporaryMsmtTime < newMsmtTime)
            temporaryMsmtTime = newMsmtTime;

    }
}
