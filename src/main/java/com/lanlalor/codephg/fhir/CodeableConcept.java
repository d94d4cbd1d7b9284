package com.lanlalor.codephg.fhir;

import com.lanlalor.codephg.inter.Mdc;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The CodeableConcept FHIR type
 */
public class CodeableConcept {

    private String text;
    private ArrayList<Coding> codings;
    /**
     * Not kept up to date by the setters; isEmpty() recomputes it on every call, so read it only
     * through isEmpty().
     */
    private boolean empty = true;

    /**
     * Create a CodeableConcept object
     */
    public CodeableConcept() {

    }

    /**
     * Get if this {@code CodeableConcept} has properties set 
     * 
     * @return If this {@code CodeableConcept} is empty or not
     */
    public boolean isEmpty() {
        this.setIsEmpty();
        return this.empty;
    }

    /**
     * Set the {@code Coding} array within this {@code CodeableConcept} using the specified Coding array 
     * 
     * @param codings Coding array to set to this {@code CodeableConcept}
     * @return This {@code CodeableConcept}
     */
    public CodeableConcept setCodings(ArrayList<Coding> codings) {
        // An empty list is stored as null so that isEmpty() and createJsonObject() only have to
        // test for null. The caller's list is kept by reference, so later changes to it show up
        // here.
        this.codings = (codings == null || codings.isEmpty()) ? null : codings;
        return this;
    }

    /**
     * Add one single {@code Coding} object to this {@code CodeableConcept}
     * 
     * @param coding Coding object to add to this {@code CodeableConcept}
     * @return This {@code CodeableConcept}
     */
    public CodeableConcept addCoding(Coding coding) {
        // Null or empty codings are dropped, so this method never adds an empty Coding to the
        // list.
        if (coding != null && !coding.isEmpty()) {
            if (this.codings == null) {
                this.codings = new ArrayList<>();
            }
            this.codings.add(coding);
        }
        return this;
    }

    /**
     * Set the {@code text} field within this {@code CodeableConcept} using the specified text 
     * 
     * @param text text to be set to this {@code CodeableConcept}
     * @return This {@code CodeableConcept}
     */
    public CodeableConcept setText(String text) {
        this.text = StaticTools.setString(text);
        return this;
    }

    /**
     * Create a JsonObject from this {@code CodeableConcept}
     * 
     * @return The created JsonObject
     */
    public JsonObject createJsonObject() {

        // Returns null rather than an empty object; serialize() turns that null into "".
        if (this.isEmpty()) {
            return null;
        }

        JsonObject codeConceptObj = new JsonObject();

        // handleCodings returns the object to keep using, so its result is assigned back.
        if (this.codings != null)
            codeConceptObj = StaticTools.handleCodings(this.codings, "coding",
                    codeConceptObj);

        if (this.text != null)
            codeConceptObj.add("text", this.text);

        return codeConceptObj;
    }

    /**
     * Create a String in the format of the specified {@code WriterConfig} object
     * @param config The {@code WriterConfig} object to write with
     * @return The serialization this {@code CodeableConcept} in the format of the specified {@code WriterConfig} object
     */
    public String serialize(WriterConfig config) {
        JsonObject codeConceptObj = this.createJsonObject();
        return (codeConceptObj != null) ? codeConceptObj.toString(config) : "";
    }

    /**
     * Create a {@code CodeableConcept} from a JSON String
     * @param jsonString String representation of the {@code CodeableConcept} in JSON format
     * @return The created {@code CodeableConcept} as the specified on the JSON String
     */
    public static CodeableConcept deSerialize(String jsonString) {
        JsonObject codeableConceptObj = StaticTools.parseJsonString(jsonString);
        return deSerialize(codeableConceptObj);
    }

    /**
     * Create a {@code CodeableConcept} from a {@code JsonObject}
     * @param codeableConceptObj JsonObject representation from this {@code CodeableConcept}
     * @return The created {@code CodeableConcept} as the specified on the {@code JsonObject}
     */
    public static CodeableConcept deSerialize(JsonObject codeableConceptObj) {
        CodeableConcept ff = new CodeableConcept();
        if (codeableConceptObj != null && !codeableConceptObj.isEmpty()) {
            // A missing or empty "coding" array ends up as null through setCodings.
            ff.setCodings(StaticTools.getCodingListFromJson("coding", codeableConceptObj));
            ff.setText(StaticTools.getStringFromJson("text", codeableConceptObj));
        }
        return ff;
    }

    /**
     * Create a {@code CodeableConcept}
     * @param system The value for the system field of the {@code Coding} that is inside the {@code CodeableConcept}
     * @param code The value for the code field of the {@code Coding} that is inside the {@code CodeableConcept}
     * @param display The value for the display field of the {@code Coding} that is inside the {@code CodeableConcept}
     * @param text The value for the text field of the {@code CodeableConcept} 
     * @return The resulting {@code CodeableConcept}
     */
    public static CodeableConcept createCodeableConcept(String system, String code, String display, String text) {
        CodeableConcept cc = new CodeableConcept();
        cc.addCoding(Coding.createCoding(system, code, display));
        // An empty text is skipped so the concept does not carry a blank text field.
        if ((text != null) && !text.isEmpty())
            cc.setText(text);
        return cc;
    }

    /**
     * Create a {@code CodeableConcept} using MDC
     * @param nomenclatureCode32 the data to match/map with the MDC rules
     * @return The {@code CodeableConcept} with the MDC format of the specified {@code nomenclatureCode32}
     */
    public static CodeableConcept createMdcCodeableConcept(long nomenclatureCode32) {
        // The code is the decimal form of the number, e.g. 12345 becomes "12345". The system is
        // the ISO/IEEE 11073-10101 nomenclature, and the text reads "<reference id>:
        // <description>" from the Mdc lookups.
        String code = String.valueOf(nomenclatureCode32);
        return CodeableConcept.createCodeableConcept("urn:iso:std:iso:11073:10101", code, null,
                Mdc.getReferenceIdFromCode(nomenclatureCode32) + ": " + Mdc.getStringFromCode(nomenclatureCode32));
    }

    /**
     * Only holds because the setters store missing or empty input as null.
     */
    private void setIsEmpty() {
        this.empty = (this.text == null && this.codings == null);
    }

    /**
     * Get the {@code Coding} array within this {@code CodeableConcept}
     * @return The Coding array (List) within this {@code CodeableConcept}
     */
    public List<Coding> getCodings() {
        // Returns the stored list itself, not a copy, or null when there are no codings.
        return codings;
    }

    /**
     * Get the {@code text} field within this {@code CodeableConcept}
     * @return The text within this {@code CodeableConcept}
     */
    public String getText() {
        return this.text;
    }
}
