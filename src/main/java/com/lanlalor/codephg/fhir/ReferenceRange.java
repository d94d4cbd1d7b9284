/*
 * Models a reference range as optional low and high Quantity bounds and converts it to and from a
 * JsonObject with low and high keys, following the same pattern as Range. Setters store an empty
 * or null bound as null, isEmpty recomputes from the two bounds, and createJsonObject returns null
 * when both are missing.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import static com.lanlalor.codephg.fhir.StaticTools.getQuantityFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.parseJsonString;

public class ReferenceRange {

    private Quantity low;
    private Quantity high;
    /**
     * Only current after isEmpty recomputes it; true while both bounds are null.
     */
    private boolean empty = true;

    public boolean isEmpty() {
        setIsEmpty();
        return empty;
    }

    public ReferenceRange setLow(Quantity low){
        if (low == null || low.isEmpty()) this.low = null;
        else this.low = low;
        return this;
    }

    public ReferenceRange setHigh(Quantity high){
        if (high == null || high.isEmpty()) this.high = null;
        else this.high = high;
        return this;
    }

    public JsonObject createJsonObject(){
        if (isEmpty()) return null;
        JsonObject refObject = new JsonObject();
        // Each stored bound is non-empty, so its own createJsonObject returns an object rather
        // than null.
        if (low != null) refObject.add("low", low.createJsonObject());
        if (high != null) refObject.add("high", high.createJsonObject());
        return refObject;
    }

    public String serialize(WriterConfig writerConfig){
        JsonObject refRangeObject = createJsonObject();
        return refRangeObject != null ? refRangeObject.toString(writerConfig) : "";
    }

    public static ReferenceRange deSerialize(String serializedRefRange){
        return deSerialize(parseJsonString(serializedRefRange));
    }
    public static ReferenceRange deSerialize(JsonObject jReferenceRange){
        ReferenceRange refRange = new ReferenceRange();
        // Null or empty JSON yields an empty ReferenceRange, never null, so callers can call
        // isEmpty on the result.
        if (jReferenceRange == null || jReferenceRange.isEmpty()) return refRange;
        refRange.setLow(getQuantityFromJson("low", jReferenceRange));
        refRange.setHigh(getQuantityFromJson("high", jReferenceRange));
        return refRange;
    }

    private void setIsEmpty(){
        empty = low == null && high == null;
    }

    public Quantity getHigh() {
        return high;
    }

    public Quantity getLow() {
        return low;
    }
}
