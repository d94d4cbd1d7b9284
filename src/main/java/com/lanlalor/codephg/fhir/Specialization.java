/*
 * Holds a FHIR device specialization (a system type concept plus a version string) and converts it
 * to and from minimal-json. Setters store null for empty input, and isEmpty recomputes emptiness
 * from those nulls before createJsonObject decides whether to produce anything.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

public class Specialization
{
    private CodeableConcept systemType; //Max Card 1
    private String version; //Max Card 1
    
    private boolean empty = true;

    public boolean isEmpty()
    {
        setEmptyCheck();
        return empty;
    }
    
    public Specialization setSystemType(CodeableConcept systemType)
    {
        // A concept that reports itself empty is dropped, so serializing it can never produce an
        // empty "systemType" member.
        this.systemType = systemType == null || systemType.isEmpty() ? null : systemType;
        
        return this;
    }

    public Specialization setVersion(String version)
    {
        this.version = StaticTools.setString(version);
        
        return this;
    }
    
    public JsonObject createJsonObject()
    {
        // An empty specialization yields null, and serialize turns that into an empty string.
        if(isEmpty()) return null;
        
        JsonObject specializationObject = new JsonObject();
        
        if(systemType != null)
            specializationObject.add("systemType", systemType.createJsonObject());
        
        if(version != null)
            specializationObject.add("version", version);
        
        return specializationObject;
    }
    
    public String serialize(WriterConfig writerConfig)
    {
        JsonObject jsonObject = this.createJsonObject();
        
        if(jsonObject != null)
            return jsonObject.toString(writerConfig);
        else
            return "";
    }
    
    public static Specialization deSerialize(String jsonString)
    {
        return deSerialize(StaticTools.parseJsonString(jsonString));
    }
    
    /**
     * Returns a new, empty instance rather than null when the object is null or has no members, so
     * callers can test isEmpty instead of checking for null.
     */
    public static Specialization deSerialize(JsonObject specializationObject)
    {
        Specialization specialization = new Specialization();
        
        if(specializationObject == null || specializationObject.isEmpty()) return specialization;
        
        specialization.setSystemType(StaticTools.getCodeableConceptFromJson("systemType", specializationObject));
        specialization.setVersion(StaticTools.getStringFromJson("version", specializationObject));
        
        return specialization;
    }
    
    private void setEmptyCheck()
    {
        // Recomputed on each isEmpty call, so it always reflects the current fields.
        empty = systemType == null && version == null;
    }

    public CodeableConcept getSystemType()
    {
        return systemType;
    }

    public String getVersion()
    {
        return version;
    }
    
    
}
