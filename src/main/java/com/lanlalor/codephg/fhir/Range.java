/*
 * Represents a range bounded by optional low and high Quantity objects and maps it to and from a
 * JsonObject with low and high keys. Setters drop empty quantities to null, isEmpty recomputes
 * from the two bounds, and createJsonObject returns null when neither bound is present, which
 * serialize turns into an empty string.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import static com.lanlalor.codephg.fhir.StaticTools.getQuantityFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.parseJsonString;

public class Range {

    private Quantity low;
    private Quantity high;
    private boolean empty = true;

    public boolean isEmpty() {
        setEmpty();
        return empty;
    }

    public Range setLow(Quantity low){
        // A bound with no fields set is treated as missing, so a range given only empty bounds
        // counts as empty.
        if (low == null || low.isEmpty()) this.low = null;
        else this.low = low;
        return this;
    }

    public Range setHigh(Quantity high){
        if (high == null || high.isEmpty()) this.high = null;
        else this.high = high;
        return this;
    }

    public JsonObject createJsonObject(){
        if (isEmpty()) return null;
        JsonObject rangeObject = new JsonObject();
        if (low != null) rangeObject.add("low", low.createJsonObject());
        if (high != null) rangeObject.add("high", high.createJsonObject());
        return rangeObject;
    }

    public String serialize(WriterConfig writerConfig){
        JsonObject rangeObject = createJsonObject();
        return rangeObject != null ? rangeObject.toString(writerConfig) : "";
    }

    public static Range deSerialize(String serializedRange){
        return deSerialize(parseJsonString(serializedRange));
    }
    public static Range deSerialize(JsonObject jRange){
        Range range = new Range();
        if (jRange == null || jRange.isEmpty()) return range;
        // Either bound may be absent; the other is still read.
        range.setLow(getQuantityFromJson("low", jRange));
        range.setHigh(getQuantityFromJson("high", jRange));
        return range;
    }

    private void setEmpty(){
        empty = low == null && high == null;
    }

    public Quantity getHigh() {
        return high;
    }

    public Quantity getLow() {
        return low;
    }
}
