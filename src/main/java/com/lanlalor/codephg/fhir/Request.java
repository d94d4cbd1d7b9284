/*
 * Holds the parts of an HTTP request description, a method from FhirConstants.HttpVerb, a URL,
 * conditional header strings and an If-Modified-Since DateTime, and converts them to and from a
 * JsonObject. String setters store null for empty input, isEmpty recomputes from all six fields,
 * and createJsonObject returns null for an empty request so serialize yields an empty string.
 * deSerialize reads each key through the setters.
 */
package com.lanlalor.codephg.fhir;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

import static com.lanlalor.codephg.fhir.StaticTools.getStringFromJson;
import static com.lanlalor.codephg.fhir.StaticTools.parseJsonString;

public class Request {

    private FhirConstants.HttpVerb method;
    private String url;
    private String ifNoneMatch;
    private DateTime ifModifiedSince;
    private String ifMatch;
    private String ifNoneExist;

    /**
     * Package-private but refreshed only by isEmpty, so reading it directly can give a stale
     * value.
     */
    boolean empty = true;

    public boolean isEmpty() {
        setIsEmpty();
        return empty;
    }

    public String getMethod() {
        // Returns the verb's text, or null when no method was set.
        return method != null ? method.text : null;
    }

    public Request setUrl(String url) {
        // An empty string is stored as null, so it is left out of the JSON and does not make the
        // request non-empty.
        if (url == null || url.isEmpty()) this.url = null;
        else this.url = url;
        return this;
    }

    public Request setIfNoneMatch(String ifNoneMatch) {
        if (ifNoneMatch == null || ifNoneMatch.isEmpty()) this.ifNoneMatch = null;
        else this.ifNoneMatch = ifNoneMatch;
        return this;
    }

    public Request setIfModifiedSince(DateTime ifModifiedSince) {
        if (ifModifiedSince == null || ifModifiedSince.isEmpty()) this.ifModifiedSince = null;
        else this.ifModifiedSince = ifModifiedSince;
        return this;
    }

    public Request setIfMatch(String ifMatch) {
        if (ifMatch == null || ifMatch.isEmpty()) this.ifMatch = null;
        else this.ifMatch = ifMatch;
        return this;
    }

    public Request setIfNoneExist(String ifNoneExist) {
        if (ifNoneExist == null || ifNoneExist.isEmpty()) this.ifNoneExist = null;
        else this.ifNoneExist = ifNoneExist;
        return this;
    }

    public JsonObject createJsonObject(){
        if (isEmpty()) return null;
        JsonObject requestObject = new JsonObject();
        if (method != null) requestObject.add("method", method.text);
        if (url != null) requestObject.add("url", url);
        if (ifNoneMatch != null) requestObject.add("ifNoneMatch", ifNoneMatch);
        // The date is written through its own createJsonValue rather than as a plain string.
        if (ifModifiedSince != null) requestObject.add("ifModifiedSince", ifModifiedSince.createJsonValue());
        if (ifMatch != null) requestObject.add("ifMatch", ifMatch);
        if (ifNoneExist != null) requestObject.add("ifNoneExist", ifNoneExist);
        return requestObject;
    }

    public String serialize(WriterConfig writerConfig){
        JsonObject requestObject = createJsonObject();
        return requestObject != null ? requestObject.toString(writerConfig) : "";
    }

    public static Request deSerialize(String serializedReq){
        return deSerialize(parseJsonString(serializedReq));
    }
    public static Request deSerialize(JsonObject jRequest){
        Request request = new Request();
        if (jRequest == null || jRequest.isEmpty()) return request;
        // The method string is mapped to an HttpVerb by FhirConstants; setMethod stores whatever
        // comes back, including null.
        request.setMethod(FhirConstants.HttpVerb.getHttpVerb(getStringFromJson("method", jRequest)));
        request.setUrl(getStringFromJson("url", jRequest));
        request.setIfNoneMatch(getStringFromJson("ifNoneMatch", jRequest));
        JsonValue jIfModifiedSince = jRequest.get("ifModifiedSince");
        // Only a string value is parsed as a DateTime; any other JSON type leaves ifModifiedSince
        // unset, as does a string that parses to an empty DateTime.
        if (jIfModifiedSince != null && jIfModifiedSince.isString()){
            DateTime ifModifiedSince = DateTime.deSerialize(jIfModifiedSince.asString());
            if (!ifModifiedSince.isEmpty()) request.setIfModifiedSince(ifModifiedSince);
        }
        request.setIfMatch(getStringFromJson("ifMatch", jRequest));
        request.setIfNoneExist(getStringFromJson("ifNoneExist", jRequest));
        return request;
    }

    private void setIsEmpty() {
        empty = method == null && url == null && ifNoneMatch == null && ifModifiedSince == null && ifMatch == null && ifNoneExist == null;
    }

    public String getIfMatch() {
        return ifMatch;
    }

    public DateTime getIfModifiedSince() {
        return ifModifiedSince;
    }

    public String getIfNoneExist() {
        return ifNoneExist;
    }

    public String getIfNoneMatch() {
        return ifNoneMatch;
    }

    public String getUrl() {
        return url;
    }

    public Request setMethod(FhirConstants.HttpVerb method) {
        // Unlike the string setters, null is stored as is and clears the method.
        this.method = method;
        return this;
    }
}
