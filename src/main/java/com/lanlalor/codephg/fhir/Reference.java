/*
 * Holds a reference as three optional strings, reference, type and display, and converts it to and
 * from a JsonObject with those same keys. Each setter stores the result of StaticTools.setString,
 * isEmpty recomputes emptiness from the three fields, and createJsonObject returns null for an
 * empty instance so serialize yields an empty string. deSerialize reads each key through the
 * setters, so parsed and hand-built instances follow the same rules.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import static com.lanlalor.codephg.fhir.StaticTools.getStringFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.parseJsonString;
import static com.lanlalor.codephg.fhir.StaticTools.setString;

public class Reference {

    private String reference;
    private String type;
    private String display;
    /**
     * Recomputed on every isEmpty call; true only while all three strings are null.
     */
    private boolean empty = true;

    public boolean isEmpty() {
        setEmpty();
        return empty;
    }

    public Reference setReference(String reference){
        this.reference = setString(reference);
        return this;
    }

    public Reference setType(String type){
        this.type = setString(type);
        return this;
    }

    public Reference setDisplay(String display){
        this.display = setString(display);
        return this;
    }

    public JsonObject createJsonObject(){
        if (isEmpty()) return null;
        JsonObject referenceObject = new JsonObject();
        // Only non-null fields become keys, so absent parts are left out of the JSON.
        if (reference != null) referenceObject.add("reference", reference);
        if (type != null) referenceObject.add("type", type);
        if (display != null) referenceObject.add("display", display);
        return referenceObject;
    }

    public String serialize(WriterConfig writerConfig){
        JsonObject refObject = createJsonObject();
        return refObject != null ? refObject.toString(writerConfig) : "";
    }

    public static Reference deSerialize(String serializedRef){
        return deSerialize(parseJsonString(serializedRef));
    }
    public static Reference deSerialize(JsonObject jRef){
        Reference referenceFhir = new Reference();
        // A null or empty object gives back an empty Reference rather than null.
        if (jRef == null || jRef.isEmpty()) return referenceFhir;
        referenceFhir.setReference(getStringFromJson("reference", jRef));
        referenceFhir.setType(getStringFromJson("type", jRef));
        referenceFhir.setDisplay(getStringFromJson("display", jRef));
        return referenceFhir;
    }


    private void setEmpty(){
        empty = reference == null && type == null && display == null;
    }

    public String getDisplay() {
        return display;
    }

    public String getReference() {
        return reference;
    }

    public String getType() {
        return type;
    }
}
