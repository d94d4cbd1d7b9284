/*
 * Models a property with an optional CodeableConcept type and a value that is either a list of
 * Quantity objects or a list of CodeableConcept codes. The valueIsSet flag, together with
 * whichever list is non-null, records the kind in use, and the setters and adders refuse the other
 * kind once one is filled. createJsonObject writes the populated parts, serialize renders them as
 * text, and deSerialize rebuilds an instance through the same setters, so the rule also holds when
 * reading JSON.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;
import java.util.List;

import static com.lanlalor.codephg.fhir.StaticTools.getCodeableConceptFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.getCodeableConceptListFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.getQuantityListFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.handleCodeableConcepts;
import static com.lanlalor.codephg.fhir.StaticTools.parseJsonString;

public class Property {

    private CodeableConcept type;
    private ArrayList<CodeableConcept> valueCodes;
    private ArrayList<Quantity> valueQuantities;
    /**
     * True while one of the two value lists holds at least one entry; which list is non-null tells
     * the kind.
     */
    private boolean valueIsSet = false;
    /**
     * Only current after isEmpty recomputes it; true when neither a type nor a value is present.
     */
    private boolean empty = true;

    public boolean isEmpty() {
        setIsEmpty();
        return empty;
    }

    public Property setType(CodeableConcept type){
        // An empty concept is stored as null so isEmpty and createJsonObject treat it as absent.
        if (type == null || type.isEmpty()) this.type = null;
        else this.type = type;
        return this;
    }

    public boolean setValueQuantities(ArrayList<Quantity> valueQuantities){
        // A set flag with a null quantity list means codes already hold the value, so the call
        // returns false: after addValueCode(code), setValueQuantities(list) is refused. Passing
        // null or an empty list clears the quantities and the flag.
        if (valueIsSet && this.valueQuantities == null) return false;
        if (valueQuantities == null || valueQuantities.isEmpty()) valueQuantities = null;
        this.valueQuantities = valueQuantities;
        valueIsSet = this.valueQuantities != null;
        return true;
    }
    public Property addQuantity(Quantity valueQuantity){
        // Ignored once codes are set; a null or empty quantity is dropped, so the list is created
        // only by the first real entry.
        if (valueIsSet && valueQuantities == null) return this;
        if (valueQuantity != null && !valueQuantity.isEmpty()){
            if (valueQuantities == null) valueQuantities = new ArrayList<>();
            valueQuantities.add(valueQuantity);
        }
        valueIsSet = valueQuantities != null;
        return this;
    }

    public boolean setValueCodes(ArrayList<CodeableConcept> valueCodes){
        // Refused with false once quantities hold the value.
        if (valueIsSet && this.valueCodes == null) return false;
        if (valueCodes == null || valueCodes.isEmpty()) valueCodes = null;
        this.valueCodes = valueCodes;
        valueIsSet = this.valueCodes != null;
        return true;
    }
    public Property addValueCode(CodeableConcept valueCode){
        if (valueIsSet && valueCodes == null) return this;
        if (valueCode != null && !valueCode.isEmpty()){
            if (valueCodes == null) valueCodes = new ArrayList<>();
            valueCodes.add(valueCode);
        }
        valueIsSet = valueCodes != null;
        return this;
    }

    public JsonObject createJsonObject(){
        if (isEmpty()) return null;
        JsonObject propertyObject = new JsonObject();
        if (type != null) propertyObject.add("type", type.createJsonObject());
        // Only one branch runs; quantities go out as a JSON array, which is left out if every
        // entry turns out empty.
        if (valueIsSet){
            if (valueQuantities != null){
                JsonArray arrayJson = new JsonArray();
                for (Quantity quantity : valueQuantities){
                    if (quantity != null && !quantity.isEmpty()){
                        JsonObject quantityJson = quantity.createJsonObject();
                        if (quantityJson != null) arrayJson.add(quantityJson);
                    }
                }
                if (!arrayJson.isEmpty()) propertyObject.add("valueQuantity", arrayJson);
            } else if (valueCodes != null){
                propertyObject = handleCodeableConcepts(valueCodes, "valueCode", propertyObject);
            }
        }
        return propertyObject;
    }
    public String serialize(WriterConfig writerConfig){
        JsonObject propertyObject = createJsonObject();
        return propertyObject != null ? propertyObject.toString(writerConfig) : "";
    }

    public static Property deSerialize(String serializedProperty){
        return deSerialize(parseJsonString(serializedProperty));
    }
    public static Property deSerialize(JsonObject propertyObj){
        Property property = new Property();
        if (propertyObj == null || propertyObj.isEmpty()) return property;
        property.setType(getCodeableConceptFromJson("type", propertyObj));
        // Quantities are applied before codes, so when both keys yield non-empty lists the
        // quantities win and setValueCodes returns false, leaving the codes unused.
        property.setValueQuantities(getQuantityListFromJson("valueQuantity", propertyObj));
        property.setValueCodes(getCodeableConceptListFromJson("valueCode", propertyObj));
        return property;
    }

    private void setIsEmpty(){
        empty = type == null && !valueIsSet;
    }

    public static Property createMdcValueCodedProperty(long type32, long valueCode32){
        Property metaProp = new Property();
        metaProp.setType(CodeableConcept.createMdcCodeableConcept(type32));
        metaProp.addValueCode(CodeableConcept.createMdcCodeableConcept(valueCode32));
        return metaProp;
    }

    public static Property createValueCodedListProperty(long type32, List<String> valuesList, String system32){
        Property metaProp = new Property();
        metaProp.setType(CodeableConcept.createMdcCodeableConcept(type32));
        // Each string becomes its own code in system32, in list order.
        for (String code : valuesList) metaProp.addValueCode(CodeableConcept.createCodeableConcept(system32, code, null, null));
        return metaProp;
    }

    public CodeableConcept getType() {
        return type;
    }

    /**
     * Returns the live list, so a caller that changes it alters this property without updating
     * valueIsSet.
     */
    public ArrayList<CodeableConcept> getValueCodes() {
        return valueCodes;
    }

    public ArrayList<Quantity> getValueQuantities() {
        return valueQuantities;
    }
}
