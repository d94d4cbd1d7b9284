package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Patient class is the implementation of FHIR Patient resource for PCHA measurements.
 * <p>
 *     This class exports from codephg format the person actor for the measurement activities.
 * </p>
 */
public class Patient extends Resource {
    /**
     * Lists are null or non-empty. The setters turn an empty list into null and keep a given list
     * by reference.
     */
    private ArrayList<HumanName> names;
    private ArrayList<Identifier> identifiers;
    private DateTime birthDate;

    /**
     * Default constructor for Patient class
     */
    public Patient() {
        super();
        setResourceType(ResourceType.PATIENT);
    }

    /**
     * Method to obtain if Patient object is currently empty.
     * @return true if the Patient holds no data, false otherwise.
     */
    @Override
    public boolean isEmpty() {
        // Recomputes the shared empty flag before reading it, since the setters do not update it.
        setLocalEmpty();
        return super.empty;
    }

    /**
     * Method to set the list of identifiers of the Patient.
     * @param identifiers A list of Identifiers for the patient.
     */
    public void setIdentifiers(ArrayList<Identifier> identifiers) {
        // The list is stored as given. Unlike addIdentifier, its entries are not checked for null
        // or emptiness.
        this.identifiers = (identifiers == null || identifiers.isEmpty() ? null : identifiers);
    }

    /**
     * Method to add an identifier to the Patient.
     * @param identifier, An Identifier represnting the patient
     */
    public void addIdentifier(Identifier identifier) {
        if (identifier != null && !identifier.isEmpty()) {
            if (this.identifiers == null) {
                this.identifiers = new ArrayList<>();
            }
            this.identifiers.add(identifier);
        }
    }

    /**
     * Shortcut method to add an unknown patient identifier.
     * @return The current instance of Patient class.
     */
    public Patient setUnknownPatient() {
        // This adds rather than replaces: the unknown-patient identifier is appended to any
        // identifiers already present, so calling it twice adds it twice.
        Identifier identifier = new Identifier();
        identifier.setValue("U");
        identifier.setSystem("http://terminology.hl7.org/CodeSystem/v2-0004");
        CodeableConcept codeableConcept = new CodeableConcept();
        Coding coding = new Coding();
        coding.setSystem("http://terminology.hl7.org/CodeSystem/v2-0203");
        coding.setCode("U");
        codeableConcept.addCoding(coding);
        identifier.setType(codeableConcept);
        this.addIdentifier(identifier);
        return this;
    }

    /**
     * Method to set a list of human names for the patiet.
     * @param names A list of HumanNames for the patient.
     * @return The current instance of Patient class.
     */
    public Patient setNames(ArrayList<HumanName> names) {
        this.names = (names == null || names.isEmpty() ? null : names);
        return this;
    }

    /**
     * Method to add one name to the human name for the patient.
     * @param name A HumanName for the patient.
     * @return The current instance of Patient class.
     */
    public Patient addName(HumanName name) {
        if (name != null && !name.isEmpty()) {
            if (this.names == null) {
                this.names = new ArrayList<>();
            }
            this.names.add(name);
        }
        return this;
    }

    /**
     * Method to set the birthdate for the patient.
     * @param birthDate A DateTime with the birthdate.
     * @return The current instance of Patient class.
     */
    public Patient setBirthDate(DateTime birthDate) {
        this.birthDate = (birthDate == null || birthDate.isEmpty() ? null : birthDate);
        return this;
    }

    /**
     * Method to create a jsonObject with the patient.
     * @return A JsonObject representing the patient, or null if the patient is empty.
     */
    @Override
    public JsonObject createJsonObject(){
        // Null for an empty Patient, which serialize turns into an empty string.
        JsonObject output = null;
        if (!isEmpty()) {
            output = super.createJsonObject();
            if (identifiers != null) {
                output = StaticTools.handleIdentifiers(identifiers, "identifier", output);
            }
            if (names != null) {
                JsonArray names_arr = new JsonArray();
                // Null and empty names are skipped, and the name key is left out when none remain.
                for (HumanName name : names) {
                    if (name == null || name.isEmpty()) {
                        continue;
                    }
                    JsonObject aux = name.createJsonObject();
                    names_arr.add(aux);
                }
                if (!names_arr.isEmpty()) {
                    output.add("name", names_arr);
                }
            }
            if (birthDate != null) {
                // The birth date goes out as the string from getDateTimeAsFhirString, not through
                // createJsonValue as the Observation timestamps do.
                output.add("birthDate", birthDate.getDateTimeAsFhirString());
            }
        }
        return output;
    }

    /**
     * Method to obtain the json String representation of the patient.
     * @param writerConfig is a writerConfig to parse the Json object.
     * @return The json string, or empty string if the patient is empty.
     */
    @Override
    public String serialize(WriterConfig writerConfig){
        JsonObject patient_jObj = createJsonObject();
        return ( patient_jObj != null ? patient_jObj.toString(writerConfig) : "");
    }

    /**
     * Private method to simply set if Patient is Empty.
     */
    private void setLocalEmpty() {
        // A Patient is empty only when the base resource is empty and it has no identifiers, names
        // or birth date.
        super.empty = (super.isEmpty() && identifiers == null && names == null && birthDate == null);
    }

    /**
     * Method to parse a Json String in order to obtain a Patient class.
     *
     * @param jsonString A String containing a valid Json Patient element.
     * @return A Patient corresponding to the jsonString.
     */
    public static Patient deSerialize(String jsonString) {
        return deSerialize(StaticTools.parseJsonString(jsonString));
    }

    /**
     * Method to decode an Patient form a json file. Reverse function for serialization.
     * @param patient_jObj A Json Object containing a Patient element.
     * @return A Patient corresponding to the json object.
     */
    public static Patient deSerialize(JsonObject patient_jObj){
        Patient patient = new Patient();
        // Null or empty input yields an empty Patient, never null.
        if (patient_jObj == null || patient_jObj.isEmpty()) {
            return patient;
        }
        Resource.deSerialize(patient, patient_jObj);
        patient.setIdentifiers(StaticTools.getIdentifierListFromJson("identifier", patient_jObj));
        patient.setNames(StaticTools.getHumanNameListFromJson("name", patient_jObj));
        patient.setBirthDate(StaticTools.getDateTimeFromJson("birthDate", patient_jObj));
        return patient;
    }

    public DateTime getBirthDate() {
        return birthDate;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public List<HumanName> getNames() {
        return names;
    }
}
