/*
 * Builds a FHIR Bundle resource that holds a transaction type, a timestamp and a list of entries,
 * turns it into JSON and reads it back. setTimestamp and setEntries store null in place of empty
 * values, and addEntry skips empty entries, so setLocalEmpty only needs null checks plus the base
 * Resource check. createJsonObject writes only the fields that are set and returns null for an
 * empty bundle, which serialize turns into an empty string. deSerialize reads the base Resource
 * fields first, then the bundle's own fields, dropping entries that do not parse into non-empty
 * objects.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

import java.util.ArrayList;
import java.util.List;

public class Bundle extends Resource {

    /**
     * Null when unset; getType exposes only its text.
     */
    private FhirConstants.Transaction type;
    private DateTime timestamp;
    private ArrayList<Entry> entries;

    public Bundle(){
        super();
        setResourceType(ResourceType.BUNDLE);
    }

    /**
     * Recomputes the inherited empty flag on every call, so it reflects changes made after
     * construction.
     */
    @Override
    public boolean isEmpty(){
        setLocalEmpty();
        return empty;
    }

    public String getType(){
        return (type != null)?type.text:null;
    }

    public Bundle setType(FhirConstants.Transaction transaction){
        this.type = transaction;
        return this;
    }

    public Bundle setTimestamp(DateTime timestamp){
        // An empty timestamp is stored as null, which keeps setLocalEmpty and createJsonObject to
        // plain null checks.
        this.timestamp = (timestamp != null)?(timestamp.isEmpty()?null:timestamp):null;
        return this;
    }

    public Bundle setEntries(ArrayList<Entry> entries){
        // Stores the list as given, without copying it or filtering its items; an empty list
        // becomes null.
        this.entries = (entries != null)?(entries.isEmpty()?null:entries):null;
        return this;
    }

    /**
     * Ignores null or empty entries and creates the list on the first entry it keeps.
     */
    public Bundle addEntry(Entry entry){
        if ((entry != null) && (!entry.isEmpty())){
            if (entries == null){
                entries = new ArrayList<>();
            }
            entries.add(entry);
        }
        return this;
    }

    @Override
    public JsonObject createJsonObject(){
        // An empty bundle has no JSON form; serialize maps this null to an empty string.
        if (isEmpty()){
            return null;
        }
        JsonObject jsonObj = super.createJsonObject();
        if (type != null){
            jsonObj.add("type", type.text);
        }
        if (timestamp != null){
            jsonObj.add("timestamp", timestamp.createJsonValue());
        }
        if (entries != null){
            JsonArray entryAr = new JsonArray();
            // Items are checked again here because setEntries stores a list without checking them.
            // If every item is skipped, an empty entry array is still written.
            for (Entry entry: entries){
                if ((entry != null) && (!entry.isEmpty())){
                    JsonObject jsonEntry = entry.createJsonObject();
                    if (jsonEntry != null){
                        entryAr.add(jsonEntry);
                    }
                }
            }
            jsonObj.add("entry", entryAr);
        }
        return jsonObj;
    }

    @Override
    public String serialize(WriterConfig writerConfig){
        JsonObject jsonObject = this.createJsonObject();
        return (jsonObject != null)?jsonObject.toString(writerConfig):"";
    }

    private void setLocalEmpty(){
        // A bundle counts as empty only when the base resource is empty and none of its own three
        // fields is set.
        empty = ((super.isEmpty()) &&
                (type == null) && (timestamp == null) &&
                (entries == null));
    }

    public static Bundle deSerialize(String jsonStr){
        // Parsing is left to StaticTools; the JsonObject overload returns an empty bundle for a
        // null or empty object.
        JsonObject jsonObject = StaticTools.parseJsonString(jsonStr);
        return deSerialize(jsonObject);
    }

    /**
     * Always returns a Bundle, left empty when the input is null or has no members.
     */
    public static Bundle deSerialize(JsonObject jsonObject){
        Bundle bundle = new Bundle();
        if ((jsonObject != null) && (!jsonObject.isEmpty())){
            /* ********************************************************************
             * First read the resource base class
             * ********************************************************************/
            Resource.deSerialize(bundle, jsonObject);
            /* ********************************************************************
             * Read the rest of the class
             * ********************************************************************/
            String myType = StaticTools.getStringFromJson("type", jsonObject);
            // Stores whatever getTransaction returns for this text as is, including when the type
            // is missing.
            bundle.setType(FhirConstants.Transaction.getTransaction(myType));
            JsonValue jsonValue = jsonObject.get("timestamp");
            if (jsonValue != null){
                DateTime dateTime = DateTime.deSerialize(jsonValue.asString());
                // Skips an empty parsed timestamp, which setTimestamp would also drop.
                if (!dateTime.isEmpty()){
                    bundle.setTimestamp(dateTime);
                }
            }
            jsonValue = jsonObject.get("entry");
            if ((jsonValue != null) && (jsonValue.isArray())){
                try{
                    JsonArray jsonArray = jsonValue.asArray();
                    ArrayList<Entry> entryArray = new ArrayList<>();
                    for (JsonValue jsonValue2: jsonArray){
                        // Array items that are not objects are skipped without notice.
                        if ((jsonValue2 != null) && (jsonValue2.isObject())){
                            Entry entry = Entry.deSerialize(jsonValue2.asObject());
                            if ((entry != null) && (!entry.isEmpty())){
                                entryArray.add(entry);
                            }
                        }
                    }
                    // Entries are set only after the whole array is read. An
                    // UnsupportedOperationException in the loop therefore leaves the bundle with
                    // no entries, while its type and timestamp stay set.
                    if (!entryArray.isEmpty()){
                        bundle.setEntries(entryArray);
                    }
                } catch (UnsupportedOperationException exception){
                    System.out.println("JSON ParseException " + exception.getMessage());
                }
            }
        }
        return bundle;
    }

    public List<Entry> getEntries() {
        // Returns the internal list itself, or null when there are no entries.
        return entries;
    }

    public DateTime getTimeStamp() {
        return timestamp;
    }
}
