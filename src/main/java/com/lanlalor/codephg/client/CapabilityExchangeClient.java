/*
 * Finds where and how to upload FHIR data by following three HTTP GETs: the server's root
 * document, an Atom feed that root points to, and a JSON OAuth descriptor linked from that feed.
 * getOAuthDescriptor runs the chain. The static extract methods each pull one value out of an XML
 * body with namespace-aware XPath, and get does each blocking fetch. A missing link at any step
 * ends the chain with an IOException. The result records whether the fallback reporting section of
 * root was the one used.
 */
package com.lanlalor.codephg.client;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CapabilityExchangeClient {
    /**
     * Probes the capability exchange server at the given URL and returns the
     * appropriate OAuth descriptor.
     */
    public OAuthDescriptor getOAuthDescriptor(String baseUrl) throws IOException {
        // Fetch root.xml
        byte[] rootXmlBody = get(baseUrl + "/root");

        // Find the path of the Atom feed advertising the OAuth server
        String atomFeedUrl = extractFhirAtomFeedPath(rootXmlBody);
        // The observation server section is preferred, and the reporting section is used only when
        // root has none. This flag is carried into the descriptor, and FhirUploadService skips
        // duplicate-filter updates when it is set.
        boolean reportingSiteUsed = false;
        if (atomFeedUrl == null) {
            atomFeedUrl = extractFhirReportingAtomFeedPath(rootXmlBody);
            reportingSiteUsed = true;
        }
        if (atomFeedUrl == null) {
            throw new IOException("H&FS has no FHIR server capability");
        }

        // The feed path from root is treated as relative and joined to the base URL with a slash:
        // base B and path P give B/P.
        byte[] atomFeedBody = get(baseUrl + "/" + atomFeedUrl);

        // Find the OAuth descriptor
        String oauthDescriptorUrl = extractOAuthDescriptorUrl(atomFeedBody);
        if (oauthDescriptorUrl == null) {
            throw new IOException("No OAuthDescriptor found in Atom feed");
        }

        // Parse the OAuth descriptor document
        try {
            Gson gson = new Gson();
            // Unlike the feed path, the descriptor URL is fetched exactly as it appears in the
            // feed's href, without joining it to the base URL.
            Descriptor descriptor = gson.fromJson(new String(get(oauthDescriptorUrl),
                    StandardCharsets.UTF_8), Descriptor.class);

            // Validate the descriptor
            if (descriptor == null
                    || descriptor.resourceServerURL == null
                    || descriptor.tokenEndpointURL == null
                    || descriptor.grantTypes == null)
                throw new IOException("OAuthDescriptor is missing required fields");

            // Reached only when the parsed object and all three fields are non-null. An empty
            // descriptor body makes Gson return null, which the check above rejects.
            return new OAuthDescriptor(descriptor.resourceServerURL,
                    descriptor.tokenEndpointURL, descriptor.grantTypes,
                    reportingSiteUsed);
        } catch (JsonSyntaxException ex) {
            // Malformed JSON is wrapped so the caller sees it as an IOException, the same as a
            // network error.
            throw new IOException("Could not parse OAuthDescriptor", ex);
        }
    }

    /**
     * Reads the whole response into memory and always disconnects. HttpURLConnection's
     * getInputStream throws for error statuses such as 404, so those never return a body here.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return IOUtils.toByteArray(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String extractFhirAtomFeedPath(byte[] rootXml) throws IOException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Every prefix maps to the same namespace URI, so h: in the expression below resolves to
        // it. The reverse lookups return null.
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                return "http://hl7.org/schemas/hdata/2013/08/hrf";
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
        try {
            // Selects the text of the path child inside the root's section whose profileID is
            // FHIR-Observation-Server-4C. If several sections match, NODE evaluation returns the
            // first in document order. A null result means no such section exists.
            Node urlNode = (Node) xpath.evaluate("/h:root/h:section[h:profileID='FHIR-Observation-Server-4C']/h:path/text()", new InputSource(new ByteArrayInputStream(rootXml)), XPathConstants.NODE);
            if (urlNode == null)
                return null;
            return urlNode.getTextContent();
        } catch (XPathExpressionException e) {
            throw new IOException("Could not parse root.xml", e);
        }
    }

    /**
     * Does the same lookup for the FHIR-Observation-Reporting-Server-4C profile and is used only
     * as the fallback.
     */
    private static String extractFhirReportingAtomFeedPath(byte[] rootXml) throws IOException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                return "http://hl7.org/schemas/hdata/2013/08/hrf";
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
        try {
            Node urlNode = (Node) xpath.evaluate("/h:root/h:section[h:profileID='FHIR-Observation-Reporting-Server-4C']/h:path/text()", new InputSource(new ByteArrayInputStream(rootXml)), XPathConstants.NODE);
            if (urlNode == null)
                return null;
            return urlNode.getTextContent();
        } catch (XPathExpressionException e) {
            throw new IOException("Could not parse root.xml", e);
        }
    }

    private static String extractOAuthDescriptorUrl(byte[] atomFeed) throws IOException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Every prefix maps to the Atom namespace, so a: matches the feed, entry and link
        // elements.
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                return "http://www.w3.org/2005/Atom";
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
        try {
            // Takes the first link href in document order across all entries, whatever its other
            // attributes are. All later links are ignored.
            Node urlNode = (Node) xpath.evaluate("/a:feed/a:entry/a:link/@href", new InputSource(new ByteArrayInputStream(atomFeed)), XPathConstants.NODE);
            if (urlNode == null)
                return null;
            return urlNode.getTextContent();
        } catch (XPathExpressionException e) {
            throw new IOException("Could not parse Atom feed", e);
        }
    }

    /**
     * Gson target for the descriptor JSON. Fields absent from the JSON stay null and are checked
     * in getOAuthDescriptor.
     */
    private static class Descriptor {
        @SerializedName("resourceServerURL")
        String resourceServerURL;
        @SerializedName("tokenEndpointURL")
        String tokenEndpointURL;
        @SerializedName("grantTypes")
        Set<String> grantTypes;
    }
}
