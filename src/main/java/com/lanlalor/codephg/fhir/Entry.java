/*
 * Models one bundle entry with an optional fullUrl, resource and request, and builds or reads its
 * JSON form. Resources are routed by their resourceType string, and only Patient, Observation and
 * Device are handled in both directions; any other type is dropped, both when writing and when
 * reading. Emptiness is recomputed from the three fields on each isEmpty call, and setters store
 * null for null or empty input.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

public class Entry {
    private String fullUrl;
    private Resource resource;
    private Request request;
    private boolean empty;

    public Entry() {
        // The flag starts true, but isEmpty recomputes it anyway, so the starting value only
        // matters for code that reads the field directly.
        empty = true;
    }

    public boolean isEmpty() {
        setIsEmpty();
        return empty;
    }

    public Entry setFullUrl(final String fullUrl) {
        this.fullUrl = (fullUrl == null || fullUrl.isEmpty()) ? null : fullUrl;
        return this;
    }

    public Entry setResource(final Resource resource) {
        // An empty resource is stored as null, so an entry given only an empty resource stays
        // empty and createJsonObject returns null.
        this.resource = (resource == null || resource.isEmpty()) ? null : resource;
        return this;
    }

    public Entry setRequest(final Request request) {
        this.request = (request == null || request.isEmpty()) ? null : request;
        return this;
    }

    public JsonObject createJsonObject() {
        // Returns null only when all three fields are null; otherwise an object is returned even
        // if nothing ends up inside it.
        if (isEmpty()) {
            return null;
        }
        final JsonObject entryObject = new JsonObject();
        if (fullUrl != null) {
            entryObject.add("fullUrl", fullUrl);
        }
        if (resource != null) {
            JsonObject jsonObject = null;
            // Any type outside these three cases leaves jsonObject null, so the "resource" key is
            // omitted. An entry holding only such a resource is not empty and yields {} rather
            // than null.
            switch (resource.getResourceType()){
                case "Patient":
                case "Observation":
                case "Device":
                    jsonObject = resource.createJsonObject();
                    break;
            }

            if (jsonObject != null && !jsonObject.isEmpty()) {
                entryObject.add("resource", jsonObject);
            }
        }
        if (request != null) {
            // The request's JSON is added only when it is non-null and has at least one member.
            final JsonObject jsonObject = request.createJsonObject();
            if (jsonObject != null && !jsonObject.isEmpty()) {
                entryObject.add("request", jsonObject);
            }
        }
        return entryObject;
    }

    public String serialize(final WriterConfig writerConfig) {
        final JsonObject jsonObject = createJsonObject();
        return (jsonObject != null) ? jsonObject.toString(writerConfig) : "";
    }

    public static Entry deSerialize(final String jsonEntry) {
        return deSerialize(StaticTools.parseJsonString(jsonEntry));
    }

    public static Entry deSerialize(final JsonObject jsonEntry) {
        // Null or empty input yields an empty Entry rather than null.
        final Entry entry = new Entry();
        if (jsonEntry != null && !jsonEntry.isEmpty()) {
            entry.setFullUrl(StaticTools.getStringFromJson("fullUrl", jsonEntry));
            JsonValue jsonValue = jsonEntry.get("resource");
            JsonObject tempJsonObj;
            if ((jsonValue != null) && jsonValue.isObject()) {
                tempJsonObj = jsonValue.asObject();
                if (!tempJsonObj.isEmpty()) {
                    // A missing resourceType falls back to the text "null", which matches no case,
                    // so the resource is ignored. The same happens for any type other than the
                    // three listed.
                    switch (tempJsonObj.getString("resourceType", "null")) {
                        case "Patient":
                            entry.setResource(Patient.deSerialize(tempJsonObj));
                            break;
                        case "Observation":
                            entry.setResource(Observation.deSerialize(tempJsonObj));
                            break;
                        case "Device":
                            entry.setResource(Device.deSerialize(tempJsonObj));
                            break;
                    }
                }
            }
            jsonValue = jsonEntry.get("request");
            if ((jsonValue != null) && jsonValue.isObject()) {
                final Request request = Request.deSerialize(jsonValue.asObject());
                // The request is kept only if it parsed to something non-empty; setRequest repeats
                // that check.
                if (!request.isEmpty()) {
                    entry.setRequest(request);
                }
            }
        }
        return entry;
    }

    /**
     * Creates a entry containing just a resource.
     *
     * @param resource Resource.
     *
     * @return entry.
     */
    public static Entry createEntryWithJustResource(final Resource resource) {
        // setResource drops null or empty resources, so the result can be an empty entry whose
        // createJsonObject returns null.
        final Entry entry = new Entry();
        entry.setResource(resource);
        return entry;
    }

    private void setIsEmpty() {
        // The result reflects only the field references, not whether the held resource or request
        // could still produce JSON.
        empty = (fullUrl == null && resource == null && request == null);
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public Request getRequest() {
        return request;
    }

    public Resource getResource() {
        return resource;
    }
}
