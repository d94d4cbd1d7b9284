/*
 * Holds a device resource (identifiers, manufacturer, serial, model and part numbers, a type, and
 * lists of specializations, versions and properties) and converts it to and from JSON. Every
 * setter turns null or empty input into null, so a null field always means "absent", and the add
 * methods create their list on the first accepted item. createJsonObject starts from the base
 * resource object and writes only non-null fields. isEmpty recomputes the inherited empty flag
 * from all fields on each call. deSerialize runs the base resource parse and then feeds each JSON
 * key through the matching setter.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields stay null rather than holding empty strings or lists, which is what both setLocalEmpty
 * and createJsonObject test for.
 */
public class Device extends Resource {
    private ArrayList<Identifier> identifiers;
    private String manufacturer;
    private CodeableConcept type;
    private String serialNumber;
    private String modelNumber;
    private String partNumber;
    private ArrayList<Specialization> specializations;
    private ArrayList<Version> versions;
    private ArrayList<Property> properties;

    public Device(){
        setResourceType(ResourceType.DEVICE);
    }

    @Override
    public boolean isEmpty() {
        setLocalEmpty();
        return empty;
    }

    public Device setIdentifiers (final ArrayList<Identifier> identifiers){
        // The caller's list is stored as the same reference, not copied, so later changes the
        // caller makes to it show up in this device. An empty list becomes null, so no
        // "identifier" key is written.
        this.identifiers = (identifiers==null || identifiers.isEmpty())? null: identifiers;
        return this;
    }

    /**
     * Null or empty identifiers are dropped silently. The list is created on the first accepted
     * item, so a device that only ever receives empty identifiers keeps the field null.
     */
    public Device addIdentifier (final Identifier identifier){
        if (identifier!=null && !identifier.isEmpty()){
            if (this.identifiers == null) this.identifiers = new ArrayList<>();
            this.identifiers.add(identifier);
        }
        return this;
    }

    public Device setManufacturer (final String manufacturer){
        // Only a zero-length string is treated as absent; a string of spaces is kept and
        // serialized as it is.
        this.manufacturer = (manufacturer == null || manufacturer.isEmpty())? null: manufacturer;
        return this;
    }

    public Device setSerialNumber (final String serialNumber){
        this.serialNumber = (serialNumber== null || serialNumber.isEmpty())? null: serialNumber;
        return this;
    }

    public Device setModelNumber (final String modelNumber){
        this.modelNumber = (modelNumber== null || modelNumber.isEmpty())? null: modelNumber;
        return this;
    }

    public Device setPartNumber (final String partNumber){
        this.partNumber = (partNumber== null || partNumber.isEmpty())? null: partNumber;
        return this;
    }

    public Device setType (final CodeableConcept type){
        // A CodeableConcept that reports itself empty is stored as null, so "type" is omitted from
        // the output instead of being written as an empty object.
        this.type = (type== null || type.isEmpty())? null: type;
        return this;
    }

    public Device setSpecializations (final ArrayList<Specialization> specializations){
        // The list is kept as given, so it may still contain null or empty elements;
        // createJsonObject filters those out when writing.
        this.specializations = (specializations== null || specializations.isEmpty())? null: specializations;
        return this;
    }

    public Device addSpecialization (final Specialization specialization){
        if (specialization !=null && !specialization.isEmpty()){
            if (this.specializations == null) this.specializations = new ArrayList<>();
            this.specializations.add(specialization);
        }
        return this;
    }

    public Device setVersions (final ArrayList<Version> versions){
        this.versions = (versions== null || versions.isEmpty())? null: versions;
        return this;
    }

    public Device addVersion (final Version version){
        if (version !=null && !version.isEmpty()){
            if (this.versions == null) this.versions = new ArrayList<>();
            this.versions.add(version);
        }
        return this;
    }

    public Device setProperties (final ArrayList<Property> properties){
        this.properties = (properties == null || properties.isEmpty())? null: properties;
        return this;
    }

    public Device addProperty (final Property property){
        if (property !=null && !property.isEmpty()){
            if (this.properties == null) this.properties = new ArrayList<>();
            this.properties.add(property);
        }
        return this;
    }

    @Override
    public JsonObject createJsonObject(){
        // Returning null for an empty device lets serialize return "" and lets callers skip it.
        // Base fields are added before the device fields.
        if (isEmpty()) return null;
        JsonObject jsonObject = super.createJsonObject();
        // The helper's return value is assigned back, so the identifiers go into whichever object
        // it returns.
        if (identifiers!=null) jsonObject = StaticTools.handleIdentifiers(identifiers, "identifier", jsonObject);
        if (manufacturer!=null) jsonObject.add("manufacturer", manufacturer);
        if (serialNumber!=null) jsonObject.add("serialNumber", serialNumber);
        if (modelNumber!=null) jsonObject.add("modelNumber", modelNumber);
        if (partNumber!=null) jsonObject.add("partNumber", partNumber);
        if (type!=null) jsonObject.add("type", type.createJsonObject());
        // Each element is checked again because setSpecializations accepts lists with null or
        // empty items. For example, a list of [null, emptySpec] adds nothing, so no
        // "specialization" key is written, yet isEmpty is still false because the field itself is
        // non-null.
        if (specializations!=null){
            JsonArray specializationArray = new JsonArray();
            JsonObject specObject;
            for (Specialization object : specializations){
                if (object!=null && !object.isEmpty()){
                    specObject = object.createJsonObject();
                    if (specObject!=null) specializationArray.add(specObject);
                }
            }
            if (!specializationArray.isEmpty()) jsonObject.add("specialization", specializationArray);
        }
        // Same filtering as specializations: null, empty, or null-producing versions are skipped,
        // and "version" is written only if at least one survives.
        if (versions!=null){
            JsonArray array = new JsonArray();
            JsonObject object;
            for (Version jsonObj : versions){
                if (jsonObj!=null && !jsonObj.isEmpty()){
                    object = jsonObj.createJsonObject();
                    if (object!=null) array.add(object);
                }
            }
            if (!array.isEmpty()) jsonObject.add("version", array);
        }
        // Properties follow the same rule; an array with no surviving elements leaves out the
        // "property" key entirely.
        if (properties!=null){
            JsonArray array = new JsonArray();
            JsonObject object;
            for (Property jsonObj : properties){
                if (jsonObj!=null && !jsonObj.isEmpty()){
                    object = jsonObj.createJsonObject();
                    if (object!=null) array.add(object);
                }
            }
            if (!array.isEmpty()) jsonObject.add("property", array);
        }
        return jsonObject;
    }

    /**
     * Serializes a JsonObject based on a Device object.
     *
     * @return A String with the serialization of the Device object.
     */
    @Override
    public String serialize(final WriterConfig writerConfig) {
        // An empty device yields the empty string rather than the text "null".
        JsonObject jsonObject = createJsonObject();
        return (jsonObject != null) ? jsonObject.toString(writerConfig) : "";
    }

    private void setLocalEmpty(){
        // The base resource's emptiness counts too, so a device with only base fields set is not
        // empty.
        empty = (super.isEmpty() && identifiers == null && manufacturer == null && serialNumber == null &&
                modelNumber == null && partNumber == null && type == null && specializations == null && versions ==null &&
                properties == null);
    }

    /**
     * Deserializes a Device object from a String in JSON format.
     *
     * @param jsonDevice String with the JSON representation of the Device to be deserialized.
     * @return The Device built from the JSON's information.
     */
    public static Device deSerialize(final String jsonDevice) {
        // The parsed result goes to the JsonObject overload, which handles a null or empty parse
        // by returning an empty Device.
        return deSerialize(StaticTools.parseJsonString(jsonDevice));
    }

    /**
     * Deserializes a Device object from a JsonObject.
     *
     * @param jsonDevice JsonObject with the JSON's representation of the Device to be deserialized.
     * @return Device built from the JSON's information.
     */
    static Device deSerialize(final JsonObject jsonDevice) {
        // A Device is always returned, never null; for null or empty input it is a fresh device
        // with no fields set.
        final Device device = new Device();
        if (jsonDevice != null && !jsonDevice.isEmpty()) {
            // Base resource fields are filled first, then each device key goes through its setter.
            // The setter normalization leaves a field null when the helper returns null or an
            // empty value.
            Resource.deSerialize(device, jsonDevice);
            device.setIdentifiers(StaticTools.getIdentifierListFromJson("identifier", jsonDevice));
            device.setManufacturer(StaticTools.getStringFromJson("manufacturer", jsonDevice));
            device.setSerialNumber(StaticTools.getStringFromJson("serialNumber", jsonDevice));
            device.setModelNumber(StaticTools.getStringFromJson("modelNumber", jsonDevice));
            device.setPartNumber(StaticTools.getStringFromJson("partNumber", jsonDevice));
            device.setType(StaticTools.getCodeableConceptFromJson("type", jsonDevice));
            device.setSpecializations(StaticTools.getSpecializationListFromJson("specialization", jsonDevice));
            device.setVersions(StaticTools.getVersionListFromJson("version", jsonDevice));
            device.setProperties(StaticTools.getPropertyListFromJson("property", jsonDevice));
        }
        return device;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it alter this device.
     * Returns null when no identifiers are held.
     */
    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getPartNumber() {
        return partNumber;
    }

    /**
     * Like the other list getters, this is null when absent and otherwise the live internal list.
     */
    public List<Property> getProperties() {
        return properties;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<Specialization> getSpecializations() {
        return specializations;
    }

    public CodeableConcept getType() {
        return type;
    }

    public List<Version> getVersions() {
        return versions;
    }
}
