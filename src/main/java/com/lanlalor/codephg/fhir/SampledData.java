/*
 * Holds a FHIR SampledData element and converts it to and from minimal-json. Setters store null
 * for empty input: MDER floats and strings go through StaticTools, and the origin is also stripped
 * of its comparator. Emptiness is recomputed from those nulls each time isEmpty runs.
 * createJsonObject writes every non-null field and returns null when nothing is set, which
 * serialize turns into an empty string. The static helpers createOrigin and
 * createSampledDataString build the origin quantity and the space-separated data string from raw
 * values.
 */
package com.lanlalor.codephg.fhir;

import com.lanlalor.codephg.inter.MderFloat;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

public class SampledData
{   
    private boolean empty = true;
    
    private Quantity origin;                //Max Cardinality 1
    private MderFloat period;               //ms. Max Cardinality 1
    private MderFloat factor;               //Max Cardinality 1
    private MderFloat lowerLimit;           //Max Cardinality 1
    private MderFloat upperLimit;           //Max Cardinality 1
    private Integer dimensions;             //Max Cardinality 1
    private String data;                    //Max Cardinality 1

    public boolean isEmpty()
    {
        setIsEmpty();
        return empty;
    }
    
    public SampledData setOrigin(Quantity origin)
    {
        this.origin = origin == null || origin.isEmpty() ? null : origin;
        
        // The origin is stored by reference, not copied, so clearing the comparator also changes
        // the Quantity object the caller passed in.
        if(this.origin != null) this.origin.setComparator(null);
        
        return this;
    }

    public SampledData setPeriod(MderFloat period)
    {
        this.period = StaticTools.setMderFloat(period);

        return this;
    }

    public SampledData setFactor(MderFloat factor)
    {
        this.factor = StaticTools.setMderFloat(factor);

        return this;
    }

    public SampledData setLowerLimit(MderFloat lowerLimit)
    {
        this.lowerLimit = StaticTools.setMderFloat(lowerLimit);

        return this;
    }

    public SampledData setUpperLimit(MderFloat upperLimit)
    {
        this.upperLimit = StaticTools.setMderFloat(upperLimit);

        return this;
    }

    public SampledData setDimensions(Integer dimensions)
    {
        // Unlike the other setters, nothing is normalized here: zero or negative counts are kept,
        // and only null leaves the field unset.
        this.dimensions = dimensions;
        
        return this;
    }        

    public SampledData setData(String data)
    {
        this.data = StaticTools.setString(data);
        
        return this;
    }
    
    public JsonObject createJsonObject()
    {
        // Returning null here is what makes serialize produce an empty string instead of "{}".
        if(isEmpty()) return null;
        
        JsonObject sampledDataObject = new JsonObject();
        
        if(origin != null)
            sampledDataObject.add("origin", origin.createJsonObject());
        
        // MDER values are written as the raw numbers of their PCD-01 string forms.
        if(period != null)
            sampledDataObject.add("period", Json.parse(period.toPcd01String()));
        
        if(factor != null)
            sampledDataObject.add("factor", Json.parse(factor.toPcd01String()));
        
        if(lowerLimit != null)
            sampledDataObject.add("lowerLimit", Json.parse(lowerLimit.toPcd01String()));
        
        if(upperLimit != null)
            sampledDataObject.add("upperLimit", Json.parse(upperLimit.toPcd01String()));
        
        if(dimensions != null)
            sampledDataObject.add("dimensions", dimensions.intValue());

        if(data != null)
            sampledDataObject.add("data", data);
        
        return sampledDataObject;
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
     * Delegates to the JsonObject overload, which returns an empty SampledData, not null, when the
     * parsed object is null or has no members.
     */
    public static SampledData deSerialize(String jsonString)
    {
        return deSerialize(StaticTools.parseJsonString(jsonString));
    }
    
    /**
     * Always returns a new instance. Each value read passes through its setter, so parsed input
     * gets the same null and comparator rules as direct calls.
     */
    public static SampledData deSerialize(JsonObject sampledDataObject)
    {        
        SampledData sampledData = new SampledData();
        
        if(sampledDataObject == null || sampledDataObject.isEmpty()) return sampledData;
        
        sampledData.setOrigin(StaticTools.getQuantityFromJson("origin", sampledDataObject));
        sampledData.setPeriod(StaticTools.getMderFloatFromJson("period", sampledDataObject));
        sampledData.setFactor(StaticTools.getMderFloatFromJson("factor", sampledDataObject));
        sampledData.setLowerLimit(StaticTools.getMderFloatFromJson("lowerLimit", sampledDataObject));
        sampledData.setUpperLimit(StaticTools.getMderFloatFromJson("upperLimit", sampledDataObject));
        sampledData.setDimensions(StaticTools.getIntegerFromJson("dimensions", sampledDataObject));
        sampledData.setData(StaticTools.getSampledDataStringFromJson("data", sampledDataObject));
        
        return sampledData;
    }
    
    /**
     * Returns null unless the scale factor passes StaticTools.setMderFloat and a non-empty unit
     * code is given. Otherwise it builds a UCUM quantity whose value is the factor itself and
     * whose comparator is never set.
     */
    public static Quantity createOrigin(MderFloat scaleFactor, String unitCode)
    {
        if(StaticTools.setMderFloat(scaleFactor) == null || unitCode == null || unitCode.isEmpty()) return null;
        
        Quantity quantity = new Quantity();
        quantity.setValue(scaleFactor);
        quantity.setCode(unitCode);
        quantity.setSystem("http://unitsofmeasure.org");
        
        return quantity;
    }
    
    /**
     * Joins the values with single spaces, so {12, -3, 40} becomes "12 -3 40". A null or empty
     * array returns null instead of an empty string.
     */
    public static String createSampledDataString(int[] data)
    {
        if(data == null || data.length == 0) return null;
        
        StringBuilder sb = new StringBuilder();
        
        for(int i : data) sb.append(String.valueOf(i)).append(" ");
        
        // Every element adds at least one digit plus a space, so the builder holds at least two
        // characters and this cut only removes the trailing space.
        return sb.substring(0, sb.length() - 1);
    }
    
    private void setIsEmpty()
    {
        // Every field counts, dimensions included, so setting nothing but dimensions makes the
        // element non-empty and serializable.
        empty = origin == null &&
                period == null &&
                factor == null &&
                lowerLimit == null &&
                upperLimit == null &&
                dimensions == null &&
                data == null;
    }

    public String getData()
    {
        return data;
    }

    public Integer getDimensions()
    {
        return dimensions;
    }

    public MderFloat getFactor()
    {
        return factor;
    }

    public MderFloat getLowerLimit()
    {
        return lowerLimit;
    }

    public Quantity getOrigin()
    {
        return origin;
    }

    public MderFloat getPeriod()
    {
        return period;
    }

    public MderFloat getUpperLimit()
    {
        return upperLimit;
    }
    
    

}
