package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Observation class is the implementation of health data measurements for PCHA projects.
 * <p>
 *     This class implements a set of measured data points included in a vital sign event.
 *     currently, this class can be used to include a simple measured value as well as a
 *     complex sampled data.
 * </p>
 * <p>
 *     Code extensions are limited to those specific for Physio Gateway Devices.
 * </p>
 */
public class Observation extends Resource {

    /**
     * Every list field is either null or a non-empty list. The setters turn null or empty input
     * into null, so the emptiness check and the serializer only need to test for null. A list
     * passed to a setter is kept as given, so later changes by the caller show up in this
     * Observation.
     */
    private ArrayList<Identifier> identifiers;
    private FhirConstants.ObservationStatus status;
    private ArrayList<CodeableConcept> categories;
    private CodeableConcept code;
    private Reference subject;
    private Reference device;
    /**
     * At most one of effectiveDateTime and effectivePeriod is non-null. The two timestamp setters
     * enforce this through hasTimeStamp.
     */
    private DateTime effectiveDateTime;
    private Period effectivePeriod;
    private ArrayList<Reference> performers;
    /**
     * At most one of the five value fields below is non-null, and none is while dataAbsentReason
     * is set. The value setters and setDataAbsentReason keep this in step through isValueSet.
     */
    private Quantity valueQuantity;
    private CodeableConcept valueCodeableConcept;
    private String valueString;
    private DateTime valueDateTime;
    private SampledData valueSampledData;
    private CodeableConcept dataAbsentReason;
    private ArrayList<CodeableConcept> interpretations;
    private ArrayList<ReferenceRange> referenceRanges;
    private ArrayList<Reference> derivedFroms;
    private ArrayList<Component> components;
    // Codephg extension for the Gateway Device reference
    private String phgReference;
    // True once an effectiveDateTime or an effectivePeriod is set
    private boolean hasTimeStamp = false;
    // True once one of the value[x] fields is set
    private boolean isValueSet = false;

    /**
     * Default constructor for the Observation class.
     */
    public Observation() {
        super();
        setResourceType(ResourceType.OBSERVATION);
    }

    /* *************************************************************************
     *                                                                         *
     *    Interface methods. Methods required to implement for FHIR interface. *
     *                                                                         *
     ***************************************************************************/

    /**
     * Empty method to signal if resource holds any data.
     * <p>
     *     The Observation is empty when the base resource is empty and none of its own fields,
     *     timestamp or value is set.
     * </p>
     *
     * @return true if the resource is empty, false otherwise.
     */
    @Override
    public boolean isEmpty() {
        // The empty flag lives in the base class and is recomputed on every call, because any
        // setter may have changed the fields since the last check.
        setLocalEmpty();
        return super.empty;
    }

    /**
     * Function serialize the whole resource in a FHIR Json string.
     *
     * @param writerConfig a Json.WriterConfig object to set the output format
     * @return String with a FHIR string, or empty string if resource is empty.
     */
    @Override
    public String serialize(WriterConfig writerConfig) {
        // An empty Observation gives null from createJsonObject, which becomes an empty string
        // here.
        JsonObject output = createJsonObject();
        return (output != null ? output.toString(writerConfig) : "");
    }

    /* *************************************************************************
     *                                                                         *
     *    Setters and getters methods. Methods to access Observation fields.   *
     *                                                                         *
     ***************************************************************************/

    /**
     * Setter for the handler in a gateway device (codephg of FHIR Reference type)
     *
     * @param phgReference String with the handler
     * @return The current instance of Observation class.
     */
    public Observation setPhgReference(String phgReference) {
        // An empty string is stored as null so the emptiness check and the serializer, which only
        // test for null, treat it as unset.
        this.phgReference = (phgReference == null || phgReference.isEmpty() ? null : phgReference);
        return this;
    }

    /**
     * Setter for the list of identifiers for this Observation.
     *
     * @param identifiers An array list of Identifier FHIR elements.
     * @return The current instance of Observation class.
     */
    public Observation setIdentifiers(ArrayList<Identifier> identifiers) {
        // The list is kept by reference, and its entries are not checked here, unlike
        // addIdentifier.
        this.identifiers = (identifiers == null || identifiers.isEmpty() ? null : identifiers);
        return this;
    }

    /**
     * Method to add an identifier to the Observation resource.
     *
     * @param identifier, An Identifier for the Observation.
     * @return The current instance of Observation class.
     */
    public Observation addIdentifier(Identifier identifier) {
        // Null or empty identifiers are ignored. The list is created on first use, so an
        // Observation without identifiers keeps a null list.
        if (identifier != null && !identifier.isEmpty()) {
            if (this.identifiers == null) {
                this.identifiers = new ArrayList<>();
            }
            this.identifiers.add(identifier);
        }
        return this;
    }

    /**
     * Getter for the status of the Observation resource
     *
     * @return String with the status according to FhirConstants, of null if not set.
     */
    public String getStatus() {
        // Returns the status text rather than the enum, the same string that is written to the
        // status key in JSON.
        return (this.status != null ? this.status.text : null);
    }

    /**
     * Setter for the status of the Observation resource.
     *
     * @param status FhirConstants.ObservationStatus according to supported Observation resources.
     * @return The current instance of Observation class.
     */
    public Observation setStatus(FhirConstants.ObservationStatus status) {
        this.status = status;
        return this;
    }

    /**
     * Setter for the categories of this Observation.
     *
     * @param categories An array list of CodeableConcepts with the categories.
     * @return The current instance of Observation class.
     */
    public Observation setCategories(ArrayList<CodeableConcept> categories) {
        this.categories = (categories == null || categories.isEmpty() ? null : categories);
        return this;
    }

    /**
     * Method to add a category for the Observation resource.
     *
     * @param category, A CodeableConcept with one Observation category.
     * @return The current instance of Observation class.
     */
    public Observation addCategory(CodeableConcept category) {
        if (category != null && !category.isEmpty()) {
            if (this.categories == null) {
                this.categories = new ArrayList<>();
            }
            this.categories.add(category);
        }
        return this;
    }

    /**
     * Setter for the main code of this observation.
     *
     * @param code CodeableConcept with the code for the Observation resource.
     * @return The current instance of Observation class.
     */
    public Observation setCode(CodeableConcept code) {
        this.code = (code == null || code.isEmpty() ? null : code);
        return this;
    }

    /**
     * Setter for the subject for this Observation. Set the patient for the observation.
     *
     * @param subject A Reference to the patient related for the observation.
     * @return The current instance of Observation class.
     */
    public Observation setSubject(Reference subject) {
        this.subject = (subject == null || subject.isEmpty() ? null : subject);
        return this;
    }

    /**
     * Setter for a timestamp formatted with DataTime class. Use setEffectiveDateTime to set a
     * timestamp for the Observation.
     *
     * @param effectiveDateTime A valid DateTime object that will be fixed as timestamp.
     * @return true if timestamp is set, false if a period timestamp is already set.
     */
    public boolean setEffectiveDateTime(DateTime effectiveDateTime) {
        // A timestamp with no effectiveDateTime means a period is set, so the call is refused to
        // keep both kinds from coexisting. To switch, first clear the period with
        // setEffectivePeriod(null).
        if (this.hasTimeStamp && this.effectiveDateTime == null) {
            return false;
        }
        // Null or an empty DateTime clears the field, and hasTimeStamp drops to false so a period
        // may be set afterwards. This path still returns true.
        this.effectiveDateTime = (effectiveDateTime == null || effectiveDateTime.isEmpty() ? null : effectiveDateTime);
        this.hasTimeStamp = (this.effectiveDateTime != null);
        return true;
    }

    /**
     * Setter for a timestamp expressed as period with an start and end dates. Use setEffectivePeriod
     * to set a timestamp for the Observation that is expressed as a period.
     *
     * @param effectivePeriod A valid Period expressing a timestamp.
     * @return true if timestamp is set, false if a DateTime timestamp is already set.
     */
    public boolean setEffectivePeriod(Period effectivePeriod) {
        // Mirror of setEffectiveDateTime: a timestamp with no period means a DateTime is set, so
        // the period is refused until setEffectiveDateTime(null) clears it.
        if (this.hasTimeStamp && this.effectivePeriod == null) {
            return false;
        }
        this.effectivePeriod = (effectivePeriod == null || effectivePeriod.isEmpty() ? null : effectivePeriod);
        this.hasTimeStamp = (this.effectivePeriod != null);
        return true;
    }

    /**
     * Setter for the performers for this Observation.
     *
     * @param performers List of reference to practitioners and patients.
     * @return The current instance of Observation class.
     */
    public Observation setPerformers(ArrayList<Reference> performers) {
        this.performers = (performers == null || performers.isEmpty() ? null : performers);
        return this;
    }

    /**
     * Method to add a performer to the list of performers.
     *
     * @param performer, A Reference of the professional or patient that is a performer for this
     *                   Observation resource.
     * @return The current instance of Observation class.
     */
    public Observation addPerformer(Reference performer) {
        if (performer != null && !performer.isEmpty()) {
            if (this.performers == null) {
                this.performers = new ArrayList<>();
            }
            this.performers.add(performer);
        }
        return this;

    }

    /**
     * Setter for a quantified value for this observation. Use this method when value for the
     * observation is a Quantity.
     *
     * @param valueQuantity Quantity value of the observation.
     * @return true if quantity is set, false if another value type is set or there is a
     * data absent reason.
     */
    public boolean setValue(Quantity valueQuantity) {
        // Only one value type may hold data. A value of another type blocks this setter, and so
        // does a data absent reason. Replacing a Quantity with another Quantity is allowed, and
        // passing null clears it and frees the slot for another type.
        if ((this.isValueSet && this.valueQuantity == null) || this.dataAbsentReason != null) {
            return false;
        }
        this.valueQuantity = (valueQuantity == null || valueQuantity.isEmpty() ? null : valueQuantity);
        this.isValueSet = (this.valueQuantity != null);
        return true;
    }

    /**
     * Setter for a value of this observation expressed as a CodeableConcept.
     *
     * @param valueCodeableConcept CodeableConcept of the value.
     * @return true if value is set, false if another value type is set or there is a
     * data absent reason.
     */
    public boolean setValue(CodeableConcept valueCodeableConcept) {
        // Same exclusivity rule as setValue(Quantity), applied to the CodeableConcept slot.
        if ((this.isValueSet && this.valueCodeableConcept == null) || this.dataAbsentReason != null) {
            return false;
        }
        this.valueCodeableConcept = (valueCodeableConcept == null || valueCodeableConcept.isEmpty() ? null : valueCodeableConcept);
        this.isValueSet = (this.valueCodeableConcept != null);
        return true;
    }

    /**
     * Setter for a value for this observation expressed as SampledData. Use this method whenever the
     * value is referred as a complex measure including sampled values itself.
     *
     * @param valueSampledData SampledData of the Observation.
     * @return true if value is set, false if another value type is set or there is a
     * data absent reason.
     */
    public boolean setValue(SampledData valueSampledData) {
        // Same exclusivity rule as setValue(Quantity), applied to the SampledData slot.
        if ((this.isValueSet && this.valueSampledData == null) || this.dataAbsentReason != null) {
            return false;
        }
        this.valueSampledData = (valueSampledData == null || valueSampledData.isEmpty() ? null : valueSampledData);
        this.isValueSet = (this.valueSampledData != null);
        return true;
    }

    /**
     * Setter for a value for this observation expressed as a simple String.
     *
     * @param valueString text value for the Observation.
     * @return true if value is set, false if another value type is set or there is a
     * data absent reason.
     */
    public boolean setValue(String valueString) {
        // Same exclusivity rule as setValue(Quantity). Only a non-null result of
        // StaticTools.setString counts as a set value.
        if ((this.isValueSet && this.valueString == null) || this.dataAbsentReason != null) {
            return false;
        }
        this.valueString = StaticTools.setString(valueString);
        this.isValueSet = (this.valueString != null);
        return true;
    }

    /**
     * Setter for a timestamp as the value for this observation. Use this method for the cases that
     * value for the Observation is a Date.
     *
     * @param valueDateTime Date as DateTime for the Observation value.
     * @return true if value is set, false if another value type is set or there is a
     * data absent reason.
     */
    public boolean setValue(DateTime valueDateTime) {
        // Same exclusivity rule as setValue(Quantity), applied to the DateTime slot.
        if ((this.isValueSet && this.valueDateTime == null) || this.dataAbsentReason != null) {
            return false;
        }
        this.valueDateTime = (valueDateTime == null || valueDateTime.isEmpty() ? null : valueDateTime);
        this.isValueSet = (this.valueDateTime != null);
        return true;
    }

    /**
     * Setter for the reason when value is not present. Value and dataAbsentReason are mutually
     * exclusive in this class, once this reason is set, all others will be cleared if they were
     * set previously.
     *
     * @param dataAbsentReason CodeableConcept describing the reason for absent data.
     * @return The current resource.
     */
    public Observation setDataAbsentReason(CodeableConcept dataAbsentReason) {
        // Setting a reason wipes any value already set, so the two are never serialized together.
        // Passing null only removes the reason; values cleared earlier are not restored.
        this.dataAbsentReason = (dataAbsentReason == null || dataAbsentReason.isEmpty() ? null : dataAbsentReason);
        if (this.dataAbsentReason != null) {
            isValueSet = false;
            valueQuantity = null;
            valueCodeableConcept = null;
            valueString = null;
            valueSampledData = null;
            valueDateTime = null;
        }
        return this;
    }

    /**
     * Setter for the interpretations of this Observation.
     *
     * @param interpretations A list of CodeableConcepts with the interpretation for the Observation.
     * @return The current instance of Observation class.
     */
    public Observation setInterpretations(ArrayList<CodeableConcept> interpretations) {
        this.interpretations = (interpretations == null || interpretations.isEmpty() ? null : interpretations);
        return this;
    }

    /**
     * Method to add an interpretations for the Observation resource.
     *
     * @param interpretation, CodeableConcept with a valid interpretation code for the Observation.
     * @return The current instance of Observation class.
     */
    public Observation addInterpretation(CodeableConcept interpretation) {
        if (interpretation != null && !interpretation.isEmpty()) {
            if (this.interpretations == null) {
                this.interpretations = new ArrayList<>();
            }
            this.interpretations.add(interpretation);
        }
        return this;

    }

    /**
     * Setter for the device reference for this Observation.
     *
     * @param device Reference to the device measuring the Observation.
     * @return The current instance of Observation class.
     */
    public Observation setDevice(Reference device) {
        this.device = (device == null || device.isEmpty() ? null : device);
        return this;
    }

    /**
     * Setter for the referenceRange for this Observation. Use this method to set valid ranges
     * according to the measurement taken.
     *
     * @param referenceRanges List with ReferenceRange valid for the Observation.
     * @return The current instance of Observation class.
     */
    public Observation setReferenceRanges(ArrayList<ReferenceRange> referenceRanges) {
        this.referenceRanges = (referenceRanges == null || referenceRanges.isEmpty() ? null : referenceRanges);
        return this;
    }

    /**
     * Method to add a referenceRange for the Observation resource.
     *
     * @param referenceRange, ReferenceRange valid for the Observation.
     * @return The current instance of Observation class.
     */
    public Observation addReferenceRange(ReferenceRange referenceRange) {
        if (referenceRange != null && !referenceRange.isEmpty()) {
            if (this.referenceRanges == null) {
                this.referenceRanges = new ArrayList<>();
            }
            this.referenceRanges.add(referenceRange);
        }
        return this;
    }

    /**
     * Setter for the derivedFrom references for this Observation. The derivedFrom elements
     * are references to elements the observation is derived from.
     *
     * @param derivedFroms A list of References the observation is derived from.
     * @return The current instance of Observation class.
     */
    public Observation setDerivedFroms(ArrayList<Reference> derivedFroms) {
        this.derivedFroms = (derivedFroms == null || derivedFroms.isEmpty() ? null : derivedFroms);
        return this;
    }

    /**
     * Method to add a derivedFrom reference for the Observation resource.
     *
     * @param derivedFrom, Reference of an element that is related or source of the Observation.
     * @return The current instance of Observation class.
     */
    public Observation addDerivedFrom(Reference derivedFrom) {
        if (derivedFrom != null && !derivedFrom.isEmpty()) {
            if (this.derivedFroms == null) {
                this.derivedFroms = new ArrayList<>();
            }
            this.derivedFroms.add(derivedFrom);
        }
        return this;
    }

    /**
     * Setter for the list of Component element for this Observation. Components are related
     * elements associated with the main observation.
     *
     * @param components List of components for the Observation.
     * @return The current instance of Observation class.
     */
    public Observation setComponents(ArrayList<Component> components) {
        this.components = (components == null || components.isEmpty() ? null : components);
        return this;
    }

    /**
     * Method to add a component to the list of components for an Observation.
     *
     * @param component, A fhir component for the observation.
     * @return The current instance of Observation class.
     */
    public Observation addComponent(Component component) {
        if (component != null && !component.isEmpty()) {
            if (this.components == null) {
                this.components = new ArrayList<>();
            }
            this.components.add(component);
        }
        return this;
    }

    /* *************************************************************************
     *                                                                         *
     *     Json And Deserialize Methods. Methods to create Json representation *
     *       of the Observation, or to obtain an object from a JsonString.     *
     *                                                                         *
     ***************************************************************************/

    /**
     * Method to obtain a Json representation of Observation resource.
     *
     * @return A JsonObject representing the class, or null if the resource is empty.
     */
    @Override
    public JsonObject createJsonObject() {
        JsonObject output = null;
        // isEmpty also refreshes the empty flag, so this test reflects the current fields. An
        // empty Observation yields null, not an empty object.
        if (!isEmpty()) {
            output = super.createJsonObject();
            // The gateway reference is written as an extension whose valueReference wraps the
            // stored string in a new Reference. It is the only extension set in this class.
            if (phgReference != null) {
                JsonArray extensionArray = new JsonArray();
                JsonObject extensionObj = new JsonObject();
                extensionObj.add("url", "http://hl7.org/fhir/StructureDefinition/observation-gatewayDevice");
                Reference reference = new Reference();
                reference.setReference(phgReference);
                JsonObject aux = reference.createJsonObject();
                extensionObj.add("valueReference", aux);
                extensionArray.add(extensionObj);
                output.add("extension", extensionArray);
            }
            if (identifiers != null) {
                output = StaticTools.handleIdentifiers(identifiers, "identifier", output);
            }
            if (status != null) {
                output.add("status", status.text);
            }
            if (categories != null) {
                JsonArray taxa = new JsonArray();
                // Null or empty entries in a list passed to setCategories are skipped here, as are
                // entries that produce no JSON.
                for (CodeableConcept cc : categories) {
                    if (cc == null || cc.isEmpty()) {
                        continue;
                    }
                    JsonObject aux = cc.createJsonObject();
                    if (aux != null) {
                        taxa.add(aux);
                    }
                }
                if (!taxa.isEmpty()) {
                    output.add("category", taxa);
                }
            }
            if (code != null) {
                output.add("code", code.createJsonObject());
            }
            if (subject != null) {
                output.add("subject", subject.createJsonObject());
            }
            // The setters keep only one of the two fields non-null, so the else branch never drops
            // a timestamp that is set.
            if (hasTimeStamp) {
                if (effectiveDateTime != null) {
                    output.add("effectiveDateTime", effectiveDateTime.createJsonValue());
                } else if (effectivePeriod != null) {
                    JsonObject aux = effectivePeriod.createJsonObject();
                    output.add("effectivePeriod", aux);
                }
            }
            if (performers != null) {
                output = StaticTools.handleReferences(performers, "performer", output);
            }
            // Since the setters allow one value type at a time, at most one value[x] key is
            // written.
            if (isValueSet) {
                if (valueQuantity != null) {
                    JsonObject aux = valueQuantity.createJsonObject();
                    if (aux != null) {
                        output.add("valueQuantity", aux);
                    }
                } else if (valueCodeableConcept != null) {
                    JsonObject aux = valueCodeableConcept.createJsonObject();
                    if (aux != null) {
                        output.add("valueCodeableConcept", aux);
                    }
                } else if (valueSampledData != null) {
                    JsonObject aux = valueSampledData.createJsonObject();
                    if (aux != null) {
                        output.add("valueSampledData", aux);
                    }
                } else if (valueString != null) {
                    output.add("valueString", valueString);
                } else if (valueDateTime != null) {
                    output.add("valueDateTime", valueDateTime.createJsonValue());
                }
            }
            // This key never appears together with a value[x] key, because setting the reason
            // clears all values and blocks the value setters.
            if (dataAbsentReason != null) {
                JsonObject aux = dataAbsentReason.createJsonObject();
                if (aux != null) {
                    output.add("dataAbsentReason", aux);
                }
            }
            if (interpretations != null) {
                output = StaticTools.handleCodeableConcepts(interpretations, "interpretation", output);
            }
            if (device != null) {
                output.add("device", device.createJsonObject());
            }
            if (referenceRanges != null) {
                JsonArray refRanges = new JsonArray();
                for (ReferenceRange rr : referenceRanges) {
                    if (rr == null || rr.isEmpty()) {
                        continue;
                    }
                    JsonObject aux = rr.createJsonObject();
                    if (aux != null) {
                        refRanges.add(aux);
                    }
                }
                // The key is left out when every entry was null or empty, so no empty array is
                // written.
                if (!refRanges.isEmpty()) {
                    output.add("referenceRange", refRanges);
                }
            }
            if (derivedFroms != null) {
                output = StaticTools.handleReferences(derivedFroms, "derivedFrom", output);
            }
            if (components != null) {
                JsonArray aux= new JsonArray();
                for (Component c : components) {
                    if (c == null || c.isEmpty()) {
                        continue;
                    }
                    JsonObject comp = c.createJsonObject();
                    if (comp != null) {
                        aux.add(comp);
                    }
                }
                // Same as referenceRange: the component key is omitted when no entry produced
                // JSON.
                if (!aux.isEmpty()) {
                    output.add("component", aux);
                }
            }
        }
        return output;
    }

    /**
     * Method to parse a Json String in order to obtain a Observation class.
     *
     * @param jsonString A String containing a valid Json Observation element.
     * @return An Observation sample corresponding to the jsonString.
     */
    public static Observation deSerialize(String jsonString) {
        return deSerialize(StaticTools.parseJsonString(jsonString));
    }

    /**
     * Method to parse a Json POJO in order to obtain a Observation class.
     *
     * @param obsObj A Json Object containing a valid Json Observation element.
     * @return An Observation sample corresponding to the json object.
     */
    static Observation deSerialize(JsonObject obsObj) {
        // Null or empty JSON gives an empty Observation rather than null, so callers can test
        // isEmpty instead of checking for null.
        Observation output = new Observation();
        if (obsObj == null || obsObj.isEmpty()) {
            return output;
        }
        Resource.deSerialize(output, obsObj);
        // Support for phgReference extension
        JsonValue aux = obsObj.get("extension");
        // Only the first extension entry is inspected, and it is used only when its url names the
        // gateway-device extension. Any other extension is not read into this class.
        if (aux != null && aux.isArray()) {
            JsonArray extension = obsObj.get("extension").asArray();
            if (!extension.isEmpty()) {
                JsonObject extensionObj = extension.get(0).asObject();
                if (extensionObj != null && !extensionObj.isEmpty()) {
                    String url = StaticTools.getStringFromJson("url", extensionObj);
                    if (url.equals("http://hl7.org/fhir/StructureDefinition/observation-gatewayDevice")) {
                        Reference refZ = StaticTools.getReferenceFromJson("valueReference", extensionObj);
                        output.setPhgReference(refZ.getReference());
                    }
                }
            }
        }
        // Support for other fields
        output.setIdentifiers(StaticTools.getIdentifierListFromJson("identifier", obsObj));
        FhirConstants.ObservationStatus status = FhirConstants.ObservationStatus.getStatus((StaticTools.getStringFromJson("status", obsObj)));
        output.setStatus(status);
        output.setCategories(StaticTools.getCodeableConceptListFromJson("category", obsObj));
        output.setCode(StaticTools.getCodeableConceptFromJson("code", obsObj));
        output.setSubject(StaticTools.getReferenceFromJson("subject", obsObj));
        // effectiveDateTime is read first and wins when the JSON holds both kinds of timestamp.
        aux = obsObj.get("effectiveDateTime");
        if (aux != null) {
            DateTime dt = DateTime.deSerialize(aux.asString());
            output.setEffectiveDateTime(dt);
        }
        // The period is read only when no DateTime was stored, since setEffectivePeriod would
        // refuse it otherwise.
        if (output.getEffectiveDateTime() == null) {
            Period p = StaticTools.getPeriodFromJson("effectivePeriod", obsObj);
            output.setEffectivePeriod(p);
        }
        output.setPerformers(StaticTools.getReferenceListFromJson("performer",obsObj));
        // The reason is read before any value. When it is present, the value setters refuse, so
        // value[x] keys in the JSON are skipped.
        output.setDataAbsentReason(StaticTools.getCodeableConceptFromJson("dataAbsentReason", obsObj));
        if (output.getDataAbsentReason() == null) {
            // Value types are tried in turn: Quantity, CodeableConcept, DateTime, SampledData,
            // then String. Each is tried only if the previous one left nothing set, so the first
            // non-empty one wins when the JSON carries several.
            output.setValue(StaticTools.getQuantityFromJson("valueQuantity", obsObj));
            if (output.getValueQuantity() == null) {
                output.setValue(StaticTools.getCodeableConceptFromJson("valueCodeableConcept", obsObj));
                if (output.getValueCodeableConcept() == null) {
                    aux = obsObj.get("valueDateTime");
                    if (aux != null) {
                        DateTime dt = DateTime.deSerialize(aux.asString());
                        output.setValue(dt);
                    }
                    if (output.getValueDateTime() == null) {
                        output.setValue(StaticTools.getSampledDataFromJson("valueSampledData", obsObj));
                        if (output.getValueSampledData() == null) {
                            output.setValue(StaticTools.getStringFromJson("valueString", obsObj));
                        }
                    }
                }
            }
        }
        output.setInterpretations(StaticTools.getCodeableConceptListFromJson("interpretation", obsObj));
        output.setDevice(StaticTools.getReferenceFromJson("device", obsObj));
        output.setReferenceRanges(StaticTools.getReferenceRangeListFromJson("referenceRange", obsObj));
        output.setDerivedFroms(StaticTools.getReferenceListFromJson("derivedFrom", obsObj));
        output.setComponents(StaticTools.getComponentListFromJson("component", obsObj));

        return output;
    }

    /**
     * Private method to set Observation Empty field.
     */
    private void setLocalEmpty() {
        // hasTimeStamp and isValueSet stand in for the two timestamp fields and the five value
        // fields. This holds only as long as every setter keeps those flags in step.
        empty = super.isEmpty() && phgReference == null && identifiers == null && status == null
                && categories == null && code == null && subject == null && performers == null
                && dataAbsentReason == null && interpretations == null  && device == null
                && referenceRanges == null && derivedFroms == null && components == null
                && !hasTimeStamp && !isValueSet;
    }

    /**
     * Getters return the stored list itself, or null when nothing is set. Changes made through the
     * returned list alter this Observation.
     */
    public List<CodeableConcept> getCategories() {
        return categories;
    }

    public CodeableConcept getCode() {
        return code;
    }

    public List<Component> getComponents() {
        return components;
    }

    public CodeableConcept getDataAbsentReason() {
        return dataAbsentReason;
    }

    public List<Reference> getDerivedFroms() {
        return derivedFroms;
    }

    public Reference getDevice() {
        return device;
    }

    public DateTime getEffectiveDateTime() {
        return effectiveDateTime;
    }

    public Period getEffectivePeriod() {
        return effectivePeriod;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public List<CodeableConcept> getInterpretations() {
        return interpretations;
    }

    public List<Reference> getPerformers() {
        return performers;
    }

    public String getPhgReference() {
        return phgReference;
    }

    public List<ReferenceRange> getReferenceRanges() {
        return referenceRanges;
    }

    public Reference getSubject() {
        return subject;
    }

    public CodeableConcept getValueCodeableConcept() {
        return valueCodeableConcept;
    }

    public DateTime getValueDateTime() {
        return valueDateTime;
    }

    public Quantity getValueQuantity() {
        return valueQuantity;
    }

    public SampledData getValueSampledData() {
        return valueSampledData;
    }

    public String getValueString() {
        return valueString;
    }

    /**
     * False when only a data absent reason is present.
     */
    public boolean isValueSet() {
        return isValueSet;
    }

}
