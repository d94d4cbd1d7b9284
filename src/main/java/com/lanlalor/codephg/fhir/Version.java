/*
 * Holds a FHIR version entry (a type concept, a component identifier and a value string) and
 * converts it to and from minimal-json. Each setter stores null when its input is null or empty,
 * and isEmpty recomputes emptiness from those fields on every call. createJsonObject writes only
 * the present members and returns null for an empty entry.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

public class Version
{
    private CodeableConcept type; //Max Card 1
    private Identifier component; //Max Card 1
    private String value; //Max Card 1
    
    private boolean empty = true;

    public boolean isEmpty()
    {
        setEmptyCheck();
        return empty;
    }
    
    public Version setType(CodeableConcept type)
    {
        // Empty nested objects are stored as null, so a present field always serializes to a
        // non-empty member.
        this.type = type == null || type.isEmpty() ? null : type;
        
        return this;
    }

    public Version setComponent(Identifier component)
    {
        this.component = component == null || component.isEmpty() ? null : component;
        
        return this;
    }

    public Version setValue(String value)
    {
        this.value = StaticTools.setString(value);
        
        return this;
    }
    
    public JsonObject createJsonObject()
    {
        // An empty entry yields null, and serialize maps that to an empty string.
        if(isEmpty()) return null;
        
        JsonObject versionObject = new JsonObject();
        
        if(type != null)
            versionObject.add("type", type.createJsonObject());
        
        if(component != null)
            versionObject.add("component", component.createJsonObject());
        
        if(value != null)
            versionObject.add("value", value);
        
        return versionObject;
    }
    
    public String serialize(WriterConfig writerConfig)
    {
        JsonObject jsonObject = this.createJsonObject();
        
        if(jsonObject != null)
            return jsonObject.toString(writerConfig);
        else
            return "";
    }
    
    public static Version deSerialize(String jsonString)
    {
        return deSerialize(StaticTools.parseJsonString(jsonString));
    }
    
    /**
     * Always returns a new Version, left empty when the JSON object is null or has no members.
     * Values read from JSON pass through the same setters, so their null rules apply to parsed
     * input too.
     */
    public static Version deSerialize(JsonObject versionObject)
    {
        Version version = new Version();
        
        if(versionObject == null || versionObject.isEmpty()) return version;
        
        version.setType(StaticTools.getCodeableConceptFromJson("type", versionObject));
        version.setComponent(StaticTools.getIdentifierFromJson("component", versionObject));
        version.setValue(StaticTools.getStringFromJson("value", versionObject));
        
        return version;
    }
    
    private void setEmptyCheck()
    {
        // The value string counts as content on its own, so a Version holding only a value is not
        // empty.
        empty = type == null && component == null && value == null;
    }

    public Identifier getComponent()
    {
        return component;
    }

    public CodeableConcept getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }
}
