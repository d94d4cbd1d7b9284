package com.lanlalor.codephg.client;

/**
 * Status code and body of an HTTP response from the FHIR resource server.
 */
public class Response {
    private final int status;
    private final String body;

    public Response(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
