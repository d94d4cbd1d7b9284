package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

/**
 * The Coding FHIR type
 */
public class Coding {

    private String system;
    private String version;
    private String code;
    private String display;
    private Boolean userSelected;
    /**
     * Recomputed by isEmpty() on every call; the setters never update it.
     */
    private boolean empty = true;

    /**
     * Create a Coding object
     */
    public Coding() {

    }

    /**
     * Get if this {@code Coding} has properties set 
     * 
     * @return If this {@code Coding} is empty or not
     */
    public boolean isEmpty() {
        this.setIsEmpty();
        return this.empty;
    }

    /**
     * Set the {@code version} field within this {@code Coding} to the specified value
     * 
     * @param version the value to set in this {@code Coding} object
     * @return This {@code Coding} object
     */
    public Coding setVersion(String version) {
        this.version = StaticTools.setString(version);
        return this;
    }

    /**
     * Set the {@code code} field within this {@code Coding} to the specified value
     * 
     * @param code the value to set in this {@code Coding} object
     * @return This {@code Coding} object
     */
    public Coding setCode(String code) {
        this.code = StaticTools.setString(code);
        return this;
    }

    /**
     * Set the {@code system} field within this {@code Coding} to the specified value
     * 
     * @param system the value to set in this {@code Coding} object
     * @return This {@code Coding} object
     */
    public Coding setSystem(String system) {
        this.system = StaticTools.setString(system);
        return this;
    }

    /**
     * Set the {@code display} field within this {@code Coding} to the specified value
     *
     * @param display the value to set in this {@code Coding} object
     * @return This {@code Coding} object
     */
    public Coding setDisplay(String display) {
        this.display = StaticTools.setString(display);
        return this;
    }

    /**
     * Create a JsonObject from this {@code Coding}
     * 
     * @return The created JsonObject
     */
    public JsonObject createJsonObject() {
        // The object is built before the empty check, and on the empty path it is thrown away.
        JsonObject codingObj = new JsonObject();

        if (this.isEmpty()) {
            return null;
        }

        if (this.system != null) {
            codingObj.add("system", this.system);
        }

        if (this.version != null) {
            codingObj.add("version", this.version);
        }

        if (this.code != null) {
            codingObj.add("code", this.code);
        }

        if (this.display != null) {
            codingObj.add("display", this.display);
        }

        if (this.userSelected != null) {
            // Written only when non-null, so an explicit false is still output while null leaves
            // the field out.
            codingObj.add("userSelected", this.userSelected.booleanValue());
        }

        return codingObj;
    }

    /**
     * Create a String in the format of the specified {@code WriterConfig} object
     * @param config The {@code WriterConfig} object to write with
     * @return The serialization this {@code Coding} in the format of the specified {@code WriterConfig} object
     */
    public String serialize(WriterConfig config) {
        JsonObject codingObj = this.createJsonObject();
        return (codingObj != null) ? codingObj.toString(config) : "";
    }

    /**
     * Create a {@code Coding} from a JSON String
     * @param jsonString String representation of the {@code Coding} in JSON format
     * @return The created {@code Coding} as the specified on the JSON String
     */
    public static Coding deSerialize(String jsonString) {
        JsonObject codingObj = StaticTools.parseJsonString(jsonString);
        return deSerialize(codingObj);
    }

    /**
     * Create a {@code Coding} from a {@code JsonObject}
     * @param codingObj JsonObject representation from this {@code Coding}
     * @return The created {@code Coding} as the specified on the {@code JsonObject}
     */
    public static Coding deSerialize(JsonObject codingObj) {
        Coding ff = new Coding();
        if (codingObj != null && !codingObj.isEmpty()) {
            ff.setSystem(StaticTools.getStringFromJson("system", codingObj));
            ff.setVersion(StaticTools.getStringFromJson("version", codingObj));
            ff.setCode(StaticTools.getStringFromJson("code", codingObj));
            ff.setDisplay(StaticTools.getStringFromJson("display", codingObj));
            // Not passed through setString, so a missing "userSelected" stays null and counts as
            // unset.
            ff.setUserSelected(StaticTools.getBooleanFromJson("userSelected", codingObj));
        }
        return ff;
    }

    /**
     * Create a {@code Coding}
     * @param system value of the system field within this Coding
     * @param code value of the code field within this Coding
     * @param display value of the display field within this Coding
     * @return The created {@code Coding}
     */
    public static Coding createCoding(String system, String code, String display) {
        Coding cc = new Coding();
        // Empty strings are skipped. If all three inputs are null or empty, the result is an empty
        // Coding, which CodeableConcept.addCoding then ignores.
        if ((system != null) && !system.isEmpty())
            cc.setSystem(system);
        if ((code != null) && !code.isEmpty())
            cc.setCode(code);
        if ((display != null) && !display.isEmpty())
            cc.setDisplay(display);
        return cc;
    }

    private void setIsEmpty() {
        // Empty only when all five fields are null. This relies on the setters storing missing
        // values as null.
        this.empty = (this.code == null && this.system == null && this.version == null && this.display == null
                && this.userSelected == null);
    }

    /**
     * Get the {@code code} field value of this {@code Coding} object
     * @return the {@code code} field value of this {@code Coding} object
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Get the {@code display} field value of this {@code Coding} object
     * @return the {@code display} field value of this {@code Coding} object
     */
    public String getDisplay() {
        return this.display;
    }

    /**
     * Get the {@code system} field value of this {@code Coding} object
     * @return the {@code system} field value of this {@code Coding} object
     */
    public String getSystem() {
        return this.system;
    }

    /**
     * Get the {@code UserSelected} field value of this {@code Coding} object
     * @return the {@code UserSelected} field value of this {@code Coding} object
     */
    public Boolean getUserSelected() {
        return this.userSelected;
    }

    /**
     * Get the {@code version} field value of this {@code Coding} object
     * @return the {@code version} field value of this {@code Coding} object
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Set the {@code UserSelected} field of this {@code Coding} object
     * @param b the value to set in this {@code UserSelected} field
     * @return This {@code Coding} object
     */
    public Coding setUserSelected(Boolean b) {
        // Stored as given; passing null clears the field and makes it count as unset again.
        this.userSelected = b;
        return this;
    }
}
