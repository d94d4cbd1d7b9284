/*
 * Holds a measured amount as an MderFloat value with optional comparator, unit, system and code
 * strings, and converts it to and from a JsonObject. Each setter passes its input through a
 * StaticTools helper before storing it, and isEmpty recomputes emptiness from the five fields, so
 * createJsonObject returns null for an instance with nothing set. getMderFloatFromDouble builds
 * the MderFloat form of a double by reading its decimal text.
 */
package com.lanlalor.codephg.fhir;

import com.lanlalor.codephg.inter.MderFloat;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import static com.lanlalor.codephg.fhir.StaticTools.getMderFloatFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.getStringFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.parseJsonString;
import static com.lanlalor.codephg.fhir.StaticTools.setMderFloat;
import static com.lanlalor.codephg.fhir.StaticTools.setString;

public class Quantity {

    private MderFloat value;
    private String comparator;
    private String unit;
    private String system;
    private String code;
    /**
     * Recomputed by isEmpty on each call; true only while all five fields are null.
     */
    private boolean empty = true;

    public boolean isEmpty() {
        setEmpty();
        return empty;
    }

    public Quantity setValue(MderFloat value){
        this.value = setMderFloat(value);
        return this;
    }

    public Quantity setComparator(String comparator){
        this.comparator = setString(comparator);
        return this;
    }

    public Quantity setUnit(String unit){
        this.unit = setString(unit);
        return this;
    }

    public Quantity setSystem(String system){
        this.system = setString(system);
        return this;
    }

    public Quantity setCode(String code){
        this.code = setString(code);
        return this;
    }

    public JsonObject createJsonObject(){
        if (isEmpty()) return null;
        JsonObject quantityObject = new JsonObject();
        if (value != null){
            // An exponent of 0 is written as the plain mantissa number. Any other exponent is
            // written as the raw number of its PCD-01 string form.
            if (value.getExponent() == 0) quantityObject.add("value", value.getMantissa());
            else quantityObject.add("value", Json.parse(value.toPcd01String()));
        }
        // Keys appear only for non-null fields, so the JSON carries just what was set.
        if (comparator != null) quantityObject.add("comparator", comparator);
        if (unit != null) quantityObject.add("unit", unit);
        if (system != null) quantityObject.add("system", system);
        if (code != null) quantityObject.add("code", code);
        return quantityObject;
    }

    public String serialize(WriterConfig writerConfig){
        JsonObject quantityObject = createJsonObject();
        return quantityObject != null ? quantityObject.toString(writerConfig) : "";
    }

    public static Quantity deSerialize(String serializedQuantity){
        return deSerialize(parseJsonString(serializedQuantity));
    }
    public static Quantity deSerialize(JsonObject jQuantity){
        Quantity quantity = new Quantity();
        if (jQuantity == null || jQuantity.isEmpty()) return quantity;
        // Every key is read through the same setters callers use, so parsed values are stored by
        // the same rules.
        quantity.setValue(getMderFloatFromJson("value", jQuantity));
        quantity.setUnit(getStringFromJson("unit", jQuantity));
        quantity.setSystem(getStringFromJson("system", jQuantity));
        quantity.setCode(getStringFromJson("code", jQuantity));
        quantity.setComparator(getStringFromJson("comparator", jQuantity));
        return quantity;
    }

    public static MderFloat getMderFloatFromDouble(double value){
        // Works from the decimal text: the digits after the point give the negative exponent and
        // all digits joined give the mantissa. For -2.25 the text "-2.25" yields exponent -2 and
        // mantissa -225; for 3.0 the text "3.0" yields exponent -1 and mantissa 30.
        String strValue = String.valueOf(value);
        String[] parts = strValue.split("\\.");
        int exponent = (parts.length == 2) ? -parts[1].length() : 0;
        // Integer.parseInt throws NumberFormatException when the joined digits exceed the int
        // range; the sign stays in the mantissa.
        int mantissa = Integer.parseInt(strValue.replace(".", ""));
        return new MderFloat(exponent, mantissa, MderFloat.MderFloatType.FLOAT);
    }

    private void setEmpty(){
        empty = code == null && system == null && unit == null && value == null && comparator == null;
    }

    public String getCode() {
        return code;
    }

    public String getComparator() {
        return comparator;
    }

    public String getSystem() {
        return system;
    }

    public String getUnit() {
        return unit;
    }

    public MderFloat getValue() {
        return value;
    }
}
