/*
 * Uploads FHIR bundles to a resource server using OAuth bearer tokens. requestAccessToken gets a
 * token from the token endpoint, using HTTP Basic client authentication and the form body from the
 * credentials. uploadBundle caches that token, and attemptUploadOnce does one POST of the bundle
 * and records the status and body. The cached token is the only state that changes, and a 401
 * causes exactly one token refresh and retry.
 */
package com.lanlalor.codephg.client;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class OAuthClient {
    private final String tokenUrl;
    private final String resourceServerUrl;
    private final OAuthCredentials credentials;
    private final boolean reporting;
    /**
     * Null until the first upload, then reused for later uploads until a 401 replaces it.
     */
    private String token;

    public OAuthClient(String tokenUrl, String resourceServerUrl, OAuthCredentials credentials, boolean reporting) {
        this.tokenUrl = tokenUrl;
        this.resourceServerUrl = resourceServerUrl;
        this.credentials = credentials;
        this.reporting = reporting;
    }

    String requestAccessToken() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
        try {
            // client_id:client_secret is Base64-encoded with NO_WRAP, so the header value has no
            // line breaks.
            String auth = credentials.getClientId() + ":" + credentials.getClientSecret();
            connection.addRequestProperty("Authorization", "Basic " + new String(
                    Base64.encode(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            // The body is sent exactly as the credentials supply it, so the credentials choose the
            // grant type. Its byte length sets the streamed Content-Length.
            byte[] body = credentials.getBody().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (BufferedOutputStream stream = new BufferedOutputStream(connection.getOutputStream())) {
                stream.write(body, 0, body.length);
            }
            // A token response with an error status makes getInputStream throw, so it surfaces as
            // IOException before any parsing.
            try (BufferedInputStream stream = new BufferedInputStream(connection.getInputStream())) {
                Gson gson = new Gson();
                AccessToken response = gson.fromJson(
                        IOUtils.toString(stream, StandardCharsets.UTF_8),
                        AccessToken.class);
                if (response.access_token == null) {
                    throw new IOException("Missing access_token in token response");
                }
                return response.access_token;
            } catch (JsonSyntaxException e) {
                throw new IOException("Could not parse access token response", e);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A failed token request is thrown as IOException, which doUpload reports as a temporary
     * failure.
     */
    public Response uploadBundle(String bundle) throws IOException {
        // Request the access token if needed
        if (token == null)
            token = requestAccessToken();

        Response response = attemptUploadOnce(bundle, token);
        // There is only one retry. If the fresh token is also rejected, the second 401 is
        // returned, and doUpload treats it as a permanent failure.
        if (response.getStatus() == 401) {
            token = requestAccessToken();
            response = attemptUploadOnce(bundle, token);
        }
        return response;
    }

    private Response attemptUploadOnce(String bundle, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resourceServerUrl)
                .openConnection();
        try {
            connection.addRequestProperty("Authorization", "Bearer " + accessToken);
            connection.addRequestProperty("Content-Type", "application/fhir+json;charset=utf-8");
            connection.addRequestProperty("Accept", "application/fhir+json;charset=utf-8");
            connection.setDoOutput(true);
            byte[] body = bundle.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (BufferedOutputStream stream = new BufferedOutputStream(connection.getOutputStream())) {
                stream.write(body, 0, body.length);
            }
            String responseBody = null;
            // Success bodies are read from the input stream and error bodies from the error
            // stream, because getInputStream throws for 4xx and 5xx statuses.
            if (connection.getResponseCode() / 100 == 2) {
                try (BufferedInputStream stream = new BufferedInputStream(connection.getInputStream())){
                    responseBody = IOUtils.toString(stream, StandardCharsets.UTF_8);
                }
            } else if (connection.getErrorStream() != null){
                // Non-2xx response codes could also produce a response body; if so, read it.
                try (BufferedInputStream stream = new BufferedInputStream(connection.getErrorStream())) {
                    responseBody = IOUtils.toString(stream, StandardCharsets.UTF_8);
                }
            }
            // An empty response body is reported as null.
            if(responseBody != null && responseBody.isEmpty()) {
                responseBody = null;
            }
            // The status is read a second time here; HttpURLConnection keeps it from the first
            // read, so no new request is sent.
            return new Response(connection.getResponseCode(), responseBody);
        } finally {
            connection.disconnect();
        }
    }

    String getResourceServerUrl() {
        return resourceServerUrl;
    }

    public boolean isReporting() {
        return reporting;
    }

    /**
     * Only access_token is read from the token JSON, and every other field is ignored.
     */
    private static class AccessToken {
        @SerializedName("access_token")
        String access_token;
    }
}
