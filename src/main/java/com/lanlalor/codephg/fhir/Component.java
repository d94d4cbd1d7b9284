package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The Component FHIR type
 */
public class Component {

    private CodeableConcept code;
    private Quantity valueQuantity;
    private CodeableConcept valueCodeableConcept;
    private String valueString;
    private Range valueRange;
    private DateTime valueDateTime;
    private CodeableConcept dataAbsentReason;
    private ArrayList<CodeableConcept> interpretations;

    /**
     * True when exactly one of the value fields holds a value. The setters keep every other value
     * field null, and a dataAbsentReason excludes all values.
     */
    private boolean valueIsSet = false;
    private boolean empty = true;

    /**
     * Create a Component object
     */
    public Component() {

    }

    /**
     * Get if this {@code Component} has properties set 
     * 
     * @return If this {@code Component} is empty or not
     */
    public boolean isEmpty() {
        this.setIsEmpty();
        return this.empty;
    }

    /**
     * Set the {@code code} field within this {@code Component} to the specified value
     * @param inputCode the value to set in this {@code Component} field
     */
    public void setCode(CodeableConcept inputCode) {
        if (inputCode == null || inputCode.isEmpty()) {
            this.code = null;
        }
        else {
            this.code = inputCode;
        }
    }

    /**
     * Set the {@code value} field within this {@code Component} to the specified value
     * 
     * @param quantity The value to set in the {@code valueQuantity} field of this {@code Component}
     * @return Whether the value was set or not
     */
    public boolean setValue(Quantity quantity) {
        // Rejected when a different value type is already set (the flag is on but this field is
        // null) or a dataAbsentReason is present. Replacing a value of the same type is allowed.
        // Example: setValue(quantity) followed by setValue(range) returns false; calling
        // setValue((Quantity) null) first frees the slot, and then setValue(range) returns true.
        if ((this.valueIsSet && this.valueQuantity == null) || (this.dataAbsentReason != null)) {
            // value is already set or dataAbsentReason is set. Only one value allowed
            return false;
        }

        if (quantity == null || quantity.isEmpty()) {
            this.valueQuantity = null;
        }
        else {
            this.valueQuantity = quantity;
        }
        // Derived from this field alone. That is correct only because the guard above ensures the
        // other value fields are null whenever this setter proceeds.
        this.valueIsSet = (this.valueQuantity != null);

        return true;
    }

    /**
     * Set the {@code value} field within this {@code Component} to the specified value
     * 
     * @param codeableConcept The value to set in the {@code valueCodeableConcept} field of this {@code Component}
     * @return Whether the value was set or not
     */
    public boolean setValue(CodeableConcept codeableConcept) {
        // Same one-value rule as setValue(Quantity).
        if ((this.valueIsSet && this.valueCodeableConcept == null) || (this.dataAbsentReason != null)) {
            // value is already set or dataAbsentReason is set. Only one value allowed
            return false;
        }

        if (codeableConcept == null || codeableConcept.isEmpty()) {
            this.valueCodeableConcept = null;
        }
        else {
            this.valueCodeableConcept = codeableConcept;
        }
        this.valueIsSet = (this.valueCodeableConcept != null);

        return true;
    }

    /**
     * Set the {@code value} field within this {@code Component} to the specified value
     * 
     * @param dateTime The value to set in the {@code valueDateTime} field of this {@code Component}
     * @return Whether the value was set or not
     */
    public boolean setValue(DateTime dateTime) {
        // Same one-value rule as setValue(Quantity).
        if ((this.valueIsSet && this.valueDateTime == null) || (this.dataAbsentReason != null)) {
            // value is already set or dataAbsentReason is set. Only one value allowed
            return false;
        }

        if (dateTime == null || dateTime.isEmpty()) {
            this.valueDateTime = null;
        }
        else {
            this.valueDateTime = dateTime;
        }
        this.valueIsSet = (this.valueDateTime != null);

        return true;
    }

    /**
     * Set the {@code value} field within this {@code Component} to the specified value
     * 
     * @param range The value to set in the {@code valueRange} field of this {@code Component}
     * @return Whether the value was set or not
     */
    public boolean setValue(Range range) {
        // Same one-value rule as setValue(Quantity).
        if ((this.valueIsSet && this.valueRange == null) || (this.dataAbsentReason != null)) {
            // value is already set or dataAbsentReason is set. Only one value allowed
            return false;
        }

        if (range == null || range.isEmpty()) {
            this.valueRange = null;
        }
        else {
            this.valueRange = range;
        }

        this.valueIsSet = (this.valueRange != null);

        return true;
    }

    /**
     * Set the {@code value} field within this {@code Component} to the specified value
     * @param valueString The value to set in the {@code valueString} field of this {@code Component} 
     * @return Whether the value was set or not
     */
    public boolean setValue(String valueString) {
        // Same one-value rule as setValue(Quantity).
        if ((this.valueIsSet && this.valueString == null) || (this.dataAbsentReason != null)) {
            // value is already set or dataAbsentReason is set. Only one value allowed
            return false;
        }

        // The string passes through setString, and the flag follows whether anything was stored.
        this.valueString = StaticTools.setString(valueString);
        this.valueIsSet = (this.valueString != null);

        return true;
    }

    /**
     * Set the {@code dataAbsentReason} field within this {@code Component} to the specified input
     * @param dataAbsentReason The value to set in the {@code dataAbsentReason} field of this {@code Component}
     * @return This {@code Component}
     */
    public Component setDataAbsentReason(CodeableConcept dataAbsentReason) {
        // An empty reason is treated as null. A null reason leaves any existing value untouched.
        if (dataAbsentReason == null || dataAbsentReason.isEmpty()) {
            dataAbsentReason = null;
        }

        this.dataAbsentReason = dataAbsentReason;

        // A present reason wipes every value, which keeps value and dataAbsentReason mutually
        // exclusive.
        if (dataAbsentReason != null) {
            // If value was set then set to false:
            this.valueIsSet = false;
            this.valueQuantity = null;
            this.valueCodeableConcept = null;
            this.valueRange = null;
            this.valueString = null;
            this.valueDateTime = null;
        }

        return this;
    }

    /**
     * Set the {@code interpretations} array within this {@code Component} using the specified {@code interpretations} array
     * @param interpretations The values to set in the {@code interpretation} field of this {@code Component}
     * @return This {@code Component}
     */
    public Component setInterpretations(ArrayList<CodeableConcept> interpretations) {
        // Empty lists are stored as null; otherwise the caller's list is kept by reference.
        interpretations = (interpretations == null || interpretations.isEmpty()) ? null : interpretations;
        this.interpretations = interpretations;
        return this;
    }

    /**
     * Add a new {@code CodeableConcept} to the {@code interpretations} array
     * @param interpretation the value to add inside the {@code interpretation} field of this {@code Component}
     * @return This {@code Component}
     */
    public Component addInterpretation(CodeableConcept interpretation) {
        // Null or empty concepts are ignored, so the list only gains non-empty entries here.
        if (interpretation != null && !interpretation.isEmpty()) {
            if (this.interpretations == null) {
                this.interpretations = new ArrayList<>();
            }
            this.interpretations.add(interpretation);
        }

        return this;
    }

    /**
     * Create a JsonObject from this {@code Component}
     * 
     * @return The created JsonObject
     */
    public JsonObject createJsonObject() {
        if (this.isEmpty()) {
            return null;
        }

        JsonObject finalObj = new JsonObject();

        if (this.code != null) {
            JsonObject codeObj = code.createJsonObject();
            if (codeObj != null) {
                finalObj.add("code", codeObj);
            }
        }

        // At most one value field is non-null, so only one value key is ever written. The checks
        // run in the order Quantity, CodeableConcept, Range, String, DateTime.
        if (this.valueIsSet) {
            if (this.valueQuantity != null) {
                JsonObject valueQuantityObj = this.valueQuantity.createJsonObject();
                if (valueQuantityObj != null) {
                    finalObj.add("valueQuantity", valueQuantityObj);
                }
            }
            else if (this.valueCodeableConcept != null) {
                JsonObject valueCodeableConceptObj = this.valueCodeableConcept.createJsonObject();
                if (valueCodeableConceptObj != null) {
                    finalObj.add("valueCodeableConcept", valueCodeableConceptObj);
                }
            }
            else if (this.valueRange != null) {
                JsonObject valueRangeObj = this.valueRange.createJsonObject();
                if (valueRangeObj != null) {
                    finalObj.add("valueRange", valueRangeObj);
                }
            }
            else {
                // An empty string counts as absent, and the branch then falls through to
                // valueDateTime.
                if (this.valueString != null && !this.valueString.isEmpty()) {
                    finalObj.add("valueString", this.valueString);
                }
                else {
                    if (this.valueDateTime != null) {
                        finalObj.add("valueDateTime", this.valueDateTime.createJsonValue());
                    }
                }
            }
        }

        if (this.dataAbsentReason != null) {
            JsonObject dataAbsentReasonObj = this.dataAbsentReason.createJsonObject();
            if (dataAbsentReasonObj != null) {
                finalObj.add("dataAbsentReason", dataAbsentReasonObj);
            }

        }

        if (this.interpretations != null) {
            // handleCodeableConcepts returns the object to keep using, so its result is assigned
            // back.
            finalObj = StaticTools.handleCodeableConcepts(interpretations, "interpretation", finalObj);
        }

        return finalObj;
    }

    /**
     * Create a String in the format of the specified {@code WriterConfig} object
     * @param config The {@code WriterConfig} object to write with
     * @return The serialization this {@code Component} in the format of the specified {@code WriterConfig} object
     */
    public String serialize(WriterConfig config) {
        JsonObject componentObj = this.createJsonObject();
        return (componentObj != null) ? componentObj.toString(config) : "";
    }

    /**
     * Create a {@code Component} from a JSON String
     * @param jsonString String representation of the {@code Component} in JSON format
     * @return The created {@code Component} as the specified on the JSON String
     */
    public static Component deSerialize(String jsonString) {
        JsonObject componentObj = StaticTools.parseJsonString(jsonString);
        return deSerialize(componentObj);
    }

    /**
     * Create a {@code Component} from a {@code JsonObject}
     * @param componentObj JsonObject representation from this {@code Component}
     * @return The created {@code Component} as the specified on the {@code JsonObject}
     */
    public static Component deSerialize(JsonObject componentObj) {
        Component cp = new Component();
        if (componentObj != null && !componentObj.isEmpty()) {
            cp.setCode(StaticTools.getCodeableConceptFromJson("code", componentObj));
            // Read before any value: once a reason is set, every setValue call would be rejected,
            // so the value lookups are skipped.
            cp.setDataAbsentReason(
                    StaticTools.getCodeableConceptFromJson("dataAbsentReason", componentObj));

            if (cp.getDataAbsentReason() == null) {
                // Value types are tried in a fixed order. Once one is stored, the setValue guard
                // rejects the later types.
                cp.setValue(StaticTools.getQuantityFromJson("valueQuantity", componentObj));
                if (cp.getValueQuantity() == null) {
                    cp.setValue(StaticTools.getCodeableConceptFromJson("valueCodeableConcept",
                            componentObj));
                    if (cp.getValueCodeableConcept() == null) {
                        JsonValue dtmVal = componentObj.get("valueDateTime");
                        if (dtmVal != null) {
                            // DateTime.deSerialize throws IllegalArgumentException on a malformed
                            // string, and that exception propagates out of this method.
                            cp.setValue(DateTime.deSerialize(dtmVal.asString()));
                        }
                        if (cp.getValueDateTime() == null) {
                            cp.setValue(StaticTools.getRangeFromJson("valueRange", componentObj));
                            if (cp.getValueDateTime() == null) {
                                cp.setValue(
                                        StaticTools.getStringFromJson("valueString", componentObj));
                            }
                        }
                    }
                }
            }

            cp.setInterpretations(
                    StaticTools.getCodeableConceptListFromJson("interpretation", componentObj));
        }
        return cp;
    }

    private void setIsEmpty() {
        // Uses valueIsSet instead of testing each value field, which relies on the setters keeping
        // the flag accurate.
        this.empty = (this.code == null && !this.valueIsSet && this.dataAbsentReason == null
                && this.interpretations == null);
    }

    /**
     * Get the {@code code} field value of this {@code Component} object
     * @return the {@code code} field value of this {@code Component} object
     */
    public CodeableConcept getCode() {
        return this.code;
    }


    /**
     * Get the {@code dataAbsentReason} field value of this {@code Component} object
     * @return the {@code dataAbsentReason} field value of this {@code Component} object
     */
    public CodeableConcept getDataAbsentReason() {
        return this.dataAbsentReason;
    }

    /**
     * Get the {@code interpretation} array value of this {@code Component} object
     * @return the {@code interpretation} array value of this {@code Component} object
     */
    public List<CodeableConcept> getInterpretations() {
        return this.interpretations;
    }


    /**
     * Get the {@code valueCodeableConcept} field value of this {@code Component} object
     * @return the {@code valueCodeableConcept} field value of this {@code Component} object
     */
    public CodeableConcept getValueCodeableConcept() {
        return this.valueCodeableConcept;
    }

    /**
     * Get the {@code valueDateTime} field value of this {@code Component} object
     * @return the {@code valueDateTime} field value of this {@code Component} object
     */
    public DateTime getValueDateTime() {
        return this.valueDateTime;
    }

    /**
     * Get the {@code valueQuantity} field value of this {@code Component} object
     * @return the {@code valueQuantity} field value of this {@code Component} object
     */
    public Quantity getValueQuantity() {
        return this.valueQuantity;
    }

    /**
     * Get the {@code valueRange} field value of this {@code Component} object
     * @return the {@code valueRange} field value of this {@code Component} object
     */
    public Range getValueRange() {
        return this.valueRange;
    }

    /**
     * Get the {@code valueString} field value of this {@code Component} object
     * @return the {@code valueString} field value of this {@code Component} object
     */
    public String getValueString() {
        return this.valueString;
    }

    /**
     * If value field is set
     * @return Whether a value field is set or not
     */
    boolean isValueSet() {
        // Package-private; only visible within this package.
        return valueIsSet;
    }
}
