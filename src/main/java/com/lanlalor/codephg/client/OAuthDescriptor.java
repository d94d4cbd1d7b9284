/*
 * Holds the discovered endpoint URLs, the grant types and the reporting flag.
 * CapabilityExchangeClient fills it in, and FhirUploadService reads the URLs and the flag to build
 * an OAuthClient.
 */
package com.lanlalor.codephg.client;

import java.util.Set;

public class OAuthDescriptor {
    private final String resourceServerURL;
    private final String tokenEndpointURL;
    private final Set<String> grantTypes;
    private final boolean reporting;

    public OAuthDescriptor(String resourceServerURL, String tokenEndpointURL, Set<String> grantTypes, boolean reporting) {
        this.resourceServerURL = resourceServerURL;
        this.tokenEndpointURL = tokenEndpointURL;
        // The grant type set is stored as passed in and returned as is by getGrantTypes.
        this.grantTypes = grantTypes;
        this.reporting = reporting;
    }

    public Set<String> getGrantTypes() {
        return grantTypes;
    }

    public String getResourceServerURL() {
        return resourceServerURL;
    }

    public String getTokenEndpointURL() {
        return tokenEndpointURL;
    }

    public boolean isReporting() {
        return reporting;
    }
}
