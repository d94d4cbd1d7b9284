package com.lanlalor.codephg.client;

/**
 * Client authentication for the token request. Id and secret form the Basic header; the body is
 * posted as form data.
 */
public interface OAuthCredentials {
    /**
     * The OAuth client_id.
     */
    String getClientId();

    /**
     * The OAuth client_secret.
     */
    String getClientSecret();

    /**
     * The body of the HTTP POST request that will be sent to the authorization server.
     * This should implement the desired grant type (e.g., if using the Client Credentials
     * grant, the URL-encoded form-data should contain 'grant_type=client_credentials').
     */
    String getBody();
}
