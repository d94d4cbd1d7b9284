/*
 * Abstract base for FHIR resources. It holds the type name, id, meta and narrative text, and
 * converts them to and from minimal-json objects. Setters store null in place of null or empty
 * input, so isEmpty only has to test for nulls. createJsonObject writes only the non-null fields,
 * and serialize turns an empty resource into an empty string. deSerialize fills an instance the
 * caller passes in, using the same setters, so parsed input follows the same rules.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

public abstract class Resource
{
    /**
     * These are the only values that setResourceType maps to a JSON type name.
     */
    enum ResourceType{OBSERVATION, DEVICE, PATIENT, BUNDLE}
    
    private String resourceType;        //Maximum Cardinality is 1
    private String logicalId;          //Maximum Cardinality is 1
    private Meta meta;                  //Maximum Cardinality is 1
    private String text;               //Maximum Cardinality is 1
    
    boolean empty = true;
    
    /**
     * Package-private, and deSerialize never reads a type from JSON, so the type name comes only
     * from callers in this package.
     */
    void setResourceType(ResourceType resourceType)
    {
        switch(resourceType)
        {
            case OBSERVATION:
                this.resourceType = "Observation";
                break;
            
            case DEVICE:
                this.resourceType = "Device";
                break;
                
            case PATIENT:
                this.resourceType = "Patient";
                break;
                
            case BUNDLE:
                this.resourceType = "Bundle";
                break;
        }
    }

    public Resource setLogicalId(String logicalId)
    {
        this.logicalId = logicalId == null || logicalId.isEmpty() ? null : logicalId;
        return this;
    }

    public Resource setMeta(Meta meta)
    {
        this.meta = meta == null || meta.isEmpty() ? null : meta;
        return this;
    }

    public Resource setText(String text)
    {
        this.text = text == null || text.isEmpty() ? null : text;
        return this;
    }
    
    /**
     * isEmpty ignores resourceType, so a resource that has only a type name still returns null
     * here and serializes to an empty string.
     */
    JsonObject createJsonObject()
    {
        if(isEmpty()) return null;
        
        JsonObject jsonObject = new JsonObject();
        
        if(resourceType != null)
            jsonObject.add("resourceType", resourceType);
        
        if(logicalId != null)
            jsonObject.add("id", logicalId);
        
        if(meta != null)
            jsonObject.add("meta", meta.createJsonObject());
        
        if(text != null)
            jsonObject.add("text", text);
        
        return jsonObject;
    }
    
    public String serialize(WriterConfig writerConfig)
    {
        JsonObject jsonObject = this.createJsonObject();
        
        if(jsonObject != null)
            return jsonObject.toString(writerConfig);
        else
            return "";
    }
    
    /**
     * Changes and returns the instance it is given, so the caller can create its own concrete
     * object and then have the shared fields filled in.
     */
    static Resource deSerialize(Resource resource, JsonObject resourceObject)
    {
        if(resourceObject == null || resourceObject.isEmpty()) return resource;
        
        resource.setLogicalId(StaticTools.getStringFromJson("id", resourceObject));
        resource.setMeta(StaticTools.getMetaFromJson("meta", resourceObject));
        resource.setText(StaticTools.getStringFromJson("text", resourceObject));
        
        return resource;
    }

    // <editor-fold defaultstate="collapsed" desc="Getters">
    public String getLogicalId()
    {
        return logicalId;
    }

    public Meta getMeta()
    {
        return meta;
    }

    public String getResourceType()
    {
        return resourceType;
    }

    public String getText()
    {
        return text;
    }
    
    // </editor-fold>
    
    boolean isEmpty()
    {
        // The cached field is recomputed on every call, so it is only current right after this
        // method runs.
        empty =  logicalId == null &&
                meta == null &&
                text == null;
            
        return empty;
    }
    
}
