package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

/**
 * Periods are a simple tools to set starts and ends for some elements in the measurements, for
 * example they can be start and end for a PEF maneuver, start and end for a SPO2 session etc.
 */
public class Period {
    private DateTime start;
    private DateTime end;
    /**
     * Cached result of setEmpty, current only right after isEmpty refreshes it.
     */
    private boolean empty;

    /**
     * Empty constructor for Period class
     */
    public Period() {
        // A new Period has neither bound, so it starts empty.
        this.empty = true;
    }

    /**
     * Method to check for Period emptyness.
     * @return true if both start and end are null, otherwise false
     */
    public boolean isEmpty() {
        setEmpty();
        return this.empty;
    }

    /**
     * Setter for the start field of period.
     *
     * @param start A DateTime object for the start time.
     * @return Current object
     */
    public Period setStart(DateTime start) {
        // An empty DateTime is stored as null, so a Period holding only empty dates still counts
        // as empty.
        this.start = (start == null || start.isEmpty() ? null : start);
        return this;
    }

    /**
     * Setter for the end field of period.
     *
     * @param end A DateTime object for the end time.
     * @return Current object
     */
    public Period setEnd(DateTime end) {
        this.end = (end == null || end.isEmpty() ? null : end);
        return this;
    }

    /**
     * Method to create a Json object will all not null fields set.
     * @return Java object representing Period json object, or null if Period is empty.
     */
    public JsonObject createJsonObject(){
        JsonObject output = null;
        // Either bound may be missing, and only the bounds that are set are written. An empty
        // Period gives null.
        if (!this.isEmpty()){
            output = new JsonObject();
            if (start != null) {output.add("start", start.createJsonValue());}
            if (end != null) {output.add("end", end.createJsonValue());}
        }
        return output;
    }

    /**
     * Method to obtain the string representation of the Period.
     * @param writerConfig WriterConfig to print the json string as min or pretty.
     * @return Jsonstring representation or empty string if Period is Empty.
     */
    public String serialize(WriterConfig writerConfig){
        JsonObject aux = createJsonObject();
        return ( aux != null ? aux.toString(writerConfig) : "");
    }

    /**
     * Deserialize generate a Period Object from a json string representation.
     * @param periodStr is the json string for deserialization. Must be a valid json String representation.
     * @return a Period POJO deserialized from json string.
     */
    public static Period deSerialize(String periodStr){
        return deSerialize( StaticTools.parseJsonString(periodStr));
    }

    /**
     * Deserialize generate a Period Object from a json  representation.
     * @param periodObj is the json that contain period data.
     * @return a Period POJO deserialized from json. Return object is empty if json is null or empty.
     */
    public static Period deSerialize(JsonObject periodObj){
        Period period = new Period();
        // Null or empty JSON gives an empty Period rather than null. Missing start or end keys
        // leave that bound unset.
        if (periodObj != null && !periodObj.isEmpty()) {
            period.setStart(StaticTools.getDateTimeFromJson("start", periodObj));
            period.setEnd(StaticTools.getDateTimeFromJson("end", periodObj));
        }
        return period;
    }

    /**
     * Private method to set if Period is Empty, checking start and end for null values.
     */
    private void setEmpty() {
        this.empty = (this.start == null && this.end == null);
    }

    public DateTime getEnd() {
        return end;
    }

    public DateTime getStart() {
        return start;
    }
}
